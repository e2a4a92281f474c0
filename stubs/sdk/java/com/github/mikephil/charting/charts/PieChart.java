// Stand-in for MPAndroidChart (PieChart), written for this project: a View that draws a pie of
// PieData. Slices start at the rotation angle (degrees clockwise from 3 o'clock) and are
// coloured from the data set; each slice shows its value (a percentage of the total with
// setUsePercentValues(true)) and its label; an optional hole shows the centre text; a non-empty
// description is written at the bottom right. It has no touch handling (no rotation or
// highlighting by touch) and no legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends View {

    private PieData mData = null;
    private boolean isUsePercentValues = false;
    private boolean isHoleTransparent = false;
    private float mHoleRadius = 50f;           // percent of the pie's radius
    /**
     * The description starts empty, so nothing is written at the bottom right until one is set;
     * MPAndroidChart instead starts with a default description text and shows it there until it is
     * cleared.
     */
    private String mDescription = "";
    private boolean isDrawCenterText = true;
    private boolean isDrawHole = true;
    private float mRotationAngle = 270f;
    private String mCenterText = "";

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mOuter = new RectF();
    private final RectF mInner = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlicePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUsePercentValues(boolean enabled) {
        isUsePercentValues = enabled;
    }

    // false: the hole is filled white
    public void setHoleColorTransparent(boolean enable) {
        isHoleTransparent = enable;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setDescription(String desc) {
        mDescription = (desc != null) ? desc : "";
    }

    public void setDrawCenterText(boolean enabled) {
        isDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        isDrawHole = enabled;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    // This stand-in does not rotate by touch.
    public void setRotationEnabled(boolean enabled) {
    }

    // This stand-in handles no touch.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setCenterText(String text) {
        mCenterText = (text != null) ? text : "";
    }

    public void setData(PieData data) {
        mData = data;
    }

    public PieData getData() {
        return mData;
    }

    public String getCenterText() {
        return mCenterText;
    }

    // Slices are never highlighted by this stand-in, so there is nothing to set or undo.
    public void highlightValues(Object[] highs) {
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, unlike MPAndroidChart, which writes its no-data
        // message in the middle of the view.
        if (mData == null) return;

        float descHeight = mDescription.isEmpty() ? 0 : dp(16);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - top - descHeight;
        float radius = Math.min(width, height) / 2 - dp(4);
        if (radius <= 0) return;
        float cx = left + width / 2;
        float cy = top + height / 2;
        float holeRadius = isDrawHole ? radius * mHoleRadius / 100f : 0f;
        mOuter.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mInner.set(cx - holeRadius, cy - holeRadius, cx + holeRadius, cy + holeRadius);

        PieDataSet dataSet = mData.getDataSet();
        List<Entry> entries = (dataSet != null) ? dataSet.getEntries() : null;
        float total = 0;
        if (entries != null) {
            for (Entry e : entries) total += e.getVal();
        }

        if (total > 0) {
            float gap = (entries.size() > 1) ? dataSet.getSliceSpace() : 0f;
            // slices
            float angle = mRotationAngle;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = entries.get(i).getVal() / total * 360f;
                if (sweep - gap > 0) {
                    mSlicePaint.setColor(dataSet.getColor(i));
                    drawSlice(canvas, cx, cy, angle + gap / 2, sweep - gap, holeRadius > 0);
                }
                angle += sweep;
            }
            // values and labels
            if (dataSet.isDrawValuesEnabled()) {
                mTextPaint.setColor(mData.getValueTextColor());
                mTextPaint.setTextSize(dp(mData.getValueTextSize()));
                float lineHeight = mTextPaint.getFontSpacing();
                float textRadius = (holeRadius > 0) ? (radius + holeRadius) / 2 : radius * 0.65f;
                angle = mRotationAngle;
                for (int i = 0; i < entries.size(); i++) {
                    Entry e = entries.get(i);
                    float sweep = e.getVal() / total * 360f;
                    if (e.getVal() > 0) {
                        double mid = Math.toRadians(angle + sweep / 2);
                        float x = cx + (float) (textRadius * Math.cos(mid));
                        float y = cy + (float) (textRadius * Math.sin(mid));
                        float value = isUsePercentValues ? e.getVal() / total * 100f : e.getVal();
                        canvas.drawText(mData.formatValue(value), x, y, mTextPaint);
                        String label = label(e.getXIndex());
                        if (!label.isEmpty()) {
                            canvas.drawText(label, x, y + lineHeight, mTextPaint);
                        }
                    }
                    angle += sweep;
                }
            }
        }

        // hole and centre text
        if (holeRadius > 0 && !isHoleTransparent) {
            mSlicePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, mSlicePaint);
        }
        if (isDrawCenterText && !mCenterText.isEmpty()) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(14));
            String[] lines = mCenterText.split("\n");
            float lineHeight = mTextPaint.getFontSpacing();
            float y = cy - lineHeight * (lines.length - 1) / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
            for (String line : lines) {
                canvas.drawText(line, cx, y, mTextPaint);
                y += lineHeight;
            }
        }

        // description
        if (!mDescription.isEmpty()) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(9));
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(4), getHeight() - getPaddingBottom() - dp(4), mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    // A pie sector, or a ring sector when there is a hole.
    private void drawSlice(Canvas canvas, float cx, float cy, float start, float sweep, boolean ring) {
        mPath.reset();
        if (ring) {
            mPath.arcTo(mOuter, start, sweep, true);
            mPath.arcTo(mInner, start + sweep, -sweep, false);
        } else if (sweep >= 360f) {
            mPath.addOval(mOuter, Path.Direction.CW);
        } else {
            mPath.moveTo(cx, cy);
            mPath.arcTo(mOuter, start, sweep, false);
        }
        mPath.close();
        canvas.drawPath(mPath, mSlicePaint);
    }

    private String label(int xIndex) {
        List<String> xVals = mData.getXVals();
        if (xIndex < 0 || xIndex >= xVals.size() || xVals.get(xIndex) == null) return "";
        return xVals.get(xIndex);
    }
}
