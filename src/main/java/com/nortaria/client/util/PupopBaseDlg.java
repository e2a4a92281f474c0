/*
 * Base for centred PopupWindow dialogs that dim the host Activity while shown. show() keeps the
 * inflated layout for as long as the Activity stays the same, but builds a fresh PopupWindow on
 * each call. It registers this object as the dismiss listener, so onDismiss restores the window
 * alpha and dim flag whichever way the popup closes. A popup built as not closable from outside
 * ignores every dismiss() except one made through Dismiss(), which sets isClosing around the call.
 */
package com.nortaria.client.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.nortaria.client.dispcomm.DispCmdHelper;

/**
 * 居中弹出窗口的基类（调度命令、补录、日常任务选择、定位签到等）。
 * 布局只加载一次到 shareView（换了 Activity 时重新加载），子类在 super.show() 之后查找控件并重置其内容。
 * 显示时宿主窗口变暗，关闭时（无论哪种方式关闭）回调 onDismiss() 恢复。
 */
public class PupopBaseDlg implements PopupWindow.OnDismissListener {
    protected static final String TAG = "GSETAG";

    protected Context mContext = null;                          //当前显示所在的Activity
    protected View shareView = null;                            //弹窗的内容
    protected DispCmdHelper.OnCmdResult mOnCmdResult = null;    //结果回调，可以为null

    private PopupWindow mPopWindow = null;
    private final int nLayoutId;
    private final boolean isCanOutTouch;    //点击窗口外部或返回键可关闭
    private final boolean isFocusable;      //弹窗可获得焦点（可输入文字）
    private boolean isClosing = false;      //由 Dismiss() 关闭

    /**
     * @param layoutId    弹窗布局
     * @param canOutTouch true时点击窗口外部或按返回键关闭弹窗；false时只能由 Dismiss() 关闭
     * @param focusable   弹窗可获得焦点（含输入框的弹窗需要）
     * @param listener    结果回调，可以为null
     */
    public PupopBaseDlg(int layoutId, boolean canOutTouch, boolean focusable, DispCmdHelper.OnCmdResult listener) {
        nLayoutId = layoutId;
        isCanOutTouch = canOutTouch;
        isFocusable = focusable;
        mOnCmdResult = listener;
    }

    /**
     * 在 activity 上居中显示弹窗；param 由子类解释。已在显示时先关闭旧的弹窗。
     */
    public void show(Activity activity, Object param) {
        if (isShowing())
            Dismiss();

        // A different Activity gets a fresh inflation bound to its own context. The same Activity
        // keeps the old view along with whatever a subclass last wrote into it.
        if (shareView == null || mContext != activity)
            shareView = LayoutInflater.from(activity).inflate(nLayoutId, null);
        mContext = activity;

        mPopWindow = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, isFocusable) {
            @Override
            public void dismiss() {
                // 不可外部关闭的弹窗忽略外部点击和返回键引起的关闭
                if (!isCanOutTouch && !isClosing)
                    return;
                super.dismiss();
            }
        };
        // A transparent background is set, and setOutsideTouchable follows isCanOutTouch. The
        // dismiss override above still decides whether a close request is obeyed.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopWindow.setOutsideTouchable(isCanOutTouch);
        mPopWindow.setTouchable(true);
        mPopWindow.setOnDismissListener(this);

        // 设置背景颜色变暗
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Alpha 0.3 with FLAG_DIM_BEHIND darkens the host window; onDismiss sets alpha back to 1
        // and clears the flag.
        params.alpha = 0.3f;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        mPopWindow.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void Dismiss() {
        if (mPopWindow != null && mPopWindow.isShowing()) {
            // isClosing lets the override in show() pass this one call through. The finally block
            // resets it even if dismiss throws, so outside closes stay blocked afterwards.
            isClosing = true;
            try {
                mPopWindow.dismiss();
            } finally {
                isClosing = false;
            }
        }
    }

    public boolean isShowing() {
        return mPopWindow != null && mPopWindow.isShowing();
    }

    /**
     * 弹窗关闭时调用（任何关闭方式）。子类覆盖时须调用 super.onDismiss()。
     */
    @Override
    public void onDismiss() {
        // mContext is null before the first show(), and the check skips restoring the window in
        // that case.
        if (mContext instanceof Activity) {
            Window window = ((Activity) mContext).getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 1f;
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
