package com.talbemex.dlsp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts MainActivity under Robolectric as a launcher would (create, start,
 * resume), prints the texts on screen and writes a PNG of the window to the build dir.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Package-private so the other tests in this package start the app the same way.
     */
    static MainActivity launch() {
        // The system creates the manifest's provider before any activity; Robolectric leaves it out.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().resume().visible().get();
        // Runs work posted during startup, such as fragment transactions, before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        View window = launch().getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        for (String text : texts) {
            System.out.println(text);
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The build.dir system property chooses the folder; without it the file goes to "target".
        File png = new File(System.getProperty("build.dir", "target"), "start.png");
        // Made absolute first, so a relative path still has a parent folder to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
        assertTrue(texts.toString(), texts.contains("Home"));
    }

    /** Texts of the views that show and lie on the screen, in drawing order. */
    private static void collectTexts(View view, List<String> texts) {
        // A hidden or off-screen view is skipped together with all of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
