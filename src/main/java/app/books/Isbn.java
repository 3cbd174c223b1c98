package app.books;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** ISBNs, always kept as ISBN-13. */
final class Isbn {
    private Isbn() {}

    /**
     * The ISBN-13 a text stands for, or "" when it stands for none. Spaces and hyphens are
     * ignored; a valid ISBN-10 becomes its ISBN-13. Other EAN-13 codes (a price code), a wrong
     * check digit, a year or a word give "".
     */
    static String normalize(String s) {
        if (s == null) return "";
        String c = s.replaceAll("[\\s-]", "").toUpperCase();
        if (c.matches("97[89]\\d{10}")) return check13(c) == c.charAt(12) - '0' ? c : "";
        if (!c.matches("\\d{9}[\\dX]")) return "";
        int sum = 0;
        for (int i = 0; i < 10; i++) sum += (10 - i) * (c.charAt(i) == 'X' ? 10 : c.charAt(i) - '0');
        if (sum % 11 != 0) return "";
        String b = "978" + c.substring(0, 9);
        return b + check13(b);
    }

    /** The check digit of the first twelve digits: weights 1 and 3 in turn. */
    private static int check13(String digits) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return (10 - sum % 10) % 10;
    }

    /** The codes a record holds, as a new list the caller may add to. */
    static List<String> list(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) {
            if (!a.optString(i).isEmpty()) out.add(a.optString(i));
        }
        return out;
    }
}
