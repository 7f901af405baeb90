package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would, against the board server stand-in: the app's task is a stack of
 * activity controllers, and the app's threads are waited for while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();

    @After
    public void clearPurchase() {
        BillingClient.setTestPurchase(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    Activity top() {
        return task.peek().get();
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        task.push(controller);
        return controller.get();
    }

    /** Starts the app by its launcher intent and follows it to the main screen's first list. */
    MainActivity startApp() throws Exception {
        launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName()));
        final MainActivity main = follow(MainActivity.class);
        waitFor("the first tab's posts", () -> main.word_view.json_array.length() > 0);
        return main;
    }

    /** Taps a row of a board's list and waits for the post's detail to load. */
    DetailActivity openRow(BoardLayout board, int position) throws Exception {
        board.list_View.performItemClick(null, position, position);
        final DetailActivity detail = follow(DetailActivity.class);
        waitFor("the post's detail", () -> text(detail, R.id.item_title).length() > 0);
        return detail;
    }

    /** Brings up the activity that the top one started; the top one pauses, and stops unless the new one is a dialog. */
    <T extends Activity> T follow(Class<T> type) throws Exception {
        waitFor(type.getSimpleName() + " started", () -> shadowOf(top()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(top()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = task.peek();
        below.pause();
        T started = launch(type, intent);
        if (type != FirebaseDialogActivity.class) {
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                task.remove(below);
            }
        }
        return started;
    }

    void back() {
        top().onBackPressed();
        closeFinished();
    }

    /** Once the top activity has finished, the one below comes back, with the result of a detail screen. */
    void closeFinished() {
        idle();
        if (!top().isFinishing()) return;
        ActivityController<? extends Activity> top = task.pop();
        top.pause();
        ActivityController<? extends Activity> below = task.peek();
        if (below != null) {
            if (!(top.get() instanceof FirebaseDialogActivity)) below.restart();
            if (top.get() instanceof DetailActivity) {
                shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                        shadowOf(top.get()).getResultIntent());
            }
            below.resume();
        }
        top.stop().destroy();
        idle();
    }

    /** Changes the board server's data, as its admin would. */
    static void board(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("target/board/board.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
