/*
 * Host launcher (not app code): starts the backend stand-in, then starts the app under Robolectric
 * the way Android does — the manifest's application class, then its launcher activity, following
 * each activity it starts — prints which screen is showing and writes a PNG screenshot of it to
 * screen.png in the build folder. Run it with the README's start command (mvn test -Dtest=StartApp);
 * its name keeps it out of the normal test run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity showing = null;
            while (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> screen =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("Starting " + screen.getName());
                showing = Robolectric.buildActivity(screen, intent).setup().get();
                ShadowLooper.idleMainLooper();
                intent = shadowOf(showing).getNextStartedActivity();
            }
            System.out.println("Showing: " + showing.getClass().getName());
            View root = showing.getWindow().getDecorView();
            // Lays the window out at the display's size, in case no traversal has run yet
            DisplayMetrics display = showing.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, display.widthPixels, display.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The build folder is the one this class was compiled into (target/test-classes)
            File buildDir = new File(ClassLoader.getSystemResource("host/StartApp.class").toURI())
                    .getParentFile().getParentFile().getParentFile();
            File png = new File(buildDir, "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
