// Stand-in for Google Play services maps' SupportMapFragment: a support-library Fragment whose view
// is a plain placeholder showing the camera target; dragging it pans the camera.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xD8, 0xE4, 0xD0));
        placeholder.setTextColor(Color.rgb(0x20, 0x30, 0x20));
        placeholder.setGravity(Gravity.CENTER);
        mMap = new GoogleMap(placeholder);
        placeholder.setOnTouchListener(new View.OnTouchListener() {
            private float mLastX;
            private float mLastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a one-finger drag moves the camera here, whereas the real map also zooms,
                // tilts and rotates by gesture. The UiSettings switches are never checked.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mMap.panBy(event.getX() - mLastX, event.getY() - mLastY,
                                v.getResources().getDisplayMetrics().density);
                        break;
                    case MotionEvent.ACTION_UP:
                        mMap.reportCameraChange();
                        break;
                    default:
                        return false;
                }
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            }
        });
        return placeholder;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.onLoaded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /** The map, or null while the fragment has no view. */
    public final GoogleMap getMap() {
        return mMap;
    }
}
