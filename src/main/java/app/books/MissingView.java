/*
 * Builds a dark dialog that shows what the library lacks for one author, and rebuilds its whole
 * content column from scratch on every state change. The constructor shows the dialog and draws
 * the local sections at once. It then starts a background catalogue load, and the result is posted
 * back to the UI thread. render reads the fields found, loading, error and minEd. fetch, the
 * edition chips, the refresh button and the author picker each change that state and call render
 * again. Dismissing the dialog sets destroyed, so a late background result is dropped instead of
 * drawn.
 */
package app.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What you don't have of one author.
 *
 *  1. A LOCAL pass that needs no network: your own missing books and the gaps in the series
 *     you're tracking (AuthorTitles.seriesGaps).
 *  2. The ONLINE pass over the author's catalogue for the works you don't have. A failed fetch
 *     never wipes what was already there.
 */
final class MissingView {
    /** How many catalogue rows we render at most. */
    private static final int MAX_ROWS = 80;

    private final Activity activity;
    private final String author;
    private final Library lib;
    private final LinearLayout col;
    private final AlertDialog dlg;

    private AuthorTitles.Found found;     // null until the first online pass succeeds
    /**
     * True from the start of fetch until its UI-thread callback runs; while set, the catalogue
     * section shows only the loading line.
     */
    private boolean loading;
    /**
     * Empty means the last load did not fail; otherwise it holds that failure's exception message.
     */
    private String  error = "";
    /**
     * Set by the dismiss listener and checked by the fetch callback before it touches any view.
     */
    private boolean destroyed;
    /** Minimum edition count for a catalogue work to be listed; switched by the chips. */
    private int minEd = AuthorTitles.MAIN_WORKS;

    private MissingView(Activity a, String author) {
        activity = a;
        this.author = author;
        lib = Library.get(a);

        col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 12));
        ScrollView sv = new ScrollView(a);
        sv.addView(col);

        dlg = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .create();
        dlg.setOnDismissListener(d -> destroyed = true);
        dlg.show();

        render();
        fetch("", false);   // the local part is drawn at once; the network part runs in the background
    }

    /**
     * No reference is returned; the dialog, chip and button listeners capture the instance.
     */
    static void show(Activity a, String author) {
        new MissingView(a, author);
    }

    /**
     * Computed on the background thread for each load; the folder is not created here.
     */
    private File cacheDir() {
        return new File(activity.getFilesDir(), "authors");
    }

    /** @param forceKey non-empty key = "yes, THAT one is mine"; empty lets the lookup pick. */
    private void fetch(String forceKey, boolean refresh) {
        // The previous found is left in place, so a failed refresh can still show the older
        // catalogue.
        loading = true;
        error = "";
        render();
        Lib.BG.execute(() -> {
            AuthorTitles.Found f = null;
            String err = "";
            try {
                f = AuthorTitles.load(cacheDir(), author, forceKey, refresh);
            } catch (IOException e) {
                // String.valueOf turns a null message into the text "null", so a failure with no
                // message still leaves error non-empty.
                err = String.valueOf(e.getMessage());
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            AuthorTitles.Found ff = f;
            String ferr = err;
            Lib.ui(() -> {
                // loading is cleared even when the dialog is gone; the remaining steps are skipped
                // if it was dismissed or the activity died.
                loading = false;
                if (destroyed || activity.isDestroyed()) return;
                // On failure keep whatever we had.
                if (ff != null) found = ff;
                // Always overwritten, so a successful load clears an earlier failure message.
                error = ferr;
                render();
            });
        });
    }

    private TextView head(String s) {
        TextView t = Ui.text(activity, s, 13f, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 4));
        return t;
    }

    private void line(String s, int color) {
        col.addView(Ui.text(activity, s, 14.5f, color, false),
                Ui.lpMargin(activity, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 2));
    }

    /**
     * Recomputes every section from the library and the current fields on each call. Old views are
     * thrown away, and chip and button listeners are created again each time.
     */
    private void render() {
        col.removeAllViews();
        col.addView(Ui.text(activity, activity.getString(R.string.miss_title, author),
                20f, Ui.TEXT, true));

        // The author's books from the library, queried with an empty text; the same list feeds the
        // missing rows, the series gaps and the catalogue comparison.
        List<Book> mine = lib.search("", author, Library.ALL);
        List<Book> missing = new ArrayList<>();
        // Only books whose sv() is exactly "miss" are listed here.
        for (Book b : mine) if (b.sv().equals("miss")) missing.add(b);

        // 1) What you're collecting. Always available, no network.
        col.addView(head(activity.getString(R.string.miss_in_list, missing.size())));
        if (missing.isEmpty()) line(activity.getString(R.string.miss_none), Ui.DIM);
        for (Book b : missing) {
            // Title "X" in series "S" number "3" gives "• X (S #3)"; with no series the number is
            // dropped too.
            line("• " + b.title()
                    + (b.se().isEmpty() ? ""
                        : " (" + b.se()
                          + (b.no().isEmpty() ? "" : " #" + b.no()) + ")"),
                 Ui.MISSING);
        }

        List<AuthorTitles.Gap> gaps = AuthorTitles.seriesGaps(mine);
        col.addView(head(activity.getString(R.string.miss_gaps)));
        if (gaps.isEmpty()) line(activity.getString(R.string.miss_no_gaps), Ui.DIM);
        for (AuthorTitles.Gap g : gaps) {
            StringBuilder nums = new StringBuilder();
            // Missing {2, 5} gives "#2, #5"; the separator is added only once something is already
            // in the builder.
            for (int n : g.missing) nums.append(nums.length() > 0 ? ", " : "").append('#').append(n);
            line(activity.getString(R.string.miss_gap_line, g.series, nums.toString(), g.highest),
                    Ui.POCKET);
        }

        // 2) The catalogue gap.
        col.addView(head(activity.getString(R.string.miss_catalogue)));
        // Loading takes precedence, so a refresh hides the old catalogue until it ends. If there
        // is no result yet, the offline line carries error.
        if (loading) {
            line(activity.getString(R.string.miss_loading), Ui.DIM);
        } else if (found == null) {
            line(activity.getString(R.string.miss_offline, error), Ui.DIM);
        } else if (found.who == null) {
            line(activity.getString(R.string.miss_no_author), Ui.DIM);
        } else {
            line(activity.getString(R.string.miss_who, found.who.name, found.who.works), Ui.TEXT);
            // The date comes from found.fetched, formatted in the device's short date style.
            if (found.stale) {
                line(activity.getString(R.string.miss_stale,
                        DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(found.fetched))),
                     Ui.POCKET);
            }

            LinearLayout chips = new LinearLayout(activity);
            // Parallel arrays: each threshold pairs with its label. The chip equal to minEd is
            // highlighted, and minEd starts at MAIN_WORKS, so the first chip is selected at first.
            int[] eds = { AuthorTitles.MAIN_WORKS, AuthorTitles.MORE_WORKS, AuthorTitles.EVERYTHING };
            int[] names = { R.string.miss_main, R.string.miss_more, R.string.miss_all };
            for (int i = 0; i < eds.length; i++) {
                final int e = eds[i];
                // Switching threshold only re-renders; it filters the works already loaded and
                // makes no new fetch.
                chips.addView(Ui.chip(activity, activity.getString(names[i]), minEd == e, v -> {
                    minEd = e;
                    render();
                }), Ui.lpMargin(activity, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 6, 6, 6));
            }
            col.addView(chips);

            List<AuthorTitles.Work> lacking = AuthorTitles.missing(found.works, mine, minEd);
            if (lacking.isEmpty()) line(activity.getString(R.string.miss_catalogue_none), Ui.HAVE);

            int shown = 0;
            for (AuthorTitles.Work w : lacking) {
                // The check happens before the increment, so items 0 to 79 are drawn and the 81st
                // breaks the loop. With 100 lacking works, 80 rows are shown and the line below
                // reports 20 more.
                if (shown++ >= MAX_ROWS) break;
                // A year of 0 or less is omitted; otherwise it gives e.g. "1998 · " followed by
                // the plural editions text.
                String sub = (w.year > 0 ? w.year + " · " : "")
                        + activity.getResources().getQuantityString(
                                R.plurals.miss_editions, w.editions, w.editions);
                LinearLayout r = new LinearLayout(activity);
                r.setOrientation(LinearLayout.VERTICAL);
                r.addView(Ui.text(activity, w.title, 15f, Ui.TEXT, true));
                r.addView(Ui.text(activity, sub, 12f, Ui.DIM, false));
                col.addView(r, Ui.lpMargin(activity, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));
            }
            if (lacking.size() > MAX_ROWS) {
                line(activity.getString(R.string.miss_more_rows, lacking.size() - MAX_ROWS), Ui.DIM);
            }

            TextView note = Ui.text(activity, activity.getString(R.string.miss_note), 12f, Ui.DIM, false);
            col.addView(note, Ui.lpMargin(activity, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 4));

            LinearLayout acts = new LinearLayout(activity);
            // Both buttons have width 0 and weight 1, so they split the row evenly.
            acts.addView(Ui.button(activity, activity.getString(R.string.miss_wrong_author),
                    Ui.BTN, Ui.TEXT, v -> chooseAuthor()),
                    Ui.lpMargin(activity, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
            // An empty key lets the lookup choose the author again; refresh is set to true.
            acts.addView(Ui.button(activity, activity.getString(R.string.miss_refresh),
                    Ui.BTN, Ui.TEXT, v -> fetch("", true)),
                    Ui.lpMargin(activity, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
            col.addView(acts,
                    Ui.lpMargin(activity, LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
        // When found is null the error is already in the offline line, so this only adds it under
        // an older catalogue.
        if (!loading && found != null && !error.isEmpty()) line(error, Ui.DIM);   // refresh failed, show stale
    }

    private void chooseAuthor() {
        // Does nothing when there is no result or no alternative candidates.
        if (found == null || found.others.isEmpty()) return;
        List<AuthorTitles.Cand> c = found.others;
        String[] labels = new String[c.size()];
        for (int i = 0; i < c.size(); i++) {
            labels[i] = activity.getString(R.string.miss_cand, c.get(i).name, c.get(i).works);
        }
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.miss_wrong_author)
                .setItems(labels, (d, which) -> fetch(c.get(which).key, true))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Its children are replaced on every render.
     */
    View content() { return col; }
}
