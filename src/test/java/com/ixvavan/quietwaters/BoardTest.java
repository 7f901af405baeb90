/*
 * Checks the board lists through MainActivity against the board server's data: that each of the
 * three tabs loads its own board's posts in order, that the like sort and the next page change the
 * rows json_array holds, and that a like made on a detail screen shows in its list row once that
 * screen closes. The expected indexes are those of the server's posts.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

public class BoardTest extends AppTest {
    /**
     * getInt turns the row's "index" into a number, whether the server sent it as text or a
     * number.
     */
    static int index(JSONArray list, int position) throws Exception {
        return list.getJSONObject(position).getInt("index");
    }

    @Test
    public void eachTabListsItsOwnBoard() throws Exception {
        MainActivity main = startApp();
        // The first tab is the one shown at launch.
        assertSame(main.word_view, main.main_view.getChildAt(0));
        assertEquals(12, index(main.word_view.json_array, 0));

        main.findViewById(R.id.tab_02).performClick();
        assertSame(main.prayer_view, main.main_view.getChildAt(0));
        // The second tab loads when tapped; its three posts come newest first: 15, 14, 13.
        waitFor("board P", () -> main.prayer_view.json_array.length() == 3);
        for (int i = 0; i < 3; i++) assertEquals(15 - i, index(main.prayer_view.json_array, i));

        main.findViewById(R.id.tab_03).performClick();
        waitFor("board D", () -> main.divide_view.json_array.length() == 3);
        assertEquals(18, index(main.divide_view.json_array, 0));
        assertEquals(16, index(main.divide_view.json_array, 2));
    }

    @Test
    public void theSortAndTheNextPageChangeWhatIsListed() throws Exception {
        MainActivity main = startApp();
        BoardLayout board = main.word_view;
        assertEquals(10, board.json_array.length());

        board.findViewById(R.id.sort_like_btn).performClick();
        // Waits until post 1 leads, which shows the like-sorted page 1 has replaced the
        // newest-first one.
        waitFor("most liked first", () -> index(board.json_array, 0) == 1);
        assertEquals(5, index(board.json_array, 1));

        // Selecting row 9 of 10 brings the last row on screen, which makes the board ask for page
        // 2; its two rows make 12.
        board.list_View.setSelection(9);
        waitFor("the next page", () -> board.json_array.length() == 12);
        assertEquals(1, index(board.json_array, 0));
        assertEquals(6, index(board.json_array, 11));

        board.findViewById(R.id.sort_new_btn).performClick();
        // Newest first reloads page 1 alone, so the list drops back to 10 rows.
        waitFor("newest first", () -> board.json_array.length() == 10 && index(board.json_array, 0) == 12);
    }

    @Test
    public void aRowOpensItsPostAndALikeThereShowsInTheRowAfterGoingBack() throws Exception {
        MainActivity main = startApp();
        // Row 1 of the newest-first list is post 11.
        DetailActivity detail = openRow(main.word_view, 1);
        assertEquals("W", detail._type);
        assertEquals("11", detail._index);
        assertEquals("말씀 11", text(detail, R.id.item_title));
        int likes = Integer.parseInt(text(detail, R.id.like_count));

        detail.findViewById(R.id.like_btn).performClick();
        waitFor("the like counted", () -> text(detail, R.id.like_count).equals(String.valueOf(likes + 1)));
        back();
        // A row drawn afresh reads json_array, so it shows whatever count the detail screen's
        // result wrote there.
        View row = main.word_view.list_View.getAdapter().getView(1, null, main.word_view.list_View);
        assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.like_count)).getText().toString());
    }
}
