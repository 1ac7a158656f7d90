package com.dormeren.smartms.network.http;

/**
 * Result codes and parameter names sent by the configuration service. The codes lie far outside
 * the HTTP status range 100-599, so they are never status-line values.
 */
public interface HTTPResponseCode {
    interface ConfigServiceResponseCode {

        /**
         * HTTP response code when subscriber are not affected to organization
         */
        int SUBSCRIBER_NOT_BELONG_TO_AN_ORGANIZATION = 50002001;
        /**
         * HTTP response code when subscriber belongs to different organization
         */
        int SUBSCRIBER_BELONGS_TO_DIFFERENT_ORGANIZATION = 50002002;
        /**
         * HTTP response code when no subscribers are found
         */
        int NO_SUBSCRIBERS_FOUND = 50012000;
    }

    /**
     * Name of a parameter in a configuration service response.
     */
    interface ConfigServiceResponseParam {
        String REDIRECT_URI = "RedirectUri";
    }
}
