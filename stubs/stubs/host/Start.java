// Stand-in for the phone that would run the app: starts it under Robolectric, its host here, as
// Android starts it from the launcher, with two key fob stand-ins nearby. It adds both keys from
// the key page, then writes target/start.png (key 1's panel, key 2's panel, the key page) and
// prints the texts on each screen.
package stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.keyfob.KeyFob;

public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void start() throws Exception {
            AndroidHost.prepareDevice();
            AndroidHost.bindServices();
            Activity activity = AndroidHost.launch();
            new KeyFob("00:11:22:33:44:01", "Car key", null);
            new KeyFob("00:11:22:33:44:02", "Bag key", null);

            click(activity, "ivKeyPage");
            click(activity, "addKeyButon");
            AndroidHost.run(3000);
            click(activity, "addKeyButon2");
            AndroidHost.run(3000);
            Bitmap keyPage = screen(activity, "Key page");
            click(activity, "keyindicator");
            AndroidHost.run(1000);
            Bitmap key1 = screen(activity, "Key 1");
            click(activity, "ivKeyPage");
            click(activity, "keyindicator2");
            AndroidHost.run(1000);
            Bitmap key2 = screen(activity, "Key 2");

            Bitmap all = Bitmap.createBitmap(key1.getWidth() * 3, key1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(all);
            canvas.drawBitmap(key1, 0, 0, null);
            canvas.drawBitmap(key2, key1.getWidth(), 0, null);
            canvas.drawBitmap(keyPage, key1.getWidth() * 2, 0, null);
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                all.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/start.png: key 1's panel, key 2's panel, the key page.");
        }

        private static void click(Activity activity, String id) {
            int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            activity.findViewById(resId).performClick();
            AndroidHost.idle();
        }

        private static Bitmap screen(Activity activity, String title) {
            View window = activity.getWindow().getDecorView();
            System.out.println("== " + title);
            // The topmost visible child of the content hides the ones below it.
            ViewGroup content = activity.findViewById(android.R.id.content);
            ViewGroup all = (ViewGroup) content.getChildAt(0);
            for (int i = all.getChildCount() - 1; i >= 0; i--) {
                if (all.getChildAt(i).getVisibility() == View.VISIBLE) {
                    printTexts(all.getChildAt(i));
                    break;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // Animations start on the first frame drawn; the screen is taken once they have run.
            // Each frame is drawn at the current time, as the window's renderer draws it.
            for (int frame = 0; frame < 3; frame++) {
                AndroidHost.run(500);
                drawFrame(window, bitmap);
            }
            return bitmap;
        }

        private static void drawFrame(View window, Bitmap bitmap) {
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(new Canvas(bitmap));
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
