/*
 * Drives the reply and nested-reply screens under Robolectric: replies are opened from a main-list
 * row, a photo is picked from camera or album through the permission answer and the source dialog,
 * the form is sent, and the new entry is checked in json_array and in the image the board server
 * returns for its stored path. pickPhoto runs before send, so the picked or cancelled photo is in
 * place at the send click.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Native graphics gives created and decoded bitmaps real sizes, which the width checks on served
 * images depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplyTest extends AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Returns only after the load dialog is gone, so json_array already holds the replies; row is
     * a position in the main screen's word list.
     */
    ReActivity openReplies(int row) throws Exception {
        DetailActivity detail = openRow(startApp().word_view, row);
        detail.findViewById(R.id.re_btn).performClick();
        ReActivity re = follow(ReActivity.class);
        waitFor("the replies", () -> !re.json_post.isLoadDialog());
        return re;
    }

    /** Grants the camera permission, chooses camera (0) or album (1) and answers with a picture, or cancels. */
    static void pickPhoto(Activity activity, int source, int resultCode) {
        activity.findViewById(R.id.photo_btn).performClick();
        // Request code 100 is answered as granted by calling the callback directly; the dialog
        // clicked next offers camera at item 0 and album at item 1.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Intent request = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent();
        if (source == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            // The camera answer carries a 64-wide bitmap in the data extra; the nested-reply test
            // expects width 64 back from the server.
            result.putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        } else {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            // The album answer points at a file on disk; the reply test expects the served copy of
            // it to be 60 wide.
            result.setData(Uri.fromFile(new File("stubs/server/img/d1.png")));
        }
        // With RESULT_CANCELED the filled result is still delivered, and the reply test then finds
        // re_img empty.
        shadowOf(activity).receiveResult(request, resultCode, result);
    }

    static void send(Activity activity, String writer, String content, Callable<Integer> count) throws Exception {
        // count is read before sending and waitFor is given count == before + 1, so a list of 3
        // must reach exactly 4.
        int before = count.call();
        ((EditText) activity.findViewById(R.id.writer_edit)).setText(writer);
        ((EditText) activity.findViewById(R.id.content_edit)).setText(content);
        activity.findViewById(R.id.send_btn).performClick();
        waitFor("the reply listed", () -> count.call() == before + 1);
        assertEquals("", text(activity, R.id.writer_edit));
    }

    /** The image the board server serves back for a stored path. */
    static Bitmap served(String path) throws Exception {
        assertTrue(path, path.startsWith("upload/"));
        try (InputStream in = new URL("http://board-host.example/ixvavan/" + path).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void repliesWithAndWithoutAPickedPhoto() throws Exception {
        ReActivity re = openReplies(3);
        pickPhoto(re, 1, Activity.RESULT_CANCELED);
        send(re, "요셉", "첫 댓글", () -> re.json_array.length());
        JSONObject first = re.json_array.getJSONObject(0);
        assertEquals("요셉", first.getString("re_writer"));
        // A cancelled pick stores an empty re_img; getString would throw if the key were missing.
        assertEquals("", first.getString("re_img"));

        pickPhoto(re, 1, Activity.RESULT_OK);
        send(re, "한나", "사진 댓글", () -> re.json_array.length());
        JSONObject second = re.json_array.getJSONObject(0);
        assertEquals("사진 댓글", second.getString("re_content"));
        assertEquals(60, served(second.getString("re_img")).getWidth());
    }

    @Test
    public void nestedRepliesWithAndWithoutACameraPhoto() throws Exception {
        ReActivity re = openReplies(0);
        re.list_View.getAdapter().getView(0, null, re.list_View).findViewById(R.id.re_re_btn).performClick();
        REReActivity re_re = follow(REReActivity.class);
        // The nested screen receives the re_index of reply 0, whose button was clicked.
        assertEquals(re.json_array.getJSONObject(0).getString("re_index"), re_re._re_index);
        waitFor("the nested replies", () -> !re_re.json_post.isLoadDialog());

        pickPhoto(re_re, 0, Activity.RESULT_CANCELED);
        send(re_re, "디모데", "답글", () -> re_re.json_array.length());
        pickPhoto(re_re, 0, Activity.RESULT_OK);
        send(re_re, "디도", "사진 답글", () -> re_re.json_array.length());
        JSONArray list = re_re.json_array;
        // Nested replies are read from the end: second to last is the one sent after a cancelled
        // camera pick, last is the one with the photo.
        assertEquals("디모데", list.getJSONObject(list.length() - 2).getString("re_re_writer"));
        assertEquals(64, served(list.getJSONObject(list.length() - 1).getString("re_re_img")).getWidth());

        // The reply is taken down while a nested reply is written: the send fails and the form stays.
        board("UPDATE reply SET post_idx = -post_idx WHERE re_index = ?", re_re._re_index);
        // The same negating update runs again in finally, so post_idx is restored even if the wait
        // for the failure dialog fails.
        try {
            ((EditText) re_re.findViewById(R.id.writer_edit)).setText("디도");
            ((EditText) re_re.findViewById(R.id.content_edit)).setText("못 간 답글");
            re_re.findViewById(R.id.send_btn).performClick();
            waitFor("the failure shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "전송에 실패했습니다.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        } finally {
            board("UPDATE reply SET post_idx = -post_idx WHERE re_index = ?", re_re._re_index);
        }
        assertEquals("못 간 답글", text(re_re, R.id.content_edit));
    }

    @Test
    public void anEmptyFormOrARefusedPermissionSendsNothing() throws Exception {
        ReActivity re = openReplies(5);
        re.findViewById(R.id.send_btn).performClick();
        assertEquals("작성자를 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) re.findViewById(R.id.writer_edit)).setText("  ");
        re.findViewById(R.id.send_btn).performClick();
        // A writer of spaces only counts as empty.
        assertEquals("작성자를 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) re.findViewById(R.id.writer_edit)).setText("마가");
        re.findViewById(R.id.send_btn).performClick();
        assertEquals("내용을 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        re.findViewById(R.id.photo_btn).performClick();
        re.onRequestPermissionsResult(100, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("권한을 승인 하지 않았습니다.", ShadowToast.getTextOfLatestToast());
        // Refusing the permission shows only a toast: the latest dialog is still the content
        // prompt, and nothing was added to the list.
        assertEquals("내용을 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, re.json_array.length());
    }
}
