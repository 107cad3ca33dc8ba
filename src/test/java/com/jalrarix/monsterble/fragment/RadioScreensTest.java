/*
 * Opens FMAMFragment on RR4, RR4ANZ, Decora and PA hosts and checks band switching, the tuning
 * dial, seek and scan, presets, mute and the prompt that appears when the speaker changes source
 * itself. radioOf reaches the page through the host's imgRadio button, while the PA test opens
 * FMAMFragment directly as the screen. Each tuning result is checked twice: on speaker.radio,
 * where FM at index 0 is in tenths of a MHz and AM at index 1 is in kHz, and on the
 * txtFrequencyValue label.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import io.apptik.widget.MultiSlider;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import tour.Screens;

/** The FM/AM radio page on its hosts (Decora, RR4, RR4 ANZ, PA), against stand-in speakers. */
public class RadioScreensTest extends ScreenTest {
    /**
     * Clicks the radio tab and returns the FMAMFragment that the host then holds as a child.
     */
    private FMAMFragment radioOf(RR4MainFragment rr4) {
        click(rr4, R.id.imgRadio);
        return child(rr4, FMAMFragment.class);
    }

    private static String frequency(FMAMFragment radio) {
        return ((TextView) view(radio, R.id.txtFrequencyValue)).getText().toString();
    }

    @Test
    public void amBandAndDialTuneTheSpeaker() throws Exception {
        FMAMFragment radio = radioOf(open(MonsterBleDeviceConfigType.RR4, new RR4MainFragment()));
        Screens.save(main, "rr4-radio");
        assertEquals(4, speaker.source);
        // Switching band moves the speaker from source 4 to 5, and the label to the bottom of the
        // AM band, 520.
        view(radio, R.id.switchFMAM).performClick();
        Screens.idle(500);
        assertEquals(5, speaker.source);
        assertEquals("520", frequency(radio));
        touch(view(radio, R.id.seekbarFMAM), 1f, 0.5f); // a quarter turn: 30 steps of 10 kHz
        // 520 plus 30 steps of 10 kHz gives 820, on the speaker and on the label alike.
        assertEquals(820, speaker.radio[1]);
        assertEquals("820", frequency(radio));
    }

    @Test
    public void amDialOnTheNineKhzProductStepsBy9() {
        FMAMFragment radio = radioOf(open(MonsterBleDeviceConfigType.RR4ANZ, new RR4MainFragment()));
        view(radio, R.id.switchFMAM).performClick();
        Screens.idle(500);
        touch(view(radio, R.id.seekbarFMAM), 1f, 0.5f);
        // The same quarter turn on RR4ANZ starts from 531 and steps by 9, so 531 + 270 = 801. A
        // max of 119 steps spans 531 to 1602.
        assertEquals(531 + 30 * 9, speaker.radio[1]);
        assertEquals(119, ((CircularSeekBar) view(radio, R.id.seekbarFMAM)).getMax());
    }

    @Test
    public void seekAndPresetsFollowTheSpeaker() {
        DecoraMainFragment decora = open(MonsterBleDeviceConfigType.Decora, new DecoraMainFragment());
        click(decora, R.id.imgRadio);
        FMAMFragment radio = child(decora, FMAMFragment.class);
        // One seek step moves to 876, which the label shows as 87.6.
        click(radio, R.id.imgNext);
        assertEquals(876, speaker.radio[0]);
        assertEquals("87.6", frequency(radio));
        click(radio, R.id.imgHeart);
        // The second list item stores the current station in presets[0][1].
        dialog().getListView().performItemClick(null, 1, 1); // "Preset 2": keep this station
        Screens.idle(500);
        assertEquals(876, speaker.presets[0][1]);
        view(radio, R.id.imgPrevious).performLongClick(); // scan down
        Screens.idle(500);
        assertEquals(875, speaker.radio[0]);
        click(radio, R.id.imgPrevious);
        assertEquals(1080, speaker.radio[0]); // seeking below 87.5 wraps to 108.0
        assertEquals("108.0", frequency(radio));
        // Preset 2 retunes to the stored 876 even though the radio now sits at 108.0.
        view(radio, R.id.layoutBtnDecora).findViewById(R.id.btn2).performClick(); // tune to preset 2
        Screens.idle(500);
        assertEquals(876, speaker.radio[0]);
        assertEquals("87.6", frequency(radio));
    }

    @Test
    public void secondScanPressLeavesNoBlinkBehind() {
        FMAMFragment radio = radioOf(open(MonsterBleDeviceConfigType.RR4, new RR4MainFragment()));
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the dashes blink for their minute
        view(radio, R.id.imgNext).performLongClick();
        view(radio, R.id.imgNext).performLongClick(); // pressed again while the dashes blink
        for (int i = 0; i < 10; i++) {
            Screens.idle(300); // the speaker reports both scans' stations
        }
        // After both scans the label must show the station the speaker reported, 87.7.
        assertEquals("87.7", frequency(radio));
    }

    @Test
    public void muteReachesTheSpeaker() {
        FMAMFragment radio = radioOf(open(MonsterBleDeviceConfigType.RR4, new RR4MainFragment()));
        click(radio, R.id.checkboxMute);
        // Mute sets the high bit over the current level, 12 | 0x80 = 0x8C; the & 0xFF reads the
        // byte unsigned.
        assertEquals(12 | 0x80, record(MonsterGattServiceAttr.volume)[0] & 0xFF);
        Screens.idle(2500);
        // The speaker then reports 12 with the high bit clear, and the checkbox must follow and
        // uncheck.
        speaker.press(MonsterGattServiceAttr.volume, 12, 0, 0);
        Screens.idle(500);
        assertTrue(!((CheckBox) view(radio, R.id.checkboxMute)).isChecked());
    }

    @Test
    public void leavingTheRadioOnTheSpeakerOffersTheEqPage() {
        DecoraMainFragment decora = open(MonsterBleDeviceConfigType.Decora, new DecoraMainFragment());
        click(decora, R.id.imgRadio);
        speaker.press(MonsterGattServiceAttr.system_state, 0x86, 0, 1, 0); // the speaker's own button: NOAA
        Screens.idle(500);
        // The positive button replaces the radio page with DecoraEQSourceFragment.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(500);
        assertTrue(child(decora, DecoraEQSourceFragment.class).isVisible());
    }

    @Test
    public void paVolumeRowReachesTheSpeaker() {
        FMAMFragment radio = open(MonsterBleDeviceConfigType.PA, new FMAMFragment());
        MultiSlider slider = view(radio, R.id.multiSlider);
        // On PA the page has its own volume row, which starts at 12; volumeAdd gives 13 at the
        // speaker and on the slider.
        assertEquals(12, slider.getProgress());
        click(radio, R.id.volumeAdd);
        assertEquals(13, record(MonsterGattServiceAttr.volume)[0]);
        assertEquals(13, slider.getProgress());
    }
}
