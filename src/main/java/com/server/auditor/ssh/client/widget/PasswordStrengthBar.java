/*
 * Fills a horizontal progress bar one step per strength level and tints it with the matching color
 * from a five-entry table.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Shows a password's strength, 0 (weakest) to 4, as a bar that fills and turns from red to green.
 */
public class PasswordStrengthBar extends ProgressBar {

    /**
     * One color per strength level, weakest first; the table's length also sets the bar's maximum.
     */
    private static final int[] COLORS = {Color.rgb(0xD3, 0x2F, 0x2F), Color.rgb(0xF5, 0x7C, 0x00),
            Color.rgb(0xFB, 0xC0, 0x2D), Color.rgb(0x7C, 0xB3, 0x42), Color.rgb(0x38, 0x8E, 0x3C)};

    public PasswordStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(COLORS.length);
    }

    public void setStrength(int strength) {
        // Progress is strength + 1 so that even strength 0 shows one of five steps, e.g. 2 fills 3
        // of 5. The color index is clamped to 0–4, so out-of-range strengths still get the first
        // or last color.
        setProgress(strength + 1);
        setProgressTintList(ColorStateList.valueOf(COLORS[Math.max(0, Math.min(strength, COLORS.length - 1))]));
    }
}
