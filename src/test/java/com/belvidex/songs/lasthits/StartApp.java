package com.belvidex.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user opens it from the launcher, prints the screen's texts and draws its
 * window to target/screen.png. Run by README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio505412 activity = new Host().launch();
        System.out.println("== " + activity.getTitle());
        for (String text : Texts.of(activity)) {
            System.out.println(text);
        }
        View window = activity.getWindow().getDecorView();
        // The window must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and target must already exist
        // there.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window drawn to target/screen.png");
    }
}
