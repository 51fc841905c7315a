/*
 * Drives the app's start-up chain under Robolectric. From the launch intent it builds each
 * activity that the previous one started, until one starts nothing, and can hand MainActivity an
 * engine game. It then prints the last screen's visible texts and renders that screen to a PNG.
 * The xxhdpi qualifier at 360x640dp gives 360 × 3 = 1080 by 640 × 3 = 1920 pixels, the size used
 * for measuring and drawing.
 */
package com.dorvinex.moves;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (mvn -B test -Dtest=StartApp): the launcher activity, then every
 * activity it starts; prints the texts the last screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        EngineHost.install();   // nativeLibraryDir/libstockfish*.so -> /usr/games/stockfish, as Android unpacks it
        String engineLevel = System.getProperty("startapp.engine");   // -Dstartapp.engine=1..15: a game against the computer
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dorvinex.moves");
        Activity activity = null;
        // Each pass consumes one started intent. When an activity starts nothing the loop ends,
        // leaving activity as the screen a user would stay on.
        while (intent != null) {
            // The intent's component names the class; asSubclass throws if that class is not an
            // Activity.
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (engineLevel != null && next == MainActivity.class) {
                // Only the MainActivity intent carries the game. The property's text, for example
                // "3", is parsed as the engine difficulty, and a non-numeric value throws
                // NumberFormatException.
                intent.putExtra(MainActivity.EXTRA_GAME_PLAY, (Parcelable) engineGame(Integer.parseInt(engineLevel)));
            }
            activity = Robolectric.buildActivity(next, intent).setup().get();
            // Idling the main looper runs posted work, such as a delayed startActivity, before the
            // next started intent is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("started " + next.getName());
            intent = shadowOf(activity).getNextStartedActivity();
            View submit = activity.findViewById(R.id.submit_language);
            // The language button is pressed only when the activity started nothing by itself, so
            // later starts skip it.
            if (intent == null && submit != null) {
                // first start: the language picker waits for its button, as a new user would press it
                submit.performClick();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact measure specs force the decor view to the same 1080 by 1920 pixels as the bitmap,
        // so the whole screen is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath());
    }

    /**
     * Builds the game MainActivity receives: the user plays white and the engine plays black at
     * the given difficulty.
     */
    private static GamePlay engineGame(int level) {
        GamePlay gp = new GamePlay();
        gp.mode = GamePlay.MODE_USER_VS_ENGINE;
        gp.isUserWhite = true;
        gp.white = new UserPlayer();
        gp.white.name = "Player";
        EnginePlayer engine = new EnginePlayer();
        engine.name = "Stockfish";
        engine.difficulty = level;
        gp.black = engine;
        // The current time in milliseconds serves as a game id that differs from run to run.
        gp.gameId = String.valueOf(System.currentTimeMillis());
        return gp;
    }

    /**
     * Walks the view tree depth first and prints every non-empty TextView, buttons included. A
     * view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
