package net.mivorio.dev278432.app406510;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

/** Reads colours from the app's themes, such as the toolbar theme that tints a screen's controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (e.g. a style) a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style laid over its theme. */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The accent colour of a (themed) context, or the fallback when its theme has none. */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    /** The colour a theme attribute gives, e.g. R.attr.colorPrimaryDark; 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** Colours the status bar with the theme's dark primary colour (API 21 and up). */
    public static void applyTheme(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(resolveColor(activity, R.attr.colorPrimaryDark));
        }
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
