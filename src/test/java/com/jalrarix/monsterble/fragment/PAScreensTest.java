/*
 * Opens PAMainFragment for a PA speaker through ScreenTest.open and checks the mode popup, the
 * light page and the PAEQSourceFragment mixer. Touches are given as fractions of a view's width
 * and height. What reached the speaker is read back with record(attr). Reports from the speaker
 * come through speaker.press, followed by an idle so the views can update.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.SliderPA;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import org.junit.Test;

import tour.Screens;

/** The PA main screen and its mixer page (nine SliderPA), against a stand-in PA speaker. */
public class PAScreensTest extends ScreenTest {
    private PAMainFragment open() {
        return open(MonsterBleDeviceConfigType.PA, new PAMainFragment());
    }

    @Test
    public void modePopupAuxAndLightButtonSwitchPages() throws Exception {
        PAMainFragment pa = open();
        Screens.save(main, "pa-main");
        click(pa, R.id.btnLight);
        assertTrue(child(pa, TBLightFragment.class).isVisible());
        click(pa, R.id.btnMode);
        popupRow(R.id.txtAuxin);
        assertEquals(2, speaker.source);
        assertTrue(child(pa, PAEQSourceFragment.class).isVisible());
    }

    @Test
    public void mixerSlidersReachTheSpeakerAndShowItsLevels() {
        PAEQSourceFragment mixer = child(open(), PAEQSourceFragment.class);
        SliderPA mic2 = view(mixer, R.id.sliderVolumeMicInput2);
        // Sweeps the right fifth of the slider in steps of 0.005. No position may give more than
        // 32, and the sweep ends on exactly 32.
        for (float x = 0.80f; x <= 1f; x += 0.005f) { // near the right end the slider once gave 33
            touch(mic2, x, 0.5f);
            assertTrue(mic2.getProgress() <= 32);
        }
        assertEquals(32, mic2.getProgress());
        // Mic input 2 is byte 4 of the volume record, and the master level is byte 0.
        assertEquals(32, record(MonsterGattServiceAttr.volume)[4]);
        touch(view(mixer, R.id.sliderVolumeMaster), 0.99f, 0.5f);
        assertEquals(32, record(MonsterGattServiceAttr.volume)[0]);
        Screens.idle(2500);
        // The report follows the record's byte order: 20 for master at byte 0, 5 for mic input 1
        // at byte 1, 7 for aux at byte 3, 8 for mic input 2 at byte 4 and 10 for media at byte 6.
        // Each slider must follow its own byte.
        speaker.press(MonsterGattServiceAttr.volume, 20, 5, 6, 7, 8, 9, 10, 0, 0);
        Screens.idle(500);
        assertEquals(20, ((SliderPA) view(mixer, R.id.sliderVolumeMaster)).getProgress());
        assertEquals(5, ((SliderPA) view(mixer, R.id.sliderVolumeMicInput1)).getProgress());
        assertEquals(7, ((SliderPA) view(mixer, R.id.sliderVolumeAux)).getProgress());
        assertEquals(8, mic2.getProgress());
        assertEquals(10, ((SliderPA) view(mixer, R.id.sliderVolumeMedia)).getProgress());
    }

    @Test
    public void toneSlidersKeepTheOtherNibble() {
        PAEQSourceFragment mixer = child(open(), PAEQSourceFragment.class);
        // 0x47 in byte 6 splits into a high nibble of 4 for treble and a low nibble of 7 for bass.
        speaker.press(MonsterGattServiceAttr.eq_set, 1, 0, 0, 0, 0, 0, 0x47);
        Screens.idle(500);
        assertEquals(4, ((SliderPA) view(mixer, R.id.sliderVolumeTreble)).getProgress());
        assertEquals(7, ((SliderPA) view(mixer, R.id.sliderVolumeBass)).getProgress());
        // Pushing bass to the right end changes only the low nibble: 0x4D keeps treble at 4 and
        // sets bass to 13. Byte 0 keeps the preset 1 that the speaker reported.
        touch(view(mixer, R.id.sliderVolumeBass), 0.99f, 0.5f);
        assertEquals(0x4D, record(MonsterGattServiceAttr.eq_set)[6]);
        assertEquals(1, record(MonsterGattServiceAttr.eq_set)[0]);
    }
}
