/*
 * Opens RR4MainFragment for RR4, RRx and RR270 speakers and checks its EQ page, volume, NOAA page,
 * settings menu and lighting tab. Each test either acts through clicks and touches and reads what
 * was sent with record(attr), or makes the speaker report with speaker.press and idles before
 * checking the views. GroupFragment.pairMode is static and shared by every test, so resetPairMode
 * puts it back to 1 after each one.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.PowerSwitchView;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import io.apptik.widget.MultiSlider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tour.Screens;

/** The RR4-family main screen (and the RR270 layout), its EQ and NOAA pages, against stand-in speakers of each model. */
public class RR4ScreensTest extends ScreenTest {
    private RR4MainFragment open(MonsterBleDeviceConfigType model) {
        return open(model, new RR4MainFragment());
    }

    /**
     * Because pairMode is static, a test that sets it to 2 would otherwise change how later tests
     * handle volume.
     */
    @After
    public void resetPairMode() {
        GroupFragment.pairMode = 1;
    }

    @Test
    public void eqPresetAndBassReachTheSpeakerAndItsToneMovesTheSliders() throws Exception {
        RR4MainFragment rr4 = open(MonsterBleDeviceConfigType.RR4);
        Screens.save(main, "rr4-main");
        RR4EQSourceFragment eq = child(rr4, RR4EQSourceFragment.class);
        // 0x9C gives treble 9 from the high nibble and bass 12 from the low nibble, and preset
        // byte 2 selects btnEQ2.
        speaker.press(MonsterGattServiceAttr.eq_set, 2, 0, 0, 0, 0, 0, 0x9C);
        Screens.idle(500);
        assertTrue(view(eq, R.id.btnEQ2).isSelected());
        assertEquals(9, ((MultiSlider) view(eq, R.id.multiSliderTreble)).getProgress());
        assertEquals(12, ((MultiSlider) view(eq, R.id.multiSliderBass)).getProgress());
        click(eq, R.id.bassAdd);
        // bassAdd raises only the low nibble, from 12 to 13. The & 0xFF reads the byte unsigned,
        // because 0x9D is negative as a Java byte.
        assertEquals(0x9D, record(MonsterGattServiceAttr.eq_set)[6] & 0xFF);
        click(eq, R.id.btnEQ3);
        // Switching to preset 3 must keep the tone byte that was just set.
        assertEquals(3, record(MonsterGattServiceAttr.eq_set)[0]);
        assertEquals(0x9D, record(MonsterGattServiceAttr.eq_set)[6] & 0xFF);
    }

    @Test
    public void fifthPresetTogglesToDefaultOnRrx() {
        RR4MainFragment rrx = open(MonsterBleDeviceConfigType.RRx);
        RR4EQSourceFragment eq = child(rrx, RR4EQSourceFragment.class);
        // On RRx, pressing the fifth preset again, after an idle, sends 6 instead of 5 and
        // relabels the button Default.
        click(eq, R.id.btnEQ5);
        assertEquals(5, record(MonsterGattServiceAttr.eq_set)[0]);
        Screens.idle(500);
        click(eq, R.id.btnEQ5);
        assertEquals(6, record(MonsterGattServiceAttr.eq_set)[0]);
        assertEquals("Default", ((Button) view(eq, R.id.btnEQ5)).getText().toString());
    }

    @Test
    public void volumeInPairModeIsLeftToTheMaster() {
        // As a non-master in pair mode 2, volumeAdd still records 12, where the master in the next
        // test moves from 12. The screen is also removed from the fragment manager.
        master = false;
        GroupFragment.pairMode = 2;
        RR4MainFragment rr4 = open(MonsterBleDeviceConfigType.RR4);
        click(rr4, R.id.volumeAdd);
        assertEquals(12, record(MonsterGattServiceAttr.volume)[0]);
        assertFalse(main.getSupportFragmentManager().getFragments().contains(rr4));
    }

    @Test
    public void masterVolumeReachesTheSpeaker() {
        GroupFragment.pairMode = 2;
        RR4MainFragment rr4 = open(MonsterBleDeviceConfigType.RR4);
        // As master the press takes effect: 12 minus one gives 11, both at the speaker and on the
        // slider.
        click(rr4, R.id.volumeSub);
        assertEquals(11, record(MonsterGattServiceAttr.volume)[0]);
        assertEquals(11, ((MultiSlider) view(rr4, R.id.multiSlider)).getProgress());
    }

    @Test
    public void noaaFromTheSourcePopupThenChannelAndEnableSwitch() {
        RR4MainFragment rr4 = open(MonsterBleDeviceConfigType.RR4);
        click(rr4, R.id.imgSource);
        // Choosing NOAA must set source 6 and radio[2] to 1.
        popupRow(R.id.txtNOAA);
        assertEquals(6, speaker.source);
        assertEquals(1, speaker.radio[2]);
        NOAAFragment noaa = child(rr4, NOAAFragment.class);
        assertTrue(noaa.isVisible());
        ListView channels = view(noaa, R.id.listView);
        // Clicking the row at position 2 tunes channel 3, which is the position plus one.
        channels.performItemClick(channels.getChildAt(2), 2, 2);
        Screens.idle(500);
        assertEquals(3, speaker.radio[2]);
        // The enable switch sets the high bit and keeps the channel, 0x80 | 3 = 0x83; the switch
        // then reads unchecked and the channel row stays selected.
        view(noaa, R.id.switchEnable).performClick();
        Screens.idle(500);
        assertEquals(0x83, speaker.radio[2]);
        assertFalse(((SwitchCompat) view(noaa, R.id.switchEnable)).isChecked());
        assertTrue(channels.getChildAt(2).findViewById(R.id.txtChannel).isSelected());
    }

    @Test
    public void noaaPageOffersTheEqPageWhenTheSpeakerLeavesNoaa() {
        RR4MainFragment rr4 = open(MonsterBleDeviceConfigType.RR4);
        click(rr4, R.id.imgSource);
        popupRow(R.id.txtNOAA);
        // A state report followed by the speaker's own source change brings up a dialog, and its
        // positive button swaps the NOAA page for the EQ page.
        speaker.press(MonsterGattServiceAttr.system_state, 0x82, 2, 0, 0);
        speaker.press(MonsterGattServiceAttr.system_state, 0x84, 0x03, 0xF7, 0); // the speaker's own button: FM
        Screens.idle(500);
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(500);
        assertTrue(child(rr4, RR4EQSourceFragment.class).isVisible());
    }

    @Test
    public void rr270SettingsMenuHidesUngroup() throws Exception {
        RR4MainFragment rr270 = open(MonsterBleDeviceConfigType.RR270);
        Screens.save(main, "rr270-main");
        click(rr270, R.id.toolbarSettings);
        // The menu rows are read from the latest PopupWindow that Robolectric recorded for the
        // application.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.txtUngroup).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtAddSpeakers).getVisibility());
    }

    @Test
    public void lightingTabPowerSwitchDimsTheWhiteOnlyLight() {
        RR4MainFragment rr4 = open(MonsterBleDeviceConfigType.RR4);
        click(rr4, R.id.imgLighting);
        TBLightFragment light = child(rr4, TBLightFragment.class);
        assertTrue(light.isVisible());
        // The colour picker is hidden for this light, so the power switch is what drives it.
        assertEquals(View.INVISIBLE, view(light, R.id.colorPickerView).getVisibility());
        PowerSwitchView power = view(light, R.id.powerSwitchView);
        assertTrue(power.isOn()); // the speaker's light is cycling at brightness 0
        touch(power, 0.5f, 0.5f);
        touch(power, 0.5f, 0.5f); // on: full white
        // Bytes 0 and 6 carry the brightness, 100 when on and 0 when off, while bytes 4 and 5 stay
        // at 2 and 9.
        assertArrayEquals(new byte[] {100, 0, 0, 0, 2, 9, 100}, record(MonsterGattServiceAttr.light_set));
        touch(power, 0.5f, 0.5f); // off: white at brightness 0
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 9, 0}, record(MonsterGattServiceAttr.light_set));
    }
}
