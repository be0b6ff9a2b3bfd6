/*
 * Renders the launcher screen against a running backend and saves it as a picture, so the start
 * screen can be checked by eye; the backend is shut in the finally block whether or not drawing
 * and writing succeed.
 */
package com.nornenix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import backend.Backend;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the backend stand-in up, the settings pointed at it, the launcher shown and saved as target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Backend backend = TestSupport.startBackend();
        try {
            NPHomePage home = Robolectric.buildActivity(NPHomePage.class).setup().visible().get();
            View root = home.getWindow().getDecorView();
            // The bitmap takes the decor view's size after visible() laid the window out;
            // createBitmap rejects a zero width or height.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // With NATIVE graphics mode the draw call produces real pixels in the bitmap, not an
            // empty image.
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect on the file.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            backend.stop();
        }
    }
}
