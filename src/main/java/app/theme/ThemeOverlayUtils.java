/*
 * Builds a Context whose theme carries an overlay style resolved from a view's attributes, then
 * layers optional extra styles and any android:theme value on top of it. applyThemeOverlayStyles
 * reads the overlay from styleAttrs and wraps the context in a ContextThemeWrapper. It then
 * applies the styles named by otherStyleAttrs, and finally the style read from themeAttrs. Each
 * later applyStyle call passes force=true, so where two styles set the same attribute, the
 * themeAttrs style beats the extra styles, and those beat the overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlayUtils {

    /**
     * Index 0 is android:theme; index 1 is read as a fallback and is used only when index 0
     * resolves to no resource.
     */
    public static final int[] themeAttrs = {
            android.R.attr.theme,
            2130969890
    };

    /**
     * Holds a single attribute whose resource ID names the overlay style; a resolved value of 0
     * means no overlay is applied.
     */
    public static final int[] styleAttrs = {
            2130969448
    };

    /**
     * Passing an empty array skips the extra-style step entirely.
     */
    public static Context applyThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return applyThemeOverlayStyles(context, attrs, defStyleAttr, defStyleRes,
                new int[0]);
    }

    // Wraps the context in a themed context unless no overlay is set or it is already applied.
    public static Context applyThemeOverlayStyles(Context context, AttributeSet attrs,
                                                  int defStyleAttr, int defStyleRes,
                                                  int[] otherStyleAttrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        // getResourceId returns the default 0 when the attribute is absent, which the check below
        // treats as no overlay.
        int styleId = a.getResourceId(0, 0);
        a.recycle();

        // If the context is already a ContextThemeWrapper whose theme resource equals the resolved
        // style, it is returned unchanged and no second wrapper is stacked.
        boolean overlayAlreadyApplied = context instanceof ContextThemeWrapper
                && (((ContextThemeWrapper) context).getThemeResId() == styleId);
        if (styleId == 0 || overlayAlreadyApplied) {
            return context;
        }

        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, styleId);

        // With an empty otherStyleAttrs this array stays empty, and the loop below does nothing.
        int[] otherStyleIds = new int[otherStyleAttrs.length];
        if (otherStyleAttrs.length > 0) {
            a = context.obtainStyledAttributes(attrs, otherStyleAttrs, defStyleAttr, defStyleRes);
            for (int i = 0; i < otherStyleAttrs.length; i++) {
                otherStyleIds[i] = a.getResourceId(i, 0);
            }
            a.recycle();
        }
        for (int styleResId : otherStyleIds) {
            // Entries that resolve to 0 are skipped; for example, two attributes resolving to a
            // style and to 0 apply only the first.
            if (styleResId != 0) {
                wrappedContext.getTheme().applyStyle(styleResId, true);
            }
        }

        // This read passes no defStyleAttr or defStyleRes and goes through the original context,
        // so only the XML attributes and the caller's theme supply these values.
        a = context.obtainStyledAttributes(attrs, themeAttrs);
        int styleResId = a.getResourceId(0, 0);
        int themeResId = a.getResourceId(1, 0);
        a.recycle();
        if (styleResId == 0) {
            styleResId = themeResId;
        }

        if (styleResId != 0) {
            wrappedContext.getTheme().applyStyle(styleResId, true);
        }

        return wrappedContext;
    }
}
