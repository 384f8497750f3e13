/*
 * Renders the LogIn screen in Robolectric's native graphics mode, with the real TabHost shadows,
 * so that drawing produces real pixels. It draws the window's decor view into an ARGB_8888 bitmap
 * of the view's laid-out size and writes it out as a PNG.
 */
package air.AndroidBroadcaster;

import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.LogIn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher activity, LogIn, in Robolectric and saves what the
 * screen shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        View screen = Robolectric.buildActivity(LogIn.class).setup().get().getWindow().getDecorView();
        // Finishes any posted layout work so the decor view has its final width and height.
        shadowOf(Looper.getMainLooper()).idle();
        // createBitmap needs both dimensions positive, so this depends on layout having happened.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
