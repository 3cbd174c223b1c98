/*
 * Holds a dark colour palette and static factories that build styled views in code: text, buttons,
 * icon buttons, chips, status pills and layout params. Most sizes go through dp and text sizes
 * through k, so the shared static k scales the whole interface; corner radii, pill padding and
 * pill strokes use dpFixed and ignore it. Because k is read only while a view is built, a new
 * value affects views created afterwards, not existing ones. button, iconButton and chip all get
 * their rounded background and ripple from pressable, which draws its shape with round.
 */
package app.books;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Dark-theme building blocks, with the UI scale. */
final class Ui {

    private Ui() {}

    // Dark palette.
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#FFB300");

    // Status pill colours.
    static final int HAVE = Color.parseColor("#2EB872");     // available in Swedish
    static final int POCKET = Color.parseColor("#FFB300");   // available in Swedish as pocket
    static final int MISSING = Color.parseColor("#E5534B");  // Swedish edition missing
    static final int UNKNOWN = Color.parseColor("#6B7785");  // no information
    static final int INFO = Color.parseColor("#6CB6FF");     // neutral info

    /** UI size scale; every dp and text size built here follows it. */
    static float k = 1.0f;

    /**
     * Converts scaled dp to whole pixels: with k = 1.25 and density 2, dp(c, 18) is round(1.25 ×
     * 18 × 2) = 45 px.
     */
    static int dp(Context c, float v) {
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    /** dp that does not follow the UI scale. */
    static int dpFixed(Context c, float v) {
        // Same conversion without k: at density 2, dpFixed(c, 9) is 18 px whatever the UI scale.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpFixed(c, radiusDp)); // corner radii don't follow the scale
        return d;
    }

    /** A view with rounded background and a light ripple. */
    static View pressable(View v, int color, float radiusDp, Context c) {
        // The rounded shape is the ripple's content, so the press effect is drawn over the given
        // background colour.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        // Makes the view accept touches so the ripple reacts to presses.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is in sp times k: a 14 sp text with k = 1.25 becomes 17.5 sp.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        // Passing the current typeface keeps its family and only adds bold.
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are given in dp and scaled by k, so lpMargin(c, ..., 0, 0, 6, 0) at k = 1 and
        // density 2 gives a 12 px right margin.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static TextView button(Context c, CharSequence s, int bg, int fg, View.OnClickListener l) {
        TextView b = text(c, s, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // The 44 dp minimum height keeps short labels at a usable touch height.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(l);
        return b;
    }

    static ImageView icon(Context c, int drawable, int color) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawable);
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return iv;
    }

    static LinearLayout iconButton(Context c, int drawable, int sizeDp, View.OnClickListener l) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        ImageView iv = icon(c, drawable, TEXT);
        // The icon is sizeDp square, scaled by k, inside a container of at least 48 dp each way.
        b.addView(iv, new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(l);
        b.setMinimumWidth(dp(c, 48));
        b.setMinimumHeight(dp(c, 48));
        return b;
    }

    static TextView chip(Context c, CharSequence s, boolean active, View.OnClickListener l) {
        // Active chips get the accent background with black bold text; inactive ones get the
        // button colour with plain text.
        int bg = active ? ACCENT : BTN;
        TextView t = text(c, s, 14, active ? Color.BLACK : TEXT, active);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, bg, 20, c);
        t.setOnClickListener(l);
        return t;
    }

    /** Status pill. `filled` = solid background (black text), otherwise outlined. */
    static TextView pill(Context c, CharSequence s, int color, boolean filled) {
        // The text size still follows k, while padding, corner radius and stroke below use
        // dpFixed.
        TextView t = text(c, s, 11.5f, filled ? Color.BLACK : color, true);
        t.setSingleLine(true);
        t.setPadding(dpFixed(c, 7), dpFixed(c, 2), dpFixed(c, 7), dpFixed(c, 2));
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dpFixed(c, 9));
        // Filled pills use the colour as background; outlined ones keep a clear fill with a 1 dp
        // border in that colour.
        if (filled) d.setColor(color);
        else {
            d.setColor(Color.TRANSPARENT);
            d.setStroke(dpFixed(c, 1), color);
        }
        t.setBackground(d);
        return t;
    }

    /** Language code → translated name (codes other than the app's own languages
     *  show in uppercase). */
    static String langLabel(Context c, String code) {
        // Ten codes map to translated names; the match is exact and case-sensitive, so "EN" falls
        // to the default.
        switch (code) {
            case "en": return c.getString(R.string.lang_en);
            case "sv": return c.getString(R.string.lang_sv);
            case "no": return c.getString(R.string.lang_no);
            case "da": return c.getString(R.string.lang_da);
            case "de": return c.getString(R.string.lang_de);
            case "fr": return c.getString(R.string.lang_fr);
            case "fi": return c.getString(R.string.lang_fi);
            case "es": return c.getString(R.string.lang_es);
            case "it": return c.getString(R.string.lang_it);
            case "ru": return c.getString(R.string.lang_ru);
            // Locale.ROOT keeps the result the same in every device locale; "pt" becomes "PT".
            default: return code.toUpperCase(Locale.ROOT);
        }
    }

    /** Status colour for a book. */
    static int statusColor(Book b) {
        // Order matters: hasSwedish is checked first and pk then picks POCKET or HAVE; only
        // otherwise does sv() equal to "miss" give MISSING, and all other cases give UNKNOWN.
        if (b.hasSwedish()) return b.pk() ? POCKET : HAVE;
        if (b.sv().equals("miss")) return MISSING;
        return UNKNOWN;
    }
}
