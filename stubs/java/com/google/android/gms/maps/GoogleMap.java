// Stand-in for Google Play services maps' GoogleMap: draws no tiles; keeps the camera position it
// is given, shows it on the fragment's placeholder view and reports camera changes.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final TextView mPlaceholder;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mLoaded;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapLoadedCallback mMapLoadedCallback;

    GoogleMap(TextView placeholder) {
        mPlaceholder = placeholder;
        showCamera();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** The camera jumps at once; the listener set when the move settles hears of it. */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.position;
        showCamera();
        reportCameraChange();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /** Called once the map has loaded; at once (posted) when it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (mLoaded) {
            postMapLoaded();
        }
    }

    void onLoaded() {
        if (!mLoaded) {
            mLoaded = true;
            postMapLoaded();
        }
    }

    /** A finger drag of (dx, dy) pixels pans the camera the other way, as a real map does. */
    void panBy(float dx, float dy, float density) {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, mCameraPosition.zoom) * density);
        LatLng target = mCameraPosition.target;
        mCameraPosition = new CameraPosition(new LatLng(target.latitude + dy * degreesPerPixel,
                target.longitude - dx * degreesPerPixel), mCameraPosition.zoom);
        showCamera();
    }

    void reportCameraChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = mCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(mCameraPosition);
                }
            }
        });
    }

    private void postMapLoaded() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = mMapLoadedCallback;
                if (callback != null) {
                    mMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    private void showCamera() {
        mPlaceholder.setText(String.format(Locale.US, "Map\n%.5f, %.5f\nzoom %.0f",
                mCameraPosition.target.latitude, mCameraPosition.target.longitude, mCameraPosition.zoom));
    }
}
