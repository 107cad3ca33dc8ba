/*
 * Opens RetroMainFragment for a Retro speaker and checks the clock page, the USB and SD player
 * (PAPlayerFragment) chosen from the four-button source popup, the FM page, and the group button.
 * Opening the screen already sends the phone's time, which the first test decodes byte by byte
 * from record(clock_set). The player's radial menu is driven by touches at fractions of its size,
 * at the centre and the top, bottom, left and right sectors. Source changes made on the speaker go
 * through speaker.press, and each is answered through the dialog that follows.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import io.apptik.widget.MultiSlider;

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
        // Minute is byte 1 and day is byte 2. Hour is the low seven bits of byte 3, month is
        // 1-based in the low nibble of byte 4, and year minus 2000 is byte 5.
        byte[] clock = record(MonsterGattServiceAttr.clock_set);
        assertEquals(now.get(Calendar.MINUTE), clock[1]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[2]);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), clock[3] & 0x7F);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[4] & 0x0F);
        assertEquals(now.get(Calendar.YEAR) - 2000, clock[5]);
        RetroClockFragment page = child(retro, RetroClockFragment.class);
        // The page shows the synced time as HH:mm in 24-hour form.
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                ((TextView) view(page, R.id.txtTime)).getText().toString());
        // The report sets alarm 1 to 6:45 with the first byte's high bit set. The page must show
        // 06:45, with alarm 1 on and alarm 2 off.
        speaker.press(MonsterGattServiceAttr.alarmclock_set, 0x80, 0, 0, 6, 45, 0);
        Screens.idle(500);
        assertEquals("06:45", ((TextView) view(page, R.id.txtAlarm1Time)).getText().toString());
        assertTrue(((SwitchCompat) view(page, R.id.switchAlarm1)).isChecked());
        assertFalse(((SwitchCompat) view(page, R.id.switchAlarm2)).isChecked());
    }

    @Test
    public void usbFromTheSourcePopupSelectsTheSpeakersUsbPlayerAndItsMenuPlays() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnSource);
        popupRow(R.id.txtUSBPlayer);
        // The USB player is source 8, and the SD player in the next test is source 9.
        assertEquals(8, speaker.source);
        PAPlayerFragment player = child(retro, PAPlayerFragment.class);
        assertTrue(player.isVisible());
        touch(view(player, R.id.radialMenu), 0.5f, 0.5f); // the centre: play
        assertTrue(speaker.playing);
        touch(view(player, R.id.radialMenu), 0.5f, 0.95f); // the bottom sector: stop
        assertFalse(speaker.playing);
    }

    @Test
    public void playerMenuStepsTracksAndItsVolumeReachesTheSpeaker() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnSource);
        popupRow(R.id.txtSDPlayer);
        assertEquals(9, speaker.source);
        PAPlayerFragment player = child(retro, PAPlayerFragment.class);
        View menu = view(player, R.id.radialMenu);
        touch(menu, 0.95f, 0.5f); // right: next
        touch(menu, 0.95f, 0.5f);
        touch(menu, 0.05f, 0.5f); // left: previous
        // Two steps forward and one back, a net step of one, leave the speaker on track 2.
        assertEquals(2, speaker.track);
        touch(menu, 0.5f, 0.05f); // top: sync
        // The top sector sends a UART command, which arrives at the speaker as the bytes 0x10, 4.
        assertArrayEquals(new byte[] {0x10, 4}, speaker.lastUart);
        click(player, R.id.volumeSub);
        // volumeSub lowers the level from 12 to 11, both at the speaker and on the player's
        // slider.
        assertEquals(11, record(MonsterGattServiceAttr.volume)[0]);
        assertEquals(11, ((MultiSlider) view(player, R.id.multiSlider)).getProgress());
    }

    @Test
    public void playerOffersTheClockWhenTheSpeakerLeavesItsPlayer() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnSource);
        popupRow(R.id.txtUSBPlayer);
        speaker.press(MonsterGattServiceAttr.system_state, 0x82, 1, 0, 0); // the speaker's own button: Bluetooth
        Screens.idle(500);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // cancel: back to its USB player
        Screens.idle(500);
        assertEquals(8, speaker.source);
        // A second source change from the speaker, accepted this time, replaces the player with
        // the clock page.
        speaker.press(MonsterGattServiceAttr.system_state, 0x82, 1, 0, 0);
        Screens.idle(500);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(500);
        assertTrue(child(retro, RetroClockFragment.class).isVisible());
    }

    @Test
    public void fmFromTheSourcePopupTunesTheSpeakerAndShowsTheRadio() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnSource);
        popupRow(R.id.txtFM);
        assertEquals(4, speaker.source);
        assertTrue(child(retro, FMAMFragment.class).isVisible());
        // Back from the radio returns to the clock page instead of leaving the Retro screen.
        main.onBackPressed();
        Screens.idle(500);
        assertTrue(child(retro, RetroClockFragment.class).isVisible());
    }

    @Test
    public void groupButtonLeavesForTheDashboardsGroupPage() {
        RetroMainFragment retro = open();
        click(retro, R.id.fourBtnGroup);
        // The group button stores 0 under tabMainShowFragmentIndex, and the Retro screen leaves
        // the fragment manager.
        assertEquals(0, PreferenceHelper.get(main, "tabMainShowFragmentIndex", -1));
        assertFalse(main.getSupportFragmentManager().getFragments().contains(retro));
    }
}
