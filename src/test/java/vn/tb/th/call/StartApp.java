/*
 * Starts the app as a launcher would: it resolves the launcher activity of the app's package,
 * builds it through its full start-up, and draws its window into a bitmap saved as a PNG. Native
 * graphics mode makes drawing produce real pixels instead of blank ones.
 */
package vn.tb.th.call;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: launches the app in Robolectric as the phone's launcher does and writes its
 * window to target/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("vn.tb.th.call");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // Setting the class name makes the intent explicit, as a launcher's is.
        Activity activity = Robolectric.buildActivity(main, launcher.setClassName("vn.tb.th.call", main.getName()))
                .setup().get();
        View window = activity.getWindow().getDecorView();
        // The decor view has its size only after setup, so its width and height are read here.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, so it resolves against the directory the test runs from.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App window written to " + png.getAbsolutePath());
    }
}
