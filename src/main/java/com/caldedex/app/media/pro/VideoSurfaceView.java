/*
 * A SurfaceView that creates a media controller when its surface appears and drops it when the
 * surface goes away, forwarding each surface event to an optional listener. The constructor
 * registers surfaceCallback with the holder and requests focus. The controller exists only between
 * surfaceCreated and surfaceDestroyed, so getController returns null outside that span.
 */
package com.caldedex.app.media.pro;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.caldedex.app.media.pro.controller.MediaControllerView;

public class VideoSurfaceView extends SurfaceView {

    private MediaControllerView controller;
    private SurfaceEventListener listener;

    public VideoSurfaceView(Context context) {
        super(context);
        registerCallback();
    }

    /**
     * Requires a parent and a grandparent, with the grandparent a ViewGroup; the controller
     * anchors to that grandparent, and each new surface gets a fresh controller.
     */
    private void attachController() {
        View scrollView = (View) this.getParent().getParent();
        controller = new MediaControllerView(getContext());
        controller.setAnchorView((ViewGroup) scrollView);
    }

    private void detachController() {
        if (controller == null) {
            return;
        }
        controller.reset();
        controller = null;
    }

    /**
     * surfaceCallback is already set here, because field initializers run after super(context) and
     * before the rest of the constructor.
     */
    private void registerCallback() {
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public MediaControllerView getController() {
        return controller;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec size for EXACTLY and AT_MOST and 0 for UNSPECIFIED,
        // so the view fills whatever space its parent offers.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setSurfaceEventListener(SurfaceEventListener listener) {
        this.listener = listener;
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
            if (listener != null) {
                listener.onSurfaceChanged(surfaceHolder, format, w, h);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            attachController();
            if (listener != null) {
                listener.onSurfaceCreated(surfaceHolder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            detachController();
            if (listener != null) {
                listener.onSurfaceDestroyed(surfaceHolder);
            }
        }
    };

    public interface SurfaceEventListener {

        void onSurfaceCreated(SurfaceHolder holder);
        void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h);
        void onSurfaceDestroyed(SurfaceHolder holder);
    }
}
