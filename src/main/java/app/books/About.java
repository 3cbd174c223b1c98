/*
 * Builds and shows a one-off modal card describing the app, assembled entirely in code with no
 * layout file. show() stacks centred labels (emoji, name, tagline with version, a divider, a short
 * note) in a vertical column and wraps it in a ScrollView. It places that inside an AlertDialog
 * and appends a close button that dismisses it. The helpers turn dp values into pixels and build
 * labels and margins, so every size scales with screen density. The note and the button caption
 * are picked from the TEXT table by the device language.
 */
package app.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** A small "about" window. Its text comes in English, Swedish ("sv") and
 *  Russian ("ru"), chosen by the phone's language. */
public final class About {

    /**
     * Colours shared by every view the card builds; SEP serves both as the divider colour and as
     * the close button's background.
     */
    private static final int BG = Color.parseColor("#1E1E2E");
    private static final int FG = Color.parseColor("#E0E0E0");
    private static final int DIM = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    private static final int SEP = Color.parseColor("#3A3A4E");

    /**
     * Rows are indexed by localizedText(): 0 English, 1 Swedish, 2 Russian. Column 0 is the close
     * button caption and column 1 the note under the divider, so every row must keep both entries
     * in this order.
     */
    private static final String[][] TEXT = {
        { // English
            "Close",
            "Your list stays on this phone. The app has no account and no " +
            "server of its own."
        },
        { // Svenska
            "Stäng",
            "Din lista finns bara på den här telefonen. Appen har inget konto " +
            "och ingen egen server."
        },
        { // Русский
            "Закрыть",
            "Ваш список хранится только на этом телефоне. У приложения нет " +
            "учётной записи и собственного сервера."
        },
    };

    private About() {}

    /**
     * getLanguage() yields only the language part of the default locale, so a Swedish locale for
     * Finland still gives "sv". Any language other than sv or ru falls back to row 0, English.
     * `which` picks the column: 0 caption, 1 note.
     */
    private static String localizedText(int which) {
        String lang = Locale.getDefault().getLanguage();
        int idx = "sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0;
        return TEXT[idx][which];
    }

    /**
     * Scales by the display density and rounds to the nearest pixel. For example, 16 dp at density
     * 2.75 is 44.0, which gives 44 px.
     */
    private static int dpToPx(Activity activity, float dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Every label is centred, so multi-line text such as tagline plus version stays centred inside
     * the column.
     */
    private static TextView label(Activity activity, CharSequence text,
                                  float sp, int color, boolean bold,
                                  boolean italic) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // Both flags give BOLD_ITALIC, one flag gives its own style, and neither gives NORMAL.
        // Passing the view's current typeface keeps the default family and changes only the style.
        int style = bold && italic ? Typeface.BOLD_ITALIC
            : bold ? Typeface.BOLD
            : italic ? Typeface.ITALIC : Typeface.NORMAL;
        view.setTypeface(view.getTypeface(), style);
        return view;
    }

    /**
     * Full-width, wrap-height parameters with a fixed 16 dp inset on both sides, so only the top
     * and bottom gaps vary per row.
     */
    private static LinearLayout.LayoutParams margin(Activity activity,
                                                     int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(activity, 16), dpToPx(activity, topDp),
            dpToPx(activity, 16), dpToPx(activity, bottomDp));
        return params;
    }

    /**
     * The emoji, name and tagline are shown as given, and version must not be null because
     * isEmpty() is called on it. Each call builds a fresh set of views and a fresh dialog.
     */
    public static void show(Activity activity, String emoji, String name,
                            String version, String tagline) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // The rounded background belongs to the column, not the dialog window. Its corners show
        // only because the window background is made transparent further down.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(BG);
        backgroundDrawable.setCornerRadius(dpToPx(activity, 16));
        col.setBackground(backgroundDrawable);
        col.setPadding(0, dpToPx(activity, 14),
            0, dpToPx(activity, 14));

        col.addView(label(activity, emoji, 40f, ACCENT, false, false),
            margin(activity, 4, 0));
        col.addView(label(activity, name, 24f, ACCENT, true, false),
            margin(activity, 0, 0));
        // With an empty version the label is just the tagline. Otherwise the version goes on a
        // second line under it, in the same dim italic style.
        col.addView(
            label(activity, version.isEmpty() ? tagline : tagline + "\n" + version,
                13f, DIM, false, true),
            margin(activity, 2, 12));

        View sep = new View(activity);
        sep.setBackgroundColor(SEP);
        // The divider is 1 dp tall, but never less than one pixel. Where density is below 0.5,
        // rounding would otherwise give a height of 0 and the line would vanish.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Math.max(1, dpToPx(activity, 1)));
        sp.setMargins(dpToPx(activity, 20), 0, dpToPx(activity, 20), 0);
        col.addView(sep, sp);

        col.addView(label(activity, localizedText(1), 12f, DIM, false, false),
            margin(activity, 12, 10));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(col);

        // The dialog is created before the close button exists so that the button's listener can
        // capture it and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setView(scroll)
            .create();

        TextView close = label(activity, localizedText(0), 15f, FG, true, false);
        close.setMinHeight(dpToPx(activity, 44));
        close.setMinWidth(dpToPx(activity, 120));
        GradientDrawable closeBackground = new GradientDrawable();
        closeBackground.setColor(SEP);
        closeBackground.setCornerRadius(dpToPx(activity, 10));
        close.setBackground(closeBackground);
        close.setPadding(dpToPx(activity, 24), dpToPx(activity, 10),
            dpToPx(activity, 24), dpToPx(activity, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { dialog.dismiss(); }
        });

        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.CENTER_HORIZONTAL;
        closeParams.topMargin = dpToPx(activity, 4);
        // The button is added last, after the dialog already holds the ScrollView. It still ends
        // up below the note, inside the scrolling column.
        col.addView(close, closeParams);

        // Clearing the window background before show() leaves only the column's rounded panel
        // visible around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
