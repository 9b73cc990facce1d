/*
 * Runs the app's start path under Robolectric and reports its first real screen. The launcher
 * activity is found by asking the package manager for a MAIN/LAUNCHER intent in this package. It
 * is built, and the loop waits for it to start another activity, which is then built from that
 * Intent. That screen's window is measured and laid out by hand, walked for text, and drawn into a
 * bitmap.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import testsupport.AppFixture;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric: the manifest's launcher activity with the
 * permissions it asks for granted, then the activity it starts. Prints the screen's visible text
 * and writes a picture of it to target/main-screen.png. Run: see the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppFixture.grantPermissions();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first match. An app with no launcher activity makes get(0) throw.
        String name = found.get(0).activityInfo.name;
        // Names the class explicitly on the Intent that starts it, so the activity receives the
        // same Intent the query matched.
        launch.setClassName(app, name);
        System.out.println("launcher activity: " + name);

        Activity start = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        Intent next = null;
        // Up to 600 × 50 ms, about 30 s. Each turn idles the main looper so whatever the start
        // thread posts can run before checking for a started activity.
        for (int i = 0; i < 600 && next == null; i++) {   // the start thread sets up the database
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        if (next == null) throw new AssertionError("the start activity started nothing");
        System.out.println("started: " + next.getComponent().getClassName());

        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        ShadowLooper.idleMainLooper();
        View root = main.get().getWindow().getDecorView();
        // The window has no real screen, so fixed EXACTLY specs of 1080 × 1920 give every view its
        // bounds; the drawing and the isShown walk below rely on that layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Runs work posted during layout before the text is read.
        ShadowLooper.idleMainLooper();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("visible text:\n" + text);

        // The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/main-screen.png");
        // Creates the target folder if it is missing; the relative path always has that parent.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void collect(View v, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips a
        // hidden subtree whole.
        if (!v.isShown()) return;
        // Buttons are TextViews too, so their labels are collected. Empty texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
