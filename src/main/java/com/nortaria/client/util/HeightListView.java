/*
 * Measures the list to the combined height of all its rows rather than the height its parent
 * offers, so every row is laid out when the list sits inside a scrolling parent.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 按全部内容高度测量的 ListView，放在 ScrollView 中使用时显示所有行。
 */
public class HeightListView extends ListView {

    public HeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受父控件限制（AT_MOST 最大值），ListView 会测出所有行的总高度
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 keeps the size inside the bits a MeasureSpec leaves beside its
        // mode bits, so the AT_MOST limit is effectively unbounded.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
