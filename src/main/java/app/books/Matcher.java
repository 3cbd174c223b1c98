package app.books;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which books of the list a reading names. Texts are what was read, one string per line: OCR
 * lines of spines and covers, or a catalogue answer's title and author. A book is hit when the
 * significant words of its Swedish or original title are among the words read, also when the
 * title runs over several lines (a spine), whatever other words stand around it.
 */
final class Matcher {
    /** How many lines in a row one title may run over. */
    private static final int SPAN = 3;
    /** Least part of a title, by its letters, that makes a hit. */
    private static final double MIN_SCORE = 0.6;

    /** Small words of Swedish and English that tell no title apart, in their folded form. */
    private static final Set<String> SMALL = new HashSet<>(Arrays.asList(
            "a", "an", "the", "and", "or", "but", "of", "in", "on", "at", "to", "for", "from",
            "by", "with", "into", "as", "about",
            "en", "ett", "den", "det", "de", "och", "eller", "men", "i", "pa", "av", "till",
            "fran", "med", "om", "for", "over", "under", "vid", "ur", "hos", "mot"));

    private Matcher() {}

    static final class Hit {
        final Book book;
        /** How much of the title was read, 0..1. */
        final double score;
        /** The Swedish title gave the hit. */
        final boolean viaSwedish;
        /** The book is certain, e.g. its author was read too. */
        private final boolean certain;
        /** Indexes of the texts that gave the hit. */
        final Set<Integer> lines;

        Hit(Book book, double score, boolean viaSwedish, boolean certain, Set<Integer> lines) {
            this.book = book;
            this.score = score;
            this.viaSwedish = viaSwedish;
            this.certain = certain;
            this.lines = lines;
        }

        boolean sure() { return certain; }
    }

    static final class Result {
        /** Strongest first, at most one per book. */
        final List<Hit> hits = new ArrayList<>();
        /** The list's authors, spelled as the list spells them, read while none of their titles was. */
        final List<String> authorsWithoutTitle = new ArrayList<>();
    }

    static Result match(List<String> texts, Collection<Book> books) {
        List<List<String>> lines = new ArrayList<>();
        Set<String> all = new HashSet<>();
        for (String t : texts) {
            List<String> w = Norm.tokens(t);
            lines.add(w);
            all.addAll(w);
        }
        Result r = new Result();
        Set<String> authorsRead = new LinkedHashSet<>(), authorsHit = new HashSet<>();
        for (Book b : books) {
            List<String> name = Norm.tokens(b.a());
            boolean authorRead = !name.isEmpty() && all.containsAll(name);
            Hit best = null;
            // The Swedish title goes first, so it wins a tie.
            for (String title : new String[] { b.s(), b.t() }) {
                if (title.isEmpty()) continue;
                Hit h = titleHit(b, title, title.equals(b.s()), authorRead, lines);
                if (h != null && (best == null || h.score > best.score)) best = h;
            }
            if (best != null) {
                r.hits.add(best);
                authorsHit.add(b.a());
            } else if (authorRead) {
                authorsRead.add(b.a());
            }
        }
        r.hits.sort((x, y) -> Double.compare(y.score, x.score));
        for (String a : authorsRead) if (!authorsHit.contains(a)) r.authorsWithoutTitle.add(a);
        return r;
    }

    /** The best run of up to SPAN lines for one title, starting at a line that holds one of its
     *  words; null when too little of it was read. */
    private static Hit titleHit(Book b, String title, boolean swedish, boolean authorRead,
                                List<List<String>> lines) {
        List<String> words = significant(title);
        if (words.isEmpty()) words = Norm.tokens(title);   // a title of small words only
        int[] bn = new int[2];
        double best = 0;
        Set<Integer> bestLines = null;
        for (int i = 0; i < lines.size(); i++) {
            if (!containsAny(lines.get(i), words)) continue;
            List<String> run = new ArrayList<>();
            Set<Integer> used = new TreeSet<>();
            for (int j = i; j < lines.size() && j < i + SPAN; j++) {
                run.addAll(lines.get(j));
                if (containsAny(lines.get(j), words)) used.add(j);
                double s = coverage(words, run, bn);
                // A longer run must read more of the title to be worth its lines.
                if (s > best) { best = s; bestLines = new TreeSet<>(used); }
            }
        }
        if (bestLines == null || best < MIN_SCORE) return null;
        return new Hit(b, best, swedish, authorRead, bestLines);
    }

    private static boolean containsAny(List<String> tokens, List<String> words) {
        for (String w : words) if (tokens.contains(w)) return true;
        return false;
    }

    /** The words of a title that tell it apart: its words without the small ones. */
    static List<String> significant(String title) {
        List<String> out = new ArrayList<>();
        for (String w : Norm.tokens(title)) if (!SMALL.contains(w)) out.add(w);
        return out;
    }

    /**
     * How much of words, by their letters, occurs among tokens, 0..1. bn is scratch space:
     * bn[0] gets the letters found, bn[1] all the letters.
     */
    static double coverage(List<String> words, List<String> tokens, int[] bn) {
        bn[0] = 0;
        bn[1] = 0;
        Set<String> have = new HashSet<>(tokens);
        for (String w : words) {
            bn[1] += w.length();
            if (have.contains(w)) bn[0] += w.length();
        }
        return bn[1] == 0 ? 0 : (double) bn[0] / bn[1];
    }
}
