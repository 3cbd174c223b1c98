// Stand-in for ML Kit's TextRecognizer: the image is read by Tesseract (the `tesseract` command,
// English data) on a background thread, and its TSV output is turned into Text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Reads text in images, one image at a time. */
public final class TextRecognizer {
    /** Every recognizer's work runs here, one image after another, as ML Kit's does. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });
    private static final long TIMEOUT_S = 60;

    TextRecognizer() {}

    /**
     * Reads the image on a background thread. The task fails when Tesseract cannot be run, exits
     * with an error or takes longer than a minute; listeners added without an executor run on
     * the main thread.
     */
    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmap();
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        WORK.execute(() -> {
            try { result.setResult(read(bitmap)); }
            catch (Exception e) { result.setException(e); }
        });
        return result.getTask();
    }

    /**
     * Sparse text with orientation detection (--psm 12): finds the scattered lines of a cover
     * and the sideways lines of spines.
     */
    private static Text read(Bitmap bitmap) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("books-ocr");
        File png = dir.resolve("in.png").toFile();
        File tsv = dir.resolve("out.tsv").toFile();
        File err = dir.resolve("err.txt").toFile();
        try {
            try (OutputStream out = Files.newOutputStream(png.toPath())) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("Cannot write the image for Tesseract");
            }
            ProcessBuilder pb = new ProcessBuilder("tesseract", png.getPath(), "stdout",
                    "-l", "eng", "--psm", "12", "tsv")
                    .redirectOutput(tsv).redirectError(err);
            // One thread each: faster than OpenMP's several on a small machine.
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            if (!p.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("Tesseract took longer than " + TIMEOUT_S + " s");
            }
            if (p.exitValue() != 0) {
                throw new IOException("Tesseract exited with " + p.exitValue() + ": "
                        + Files.readString(err.toPath(), StandardCharsets.UTF_8).trim());
            }
            return parse(Files.readString(tsv.toPath(), StandardCharsets.UTF_8));
        } finally {
            png.delete();
            tsv.delete();
            err.delete();
            dir.toFile().delete();
        }
    }

    /**
     * Tesseract's TSV (level, page_num, block_num, par_num, line_num, word_num, left, top, width,
     * height, conf, text) as Text: the words of a (block, paragraph, line) make a line, joined by
     * spaces, boxed by the union of their boxes; the lines of a block make a block (in sparse
     * mode most lines are a block of their own). Empty words are skipped.
     */
    private static Text parse(String tsv) {
        Map<String, List<String[]>> lineWords = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) continue;
            lineWords.computeIfAbsent(c[2] + " " + c[3] + " " + c[4], k -> new ArrayList<>()).add(c);
        }
        Map<String, List<Text.Line>> blockLines = new LinkedHashMap<>();
        for (List<String[]> words : lineWords.values()) {
            StringBuilder text = new StringBuilder();
            Rect box = null;
            for (String[] w : words) {
                if (text.length() > 0) text.append(' ');
                text.append(w[11].trim());
                int left = Integer.parseInt(w[6]), top = Integer.parseInt(w[7]);
                Rect r = new Rect(left, top, left + Integer.parseInt(w[8]), top + Integer.parseInt(w[9]));
                if (box == null) box = r; else box.union(r);
            }
            blockLines.computeIfAbsent(words.get(0)[2], k -> new ArrayList<>())
                    .add(new Text.Line(text.toString(), box));
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (List<Text.Line> lines : blockLines.values()) blocks.add(new Text.TextBlock(lines));
        return new Text(blocks);
    }
}
