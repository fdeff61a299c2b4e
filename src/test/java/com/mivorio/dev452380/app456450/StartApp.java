/*
 * Test run for trying the app by hand rather than a check; it asserts nothing. The local station
 * is started first and always stopped at the end. The named screen is launched through AppHost,
 * which waits until its list has rows. The test then prints the action-bar title and each track's
 * title and description, and draws the decor view into a PNG.
 */
package com.mivorio.dev452380.app456450;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import station.StationServer;

/**
 * The app's start: opens a playlist screen from its launcher entry with Robolectric as the Android
 * host and the stand-in station on this machine, prints its title and rows, and saves a screenshot.
 * mvn -B test -Dtest=StartApp [-Dscreen=Audio59716]   (Audio59714 unless another is named)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The screen name is a simple class name in this test's package, taken from the "screen"
        // system property.
        String name = System.getProperty("screen", "Audio59714");
        StationServer station = AppHost.startStation();
        try {
            AppHost host = new AppHost();
            // The class must exist and extend Activity, or forName or asSubclass throws before
            // anything is shown.
            Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).get();
            RecyclerView rows = screen.findViewById(R.id.recycler);
            // Rows are filled in asynchronously, so the title and tracks are read only after the
            // list has children.
            host.waitFor(() -> rows.getChildCount() > 0);
            // The screen is cast to AppCompatActivity, so this works only for screens that use the
            // support action bar.
            System.out.println(((AppCompatActivity) screen).getSupportActionBar().getTitle());
            PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                AudioItem track = adapter.getItem(i);
                System.out.println("  " + track.title + " | " + track.description);
            }
            View window = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The path is relative to the working directory, so under Maven the file lands in the
            // project's target folder.
            File png = new File("target", name + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            station.stop();
        }
    }
}
