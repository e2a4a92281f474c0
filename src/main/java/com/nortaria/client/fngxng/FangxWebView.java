/*
 * WebView whose touch handling can be limited, so the page can be viewed but not operated. When
 * operation is disabled, presses and moves still scroll as normal, but the other touch actions are
 * consumed unless they fall within the bottom 40 pixels.
 */
package com.nortaria.client.fngxng;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class FangxWebView extends WebView {

    private boolean isOperateEnabled=true;

    public FangxWebView(Context context) {
        super(context);
    }

    public FangxWebView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FangxWebView(Context context, AttributeSet attr, int nDefStyle) {
        super(context, attr, nDefStyle);
    }

    public FangxWebView(Context context, AttributeSet attr, int nDefStyle, boolean bPrivate) {
        super(context, attr, nDefStyle, bPrivate);
    }

    //重写父类方法，禁用操作时只放行底部区域的点击
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isOperateEnabled)
            return super.onTouchEvent(event);
        // DOWN and MOVE always pass through, so scrolling keeps working while operation is
        // disabled.
        if (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_DOWN)
            return super.onTouchEvent(event);

        int y = (int) event.getY();     // in the view, as getHeight() is
        // Example: with height 800, an UP at y=700 is consumed and no click happens there, while
        // an UP at y=780 falls within the bottom 40 px and reaches the WebView.
        if ( y <= getHeight() - 40 && event.getAction() != MotionEvent.ACTION_MOVE )
            return true;
        return super.onTouchEvent(event);
    }

    public void setOperateEnabled(boolean operateEnabled ){
        this.isOperateEnabled= operateEnabled;
    }
}
