/*
 * Builds the content of a floating window: a transparent WebView with an overlay of scrolling
 * text, a countdown badge, and close, drag and resize handles, all created in the constructor. The
 * loaded page reconfigures the overlay by calling FWObject.setFloatWindowConfig with a JSON
 * string, which is passed through a Handler to setConfig; Java code can also call setConfig
 * directly. When a countdown reaches zero it starts the text auto-scroll. The end of the countdown
 * and the end of the scroll are each reported to the page through javascript: URLs and to
 * FloatWindowManager as JSON events. Drag and resize touches move or resize the float window found
 * under this view's random tag.
 */
package com.valvotia.floatwindowsdkwx;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;

import io.dcloud.PandoraEntryActivity;

import java.util.UUID;

public class FloatWindowView extends FrameLayout {
    // yhao float window
    private String mFloatWindowTag = null;

    // view
    private WebView mWebview = null;
    //marks whether the page is loaded or not
    private boolean mPageFinished = false;

    /**
     * Parent of the scroll text, the countdown badge and all three buttons. setViewLayoutParams
     * casts their params to FrameLayout.LayoutParams, and that cast holds only because they live
     * in this FrameLayout.
     */
    private FrameLayout mBtnLayout = null;
    /**
     * Empty strip that only reserves space below the overlay.
     */
    private FrameLayout mBottomLayout = null;
    private ImageView mCloseBtn = null;
    private ImageView mDragBtn = null;
    private ImageView mScaleBtn = null;
    private ScrollView mScrollView = null;
    /**
     * Placed inside mScrollView. The auto-scroll compares this view's measured height with the
     * scroll position.
     */
    private TextView mTextView = null;
    /**
     * Round countdown badge, made visible by startPlay and hidden again by stopPlay.
     */
    private TextView mPlayView = null;

    // point location
    private int mLastX = 0;
    /**
     * Last raw screen coordinates of a touch, shared by the drag and resize handles. Each handle
     * sets them on ACTION_DOWN, so a new gesture never starts from the other handle's last point.
     */
    private int mLastY = 0;

    // scroll textview
    private Runnable mScrollRunnable = null;
    /**
     * Replaced only by a positive textView.time value, in milliseconds. It is also the delay
     * before the first scroll step.
     */
    private long mTime = 150;    // 向上滚动的时间间隔
    /**
     * Passed straight to smoothScrollBy without dp2px, so each step is that many pixels. With the
     * defaults the text moves 1 px every 150 ms, about 6.7 px per second.
     */
    private int mDp = 1;    // 向上滚动的像素

    // play action time
    private Runnable mPlayRunnable = null;
    /**
     * Countdown start in seconds, replaced only by a positive playView.time value.
     */
    private int mPlayTime = 3;
    /**
     * Number currently shown by the badge. startPlay resets it to mPlayTime on each run.
     */
    private int mPlayNumber = mPlayTime;

    /**
     * Chains through the two-argument constructor to the three-argument one with no default style,
     * so every way of creating the view runs the same setup.
     */
    public FloatWindowView(Context context) {
        this(context, null);
    }

    public FloatWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The setup order matters. The WebView is added first so the overlay draws above it, and
     * setupLayout must run before the text, button and countdown setups because they add into
     * mBtnLayout.
     */
    public FloatWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // yhao float window
        mFloatWindowTag = UUID.randomUUID().toString();

        // 默认背景
        setBackgroundResource(R.drawable.fw_bg);

        // 网页
        setupWebView();

        // 布局
        setupLayout();

        // 文字控件
        setupTextView();

        // 关闭按钮
        setupCloseView();

        // 拖动按钮
        setupDragView();

        // 缩放按钮
        setupScaleView();

        // 倒计时效果
        setupPlayView();
    }

    /**
     * JavaScript is enabled and FWObject is exposed so the page can call back. The transparent
     * background lets this view's own background (fw_bg or a configured bgColor) show through.
     */
    private void setupWebView() {
        mWebview = new WebView(getContext());
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setVerticalScrollBarEnabled(false);
        mWebview.setBackgroundColor(Color.TRANSPARENT);
        mWebview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.addJavascriptInterface(new JsObject(), "FWObject");

        // mPageFinished becomes true once any page finishes and never goes back to false, so
        // sendEvent delivers from the first completed load onward.
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mPageFinished = true;
            }
        });

        addView(mWebview);
    }

    class JsObject {
        @JavascriptInterface
        public void onEventCallback(String json) {
            // Passes the page's JSON string to the manager unchanged, still on the bridge thread.
            FloatWindowManager.getInstance().onEventCallback(json);
        }

        @JavascriptInterface
        public void setFloatWindowConfig(String json) {
            // A config changes views, so the JSON is posted to mHandler instead of being applied
            // here on the bridge thread.
            Message msg = new Message();
            msg.obj = json;
            mHandler.sendMessage(msg);
        }

        @Override
        @JavascriptInterface
        public String toString() {
            return "FWObject";
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is treated as a config string, and its what field is never checked. A
            // null parse result is skipped.
            JSONObject config = JSON.parseObject((String)msg.obj);
            if (config != null) {
                setConfig(config);
            }
        }
    };

    private void setupLayout() {
        LinearLayout llLayout = new LinearLayout(getContext());
        llLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        llLayout.setOrientation(LinearLayout.VERTICAL);
        addView(llLayout);

        mBtnLayout = new FrameLayout(getContext());
        // Height 0 with weight 1 makes this layout take every pixel that mBottomLayout does not
        // use.
        mBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        llLayout.addView(mBtnLayout);

        mBottomLayout = new FrameLayout(getContext());
        // Starts at 0 px, so the overlay covers the whole view until setConfig applies
        // bottomHeight.
        mBottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        llLayout.addView(mBottomLayout);
    }

    private void setupTextView() {
        mScrollView = new ScrollView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // At density 2, dp2px(9) is 18 px and dp2px(36) is 72 px. A textView config can replace
        // these values through setViewLayoutParams.
        int margin = dp2px(9);
        params.rightMargin = margin;
        params.topMargin = margin;
        params.leftMargin = margin;
        params.bottomMargin = dp2px(36);
        mScrollView.setLayoutParams(params);
        mScrollView.setSmoothScrollingEnabled(true);
        mScrollView.setVerticalScrollBarEnabled(false);
        mBtnLayout.addView(mScrollView);

        mTextView = new TextView(getContext());
        // Wrap-content height lets the text grow taller than the scroll view, and that difference
        // is what the scroll and its end check work on.
        mTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mScrollView.addView(mTextView);
    }

    private void setupCloseView() {
        mCloseBtn = new ImageView(getContext());
        mCloseBtn.setImageResource(R.drawable.close);
        LayoutParams params = new LayoutParams(dp2px(20), dp2px(20));
        // Pinned to the top-right corner, 9 dp in from both edges.
        params.topMargin = params.rightMargin = dp2px(9);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        mCloseBtn.setLayoutParams(params);
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app's entry activity is launched before the manager is asked to close the
                // window.
                openApp();
                FloatWindowManager.getInstance().closeFloatWindow();
            }
        });
        mBtnLayout.addView(mCloseBtn);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragView() {
        mDragBtn = new ImageView(getContext());
        mDragBtn.setImageResource(R.drawable.drag);
        LayoutParams params = new LayoutParams(dp2px(36), dp2px(36));
        params.gravity = Gravity.CENTER;
        mDragBtn.setLayoutParams(params);
        mDragBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every action other than ACTION_DOWN (move, up or cancel) applies the change
                // since the last event. For example, a down at (100, 200) followed by a move to
                // (130, 190) shifts the window by +30 in x and -10 in y.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                } else {
                    int dx = (int) event.getRawX() - mLastX;
                    int dy = (int) event.getRawY() - mLastY;
                    // If no float window is registered under this tag, the touch is still consumed
                    // but nothing moves.
                    IFloatWindow floatWindow = FloatWindow.get(mFloatWindowTag);
                    if (floatWindow != null) {
                        floatWindow.updateX(floatWindow.getX() + dx);
                        floatWindow.updateY(floatWindow.getY() + dy);
                    }
                    // Updating the last point after each step keeps the deltas incremental rather
                    // than measured from the start of the gesture.
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                }
                // Returning true consumes the whole gesture, so later move events keep arriving
                // here.
                return true;
            }
        });
        mBtnLayout.addView(mDragBtn);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupScaleView() {
        mScaleBtn = new ImageView(getContext());
        mScaleBtn.setImageResource(R.drawable.scale);
        LayoutParams params = new LayoutParams(dp2px(24), dp2px(24));
        params.bottomMargin = dp2px(9);
        params.rightMargin = dp2px(15);
        // Pinned to the bottom-right, which lines up with the 36 dp bottom margin left under the
        // scroll text.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        mScaleBtn.setLayoutParams(params);
        mScaleBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                } else {
                    // Same delta scheme as the drag handle, but dx and dy change the window's
                    // size. Dragging 40 px right and 20 px up adds 40 to the width and subtracts
                    // 20 from the height.
                    int dx = (int) event.getRawX() - mLastX;
                    int dy = (int) event.getRawY() - mLastY;
                    IFloatWindow floatWindow = FloatWindow.get(mFloatWindowTag);
                    if (floatWindow != null) {
                        floatWindow.updateWidth(floatWindow.getWidth() + dx);
                        floatWindow.updateHeight(floatWindow.getHeight() + dy);
                    }
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                }
                return true;
            }
        });
        mBtnLayout.addView(mScaleBtn);
    }

    /**
     * A 48 dp square centered in mBtnLayout. It is added after the drag handle, so it draws on top
     * of it.
     */
    private void setupPlayView() {
        mPlayView = new TextView(getContext());
        LayoutParams params = new LayoutParams(dp2px(48), dp2px(48));
        params.gravity = Gravity.CENTER;
        mPlayView.setLayoutParams(params);

        // The one-argument setTextSize takes sp units, and so do the textSize config values
        // applied later.
        mPlayView.setTextSize(36);
        mPlayView.setTextColor(Color.WHITE);
        mPlayView.setVisibility(GONE);
        mPlayView.setGravity(Gravity.CENTER);
        mPlayView.setTypeface(Typeface.DEFAULT_BOLD);

        mBtnLayout.addView(mPlayView);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.LTGRAY);
        mPlayView.setBackground(drawable);
    }

    private void openApp() {
        // The activity is started through a PendingIntent sent from this view's Context. A
        // cancelled PendingIntent only prints a stack trace, and the caller still closes the
        // window afterwards.
        Intent intent = new Intent(getContext(), PandoraEntryActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout keys go to mScrollView and text keys go to mTextView. The scroll runnable reads time
     * and dp again on every step, so a running scroll picks up new values.
     */
    private void setTextView(JSONObject textView) {
        if (textView != null) {
            // 整体属性设置
            setViewLayoutParams(mScrollView, textView);

            if (textView.containsKey("verticalScrollBarEnabled")) {
                mScrollView.setVerticalScrollBarEnabled(textView.getBooleanValue("verticalScrollBarEnabled"));
            }
            if (textView.containsKey("text")) {
                mTextView.setText(textView.getString("text"));
            }
            if (textView.containsKey("textSize")) {
                mTextView.setTextSize(textView.getFloatValue("textSize"));
            }
            if (textView.containsKey("textColor")) {
                // Color.parseColor accepts forms such as "#RRGGBB". It throws
                // IllegalArgumentException for strings it cannot parse, and that exception
                // propagates out of setConfig.
                mTextView.setTextColor(Color.parseColor(textView.getString("textColor")));
            }
            if (textView.containsKey("time")) {
                long time = textView.getLongValue("time");
                // Zero or negative values keep the current interval.
                if (time > 0) {
                    mTime = time;
                }
            }
            if (textView.containsKey("dp")) {
                int dp = textView.getIntValue("dp");
                if (dp > 0) {
                    mDp = dp;
                }
            }
            // Scrolling changes only when the scroll key is present. startScroll does nothing when
            // a scroll is already scheduled.
            if (textView.containsKey("scroll")) {
                // 是否滚屏
                if (textView.getBooleanValue("scroll")) {
                    startScroll();
                } else {
                    stopScroll();
                }
            }
        }
    }

    /**
     * Layout keys go to the badge itself. The other keys set its text style, background color,
     * countdown length and running state.
     */
    private void setPlayView(JSONObject playView) {
        if (playView != null) {
            // 整体属性设置
            setViewLayoutParams(mPlayView, playView);

            if (playView.containsKey("textSize")) {
                mPlayView.setTextSize(playView.getFloatValue("textSize"));
            }
            if (playView.containsKey("textColor")) {
                mPlayView.setTextColor(Color.parseColor(playView.getString("textColor")));
            }
            // A new oval drawable replaces the badge background. Only the color can be configured;
            // the shape stays OVAL.
            if (playView.containsKey("bgColor")) {
                int bgColor = Color.parseColor(playView.getString("bgColor"));
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(bgColor);
                mPlayView.setBackground(drawable);
            }
            if (playView.containsKey("time")) {
                // The next startPlay reads a new time. A countdown already running keeps counting
                // from its current number.
                int time = playView.getIntValue("time");
                if (time > 0) {
                    mPlayTime = time;
                }
            }
            // play true during a countdown does nothing more. play false stops the countdown and
            // hides the badge.
            if (playView.containsKey("play")) {
                if (playView.getBooleanValue("play")) {
                    startPlay();
                } else {
                    stopPlay();
                }
            }
        }
    }

    /**
     * Builds new FrameLayout params from the config and keeps every unspecified value from the
     * view's current params. Repeated configs therefore change only the keys they carry.
     */
    private void setViewLayoutParams(View view, JSONObject config) {
        if (view != null && config != null) {
            LayoutParams orgParams = (LayoutParams) view.getLayoutParams();
            // width
            int width = JsonUtil.getIntValue(config, "width", orgParams.width);
            // Only non-negative config values are treated as dp and converted. Negative ones such
            // as -1 (MATCH_PARENT) or -2 (WRAP_CONTENT) pass through as layout constants. A width
            // of 100 at density 2 becomes 200 px, while a width kept from the old params is
            // already in pixels and is not converted again.
            width = width >= 0 && config.containsKey("width") ? dp2px(width) : width;
            // height
            int height = JsonUtil.getIntValue(config, "height", orgParams.height);
            height = height >= 0 && config.containsKey("height") ? dp2px(height) : height;
            LayoutParams params = new LayoutParams(width, height);
            // gravity
            if (config.containsKey("gravity")) {
                // A raw Android Gravity bit mask; for example, 53 is TOP (48) | RIGHT (5).
                params.gravity = config.getIntValue("gravity");
            } else {
                params.gravity = orgParams.gravity;
            }
            // leftMargin
            if (config.containsKey("leftMargin")) {
                params.leftMargin = dp2px(config.getIntValue("leftMargin"));
            } else {
                params.leftMargin = orgParams.leftMargin;
            }
            // topMargin
            if (config.containsKey("topMargin")) {
                params.topMargin = dp2px(config.getIntValue("topMargin"));
            } else {
                params.topMargin = orgParams.topMargin;
            }
            // rightMargin
            if (config.containsKey("rightMargin")) {
                params.rightMargin = dp2px(config.getIntValue("rightMargin"));
            } else {
                params.rightMargin = orgParams.rightMargin;
            }
            // bottomMargin
            if (config.containsKey("bottomMargin")) {
                params.bottomMargin = dp2px(config.getIntValue("bottomMargin"));
            } else {
                params.bottomMargin = orgParams.bottomMargin;
            }
            view.setLayoutParams(params);

            // This visibility applies to the given view alone, separate from the top-level
            // visiable key that setConfig applies to the WebView.
            if (config.containsKey("visiable")) {
                view.setVisibility(config.getBooleanValue("visiable") ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Truncates rather than rounds: 9 dp at density 1.5 gives 13.5, which is returned as 13.
     */
    public int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }

    // set config
    public void setConfig(JSONObject config) {
        // Applies only the keys that are present, so the page can send partial updates.
        // getJSONObject returns null for a missing section, and every section helper ignores null.
        if (config != null) {
            // url or html
            if (config.containsKey("url")) {
                // url wins when a config carries both url and html.
                mWebview.loadUrl(config.getString("url"));
            } else if (config.containsKey("html")) {
                mWebview.loadData(config.getString("html"), "text/html", "utf-8");
            }
            // visiable
            if (config.containsKey("visiable")) {
                mWebview.setVisibility(config.getBooleanValue("visiable") ? VISIBLE : GONE);
            }

            // HorizontalScrollBarEnabled
            if (config.containsKey("horizontalScrollBarEnabled")) {
                mWebview.setHorizontalScrollBarEnabled(config.getBooleanValue("horizontalScrollBarEnabled"));
            }

            if (config.containsKey("verticalScrollBarEnabled")) {
                mWebview.setVerticalScrollBarEnabled(config.getBooleanValue("verticalScrollBarEnabled"));
            }

            // bgColor, cornerRadius
            if (config.containsKey("bgColor")) {
                // Replaces the default fw_bg with a rounded rectangle. cornerRadius is in dp,
                // defaults to 12, and is read only when bgColor is present.
                int bgColor = Color.parseColor(config.getString("bgColor"));
                GradientDrawable shapeDrawable = new GradientDrawable();
                shapeDrawable.setColor(bgColor);
                int cornerRadius = JsonUtil.getIntValue(config, "cornerRadius", 12);
                shapeDrawable.setCornerRadius(dp2px(cornerRadius));
                setBackground(shapeDrawable);
            }

            // textView
            setTextView(config.getJSONObject("textView"));

            // playView
            setPlayView(config.getJSONObject("playView"));

            // close button
            setViewLayoutParams(mCloseBtn, config.getJSONObject("closeButton"));

            // drag button
            setViewLayoutParams(mDragBtn, config.getJSONObject("dragButton"));

            // scale button
            setViewLayoutParams(mScaleBtn, config.getJSONObject("scaleButton"));

            // bottom height
            if (config.containsKey("bottomHeight")) {
                // bottomHeight is in dp. The new params give no weight, so mBtnLayout shrinks by
                // exactly this height.
                mBottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(config.getIntValue("bottomHeight"))));
            }

            // yhao float window
            IFloatWindow floatWindow = FloatWindow.get(mFloatWindowTag);
            // Every applied config moves the float window down by one pixel through the window
            // library.
            if (floatWindow != null) {
                floatWindow.updateY(floatWindow.getY() + 1);
            }
        }
    }

    /**
     * 开始滚动
     */
    private void startScroll() {
        // The null check means a second call does nothing. The runnable reposts itself and reads
        // mTime and mDp on each step.
        if (mScrollRunnable == null) {
            mScrollRunnable = new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollBy(0, mDp);
                    // The end test checks whether the measured text height fits within the visible
                    // bottom. With text 1000 px tall in a 400 px scroll view, scrolling stops once
                    // scrollY reaches 600, about 90 s at 1 px every 150 ms. Text shorter than the
                    // view ends on the first step.
                    if (mTextView.getMeasuredHeight() <= mScrollView.getScrollY() + mScrollView.getHeight()) {
                        // 停止滚动
                        stopScroll();

                        // 通知主页面滚动视图已经到底
                        sendEvent("javascript:onTextViewScrollEnd()");
                        // The end is reported twice: to page script through sendEvent, and to the
                        // manager as {"type":"onTextViewScrollEnd"}.
                        JSONObject data = new JSONObject();
                        data.put("type", "onTextViewScrollEnd");
                        FloatWindowManager.getInstance().onEventCallback(data.toJSONString());
                    } else {
                        mScrollView.postDelayed(this, mTime);
                    }
                }
            };
            // Posting through mScrollView ties the runnable to that view, and stopScroll removes
            // it from the same view.
            mScrollView.postDelayed(mScrollRunnable, mTime);
        }
    }

    /**
     * 停止滚动
     */
    private void stopScroll() {
        // Does nothing when no scroll is scheduled. Clearing the field lets startScroll create a
        // new runnable.
        if (mScrollRunnable != null) {
            mScrollView.removeCallbacks(mScrollRunnable);
            mScrollRunnable = null;
        }
    }

    /**
     * 倒计时效果
     */
    private void startPlay() {
        // Ignored while a countdown is pending.
        if (mPlayRunnable == null) {
            // 到底后自动滚到起点
            if (mTextView.getMeasuredHeight() <= mScrollView.getScrollY() + mScrollView.getHeight()) {
                mScrollView.smoothScrollTo(0, 0);
            }
            mPlayNumber = mPlayTime;
            mPlayView.setVisibility(VISIBLE);
            mPlayView.setText(String.valueOf(mPlayNumber));

            mPlayRunnable = new Runnable() {
                @Override
                public void run() {
                    // The number is decremented before it is shown, so with mPlayTime 3 the badge
                    // reads 3, then 2 and 1 at one-second steps. On the fourth second 0 is set and
                    // stopPlay hides the badge at once.
                    mPlayNumber--;
                    mPlayView.setText(String.valueOf(mPlayNumber));

                    // Reaching zero starts the scroll before stopPlay clears mPlayRunnable. A
                    // scroll already running is left as it is.
                    if (mPlayNumber == 0) {
                        // 开始滚动
                        startScroll();

                        // 停止倒计时
                        stopPlay();

                        // 通知主页面倒计时结束
                        sendEvent("javascript:onPlayEnd()");
                        JSONObject data = new JSONObject();
                        data.put("type", "onPlayEnd");
                        FloatWindowManager.getInstance().onEventCallback(data.toJSONString());
                    } else {
                        mPlayView.postDelayed(this, 1000);
                    }
                }
            };
            mPlayView.postDelayed(mPlayRunnable, 1000);
        }
    }

    /**
     * Hides the badge only when a countdown is pending. A badge made visible by config without a
     * countdown stays visible.
     */
    private void stopPlay() {
        if (mPlayRunnable != null) {
            mPlayView.setVisibility(GONE);
            mPlayView.removeCallbacks(mPlayRunnable);
            mPlayRunnable = null;
        }
    }

    /**
     * 给浮窗发消息
     */
    public void sendEvent(String msg) {
        // Messages are javascript: URLs evaluated in the loaded page. Before the first page
        // finishes they are dropped, not queued.
        if (mWebview != null && mPageFinished) {
            mWebview.loadUrl(msg);
        }
    }

    /**
     * 获取浮窗的Tag
     */
    public String getFloatWindowTag() {
        // The key used with FloatWindow.get to find the window that this view drags, resizes and
        // nudges.
        return mFloatWindowTag;
    }
}
