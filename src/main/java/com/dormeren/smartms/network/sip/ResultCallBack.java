/*
 * Dispatches a finished request to one of three overridable hooks, turning the holder's raw result
 * into typed objects through the holder's parser for success and failure. The hooks are empty by
 * default, so a subclass overrides only the outcomes it cares about.
 */
package com.dormeren.smartms.network.sip;

import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.util.Logger;

/**
 * Base class listing the callbacks after a request
 * @param <S> Type of object after successful request
 * @param <F> Type of object after failure
 */
public class ResultCallBack<S, F> {

    private static final String TAG = Logger.getTagForClass(ResultCallBack.class);
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAIL = 1;
    public static final int TYPE_ERROR = 2;

    public void onSuccessed(S s){}
    public void onFailed(F f){}
    public void onError(BaseRequest request, int errorCode){}

    /**
     * For TYPE_ERROR the parser and result are not touched, only the error code is passed on; a
     * type outside 0 to 2 matches no case and does nothing, not even logging.
     */
    public void paserResult(int type, RequestHolder<S, F> holder) {
        BaseRequest request = holder.getRequest();
        BaseParser<S, F> parser = holder.getParser();
        String result = holder.getResult();

        String requestName = request != null ? request.getClass().getName() : "null";
        switch (type) {
            case TYPE_SUCCESS:
                Logger.d(TAG, "SUCCESS for " + requestName);
                onSuccessed(parser.parseJsonOfSuccesed(result));
                break;
            case TYPE_FAIL:
                Logger.d(TAG, "FAIL for " + requestName);
                onFailed(parser.parseJsonOfFailed(result));
                break;
            case TYPE_ERROR:
                int errorCode = holder.getErrorCode();
                Logger.d(TAG, "ERROR(" + errorCode + ") for " + requestName);
                onError(request, errorCode);
                break;
        }
    }
}
