/*
 * Tests the lighting page by what it writes to the speaker, comparing the bytes that record
 * returns for the light characteristic after each touch or click. lightingOfDecora reaches the
 * page through the Decora host's lighting button, and alone opens it on its own after clearing the
 * static RR4 layout flag. In those records byte 4 holds the timer hours, byte 5 the mode (1 while
 * cycling, 9 otherwise, or the flame mode) and byte 6 the brightness; the tests also save
 * screenshots along the way.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.ColorPickerView;
import com.jalrarix.monsterble.view.PowerSwitchView;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import io.apptik.widget.MultiSlider;

import org.junit.Test;

import tour.Screens;

/** The lighting page: on the Decora host, and hosted alone for a LUNA and a flame-model speaker. */
public class LightScreensTest extends ScreenTest {
    private TBLightFragment lightingOfDecora() {
        DecoraMainFragment decora = open(MonsterBleDeviceConfigType.Decora, new DecoraMainFragment());
        click(decora, R.id.imgLighting);
        return child(decora, TBLightFragment.class);
    }

    /** The page alone, as the hosts that are not RR4 show it (they clear the RR4 layout flag). */
    private TBLightFragment alone(MonsterBleDeviceConfigType model) {
        // The flag is static and survives between tests, so it is set explicitly before each lone
        // page opens.
        TBLightFragment.hostedByRr4Main = false;
        return open(model, new TBLightFragment());
    }

    private byte[] light() {
        return record(MonsterGattServiceAttr.light_set);
    }

    @Test
    public void colourWheelWhiteAndBrightnessSetTheSpeakersLight() throws Exception {
        TBLightFragment light = lightingOfDecora();
        Screens.save(main, "decora-lighting");
        ColorPickerView wheel = view(light, R.id.colorPickerView);
        MultiSlider brightness = view(light, R.id.multiSlider);
        // Touching the wheel while the light is off also raises the brightness to 50.
        touch(wheel, 0.5f, 0.95f); // a quarter turn from the white part
        int color = wheel.getPointColor();
        int level = brightness.getProgress();
        assertEquals(50, level); // raised from off to half as the wheel is touched
        // Each colour channel is scaled from 0..255 to 0..100 and then by the level, so red 255 at
        // level 50 gives 255*100/255=100, then 100*50/100=50.
        assertArrayEquals(new byte[] {0, (byte) (Color.red(color) * 100 / 255 * level / 100),
                (byte) (Color.green(color) * 100 / 255 * level / 100),
                (byte) (Color.blue(color) * 100 / 255 * level / 100), 2, 9, 50}, light());
        click(light, R.id.imgBrightnessAdd);
        // The brightness plus button takes it from 50 to 100.
        assertEquals(100, light()[6]);
        // A point on the rim at -4 degrees gives 100 in byte 0 and zeros in the three colour
        // bytes.
        touch(wheel, 0.5f + 0.45f * (float) Math.cos(Math.toRadians(-4)), 0.5f + 0.45f * (float) Math.sin(Math.toRadians(-4)));
        assertArrayEquals(new byte[] {100, 0, 0, 0, 2, 9, 100}, light());
    }

    @Test
    public void cycleColourSwitchStartsAndStopsCycling() {
        TBLightFragment light = lightingOfDecora();
        touch(view(light, R.id.colorPickerView), 0.5f, 0.95f);
        click(light, R.id.switchCycleColor);
        // The switch turns cycling on as mode 1 and keeps the brightness at 50.
        assertEquals(1, light()[5]);
        assertEquals(50, light()[6]);
        click(light, R.id.switchCycleColor);
        assertEquals(9, light()[5]);
    }

    @Test
    public void powerSwitchTurnsTheLightOffAndShowsTheSpeakerTurningItOn() {
        TBLightFragment light = lightingOfDecora();
        PowerSwitchView power = view(light, R.id.powerSwitchView);
        assertTrue(power.isOn());
        touch(power, 0.5f, 0.5f);
        // Power off writes a record of seven zero bytes.
        assertArrayEquals(new byte[7], light());
        Screens.idle(2500);
        // After the quiet period the speaker reports its own light state, a green of 100 at level
        // 80.
        speaker.press(MonsterGattServiceAttr.light_set, 0, 100, 0, 0, 2, 9, 80);
        Screens.idle(500);
        assertTrue(power.isOn());
        // The page follows the speaker's report: the switch is back on and the slider shows 80.
        assertEquals(80, ((MultiSlider) view(light, R.id.multiSlider)).getProgress());
        assertArrayEquals(new byte[] {0, 100, 0, 0, 2, 9, 80}, light()); // shown, not sent back
    }

    @Test
    public void volumeRowJumpsToMaxOnTheSpeaker() {
        TBLightFragment light = lightingOfDecora();
        click(light, R.id.volumeAdd270);
        // The volume plus button on this row sends 32 at once, and the slider shows the same
        // value.
        assertEquals(32, record(MonsterGattServiceAttr.volume)[0]);
        assertEquals(32, ((MultiSlider) view(light, R.id.multiSlider270)).getProgress());
    }

    @Test
    public void timerResendsTheLightWithItsHours() throws Exception {
        TBLightFragment light = alone(MonsterBleDeviceConfigType.LUNA);
        Screens.save(main, "luna-lighting");
        click(light, R.id.timerView6HourSupperView);
        assertEquals(6, light()[4]);
        TextView label = (TextView) ((android.view.ViewGroup) view(light, R.id.timerView6HourSupperView)).getChildAt(0);
        // The chosen timer's label turns green.
        assertEquals(Color.GREEN, label.getCurrentTextColor());
    }

    @Test
    public void flameModePickerSetsTheSpeakersMode() throws Exception {
        TBLightFragment light = alone(MonsterBleDeviceConfigType.GloAndSolaraFlame);
        Screens.save(main, "flame-lighting");
        View picker = view(light, R.id.colorModePickerView);
        // Touching 0.3 across the picker selects mode 2.
        touch(picker, 0.3f, 0.5f); // the second of four modes
        assertEquals(2, light()[5]);
        click(light, R.id.timerView8HourSupperView);
        // Only the low seven bits are compared; the page may set the high bit in this byte.
        assertEquals(8, light()[4] & 0x7F);
        assertEquals(2, light()[5]);
        // The cycle switch stays off in flame mode.
        assertFalse(((android.widget.CompoundButton) view(light, R.id.switchCycleColor)).isChecked());
    }
}
