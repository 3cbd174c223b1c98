/*
 * Builds the main book screen entirely in code and keeps it in step with the Library. It reads the
 * last author and filter from Store on create and saves them again on stop. build() creates the
 * view tree on create and on configuration change. refresh() fills the author chips, filter chips,
 * list rows, summary and empty text from the current author, mode and search text. Chip taps,
 * search edits, swipes, back presses and library changes all end in refresh(). The activity
 * listens to the Library only between onStart and onStop, so onResume refreshes to catch changes
 * made while it was stopped.
 */
package app.books;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Main screen: searchable author list, filter chips, scan button and a book detail view. */
public class MainActivity extends Activity implements Library.Listener {

    /**
     * Set in onCreate before build(), because build() ends in refresh(), which queries it.
     */
    private Library lib;
    /**
     * An empty string selects All authors: the All chip is added with value "", and the
     * missing-report button is hidden while this is empty.
     */
    private String author = "";
    /**
     * One of the Library filter constants listed in refresh(); it is passed unchanged to
     * lib.search.
     */
    private int mode = Library.ALL;

    private final RowAdapter adapter = new RowAdapter();
    /**
     * Author headers appear only when no author is selected. A series header is a one-element
     * String[] so the adapter can tell it apart from an author header by type alone.
     */
    private final List<Object> items = new ArrayList<>();   // String author header | String[] series header | Book

    private FrameLayout root;
    private LinearLayout authorRow, filterRow;
    private HorizontalScrollView authorScroll;
    private FrameLayout detail;
    /**
     * True only on a tablet layout at least 720dp wide; detail is non-null exactly when this is
     * true.
     */
    private boolean wide;
    /**
     * Null until the first build(), which is why refresh() and onBackPressed() check it.
     */
    private FixedCursorEditText search;
    private ListView list;
    private TextView summary, empty;
    private TextView missingBtn;
    private List<String> authors = new ArrayList<>();       // every author in the library
    private List<String> shownAuthors = new ArrayList<>();  // matches the current search

    /**
     * Author and mode must be restored before build(), because build() sets the missing button's
     * visibility and calls refresh() with them; handleIntent runs after build() because it uses
     * the search view.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        lib = Library.get(this);
        author = Store.lastAuthor(this);
        mode = Store.lastMode(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        build();
        registerBackGesture();
        handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Stores the new intent so getIntent() on this instance returns it rather than the launch
        // intent.
        setIntent(i);
        handleIntent(i);
    }

    /** A search action resets author and filter, clears the search box and
     *  brings up the keyboard. */
    private void handleIntent(Intent i) {
        if (i == null || !ACTION_SEARCH.equals(i.getAction())) return;
        // Replaces the stored intent with a plain one, so getIntent() on this instance no longer
        // carries the search action.
        setIntent(new Intent(this, MainActivity.class));
        author = "";
        mode = Library.ALL;
        // Author and mode are reset first because clearing the text fires afterTextChanged, and
        // the refresh() it triggers must see the reset values.
        search.setText("");
        focusSearch();
    }

    static final String ACTION_SEARCH = "app.books.action.SEARCH";

    int focusRequests;

    private void focusSearch() {
        focusRequests++;
        search.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Request focus and the keyboard again a little later.
        for (int delay : new int[]{200, 700}) {
            // The lambda reads the search field when it runs, so after a rebuild it targets the
            // current box; the attach and destroy checks skip retries whose window is gone.
            // Together with the immediate requestFocus, this makes three attempts: at once, then
            // after 200 and 700 ms.
            search.postDelayed(() -> {
                if (imm == null || isDestroyed() || !search.isAttachedToWindow()) return;
                search.requestFocus();
                imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }, delay);
        }
    }

    /**
     * Registration is paired with removal in onStop; onStop also writes author and mode back for
     * the next onCreate.
     */
    @Override protected void onStart() { super.onStart(); lib.addListener(this); }
    @Override protected void onStop() { super.onStop(); lib.removeListener(this); Store.setLast(this, author, mode);}
    /** The scanner builds at phone scale; the main screen takes its own scale back. */
    @Override protected void onResume() { super.onResume(); Ui.k = isTablet() ? 1.15f : 1f; refresh(); }

    /**
     * The instance is kept here, so author and mode survive as fields and build() carries the
     * search text over.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); build(); }
    /**
     * Guards against a library callback arriving after destruction, which would refresh views that
     * are gone.
     */
    @Override public void libraryChanged() { if (!isDestroyed()) refresh(); }

    /** Tablet layout when forced in settings, else decided by the smallest screen width. */
    boolean isTablet() {
        // Any stored value other than "tablet" or "phone" falls through to the width test. For
        // example, a 411dp phone gives false, and a 600dp tablet gives true.
        String s = Store.screen(this);
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Master-detail on wide tablet screens: list left, detail right. */
    void build() {
        Ui.k = isTablet() ? 1.15f : 1f;
        // The detail pane needs both a tablet layout and the current width. A tablet at 800dp wide
        // shows two panes, while the same tablet turned to 600dp shows one column.
        wide = isTablet() && getResources().getConfiguration().screenWidthDp >= 720;
        // Keep the search text across a rebuild.
        String keptSearch = search == null ? "" : search.getText().toString();
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Pads the root by the system bars, display cutout and keyboard insets, so the bottom bar
        // stays above the keyboard. Consuming the insets stops child views from applying them a
        // second time.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
            Insets i = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        LinearLayout main;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        if (wide) {
            main = new LinearLayout(this);
            // Both panes use weight 5 with zero width, so they split the screen into equal halves.
            main.addView(col, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 5));
            detail = new FrameLayout(this);
            detail.setBackgroundColor(Ui.CARD);
            main.addView(detail, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 5));
        } else {
            detail = null;
            main = col;
        }

        // bar — title and settings cog (scanning lives in the bottom bar)
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 4), 0);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text(this, getString(R.string.title), 21, Ui.TEXT, true));
        bar.addView(titles, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.iconButton(this, R.drawable.ic_settings, 24, v -> SettingsView.show(this)));
        col.addView(bar, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // search
        LinearLayout sr = new LinearLayout(this);
        sr.setGravity(Gravity.CENTER_VERTICAL);
        sr.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
        search = new FixedCursorEditText(this);
        search.setHint(R.string.search_hint);
        search.setHintTextColor(Ui.DIM);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(17f * Ui.k);
        search.setSingleLine(true);
        // No suggestions for the search box.
        search.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Results already update on every text change through the watcher below, so the action key
        // adds nothing to filtering.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(Ui.round(Ui.CARD, 12, this));
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        search.setText(keptSearch);
        // The watcher is attached after setText(keptSearch), so restoring the text does not
        // refresh early; build() calls refresh() at its end instead.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable e) { refresh(); }
        });
        sr.addView(search, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        // Clearing the text goes through the watcher, which calls refresh().
        TextView clear = Ui.button(this, "✕", 0, Ui.DIM, v -> search.setText(""));
        clear.setMinWidth(Ui.dp(this, 44));
        sr.addView(clear);
        col.addView(sr, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // author chips (horizontally scrollable)
        authorScroll = new HorizontalScrollView(this);
        authorScroll.setHorizontalScrollBarEnabled(false);
        authorRow = new LinearLayout(this);
        authorRow.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        authorScroll.addView(authorRow);
        col.addView(authorScroll, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // filter chips
        HorizontalScrollView fs = new HorizontalScrollView(this);
        fs.setHorizontalScrollBarEnabled(false);
        filterRow = new LinearLayout(this);
        filterRow.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), Ui.dp(this, 2));
        fs.addView(filterRow);
        col.addView(fs, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // summary + missing report
        LinearLayout sumRow = new LinearLayout(this);
        sumRow.setGravity(Gravity.CENTER_VERTICAL);
        summary = Ui.text(this, "", 12.5f, Ui.DIM, false);
        summary.setPadding(Ui.dp(this, 16), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 4));
        sumRow.addView(summary, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        missingBtn = Ui.chip(this, getString(R.string.miss_button), false,
            v -> { if (!author.isEmpty()) MissingView.show(this, author); });
        missingBtn.setVisibility(author.isEmpty() ? View.GONE : View.VISIBLE);
        sumRow.addView(missingBtn, Ui.lpMargin(this, FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10, 0));
        col.addView(sumRow, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // list
        FrameLayout listBox = new FrameLayout(this);
        // Swipe between authors from anywhere over the list.
        final GestureDetector gd = new GestureDetector(this,
            new GestureDetector.SimpleOnGestureListener() {
                // A fling counts only if it is wider than 90dp and more than 2.2 times its
                // vertical travel. For example, dx = -200px and dy = 50px passes (200 > 110), and
                // a leftward swipe moves to the next author. e1 can be null, so that case is
                // refused.
                @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    if (e1 == null || e2 == null) return false;
                    float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                    if (Math.abs(dx) > Ui.dp(MainActivity.this, 90)
                        && Math.abs(dx) > Math.abs(dy) * 2.2f) {
                        stepAuthor(dx < 0 ? 1 : -1); return true;
                    }
                    return false;
                }
            });
        // The detector sees each touch before a row takes it; the list still scrolls and handles
        // clicks. A fling it takes reaches the list as a cancel, so a swipe opens no book.
        list = new ListView(this) {
            @Override public boolean dispatchTouchEvent(MotionEvent e) {
                if (gd.onTouchEvent(e)) e.setAction(MotionEvent.ACTION_CANCEL);
                return super.dispatchTouchEvent(e);
            }
        };
        list.setDivider(null);
        list.setAdapter(adapter);
        // With clipping off, rows scroll through the 8dp bottom padding instead of being cut at
        // it.
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, Ui.dp(this, 8));
        listBox.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Overlays the list in the same FrameLayout; refresh() shows or hides it.
        empty = Ui.text(this, "", 15, Ui.DIM, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(this, 30), Ui.dp(this, 30), Ui.dp(this, 30), Ui.dp(this, 30));
        listBox.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the list all the height left between the filters and the
        // bottom bar.
        col.addView(listBox, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bottom = new LinearLayout(this);
        bottom.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout scan = new LinearLayout(this);
        scan.setGravity(Gravity.CENTER);
        scan.addView(Ui.icon(this, R.drawable.ic_camera, Color.BLACK),
            new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        TextView st = Ui.text(this, getString(R.string.scan), 17, Color.BLACK, true);
        st.setPadding(Ui.dp(this, 10), 0, 0, 0);
        scan.addView(st);
        scan.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        Ui.pressable(scan, Ui.ACCENT, 14, this);
        // When the user returns from scanning, onResume refreshes the list.
        scan.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
        bottom.addView(scan, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView add = Ui.button(this, "+", Ui.BTN, Ui.TEXT, v -> addBook());
        add.setTextSize(22f * Ui.k);
        bottom.addView(add, Ui.lpMargin(this, Ui.dp(this, 56), FrameLayout.LayoutParams.MATCH_PARENT,
            0, 8, 0, 0, 0));
        col.addView(bottom, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        root.addView(main, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Replaces any previous tree, so a rebuild discards the old views. The explicit insets
        // request makes the new root receive padding, and refresh() then fills the new views.
        setContentView(root);
        ViewCompat.requestApplyInsets(root);
        refresh();
    }

    void refresh() {
        // Before the first build there are no views to fill.
        if (list == null) return;
        authors = lib.authors();
        // Drops a selected author who no longer exists in the library, such as after the last book
        // was deleted.
        if (!author.isEmpty() && !authors.contains(author)) author = "";
        String q = search == null ? "" : search.getText().toString();
        shownAuthors = lib.authorsMatching(q);
        // Keeps the selected author's chip visible even when the search excludes it. For example,
        // if the search "to" matches [Tove] while Ann is selected, Ann is inserted to give [Ann,
        // Tove].
        if (!author.isEmpty() && !shownAuthors.contains(author)) {
            // Copies first, so the list returned by lib.authorsMatching is not modified.
            shownAuthors = new ArrayList<>(shownAuthors);
            shownAuthors.add(author);
            Collections.sort(shownAuthors, (x, y) -> {
                int c = Norm.norm(x).compareTo(Norm.norm(y));
                // Raw string order breaks ties when two names have the same Norm.norm form, so the
                // chip order stays stable.
                return c != 0 ? c : x.compareTo(y);
            });
        }

        authorRow.removeAllViews();
        addAuthorChip(getString(R.string.all_authors), "");
        for (String a : shownAuthors) addAuthorChip(a, a);

        // filter chips
        filterRow.removeAllViews();
        // These parallel arrays must keep the same length and order, because each chip pairs
        // modes[i] with names[i].
        int[] modes = {Library.ALL, Library.MISSING, Library.POCKET, Library.UNREAD, Library.HAVE};
        int[] names = {R.string.f_all, R.string.f_missing, R.string.f_pocket, R.string.f_unread, R.string.f_have};
        for (int i = 0; i < modes.length; i++) {
            final int m = modes[i];
            filterRow.addView(chipMargin(Ui.chip(this, getString(names[i]), mode == m, v -> { mode = m; refresh(); })));
        }

        // list content: author headers when all authors are shown, series headers within
        List<Book> f = lib.search(q, author, mode);
        items.clear();
        String lastA = null, lastS = null;
        for (Book b : f) {
            if (author.isEmpty() && !b.a().equals(lastA)) { items.add(b.a()); lastA = b.a(); lastS = null; }
            if (!b.se().isEmpty() && !b.se().equals(lastS)) { items.add(new String[]{b.se()}); lastS = b.se(); }
            else if (b.se().isEmpty()) lastS = null;
            items.add(b);
        }
        adapter.notifyDataSetChanged();

        if (missingBtn != null) missingBtn.setVisibility(author.isEmpty() ? View.GONE : View.VISIBLE);
        int[] c = lib.counts(author);
        // Shows the number of listed books, followed by c[1], c[2] and c[3] from lib.counts for
        // the selected author.
        summary.setText(getString(R.string.summary, f.size(), c[1], c[2], c[3]));
        // An empty library takes precedence over the no-results message.
        if (lib.size() == 0) { empty.setText(R.string.empty_library); empty.setVisibility(View.VISIBLE); }
        else if (f.isEmpty()) { empty.setText(R.string.nothing_found); empty.setVisibility(View.VISIBLE); }
        else empty.setVisibility(View.GONE);
    }

    /**
     * Returns the same chip with 3dp margins on every side, ready to add to a row.
     */
    private View chipMargin(TextView t) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
        t.setLayoutParams(p);
        return t;
    }

    private void addAuthorChip(String label, String value) {
        boolean sel = author.equals(value);
        TextView t = Ui.chip(this, label, sel, v -> { author = value; refresh(); });
        authorRow.addView(chipMargin(t));
        // Posted so the scroll runs after layout, when getLeft() is known. If the chip's left edge
        // is 300px and 40dp is 120px, the row scrolls to 180px; max(0, …) stops a negative offset.
        if (sel) authorScroll.post(() -> authorScroll.smoothScrollTo(Math.max(0, t.getLeft() - Ui.dp(this, 40)), 0));
    }

    /** Switch to the previous/next author from a swipe ("" = All authors).
     *  Steps through the authors currently shown (i.e. matching the search). */
    private void stepAuthor(int d) {
        List<String> all = new ArrayList<>();
        all.add("");             // All authors comes first
        all.addAll(shownAuthors);
        int i = all.indexOf(author);
        // Clamps to the ends instead of wrapping. With shown authors [Ann, Bo] and Bo selected, d
        // = +1 stays on Bo and d = -1 moves to Ann; d = -1 from Ann moves to All.
        int n = Math.max(0, Math.min(all.size() - 1, i + d));
        if (n != i) { author = all.get(n); refresh(); }
    }

    private void addBook() {
        // Presets "a" to the selected author, if one is selected, and "sv" to "have"; refresh runs
        // when the editor completes.
        Book b = lib.newBook();
        if (!author.isEmpty()) b.set("a", author);
        b.set("sv", "have");
        BookView.edit(this, b, true, this::refresh);
    }

    private void open(Book b) {
        // In two-pane mode, the detail pane's content is replaced by a new BookView in a
        // ScrollView; otherwise BookView.show opens it and calls refresh afterwards.
        if (wide && detail != null) {
            detail.removeAllViews();
            ScrollView sv = new ScrollView(this);
            sv.addView(new BookView(this, b));
            detail.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            BookView.show(this, b, this::refresh);
        }
    }

    /**
     * Builds a new row on every call; the adapter does not reuse convertView. The title gets a
     * "no. " prefix when b.no() is not empty. The subline joins b.t() (when it differs from b.s())
     * and b.y() with " · ", and is omitted when both are empty.
     */
    private View row(Book b) {
        LinearLayout r = new LinearLayout(this);
        View strip = new View(this);
        strip.setBackgroundColor(Ui.statusColor(b));
        r.addView(strip, new LinearLayout.LayoutParams(Ui.dpFixed(this, 5), FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        col.addView(Ui.text(this, (b.no().isEmpty() ? "" : b.no() + ". ") + b.title(), 16.5f, Ui.TEXT, true));
        StringBuilder sub = new StringBuilder();
        if (!b.t().isEmpty() && !b.t().equals(b.s())) sub.append(b.t());
        if (!b.y().isEmpty()) sub.append(sub.length() > 0 ? " · " : "").append(b.y());
        if (sub.length() > 0) col.addView(Ui.text(this, sub.toString(), 12.5f, Ui.DIM, false));
        // pills
        LinearLayout pills = new LinearLayout(this);
        pills.setPadding(0, Ui.dp(this, 4), 0, 0);
        // Exactly one pill comes first: a pocket or have pill when hasSwedish() is true, a missing
        // pill when sv() is "miss", or an unknown pill otherwise.
        if (b.hasSwedish()) {
            pills.addView(pillM(Ui.pill(this, getString(b.pk() ? R.string.pill_sv_pocket : R.string.pill_sv_have),
                b.pk() ? Ui.POCKET : Ui.HAVE, true)));
        } else if (b.sv().equals("miss")) {
            pills.addView(pillM(Ui.pill(this, getString(R.string.pill_sv_missing), Ui.MISSING, true)));
        } else {
            pills.addView(pillM(Ui.pill(this, getString(R.string.pill_sv_unknown), Ui.UNKNOWN, false)));
        }
        // A second pill, showing b.ol() in upper case, appears only when b.t() is non-empty and
        // o() is "have" or "miss".
        if (!b.t().isEmpty()) {
            String code = b.ol().toUpperCase(Locale.ROOT);
            if (b.o().equals("have")) pills.addView(pillM(Ui.pill(this, code + " ✓", Ui.HAVE, false)));
            else if (b.o().equals("miss")) pills.addView(pillM(Ui.pill(this, code + " ✗", Ui.UNKNOWN, false)));
        }
        if ((b.su() && b.hasSwedish()) || (b.ou() && b.o().equals("have")))
            pills.addView(pillM(Ui.pill(this, getString(R.string.pill_unread), Ui.INFO, false)));
        col.addView(pills);
        r.addView(col, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        Ui.pressable(r, Ui.BG, 0, this);
        r.setOnClickListener(v -> open(b));
        // ListView children need AbsListView layout params; other layout param types are not
        // accepted.
        r.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return r;
    }

    /**
     * Sets a 6px-based gap on the right only, so consecutive pills sit apart.
     */
    private View pillM(TextView p) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, Ui.dpFixed(this, 6), 0);
        p.setLayoutParams(lp);
        return p;
    }

    @Override public void onBackPressed() {
        // Back steps out of the search, then out of the author and filter, then leaves.
        if (search != null && search.getText().length() > 0) { search.setText(""); return; }
        // One back press clears both the author and the filter together.
        if (!author.isEmpty() || mode != Library.ALL) { author = ""; mode = Library.ALL; refresh(); return; }
        super.onBackPressed();
    }

    private void registerBackGesture() {
        if (Build.VERSION.SDK_INT < 33) return;
        // From API 33 the platform back callback calls onBackPressed, so gesture back follows the
        // same three steps; earlier versions call onBackPressed directly.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    }

    /**
     * Serves items with three view types: 0 for a Book, 1 for an author String and 2 for a series
     * String[]. Only Book rows are enabled, so tapping a header does nothing. Item ids are list
     * positions, which change on every refresh.
     */
    private final class RowAdapter extends BaseAdapter {
        public int getCount() { return items.size(); }
        public Object getItem(int i) { return items.get(i); }
        public long getItemId(int i) { return i; }
        public int getViewTypeCount() { return 3; }
        public int getItemViewType(int i) {
            Object o = items.get(i);
            return o instanceof Book ? 0 : o instanceof String ? 1 : 2;
        }
        public boolean isEnabled(int i) { return items.get(i) instanceof Book; }

        public View getView(int i, View convertView, ViewGroup parent) {
            Object o = items.get(i);
            if (o instanceof String) {
                TextView t = Ui.text(MainActivity.this, (String) o, 17, Ui.ACCENT, true);
                t.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 4));
                return t;
            }
            if (o instanceof String[]) {
                TextView t = Ui.text(MainActivity.this, ((String[]) o)[0], 13, Ui.DIM, true);
                t.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 2));
                return t;
            }
            return row((Book) o);
        }
    }
}
