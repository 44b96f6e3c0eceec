/*
 * Starts the main activity under Robolectric while the replacement server runs, draws the whole
 * window into a PNG file, and prints the visible texts. It then checks the title, the empty-list
 * hint and the add button. Native graphics mode makes drawing produce real pixels. The server is
 * started once before and stopped once after the class's tests.
 */
package com.prironex.placemaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.here.replacement.HereReplacementServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as the README runs it: the HERE replacement on this machine, MainActivity under
 * Robolectric, a screenshot of the main screen in target/main-screen.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void startHere() throws Exception {
        HereReplacementServer.start();
    }

    @AfterClass
    public static void stopHere() {
        HereReplacementServer.stop();
    }

    /**
     * Depth-first walk that skips an invisible view together with all of its children. It adds
     * only non-empty TextView texts, in tree order.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void startShowsMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so the screen is complete before it is drawn.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view, which has its size only after setup's layout pass.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Filled with white first, so transparent parts come out white in the PNG instead of
        // clear.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Relative path, so the target directory must already exist under the working directory or
        // the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screenshot: target/main-screen.png");
        System.out.println("Texts shown: " + texts);

        assertTrue(texts.contains("PlaceMaker"));
        assertTrue(texts.contains("Tap + to add a stop"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }
}
