/*
 * Holds connection and session settings (addresses, ports, subscriber credentials, session
 * identifiers and two flags) as public fields, and lets them pass between components as a
 * Parcelable. writeToParcel packs every field into a single Bundle under a key equal to the field
 * name. The private Parcel constructor, reached through CREATOR, reads that Bundle back with
 * readFromBundle. The two key lists must stay in step: a field added to one but not the other is
 * lost or read as the Bundle default.
 */
package com.dormeren.smartms.voip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Configuration implements Parcelable {

    public String to;
    public String toIsAlive;
    public String subscriberMsisdn;
    public String subscriberPassword;
    public String swTo;
    public String swOut;
    public String sessionId;
    public String sessionType;
    public String sessionMedia;
    public String sessionGroupId;
    public String localIp;
    public int localPort;
    public int remotePort;
    public String remoteIp;
    public String localId;
    public boolean autoReconnect;
    public boolean synchronizeWithOtherDevices;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle info = new Bundle();
        info.putString("to", to);
        info.putString("toIsAlive", toIsAlive);
        info.putString("subscriberMsisdn", subscriberMsisdn);
        info.putString("subscriberPassword", subscriberPassword);
        info.putString("swTo", swTo);
        info.putString("swOut", swOut);
        info.putString("sessionId", sessionId);
        info.putString("sessionType", sessionType);
        info.putString("sessionMedia", sessionMedia);
        info.putString("sessionGroupId", sessionGroupId);
        info.putString("localIp", localIp);
        info.putInt("localPort", localPort);
        info.putInt("remotePort", remotePort);
        info.putString("remoteIp", remoteIp);
        info.putString("localId", localId);
        info.putBoolean("autoReconnect", autoReconnect);
        info.putBoolean("synchronizeWithOtherDevices", synchronizeWithOtherDevices);
        dest.writeBundle(info);
    }

    /**
     * Keys missing from the Bundle come back as null for strings, 0 for ints and false for
     * booleans rather than failing.
     */
    private void readFromBundle(Bundle info) {
        to = info.getString("to");
        toIsAlive = info.getString("toIsAlive");
        subscriberMsisdn = info.getString("subscriberMsisdn");
        subscriberPassword = info.getString("subscriberPassword");
        swTo = info.getString("swTo");
        swOut = info.getString("swOut");
        sessionId = info.getString("sessionId");
        sessionType = info.getString("sessionType");
        sessionMedia = info.getString("sessionMedia");
        sessionGroupId = info.getString("sessionGroupId");
        localIp = info.getString("localIp");
        localPort = info.getInt("localPort");
        remotePort = info.getInt("remotePort");
        remoteIp = info.getString("remoteIp");
        localId = info.getString("localId");
        autoReconnect = info.getBoolean("autoReconnect");
        synchronizeWithOtherDevices = info.getBoolean("synchronizeWithOtherDevices");
    }

    /**
     * Required by the Parcelable contract; Android finds this static field by name to rebuild
     * instances.
     */
    public static final Parcelable.Creator<Configuration> CREATOR
            = new Parcelable.Creator<Configuration>() {
        public Configuration createFromParcel(Parcel in) {
            return new Configuration(in);
        }

        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };

    private Configuration(Parcel in) {
        // The class's own loader is passed for unparcelling the Bundle, which holds only strings,
        // ints and booleans.
        Bundle info = in.readBundle(Configuration.class.getClassLoader());
        readFromBundle(info);
    }

    /**
     * An empty instance has all fields null, 0 or false; callers fill the public fields directly.
     */
    public Configuration() {
    }
}
