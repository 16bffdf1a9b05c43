/*
 * The start: runs the app under Robolectric, its host here, as a user starts it from the launcher.
 * The media store stand-in indexes the folder of songs in the system property "music" (without
 * one, the tests' sample), the permission request is answered as a user who allows it, and the
 * home screen is printed and drawn to target/home.png.
 *
 *     mvn -B test -Dtest=StartApp -Dmusic=/path/to/songs
 */
package com.pelrabex.apps.proplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("music");
        if (music == null) {
            TestMedia.setUp();
        } else {
            TestMedia.index(new File(music));
        }
        MainActivity home = launch().get();
        System.out.println(homeScreen(home));
        File png = new File("target/home.png");
        draw(home, png);
        System.out.println("Home screen drawn to " + png.getAbsolutePath());
    }

    /** Starts MainActivity from the launcher and answers its permission request with "allow". */
    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts MainActivity with that intent (the launcher's or another app's), answered as above. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        intent.setComponent(new ComponentName("com.pelrabex.apps.proplayer", MainActivity.class.getName()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity home = controller.get();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            granted[i] = PackageManager.PERMISSION_GRANTED;
        }
        home.onRequestPermissionsResult(0, asked, granted);
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) home.findViewById(R.id.latestAddedRecycler)).getAdapter() != null
                        && text(home, R.id.albumsCountView).length() > 0;
            }
        });
        return controller;
    }

    /** The counts of the home grid and the titles of the "latest added" strip. */
    public static String homeScreen(MainActivity home) {
        StringBuilder screen = new StringBuilder();
        int[] counts = {R.id.countView, R.id.artistsCountView, R.id.albumsCountView, R.id.genresCountView,
                R.id.playlistsCountView};
        for (int count : counts) {
            screen.append(text(home, count)).append('\n');
        }
        screen.append("Latest added:");
        RecyclerView strip = home.findViewById(R.id.latestAddedRecycler);
        RecyclerView.Adapter adapter = strip.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(strip, 0);
            adapter.bindViewHolder(row, i);
            screen.append("\n  ").append(((TextView) row.itemView.findViewById(R.id.favTitleView)).getText());
        }
        return screen.toString();
    }

    static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static void draw(MainActivity home, File png) throws Exception {
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
