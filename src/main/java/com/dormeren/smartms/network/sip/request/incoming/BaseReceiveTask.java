/*
 * Turns one incoming SIP request into a header map and a body map, hands them to a subclass's
 * doLogic, and reports the outcome to a ReceiveCompletedListener. run() does the parsing and
 * doLogic on whatever thread executes it, then posts SUCCESSED or FAILED to a Handler. The handler
 * asks the subclass for its action tag and result and calls onSuccessed or onFailed on the
 * handler's own thread. getHeaderMap also folds in the Content-Type parameters, and getBodyMap
 * uses the boundary parameter to choose between a plain JSON body and multipart parsing.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.google.gson.Gson;
import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.network.sip.multipart.MultipartContent;
import com.dormeren.smartms.network.sip.multipart.MultipartInvalidContentException;
import com.dormeren.smartms.network.sip.multipart.MultipartPart;
import com.dormeren.smartms.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import javax.sip.RequestEvent;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.Header;
import javax.sip.message.Request;

/**
 * The base class of tasks which process the received SIP incoming message.
 */
public abstract class BaseReceiveTask implements Runnable {
  private static final String TAG = Logger.getTagForClass(BaseReceiveTask.class);

  /**
   * Message codes sent from run() to UpdateServiceHandler; FAILED messages carry the exception in
   * obj.
   */
  protected static final int SUCCESSED = 0;

  protected static final int FAILED = 1;

  protected Context mContext;

  private RequestEvent mRequestEvent;

  private ReceiveCompletedListener mCompletedListener;

  private UpdateServiceHandler mHandler;

  private static final String CONTENT_TYPE = "Content-Type";

  private static final String CONTENT_TYPE2 = "content-type";

  private static final String BOUNDARY = "boundary";

  private static final String UTF_8 = "UTF-8";

	public BaseReceiveTask(Context context, RequestEvent requestEvent,
	                       ReceiveCompletedListener completedListener) {
		// The no-argument Handler binds to the Looper of the constructing thread, so the task must
		// be built on a thread that has one (Android throws otherwise), and listener callbacks run
		// on that thread.
		mHandler = new UpdateServiceHandler();
		mContext = context;
		mRequestEvent = requestEvent;
		mCompletedListener = completedListener;
	}

  /**
   * Keeps only extension headers plus Content-Type parameters, all keyed by lowercased name;
   * returns null when neither yields an entry, which makes getBodyMap return null too.
   */
  private Map<String, String> getHeaderMap(
      Request request) {
    Map<String, String> headerMap = null;
		if (request != null) {
			ListIterator<String> headerIterator = request.getHeaderNames();
			while (headerIterator.hasNext()) {
				if (headerMap == null) {
					headerMap = new HashMap<String, String>();
				}

				String header = headerIterator.next();
				Header reqHeader = request.getHeader(header);
				// Lowercasing means subclasses must look keys up in lower case, whatever
				// capitalisation the sender used.
				header = header.toLowerCase();
				// Headers the SIP stack parsed into other Header classes are skipped.
				if (reqHeader instanceof ExtensionHeaderImpl) {
					ExtensionHeaderImpl extHeader = (ExtensionHeaderImpl) reqHeader;
					String headerValue = extHeader.getValue();
					headerMap.put(header, headerValue);
				}
			}

			// Parameters are added after the headers, so a parameter whose lowercased name matches
			// a header overwrites it; for example multipart/mixed;boundary=XYZ adds "boundary"
			// mapped to "XYZ".
			Header contentTypeHeader = request.getHeader(CONTENT_TYPE);
			if (contentTypeHeader != null) {
				ContentTypeHeader type = (ContentTypeHeader) contentTypeHeader;
				Iterator<String> iterator = type.getParameterNames();
				while (iterator.hasNext()) {
					String name = iterator.next();
					String value = type.getParameter(name);
					name = name.toLowerCase();

					if (headerMap == null) {
						headerMap = new HashMap<String, String>();
					}

					Logger.d(TAG, "contentTypeHeader  paramer : " + name + " : " + value);
					headerMap.put(name, value);
				}
			}
		}

    return headerMap;
  }

  /**
   * Returns null when the request, the header map or the content is null; otherwise builds the
   * body from JSON or from the parts of a multipart body.
   */
  protected Map<String, Object> getBodyMap(Request request,
      Map<String, String> headerMap) throws ReceiveTaskException {
    Map<String, Object> bodyMap = null;
    if (request != null && headerMap != null) {
      Object content = request.getContent();
      if (content == null) {
        return null;
      }

      String boundary = headerMap.get(BOUNDARY);
      Gson gson = new Gson();

      // No boundary parameter means the whole content is treated as one UTF-8 JSON object.
      if (boundary == null) {// JSON Content
        try {
          String bodyString = new String((byte[]) content, UTF_8);
          // Gson decodes JSON numbers into this untyped map as Double, which is why subclasses
          // cast numeric fields to Double.
          bodyMap = gson.fromJson(bodyString, Map.class);
        } catch (UnsupportedEncodingException e) {
          Logger.e(TAG, e.getMessage());
          throw new ReceiveTaskException("Unsupported encoding : "
              + e.getMessage());
        }

      } else {
        // The raw bytes are split on the boundary taken from the Content-Type parameters.
        byte[] messageBody = request.getRawContent();
        try {
          MultipartContent multipart = new MultipartContent(messageBody,
              boundary);
          ArrayList<MultipartPart> multipartContent = multipart.getParts();
          Logger.d(TAG, "parts size : " + multipartContent.size());

          for (MultipartPart part : multipartContent) {
            // Part headers are looked up in both capitalisations because the lookup here depends
            // on the exact spelling.
            String[] headerValues = part.getHeaderValues(CONTENT_TYPE);
            if (headerValues == null) {
              headerValues = part.getHeaderValues(CONTENT_TYPE2);
            }

            // Only the first value is compared, and exactly, so a part typed "application/json;
            // charset=utf-8" falls through to the non-JSON branch.
            String currentType = headerValues != null ? headerValues[0] : null;
            if ("application/json".equals(currentType)) {
              String jsonContent = part.getContent(UTF_8);
              if (bodyMap == null) {
                bodyMap = gson.fromJson(jsonContent, Map.class);
              } else {
                // JSON parts merge into one map; a key in a later part overwrites the same key
                // from an earlier part.
                bodyMap.putAll(gson.fromJson(jsonContent, Map.class));
              }

            } else {
              byte[] imageBytes = part.getRawContent();
              if (bodyMap == null) {
                bodyMap = new HashMap<String, Object>();
              }
              // ISO-8859-1 maps each byte to one char, so the bytes can be recovered by encoding
              // with the same charset; each non-JSON part replaces "extra", so only the last
              // survives.
              bodyMap.put("extra", new String(imageBytes, "ISO-8859-1"));
            }
          }
        } catch (MultipartInvalidContentException e) {
          Logger.e(TAG, "Invalid multipart content received : " + e.getMessage(), e);
          throw new ReceiveTaskException("Invalid multipart content received : "
              + e.getMessage());
        } catch (UnsupportedEncodingException e) {
          Logger.e(TAG, "Unsupported encoding : " + e.getMessage());
          throw new ReceiveTaskException("Unsupported encoding : " + e.getMessage());
        }
      }
    }

    return bodyMap;
  }

	@Override
	public void run() {
		try {
			long t1 = System.currentTimeMillis();

			Request request = mRequestEvent.getRequest();

			Map<String, String> headerMap = getHeaderMap(request);
			// A null header map yields a null body, and doLogic must accept both being null.
			Map<String, Object> bodyMap = getBodyMap(request, headerMap);
			doLogic(headerMap, bodyMap);

			long duration = System.currentTimeMillis() - t1;
			Logger.i(TAG, "SIP incoming message processing success (took " + duration + "ms)");
			// The result is only posted here; the listener is called later on the handler's
			// thread.
			mHandler.sendEmptyMessage(SUCCESSED);
		} catch (MessageNotReceivedException e) {
			Logger.w(TAG, "SIP incoming message processing not received in case of "
					+ "insert contacts DB not completed : " + e.toString(), e);

			Message message = new Message();
			message.what = FAILED;
			message.obj = e;
			mHandler.sendMessage(message);
		} catch (Exception e) {
			Logger.w(TAG, "SIP incoming message processing failed : " + e.toString(), e);

			Message message = new Message();
			message.what = FAILED;
			message.obj = e;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Either map may be null, as getHeaderMap and getBodyMap can both return null.
	 */
	protected abstract void doLogic(Map<String, String> headerMap, Map<String, Object> bodyMap)
	        throws ReceiveTaskException, MessageNotReceivedException, InvalidMessageException;

	/**
	 * first is the action code passed to the listener, second the result handed to onSuccessed; it
	 * is called on the handler thread after run() has finished doLogic.
	 */
	protected abstract Pair<Integer, Object> getActionTag();

	public interface ReceiveCompletedListener {
		public void onSuccessed(int action, RequestEvent event, Object result);

		public void onFailed(int action, RequestEvent event, Exception e);
	}

	@SuppressLint("HandlerLeak")
  private class UpdateServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Logger.v(TAG, "UpdateServiceHandler message="+msg.what);
      // The tag is read when the message is handled, so a result set during doLogic is already
      // visible.
      int actionTag = getActionTag().first;
      Object result = getActionTag().second;

			switch (msg.what) {
			case SUCCESSED:
				if (mCompletedListener != null) {
					mCompletedListener.onSuccessed(actionTag, mRequestEvent, result);
				}
				break;
			case FAILED:
				if (mCompletedListener != null) {
					Exception e = (Exception) msg.obj;
					mCompletedListener.onFailed(actionTag, mRequestEvent, e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
