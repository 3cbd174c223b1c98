package app.books;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** The folded form that names, titles and search text are compared, sorted and searched in. */
final class Norm {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern OTHER = Pattern.compile("[^\\p{L}\\p{N}]+");

    private Norm() {}

    /**
     * Lower case with the accents dropped, so a typed "lagerlof" finds "Lagerlöf" (OCR often drops
     * accents too). Every run of other characters than letters and digits becomes one space, so
     * nothing path-like survives (AuthorTitles names its cache files with it).
     */
    static String norm(String s) {
        if (s == null) return "";
        String d = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        // ø, ł, đ and æ have no decomposed form; the others lose their marks here.
        d = MARKS.matcher(d.replace('ø', 'o').replace('ł', 'l').replace('đ', 'd').replace("æ", "ae")).replaceAll("");
        return OTHER.matcher(d).replaceAll(" ").trim();
    }

    /** The words of norm(s); empty for a blank string. */
    static List<String> tokens(String s) {
        String n = norm(s);
        return n.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(n.split(" ")));
    }
}
