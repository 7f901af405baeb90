/*
 * Tests the settings screen opened from the main screen's settings button: the notice list and its
 * back button, the push switch as kept in preferences and on the board server, the version label,
 * and the email button with and without a mail app. The push test reads the server's row straight
 * from its SQLite file by the ANDROID_ID set before the app starts, and polls it with waitFor
 * rather than asserting once.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingTest extends AppTest {
    SettingActivity openSettings() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.setting_btn).performClick();
        return follow(SettingActivity.class);
    }

    /** This device's push setting as the board server stored it. */
    static String storedPushYn(String device_id) {
        // Opens a new read-only connection on each call; returns null while the device has no row
        // yet.
        SQLiteDatabase db = SQLiteDatabase.openDatabase("target/board/board.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT push_yn FROM device WHERE device_id = ?", new String[]{device_id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void theNoticesAreListedNewestFirstAndBackReturnsToSettings() throws Exception {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.setting_btn_01).performClick();
        NoticActivity notice = follow(NoticActivity.class);
        // The board holds three notices, and row 0 is checked as the newest.
        waitFor("the notices", () -> notice.json_array.length() == 3);
        View row = notice.list_View.getAdapter().getView(0, null, notice.list_View);
        assertEquals("점검 안내", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2024-03-10 10:00", ((TextView) row.findViewById(R.id.date_text)).getText().toString());

        notice.findViewById(R.id.back_btn).performClick();
        closeFinished();
        // Back returns to the very same settings instance, not a new one.
        assertSame(setting, top());
    }

    @Test
    public void thePushSwitchIsSavedAndSentToTheServer() throws Exception {
        // Set before the app starts so the launch registers this device under an id the queries
        // know.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "setting-test");
        SettingActivity setting = openSettings();
        // The launch alone stores Y, before any click.
        waitFor("the launch's registration", () -> "Y".equals(storedPushYn("setting-test")));

        setting.findViewById(R.id.push_btn).performClick();
        assertEquals("N", setting.push_btn.getTag());
        // The fallback true shows the stored value really is false.
        assertEquals(false, setting.preference.getBoolean("push_yn", true));
        waitFor("push off on the server", () -> "N".equals(storedPushYn("setting-test")));

        setting.findViewById(R.id.push_btn).performClick();
        assertEquals("Y", setting.push_btn.getTag());
        waitFor("push on on the server", () -> "Y".equals(storedPushYn("setting-test")));
    }

    @Test
    public void theVersionIsShownAndTheEmailButtonNeedsAnEmailApp() throws Exception {
        SettingActivity setting = openSettings();
        assertEquals("현재 : 1.9.98", text(setting, R.id.ver_text));

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // is the case that shows the no-email dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        setting.findViewById(R.id.setting_btn_02).performClick();
        assertEquals("Email을 사용 불가능한 기기입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // An email app that sends plain text.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // Registering an activity that takes text/plain ACTION_SEND makes the same click resolve
        // and start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        setting.findViewById(R.id.setting_btn_02).performClick();
        Intent email = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@quietwaters.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
