/*
 * Splash screen that clears the launcher badge and notifications, works out which board entry to
 * open, checks the Play Billing subscription state and then starts MainActivity. The entry comes
 * from intent extras or, when the launch carries a URI, from its query parameters, and both values
 * are forwarded unchanged. MainActivity is started only from the billing callbacks, after any
 * write to the InApp preference, and the activity finishes itself once it stops.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends Activity {

    /**
     * Entry to open, forwarded to MainActivity; either value may be null.
     */
    String board_type;
    String board_index;
    SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Broadcasts a badge count of zero for this app and activity to any launcher that listens
        // for this action.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", "com.ixvavan.quietwaters");
        intent.putExtra("badge_count_class_name", "com.ixvavan.quietwaters.LoadingActivity");
        // Above GINGERBREAD_MR1 the broadcast also reaches receivers in stopped packages.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        sendBroadcast(intent);

        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");

        // Query parameters of a launch URI take precedence over the extras
        if(getIntent() != null) {
            // When a URI is present, both fields are replaced, so a URI without board_index sets
            // it to null even if an extra supplied one.
            Uri uri = getIntent().getData();

            if(uri != null) {
                board_type = uri.getQueryParameter("board_type");
                board_index = uri.getQueryParameter("board_index");
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted.
        notificationManager.cancelAll();

        preference = getSharedPreferences("InApp", 0);

        // Posting defers the billing check until after onCreate returns, on the main thread's
        // looper.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkPurchaseHttpConection();
            }
        });

    }

    /**
     * Connects to Play Billing and updates the InApp flag from the current subscriptions; each of
     * the two connection callbacks ends in StartMainActivity. The purchase listener does nothing,
     * so only the query result matters here.
     */
    public void checkPurchaseHttpConection() {

        final BillingClient billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> queryPurchases = queryPurchase.getPurchasesList();

                    if(queryPurchases.size() > 0){

                        for (Purchase purchase : queryPurchases) {

                            // Pending or otherwise unfinished subscriptions are skipped.
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }

                            ArrayList<String> SkuList = purchase.getSkus();
                            for (String tmp : SkuList) {
                                // Only the ad_remove_all product sets the flag to true; break
                                // leaves just the SKU loop, so later purchases are still examined.
                                if("ad_remove_all".equals(tmp)) {
                                    Log.i("------", "Loading Check 구매");
                                    SharedPreferences.Editor editor = preference.edit();
                                    editor.putBoolean("InApp", true);
                                    // commit writes synchronously, so the value is stored before
                                    // MainActivity is started.
                                    editor.commit();
                                    break;
                                }
                            }

                        }

                    }else{
                        Log.i("------", "Loading Check 미 구매");
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("InApp", false);
                        editor.commit();
                    }

                }else{
                    // A failed setup is treated as not subscribed.
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean("InApp", false);
                    editor.commit();
                }

                Log.i("------", "StartMainActivity");
                StartMainActivity();

            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost service connection also counts as not subscribed and still opens
                // MainActivity.
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean("InApp", false);
                editor.commit();

                StartMainActivity();
            }
        });
    }

    public void StartMainActivity(){

        // Clears any activities above an existing MainActivity, starts in a new task if needed and
        // skips the transition animation.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra("board_type", board_type);
        intent.putExtra("board_index", board_index);

        startActivity(intent);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop keeps this screen out of the back stack once MainActivity covers it.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the splash without waiting for the billing check.
        finish();
    }
}
