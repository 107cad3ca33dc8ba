/*
 * Sets fonts on text views and caches one Typeface per mode in a shared map. The asset path comes
 * from the enum constant's name, so renaming a constant changes which file is loaded.
 */
package com.jalrarix.monsterble;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's fonts, loaded once from assets/fonts/<mode name>.ttf.
 */
public class TypeFaceUtil {

    public enum TypeFaceMode {
        HelveticaBlack, HelveticaNeueMedium, HelveticaBold
    }

    private static final Map<TypeFaceMode, Typeface> TYPEFACES = new EnumMap<>(TypeFaceMode.class);

    /** Sets the mode's font on the view (a Button too); the default bold font when the asset cannot be read. */
    public static void applyTypeFace(Context context, TextView textView, TypeFaceMode mode) {
        Typeface typeface;
        // The map is locked so that callers racing on first use create only one typeface per mode.
        synchronized (TYPEFACES) {
            typeface = TYPEFACES.get(mode);
            if (typeface == null) {
                try {
                    // For example, HelveticaBold loads "fonts/HelveticaBold.ttf".
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + mode.name() + ".ttf");
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT_BOLD;
                }
                // A fallback is cached too, so an unreadable asset is tried only once per process.
                TYPEFACES.put(mode, typeface);
            }
        }
        textView.setTypeface(typeface);
    }
}
