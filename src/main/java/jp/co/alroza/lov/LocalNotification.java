/*
 * Schedules one-shot local notifications from Unity by registering AlarmManager broadcasts to
 * LocalNotificationReceiver that carry a title, message and key. Send fires a given number of
 * hours from now; SendAtDateTime fires at a local date and time, but first drops times that are
 * not in the future. Both build the intent through MakeIntent, which also refreshes the shared
 * activity and context fields from UnityPlayer. The PendingIntent's request code is primaryKey, so
 * a later call with the same key replaces the earlier alarm, and Cancel removes it.
 */
package jp.co.alroza.lov;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alroza.scramblejavaplugin.LocalNotificationReceiver;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * Schedules and cancels one-shot AlarmManager broadcasts to LocalNotificationReceiver, one alarm per
 * primaryKey, which is used as the PendingIntent request code.
 */
public class LocalNotification
{
    /**
     * Stays null until MakeIntent or Cancel reads UnityPlayer.currentActivity; the scheduling
     * methods need that call first.
     */
    private	Activity	m_activity;
    private	Context		m_context;

    // コンストラクタ
    public LocalNotification()
    {
        m_activity	= null;
        m_context	= null;
    }

    // 入力時間が既に過去の時間かを調べて返す
    private boolean IsTimePassed( int year, int month, int day, int hour, int minute, int seconds )
    {
        // 現在日時を取得
        Calendar NowDateTime = Calendar.getInstance();

        // テスト用:現在日時のログ出力
        Log.i( "Unity", "NowDateTime : " + NowDateTime );

        // 大きい単位（年）から比較
        if( year  < NowDateTime.get( Calendar.YEAR        ) ) { return true; }
        // Compares from the largest field down: smaller means past, larger means future, and equal
        // falls through to the next field.
        if( year != NowDateTime.get( Calendar.YEAR        ) ) { return false; }

        // The caller's month is 1-based while Calendar.MONTH is 0-based, so June arrives as 6 and
        // Calendar holds 5, plus 1 gives 6.
        if( month < NowDateTime.get( Calendar.MONTH ) + 1 ) { return true; }
        if( month != NowDateTime.get( Calendar.MONTH   ) + 1 ) { return false; }

        if( day   < NowDateTime.get( Calendar.DATE ) ) { return true; }
        if( day   != NowDateTime.get( Calendar.DATE ) ) { return false; }

        if( hour  < NowDateTime.get( Calendar.HOUR_OF_DAY ) ) { return true; }
        if( hour  != NowDateTime.get( Calendar.HOUR_OF_DAY ) ) { return false; }

        // Example: now 10:30, input hour 10 and minute 29, so the hours are equal and the minute
        // is smaller, which returns true.
        if( minute< NowDateTime.get( Calendar.MINUTE      ) ) { return true; }
        if( minute != NowDateTime.get( Calendar.MINUTE      ) ) { return false; }

        if( seconds< NowDateTime.get( Calendar.SECOND      ) ) { return true; }
        // Equal seconds also count as passed, so only a time at least one second ahead gets
        // scheduled.
        if( seconds<= NowDateTime.get( Calendar.SECOND      ) ) { return true; }

        // 判定出来なかった場合は入力時間が未来の時間に設定されたものとして過去ではないと判定する
        return false;
    }

    // Intentの作成
    private Intent	MakeIntent( String strTitle, String strMessage, int primaryKey )
    {
        m_activity	= UnityPlayer.currentActivity;
        m_context	= m_activity.getApplicationContext();

        // 文字列を格納して送信するIntent
        Intent	broadcastIntent	= new Intent( m_context, LocalNotificationReceiver.class );
        broadcastIntent	.putExtra( "TITLE",			strTitle );
        broadcastIntent	.putExtra( "MESSAGE",		strMessage );
        // Sent both as an extra and as the request code at the getBroadcast call.
        broadcastIntent	.putExtra( "UNIQUE_CODE",	primaryKey );
        return	broadcastIntent;
    }

    // Unity から呼ばれるメソッド : 通知の削除
    public void Cancel( int primaryKey )
    {
        Log.i( "Unity", "Cancel()" );

        m_activity	= UnityPlayer.currentActivity;
        m_context	= m_activity.getApplicationContext();

        // 文字列を格納して送信するIntent
        Intent	broadcastIntent	= new Intent( m_context, LocalNotificationReceiver.class );
        // Extras are not part of PendingIntent matching, so a bare intent to the same receiver
        // with the same request code finds the alarm Send registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( m_context, primaryKey, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        // AlarmManager : 指定時間ワンショットで通知
        AlarmManager am		= (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
        am.cancel( pendingIntent ); // プライマリキー単位で通知取り消し
    }

    // Unity から呼ばれるメソッド : 指定時間後にワンショット通知
    public void Send( String strTitle, String strMessage, int wait_hours, int primaryKey )
    {
        Log.i( "Unity", "Send()" );

        Intent	broadcastIntent	= MakeIntent( strTitle, strMessage, primaryKey );

	    // 現在時間に wait_hoursを加算
        Calendar calendar	= Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
        // Adding to HOUR_OF_DAY carries into the date, so 22:00 plus 5 hours becomes 03:00 the
        // next day.
        calendar.add( Calendar.HOUR_OF_DAY, wait_hours );

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this key, so the new title and
        // message replace the old ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( m_context, primaryKey, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager am	= (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        am.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent );
    }
    
    // Unity から呼ばれるメソッド : 指定日時にワンショットで通知
    public void SendAtDateTime( String strTitle, String strMessage, int primaryKey, int year, int month, int day, int hour, int minute, int seconds )
    {
        // 入力された日時が過去の時間かを判定して処理する
        if( IsTimePassed( year, month, day, hour, minute, seconds ) == true )
        {
            // 入力された日時が過去の日付のため無視する
            return;
        }

        // テスト用
        Log.i( "Unity", "Send() : " + year + "/" + month + "/" + day + "  " + hour + ":" + minute + ":" + seconds );

        Intent	broadcastIntent	= MakeIntent( strTitle, strMessage, primaryKey );


	    // 現在時間を設定
	    Calendar calendar	= Calendar.getInstance();
        // Fields not set below, such as milliseconds, keep the zero from the epoch, so the alarm
        // fires on a whole second.
        calendar.setTimeInMillis( 0 );  // 1970/01/01 00:00:00.000 を設定(いらない注意)

        // 取得した日時を設定
        calendar.set( Calendar.YEAR,         year    );
	    // Converts the caller's 1-based month back to Calendar's 0-based field.
	    calendar.set( Calendar.MONTH,        month-1 );
	    calendar.set( Calendar.DAY_OF_MONTH, day     );
	    calendar.set( Calendar.HOUR_OF_DAY,  hour    );
	    calendar.set( Calendar.MINUTE,       minute  );
	    calendar.set( Calendar.SECOND,       seconds );

        // m_context was set inside MakeIntent, which must run before this line.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( m_context, primaryKey, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager am	= (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
        am.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent );
    }

}
