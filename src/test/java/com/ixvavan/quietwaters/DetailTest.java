package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import org.junit.Test;

public class DetailTest extends AppTest {
    @Test
    public void launchRegistersThePushTokenAndKeepsTheServersAdPercent() throws Exception {
        MainActivity main = startApp();
        SharedPreferences in_app = main.getSharedPreferences("InApp", 0);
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

        DetailActivity again = openRow(main.word_view, 4);
        assertEquals("Y", again.like_btn.getTag());
        assertEquals(String.valueOf(likes + 1), text(again, R.id.like_count));
        again.findViewById(R.id.like_btn).performClick();
        waitFor("the like taken back", () -> text(again, R.id.like_count).equals(String.valueOf(likes)));
        assertEquals("N", again.like_btn.getTag());
    }
}
