/*
 * Launches the app under Robolectric, prints the current screen's class name and every text under
 * the window's decor view, then draws that view into a bitmap and saves it as a PNG; native
 * graphics mode is what makes the drawing produce real pixels.
 */
package gr.zaltador.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (README): the app under Robolectric against the backend stand-in; prints and draws the first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + currentScreen().getClass().getSimpleName() + "\n" + String.join("\n", texts(root)));
        // The bitmap takes the decor view's laid-out size, so launch must already have laid out
        // the window; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
