// Stand-in for ML Kit's Latin TextRecognizerOptions: the one set of options, the default.
package com.google.mlkit.vision.text.latin;

/** Options of the Latin-script text recognizer. */
public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
