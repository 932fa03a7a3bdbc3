package tech.velridex.showcase.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import tech.velridex.sdk.VelridexTestCase;

/**
 * The app's start here (README): Robolectric hosts Android. It starts the backend stand-in on
 * 127.0.0.1 with the example data, stores its URL where MainActivity.onStart reads it, launches
 * MainActivity with location granted, then leaves target/main-activity.png and
 * target/main-activity.txt and prints the SDK log. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends VelridexTestCase {

    public static void main(String[] args) {
        // as on a device: Retrofit then delivers its callbacks on the main looper
        System.setProperty("java.vm.name", "Dalvik");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Helpers.saveCurrentApiKey(app, KEY, backend.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the session", () -> sdkLog().contains("Geofences were successfully added"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/main-activity.txt")) {
            writeVisibleText(screen, out);
        }
        System.out.println("---------- SDK log ----------\n" + sdkLog());
        System.out.println("Screen: target/main-activity.png, its text: target/main-activity.txt");
    }

    private static void writeVisibleText(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeVisibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
