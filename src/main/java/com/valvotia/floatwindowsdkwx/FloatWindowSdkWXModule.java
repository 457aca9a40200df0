/*
 * Exposes the float window manager to Weex script as module methods, each forwarding to the shared
 * FloatWindowManager instance. Because that instance is shared, window and callbacks persist
 * across module instances and are not touched by destroy.
 */
package com.valvotia.floatwindowsdkwx;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class FloatWindowSdkWXModule extends WXSDKEngine.DestroyableModule {

    @Override
    public void destroy() {

    }

    @JSMethod
    public void setViewStateCallback(JSCallback callback) {
        FloatWindowManager.getInstance().setViewStateCallback(callback);
    }

    @JSMethod
    public void setPermissionCallback(JSCallback callback) {
        FloatWindowManager.getInstance().setPermissionCallback(callback);
    }

    @JSMethod
    public void onEventCallback(JSCallback callback) {
        FloatWindowManager.getInstance().setEventCallback(callback);
    }

    @JSMethod
    public void showFloatWindow(final JSONObject config) {
        // The application context is passed so the window built by the manager does not hold the
        // page's context after the page goes away.
        FloatWindowManager.getInstance().showFloatWindow(mWXSDKInstance.getContext().getApplicationContext(), config);
    }

    @JSMethod
    public void closeFloatWindow() {
        FloatWindowManager.getInstance().closeFloatWindow();
    }

    @JSMethod
    public void sendEvent(String event) {
        FloatWindowManager.getInstance().sendEvent(event);
    }

    @JSMethod
    public void isShowFloatWindow(JSCallback callback) {
        if (callback != null) {
            // Uses a one-shot invoke, unlike the kept-alive callbacks in the manager, so script
            // must pass a fresh callback on each query.
            callback.invoke(FloatWindowManager.getInstance().isShowFloatWindow());
        }
    }

    @JSMethod
    public void setFloatWindowConfig(JSONObject config) {
        FloatWindowManager.getInstance().setFloatWindowConfig(config);
    }
}
