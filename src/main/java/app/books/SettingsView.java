/*
 * Builds and shows the settings dialog in code: a scrolling column with a title, three screen-size
 * chips, a library-size line filled from lib.size(), and Help and About buttons. The dialog is
 * created before the rows so the chip handlers can close it, and it is shown only after every row
 * is added. Picking a screen size saves it through Store, closes the dialog and recreates the
 * activity so its views are rebuilt with the new choice.
 */
package app.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The settings dialog: screen size, library size, help and about. */
final class SettingsView {
    private SettingsView() {}

    static void show(Activity a) {
        Library lib = Library.get(a);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 12));
        ScrollView sv = new ScrollView(a);
        sv.addView(col);

        // The dialog must exist at this point, before the chips, because each chip's click handler
        // captures d to dismiss it.
        AlertDialog d = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .create();

        col.addView(Ui.text(a, a.getString(R.string.settings), 20, Ui.TEXT, true));

        col.addView(head(a, R.string.s_screen));
        LinearLayout row = new LinearLayout(a);
        String cur = Store.screen(a);
        // vals and lbl are parallel arrays: index i pairs a stored value with its label, so both
        // must keep the same length and order.
        String[] vals = {"auto", "phone", "tablet"};
        int[] lbl = {R.string.scr_auto, R.string.scr_phone, R.string.scr_tablet};
        for (int i = 0; i < vals.length; i++) {
            final String v = vals[i];
            // The chip whose value matches the stored one is drawn active; Store.screen returns
            // "auto" when nothing was saved, so on first launch the first chip is lit.
            TextView chip = Ui.chip(a, a.getString(lbl[i]), cur.equals(v), item -> {
                Store.setScreen(a, v);
                d.dismiss();
                // The dialog is dismissed first so it is not left showing on the activity that
                // recreate tears down.
                a.recreate();
            });
            row.addView(chip, Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 6, 0));
        }
        col.addView(row);

        col.addView(head(a, R.string.s_library_head));
        col.addView(Ui.text(a, a.getString(R.string.s_library, lib.size()), 14, Ui.DIM, false));

        col.addView(head(a, R.string.help));
        LinearLayout hb = new LinearLayout(a);
        // A width of 0 with weight 1 gives each button half of the row; the two 4 dp inner margins
        // leave an 8 dp gap between them.
        hb.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                x -> help(a)), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT, x -> {
            String ver = "";
            // If the package lookup throws, the About dialog gets the empty version string.
            try { ver = a.getPackageManager()
                    .getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) {}
            About.show(a, "📚", a.getString(R.string.app_name), ver,
                    a.getString(R.string.about_tagline));
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(hb);

        d.show();
    }

    /**
     * Section heading in bold accent text at 13 sp, with 16 dp above and 4 dp below, both scaled
     * through Ui.dp.
     */
    private static TextView head(Activity a, int res) {
        TextView t = Ui.text(a, a.getString(res), 13, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 4));
        return t;
    }

    /** The help popup with the selectable help text. */
    static void help(Activity a) {
        TextView t = Ui.text(a, a.getString(R.string.help_text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        // Selectable so the user can copy parts of the help text; the ScrollView lets long text
        // scroll inside the dialog.
        t.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help).setView(sv)
                .setPositiveButton(R.string.close, null).show();
    }
}
