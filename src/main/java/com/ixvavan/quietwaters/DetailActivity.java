/*
 * Shows one item's details, fetched by type and index, with like, comment and share controls, and
 * hands the latest counts back to the caller when it closes. Each request to json_post
 * (ListDetail, LikeClick, Share) runs on a new background thread and posts its result through
 * mHandler, so the views are updated on the main thread. json_object holds the most recent full
 * response: InitView, onRefresh and a successful onLike replace it, and sharing and onBackPressed
 * read from it. The like button's tag, "Y" or "N", mirrors the response's like_yn and decides
 * which request a tap sends. When the intent carries start, loading_layout covers the screen until
 * an optional interstitial ad finishes.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for pull-to-refresh and for the back, like, comment and share
 * taps, so onClick dispatches on the view id.
 */
public class DetailActivity extends Activity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{

    SwipeRefreshLayout swipe_refresh_layout;
    CustomButton back_btn;
    ImageView title_img;
    LinearLayout like_btn, re_btn, sh_btn;
    CustomTextView like_count, re_count, sh_count;
    ImageView item_img;
    ImageView like_img;
    TextView item_title;
    TextView item_content;

    SharedPreferences  preference;

    JSON_POST json_post;
    /**
     * Created with the activity, so it is bound to the main thread's looper; background threads
     * post their results here to touch the views safely.
     */
    Handler mHandler = new Handler();
    /**
     * Stays null until a detail load succeeds; sharing and the result set in onBackPressed are
     * skipped while it is null.
     */
    JSONObject json_object;

    ShareSelectHelper shareselect_helper;

    /**
     * Both come from the intent extras and identify the item in every request and in the intents
     * sent onward.
     */
    String _index, _type;
    /**
     * True only while a share request is in flight, so onRestart does not start a second refresh
     * that Share_Send will start itself.
     */
    boolean share_boole = false;
    /**
     * Counts retries after a failed initial load; reset to zero on success.
     */
    int init_count = 0;

    RelativeLayout loading_layout;

    /**
     * Reloads the details each time the user comes back, for example from the comment screen, so
     * the counts shown stay current.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if(!share_boole)onRefresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        preference=getSharedPreferences("InApp" ,0);

        // loading layout
        loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);

        // The overlay stays up until onAdLoad hides it, and onBackPressed is ignored meanwhile.
        if(getIntent().getBooleanExtra("start", false)){
            loading_layout.setVisibility(View.VISIBLE);
            onAdLoad();
        }

        //자동 푸시아이콘 갯수 삭제
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", "com.ixvavan.quietwaters");
        intent.putExtra("badge_count_class_name", "com.ixvavan.quietwaters.LoadingActivity");
        // The stopped-packages flag lets the broadcast reach receivers of apps that have not yet
        // been started.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Opening a detail clears every notification this app has posted.
        notificationManager.cancelAll();

        json_post = new JSON_POST(this);

        shareselect_helper = new ShareSelectHelper(this);

        _index = getIntent().getStringExtra("index");
        _type = getIntent().getStringExtra("type");

        // title img
        title_img = (ImageView) findViewById(R.id.title_img);

        // back btn
        back_btn = (CustomButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        // title icon
        if(_type.equals("W"))title_img.setImageResource(R.drawable.top_title_3);
        else if(_type.equals("P"))title_img.setImageResource(R.drawable.top_title_4);
        else if(_type.equals("D"))title_img.setImageResource(R.drawable.top_title_5);

        // swipe_refresh_layout
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);

        item_img = (ImageView) findViewById(R.id.item_img);

        like_img = (ImageView) findViewById(R.id.like_img);

        item_title = (TextView) findViewById(R.id.item_title);
        item_content = (TextView) findViewById(R.id.item_content);

        // like, comment, share button
        like_btn = (LinearLayout) findViewById(R.id.like_btn);
        re_btn = (LinearLayout) findViewById(R.id.re_btn);
        sh_btn = (LinearLayout) findViewById(R.id.sh_btn);

        like_btn.setOnClickListener(this);
        re_btn.setOnClickListener(this);
        sh_btn.setOnClickListener(this);

        // like, comment, share count
        like_count = (CustomTextView) findViewById(R.id.like_count);
        re_count = (CustomTextView) findViewById(R.id.re_count);
        sh_count = (CustomTextView) findViewById(R.id.sh_count);

        InitView();
    }

    /**
     * Skips the ad when the InApp preference is true and only hides the overlay.
     */
    public void onAdLoad() {
        // 인앱 처리
        if (preference.getBoolean("InApp", false)) {
            loading_layout.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getResources().getString(R.string.start_banner_id), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    Log.i("--------", "onAdLoaded");
                    // The ad is shown only while the app is in the foreground, but the overlay is
                    // hidden after 500 ms either way, so the screen never stays blocked.
                    if(Application.getAppStatus() == Application.AppStatus.FOREGROUND) interstitialAd.show(DetailActivity.this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loading_layout.setVisibility(View.GONE);
                        }
                    }, 500);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i("--------", "onAdFailedToLoad");
                    loading_layout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches the details once under a loading dialog and fills every view from the response.
     */
    public void InitView(){
        json_post.LoadDialog_start("Loading..");
        //---------------------- thread 를 사용해서 익명 클래스를 재정의 해 본다 ---------------------------------
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Assigned from the background thread; the posted runnable reads it only after
                // this line has run.
                json_object = json_post.ListDetail(_type, _index);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The dialog is stopped on every attempt, and each retry through InitView
                        // starts it again.
                        json_post.LoadDialog_stop();

                        if(json_object == null){
                            // init_count is raised before each retry, so a failure at 0 retries
                            // with 1, at 1 retries with 2, and at 2 gives up: three attempts in
                            // all, 500 ms apart.
                            if(init_count < 2){
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        init_count++;
                                        InitView();
                                    }
                                }, 500);
                            }
                            return;
                        }else{
                            init_count = 0;
                        }

                        try {
                            // The image path in the response is relative and is joined to
                            // json_post.domain_url; the sharing branch builds the same URL.
                            Picasso.with(DetailActivity.this).load(json_post.domain_url + json_object.getString("img")).into(item_img);
                            item_title.setText(json_object.getString("title"));
                            item_content.setText(json_object.getString("content"));
                            like_count.setText(json_object.getString("like_count"));
                            re_count.setText(json_object.getString("re_count"));
                            sh_count.setText(json_object.getString("share_count"));

                            // like_yn of 0 means not liked; any other value is shown as liked and
                            // tagged Y.
                            if(json_object.getInt("like_yn") == 0){
                                like_img.setImageResource(R.drawable.like_icon);
                                like_btn.setTag("N");
                            }else{
                                like_img.setImageResource(R.drawable.like_icon_y);
                                like_btn.setTag("Y");
                            }

                            // Also stops a pull-to-refresh spinner that may be running.
                            swipe_refresh_layout.setRefreshing(false);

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
        switch (v.getId()){
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.like_btn:

                // The icon and tag flip at once, before any response, and onLike sends the new
                // state; the server's reply then sets them again.
                if(like_btn.getTag().toString().equals("Y")){
                    // 좋아요 취소
                    like_img.setImageResource(R.drawable.like_icon);
                    like_btn.setTag("N");
                    onLike("N");
                }else{
                    // 좋아요
                    like_img.setImageResource(R.drawable.like_icon_y);
                    like_btn.setTag("Y");
                    onLike("Y");
                }

                break;
            case R.id.re_btn:
                // Started without a result, so new comment counts reach this screen only through
                // the refresh in onRestart.
                Intent re_intent = new Intent(this, ReActivity.class);
                re_intent.putExtra("index", _index);
                re_intent.putExtra("type", _type);
                startActivity(re_intent);
                overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
                break;
            case R.id.sh_btn:
                // Without loaded details there is nothing to share.
                if(json_object == null) break;
                try {
                    shareselect_helper.set_type(_type);
                    shareselect_helper.set_index(_index);
                    // Title and content are read from the views, so they match what the user
                    // currently sees.
                    shareselect_helper.set_title(item_title.getText().toString());
                    shareselect_helper.set_content(item_content.getText().toString());
                    shareselect_helper.set_img_url(json_post.domain_url + json_object.getString("img"));
                    // The image view's current size in pixels is passed along; before layout both
                    // would be 0.
                    shareselect_helper.set_img_width(item_img.getWidth());
                    shareselect_helper.set_img_height(item_img.getHeight());
                    // Counts are read as ints here, while the views and the back result use them
                    // as strings.
                    shareselect_helper.set_like_count(json_object.getInt("like_count"));
                    shareselect_helper.set_comment_count(json_object.getInt("re_count"));
                    shareselect_helper.set_shared_count(json_object.getInt("share_count"));

                    shareselect_helper.startSelectShare();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void onLike(final String _YN){
        //---------------------- thread 를 사용해서 익명 클래스를 재정의 해 본다 ---------------------------------
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The request carries the state the tap switched to, Y to like and N to cancel.
                final JSONObject like_object = json_post.LikeClick(_type, _index, _YN);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a null response the icon and tag keep the state set in onClick, and
                        // json_object keeps the details it has.
                        if(like_object == null)return;
                        try {
                            // The like response also carries the comment and share counts, so all
                            // three labels are refreshed, not only the like count.
                            like_count.setText(like_object.getString("like_count"));
                            re_count.setText(like_object.getString("re_count"));
                            sh_count.setText(like_object.getString("share_count"));

                            if(like_object.getInt("like_yn") == 0){
                                like_img.setImageResource(R.drawable.like_icon);
                                like_btn.setTag("N");
                            }else{
                                like_img.setImageResource(R.drawable.like_icon_y);
                                like_btn.setTag("Y");
                            }
                            // A full like response replaces json_object here on the main thread,
                            // so onBackPressed and sharing use the counts from the last one.
                            json_object = like_object;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the item's identity and latest counts to the caller as strings under like, re and
     * sh, so the list can update its row without reloading.
     */
    @Override
    public void onBackPressed() {

        // Back does nothing while the loading overlay is visible, so the screen cannot be left
        // during the start ad.
        if(loading_layout.getVisibility() == View.VISIBLE)return;

        if(json_object != null) {
            try {
                Intent re_intent = new Intent();
                re_intent.putExtra("index", _index);
                re_intent.putExtra("type", _type);
                re_intent.putExtra("like", json_object.getString("like_count"));
                re_intent.putExtra("re", json_object.getString("re_count"));
                re_intent.putExtra("sh", json_object.getString("share_count"));

                // If no details were ever loaded no result is set, and the caller gets the default
                // canceled result.
                setResult(RESULT_OK, re_intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        finish();
        // Plays the slide-out animation that pairs with the slide-in used when this screen was
        // opened.
        overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
    }

    /**
     * Called by a pull on swipe_refresh_layout, by onRestart and after a share is recorded.
     */
    @Override
    public void onRefresh() {
        //---------------------- thread 를 사용해서 익명 클래스를 재정의 해 본다 ---------------------------------
        new Thread(new Runnable() {
            @Override
            public void run() {

                final JSONObject refresh_object = json_post.ListDetail(_type, _index);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Unlike InitView, a failed refresh is not retried; it only stops the
                        // spinner and keeps the details already loaded.
                        if(refresh_object == null){
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        // The response is stored on the main thread, so the click handlers and
                        // onBackPressed never see a half-finished update.
                        json_object = refresh_object;

                        try {
                            Picasso.with(DetailActivity.this).load(json_post.domain_url + json_object.getString("img")).into(item_img);
                            item_title.setText(json_object.getString("title"));
                            item_content.setText(json_object.getString("content"));
                            like_count.setText(json_object.getString("like_count"));
                            re_count.setText(json_object.getString("re_count"));
                            sh_count.setText(json_object.getString("share_count"));

                            if(json_object.getInt("like_yn") == 0){
                                like_img.setImageResource(R.drawable.like_icon);
                                like_btn.setTag("N");
                            }else{
                                like_img.setImageResource(R.drawable.like_icon_y);
                                like_btn.setTag("Y");
                            }

                            swipe_refresh_layout.setRefreshing(false);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Records one share of this item, then reloads the details so the share count shown includes
     * it.
     */
    public void Share_Send(){

        share_boole = true;

        //---------------------- thread 를 사용해서 익명 클래스를 재정의 해 본다 ---------------------------------
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The response is not checked; the refresh after it runs whether or not the share
                // was recorded.
                json_post.Share(_type, _index);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the refresh so later returns to the screen reload the
                        // details again.
                        share_boole = false;
                        onRefresh();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result on to the share helper's callback manager, which handles results
        // that come back from a share flow.
        shareselect_helper.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
