/*
 * Shares a post from its detail screen and opens the shared link: the share is a chooser wrapping
 * a plain-text send that ends in a link, the share count rises by one, and the link resolves to
 * LoadingActivity, which leads through the main screen to that post's detail.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

public class ShareTest extends AppTest {
    @Test
    public void aSharedPostIsCountedAndItsLinkOpensIt() throws Exception {
        MainActivity main = startApp();
        DetailActivity detail = openRow(main.word_view, 2);
        int shares = Integer.parseInt(text(detail, R.id.sh_count));

        detail.findViewById(R.id.sh_btn).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("말씀 10\n\n열 번째 말씀입니다.\n\nhttp://board-host.example/ixvavan/img/w1.png"));
        waitFor("the share counted", () -> text(detail, R.id.sh_count).equals(String.valueOf(shares + 1)));

        // The link is whatever follows the last newline of the shared text.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shared.substring(shared.lastIndexOf("\n") + 1)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = detail.getPackageManager().resolveActivity(link, 0);
        // The app's own manifest must claim the browsable link.
        assertEquals(LoadingActivity.class.getName(), target.activityInfo.name);
        task.clear();
        launch(LoadingActivity.class, link.setClassName(detail, target.activityInfo.name));
        follow(MainActivity.class);
        DetailActivity opened = follow(DetailActivity.class);
        waitFor("the linked post", () -> text(opened, R.id.item_title).equals("말씀 10"));
    }
}
