// Stand-in for the Google Maps SDK's map, which can't run here: it keeps the camera position and reports when the camera settles.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener mOnCameraIdleListener;

    GoogleMap() {
    }

    // The camera settles at once; the idle listener set by then hears of it on the main thread.
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    // The placeholder map draws no location dot.
    public void setMyLocationEnabled(boolean enabled) {
    }

    // The placeholder map holds no markers or shapes to remove.
    public void clear() {
    }
}
