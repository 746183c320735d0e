/*
 * Lets Robolectric tests wait for results that real background threads post to the paused main
 * looper. until alternates running every queued main-looper task with checking the condition,
 * sleeping 5 ms between passes and failing after 15 seconds; requests applies it to a fragment's
 * loaders.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import java.util.function.BooleanSupplier;

/**
 * Runs the paused main looper until a condition holds: network answers and loader results arrive
 * from real background threads and are posted to it.
 */
public final class Await {
    private Await() {
    }

    /** Until the screen's requests are answered and their results handled. */
    public static void requests(Fragment screen) {
        until(() -> !LoaderManager.getInstance(screen).hasRunningLoaders());
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Running the queued tasks before each check lets a result posted since the last pass
            // reach its handler first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the main looper");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
