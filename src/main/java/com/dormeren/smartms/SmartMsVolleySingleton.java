/*
 * Lazily creates one Volley request queue and one image loader backed by an LRU bitmap cache, and
 * adds requests to that queue with a chosen cache setting and a shared tag. The single instance is
 * created on the first getInstance call.
 */
package com.dormeren.smartms;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.LruBitmapCache;

public class SmartMsVolleySingleton {

    private static SmartMsVolleySingleton instance;
    private static final Object TAG = Logger.getTagForClass(SmartMsVolleySingleton.class);
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private SmartMsVolleySingleton(Context context) {

        requestQueue = Volley.newRequestQueue(context, mStack);
        imageLoader = new ImageLoader(requestQueue, new LruBitmapCache());
    }

    private HttpStack mStack;
    {
        // Instance initializers run before the constructor body, so mStack is already a HurlStack
        // when the queue is built.
        if (mStack == null)
            this.mStack = new HurlStack();
    }

    public static SmartMsVolleySingleton getInstance(Context context) {
        if (instance == null)
            instance = new SmartMsVolleySingleton(context);
        return instance;
    }

    private RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Every request gets the same class tag, so all of them can be cancelled together through
     * RequestQueue.cancelAll with that tag.
     */
    public <T> void addToRequestQueue(Request<T> req, boolean cache) {
        req.setShouldCache(cache);
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
