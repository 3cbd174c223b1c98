package app.books;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Photos of books, stored as JPEG files in app storage/photos/, each named by the id of its
 * photo record in the library.
 */
final class Photos {
    /** Stored at most this many pixels on the long side. */
    static final int MAX_SIDE = 1600;
    static final int QUALITY = 82;

    private Photos() {}

    static File dir(Context ctx) {
        // The application context is used, so the directory does not depend on the caller's
        // context.
        File d = new File(ctx.getApplicationContext().getFilesDir(), "photos");
        if (!d.isDirectory()) //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        return d;
    }

    static File file(Context ctx, String uid) {
        return new File(dir(ctx), uid + ".jpg");
    }

    /** Rotate, downscale and store a camera frame under a fresh record id; returns that id. */
    static String save(Context ctx, Bitmap bmp, int degrees, String bookUid) throws IOException {
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        int longest = Math.max(bmp.getWidth(), bmp.getHeight());
        if (longest > MAX_SIDE) {
            // 4000 by 3000 gives s = 0.4, so 1600 by 1200. Math.max keeps a very thin picture at
            // least 1 px wide.
            float s = MAX_SIDE / (float) longest;
            bmp = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, Math.round(bmp.getWidth() * s)),
                    Math.max(1, Math.round(bmp.getHeight() * s)), true);
        }
        String uid = Library.newId();
        File f = file(ctx, uid);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A false result becomes an IOException, so no photo record is added.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw new IOException("The picture could not be saved.");
            }
        }
        // The record is only added after the file is written.
        Library.get(ctx).addPhotoRecord(uid, bookUid);
        return uid;
    }

    /** Delete photo files whose record is done or marked deleted. */
    static void cleanup(Context ctx, Library lib) {
        File[] files = dir(ctx).listFiles();
        if (files == null) return;
        List<File> dead = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".jpg")) continue;
            JSONObject r = lib.photo(name.substring(0, name.length() - 4));
            // Files without a record are kept; only a record marked done or deleted frees its
            // file.
            if (r != null && (r.optString("st").equals("done") || r.optBoolean("d"))) {
                dead.add(f);
            }
        }
        // Deletes after the scan, so the listed array is not altered while it is being read.
        for (File f : dead) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }
}
