/*
 * Callback for an async request: success with value, failure, or no network.
 */
package com.dormeren.smartms.network.http.request;

public interface HTTPResponse<T> {
    void onSuccess(T t);
    void onFail(String errorMessage);
    void onNetworkError();
    
}
