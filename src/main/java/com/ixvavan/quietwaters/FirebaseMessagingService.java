/*
 * Handles each incoming FCM data message. It clears the app's notifications, posts a new one built
 * from the message fields, and then, unless push_type is "B", opens FirebaseDialogActivity with
 * the same message. The dialog is started through Application.mContext when the app is in front,
 * or from the service as a new task otherwise. Any dialog still open, reached through
 * FirebaseDialogActivity.mContext, is finished first. isApplicationInBackground picks the path
 * from the importance of the app's own process, and Noti builds a notification that opens
 * MainActivity with the board fields.
 */
package com.ixvavan.quietwaters;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * FCM Push 알람 처리
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // cancelAll removes every notification this app has posted, so only the notification from
        // this message stays visible.
        try
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

            String title = getText(R.string.app_name).toString();
            Log.i("---------" ,"onMessageReceived" );
            // The message field arrives URL-encoded and is decoded with the EUC-KR charset, while
            // board_type and board_index are passed on unchanged.
            Noti(title, URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR") , remoteMessage.getData().get("board_type").toString() ,remoteMessage.getData().get("board_index").toString() );
            // The dialog activity's static context is cast back to the activity so that an open
            // dialog is closed before a new one is shown.
            FirebaseDialogActivity fda = (FirebaseDialogActivity) FirebaseDialogActivity.mContext;
            if (fda != null) fda.finish();
            // A push_type of "B" ends handling after the notification, with no dialog.
            if(remoteMessage.getData().containsKey("push_type") && remoteMessage.getData().get("push_type").equals("B")){
                return;
            }else if (!isApplicationInBackground(this) && Application.mContext != null)
            {
                // Foreground path: the activity is started from Application.mContext, and
                // "backgroud" is set to "N" so the dialog knows the app was in front.
                Intent dialogIntent = new Intent(Application.mContext ,FirebaseDialogActivity.class);
                dialogIntent.putExtra("title", getText(R.string.app_name));
                dialogIntent.putExtra("msg", URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR"));
                dialogIntent.putExtra("push_img", remoteMessage.getData().get("push_img").toString());
                dialogIntent.putExtra("board_type", remoteMessage.getData().get("board_type").toString());
                dialogIntent.putExtra("board_index", remoteMessage.getData().get("board_index").toString());
                dialogIntent.putExtra("backgroud", "N");
                Application.mContext.startActivity(dialogIntent);
            }
            else
            {
                // Background path: the service has no activity task of its own, so
                // FLAG_ACTIVITY_NEW_TASK is needed to start the dialog. The target is named by
                // package and class strings, and "backgroud" is "Y".
                Intent dialogIntent = new Intent();
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dialogIntent.setComponent(new ComponentName(
                        "com.ixvavan.quietwaters",
                        "com.ixvavan.quietwaters.FirebaseDialogActivity"));
                dialogIntent.putExtra("title", getText(R.string.app_name));
                dialogIntent.putExtra("msg", URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR"));
                dialogIntent.putExtra("push_img", remoteMessage.getData().get("push_img").toString());
                dialogIntent.putExtra("board_type", remoteMessage.getData().get("board_type").toString());
                dialogIntent.putExtra("board_index", remoteMessage.getData().get("board_index").toString());
                dialogIntent.putExtra("backgroud", "Y");
                startActivity(dialogIntent);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // If the charset is unsupported, the message is dropped after the stack trace. This
            // happens with no notification when the failure is at the first decode, or with the
            // notification but no dialog when it is at a later one.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the app's own process is listed with an importance other than
     * IMPORTANCE_FOREGROUND.
     */
    public static boolean isApplicationInBackground(final Context context)
    {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 5.0 the running tasks hold only the app's own, so the app's process is
        // asked instead. A missing list or process counts as foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null)
        {
            for (ActivityManager.RunningAppProcessInfo process : processes)
            {
                // The app is in the background when its process is not the one in front.
                if (process.pid == android.os.Process.myPid()
                        && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return true;
                }
            }
        }

        // Reached when the list is null, when the own process is not listed, or when it is in the
        // foreground.
        return false;
    }

    /**
     * Builds and posts the notification. Tapping it opens MainActivity with board_type and
     * board_index as extras.
     */
    public void Noti(String title,String msg,String board_type,String board_index)
    {

        Intent notificationIntent = new Intent();
        notificationIntent.setClassName("com.ixvavan.quietwaters","com.ixvavan.quietwaters.MainActivity");
        // CLEAR_TOP brings an existing MainActivity forward and removes any activities above it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("board_type",board_type);
        notificationIntent.putExtra("board_index",board_index);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // An InboxStyle with one line shows the message in the expanded view.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(msg);

        NotificationCompat.Builder notificationBuilder;

        String channel_id = "quietwaters_noti";
        // Channels exist only from API 26. Creating the same channel id on every message keeps the
        // existing channel rather than resetting the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "쉴만한물가";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channel_id, name,importance);
            channel.enableVibration(true);

            channel.setLightColor(Color.BLUE);
            channel.enableLights(true);

            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Vibration {0, 100} means no delay, then 100 ms. Lights are 3000 ms on and 3000 ms off.
        // These settings and the priority take effect below API 26, where there are no channels.
        // FLAG_CANCEL_CURRENT with request code 0 replaces the earlier PendingIntent so the extras
        // are current.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),channel_id)
                .setVibrate(new long[] { 0, 100 })
                .setPriority(Notification.PRIORITY_MAX)
                .setLights(Color.BLUE,3000, 3000)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setSmallIcon(R.drawable.ic_launcher_s)
                .setStyle(inboxStyle)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentText(msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channel_id);
        }

        // The fixed tag and id 1 make each push replace the previous notification.
        notificationManager.notify(channel_id, 1, notificationBuilder.build());


    }
}
