/*
 * Builds a SpannableStringBuilder in which one character is drawn as a drawable, scaled to the
 * TextView's text size.
 */
package span;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

/**
 * Text with an icon drawn in the line, sized to the text view's text.
 */
public class IconTextBuilder {

    /**
     * The icon is drawn in place of the character at pos (appended after the text when pos is outside it);
     * its height is the text size times scale.
     */
    public static SpannableStringBuilder build(Context context, TextView textView, String text, int iconRes, int pos,
                                               float scale) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        // Resource id 0, or a drawable that fails to load, returns the text without an icon.
        Drawable icon = iconRes == 0 ? null : ContextCompat.getDrawable(context, iconRes);
        if (icon == null) {
            return builder;
        }
        int height = Math.round(textView.getTextSize() * scale);
        // Keeps the aspect ratio. Text size 40 and scale 1.5 give height 60, and a 24x48 icon then
        // gets width 30. Drawables without an intrinsic height become square.
        int width = icon.getIntrinsicHeight() > 0
                ? height * icon.getIntrinsicWidth() / icon.getIntrinsicHeight() : height;
        icon.setBounds(0, 0, width, height);
        // An out-of-range pos appends a space for the span to cover, so none of the given text is
        // hidden.
        if (pos < 0 || pos >= builder.length()) {
            pos = builder.length();
            builder.append(' ');
        }
        builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
