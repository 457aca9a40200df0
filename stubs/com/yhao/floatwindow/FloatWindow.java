// A small replacement for the float-window library (not served here), written from this project's callers:
// windows drawn over other apps through the WindowManager, kept by tag.
package com.yhao.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {
    private static final Map<String, Window> sWindows = new HashMap<>();

    public static B with(Context context) {
        return new B(context);
    }

    public static IFloatWindow get(String tag) {
        return sWindows.get(tag);
    }

    public static void destroy(String tag) {
        Window window = sWindows.remove(tag);
        if (window != null) {
            window.dismiss();
        }
    }

    /** The builder; for each value the later setter call wins. Ratio types: 0 = screen width, 1 = screen height. */
    public static class B {
        private final Context mContext;
        private View mView;
        private int mWidth;
        private int mHeight;
        private int mX;
        private int mY;
        private boolean mDesktopShow;
        private int mMoveType;
        private ViewStateListener mViewStateListener;
        private PermissionListener mPermissionListener;
        private String mTag;

        B(Context context) {
            mContext = context;
        }

        private int screen(int type, float ratio) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            return (int) ((type == 0 ? metrics.widthPixels : metrics.heightPixels) * ratio);
        }

        public B setView(View view) {
            mView = view;
            return this;
        }

        public B setWidth(int width) {
            mWidth = width;
            return this;
        }

        public B setWidth(int type, float ratio) {
            return setWidth(screen(type, ratio));
        }

        public B setHeight(int height) {
            mHeight = height;
            return this;
        }

        public B setHeight(int type, float ratio) {
            return setHeight(screen(type, ratio));
        }

        public B setX(int x) {
            mX = x;
            return this;
        }

        public B setX(int type, float ratio) {
            return setX(screen(type, ratio));
        }

        public B setY(int y) {
            mY = y;
            return this;
        }

        public B setY(int type, float ratio) {
            return setY(screen(type, ratio));
        }

        /** False hides the window while none of the app's activities is started. */
        public B setDesktopShow(boolean desktopShow) {
            mDesktopShow = desktopShow;
            return this;
        }

        /** Kept only: this replacement makes no animated moves. */
        public B setMoveType(int moveType) {
            mMoveType = moveType;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            mViewStateListener = listener;
            return this;
        }

        public B setPermissionListener(PermissionListener listener) {
            mPermissionListener = listener;
            return this;
        }

        public B setTag(String tag) {
            mTag = tag;
            return this;
        }

        public void build() {
            // A tag that is already in the map is replaced here without any check, unlike the
            // float-window library, whose build throws when a window with that tag has already
            // been added.
            sWindows.put(mTag, new Window(this));
        }
    }

    private static class Window implements IFloatWindow, Application.ActivityLifecycleCallbacks {
        private final B mB;
        private final WindowManager mWindowManager;
        private final WindowManager.LayoutParams mParams;
        private boolean mAdded = false;
        private boolean mShown = false;
        // Built on a page's call, so that page's activity is started.
        private int mStartedActivities = 1;

        Window(B b) {
            mB = b;
            mWindowManager = (WindowManager) b.mContext.getSystemService(Context.WINDOW_SERVICE);
            mParams = new WindowManager.LayoutParams(b.mWidth, b.mHeight, b.mX, b.mY,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            ((Application) b.mContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void show() {
            if (!mAdded) {
                if (!Settings.canDrawOverlays(mB.mContext)) {
                    mB.mPermissionListener.onFail();
                    return;
                }
                mWindowManager.addView(mB.mView, mParams);
                mAdded = true;
                mB.mPermissionListener.onSuccess();
            }
            mB.mView.setVisibility(View.VISIBLE);
            mShown = true;
            mB.mViewStateListener.onShow();
        }

        @Override
        public void hide() {
            mB.mView.setVisibility(View.INVISIBLE);
            mShown = false;
            mB.mViewStateListener.onHide();
        }

        void dismiss() {
            ((Application) mB.mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
            if (mAdded) {
                mWindowManager.removeView(mB.mView);
            }
            mB.mViewStateListener.onDismiss();
        }

        private void update() {
            if (mAdded) {
                mWindowManager.updateViewLayout(mB.mView, mParams);
            }
        }

        @Override
        public int getX() {
            return mParams.x;
        }

        @Override
        public int getY() {
            return mParams.y;
        }

        @Override
        public int getWidth() {
            return mParams.width;
        }

        @Override
        public int getHeight() {
            return mParams.height;
        }

        @Override
        public void updateX(int x) {
            mParams.x = x;
            update();
            mB.mViewStateListener.onPositionUpdate(mParams.x, mParams.y);
        }

        @Override
        public void updateY(int y) {
            mParams.y = y;
            update();
            mB.mViewStateListener.onPositionUpdate(mParams.x, mParams.y);
        }

        @Override
        public void updateWidth(int width) {
            mParams.width = width;
            update();
        }

        @Override
        public void updateHeight(int height) {
            mParams.height = height;
            update();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (mStartedActivities++ == 0 && !mB.mDesktopShow && mShown) {
                mB.mView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--mStartedActivities == 0) {
                if (!mB.mDesktopShow) {
                    mB.mView.setVisibility(View.INVISIBLE);
                }
                mB.mViewStateListener.onBackToDesktop();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
