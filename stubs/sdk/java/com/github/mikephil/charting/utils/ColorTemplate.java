// Stand-in for MPAndroidChart (ColorTemplate), written for this project: colour sets for the
// slices (this project's own choice of colours).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    // soft pastels
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(190, 225, 150), Color.rgb(255, 240, 150), Color.rgb(255, 205, 150),
            Color.rgb(150, 215, 240), Color.rgb(255, 160, 160)
    };
    // warm, bright
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(220, 80, 120), Color.rgb(250, 150, 60), Color.rgb(250, 210, 50),
            Color.rgb(110, 190, 90), Color.rgb(50, 160, 190)
    };
    // strong
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 40), Color.rgb(240, 140, 0), Color.rgb(40, 150, 70),
            Color.rgb(30, 100, 200), Color.rgb(130, 60, 170)
    };

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
