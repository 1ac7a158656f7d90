/*
 * Switches the app's SMS receivers on or off at package level through PackageManager. The two
 * "all" methods act on the same pair, SmsReceiver and SmsSentAndDeliveryReceiver, while the single
 * methods take any component name. Every call passes DONT_KILL_APP, so the app's process keeps
 * running while the setting changes. A state set here replaces the manifest default and lasts
 * until it is set again.
 */
package com.dormeren.smartms.service.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ReceiverManager {

    /**
     * Disable all the main receiver of the TOTR
     *
     * @param context
     */
    public static void disableAllReceiver(Context context) {

        PackageManager packageManager = context.getPackageManager();

        ComponentName componentName_sms_receiver = new ComponentName(context,
                SmsReceiver.class);

        ComponentName componentName_sms_status_receiver = new ComponentName(
                context, SmsSentAndDeliveryReceiver.class);

        // A disabled receiver no longer gets its broadcasts, so incoming SMS and send status
        // reports stop reaching the app.
        packageManager.setComponentEnabledSetting(componentName_sms_receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(
                componentName_sms_status_receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }

    /**
     * Enable all the main receiver of the TOTR
     *
     * @param context
     */
    public static void enableAllReceiver(Context context) {

        PackageManager pm = context.getPackageManager();

        ComponentName componentName_sms_receiver = new ComponentName(context,
                SmsReceiver.class);

        ComponentName componentName_sms_status_receiver = new ComponentName(
                context, SmsSentAndDeliveryReceiver.class);

        // The explicit enabled state applies even if the manifest declares the receiver disabled.
        pm.setComponentEnabledSetting(componentName_sms_receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(componentName_sms_status_receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

    /**
     * Same effect as disableAllReceiver, but for one caller-chosen component.
     */
    public static void disableReceiver(Context context,
                                       ComponentName componentName) {

        PackageManager packageManager = context.getPackageManager();

        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }

    /**
     * Counterpart of disableReceiver for one caller-chosen component.
     */
    public static void enableReceiver(Context context,
                                       ComponentName componentName) {

        PackageManager packageManager = context.getPackageManager();

        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }
}
