/*
 * Checks launch and the detail screen against the board server: that launch stores a push token
 * and the server's ad percent in shared preferences, that a like and its undo change the count and
 * the like button's "Y"/"N" tag on the server as well as on screen, and that when the server
 * refuses a like the detail screen's result still carries the counts it loaded.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;

import java.util.Set;

public class DetailTest extends AppTest {
    /** Taps a view, waits for the threads that the tap starts, then runs what they handed to the main thread. */
    static void tapAndWait(Activity activity, int id) throws Exception {
        // Threads alive before the tap, so that only those the tap starts are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(id).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed threads get names beginning "Thread-", which picks out the app's new Thread
            // workers; each join gives up after 20 seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20000);
        }
        // Runs what the joined threads posted to the main thread.
        idle();
    }

    @Test
    public void launchRegistersThePushTokenAndKeepsTheServersAdPercent() throws Exception {
        MainActivity main = startApp();
        SharedPreferences in_app = main.getSharedPreferences("InApp", 0);
        // Polled, since the value is stored only after the server answers.
        waitFor("the server's ad percent", () -> in_app.getInt("AdPercent", -1) == 34);
        assertNotNull(main.getSharedPreferences("PUSH", 0).getString("registrationId", null));
    }

    @Test
    public void aLikeAndAnUnlikeReachTheServer() throws Exception {
        MainActivity main = startApp();
        DetailActivity detail = openRow(main.word_view, 4);
        int likes = Integer.parseInt(text(detail, R.id.like_count));
        assertEquals("N", detail.like_btn.getTag());

        detail.findViewById(R.id.like_btn).performClick();
        waitFor("the like counted", () -> text(detail, R.id.like_count).equals(String.valueOf(likes + 1)));
        back();

        // The reopened screen loads again from the server, so the "Y" tag and raised count show
        // the like was stored there.
        DetailActivity again = openRow(main.word_view, 4);
        assertEquals("Y", again.like_btn.getTag());
        assertEquals(String.valueOf(likes + 1), text(again, R.id.like_count));
        again.findViewById(R.id.like_btn).performClick();
        waitFor("the like taken back", () -> text(again, R.id.like_count).equals(String.valueOf(likes)));
        assertEquals("N", again.like_btn.getTag());
    }

    @Test
    public void aRefusedLikeKeepsTheLoadedCountsForTheList() throws Exception {
        DetailActivity detail = openRow(startApp().word_view, 6);
        String likes = text(detail, R.id.like_count);
        // The post is taken off its board while it is open, so the server refuses the like.
        board("UPDATE post SET type = 'X' WHERE idx = ?", detail._index);
        try {
            // tapAndWait rather than waitFor, since a refused like changes nothing on screen to
            // wait for.
            tapAndWait(detail, R.id.like_btn);
        } finally {
            // Restored in finally, so the post is back on board W whatever the tap did.
            board("UPDATE post SET type = 'W' WHERE idx = ?", detail._index);
        }
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The "like" extra must equal the count shown before the refused tap.
        assertEquals(likes, shadowOf(detail).getResultIntent().getStringExtra("like"));
    }
}
