package app.books;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import catalogue.Catalogue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, as the launcher does: the catalogue stand-in runs
 * and Web.net points at it, then the launcher activity named by the manifest comes up. Writes a
 * PNG of the screen and prints the texts shown. Settings (system properties): books.library, a
 * library.json put in the app's files/ first; books.camera, the picture the camera stand-in sees;
 * books.png, where the PNG goes (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-xxhdpi")
public final class Start {

    @Test public void start() throws Exception {
        Catalogue catalogue = Catalogue.start();
        Web.net = url -> Web.httpGet(catalogue.local(url));
        Application app = RuntimeEnvironment.getApplication();
        String library = System.getProperty("books.library", "");
        if (!library.isEmpty()) Files.copy(new File(library).toPath(),
                new File(app.getFilesDir(), "library.json").toPath(), StandardCopyOption.REPLACE_EXISTING);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("books.png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        print(root);
        catalogue.stop();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
