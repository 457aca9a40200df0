/*
 * Bridges a JavaScript page to a single desktop float window: callbacks registered from script are
 * stored here, showFloatWindow builds and shows one FloatWindowView through the FloatWindow
 * builder, and the builder's state and permission listeners are routed back to those callbacks.
 * All state lives in one lazily created shared instance, so registering callbacks before calling
 * showFloatWindow lets the first onShow or permission result reach script. Only one window exists
 * at a time; closeFloatWindow must run before another show takes effect.
 */
package com.valvotia.floatwindowsdkwx;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

public class FloatWindowManager implements ViewStateListener, PermissionListener {

    private static FloatWindowManager instance;

    /**
     * Non-null exactly while a window is built and not yet closed; every other method uses it as
     * the "window exists" flag.
     */
    private FloatWindowView mFloatWindowView = null;
    private JSCallback mViewStateCallback = null;
    private JSCallback mPermissionCallback = null;
    private JSCallback mEventCallback = null;

    private FloatWindowManager() {
    }

    /**
     * Creates the shared instance on first use, checking again inside the class lock so two
     * threads racing past the outer check still create only one.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }

        return instance;
    }

    public void setViewStateCallback(JSCallback viewStateCallback) {
        this.mViewStateCallback = viewStateCallback;
    }

    public void setPermissionCallback(JSCallback permissionCallback) {
        this.mPermissionCallback = permissionCallback;
    }

    public void setEventCallback(JSCallback eventCallback) {
        this.mEventCallback = eventCallback;
    }

    /**
     * Does nothing if a window already exists, so a second call with a different config is
     * ignored. The fixed defaults are applied first and setFloatWindowConfig runs after them, so
     * any key present in config is set after its default; a null config keeps all defaults.
     */
    public void showFloatWindow(Context context, JSONObject config) {
        if (mFloatWindowView == null) {
            mFloatWindowView = new FloatWindowView(context);
            mFloatWindowView.setConfig(config);

            FloatWindow.B b = FloatWindow.with(context);
            b.setView(mFloatWindowView);
            b.setWidth(0, 0.70f); // 设置控件宽高
            b.setHeight(0, 0.70f);
            b.setX(0, 0.15f); // 设置控件初始位置
            b.setY(1, 0.15f);
            b.setDesktopShow(true);         // 桌面显示
            b.setMoveType(2);
            setFloatWindowConfig(b, config);
            b.setViewStateListener(this); // 监听悬浮控件状态改变
            b.setPermissionListener(this);
            b.setTag(mFloatWindowView.getFloatWindowTag());
            b.build();

            // The same tag is used for build, lookup and later destroy, so the view must keep
            // returning one tag for its lifetime.
            FloatWindow.get(mFloatWindowView.getFloatWindowTag()).show();
        }
    }

    /**
     * Hides, destroys by tag, then clears the view so the next showFloatWindow builds a new
     * window; when no window exists this is a no-op.
     */
    public void closeFloatWindow() {
        if (mFloatWindowView != null) {
            FloatWindow.get(mFloatWindowView.getFloatWindowTag()).hide();
            FloatWindow.destroy(mFloatWindowView.getFloatWindowTag());
            mFloatWindowView = null;
        }
    }

    public void sendEvent(String event) {
        if (mFloatWindowView != null) {
            mFloatWindowView.sendEvent(event);
        }
    }

    /**
     * Unlike onCallback, the event string is passed as is, not wrapped in a type/data object.
     */
    public void onEventCallback(String event) {
        if (mEventCallback != null) {
            mEventCallback.invokeAndKeepAlive(event);
        }
    }

    public boolean isShowFloatWindow() {
        return mFloatWindowView != null;
    }

    /**
     * Only hands the config to the existing view; size and position set on the builder are not
     * rebuilt, and with no window the config is dropped.
     */
    public void setFloatWindowConfig(JSONObject config) {
        if (mFloatWindowView != null) {
            mFloatWindowView.setConfig(config);
        }
    }

    /**
     * For each of width, height, x and y the pixel key wins over its ratio key:
     * {"width":200,"ratioWidth":{...}} passes dp2px(200) and ignores the ratio. A ratio object
     * that is not a JSON object leaves the default in place. Missing "type" falls back to 0,
     * except height, which falls back to 1, matching the defaults set in showFloatWindow.
     */
    private void setFloatWindowConfig(FloatWindow.B b, JSONObject config) {
        if (config != null) {
            if (config.containsKey("width")) {
                b.setWidth(mFloatWindowView.dp2px(config.getIntValue("width")));
            } else if (config.containsKey("ratioWidth")) {
                JSONObject ratioJSONObject = config.getJSONObject("ratioWidth");
                if (ratioJSONObject != null) {
                    b.setWidth(JsonUtil.getIntValue(ratioJSONObject, "type", 0), JsonUtil.getFloatValue(ratioJSONObject, "ratio", 0.0f));
                }
            }
            if (config.containsKey("height")) {
                b.setHeight(mFloatWindowView.dp2px(config.getIntValue("height")));
            } else if (config.containsKey("ratioHeight")) {
                JSONObject ratioJSONObject = config.getJSONObject("ratioHeight");
                if (ratioJSONObject != null) {
                    b.setHeight(JsonUtil.getIntValue(ratioJSONObject, "type", 1), JsonUtil.getFloatValue(ratioJSONObject, "ratio", 0.0f));
                }
            }
            if (config.containsKey("x")) {
                b.setX(mFloatWindowView.dp2px(config.getIntValue("x")));
            } else if (config.containsKey("ratioX")) {
                JSONObject ratioJSONObject = config.getJSONObject("ratioX");
                if (ratioJSONObject != null) {
                    b.setX(JsonUtil.getIntValue(ratioJSONObject, "type", 0), JsonUtil.getFloatValue(ratioJSONObject, "ratio", 0.0f));
                }
            }
            if (config.containsKey("y")) {
                b.setY(mFloatWindowView.dp2px(config.getIntValue("y")));
            } else if (config.containsKey("ratioY")) {
                JSONObject ratioJSONObject = config.getJSONObject("ratioY");
                if (ratioJSONObject != null) {
                    b.setY(JsonUtil.getIntValue(ratioJSONObject, "type", 0), JsonUtil.getFloatValue(ratioJSONObject, "ratio", 0.0f));
                }
            }
            b.setDesktopShow(JsonUtil.getBooleanValue(config, "desktopShow", true));
            b.setMoveType(JsonUtil.getIntValue(config, "moveType", 2));
        }
    }

    /**
     * Wraps every state and permission notification as {"type":type,"data":data}, omitting data
     * when null, e.g. onPositionUpdate(10, 20) sends
     * {"type":"onPositionUpdate","data":{"x":10,"y":20}}. invokeAndKeepAlive lets the same
     * callback fire for every later event; an unset callback silently drops the event.
     */
    private void onCallback(String type, Object data, JSCallback callback) {
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put("type", type);
            if (data != null) {
                object.put("data", data);
            }
            callback.invokeAndKeepAlive(object);
        }
    }

    @Override
    public void onPositionUpdate(int x, int y) {
        JSONObject object = new JSONObject();
        object.put("x", x);
        object.put("y", y);
        onCallback("onPositionUpdate", object, mViewStateCallback);
    }

    @Override
    public void onShow() {
        onCallback("onShow", null, mViewStateCallback);
    }

    @Override
    public void onHide() {
        onCallback("onHide", null, mViewStateCallback);
    }

    @Override
    public void onDismiss() {
        onCallback("onDismiss", null, mViewStateCallback);
    }

    @Override
    public void onMoveAnimStart() {
        onCallback("onMoveAnimStart", null, mViewStateCallback);
    }

    @Override
    public void onMoveAnimEnd() {
        onCallback("onMoveAnimEnd", null, mViewStateCallback);
    }

    @Override
    public void onBackToDesktop() {
        onCallback("onBackToDesktop", null, mViewStateCallback);
    }

    @Override
    public void onSuccess() {
        onCallback("onSuccess", null, mPermissionCallback);
    }

    @Override
    public void onFail() {
        onCallback("onFail", null, mPermissionCallback);
    }
}
