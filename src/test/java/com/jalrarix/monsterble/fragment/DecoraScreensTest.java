/*
 * Checks the Decora main screen and its child pages. It opens DecoraMainFragment for a Decora
 * speaker and compares screen text, child visibility and the bytes recorded for each GATT
 * attribute. Actions go through click, popupRow and performItemClick. speaker.press sends
 * notifications the other way so the tests can check that the screen follows them.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import io.apptik.widget.MultiSlider;

import org.junit.Test;

import java.util.Calendar;

import tour.Screens;

/** The Decora main screen (tabs, source popup, master volume) and its EQ page, against a stand-in Decora speaker. */
public class DecoraScreensTest extends ScreenTest {
    private DecoraMainFragment open() {
        return open(MonsterBleDeviceConfigType.Decora, new DecoraMainFragment());
    }

    @Test
    public void radioTabTunesTheSpeakerToFm() throws Exception {
        DecoraMainFragment decora = open();
        Screens.save(main, "decora-main");
        click(decora, R.id.imgRadio);
        // The radio tab changes the toolbar title, shows FMAMFragment and sets source 4, with the
        // frequency reading 87.5.
        assertEquals(main.getString(R.string.decora_toolbar_title_radio), ((TextView) view(decora, R.id.toolbarTxtMode)).getText().toString());
        assertTrue(child(decora, FMAMFragment.class).isVisible());
        assertEquals(4, speaker.source);
        assertEquals("87.5", ((TextView) view(child(decora, FMAMFragment.class), R.id.txtFrequencyValue)).getText().toString());
    }

    @Test
    public void bluetoothFromTheSourcePopupPlaysAndShowsTheEqTab() {
        DecoraMainFragment decora = open();
        click(decora, R.id.imgRadio);
        // The popup is reached from the radio page, so Bluetooth is a real change of source:
        // afterwards source is 1, the speaker plays and the EQ tab is selected.
        click(decora, R.id.imgSource);
        popupRow(R.id.txtBluetooth);
        assertTrue(speaker.playing);
        assertEquals(1, speaker.source);
        assertTrue(child(decora, DecoraEQSourceFragment.class).isVisible());
        assertTrue(view(decora, R.id.imgEQ).isSelected());
    }

    @Test
    public void volumeStepsReachTheSpeakerAndItsReportMovesTheSlider() {
        DecoraMainFragment decora = open();
        MultiSlider slider = view(decora, R.id.multiSlider);
        // The slider starts at 12, so one + writes 13 as byte 0 of the volume value.
        assertEquals(12, slider.getProgress());
        click(decora, R.id.volumeAdd);
        assertEquals(13, record(MonsterGattServiceAttr.volume)[0]);
        Screens.idle(2500); // the app keeps its own value for 2 s after a write
        // After the wait, a reported volume of 20 shows on the slider.
        speaker.press(MonsterGattServiceAttr.volume, 20, 0, 0);
        Screens.idle(500);
        assertEquals(20, slider.getProgress());
    }

    @Test
    public void eqPresetTapSetsThePresetAndTheSpeakersPresetIsHighlighted() {
        DecoraMainFragment decora = open();
        click(decora, R.id.imgEQ);
        DecoraEQSourceFragment eq = child(decora, DecoraEQSourceFragment.class);
        ListView list = view(eq, R.id.listView);
        // Clicking position 3 writes preset 3 as byte 0 of eq_set. The speaker's report of preset
        // 5 then moves the highlight from row 3 to row 5.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Screens.idle(500);
        assertEquals(3, record(MonsterGattServiceAttr.eq_set)[0]);
        speaker.press(MonsterGattServiceAttr.eq_set, 5, 0, 0, 0, 0, 0, 0);
        Screens.idle(500);
        assertTrue(list.getChildAt(5).findViewById(R.id.txtEQ).isSelected());
        assertFalse(list.getChildAt(3).findViewById(R.id.txtEQ).isSelected());
    }

    @Test
    public void clockSyncAndDeviceAlarmEditorReachTheSpeaker() {
        DecoraMainFragment decora = open();
        DecoraClockFragment clock = child(decora, DecoraClockFragment.class);
        click(clock, R.id.imgSync);
        Calendar now = Calendar.getInstance();
        // The clock value is compared field by field with the current time: byte 1 holds the
        // minute, byte 3 the hour with its top bit masked off, and byte 5 the year minus 2000.
        byte[] time = record(MonsterGattServiceAttr.clock_set);
        assertEquals(now.get(Calendar.MINUTE), time[1]);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), time[3] & 0x7F);
        assertEquals(now.get(Calendar.YEAR) - 2000, time[5]);
        view(clock, R.id.layoutAlarm1).findViewById(R.id.layoutArrow).performClick();
        Screens.idle(500);
        // The editor is the last fragment in the manager's list, the one the arrow click just
        // added.
        DecoraAlarmFragment editor = (DecoraAlarmFragment) main.getSupportFragmentManager().getFragments()
                .get(main.getSupportFragmentManager().getFragments().size() - 1);
        NumberPicker hour = view(editor, R.id.picker_hour);
        NumberPicker halfDay = view(editor, R.id.picker_half_day);
        hour.setValue(11);
        touch(hour, 0.5f, 0.9f); // a tap below the middle turns the wheel one step up
        frames();
        // Going from 11 to 12 crosses noon, so the half-day picker must turn to PM with it.
        assertEquals(12, hour.getValue());
        assertEquals("PM", halfDay.getDisplayedValues()[halfDay.getValue()]);
        ((NumberPicker) view(editor, R.id.picker_minute)).setValue(30);
        click(editor, R.id.txtSoundFM);
        click(editor, R.id.txtRepeatWorkDay);
        click(editor, R.id.btnSaveAlarm);
        // The saved alarm holds hour 12 in byte 3 and minute 30 in byte 4. The sound is in bits
        // 4..6 of byte 0 and the repeat in bits 6..7 of byte 5.
        byte[] alarms = record(MonsterGattServiceAttr.alarmclock_set);
        assertEquals(12, alarms[3]);
        assertEquals(30, alarms[4]);
        assertEquals(1, (alarms[0] >> 4) & 7); // FM
        assertEquals(1, (alarms[5] >> 6) & 3); // Monday-Friday
        // Saving returns to the clock page.
        assertTrue(clock.isVisible());
    }
}
