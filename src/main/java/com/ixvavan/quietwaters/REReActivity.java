/*
 * Shows one reply, which arrives as JSON in the "object" extra, together with its nested replies,
 * and lets the user post a new nested reply with an optional photo. Loading, refreshing and
 * sending each run the JSON_POST request on a new thread and then post the result back through
 * mHandler. There the shared json_array is replaced and the ListAdapter redraws from it. The photo
 * path runs in order: the photo_btn permission request, onRequestPermissionsResult,
 * ImageSelectHelper's picker, and finally onActivityResult, which shows the preview that onSend
 * checks.
 */
package com.ixvavan.quietwaters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class REReActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    CustomButton back_btn;
    CustomButton send_btn;
    CustomButton close_btn;

    JSON_POST json_post;
    /**
     * Holds the nested replies. Each list load or successful send replaces it whole rather than
     * appending to it. The adapter reads it directly, so every replacement is followed by
     * notifyDataSetChanged on the UI thread.
     */
    JSONArray json_array;

    EditText content_edit;
    ImageView photo_btn, photo;
    ImageSelectHelper image_select;

    EditText writer_edit;

    /**
     * The parent reply parsed from the "object" extra. Its "re_index" becomes _re_index, and its
     * re_writer, re_content, re_creation and re_img fields fill header row 0.
     */
    JSONObject _json_object;
    String _re_index;
    /**
     * _index, _type and _re_index together are the arguments that REReList and REReSend receive.
     */
    String _index;
    String _type;

    ListView list_View;
    ListAdapter adapter;
    SwipeRefreshLayout swipe_refresh_layout;

    /**
     * The visibility of this layout doubles as the "photo attached" flag. onActivityResult sets it
     * VISIBLE, while close_btn and a successful send set it GONE, and onSend reads it.
     */
    RelativeLayout photo_layout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_re);

        _index = getIntent().getStringExtra("index");
        _type = getIntent().getStringExtra("type");

        json_post = new JSON_POST(this);

        back_btn = (CustomButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        photo_layout = (RelativeLayout) findViewById(R.id.photo_layout);

        photo_btn = (ImageView) findViewById(R.id.photo_btn);
        photo_btn.setOnClickListener(this);

        close_btn = (CustomButton) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        photo = (ImageView)findViewById(R.id.photo);
        image_select = new ImageSelectHelper(this, photo);

        writer_edit = (EditText) findViewById(R.id.writer_edit);
        content_edit = (EditText) findViewById(R.id.content_edit);

        send_btn = (CustomButton) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        json_array = new JSONArray();

        swipe_refresh_layout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);

        list_View = (ListView) findViewById(R.id.list_View);
        // Rows get a transparent cache hint and a transparent selector, so no colour fill or touch
        // highlight shows.
        list_View.setCacheColorHint(Color.alpha(0));
        list_View.setSelector(android.R.color.transparent);
        adapter = new ListAdapter();
        list_View.setAdapter(adapter);
        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only at the very top of the list: the first visible
                // item must be 0 and its top edge at or below 0. For example, if item 0 is
                // scrolled 20px up, its top is -20, so swiping is disabled and the drag scrolls
                // the list instead. An empty list counts as top 0.
                int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0: list_View.getChildAt(0).getTop();
                swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // This parse must come before InitView, because REReList uses _re_index. If parsing fails,
        // the JSONException is only logged.
        try {
            _json_object = new JSONObject(getIntent().getStringExtra("object"));
            _re_index = _json_object.getString("re_index");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InitView();

    }

    public void InitView()
    {
        // The first load shows a blocking dialog. The request runs on its own thread, and the
        // reply is handled on the main thread through mHandler.
        json_post.LoadDialog_start("Loading..");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject list_object = json_post.REReList(_type, _index, _re_index);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog and the spinner are stopped before parsing, so they stop even
                        // if the response has no "List".
                        json_post.LoadDialog_stop();
                        swipe_refresh_layout.setRefreshing(false);
                        // A failed request has already shown JSON_POST's network message.
                        if(list_object == null) return;

                        try {
                            json_array = list_object.getJSONArray("List");
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any button's action runs.
        Hidden_keyborad();
        switch (v.getId())
        {
            case R.id.back_btn :
                onBackPressed();
                break;
            case R.id.photo_btn:
                // The picker is not opened here. It starts from onRequestPermissionsResult once
                // request code 100 comes back.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                break;
            case R.id.close_btn :
                // Clearing the image and hiding the layout detaches the photo, because onSend
                // decides what to attach from the layout's visibility.
                photo.setImageResource(0);
                photo_layout.setVisibility(View.GONE);
                break;
            case R.id.send_btn :
                onSend();
                break;
        }
    }

    public void onSend()
    {
        // Both fields are checked after trimming, so text that is only whitespace counts as empty.
        // In that case an alert is shown and no request is made.
        if(writer_edit.getText().toString().trim().length() == 0)
        {
            Dialog("작성자를 입력하세요.");
            return;
        }
        if(content_edit.getText().toString().trim().length() == 0)
        {
            Dialog("내용을 입력하세요.");
            return;
        }

        json_post.LoadDialog_start("전송중..");
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The inputs are read and trimmed inside the worker thread. When the preview is
                // GONE, null is sent as the image; otherwise the bitmap currently in photo is
                // sent.
                final JSONObject send_object;
                if(photo_layout.getVisibility() == View.GONE){
                    send_object = json_post.REReSend(_index,
                            _re_index,
                            _type,
                            writer_edit.getText().toString().trim(),
                            content_edit.getText().toString().trim(),
                            null);
                }else {
                    BitmapDrawable bitmapDrawable = ((BitmapDrawable) photo.getDrawable());

                    send_object = json_post.REReSend(_index,
                            _re_index,
                            _type,
                            writer_edit.getText().toString().trim(),
                            content_edit.getText().toString().trim(),
                            bitmapDrawable.getBitmap());
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        json_post.LoadDialog_stop();
                        // A failed request has already shown JSON_POST's network message; the form is kept.
                        if(send_object == null) return;

                        try {
                            // The send reply's "List" replaces the whole nested list, so the
                            // thread is redrawn from the server's answer. If the reply has no
                            // "List", the failure alert is shown instead.
                            json_array = send_object.getJSONArray("List");
                            // The inputs and photo are cleared only once "List" is read, so a
                            // failed send keeps them for another try.
                            writer_edit.setText("");
                            content_edit.setText("");
                            photo.setImageResource(0);
                            photo_layout.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Dialog("전송에 실패했습니다.");
                        }

                    }
                });
            }
        }).start();
    }


    @Override
    public void onBackPressed(){
        // finish is called first and overridePendingTransition afterwards, so the given exit
        // animation applies to this closing screen.
        finish();
        overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (image_select != null){
            // The helper handles the result itself, writing the picked image into the photo view
            // it was given at construction.
            image_select.onActivityResult(requestCode, resultCode, data);
            // The preview is made visible once photo holds a picture, so the next send includes
            // it and a cancelled pick leaves nothing to attach.
            if (photo.getDrawable() != null) photo_layout.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100){
            // Only grantResults[0], the CAMERA entry, decides the outcome; the storage result is
            // not examined.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                image_select.startSelectImage();
            }else {
                Toast.makeText(this, "권한을 승인 하지 않았습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void Dialog(String msg)
    {
        // From ICE_CREAM_SANDWICH on, the alert uses the holo light theme, and below that the
        // default theme. Both versions have a single button with no listener, which just dismisses
        // the alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new AlertDialog.Builder(REReActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage(msg)
                    .setPositiveButton("확인", null)
                    .show();
        } else {
            new AlertDialog.Builder(REReActivity.this)
                    .setMessage(msg)
                    .setPositiveButton("확인", null)
                    .show();
        }
    }

    /**
     * This handler is created while the activity is constructed on the main thread, so Runnables
     * posted to it from worker threads run where views may be touched.
     */
    Handler mHandler = new Handler();
    @Override
    public void onRefresh() {

        // Unlike InitView, no loading dialog is shown; the swipe spinner stays on until the reply
        // arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the same request and the same handling of "List" as in InitView, so a
                // refresh fully replaces json_array.
                final JSONObject list_object = json_post.REReList(_type, _index, _re_index);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipe_refresh_layout.setRefreshing(false);
                        // A failed request has already shown JSON_POST's network message.
                        if(list_object == null) return;
                        try {
                            json_array = list_object.getJSONArray("List");
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();

    }
    /**
     * Row 0 is always the parent reply, drawn with the re_re_f layout. Each later row shows one
     * json_array entry with the re_re_item layout, shifted by one to make room for the header.
     */
    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(REReActivity.this);

        public ListAdapter()
        {
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // For example, 3 nested replies give 4 rows. An empty array still gives 1 row, so the
            // parent reply always shows.
            return json_array.length() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * These fields are overwritten by every getView call for a non-header row, so they only
         * ever point at the views of the most recently built item row.
         */
        private TextView name_text, content_text, date_text;
        private ImageView re_img;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row; convertView is not used, so no row carries views or
            // images over from another position.
            View list_view = null;
            if(position == 0)
            {
                list_view = inflater.inflate(R.layout.re_re_f, parent, false);
                _name_text = (TextView) list_view.findViewById(R.id.name_text);
                _content_text = (TextView) list_view.findViewById(R.id.content_text);
                _date_text = (TextView) list_view.findViewById(R.id.date_text);
                _re_img = (ImageView) list_view.findViewById(R.id.re_img);
                try {
                    _name_text.setText(_json_object.getString("re_writer"));
                    _content_text.setText(_json_object.getString("re_content"));
                    _date_text.setText(_json_object.getString("re_creation"));
                    // An empty re_img hides the image view. Otherwise Picasso loads domain_url
                    // joined with the stored path into it.
                    if(_json_object.getString("re_img").length() == 0){
                        _re_img.setVisibility(View.GONE);
                    }else {
                        _re_img.setVisibility(View.VISIBLE);
                        Picasso.with(REReActivity.this).load(json_post.domain_url + _json_object.getString("re_img")).into(_re_img);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // The header is removed from the count: for example, list position 2 becomes
                // json_array index 1.
                position -= 1;
                list_view = inflater.inflate(R.layout.re_re_item, parent, false);
                name_text = (TextView) list_view.findViewById(R.id.name_text);
                content_text = (TextView) list_view.findViewById(R.id.content_text);
                date_text = (TextView) list_view.findViewById(R.id.date_text);
                re_img = (ImageView) list_view.findViewById(R.id.re_img);

                try {

                    // If a key is missing, the JSONException stops filling midway. Text views set
                    // before it keep their values, and later ones keep their layout defaults.
                    name_text.setText(json_array.getJSONObject(position).getString("re_re_writer"));
                    content_text.setText(json_array.getJSONObject(position).getString("re_re_content"));
                    date_text.setText(json_array.getJSONObject(position).getString("re_re_creation"));

                    if(json_array.getJSONObject(position).getString("re_re_img").length() == 0){
                        re_img.setVisibility(View.GONE);
                    }else {
                        re_img.setVisibility(View.VISIBLE);
                        Picasso.with(REReActivity.this).load(json_post.domain_url + json_array.getJSONObject(position).getString("re_re_img")).into(re_img);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return list_view;
        }

        /**
         * The header row's view references are kept separate from the item-row fields above.
         */
        TextView _name_text, _content_text, _date_text;
        ImageView _re_img;
    }

    public void Hidden_keyborad(){
        // If nothing has focus, the method returns without doing anything. Otherwise it hides the
        // keyboard for the focused view's window and clears that view's focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        view.clearFocus();

    }
}
