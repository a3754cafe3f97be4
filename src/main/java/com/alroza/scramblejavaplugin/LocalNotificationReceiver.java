/*
 * Turns a broadcast carrying TITLE, MESSAGE and UNIQUE_CODE extras into a status-bar notification.
 * onReceive reads the extras and builds a one-shot intent that opens the app's launch activity. It
 * looks up the app's icon through the package manager, then posts the finished notification under
 * the unique code.
 */
package com.alroza.scramblejavaplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiActivitya;

public class LocalNotificationReceiver extends BroadcastReceiver {
    static {
        GoogleApiActivitya.a();
    }

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");
        // A missing UNIQUE_CODE falls back to 0. The code is also the notification id, so two
        // broadcasts with the same code replace each other's notification rather than stacking.
        int uniqueCode = intent.getIntExtra("UNIQUE_CODE", 0);
        // Tapping opens the app's launch activity. FLAG_ONE_SHOT lets the intent fire only once.
        // The unique code as request code gives each notification its own intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, uniqueCode,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_ONE_SHOT);
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA loads the application info, whose icon field supplies both
            // notification icons below.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The app's launcher icon serves as both small and large notification icon
        int icon = applicationInfo.icon;
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(title);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // BigTextStyle lets a long message expand beyond the single collapsed line of content
        // text.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it, matching the one-shot
        // intent.
        builder.setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(uniqueCode, builder.build());
    }
}
