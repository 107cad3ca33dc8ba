/*
 * Checks the group dashboard, TabMainFragment, as opened by openDashboard. Each test touches its
 * views and then reads what each speaker object recorded or now reports. Writes are read back
 * through record(attribute) and through fields such as standby, playing and name. Notifications
 * going the other way are sent with press. Views are found from d's root through v, and touch
 * gives taps or slider drags at a chosen fraction of a view's width.
 */
package com.jalrarix.monsterble.fragment;

import static com.ti.ble.protocol.MonsterGattServiceAttr.light_set;
import static com.ti.ble.protocol.MonsterGattServiceAttr.volume;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.ColorPickerView;
import com.ti.ble.model.MonsterBleDeviceConfigType;

import io.apptik.widget.MultiSlider;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.AppState;
import standin.Speaker;
import tour.Screens;

/** The group dashboard (TabMainFragment), joined from the scan list, against two stand-in speakers. */
public class DashboardTest extends MainFlow {
    /**
     * openDashboard sets this at the start of every test; v() reads from its root view, so calling
     * v before that throws NullPointerException.
     */
    private TabMainFragment d;

    private <T extends View> T v(int id) {
        return d.getView().findViewById(id);
    }

    private byte[] light() {
        // These are the light_set bytes recorded on a; the light tests vary indices 4 to 6.
        return a.record(light_set);
    }

    /** B's row arrow: the single-speaker view of B. */
    private void openSingleViewOfB() {
        click(row(d, R.id.paircrontab_lv, B).findViewById(R.id.listitemarrow_btn));
        // viewMode is 1 here in the single-speaker view and 0 after the back button in the group
        // view.
        assertEquals(1, AppState.viewMode);
        assertEquals(View.VISIBLE, v(R.id.connectedgroup_Page1).getVisibility());
        // The arrow also selects B in ble, so the single view's writes go to b.
        assertEquals(B, ble.getSelectedDevice().getAddress());
    }

    /** Touches a view at a fraction of its width, halfway down (a tap, or a slider's thumb dragged there). */
    static int touch(View v, float fx) {
        long t = SystemClock.uptimeMillis();
        // For example, fx 0.3 on a view 720 px wide puts the touch at x = 216, halfway down.
        float x = v.getWidth() * fx;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(500);
        // It returns the slider's progress after the touch so the caller can compare it with the
        // value written; any other view gives 0.
        return v instanceof MultiSlider ? ((MultiSlider) v).getProgress() : 0;
    }

    @Test
    public void showsTheGroupWithItsMasterAndConnectedSpeakers() throws Exception {
        d = openDashboard();
        Screens.save(main, "t7-dashboard");
        assertEquals("Signal strength -60dB", ((TextView) v(R.id.txSignalRssi_tv_v2)).getText().toString());
        assertEquals(A, ble.getMasterDevice().getAddress());
        // row returns null when no list item matches the address; this is how the test checks that
        // A is not listed.
        assertTrue(row(d, R.id.paircrontab_lv, B) != null);
        assertTrue(row(d, R.id.paircrontab_lv, A) == null); // the master is the header
    }

    @Test
    public void rowPowerSwitchPutsThatSpeakerInStandbyAndBack() {
        d = openDashboard();
        // The row's power button toggles: the first click puts only b into standby and the second
        // brings it back, while a is untouched.
        click(row(d, R.id.paircrontab_lv, B).findViewById(R.id.listitempoweronoff_btn));
        assertTrue(b.standby);
        assertFalse(a.standby);
        click(row(d, R.id.paircrontab_lv, B).findViewById(R.id.listitempoweronoff_btn));
        assertFalse(b.standby);
    }

    @Test
    public void groupVolumeButtonsAndSliderSetTheMastersVolume() {
        d = openDashboard();
        click(v(R.id.volumeAdd270));
        // One + writes the slider's max and one - writes its min, each as byte 0 of the volume
        // value.
        assertEquals(((MultiSlider) v(R.id.multiSlider270)).getMax(), a.record(volume)[0]);
        click(v(R.id.volumeSub270));
        assertEquals(((MultiSlider) v(R.id.multiSlider270)).getMin(), a.record(volume)[0]);
        // A touch 30 % along the slider must give a non-zero level, and the same value must be
        // written as byte 0.
        int level = touch(v(R.id.multiSlider270), 0.3f);
        assertTrue(level > 0);
        assertEquals(level, a.record(volume)[0]);
    }

    @Test
    public void singleViewSetsThatSpeakersVolumeAndPower() throws Exception {
        d = openDashboard();
        // In the single view, volume and power act on b only, so a must stay out of standby.
        openSingleViewOfB();
        Screens.save(main, "t7-dashboard-single");
        int level = touch(v(R.id.multiSliderSingleVol), 0.3f);
        assertTrue(level > 0);
        assertEquals(level, b.record(volume)[0]);
        click(v(R.id.powerOnOffCtl_btn_v2));
        assertTrue(b.standby);
        assertFalse(a.standby);
        click(v(R.id.pairdevicegroupback_v2)); // back to the group view
        assertEquals(0, AppState.viewMode);
    }

    @Test
    public void renameKeepsFourteenCharactersAndNamesTheLongPressedSpeaker() {
        d = openDashboard();
        openSingleViewOfB();
        v(R.id.txDeviceName_tv_v2).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editNewName);
        // The 18-character text is cut to its first 14 characters, "Garden speaker", and a toast
        // gives the limit.
        edit.setText("Garden speaker two");
        assertEquals("Garden speaker", edit.getText().toString());
        assertEquals(d.getString(R.string.rename_max_14_chars), ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(500);
        // Confirming names b only and updates the single-view title; a keeps its name.
        assertEquals("Garden speaker", b.name);
        assertEquals("Kitchen", a.name);
        assertEquals("Garden speaker", ((TextView) v(R.id.txDeviceName_tv_v2)).getText().toString());
    }

    @Test
    public void masterLightSwitchColourWheelAndBrightness() throws Exception {
        d = openDashboard();
        click(v(R.id.listitemarrow_btn_v2)); // the LIGHT panel
        assertEquals(View.VISIBLE, v(R.id.connectedgroup_Page2).getVisibility());
        Screens.save(main, "t7-dashboard-light");
        click(v(R.id.lightOnOff_btn));
        // Switching the light off records an all-zero seven-byte value.
        assertArrayEquals(new byte[7], light());
        click(v(R.id.lightOnOff_btn));
        assertEquals(9, light()[5]); // on: the wheel's colour, mode 9, level 100
        assertEquals(100, light()[6]);
        ColorPickerView wheel = v(R.id.colorPickerView);
        long t = SystemClock.uptimeMillis();
        // The tap at the top centre of the wheel, y = 2, picks the colour there. Only byte 4 is
        // checked, and it stays 24 through the brightness steps.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, 2, 0));
        Screens.idle(500);
        assertEquals(24, light()[4]);
        click(v(R.id.imgBrightnessSub));
        // Brightness down writes the full seven bytes shown, and brightness up brings byte 6 back
        // to 100.
        assertArrayEquals(new byte[]{0, 100, 100, 100, 24, 8, 0}, light());
        click(v(R.id.imgBrightnessAdd));
        assertEquals(100, light()[6]);
    }

    @Test
    public void amberAndEffectModesOnLuna() {
        d = openDashboard();
        click(v(R.id.listitemarrow_btn_v2));
        click(v(R.id.masterVolAmber_rlt));
        // Here the amber page hides the breathing button. Static amber and the chrome effect
        // differ only in byte 5, 19 against 17.
        click(v(R.id.amberstatic_btn));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 24, 19, 100}, light());
        assertEquals(View.INVISIBLE, v(R.id.amberbreath_btn).getVisibility());
        click(v(R.id.masterVolEffect_rlt));
        click(v(R.id.chrome_btn));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 24, 17, 100}, light());
    }

    @Test
    public void solarxHasItsOwnAmberModesAndLightOff() {
        a = new Speaker(A, MonsterBleDeviceConfigType.SOLARX, 0x000101, GID, true);
        b = new Speaker(B, MonsterBleDeviceConfigType.SOLARX, 0x000102, GID, false);
        // Both speakers are rebuilt as SOLARX before openDashboard(1), so the panel shows the
        // SOLARX amber controls.
        d = openDashboard(1);
        click(v(R.id.listitemarrow_btn_v2));
        click(v(R.id.masterVolAmber_rlt));
        assertEquals(View.VISIBLE, v(R.id.amberbreath_btn).getVisibility());
        click(v(R.id.amberbreath_btn));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 8, 0, 0}, light());
        click(v(R.id.lightOnOff_btn));
        // The light switch here records {0,0,0,0,0,9,0}, not the all-zero value seen in the
        // default setup.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 9, 0}, light());
    }

    @Test
    public void playPauseTogglesTheMastersPlayer() {
        d = openDashboard();
        click(v(R.id.playpausebtn));
        // The starting play state is not fixed, so the test only requires that two presses end in
        // opposite states.
        boolean first = a.playing;
        click(v(R.id.playpausebtn));
        assertEquals(!first, a.playing);
    }

    @Test
    public void followsTheSpeakersNotifications() {
        d = openDashboard();
        Screens.idle(3000);
        // A volume notification of 25 moves the group slider to 25. b's system_state notification
        // must then show b as standby in its stored status.
        a.press(volume, 25, 0, 0, 0, 0, 0, 0, 0, 0);
        Screens.idle(500);
        assertEquals(25, ((MultiSlider) v(R.id.multiSlider270)).getProgress());
        b.press(com.ti.ble.protocol.MonsterGattServiceAttr.system_state, 0x80, 0xAE, 0xBF, 0x86);
        Screens.idle(3000);
        assertTrue(ble.getDevice(B).getStoredDataStatus().isStandby());
    }

    @Test
    public void addSpeakersOpensThePairPageOfTheMaster() {
        d = openDashboard();
        click(v(R.id.toolbarSettings));
        popupRow(R.id.txtAddSpeakers);
        // Add speakers in the settings popup leads to GroupFragment; the test waits for it to be
        // on top before checking its pair layout.
        waitFor("the scan list", () -> top() instanceof GroupFragment);
        Screens.idle(1000);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.pairdevicegroup_llt).getVisibility());
    }
}
