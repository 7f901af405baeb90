/*
 * Tests ad removal and ads with the billing client and ads as this build supplies them: a
 * subscription flow that ends unpaid, a purchase recorded by setTestPurchase during or before the
 * run, how often the interstitial shows when a detail opens, and the back-press dialog of
 * recommended apps whose button ends the app. Interstitials shown are counted from ShadowLog
 * entries tagged InterstitialAd.
 */
package com.ixvavan.quietwaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class StoreTest extends AppTest {
    static int adsShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    void openAdRemoval(MainActivity main) {
        main.findViewById(R.id.ad_block_btn).performClick();
        assertEquals(View.VISIBLE, main.ad_block_layout.getVisibility());
        main.findViewById(R.id.ad_block_layout_block_btn).performClick();
    }

    @Test
    public void theAdRemovalFlowEndsUnpaid() throws Exception {
        MainActivity main = startApp();
        openAdRemoval(main);
        // The first log under the tag ---- is taken as the sign that the subscription was offered.
        waitFor("the subscription offered", () -> !ShadowLog.getLogsForTag("----").isEmpty());
        // idle is called so the posted USER_CANCELED callback has run before the checks.
        idle();
        // The fallback true shows InApp was written false.
        assertFalse(main.preference.getBoolean("InApp", true));
        assertEquals(View.GONE, main.ad_block_layout.getVisibility());
        assertEquals(View.VISIBLE, main.ad_block_btn.getVisibility());
    }

    @Test
    public void aRecordedPurchaseIsAcknowledgedAndHidesTheAdButton() throws Exception {
        MainActivity main = startApp();
        // Recorded after launch but before the flow, so the flow finds a matching purchase and
        // reports it bought instead of cancelled.
        BillingClient.setTestPurchase("ad_remove_all");
        openAdRemoval(main);
        waitFor("the purchase acknowledged", () -> main.preference.getBoolean("InApp", false));
        assertEquals(View.GONE, main.ad_block_btn.getVisibility());
    }

    @Test
    public void afterAPurchaseTheAppStartsWithoutAdsOrTheAdButton() throws Exception {
        // Recorded before launch, so the app's purchase query finds it at start.
        BillingClient.setTestPurchase("ad_remove_all");
        MainActivity main = startApp();
        assertTrue(main.preference.getBoolean("InApp", false));
        assertEquals(View.GONE, main.ad_block_btn.getVisibility());
        openRow(main.word_view, 0);
        // No interstitial is logged even after opening a detail.
        assertEquals(0, adsShown());
    }

    @Test
    public void theInterstitialShowsOnTheFirstDetailThenAtTheServersRate() throws Exception {
        MainActivity main = startApp();
        waitFor("the server's ad percent", () -> main.preference.getInt("AdPercent", -1) == 34);
        waitFor("the ad loaded", () -> main.loading_layout.getVisibility() == View.GONE);
        // Running totals after each of four detail opens: the first open shows one, the next two
        // show none and the fourth shows another.
        int[] expected = {1, 1, 1, 2};
        for (int shown : expected) {
            openRow(main.word_view, 0);
            assertEquals(shown, adsShown());
            back();
        }
    }

    @Test
    public void backListsTheRecommendedAppsAndItsButtonEndsTheApp() throws Exception {
        MainActivity main = startApp();
        waitFor("the ad loaded", () -> main.loading_layout.getVisibility() == View.GONE);
        main.onBackPressed();
        waitFor("the recommended apps", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sample Hymns", ((TextView) row.findViewById(R.id.title_text)).getText().toString());

        shadowOf(dialog).clickOnItem(1);
        Intent market = shadowOf(main).getNextStartedActivity();
        // Choosing a row opens its store page by market URI.
        assertEquals("market://details?id=com.example.samplehymns", market.getDataString());

        main.onBackPressed();
        // A new dialog object is awaited, not the first one that is still the latest.
        waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }
}
