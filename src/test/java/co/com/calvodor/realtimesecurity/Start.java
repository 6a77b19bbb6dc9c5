/*
 * Launches MainActivity once, draws its decor view into a bitmap and writes it as a PNG under
 * target, printing the absolute path. The native graphics mode is what makes the draw produce real
 * pixels.
 */
package co.com.calvodor.realtimesecurity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity against the backend stand-in on loopback and writes a
 * screenshot of the first screen (README: mvn -B test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch();
        View root = activity.getWindow().getDecorView();
        // The decor view already has its size because launch has laid it out; ARGB_8888 keeps full
        // colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the first screen: " + png);
    }
}
