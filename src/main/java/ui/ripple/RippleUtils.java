package ui.ripple;

import colors.ColorAlpha;

import theme.ThemeAttributes;

import res.ColorStateListLoader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

/**
 * Helpers for ripple colors and drawables. The state arrays are shared constants, so callers must
 * not modify them.
 */
public final class RippleUtils {
    public static final int[] STATE_PRESSED;
    public static final int[] STATE_FOCUSED;
    public static final int[] STATE_SELECTED_PRESSED;
    public static final int[] STATE_SELECTED;
    public static final int[] STATE_ENABLED_PRESSED;
    public static final String TAG;

    static {
        STATE_PRESSED = new int[]{android.R.attr.state_pressed};
        STATE_FOCUSED = new int[]{android.R.attr.state_focused};
        STATE_SELECTED_PRESSED = new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};
        STATE_SELECTED = new int[]{android.R.attr.state_selected};
        STATE_ENABLED_PRESSED = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
        TAG = RippleUtils.class.getSimpleName();
    }

    /**
     * A null list yields transparent 0. States with no match fall back to the default color. Alpha
     * is doubled and capped: alpha 64 becomes 128, and alpha 200 becomes 255 rather than 400.
     */
    public static int getRippleColorForState(ColorStateList baseColors, int[] states) {
        int colorForState = 0;
        if (baseColors != null) {
            colorForState = baseColors.getColorForState(states, baseColors.getDefaultColor());
        }
        return ColorAlpha.withAlpha(colorForState, Math.min(2 * Color.alpha(colorForState), 255));
    }

    /**
     * Never returns null: a null input becomes a fully transparent list. A non-null list is
     * returned unchanged. On API 22 to 27 it is also checked for a transparent default with a
     * visible enabled-and-pressed color, which only logs a warning.
     */
    public static ColorStateList sanitizeRippleColor(ColorStateList color) {
        if (color != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                    && Color.alpha(color.getDefaultColor()) == 0 && Color.alpha(color.getColorForState(STATE_ENABLED_PRESSED, 0)) != 0) {
                Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
            }
            return color;
        }

        return ColorStateList.valueOf(0);
    }

    /**
     * True only when state_enabled and at least one of focused, pressed or hovered are present, in
     * any order. An empty array gives false.
     */
    public static boolean hasEnabledInteractiveState(int[] stateSet) {
        boolean hasEnabled = false;
        boolean hasEnabledFocusedOrPressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                hasEnabled = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                hasEnabledFocusedOrPressed = true;
            }
        }
        return hasEnabled && hasEnabledFocusedOrPressed;
    }

    public static final class RippleDrawableFactory {
        public static Drawable create(Context context, int size) {
            return buildRippleDrawable(context, size);
        }

        private static Drawable buildRippleDrawable(Context context, int size) {
            GradientDrawable contentDrawable = new GradientDrawable();
            contentDrawable.setColor(Color.WHITE);
            // 1 is GradientDrawable.OVAL, so the mask is a white oval.
            contentDrawable.setShape(1);
            // The same inset on all four sides shrinks the oval by 2 * size in each dimension.
            // With size 8, a 48-pixel bound gives a 32-pixel oval.
            InsetDrawable insetDrawable =
                    new InsetDrawable(contentDrawable,
                            size,
                            size,
                            size,
                            size);
            ColorStateList color = ColorStateList.valueOf(0);
            // The color stays transparent unless this theme attribute resolves to a color.
            TypedValue typedValue = ThemeAttributes.resolve(context, 2130968840);
            ColorStateList baseColor = null;
            if (typedValue != null) {
                // A nonzero resourceId means the attribute points to a color resource, which may
                // be stateful. Otherwise data holds the literal ARGB value.
                if (typedValue.resourceId != 0) {
                    baseColor = ColorStateListLoader.load(context, typedValue.resourceId);
                } else {
                    baseColor = ColorStateList.valueOf(typedValue.data);
                }
            }
            if (baseColor != null) {
                color = baseColor;
            }
            // Content is null and the inset oval is the mask, so nothing shows at rest and the
            // ripple is clipped to the oval.
            return new RippleDrawable(
                    color,
                    null,
                    insetDrawable);
        }
    }
}
