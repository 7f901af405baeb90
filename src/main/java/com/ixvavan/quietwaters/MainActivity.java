/*
 * Hosts three board views in one container, swaps them with tab buttons, and opens a detail screen
 * for a post. An interstitial ad is shown on the first user-driven detail opening, and later at a
 * rate read from preferences. Ad removal is a subscription bought through the Play Billing
 * library, and the "InApp" flag it writes gates ad loading, the ad-removal button and the exit
 * dialog. At start a Firebase messaging token is posted to a server, and the ad rate that comes
 * back is stored. Network work runs on background threads and returns to the main thread through
 * mHandler, while billing steps are chained as messages on billingHandler.
 */
package com.ixvavan.quietwaters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every button registered in onCreate, so each new button needs both a
 * listener registration and a case in that switch.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    //전면광고
    private InterstitialAd mInterstitialAd;
    /**
     * Counts detail openings since the last time the rate check in DetailView hit; that check
     * resets it to zero even when no ad was ready.
     */
    private int ad_count = 0;   //총이동갯수

    /**
     * Set in onCreate and onRestart and cleared in onDestroy, so ad callbacks treat a null value
     * as "activity gone" and skip showing; the exit dialog and its adapter also use it as their
     * context.
     */
    public static Context mContext;   //메인 컨텍스트

    CustomButton setting_btn, tab_01, tab_02, tab_03, ad_block_btn, ad_block_layout_block_btn, ad_block_layout_close_btn;
    LinearLayout main_view;
    RelativeLayout ad_block_layout, loading_layout;

    WordLayout word_view;
    PrayerLayout prayer_view;
    DivideLayout divide_view;
    SharedPreferences preference;

    JSON_POST json_post;

    /**
     * Tab index: 0 is word_view, 1 prayer_view, 2 divide_view; after a purchase is acknowledged it
     * picks which board onDataReSet reloads.
     */
    int page = 0;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * worker threads run on the main thread and may touch views.
     */
    Handler mHandler = new Handler();

    /**
     * Set when the first user-driven detail opening finds no ad loaded yet, so that onAdLoaded
     * shows the ad as soon as it arrives.
     */
    boolean ad_load_start = false;
    /**
     * Stays true until the first detail opening with start false; that opening shows an ad without
     * the rate check.
     */
    boolean app_first_start = true;

    /**
     * Product id used both to query product details and to pick matching entries out of owned
     * subscriptions.
     */
    private String itemName="ad_remove_all";
    private BillingClient billingClient;
    /**
     * Message codes for billingHandler's msg.what.
     */
    public static class BillingCom{
        public static final int HANDLER_BILLING_INIT = 0;
        public static final int HANDLER_BILLING_GET_CONTENTS = 1;
        public static final int HANDLER_BILLING_SHOW_PURCHASE = 2;
        public static final int HANDLER_BILLING_HISTORY_PURCHASE = 3;
        public static final int HANDLER_BILLING_CONNECTION_FAIL = 4;
    }
    /**
     * Dispatches billing steps by message code: the ad-removal confirm button sends INIT, and a
     * successful connection sends GET_CONTENTS, so connecting always comes before the product
     * query.
     */
    public Handler billingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {   //결제 핸들러
            super.handleMessage(msg);
            switch (msg.what) {
                case BillingCom.HANDLER_BILLING_INIT:
                    initBilling();
                    break;
                case BillingCom.HANDLER_BILLING_GET_CONTENTS:
                    getContentsList();
                    break;
                case BillingCom.HANDLER_BILLING_SHOW_PURCHASE:
                    // userSkuDetails is only set by a successful product query in getContentsList,
                    // so before that this message launches nothing.
                    if(userSkuDetails != null) {
                        showBilling(userSkuDetails);
                    }
                    break;
                case BillingCom.HANDLER_BILLING_HISTORY_PURCHASE:
                    checkPurchaseHttpConection();
                    break;
                case BillingCom.HANDLER_BILLING_CONNECTION_FAIL:
                    json_post.TimeoutDialog();
                    break;
            }
        }
    };

    @Override
    public void onRestart() {
        super.onRestart();

        //노티(뱃지) 카운트 표시 제거
        mContext = this;
        // Asks launchers that listen for this badge action to set the app icon's badge count back
        // to zero for the named package and class.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", "com.ixvavan.quietwaters");
        intent.putExtra("badge_count_class_name", "com.ixvavan.quietwaters.LoadingActivity");//메인Activity
        // The flag lets receivers in packages that are in the stopped state get the broadcast; the
        // version check keeps it off older platforms.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        sendBroadcast(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that ad callbacks arriving after destruction see null and do not try to show
        // over a dead activity.
        mContext = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The "InApp" file holds the "InApp" purchase flag (true once ad removal is acknowledged)
        // and the "AdPercent" rate saved by SetPushTokenPost.
        preference = getSharedPreferences("InApp" ,MODE_PRIVATE);
        mContext = this;

        // Shared helper for the loading dialog, the timeout dialog and the recommended-app fetch
        // used below.
        json_post = new JSON_POST(this);

        setting_btn = (CustomButton)findViewById(R.id.setting_btn);
        tab_01 = (CustomButton)findViewById(R.id.tab_01);
        tab_02 = (CustomButton)findViewById(R.id.tab_02);
        tab_03 = (CustomButton)findViewById(R.id.tab_03);
        ad_block_btn = (CustomButton)findViewById(R.id.ad_block_btn);

        setting_btn.setOnClickListener(this);
        tab_01.setOnClickListener(this);
        tab_02.setOnClickListener(this);
        tab_03.setOnClickListener(this);
        ad_block_btn.setOnClickListener(this);

        ad_block_layout = (RelativeLayout)findViewById(R.id.ad_block_layout);

        ad_block_layout_block_btn = (CustomButton) findViewById(R.id.ad_block_layout_block_btn);
        ad_block_layout_close_btn = (CustomButton) findViewById(R.id.ad_block_layout_close_btn);

        ad_block_layout_block_btn.setOnClickListener(this);
        ad_block_layout_close_btn.setOnClickListener(this);

        loading_layout = (RelativeLayout)findViewById(R.id.loading_layout);

        main_view = (LinearLayout)findViewById(R.id.main_view);

        // All three boards are built once and kept, so switching tabs re-adds the same instance
        // and keeps whatever list it already loaded.
        word_view = new WordLayout(this);
        prayer_view = new PrayerLayout(this);
        divide_view = new DivideLayout(this);

        // Purchased users never see the ad-removal button; everyone else sees it until a purchase
        // is acknowledged.
        if(!preference.getBoolean("InApp", false)){
            ad_block_btn.setVisibility(View.VISIBLE);
        }else{
            ad_block_btn.setVisibility(View.GONE);
        }

        //초기화면 지정
        String board_type = getIntent().getStringExtra("board_type");
        // A starting intent with "board_type" W, P or D selects that tab and opens the detail for
        // "board_index" at once with start true, which skips the ad logic; any other non-empty
        // value adds no board view.
        if(board_type != null && board_type.length() != 0){
            if(board_type.equals("W")){
                page = 0;
                onSetTab(page);
                RemoveRootLayout();
                main_view.addView(word_view);
                word_view.InitView(word_view.sort);
                DetailView(getIntent().getStringExtra("board_index"), "W", true);
            }else if(board_type.equals("P")){
                page = 1;
                onSetTab(page);
                RemoveRootLayout();
                main_view.addView(prayer_view);
                prayer_view.InitView(prayer_view.sort);
                DetailView(getIntent().getStringExtra("board_index"), "P", true);
            }else if(board_type.equals("D")){
                page = 2;
                onSetTab(page);
                RemoveRootLayout();
                main_view.addView(divide_view);
                divide_view.InitView(divide_view.sort);
                DetailView(getIntent().getStringExtra("board_index"), "D", true);
            }
        }else{
            // Without a board type the word board is shown first, matching tab 0 and the default
            // page value.
            main_view.addView(word_view);
            word_view.InitView(word_view.sort);
        }
        // Both calls return at once; token posting and ad loading finish later on their own
        // callbacks.
        SetPushTokenPost();
        initAd();
    }

    private void initAd() {
        //Admob TestDevice등록
        List<String> testDeviceIds = Arrays.asList("3FF1FB8060614D655E41E9DC0A09D196");
        // Registers the listed device ids as test devices for every later ad request; it is set
        // before the first load in onAdLoad.
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        onAdLoad();
    }

    //전면광고 불러오기
    public void onAdLoad(){
        // Purchased users get no ad, and the loading overlay is hidden here because onBackPressed
        // ignores back presses while it is visible.
        if(preference.getBoolean("InApp", false)){
            loading_layout.setVisibility(View.GONE);
        } else {
            // Cleared before loading so DetailView sees null until the new ad arrives and sets
            // ad_load_start instead of showing a stale ad.
            mInterstitialAd = null;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getResources().getString(R.string.start_banner_id),
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            Log.i("--------", "onAdLoaded");
                            mInterstitialAd = interstitialAd;

                            loading_layout.setVisibility(View.GONE);

                            // A waiting first detail opening is served here, and only while the
                            // activity is alive and Application.getAppStatus reports the
                            // foreground.
                            if(ad_load_start){
                                ad_load_start = false;

                                if(mContext != null && Application.getAppStatus() == Application.AppStatus.FOREGROUND) {

                                    mInterstitialAd.show(MainActivity.this);
                                    // An interstitial is shown once, so the reference is dropped
                                    // and the next ad requested straight away.
                                    mInterstitialAd = null;
                                    onAdLoad();
                                }
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.i("--------", "onAdFailedToLoad");
                            // Hiding the overlay keeps the screen usable without an ad;
                            // mInterstitialAd stays null, so DetailView will skip showing.
                            mInterstitialAd = null;
                            loading_layout.setVisibility(View.GONE);
                        }
                    });
        }
    }


    @Override
    public void onClick(View v) { // 리스너 생성


        switch (v.getId()) { // 각 위젯의 ID별로 분기

            case R.id.setting_btn:
                startActivity(new Intent(MainActivity.this,SettingActivity.class));
                overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
                break;
            // Shows the ad-removal overlay; its confirm and close buttons are handled in the next
            // two cases.
            case R.id.ad_block_btn:
                ad_block_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.ad_block_layout_block_btn:
                ad_block_layout.setVisibility(View.GONE);

                // Billing starts through the handler, and each tap builds and connects a new
                // BillingClient in initBilling.
                billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_INIT);
                break;
            case R.id.ad_block_layout_close_btn:
                ad_block_layout.setVisibility(View.GONE);
                break;
            // Each tab sets page, redraws the tab images and then swaps the board in the
            // container.
            case R.id.tab_01:

                page = 0;
                onSetTab(page);
                onDataSet(page);
                break;
            case R.id.tab_02:

                page = 1;
                onSetTab(page);
                onDataSet(page);
                break;
            case R.id.tab_03:

                page = 2;
                onSetTab(page);
                onDataSet(page);
                break;

        }
    }

    /**
     * Only changes the three tab images; a page value outside 0 to 2 leaves them as they are.
     */
    public void onSetTab(int page){
        switch (page){
            case 0:
                tab_01.setBackgroundResource(R.drawable.tab_01);
                tab_02.setBackgroundResource(R.drawable.tab_02_no);
                tab_03.setBackgroundResource(R.drawable.tab_03_no);
                break;
            case 1:
                tab_01.setBackgroundResource(R.drawable.tab_01_no);
                tab_02.setBackgroundResource(R.drawable.tab_02);
                tab_03.setBackgroundResource(R.drawable.tab_03_no);
                break;
            case 2:
                tab_01.setBackgroundResource(R.drawable.tab_01_no);
                tab_02.setBackgroundResource(R.drawable.tab_02_no);
                tab_03.setBackgroundResource(R.drawable.tab_03);
                break;
        }
    }

    /**
     * Reloads a board only when its json_array is empty, so returning to a tab keeps the data it
     * already fetched.
     */
    public void onDataSet(int page){
        switch (page){
            case 0:
                RemoveRootLayout();
                main_view.addView(word_view);

                if(word_view.json_array.length() == 0){
                    word_view.InitView(word_view.sort);
                }
                break;
            case 1:
                RemoveRootLayout();
                main_view.addView(prayer_view);

                if(prayer_view.json_array.length() == 0){
                    prayer_view.InitView(prayer_view.sort);
                }
                break;
            case 2:
                RemoveRootLayout();
                main_view.addView(divide_view);

                if(divide_view.json_array.length() == 0){
                    divide_view.InitView(divide_view.sort);
                }
                break;
        }
    }

    /**
     * Unlike onDataSet, always calls InitView, so the board is rebuilt even when it already holds
     * data.
     */
    public void onDataReSet(int page){
        switch (page){
            case 0:
                RemoveRootLayout();
                main_view.addView(word_view);
                word_view.InitView(word_view.sort);
                break;
            case 1:
                RemoveRootLayout();
                main_view.addView(prayer_view);
                prayer_view.InitView(prayer_view.sort);
                break;
            case 2:
                RemoveRootLayout();
                main_view.addView(divide_view);
                divide_view.InitView(divide_view.sort);
                break;
        }
    }

    /**
     * The container holds at most one board; removing it first matters because addView throws for
     * a child that still has a parent.
     */
    public void RemoveRootLayout(){
        if(main_view.getChildCount() != 0){
            main_view.removeAllViews();
        }
    }

    //상세화면 이동, 첫 이동과 이후 일정 비율로 전면광고
    public void DetailView(String index, String type, boolean start){
        // Request code 99999 is the one onActivityResult checks before reading the result.
        Intent intent = new Intent(MainActivity.this, DetailActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("type", type);
        intent.putExtra("start", start);
        startActivityForResult(intent, 99999);
        overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
        // Openings with start true come from the launch intent in onCreate; they neither show an
        // ad nor use up app_first_start.
        if(!start) {
            if (app_first_start) {
                app_first_start = false;

                if(mInterstitialAd != null){
                    if(mContext != null && Application.getAppStatus() == Application.AppStatus.FOREGROUND) {
                        mInterstitialAd.show(MainActivity.this);
                        mInterstitialAd = null;
                        onAdLoad();
                    }
                }else{
                    // No ad yet, so onAdLoaded will show it on arrival; for purchased users no
                    // load happens and the flag simply stays set.
                    ad_load_start = true;
                }
            } else {
                ad_count++;

                // Example with the default 50: first counted opening 50*1/100 = 0, no ad; second
                // 50*2/100 = 1, ad and reset, so one ad per two openings. With 30 the ad comes on
                // the fourth (120/100 = 1); with 100 every time; with 0 never.
                int ad_percent = preference.getInt("AdPercent", 50);
                int ad_per = (ad_percent * ad_count) / 100;
                //----------지정비율(ad_percent) x 이동횟수(ad_count) / 100 = 진행율(ad_per)이 0보다 크면 광고 출력
                if(ad_per > 0) {
                    // The counter resets even if no ad is ready or the app is not in the
                    // foreground, so a missed slot is not carried into the next opening.
                    ad_count = 0;   //이동카운트 초기화
                    if (mInterstitialAd != null) {
                        if(mContext != null && Application.getAppStatus() == Application.AppStatus.FOREGROUND) {
                            mInterstitialAd.show(MainActivity.this);   //지면광고 ON
                            mInterstitialAd = null;

                            onAdLoad();
                        }
                    }
                }
            }
        }
    }

    //상세화면에서 돌아오면 그 글의 갯수를 목록에 반영
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and canceled results are ignored, so data is only read after
        // RESULT_OK.
        if(requestCode != 99999 || resultCode != RESULT_OK) return;

        String type = data.getStringExtra("type");
        // The three boards share BoardLayout; any type other than "W" or "P" is sent to
        // divide_view.
        BoardLayout board_view = type.equals("W") ? word_view : type.equals("P") ? prayer_view : divide_view;
        board_view.UpdateCount(data.getStringExtra("index"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
    }

    //추천앱 목록 표시 후 앱 종료
    @Override
    public void onBackPressed() {
        //리소스 로딩상태일때 백버튼금지
        if(loading_layout.getVisibility() == View.VISIBLE){
            // Back is ignored while the loading overlay is up, which lasts until the first ad
            // loads, fails, or the user is found to have bought ad removal.
            return;
        }

        // An open ad-removal overlay is closed first, and only the next back press goes further.
        if(ad_block_layout.getVisibility() == View.VISIBLE){
            ad_block_layout.setVisibility(View.GONE);
            return;
        }

        // Purchased users leave at once, without the recommended-app dialog.
        if(preference.getBoolean("InApp", false)){
            finish();
            return;
        }

        // The loading dialog covers the fetch, which runs on a worker thread because it is network
        // work.
        json_post.LoadDialog_start("Loading..");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final JSONObject finish_object = json_post.RecommendAppList();

                // The dialog is built on the main thread through mHandler, since views and dialogs
                // may only be touched there.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stopped before parsing so the loading dialog closes even when the catch
                        // below ends the activity.
                        json_post.LoadDialog_stop();

                        try {
                            // Expects the entries under "List"; any exception while parsing or
                            // building the dialog goes to the catch below.
                            final JSONArray finish_array = finish_object.getJSONArray("List");

                            ArrayAdapterFinish finish = new ArrayAdapterFinish(mContext, finish_array);

                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                // The holo light dialog theme is used from API 14 on; older
                                // versions get the default theme.
                                builder = new AlertDialog.Builder(MainActivity.mContext, AlertDialog.THEME_HOLO_LIGHT);

                            } else {
                                builder = new AlertDialog.Builder(MainActivity.mContext);
                            }

                            builder.setTitle("무료인기어플");

                            builder.setAdapter(finish, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {

                                    try {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                        marketIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // Opens the store page through the market scheme with the
                                        // tapped entry's "app_url"; a JSONException is only logged
                                        // and nothing opens.
                                        marketIntent.setData(Uri.parse("market://details?id=" + finish_array.getJSONObject(item).getString("app_url")));
                                        startActivity(marketIntent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // In this dialog only this button calls finish.
                            builder.setPositiveButton("앱 종료",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            finish();
                                        }
                                    }).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Without a list to show, back still ends the app.
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs in stages: a thread asks Firebase for the token, the completion listener starts a
     * second thread that posts it, and an empty token makes the whole method run again after 500
     * ms until one arrives.
     */
    public void SetPushTokenPost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // A failed token fetch is only logged; no retry is scheduled
                                    // on this path.
                                    if (!task.isSuccessful()) {
                                        Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    final String registrationId = task.getResult();

                                    if(registrationId != null && registrationId.length() != 0){
                                        // The post gets its own thread because Task completion
                                        // listeners run on the main thread by default, where
                                        // network calls are not allowed.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                HttpClient client = new DefaultHttpClient();
                                                HttpPost post = new HttpPost("http://app-server.example/ixvavan/app/push_set.php");

                                                // The token is saved in the "PUSH" file before the
                                                // request, so it is stored even when the post later
                                                // fails.
                                                SharedPreferences pref = getSharedPreferences("PUSH", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();

                                                editor.putString("registrationId", registrationId);
                                                editor.commit();


                                                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                                                String deviceId = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);

                                                // "push_yn" is read from the same "PUSH" file and
                                                // defaults to true, so users who never changed it
                                                // send "Y".
                                                if(pref.getBoolean("push_yn", true)){
                                                    postParameters.add(new BasicNameValuePair("push_yn", "Y"));
                                                }else{
                                                    postParameters.add(new BasicNameValuePair("push_yn", "N"));
                                                }

                                                postParameters.add(new BasicNameValuePair("device_id", deviceId));
                                                Log.i("Main_Activity", "onRegistered: registrationId=" + registrationId);
                                                Log.i("Main_Activity","onRegistered: device_id=" + deviceId);

                                                postParameters.add(new BasicNameValuePair("push_id", registrationId));
                                                postParameters.add(new BasicNameValuePair("package", "com.ixvavan.quietwaters"));

                                                try {

                                                    // Sends the form fields push_yn, device_id, push_id
                                                    // and package, URL-encoded as UTF-8.
                                                    post.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));
                                                    HttpResponse response = client.execute(post);

                                                    HttpEntity entity = response.getEntity();

                                                    // The reply must be a JSON object with an integer
                                                    // "ad_percent"; if it is missing or the body is not
                                                    // JSON, the JSONException is logged and the old
                                                    // AdPercent is kept.
                                                    JSONObject ob = new JSONObject(EntityUtils.toString(entity));

                                                    //-------광고 비율 저장
                                                    SharedPreferences ad_percent_pref = getSharedPreferences("InApp", MODE_PRIVATE);
                                                    SharedPreferences.Editor ad_percent_editor = ad_percent_pref.edit();
                                                    // Stored in the "InApp" file under "AdPercent",
                                                    // where DetailView reads it with a default of 50.
                                                    ad_percent_editor.putInt("AdPercent",ob.getInt("ad_percent"));
                                                    ad_percent_editor.commit();

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }else{
                                        // An empty token is retried from the start after 500 ms,
                                        // through mHandler on the main thread.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SetPushTokenPost();
                                            }
                                        }, 500);

                                    }

                                }
                            });
                } catch (Exception e) {
                    // Covers only setting up the token request; failures inside the inner thread
                    // are caught there.
                    e.printStackTrace();
                }
            }
        }).start();

    }



    /**
     * Feeds the recommended-app dialog: one recommend_app_item row per entry of the JSON array,
     * filled with its icon, title and subtitle.
     */
    public class ArrayAdapterFinish extends BaseAdapter {
        private JSONArray finish_array;

        public ArrayAdapterFinish(Context mContext, JSONArray finish_array) {
            this.finish_array = finish_array;
        }

        @Override
        public int getCount() {
            return finish_array.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the JSON entry; the dialog's click listener reads
            // finish_array directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated only when there is no view to reuse, and all three fields are set
            // every time so a recycled row never keeps old content.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) MainActivity.mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.recommend_app_item, parent, false);
            }

            ImageView app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
            TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
            TextView subtitle_text = (TextView) convertView.findViewById(R.id.subtitle_text);

            try {
                // The icon address is json_post.domain_url followed by the entry's relative
                // "app_icon" path, loaded asynchronously by Picasso into the row.
                Picasso.with(mContext).load(json_post.domain_url + finish_array.getJSONObject(position).getString("app_icon")).into(app_icon);
                title_text.setText(finish_array.getJSONObject(position).getString("app_title"));
                subtitle_text.setText(finish_array.getJSONObject(position).getString("app_subtitle"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Receives the outcome of launchBillingFlow: on OK with a list only the first purchase is
     * confirmed, while a cancel or any error writes InApp false.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        confirmPerchase(purchases.get(0));
                    } else if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode()) {
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("InApp", false);
                        editor.commit();
                    } else {
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("InApp", false);
                        editor.commit();
                    }
                }
            };


    /**
     * Only a PURCHASED, not yet acknowledged purchase is acknowledged, and the flag, button and
     * board change inside that callback; an already acknowledged purchase changes nothing here.
     */
    public void  confirmPerchase(Purchase purchase){
        Log.i("------", purchase.getOriginalJson());

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.i("------", "구매확정콜백");

                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("InApp", true);
                        editor.commit();

                        ad_block_btn.setVisibility(View.GONE);
                        // Reloads the board on the current tab once the purchase has been
                        // acknowledged.
                        onDataReSet(page);
                    }
                });
            }
        }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            // A pending purchase keeps the flag false until a later update through
            // purchasesUpdatedListener brings it to PURCHASED.
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("InApp", false);
            editor.commit();
            //PENDING
        }else{
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("InApp", false);
            editor.commit();
            //UNSPECIFIED_STATE
        }
    }


    /**
     * Builds a new client each time, with pending purchases enabled and purchasesUpdatedListener
     * wired to it, then connects.
     */
    public void initBilling(){
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Success moves on through the handler to getContentsList; a failed setup shows
                // the timeout dialog through the CONNECTION_FAIL message.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready: query the product list.
                    billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_GET_CONTENTS);
                }else{
                    billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_CONNECTION_FAIL);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection shows the timeout dialog; no reconnect is attempted here.
                json_post.TimeoutDialog();
            }
        });
    }

    /**
     * Asks for the details of itemName and, when they come back, stores them in userSkuDetails and
     * opens the purchase screen.
     */
    public void getContentsList(){
        final List<String> skuList = new ArrayList<>();
        skuList.add(itemName);

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        // Queried as a subscription, the same type checkPurchaseHttpConection uses when it looks
        // up owned purchases.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed query or a null list shows the timeout dialog, but an empty list just
                // falls through without a dialog or a purchase screen.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    json_post.TimeoutDialog();
                    return;
                }
                if (skuDetailsList == null) {
                    json_post.TimeoutDialog();
                    return;
                }

                try {
                    for (SkuDetails sku : skuDetailsList) {
                        Log.i("----", sku.getTitle());
                        if (itemName.equals(sku.getSku())) {
                            userSkuDetails = sku;
                            showBilling(sku);
                        }
                    }
                } catch (Exception e) {
                    Log.i("----", "## 리스트 가저오기 오류" + e.toString());
                    json_post.TimeoutDialog();
                }
            }
        };

        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);

    }

    /**
     * Kept so the SHOW_PURCHASE message can relaunch the flow without querying again.
     */
    private SkuDetails userSkuDetails;
    private void showBilling(SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();


        // The purchase UI is opened over this activity, and its result arrives in
        // purchasesUpdatedListener, not here.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Uses its own client and connection, lists owned subscriptions and logs the state of those
     * matching itemName; when none are owned it shows the ad-removal button, and it never writes
     * the InApp flag.
     */
    public void checkPurchaseHttpConection() {
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {


                    // queryPurchases answers synchronously, and only once the connection above has
                    // finished setting up.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // A non-empty list that lacks itemName only skips the logging; the button
                    // stays as it was.
                    if(purchasesResult.getPurchasesList().size() > 0){
                        for(Purchase purchase : purchasesResult.getPurchasesList()){
                            for(String sku : purchase.getSkus()){
                                if(itemName.equals(sku)){
                                    Log.i("------", "구매");

                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                        Log.i("------", "PURCHASED");
                                    }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                                        Log.i("------", "PENDING");
                                    }

                                    if(purchase.isAcknowledged()){
                                        Log.i("------", "isAcknowledged");
                                    }else{
                                        Log.i("------", "isAcknowledged 1");
                                    }

                                    if(purchase.isAutoRenewing()){
                                        Log.i("------", "isAutoRenewing");
                                    }else{
                                        Log.i("------", "isAutoRenewing 1");
                                    }

                                }
                            }
                        }
                    }else{
                        // No owned subscription at all, so the ad-removal button is made visible.
                        Log.i("------", "미 구매");

                        //구매안된 경우 광고제거 버튼 표시
                        ad_block_btn.setVisibility(View.VISIBLE);
                    }
                }else{
                    json_post.TimeoutDialog();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                json_post.TimeoutDialog();
            }
        });
    }
}
