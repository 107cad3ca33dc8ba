package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.RadialMenu;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import org.junit.Test;

import java.util.Calendar;

import tour.Screens;
import util.PreferenceHelper;

/** The Retro main screen, its clock page and the USB/SD player it loads, against a stand-in Retro speaker. */
public class RetroScreensTest extends ScreenTest {
    private RetroMainFragment open() {
        return open(MonsterBleDeviceConfigType.Retro, new RetroMainFragment());
    }

    @Test
    public void clockPageSyncsThePhoneTimeAndShowsTheSpeakersAlarms() throws Exception {
        RetroMainFragment retro = open();
        Screens.save(main, "retro-main");
        Calendar now = Calendar.getInstance();
        byte[] clock = record(MonsterGattServiceAttr.clock_set);
        assertEquals(now.get(Calendar.MINUTE), clock[1]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[2]);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), clock[3] & 0x7F);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[4] & 0x0F);
        assertEquals(now.get(Calendar.YEAR) - 2000, clock[5]);
        speaker.press(MonsterGattServiceAttr.alarmclock_set, 0x80, 0, 0, 6, 45, 0);
        Screens.idle(500);
        RetroClockFragment page = child(retro, RetroClockFragment.class);
        assertEquals("06:45", ((TextView) view(page, R.id.txtAlarm1Time)).getText().toString());
        assertTrue(((SwitchCompat) view(page, R.id.switchAlarm1)).isChecked());
        assertFalse(((SwitchCompat) view(page, R.id.switchAlarm2)).isChecked());
    }

    @Test
    public void usbFromTheSourcePopupSelectsTheSpeakersUsbPlayerAndItsMenuPlays() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnSource);
        popupRow(R.id.txtUSBPlayer);
        assertEquals(8, speaker.source);
        PAPlayerFragment player = child(retro, PAPlayerFragment.class);
        assertTrue(player.isVisible());
        touch(view(player, R.id.radialMenu), 0.5f, 0.5f); // the centre: play
        assertTrue(speaker.playing);
        touch(view(player, R.id.radialMenu), 0.5f, 0.95f); // the bottom sector: stop
        assertFalse(speaker.playing);
    }

    @Test
    public void fmFromTheSourcePopupTunesTheSpeakerAndShowsTheRadio() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnSource);
        popupRow(R.id.txtFM);
        assertEquals(4, speaker.source);
        assertTrue(child(retro, FMAMFragment.class).isVisible());
        main.onBackPressed();
        Screens.idle(500);
        assertTrue(child(retro, RetroClockFragment.class).isVisible());
    }

    @Test
    public void groupButtonLeavesForTheDashboardsGroupPage() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnGroup);
        assertEquals(0, PreferenceHelper.get(main, "tabMainShowFragmentIndex", -1));
        assertFalse(main.getSupportFragmentManager().getFragments().contains(retro));
    }
}
