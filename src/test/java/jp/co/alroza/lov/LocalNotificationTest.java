/*
 * Runs the LocalNotification plugin under Robolectric the way the Unity scripts call it. Each test
 * launches UnityPlayerActivity, then calls Send, SendAtDateTime or Cancel. It then either reads
 * the alarms scheduled on the shadow AlarmManager or fires one and checks the Notification that
 * results. The fire helper is the only path from a scheduled alarm to a shown notification.
 */
package jp.co.alroza.lov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.alroza.scramblejavaplugin.UnityPlayerActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The Unity scripts' part: the app is launched, then LocalNotification is called as the scripts
 * call it, and the alarms it sets are fired.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * JUnit creates a new test instance for each test method, so no plugin state carries from one
     * test into the next.
     */
    private final LocalNotification plugin = new LocalNotification();
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void launchApp() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the plugin is called
        // while the app is running, as it is when Unity scripts call it.
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        // This is a shadow of the AlarmManager the plugin schedules on. Tests read or fire its
        // alarms instead of waiting for real time.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private Notification fire(ScheduledAlarm alarm, int key) {
        alarms.fireAlarm(alarm);
        // Firing the alarm only sends its PendingIntent; the code receiving it runs on the main
        // looper. Draining the looper first makes the notification exist before it is read;
        // without it the lookup can come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        // The key is the notification id that was passed to Send. The result is null when nothing
        // was posted under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(key);
    }

    @Test
    public void sendSetsAnAlarmWaitHoursAhead() {
        long now = System.currentTimeMillis();
        plugin.Send("Title", "Message", 3, 7);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Three hours is 3 × 3,600,000 = 10,800,000 ms past now. The 5 s tolerance covers the
        // clock moving between reading now and the plugin reading it.
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 3 * 3600_000L)) < 5000);
    }

    @Test
    public void sendAtDateTimeSetsAnAlarmAtThatTimeAndIgnoresAPassedOne() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 40);
        // SendAtDateTime takes only whole seconds, so the milliseconds are zeroed to let the
        // trigger time match exactly.
        at.set(Calendar.MILLISECOND, 0);
        // Calendar months count from 0, so January is 0 and is passed as 1. The test expects the
        // plugin to take months 1 to 12.
        plugin.SendAtDateTime("Title", "Message", 4, at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1,
                at.get(Calendar.DATE), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        plugin.SendAtDateTime("Title", "Message", 5, passed.get(Calendar.YEAR), passed.get(Calendar.MONTH) + 1,
                passed.get(Calendar.DATE), passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), passed.get(Calendar.SECOND));
        // A time one minute in the past must not be scheduled, so only the alarm 40 days ahead
        // remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelRemovesOnlyTheAlarmOfItsKey() {
        plugin.Send("First", "Message", 1, 1);
        plugin.Send("Second", "Message", 1, 2);
        plugin.Cancel(1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The remaining alarm's request code is 2, the key of the second Send. The test thereby
        // expects keys to be request codes, with Cancel(1) removing only key 1.
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void firedAlarmShowsTheNotificationThatOpensTheApp() {
        plugin.Send("Title", "A long message", 1, 7);
        Notification notification = fire(alarms.peekNextScheduledAlarm(), 7);
        System.out.println("Notification 7 shown: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Title", notification.tickerText.toString());
        assertEquals("A long message", notification.extras.getString(Notification.EXTRA_TEXT));
        // The big-text style must carry the whole message, so a long text can be expanded rather
        // than cut off.
        assertEquals("A long message", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(app.getApplicationInfo().icon, notification.icon);
        assertNotNull(notification.getLargeIcon());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivity());
        // Masking keeps only the one-shot bit, so any other flags the plugin sets do not affect
        // the check.
        assertEquals(PendingIntent.FLAG_ONE_SHOT, tap.getFlags() & PendingIntent.FLAG_ONE_SHOT);
        assertEquals(UnityPlayerActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void twoNotificationsShownAtOnceEachOpenTheAppOnTheirTap() throws Exception {
        plugin.Send("First", "Message", 1, 1);
        Notification first = fire(alarms.peekNextScheduledAlarm(), 1);
        plugin.Send("Second", "Message", 1, 2);
        Notification second = fire(alarms.peekNextScheduledAlarm(), 2);

        first.contentIntent.send();
        second.contentIntent.send();
        // Each call removes one started activity from the queue. Two non-null results mean both
        // taps opened the app, not just the later one.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSecondNotificationWithTheSameKeyReplacesTheFirst() {
        plugin.Send("First", "Message", 1, 9);
        fire(alarms.peekNextScheduledAlarm(), 9);
        plugin.Send("Second", "Message", 1, 9);
        Notification shown = fire(alarms.peekNextScheduledAlarm(), 9);

        // Both posts used id 9, so the second replaced the first and only one notification
        // remains.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("Second", shown.extras.getString(Notification.EXTRA_TITLE));
    }
}
