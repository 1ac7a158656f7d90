/*
 * Shared base for the app's activities. On creation it sets up logging and the language from
 * stored preferences, records itself as the static current instance and tracks foreground state
 * through resume and pause. Subclasses call bindService to start the main service if it is not
 * running and bind to it. The default connection stores the service and registers the activity as
 * an observer, so the service wrappers here (attachment deletion, broadcasts, outgoing calls,
 * contact sync) act only once mService is set. onChanged reacts to service actions by finishing or
 * returning to login, and onDestroy clears the static instance and unbinds.
 */
package com.dormeren.smartms.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.notification.CallbackVisibilityNotification;
import com.dormeren.smartms.data.notification.GroupStateNotification;
import com.dormeren.smartms.data.notification.NewMessageNotification;
import com.dormeren.smartms.data.notification.NewSubscriberNotification;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.util.LanguageUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ServiceStatusUtil;
import com.dormeren.smartms.util.ViewServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class BaseActivity. <BR>
 * Handle all common activity actions
 */
public class BaseActivity extends FragmentActivity implements ActionObserver {

    /**
     * Tree viewer registration needs both this flag and a debuggable application; while the flag
     * is false, ViewServer is never called.
     */
    private static final Boolean TREE_VIEWER_ENABLED = false;
    /**
     * Set by every onCreate and cleared by any onDestroy, so it holds the last activity created
     * until some instance is destroyed.
     */
    private static BaseActivity mSelf;
    /**
     * Null until the default connection's onServiceConnected runs, and again after unbindService;
     * every wrapper below checks it and does nothing while it is null.
     */
    protected TOTRMainService mService;
    private ServiceConnection mServiceConnection;
    private static String TAG;
    protected boolean mIsForeground = false;
    private int mCurrentLanguage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.setContext(this);
        TAG = Logger.getTagForClass(BaseActivity.class);

        final SmartMsPreference mBasePreferences = SmartMsPreference.getInstance(this);
        LanguageUtil.configLanguage(getResources(), mBasePreferences);
        mSelf = this;
        mIsForeground = true; // Init foreground state for activity

        if (isTreeViewerContextEnabled()) {
            ViewServer.get(this).addWindow(this);
        }
    }

    /**
     * Returns null before any activity is created or after one has been destroyed.
     */
    public static BaseActivity getInstance() {
        return mSelf;
    }

    /**
     * With a null argument, a default connection stores the binder's service in mService and
     * registers this activity as an observer. A connection passed in must set mService itself;
     * otherwise unbindService later only releases the binding.
     */
    protected void bindService(final ServiceConnection serviceConnection) {
        if (serviceConnection != null) {
            mServiceConnection = serviceConnection;
        } else {
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(final ComponentName compName, final IBinder service) {
                    Logger.d(TAG, "onServiceConnected");
                    // The cast requires the binder returned for TOTRMainService to be its
                    // MainBinder.
                    mService = ((TOTRMainService.MainBinder) service).getMainService();
                    // registering as an observer to the service
                    mService.registerObserver(BaseActivity.this);
                }

                // Nothing is cleared here, so after an unexpected disconnect mService keeps its
                // old reference until unbindService runs.
                @Override
                public void onServiceDisconnected(final ComponentName componentName) {
                }
            };
        }

        final Intent service = new Intent(this, TOTRMainService.class);
        // Starting the service before binding keeps it running after this activity unbinds; with
        // BIND_AUTO_CREATE alone its life would follow the bindings.
        if (!ServiceStatusUtil.isRunningService(this, TOTRMainService.class)) {
            startService(service);
        }
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void deleteNotDownloadedAttachment(
            final List<BaseAttachment> attachmentItems) {
        if (mService != null) {
            mService.deleteAttachments(attachmentItems);
        }
    }

    /**
     * Sends one cancel request per attachment, keyed by its server id.
     */
    public void deleteNotUploadedAttachment(
            final List<BaseAttachment> attachmentItems) {
        if (mService != null) {
            for (BaseAttachment attachmentItem : attachmentItems) {
                String serverId = attachmentItem.getServerId();
                mService.sendCancelAttachmentRequest(serverId);
            }
        }
    }

    /**
     * The action is passed to the service to broadcast and is dropped without logging when no
     * service is bound.
     */
    public void sendBroadcastAction(final int actionTag, final Object actionData) {
        if (mService != null) {
            mService.broadcastAction(actionTag, actionData);
            Logger.d(TAG, "sendBroadcastAction : " + actionTag);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, including a return from the background, so a disabled
        // application sends the user back to login at once.
        if (!SmartMsApplication.getInstance().isEnabled()) {
            Logger.w(TAG, "Application is not active to return Login and close current activity!");
            returnLoginActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static instance is cleared before unbinding, so getInstance no longer returns this
        // activity while it is being torn down.
        mSelf = null;
        unbindService();

        if (isTreeViewerContextEnabled()) {
            ViewServer.get(this).removeWindow(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public TOTRMainService getService() {
        return mService;
    }

    /**
     * Called from onDestroy and safe to repeat; the observer is removed before the reference is
     * dropped so the service stops notifying this activity.
     */
    private void unbindService() {
        // Unbinding happens whenever a binding was requested. Clearing mService and the
        // connection makes a second call do nothing.
        if (mService != null) {
            mService.unregisterObserver(this);
            mService = null;
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    @Override
    public void onChanged(final int tag, final Object data) {
        // Only the close and return-to-login actions are handled; all other tags are ignored here.
        switch (tag) {
            case Action.CLOSE_ALL_ACTIVITY:
                finish();
                break;
            case Action.RETURN_TO_LOGIN:
                returnLoginActivity();
                break;
            default:
                break;
        }
    }

    /**
     * return Login Activity from all other Activity to disable current user login.
     */
    protected void returnLoginActivity() {
        final Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
        // Marks the launch with source value 1 under the extra_intent_source key.
        intent.putExtra("extra_intent_source", 1);
        Logger.i(TAG, "Finish current activity to return LoginActivity!");
        // clear all notification any type
        NewMessageNotification.clear();
        NewSubscriberNotification.clear();
        GroupStateNotification.clear();
        CallbackVisibilityNotification.clear();
        startActivity(intent);
        // Calling overridePendingTransition(0, 0) after both startActivity and finish turns off
        // the open and close animations so the switch looks immediate.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    private boolean isTreeViewerContextEnabled() {
        return TREE_VIEWER_ENABLED && SmartMsApplication.getInstance().isDebuggable();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the phone book request wakes contact sync, but only when the service is
        // bound.
        if (requestCode == IntentUtil.PHONE_BOOK_REQUEST_CODE && mService != null) {
            mService.WakeUpContactSync();
        }
    }

    public void startOutgoingCall(final ArrayList<PhoneItem> phoneList, final ArrayList<ContactItem> contactList, final String sessionType,
            final String threadId) {
        if (mService != null) {
            // Phone and contact lists, session type and thread id are passed on unchanged to the
            // service.
            mService.handleOutgoingCall(phoneList, contactList, sessionType, threadId);
        }
    }
}
