/*
 * Builds the detail view for one book: a header with titles, author, series and status, chip rows
 * that set its Swedish and original-language ownership, pocket and unread flags, a note field and
 * edit and delete buttons, plus static dialogs for editing the text fields and recording a
 * purchase. Each chip tap writes to the Book, then changed() saves the note, saves the book
 * through Library and rebuilds the whole view from the book. The note widget is recreated on every
 * rebuild, so its text must be saved before build() runs or the typed text is lost. Deleting the
 * book clears note, so later saves skip it.
 */
package app.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// One book, with its statuses editable in one place. Status choices save instantly;
// the note is saved when its field loses focus or when the dialog closes.
final class BookView extends LinearLayout {

    private final Activity act;
    private final Library lib;
    private final Book book;
    /**
     * Replaced by each build(); null before the first build and after deletion, and saveNote
     * treats null as nothing to save.
     */
    private FixedCursorEditText note;

    BookView(Activity a, Book b) {
        super(a);
        act = a; book = b; lib = Library.get(a);
        setOrientation(VERTICAL);
        setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 12));
        build();
    }

    /**
     * Dismissing the dialog by the Close button, back or an outside tap runs the listener, which
     * saves the note before onClose runs, so the caller sees the stored note.
     */
    static void show(Activity a, Book b, Runnable onClose) {
        BookView v = new BookView(a, b);
        ScrollView sv = new ScrollView(a); sv.addView(v);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv).setPositiveButton(R.string.close, null)
                .setOnDismissListener(d -> { v.saveNote(); if (onClose != null) onClose.run(); })
                .show();
    }

    /**
     * Compares trimmed text against the stored note so an unchanged note costs no save; for
     * example, typing " milk " over a stored "milk" writes nothing.
     */
    void saveNote() {
        if (note == null) return;
        String t = note.getText().toString().trim();
        if (!t.equals(book.n())) { book.set("n", t); lib.saveBook(book); }
    }

    // Apply a tiny change and save immediately, then redraw.
    private void changed() { saveNote(); lib.saveBook(book); build(); }

    /**
     * Full-width, wrap-height params whose only spacing is the given top margin, used to space the
     * sections apart.
     */
    private LinearLayout.LayoutParams gap(int top) {
        return Ui.lpMargin(act, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, top, 0, 0);
    }

    /**
     * Clears every child first, so it can run again after each change or edit and show the book's
     * current fields without duplicates.
     */
    private void build() {
        removeAllViews();
        String lang = Book.langName(book.ol());
        // ── Header ──
        addView(Ui.text(act, book.title(), 21, Ui.TEXT, true));
        // The original title gets its own line only when it exists and differs from the Swedish
        // title, prefixed by the language name.
        if (!book.t().isEmpty() && !book.t().equals(book.s()))
            addView(Ui.text(act, lang + ": " + book.t(), 14, Ui.DIM, false));
        // Joins author, series and year with dots; the number shows only with a series. For author
        // "A", series "S", number "3" and year "1999" the line is "A · S #3 · 1999", and with an
        // empty series the number is dropped.
        StringBuilder meta = new StringBuilder(book.a());
        if (!book.se().isEmpty())
            meta.append(" · ").append(book.se())
                .append(book.no().isEmpty() ? "" : " #" + book.no());
        if (!book.y().isEmpty()) meta.append(" · ").append(book.y());
        addView(Ui.text(act, meta.toString(), 14, Ui.DIM, false));
        if (!book.tags().isEmpty())
            addView(Ui.text(act, TextUtils.join(", ", book.tags()), 12.5f, Ui.DIM, false));
        TextView st = Ui.text(act, book.statusLine(lang), 14,
                Ui.statusColor(book), true);
        st.setPadding(0, Ui.dp(act, 10), 0, 0);
        addView(st);

        // ── Swedish section ── chip rows (scroll sideways when cramped), 4 options
        addView(Ui.text(act, act.getString(R.string.sec_swedish), 13, Ui.DIM, true),
                gap(14));
        // The unknown chip is selected when sv is empty, so exactly one of the four chips is
        // highlighted for the values "have", "miss", "part" and "".
        LinearLayout r1 = row();
        r1.addView(choice(R.string.st_have,    book.sv().equals("have"), Ui.HAVE,    () -> setSv("have")));
        r1.addView(choice(R.string.st_missing, book.sv().equals("miss"), Ui.MISSING, () -> setSv("miss")));
        r1.addView(choice(R.string.st_part,    book.sv().equals("part"), Ui.HAVE,    () -> setSv("part")));
        r1.addView(choice(R.string.st_unknown, book.sv().isEmpty(),      Ui.UNKNOWN, () -> setSv("")));
        addView(wrap(r1), gap(4));
        // The pocket and unread chips appear only when the book has a Swedish edition; setSv
        // clears pk and su when the status moves away from have or part.
        if (book.hasSwedish()) {
            LinearLayout r2 = row();
            r2.addView(choice(R.string.pocket_yes, book.pk(),  Ui.POCKET, () -> { book.set("pk", true);  changed(); }));
            r2.addView(choice(R.string.pocket_no,  !book.pk(), Ui.HAVE,   () -> { book.set("pk", false); changed(); }));
            // Flips the current value rather than setting one, so a second tap turns the unread
            // marker off again.
            r2.addView(choice(R.string.unread, book.su(), Ui.INFO, () -> { book.set("su", !book.su()); changed(); }));
            addView(wrap(r2), gap(4));
        }

        // ── Original-language section ── only when an original title is known
        if (!book.t().isEmpty()) {
            addView(Ui.text(act, act.getString(R.string.sec_original, lang), 13, Ui.DIM, true),
                    gap(14));
            LinearLayout r3 = row();
            r3.addView(choice(R.string.st_have,    book.o().equals("have"), Ui.HAVE,    () -> setO("have")));
            r3.addView(choice(R.string.st_missing, book.o().equals("miss"), Ui.MISSING, () -> setO("miss")));
            r3.addView(choice(R.string.st_unknown, book.o().isEmpty(),      Ui.UNKNOWN, () -> setO("")));
            // Unread marker: only meaningful once you own the volume.
            if (book.o().equals("have"))
                r3.addView(choice(R.string.unread, book.ou(), Ui.INFO, () -> { book.set("ou", !book.ou()); changed(); }));
            addView(wrap(r3), gap(4));
        }

        // ── Note ──
        addView(Ui.text(act, act.getString(R.string.sec_note), 13, Ui.DIM, true),
                gap(14));
        // FixedCursorEditText paints its own caret (setCursorVisible(false)) — see the class.
        note = new FixedCursorEditText(act);
        // Refilled from the book on each rebuild, which is why changed() and the edit button call
        // saveNote first.
        note.setText(book.n());
        note.setTextColor(Ui.TEXT);
        note.setHintTextColor(Ui.DIM);
        note.setHint(R.string.note_hint);
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setMinLines(2);
        note.setBackground(Ui.round(Ui.CARD, 8, act));
        note.setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
        // Leaving the field saves the note even when no chip is tapped and the dialog stays open.
        note.setOnFocusChangeListener((v, has) -> { if (!has) saveNote(); });
        addView(note, gap(4));

        // ── Attached photos ──
        int ph = book.photoIds().size();
        // ph is passed twice: once to pick the plural form and once as the number shown in the
        // text.
        if (ph > 0) addView(Ui.text(act,
                act.getResources().getQuantityString(R.plurals.photos_attached, ph, ph),
                13, Ui.DIM, false), gap(8));

        // ── Actions ──
        LinearLayout acts = new LinearLayout(act);
        // The note is saved first because the edit dialog's save callback rebuilds this view,
        // which would refill the note from the book.
        acts.addView(Ui.button(act, act.getString(R.string.edit), Ui.BTN, Ui.TEXT,
                v -> { saveNote(); edit(act, book, false, this::build); }),
                Ui.lpMargin(act, 0, LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        // Both buttons take weight 1 with a small inner margin, so they split the row evenly.
        acts.addView(Ui.button(act, act.getString(R.string.delete), Ui.BTN, Ui.MISSING,
                v -> confirmDelete()), Ui.lpMargin(act, 0, LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        addView(acts, gap(16));
    }

    private void confirmDelete() {
        new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.delete_title).setMessage(book.title())
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The view is replaced by a message rather than rebuilt, since the book is
                    // gone and build() would redraw its stale fields. The note field is let go
                    // first, so its unsaved text is not written to the deleted book.
                    note = null;
                    // After deletion the chips and buttons are removed too, so nothing in this
                    // view can write to the deleted book again.
                    lib.deleteBook(book);
                    removeAllViews();
                    addView(Ui.text(act, act.getString(R.string.deleted), 15, Ui.DIM, false));
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Any status other than "have" or "part" also clears the pocket and unread flags; for example,
     * setSv("miss") sets pk and su to false, and those chips disappear on the rebuild only if
     * hasSwedish turns false.
     */
    private void setSv(String v) {
        book.set("sv", v);
        if (!v.equals("have") && !v.equals("part")) { book.set("pk", false); book.set("su", false); }
        changed();
    }

    /**
     * Setting anything but "have" clears ou, matching build(), which shows the original unread
     * chip only for owned volumes.
     */
    private void setO(String v) {
        book.set("o", v);
        if (!v.equals("have")) book.set("ou", false);   // unread marker only while owned
        changed();
    }

    // ── Chip widgets: big tap targets, rows that scroll sideways when cramped
    private LinearLayout row() {
        // Children are vertically centred so chips of different heights line up.
        LinearLayout r = new LinearLayout(act);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    private View wrap(LinearLayout row) {
        // Wrapping each row lets chips that overflow the width scroll sideways instead of being
        // squeezed or wrapped.
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(row);
        return hs;
    }

    /**
     * A selected chip gets bold black text on its own colour, an unselected one plain text on the
     * neutral button colour; the minimum height keeps the tap target large on short labels.
     */
    private TextView choice(int labelRes, boolean sel, int color, Runnable click) {
        TextView t = Ui.text(act, act.getString(labelRes), 13.5f, sel ? Color.BLACK : Ui.TEXT, sel);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        t.setMinHeight(Ui.dp(act, 40));
        Ui.pressable(t, sel ? color : Ui.BTN, 18, act);
        t.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, Ui.dp(act, 6), 0);
        t.setLayoutParams(lp);
        return t;
    }

    // ── Edit / add dialog ──
    private static FixedCursorEditText field(Context a, LinearLayout into, int labelRes, String value, int inputType) {
        // Adds a bold label above a single-line input in the given column and returns the input so
        // the caller can read it on save.
        into.addView(Ui.text(a, a.getString(labelRes), 12.5f, Ui.DIM, true),
                Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        FixedCursorEditText e = new FixedCursorEditText(a);
        e.setText(value); e.setTextColor(Ui.TEXT);
        e.setSingleLine(true); e.setInputType(inputType);
        e.setBackground(Ui.round(Ui.CARD, 8, a));
        e.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
        into.addView(e, Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0, 0, 2, 0, 0));
        return e;
    }

    /**
     * Edits b in place; isNew only changes the dialog title. Number and year use plain text input,
     * so values such as "2a" or "c. 1900" are accepted.
     */
    static void edit(Activity a, Book b, boolean isNew, Runnable onSaved) {
        Library lib = Library.get(a);
        LinearLayout col = new LinearLayout(a); col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), Ui.dp(a, 8));
        int cap = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        EditText fa = field(a, col, R.string.f_author, b.a(), cap);
        EditText fs = field(a, col, R.string.f_swedish_title, b.s(), cap);
        EditText ft = field(a, col, R.string.f_original_title, b.t(), cap);
        EditText fse = field(a, col, R.string.f_series, b.se(), cap);
        EditText fno = field(a, col, R.string.f_number, b.no(), InputType.TYPE_CLASS_TEXT);
        EditText fy = field(a, col, R.string.f_year, b.y(), InputType.TYPE_CLASS_TEXT);
        ScrollView sv = new ScrollView(a); sv.addView(col);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(isNew ? R.string.add_book : R.string.edit)
                .setView(sv)
                .setPositiveButton(R.string.save, (d, w) -> {
                    String na = fa.getText().toString().trim();
                    String ns = fs.getText().toString().trim();
                    String nt = ft.getText().toString().trim();
                    // An entry with neither author nor title leaves b as it was and skips saveBook
                    // and onSaved; the dialog still closes.
                    if (na.isEmpty() && ns.isEmpty() && nt.isEmpty()) return;
                    b.set("a", na);
                    b.set("s", ns);
                    b.set("t", nt);
                    b.set("se", fse.getText().toString().trim());
                    b.set("no", fno.getText().toString().trim());
                    b.set("y", fy.getText().toString().trim());
                    lib.saveBook(b);
                    if (onSaved != null) onSaved.run();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }
    /**
     * Returns the book's stored "ph" array, or a fresh empty array that is not put into b.j when
     * none is stored.
     */
    static JSONArray photoArray(Book b) {
        return b.j.optJSONArray("ph") == null ? new JSONArray() : b.j.optJSONArray("ph");
    }

    /**
     * Params that fill the parent in both directions.
     */
    static ViewGroup.LayoutParams match() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // ── Mark-as-bought: the user picks which edition they actually got. ──
    static void bought(Activity a, Matcher.Hit hit, String photoId, Runnable onDone) {
        // labels and acts are parallel lists: the item index the dialog reports picks the action
        // at the same index, so any reordering must move both lists together.
        Book b = hit.book;
        Library lib = Library.get(a);
        List<String> labels = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        labels.add(a.getString(R.string.bought_sv_pocket));
        acts.add(() -> { b.set("sv", "have"); b.set("pk", true); });
        labels.add(a.getString(R.string.bought_sv_normal));
        acts.add(() -> { b.set("sv", "have"); b.set("pk", false); });
        if (!b.t().isEmpty()) {
            // The original-edition option exists only when an original title is known, which makes
            // three options instead of two.
            labels.add(a.getString(R.string.bought_original, Book.langName(b.ol())));
            acts.add(() -> b.set("o", "have"));
        }
        // When the match did not come via the Swedish title, offer the original edition first.
        if (!hit.viaSwedish && labels.size() == 3) {
            // Moves the original option from the end to the front in both lists, so the order
            // becomes original, Swedish pocket, Swedish normal.
            labels.add(0, labels.remove(2));
            acts.add(0, acts.remove(2));
        }
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(a.getString(R.string.bought_title, b.title()))
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    // A photo id that is given and not yet attached goes to attachPhoto; otherwise
                    // the book is saved directly. onDone runs after either path.
                    acts.get(w).run();
                    if (photoId != null && !b.photoIds().contains(photoId)) {
                        lib.attachPhoto(photoId, b);
                    } else {
                        lib.saveBook(b);
                    }
                    if (onDone != null) onDone.run();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }
}
