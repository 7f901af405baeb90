/*
 * Hands FirebaseMessagingService pushes as Firebase would and follows what it starts. With the app
 * in front, a push posts a notification that taps into MainActivity and opens a
 * FirebaseDialogActivity, a second push closes the first dialog before its own opens, and a push
 * with push_type "B" posts only the notification. With the app behind, the dialog's open button
 * goes through LoadingActivity and then MainActivity to the post.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushTest extends AppTest {
    /** Delivers a push to the app's service, as Firebase would. */
    static void deliver(String message, String board_type, String board_index, String push_img, String push_type) throws Exception {
        Map<String, String> data = new HashMap<>();
        // The message is URL-encoded in EUC-KR; the notification text checks expect it back
        // decoded.
        data.put("message", URLEncoder.encode(message, "EUC-KR"));
        data.put("board_type", board_type);
        data.put("board_index", board_index);
        data.put("push_img", push_img);
        // A null push_type leaves the key out, as a push without that field.
        if (push_type != null) data.put("push_type", push_type);
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one is expected even after several pushes, so each push must replace the earlier
        // notification rather than add one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * path lists the activities started between the dialog and the detail screen, in order.
     */
    DetailActivity openFromDialog(FirebaseDialogActivity dialog, Class<? extends android.app.Activity>... path) throws Exception {
        dialog.findViewById(R.id.open_btn).performClick();
        // Each follow pauses the one below, and stops it unless the new one is the dialog.
        for (Class<? extends android.app.Activity> type : path) follow(type);
        DetailActivity detail = follow(DetailActivity.class);
        waitFor("the pushed post", () -> text(detail, R.id.item_title).length() > 0);
        return detail;
    }

    @Test
    public void aPushInFrontShowsANotificationAndADialogThatOpensThePost() throws Exception {
        startApp();
        deliver("새 말씀이 올라왔습니다", "W", "12", "http://board-host.example/ixvavan/img/w1.png", null);
        Notification notification = notification();
        assertEquals("새 말씀이 올라왔습니다", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what a tap on the notification would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("board_index"));

        FirebaseDialogActivity first = follow(FirebaseDialogActivity.class);
        assertEquals("쉴만한물가", text(first, R.id.title_text));
        assertEquals("새 말씀이 올라왔습니다", text(first, R.id.content_text));
        // A non-empty push_img keeps the image shown.
        assertEquals(View.VISIBLE, first.findViewById(R.id.push_img).getVisibility());

        // An empty push_img should hide the dialog's image.
        deliver("기도 제목", "P", "13", "", null);
        // The open dialog is expected to be finishing as soon as the next push arrives.
        assertTrue(first.isFinishing());
        // Brings MainActivity back without a restart, since the dialog never stopped it.
        closeFinished();
        FirebaseDialogActivity second = follow(FirebaseDialogActivity.class);
        // "N" records that the app was in front, so opening goes straight to MainActivity.
        assertEquals("N", second.backgroud);
        assertEquals(View.GONE, second.findViewById(R.id.push_img).getVisibility());
        // Post 13 of board P opens through MainActivity alone.
        assertEquals("기도 1", text(openFromDialog(second, MainActivity.class), R.id.item_title));

        deliver("배너 알림", "D", "16", "", "B");
        assertEquals("배너 알림", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        idle();
        // Nothing started: a "B" push shows no dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void aPushBehindOpensThePostThroughTheAppsStart() throws Exception {
        startApp();
        // Stopping the main screen drops Application's started count to zero.
        task.peek().pause().stop();
        // As Android 5.0 and later report it: the app's own task is still listed, and its process is no longer in front.
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo own_task = new ActivityManager.RunningTaskInfo();
        own_task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        shadowOf(manager).setTasks(Collections.singletonList(own_task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.ixvavan.quietwaters", Process.myPid(), null);
        // Cached importance marks the process as no longer in front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        // Confirms the service sees the app as behind before the push arrives.
        assertTrue(FirebaseMessagingService.isApplicationInBackground(RuntimeEnvironment.getApplication()));
        deliver("나눔 소식", "D", "17", "", null);
        FirebaseDialogActivity dialog = follow(FirebaseDialogActivity.class);
        // "Y" sends the open button through LoadingActivity.
        assertEquals("Y", dialog.backgroud);
        // The path runs LoadingActivity, then MainActivity, then the detail of post 17.
        assertEquals("나눔 2", text(openFromDialog(dialog, LoadingActivity.class, MainActivity.class), R.id.item_title));
    }
}
