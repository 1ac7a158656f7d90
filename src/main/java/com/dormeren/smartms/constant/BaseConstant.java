package com.dormeren.smartms.constant;

/**
 * Constants shared by the whole application.
 */
public class BaseConstant {

    /** Part of the name of every folder the application owns on the storage. */
    public static final String APP_NAME_NORMALIZED = "SmartMS";

    /** Folder (under the storage location) whose files the gallery and file browsers do not show. */
    public static final String APP_HIDE_PATH = "." + APP_NAME_NORMALIZED;

    /** Folder (under the storage location) for the files the user may see. */
    public static final String APP_VISIBLE_PATH = APP_NAME_NORMALIZED;

    /** The provisioning SMS carrying the password; the last group is the password. */
    public static final String SMS_PASSWORD_REGEX = "(?i)(password|mot de passe|contrase\u00f1a)\\s*:?\\s*([A-Za-z0-9]+)";

    /** Scheme of the link carrying the password, which the server sends back to the device. */
    public static final String PASSWORD_URL_SCHEME = "smartms";
}
