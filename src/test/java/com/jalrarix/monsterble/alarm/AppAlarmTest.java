/*
 * Exercises the phone-side app alarms of a Decora speaker through the Decora pages. It checks the
 * rows stored through Alarm and what the shadow AlarmManager has scheduled. open() sets the clock
 * to Friday 06:00 after the page opens, so every expected trigger time is counted from that
 * instant. setAppAlarm3 works the real clock-page row and editor, and appAlarm reads the stored
 * row back by its label. ring moves the clock to a scheduled alarm and fires it, after which
 * speaker.ringing shows what reached the speaker.
 */
package com.jalrarix.monsterble.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.DecoraAlarmFragment;
import com.jalrarix.monsterble.fragment.DecoraClockFragment;
import com.jalrarix.monsterble.fragment.DecoraMainFragment;
import com.jalrarix.monsterble.fragment.DecoraTestAlarmFragment;
import com.jalrarix.monsterble.fragment.ScreenTest;
import com.ti.ble.model.MonsterBleDeviceConfigType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;
import tour.Screens;

/**
 * The phone-side "App Alarms" of a Decora speaker, driven through the Decora pages of MonsterMainActivity with a
 * stand-in Decora speaker connected and selected (ScreenTest); the phone's clock stands at Friday 06:00.
 */
@Config(instrumentedPackages = "helper") // AlarmManagerHelper then reads the test's clock (SystemClock)
public class AppAlarmTest extends ScreenTest {
    /**
     * This is set by open, so it is null until a page has been opened.
     */
    private ShadowAlarmManager alarmManager;

    private <T extends SupportFragment> T open(T page) {
        T opened = open(MonsterBleDeviceConfigType.Decora, page);
        // The clock is set after the page has opened, so only actions taken afterwards are timed
        // from Friday 06:00.
        SystemClock.setCurrentTimeMillis(at(2026, Calendar.DECEMBER, 18, 6, 0));
        alarmManager = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        return opened;
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() drops seconds and milliseconds, so the result falls exactly on the minute and
        // can be compared with triggerAtTime by equality. The month is the zero-based Calendar
        // constant.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** The row of app alarm n (3..6) in the clock page's list. */
    private View appAlarmRow(int n) {
        DecoraMainFragment decora = (DecoraMainFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DecoraMainFragment.class.getName());
        ListView list = view(child(decora, DecoraClockFragment.class), R.id.listView);
        // The ListView has no children until it is measured and laid out; a 720x1280 pass creates
        // the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Rows start at app alarm 3, so the child index is n - 3: alarm 3 is child 0 and alarm 6
        // is child 3. An index past the laid-out rows gives null.
        return list.getChildAt(n - 3);
    }

    private Alarm appAlarm(int n) {
        // The label is built from decora_app_alarm_label with n. Exactly one match is required, so
        // a duplicate or missing row fails here.
        List<Alarm> found = Alarm.getAlarms(main.getContentResolver(), "label=?",
                new String[] {main.getString(R.string.decora_app_alarm_label, n)});
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** On the clock page: switch App Alarm 3 on, open its editor, pick hh:mm, the repeat and the sound; save. */
    private void setAppAlarm3(int hour, int minute, int repeatId, int soundId) {
        open(new DecoraMainFragment());
        // The switch is turned on before editing, so the saved alarm is enabled. appAlarmRow
        // re-measures and fetches the row again for the arrow click.
        appAlarmRow(3).findViewById(R.id.switchAlarm).performClick();
        appAlarmRow(3).findViewById(R.id.layoutArrow).performClick();
        Screens.idle(500);
        // The editor is looked up with its class name as the fragment tag; the 500 ms idle before
        // this lets its transaction commit.
        View editor = main.getSupportFragmentManager().findFragmentByTag(DecoraAlarmFragment.class.getName()).getView();
        ((NumberPicker) editor.findViewById(R.id.picker_hour)).setValue(hour);
        ((NumberPicker) editor.findViewById(R.id.picker_minute)).setValue(minute);
        editor.findViewById(repeatId).performClick();
        editor.findViewById(soundId).performClick();
        editor.findViewById(R.id.btnSaveAlarm).performClick();
        Screens.idle(500);
    }

    /** The time comes: the clock moves on to the alarm's time and AlarmManager sends its PendingIntent. */
    private void ring(ScheduledAlarm due) throws Exception {
        // The clock moves first, so code run by the fired intent sees the due time as now and
        // counts the next repeat from there.
        SystemClock.setCurrentTimeMillis(due.triggerAtTime);
        alarmManager.fireAlarm(due);
        Screens.idle(500);
    }

    @Test
    public void appAlarm3IsStoredAndScheduledForItsTimeAndRepeat() {
        // Weekend at 07:30 from Friday 06:00: Friday is not in the set, so exactly one alarm is
        // scheduled, for Saturday 07:30, the next day.
        setAppAlarm3(7, 30, R.id.txtRepeatWeekend, R.id.txtSound1);
        Alarm alarm = appAlarm(3);
        assertTrue(alarm.enabled);
        assertEquals(7, alarm.hour);
        assertEquals(30, alarm.minutes);
        // Both weekend days must be set and Monday must not, which tells the weekend choice apart
        // from every-day and workday.
        assertTrue(alarm.daysOfWeek.isSet(Calendar.SATURDAY) && alarm.daysOfWeek.isSet(Calendar.SUNDAY));
        assertFalse(alarm.daysOfWeek.isSet(Calendar.MONDAY));
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(at(2026, Calendar.DECEMBER, 19, 7, 30), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void dueOneTimeAlarmRingsOnTheSpeakerAndTurnsOff() throws Exception {
        setAppAlarm3(6, 45, R.id.txtRepeatOnce, R.id.txtSound2);
        // Once at 06:45, seen from 06:00, is still ahead today, so the trigger is the same day's
        // 06:45.
        ScheduledAlarm due = alarmManager.peekNextScheduledAlarm();
        assertEquals(at(2026, Calendar.DECEMBER, 18, 6, 45), due.triggerAtTime);
        ring(due);
        // The alarm is number 3 and was saved with txtSound2, giving {3, 2}; the workday test with
        // txtSound1 gives {3, 1}.
        assertArrayEquals(new int[] {3, 2}, speaker.ringing);
        // After ringing, a one-time alarm is disabled, leaves nothing scheduled and unchecks its
        // row switch.
        assertFalse(appAlarm(3).enabled);
        assertNull(alarmManager.peekNextScheduledAlarm());
        assertFalse(((CompoundButton) appAlarmRow(3).findViewById(R.id.switchAlarm)).isChecked());
    }

    @Test
    public void dueWorkdayAlarmIsScheduledForTheNextWorkday() throws Exception {
        setAppAlarm3(7, 0, R.id.txtRepeatWorkDay, R.id.txtSound1);
        ring(alarmManager.peekNextScheduledAlarm());
        assertArrayEquals(new int[] {3, 1}, speaker.ringing);
        assertTrue(appAlarm(3).enabled);
        // Workday at 07:00 rung on Friday: Saturday and Sunday are skipped, so the next trigger is
        // Monday 07:00, three days later.
        assertEquals(at(2026, Calendar.DECEMBER, 21, 7, 0), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void switchingAnAppAlarmOffCancelsIt() {
        setAppAlarm3(7, 30, R.id.txtRepeatEveryDay, R.id.txtSound1);
        assertNotNull(alarmManager.peekNextScheduledAlarm());
        // A second click on the same switch turns it off; the stored alarm becomes disabled and
        // its schedule is cancelled.
        appAlarmRow(3).findViewById(R.id.switchAlarm).performClick();
        assertFalse(appAlarm(3).enabled);
        assertNull(alarmManager.peekNextScheduledAlarm());
    }

    @Test
    public void tappingSound2PlaysItsPreview() {
        Uri sound2 = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/"
                + R.raw.alarm_sound_2);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound2);
        // MediaInfo(2000, 0) registers the source with a 2000 ms duration and no preparation
        // delay, so the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the test can require that the
        // tap made exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DecoraAlarmFragment editor = new DecoraAlarmFragment();
        // The editor is opened directly for alarm 3, not through the clock page.
        editor.setAlarmNumber(3);
        open(editor).getView().findViewById(R.id.txtSound2).performClick();
        assertEquals(1, players.size());
        assertEquals(source, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void testPageSetsItsAlarm() {
        View page = open(new DecoraTestAlarmFragment()).getView();
        TimePicker picker = page.findViewById(R.id.tpPicker);
        picker.setHour(21);
        picker.setMinute(5);
        page.findViewById(R.id.btnTest).performClick();
        // The test page stores its alarm under the label for number 10, outside the 3..6 app
        // alarms.
        Alarm alarm = appAlarm(10);
        assertTrue(alarm.enabled);
        assertEquals(21, alarm.hour);
        assertEquals(5, alarm.minutes);
        assertTrue(alarm.alert.toString().endsWith("/" + R.raw.alarm_sound_1));
        // 21:05 is later than Friday 06:00, so it is scheduled for the same day.
        assertEquals(at(2026, Calendar.DECEMBER, 18, 21, 5), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }
}
