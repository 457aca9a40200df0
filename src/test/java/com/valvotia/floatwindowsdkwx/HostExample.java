package com.valvotia.floatwindowsdkwx;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host runtime's part: starts the host's entry activity, lets the app draw overlays,
 * creates the module over that activity, then runs a JSON file of steps:
 * {"call": "method", "arg": value} or {"wait": milliseconds}.
 * mvn -q test -Dtest=HostExample -Dsteps=example/sample.json
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The callback that the host hands in: it prints each call and, as the host does, drops a callback after invoke. */
    static class Callback implements JSCallback {
        final String method;
        final List<Object> data = new ArrayList<>();
        boolean released = false;

        Callback(String method) {
            this.method = method;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) {
                this.data.add(data);
                System.out.println(method + ": " + JSON.toJSONString(data));
            }
        }
    }

    static FloatWindowSdkWXModule start(Activity activity) {
        ShadowSettings.setCanDrawOverlays(true);
        FloatWindowSdkWXModule module = new FloatWindowSdkWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** Calls the @JSMethod of that name; returns the callback handed in, if it takes one. */
    static Callback call(FloatWindowSdkWXModule module, String name, Object arg) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                Callback callback = null;
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = method.getParameterTypes()[i] == JSCallback.class ? (callback = new Callback(name)) : arg;
                }
                method.invoke(module, args);
                return callback;
            }
        }
        throw new IllegalArgumentException("no @JSMethod " + name);
    }

    @Test
    public void run() throws Exception {
        FloatWindowSdkWXModule module = start(Robolectric.buildActivity(PandoraEntryActivity.class).setup().get());
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps", "example/sample.json"))), "UTF-8"));
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("wait")) {
                ShadowLooper.idleMainLooper(step.getLongValue("wait"), TimeUnit.MILLISECONDS);
            } else {
                call(module, step.getString("call"), step.get("arg"));
            }
        }
    }
}
