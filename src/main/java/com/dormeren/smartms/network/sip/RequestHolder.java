/*
 * Bundles an outgoing request with the parser and callback that will handle its answer, plus the
 * state gathered while it runs: raw result text, error code, start time, executed flag, retry
 * count and fallback flag. ResultCallBack.paserResult reads the request, parser, result and error
 * code back from a holder to pick and feed the right hook.
 */
package com.dormeren.smartms.network.sip;

import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;

public class RequestHolder<S, F> {
	private BaseParser<S, F> mParser;
	private BaseRequest mRequest;
	private ResultCallBack<S, F> mNetCallBack;
	/**
	 * -1 is the unset value for both the error code and the start time; ResultCallBack logs and
	 * forwards the error code as is, so an unset one arrives there as -1.
	 */
	private int mErrorCode = -1;
    private String result;
	private long mStartRequestTimeStamp = -1;
	private boolean mIsExecuted = false;
	private boolean isFallBackShowed = false;
	private int mRetryCount = 0;

	public RequestHolder(BaseRequest request,
						 ResultCallBack<S, F> netCallBack, BaseParser<S, F> parser) {
		this.mRequest = request;
		this.mNetCallBack = netCallBack;
		this.mParser = parser;
	}

	public BaseRequest getRequest() {
		return mRequest;
	}

    public BaseParser<S, F> getParser() {
        return mParser;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	public ResultCallBack<S, F> getAccessNetCallBack() {
		return mNetCallBack;
	}

	public long getStartRequestTimeStamp() {
		return mStartRequestTimeStamp;
	}

	public void setStartRequestTimeStamp(long startRequestTimeStamp) {
		this.mStartRequestTimeStamp = startRequestTimeStamp;
	}

	public boolean isIsExecuted() {
		return mIsExecuted;
	}

	public void setIsExecuted(boolean isExecuted) {
		this.mIsExecuted = isExecuted;
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	public void setRetryCount(int retryCount) {
		this.mRetryCount = retryCount;
	}

    public boolean isFallBackShowed() {
        return isFallBackShowed;
    }

    public void setFallBackShowed(boolean isFallBackShowed) {
        this.isFallBackShowed = isFallBackShowed;
    }

	public void setRequest(BaseRequest request) {
		this.mRequest = request;
	}


	@Override
	public String toString() {
		// Delegates to the request's own text, giving an empty string when no request is set.
		return mRequest != null ? mRequest.toString() : "";
	}
}
