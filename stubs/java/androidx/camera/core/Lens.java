// Stand-in for the camera's lens and sensor (not a CameraX class): what the camera "sees" is the
// picture file named by the system property books.camera, a PNG or JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The picture in front of the camera, decoded once per change of the file or the property. */
final class Lens {
    static final String PROPERTY = "books.camera";

    private static String path;
    private static long modified, length;
    private static Bitmap picture;

    private Lens() {}

    /**
     * The picture named by books.camera. Shared: callers copy it before handing it out.
     * @throws IOException with a message saying why, when the property is unset or the file
     *         cannot be read or decoded
     */
    static synchronized Bitmap picture() throws IOException {
        String p = System.getProperty(PROPERTY);
        if (p == null || p.isEmpty()) throw new IOException("No picture: " + PROPERTY + " is not set");
        File f = new File(p);
        if (!f.isFile() || !f.canRead()) throw new IOException("Cannot read the picture " + p);
        if (!p.equals(path) || f.lastModified() != modified || f.length() != length) {
            // From bytes, not decodeFile: Robolectric's native decodeFile needs java.io opened.
            byte[] bytes = Files.readAllBytes(f.toPath());
            picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            path = p;
            modified = f.lastModified();
            length = f.length();
        }
        if (picture == null) throw new IOException("Cannot decode the picture " + p);
        return picture;
    }
}
