/*
 * Wraps the app's HTTP calls to a board server and the dialogs that report their progress and
 * failures. Most request methods build a form-encoded or multipart POST and send it through the
 * one shared DefaultHttpClient held in client. They then parse the whole reply body into a
 * JSONObject, and return null when anything fails. On failure they call TimeoutDialog, which hands
 * an alert to the Handler created with this object, so the alert appears on that Handler's thread
 * even when the request ran on a worker thread. LoadDialog_start, LoadDialog_stop and isLoadDialog
 * manage a single ProgressDialog, whose state TimeoutDialog also reads to decide how soon to show
 * its alert.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSON_POST {

    /**
     * Bound to the Looper of the thread that constructs this object, so construction must happen
     * on a thread that has one, normally the main thread; every dialog runnable posted through it
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * The single progress dialog. It is null until LoadDialog_start creates it, and
     * LoadDialog_stop sets it back to null when it dismisses it, so the next start builds a fresh
     * one.
     */
    private ProgressDialog mProgressDialog;

    public String domain_url;
    /**
     * Prefix for every endpoint except AppPushSet, which builds its full address itself; for
     * example, List posts to base_url followed by list.php.
     */
    public String base_url;
    /**
     * One client shared by every request method except AppPushSet. Its parameters are set to the
     * same values before each call, so a change to the timeouts has to be made in each method.
     */
    HttpClient client;

    /**
     * Supplies the content resolver for the device ID, the shared preferences and the context for
     * every dialog.
     */
    Activity mActivity;

    /**
     * Creates the shared client and fixes the server addresses; the Handler field is also
     * initialised during construction, on the calling thread.
     */
    public JSON_POST(Activity appActivity) {
        this.mActivity = appActivity;
        client = new DefaultHttpClient();
        domain_url = "http://board-host.example/ixvavan/";
        base_url = "http://board-host.example/ixvavan/app/";
    }

    /**
     * Reports this device's push settings to the server: the on/off choice, the Android ID, the
     * stored registration ID and the package name. It uses a client of its own with library
     * default timeouts and does not read the reply. On any exception it only prints the stack
     * trace and shows no dialog.
     */
    public void AppPushSet(){

        try {

            HttpClient postclient = new DefaultHttpClient();
            HttpPost getmain = new HttpPost("http://board-host.example/ixvavan/app/push_set.php");
            List<NameValuePair> parameters = new ArrayList<>();

            // Holds push_yn and registrationId; when registrationId was never stored, the literal
            // no_registrationId is sent instead.
            SharedPreferences preference_push = mActivity.getSharedPreferences("PUSH", Activity.MODE_PRIVATE);

            String device_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i("-------", "onRegistered: device_id="+device_id);

            // An absent push_yn counts as enabled, so a device that never saved the setting sends
            // Y.
            if(preference_push.getBoolean("push_yn", true)){
                parameters.add(new BasicNameValuePair("push_yn", "Y"));
            }else{
                parameters.add(new BasicNameValuePair("push_yn", "N"));
            }

            parameters.add(new BasicNameValuePair("device_id", device_id));
            parameters.add(new BasicNameValuePair("push_id", preference_push.getString("registrationId", "no_registrationId")));
            parameters.add(new BasicNameValuePair("package", "com.ixvavan.quietwaters"));

            // The pairs are form-encoded as UTF-8 into the POST body, in the order they were
            // added.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);
            // Blocks until the server answers; the platform rejects network calls on the main
            // thread, and such a failure would end in the catch below.
            postclient.execute(getmain);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tells the server that a board entry was shared, sending its type and index. Nothing is
     * returned and any failure is dropped without a log or dialog, so a caller cannot tell whether
     * the request arrived.
     */
    public void Share(String divide, String no){
        try{
            HttpPost getmain = new HttpPost(base_url + "share_send.php");
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("type", divide));
            parameters.add(new BasicNameValuePair("board_index", no));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            // The shared client's parameters are changed in place, so these settings stay in
            // effect for later calls: HTTP/1.1, and 50000 ms (50 s) each for connecting and for
            // waiting on data.
            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);
            // The answer is not read, but releasing it frees the shared client's connection for the next request.
            EntityUtils.consume(response.getEntity());

        }catch (Exception e){

        }
    }

    /**
     * Fetches one page of entries for a board type. page is sent as its decimal text (page 3 goes
     * as "3") and sort_no is passed through unchanged. Returns the parsed reply, or null after
     * showing the network alert when the request, the read or the JSON parse fails.
     */
    public JSONObject List(String divide, int page, String sort_no){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "list.php");
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("type", divide));
            parameters.add(new BasicNameValuePair("page", String.valueOf(page)));
            parameters.add(new BasicNameValuePair("sort", sort_no));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            // EntityUtils.toString reads the whole body, which also frees the shared client's
            // connection; a body that is not a JSON object throws JSONException and lands in the
            // catch.
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            // Only the exception message is logged, then the alert is queued; mainJson is still
            // null at this point, so the caller receives null.
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Fetches one entry by type and index and also sends the device's Android ID; result and
     * failure handling match List.
     */
    public JSONObject ListDetail(String divide, String no){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "list_detail.php");

            String device_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("type", divide));
            parameters.add(new BasicNameValuePair("index", no));
            parameters.add(new BasicNameValuePair("device_id", device_id));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Sends a like state for one entry from this device, with like_yn passed exactly as given; the
     * reply is parsed and failures handled as in List.
     */
    public JSONObject LikeClick(String divide, String no, String like_yn){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "like_click.php");

            String device_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("type", divide));
            parameters.add(new BasicNameValuePair("index", no));
            parameters.add(new BasicNameValuePair("device_id", device_id));
            parameters.add(new BasicNameValuePair("like_yn", like_yn));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Fetches the replies to one entry. The entry index goes under board_index here, while
     * ListDetail and LikeClick send it as index.
     */
    public JSONObject ReList(String divide, String no){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "re_list.php");
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("type", divide));
            parameters.add(new BasicNameValuePair("board_index", no));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Fetches the nested replies under one reply, identified by board_index together with
     * re_index.
     */
    public JSONObject REReList(String divide, String no, String re_no){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "re_re_list.php");
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("type", divide));
            parameters.add(new BasicNameValuePair("board_index", no));
            parameters.add(new BasicNameValuePair("re_index", re_no));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Posts a new reply as multipart/form-data with an optional image and returns the parsed
     * reply. Unlike the form-encoded methods it logs nothing on failure; it only shows the network
     * alert and returns null.
     */
    public JSONObject ReSend(String index, String divide, String id, String comment, Bitmap bitmap) {

        JSONObject mainJson = null;

        try {

            HttpPost httppost = new HttpPost(base_url + "re_send.php");
            httppost.setHeader("Connection", "Keep-Alive");
            httppost.setHeader("Accept-Charset", HTTP.UTF_8);
            httppost.setHeader("ENCTYPE", "multipart/form-data");

            MultipartEntity reqEntity = new MultipartEntity();
            // Without a bitmap no img part is added, so only the text fields are sent.
            if (bitmap != null) {
                // The bitmap is encoded to PNG entirely in memory and then wrapped as a stream
                // part with the file name img.png.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
                byte[] data = bos.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                reqEntity.addPart("img", new InputStreamBody(bs, "img.png"));
            }

            // Each text part is encoded as UTF-8 so non-ASCII text is sent intact.
            reqEntity.addPart("board_index", new StringBody(index, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("type", new StringBody(divide, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("re_writer", new StringBody(id, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("re_content", new StringBody(comment, Charset.forName(HTTP.UTF_8)));

            httppost.setEntity(reqEntity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            // The multipart body goes out through the shared client with the same 50 s timeouts as
            // the other requests.
            HttpResponse response = client.execute(httppost);

            HttpEntity totalresendmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalresendmain));

        } catch (Exception e) {
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Works like ReSend but posts a reply to a reply, adding a re_index part that identifies the
     * parent reply.
     */
    public JSONObject REReSend(String index, String re_index, String divide, String id, String comment, Bitmap bitmap) {

        JSONObject mainJson = null;

        try {

            HttpPost httppost = new HttpPost(base_url + "re_re_send.php");
            httppost.setHeader("Connection", "Keep-Alive");
            httppost.setHeader("Accept-Charset", HTTP.UTF_8);
            httppost.setHeader("ENCTYPE", "multipart/form-data");

            MultipartEntity reqEntity = new MultipartEntity();
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
                byte[] data = bos.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                reqEntity.addPart("img", new InputStreamBody(bs, "img.png"));
            }

            reqEntity.addPart("board_index", new StringBody(index, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("re_index", new StringBody(re_index, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("type", new StringBody(divide, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("re_writer", new StringBody(id, Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("re_content", new StringBody(comment, Charset.forName(HTTP.UTF_8)));

            httppost.setEntity(reqEntity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(httppost);

            HttpEntity totalresendmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalresendmain));

        } catch (Exception e) {
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Requests the notice list. The POST carries an empty form body but uses the same parse and
     * failure path as List.
     */
    public JSONObject NoticeList(){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "notice_list.php");
            List<NameValuePair> parameters = new ArrayList<>();

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Requests the recommended-app list with an empty form body; result and failures are handled
     * as in List.
     */
    public JSONObject RecommendAppList(){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "recommend_app_list.php");
            List<NameValuePair> parameters = new ArrayList<>();

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Asks the server for counts and returns the parsed reply. The arguments go out under
     * different field names: type is sent as word, str_index_array as divide and prayer_yn as
     * prayer, so renaming either side needs the other kept in step.
     */
    public JSONObject NoViewCount(String type, String str_index_array, String prayer_yn){

        JSONObject mainJson = null;

        try {

            HttpPost getmain = new HttpPost(base_url + "noview_count.php");
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("word", type));
            parameters.add(new BasicNameValuePair("divide", str_index_array));
            parameters.add(new BasicNameValuePair("prayer", prayer_yn));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            getmain.setEntity(entity);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 50000);
            HttpConnectionParams.setSoTimeout(params, 50000);

            HttpResponse response = client.execute(getmain);

            HttpEntity totalmain = response.getEntity();
            mainJson = new JSONObject(EntityUtils.toString(totalmain));

        }catch (Exception e){
            Log.i("JSON_POST", "Exception : " + e.getMessage());
            TimeoutDialog();
        }

        return mainJson;

    }

    /**
     * Shows a fixed network-problem alert with one confirm button through mHandler, so it may be
     * called from the worker thread that ran the request. The alert is posted with a 250 ms delay
     * when the progress dialog is on screen, and at once otherwise. The progress dialog itself is
     * not dismissed here.
     */
    public void TimeoutDialog() {

        // A LoadDialog_stop posted within the next 250 ms runs before the alert, because the
        // handler runs its messages in time order.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when it was posted, so no alert is shown
                    // for an activity that started finishing in the meantime.
                    if(mActivity.isFinishing()){
                        return;
                    }
                    // From Ice Cream Sandwich on, the alert uses the light Holo theme; older
                    // versions get the default builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        new AlertDialog.Builder(mActivity , AlertDialog.THEME_HOLO_LIGHT)
                                .setMessage("\ub124\ud06c\uc6cc\ud06c \uc0c1\ud669\uc774 \uc88b\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.")
                                .setPositiveButton("\ud655\uc778", null)
                                .show();
                    }else{
                        new AlertDialog.Builder(mActivity)
                                .setMessage("\ub124\ud06c\uc6cc\ud06c \uc0c1\ud669\uc774 \uc88b\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.")
                                .setPositiveButton("\ud655\uc778", null)
                                .show();
                    }
                }
            }, 250);

        } else {

            // No progress dialog is on screen, so the alert is queued without delay.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mActivity.isFinishing()){
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        new AlertDialog.Builder(mActivity , AlertDialog.THEME_HOLO_LIGHT)
                                .setMessage("\ub124\ud06c\uc6cc\ud06c \uc0c1\ud669\uc774 \uc88b\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.")
                                .setPositiveButton("\ud655\uc778", null)
                                .show();
                    }else{
                        new AlertDialog.Builder(mActivity)
                                .setMessage("\ub124\ud06c\uc6cc\ud06c \uc0c1\ud669\uc774 \uc88b\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.")
                                .setPositiveButton("\ud655\uc778", null)
                                .show();
                    }

                }
            });

        }

    }

    /**
     * Shows the progress dialog with text and creates it on first use. Unlike LoadDialog_stop it
     * calls show directly, so it must be called on the UI thread. When a dialog already exists,
     * the new text is ignored and the existing dialog is shown again with its old message.
     */
    public void LoadDialog_start(String text) {

        if(mProgressDialog == null) {

            // On Honeycomb and later the dialog is wrapped in the light Holo dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog));
            } else {
                mProgressDialog = new ProgressDialog(mActivity);
            }

            mProgressDialog.setMessage(text);
            // Touches outside the dialog do not dismiss it; the back key is not blocked here.
            mProgressDialog.setCanceledOnTouchOutside(false);

            // The dialog is built and kept even when the activity is finishing, so a later call
            // reuses it without setting the message again.
            if(mActivity.isFinishing()){
                return;
            }

            mProgressDialog.show();

        } else {

            if(mActivity.isFinishing()){
                return;
            }

            mProgressDialog.show();
        }

    }

    /**
     * Posts the dismissal to mHandler so it can be called from any thread. The field is cleared
     * only when the dialog was showing, so a dialog hidden another way, such as by the back key,
     * stays stored and is reused by the next LoadDialog_start.
     */
    public void LoadDialog_stop(){

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    if(mProgressDialog != null && mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * True only when a dialog exists and is on screen; a stop that is posted but has not run yet
     * still reports true.
     */
    public boolean isLoadDialog(){

        if(mProgressDialog == null){
            return false;
        }

        return mProgressDialog.isShowing();
    }

}
