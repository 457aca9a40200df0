/*
 * Drives the module through HostExample.call as the page's JS would, then checks the real views:
 * the FloatWindowView found among the WindowManager's added views, its layout params in px, its
 * WebView and its button column. Each test starts from a fresh entry activity and module, and ends
 * by closing the window, because the FloatWindow stub keeps windows in a static map. Posted work
 * and timers for the countdown and the scroll only run when idle advances the main looper.
 * Callbacks record every value they receive, so tests assert on the ordered list of types or
 * strings.
 */
package com.valvotia.floatwindowsdkwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each JS method and view action through the module as the host calls it; xhdpi, so 1 dp is 2 px on a 640 x 940 px screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class FloatWindowSdkWXModuleTest {
    /**
     * Kept so tests can pause, stop and restart the host activity, which drives the window's
     * desktop visibility.
     */
    private ActivityController<PandoraEntryActivity> page;
    private FloatWindowSdkWXModule module;

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        // Grants overlay permission again before each test, since the permission test revokes it.
        module = HostExample.start(page.get());
    }

    @After
    public void tearDown() throws Exception {
        // Removes any window still open so that window() in the next test cannot find it; this
        // also runs after tests that have already closed their window.
        call("closeFloatWindow", null);
    }

    private HostExample.Callback call(String method, Object arg) throws Exception {
        return HostExample.call(module, method, arg);
    }

    private void show(String config) throws Exception {
        call("showFloatWindow", JSON.parseObject(config));
    }

    private void config(String config) throws Exception {
        call("setFloatWindowConfig", JSON.parseObject(config));
    }

    /**
     * Reads the type field of each JSONObject a callback received, in order; it would fail on
     * callbacks that get raw strings, such as onEventCallback.
     */
    private static List<String> types(HostExample.Callback callback) {
        List<String> types = new ArrayList<>();
        for (Object data : callback.data) {
            types.add(((JSONObject) data).getString("type"));
        }
        return types;
    }

    private static JSONObject last(HostExample.Callback callback) {
        return (JSONObject) callback.data.get(callback.data.size() - 1);
    }

    /**
     * Null means no window is added, which tests use to check a close or a refused permission.
     */
    private static FloatWindowView window() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof FloatWindowView) {
                return (FloatWindowView) view;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    private static WebView webView() {
        return (WebView) window().getChildAt(0);
    }

    /** 0 scroll view, 1 close, 2 drag, 3 scale, 4 countdown; 5 is the bottom layout. */
    private static View part(int index) {
        ViewGroup column = (ViewGroup) window().getChildAt(1);
        // Index 5 is the column's second child, and indexes 0 to 4 are children of its first
        // child.
        return index == 5 ? column.getChildAt(1) : ((ViewGroup) column.getChildAt(0)).getChildAt(index);
    }

    private static void touch(View view, int action, float x, float y) {
        // Tests only send DOWN then MOVE, so each drag is measured from the DOWN point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void idle(long millis) {
        // Runs the main looper's tasks that fall due within millis; 0 runs only what is due
        // already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showFloatWindowSizesAndLoadsTheWindow() throws Exception {
        show("{width: 200, ratioWidth: {type: 1, ratio: 0.5}, ratioHeight: {ratio: 0.5}, x: 10, ratioY: {ratio: 0.1},"
                + " url: 'https://example.com/'}");
        // 200 dp is 400 px; ratioWidth would give 470, so the dp width wins over it.
        assertEquals(400, params().width);
        // 470 is half of the 940 px screen height.
        assertEquals(470, params().height);
        assertEquals(20, params().x);
        // 64 is a tenth of the 640 px screen width, and x 10 dp became 20 px.
        assertEquals(64, params().y);
        assertEquals("https://example.com/", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void showFloatWindowKeepsDefaultsWithoutConfigAndIgnoresASecondCall() throws Exception {
        call("showFloatWindow", null);
        FloatWindowView first = window();
        // A second show while one is open changes nothing: width 50 and desktopShow false are both
        // dropped.
        show("{width: 50, desktopShow: false}");
        assertEquals(first, window());
        // Defaults: 448 px is 0.7 of the 640 px width on both sides, x 96 is 0.15 of the width and
        // y 141 is 0.15 of the 940 px height.
        assertEquals(448, params().width);
        assertEquals(448, params().height);
        assertEquals(96, params().x);
        assertEquals(141, params().y);
        // Stopping the only activity sends the app to the desktop, and the window stays visible
        // because the default desktopShow held.
        page.pause().stop();
        assertEquals(View.VISIBLE, window().getVisibility());
    }

    @Test
    public void desktopShowDefaultsToTrueAndFalseHidesTheWindowOnTheDesktop() throws Exception {
        show("{desktopShow: false}");
        // With desktopShow false the window hides once no activity is started, and shows again on
        // the next start.
        page.pause().stop();
        assertEquals(View.INVISIBLE, window().getVisibility());
        page.restart().resume();
        assertEquals(View.VISIBLE, window().getVisibility());
        call("closeFloatWindow", null);
        // An empty config leaves desktopShow at its default, so the window stays visible at the
        // desktop.
        show("{}");
        page.pause().stop();
        assertEquals(View.VISIBLE, window().getVisibility());
    }

    @Test
    public void closeFloatWindowRemovesItAndTheNextShowBuildsANewOne() throws Exception {
        show("{}");
        FloatWindowView first = window();
        call("closeFloatWindow", null);
        assertNull(window());
        show("{}");
        // The closed window is not reused; show builds a new FloatWindowView.
        assertNotSame(first, window());
    }

    @Test
    public void isShowFloatWindowAnswersOnceFromShowUntilClose() throws Exception {
        assertEquals(List.of(false), call("isShowFloatWindow", null).data);
        show("{}");
        HostExample.Callback open = call("isShowFloatWindow", null);
        assertEquals(List.of(true), open.data);
        // The answer is delivered with invoke, so the callback is released after a single answer.
        assertTrue(open.released);
        call("closeFloatWindow", null);
        assertEquals(List.of(false), call("isShowFloatWindow", null).data);
    }

    @Test
    public void viewStateCallbackFollowsTheWindow() throws Exception {
        HostExample.Callback states = call("setViewStateCallback", null);
        show("{desktopShow: true}");
        page.pause().stop();
        call("closeFloatWindow", null);
        // desktopShow true keeps the window visible at the desktop, so onHide comes from the
        // close, just before onDismiss.
        assertEquals(List.of("onShow", "onBackToDesktop", "onHide", "onDismiss"), types(states));
    }

    @Test
    public void permissionCallbackReportsTheOverlayPermission() throws Exception {
        // This callback outlives the first window: it records onSuccess for the first window and
        // onFail for the second.
        HostExample.Callback permission = call("setPermissionCallback", null);
        show("{}");
        call("closeFloatWindow", null);
        // With the permission revoked, the next show reports onFail and adds no view.
        ShadowSettings.setCanDrawOverlays(false);
        show("{}");
        assertEquals(List.of("onSuccess", "onFail"), types(permission));
        assertNull(window());
    }

    @Test
    public void dragButtonMovesTheWindow() throws Exception {
        HostExample.Callback states = call("setViewStateCallback", null);
        show("{x: 10, y: 20}");
        touch(part(2), MotionEvent.ACTION_DOWN, 100, 100);
        // The move of 30 and 50 px is added unscaled to the start of 20 and 40 px: 20 + 30 = 50,
        // 40 + 50 = 90.
        touch(part(2), MotionEvent.ACTION_MOVE, 130, 150);
        assertEquals(50, params().x);
        assertEquals(90, params().y);
        // Position updates reach the state callback in px.
        assertEquals(JSON.parseObject("{type: 'onPositionUpdate', data: {x: 50, y: 90}}"), last(states));
    }

    @Test
    public void scaleButtonResizesTheWindow() throws Exception {
        show("{width: 100, height: 100}");
        touch(part(3), MotionEvent.ACTION_DOWN, 100, 100);
        // From a 200 x 200 px window, a move of -30 and +50 px gives 200 - 30 = 170 wide and 200 +
        // 50 = 250 high.
        touch(part(3), MotionEvent.ACTION_MOVE, 70, 150);
        assertEquals(170, params().width);
        assertEquals(250, params().height);
    }

    @Test
    public void closeButtonOpensTheAppAndClosesTheWindow() throws Exception {
        show("{}");
        // One click starts the host's entry activity and also closes the window.
        part(1).performClick();
        assertEquals(PandoraEntryActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(window());
        assertEquals(List.of(false), call("isShowFloatWindow", null).data);
    }

    @Test
    public void setFloatWindowConfigRestylesTheOpenWindow() throws Exception {
        // There is no window before a show, and the config does not add one.
        config("{bottomHeight: 40}");
        assertNull(window());
        show("{url: 'https://example.com/'}");
        // gravity 3 is the value of Gravity.LEFT; dp sizes appear doubled in the px asserts below.
        config("{html: '<b>hi</b>', visiable: false, verticalScrollBarEnabled: true, bgColor: '#112233', cornerRadius: 4,"
                + " textView: {text: 'Hello', textColor: '#FF0000'}, closeButton: {width: 30, gravity: 3, visiable: false},"
                + " bottomHeight: 40}");
        assertEquals("<b>hi</b>", shadowOf(webView()).getLastLoadData().data);
        assertEquals(View.GONE, webView().getVisibility());
        assertTrue(webView().isVerticalScrollBarEnabled());
        GradientDrawable background = (GradientDrawable) window().getBackground();
        assertEquals(Color.parseColor("#112233"), background.getColor().getDefaultColor());
        // cornerRadius 4 dp becomes 8 px.
        assertEquals(8f, background.getCornerRadius(), 0f);
        TextView text = (TextView) ((ScrollView) part(0)).getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // closeButton width 30 dp becomes 60 px, and bottomHeight 40 dp gives 80 px below.
        assertEquals(60, part(1).getLayoutParams().width);
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) part(1).getLayoutParams()).gravity);
        assertEquals(View.GONE, part(1).getVisibility());
        assertEquals(80, part(5).getLayoutParams().height);
    }

    @Test
    public void aButtonKeepsEachLayoutValueItsConfigLeavesOut() throws Exception {
        show("{}");
        // Each button config gives only some fields; every field it leaves out must keep the
        // button's current value.
        config("{dragButton: {leftMargin: 5}, scaleButton: {width: 30, gravity: 3}}");
        FrameLayout.LayoutParams drag = (FrameLayout.LayoutParams) part(2).getLayoutParams();
        // Only the 5 dp left margin, now 10 px, changed; the size of 72 px and the CENTER gravity
        // are kept.
        assertEquals(List.of(72, 72, Gravity.CENTER, 10, 0, 0, 0),
                List.of(drag.width, drag.height, drag.gravity, drag.leftMargin, drag.topMargin, drag.rightMargin, drag.bottomMargin));
        FrameLayout.LayoutParams scale = (FrameLayout.LayoutParams) part(3).getLayoutParams();
        // Width 30 dp is 60 px and gravity 3 is LEFT; the 48 px height and the right and bottom
        // margins of 30 and 18 px are kept.
        assertEquals(List.of(60, 48, Gravity.LEFT, 0, 0, 30, 18),
                List.of(scale.width, scale.height, scale.gravity, scale.leftMargin, scale.topMargin, scale.rightMargin, scale.bottomMargin));
    }

    @Test
    public void thePageRestylesItsWindowOnTheMainThread() throws Exception {
        show("{}");
        // A real WebView calls a JS interface off the main thread, so the window posts the change
        // instead of applying it directly.
        FloatWindowView.JsObject page = (FloatWindowView.JsObject) shadowOf(webView()).getJavascriptInterface("FWObject");
        page.setFloatWindowConfig("{textView: {text: 'From the page'}}");
        TextView text = (TextView) ((ScrollView) part(0)).getChildAt(0);
        // Nothing changes until the main looper runs.
        assertEquals("", text.getText().toString());
        idle(0);
        assertEquals("From the page", text.getText().toString());
    }

    @Test
    public void sendEventReachesThePageOnceItHasLoaded() throws Exception {
        // With no window, the event is dropped.
        call("sendEvent", "javascript:dropped()");
        show("{url: 'https://example.com/'}");
        call("sendEvent", "javascript:early()");
        // Before onPageFinished the event is not loaded, so the last URL is still the page.
        assertEquals("https://example.com/", shadowOf(webView()).getLastLoadedUrl());
        // Marks the page as loaded; from here on, sendEvent loads its string as a URL.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://example.com/");
        call("sendEvent", "javascript:onMessage('hi')");
        assertEquals("javascript:onMessage('hi')", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void eventCallbackGetsEveryEventOfThePage() throws Exception {
        HostExample.Callback events = call("onEventCallback", null);
        show("{}");
        FloatWindowView.JsObject page = (FloatWindowView.JsObject) shadowOf(webView()).getJavascriptInterface("FWObject");
        page.onEventCallback("{\"type\":\"one\"}");
        page.onEventCallback("{\"type\":\"two\"}");
        // The callback is kept alive and records each event as the raw string the page sent.
        assertEquals(List.of("{\"type\":\"one\"}", "{\"type\":\"two\"}"), events.data);
    }

    @Test
    public void textScrollsToItsEndThenTellsThePageAndTheEventCallback() throws Exception {
        HostExample.Callback events = call("onEventCallback", null);
        // Twelve lines overflow the 200 px window; time 100 and dp 20 make one step every 100 ms.
        show("{width: 100, height: 100, url: 'https://example.com/', textView: {text: '" + "line\\n".repeat(12)
                + "', time: 100, dp: 20, scroll: true}}");
        // The scroll-end call to the page needs a loaded page, as sendEvent does.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://example.com/");
        ScrollView scroll = (ScrollView) part(0);
        idle(1000);
        int y = scroll.getScrollY();
        idle(100);
        // One step moves 20 px: the dp value is used as it stands.
        assertEquals(y + 20, scroll.getScrollY());
        assertTrue(events.data.isEmpty());
        idle(10000);
        // After ten more seconds the text has reached its end, and the event goes once to the
        // callback and once to the page as a javascript: URL.
        assertEquals(List.of("{\"type\":\"onTextViewScrollEnd\"}"), events.data);
        assertEquals("javascript:onTextViewScrollEnd()", shadowOf(webView()).getLastLoadedUrl());
        int end = scroll.getScrollY();
        // Turning scroll on and then off leaves the text where it ended.
        config("{textView: {scroll: true}}");
        config("{textView: {scroll: false}}");
        idle(1000);
        assertEquals(end, scroll.getScrollY());
    }

    @Test
    public void countdownShowsTheSecondsThenStartsTheScroll() throws Exception {
        HostExample.Callback events = call("onEventCallback", null);
        // textView has no scroll flag here, so the end of the countdown is what starts the scroll.
        show("{width: 100, height: 100, textView: {text: '" + "line\\n".repeat(12) + "', time: 100, dp: 20},"
                + " playView: {time: 2, play: true}}");
        TextView countdown = (TextView) part(4);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The countdown shows playView's time, then drops one each second.
        assertEquals("2", countdown.getText().toString());
        idle(1000);
        assertEquals("1", countdown.getText().toString());
        idle(1000);
        // At zero the countdown hides and onPlayEnd fires.
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(List.of("{\"type\":\"onPlayEnd\"}"), events.data);
        idle(1000);
        assertTrue(part(0).getScrollY() > 0);
        // Turning play on and then off starts no new countdown, so onPlayEnd is not sent again.
        config("{playView: {play: true}}");
        config("{playView: {play: false}}");
        idle(3000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(1, Collections.frequency(events.data, "{\"type\":\"onPlayEnd\"}"));
    }

    @Test
    public void timeAndDpChangeOnlyWhenAboveZero() throws Exception {
        // time 0, dp -5 and a playView time of 0 are all ignored, so the defaults remain.
        show("{width: 100, height: 100, textView: {text: '" + "line\\n".repeat(12) + "', time: 0, dp: -5, scroll: true},"
                + " playView: {time: 0, play: true}}");
        // The countdown keeps its default of 3 seconds.
        assertEquals("3", ((TextView) part(4)).getText().toString());
        idle(1000);
        int y = part(0).getScrollY();
        idle(150);
        // The default step and period move the text by exactly 1 px in 150 ms.
        assertEquals(y + 1, part(0).getScrollY());
    }
}
