/*
 * Records the app's first two screens as pictures and text. The class starts the local
 * ContentServer once, builds the intro, waits for the channel to reach level 3 and saves that
 * screen. It then clicks Enter, switches to portrait qualifiers and builds the main activity from
 * the recorded intent, and saves that screen too. record() draws the decor view into a bitmap,
 * writes it as a PNG and writes a text file of every shown TextView, collected depth first. The
 * singletons and the server are torn down once, after the class has run.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKIntroActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start program (run with -Dtest=StartApp): starts the content-server stand-in and the launcher,
 * waits for the server to reach level 3, writes target/screens/intro.png and intro.txt (the visible
 * texts), presses Enter and writes main.png and main.txt of the screen that opens. Its name is not a
 * test name, so the plain "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before any test method, so the Application built for the test reads the server
        // URL at its own startup; TestSession.startServer only reruns startup when a session
        // already exists.
        TestSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // The session's timer is cancelled and the singletons cleared before the server itself
        // stops.
        TestSession.reset();
        TestSession.stopServer();
    }

    @Test
    public void start() throws Exception {
        // Registered before the intro is built, because the intro plays the clip while it starts.
        TestSession.knowIntroClip();
        Activity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        // Pumps the main looper for up to 60 s and throws AssertionError if level 3 is not
        // reached.
        TestSession.waitForLevel(3, 60000);
        // lets the news images load and the controls fade in
        TestSession.idle(3000);
        record(intro, "intro");

        intro.findViewById(R.id.btnEnter).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // the main screen is a portrait screen
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
        Activity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().get();
        TestSession.idle(3000);
        record(main, "main");
    }

    private static void record(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // is what makes draw() below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            out.print(texts);
        }
        // The path and the texts also go to standard output, so the run log shows them.
        System.out.println("== " + name + " screen (" + new File(dir, name + ".png") + "):\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree adds nothing; a parent's text comes before its children's, in child order.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
