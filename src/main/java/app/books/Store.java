package app.books;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own remembered choices (screen size, last author and filter), kept in the
 *  "books" SharedPreferences. */
final class Store {

    private Store() {}

    private static SharedPreferences preferences(Context c) {
        // The application context ties the preferences to the app, not to whichever activity asks.
        return c.getApplicationContext().getSharedPreferences("books", Context.MODE_PRIVATE);
    }

    // ---- screen size -------------------------------------------------------

    static String screen(Context c) { return preferences(c).getString("screen", "auto"); }
    /**
     * apply() writes in the background, but the new value can be read at once. A recreate() right
     * after it sees the choice.
     */
    static void setScreen(Context c, String s) { preferences(c).edit().putString("screen", s).apply(); }

    // ---- last author and filter --------------------------------------------

    static String lastAuthor(Context c) { return preferences(c).getString("author", ""); }
    static int lastMode(Context c) { return preferences(c).getInt("mode", Library.ALL); }
    /**
     * Author and mode are saved in one edit, so they always change together.
     */
    static void setLast(Context c, String author, int mode) {
        preferences(c).edit().putString("author", author).putInt("mode", mode).apply();
    }

}
