/*
 * Checks the speaker list, the manual setup guide and the product-screen buttons that lead back,
 * all reached from the group dashboard opened by openDashboard. openSpeakerList sets the speakers'
 * name and battery before opening, so the rows reflect those values. item lays out the
 * RecyclerView and finds a row by address through EzplayAdapter.getDevice. The checks read row
 * text, switches and what each speaker object records. Several waits cover timed behaviour such as
 * the charging icon's steps and the power switch's disabled period.
 */
package com.jalrarix.monsterble.fragment;

import static com.ti.ble.protocol.MonsterGattServiceAttr.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import in.srain.cube.views.ptr.PtrFrameLayout;
import standin.Speaker;
import tour.Screens;
import util.PreferenceHelper;

/**
 * The speaker list (TBEzplayFragment with EzplayAdapter), the setup guide (EzplayManualSetupGuideFragment) and the
 * dashboard's hooks that open them and the product screens, against stand-in speakers.
 */
public class EzplayTest extends MainFlow {
    /** The dashboard's connected list: a tap on B's row opens the speaker list. */
    private TBEzplayFragment openSpeakerList() {
        // the speaker list calls a speaker master when its product id is its group id
        a = new Speaker(A, MonsterBleDeviceConfigType.LUNA, GID, GID, true);
        // a's name is fixed so the rename test can check that it is left untouched.
        a.name = "Kitchen";
        b.battery = 7; // on battery, 70 %
        TabMainFragment d = openDashboard();
        ListView list = d.getView().findViewById(R.id.paircrontab_lv);
        // An item click on the row, not its arrow, opens TBEzplayFragment.
        list.performItemClick(row(d, R.id.paircrontab_lv, B), 1, 1);
        Screens.idle(1500);
        return (TBEzplayFragment) top();
    }

    private static View item(TBEzplayFragment list, String mac) {
        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        // The RecyclerView creates no children until it is measured and laid out; a 720x1280 pass
        // lays out the rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Rows are matched by the device the adapter binds at each child's position, not by
            // order. The method returns null when no laid-out row holds mac.
            BleDeviceBase d = ((adapter.EzplayAdapter) rv.getAdapter()).getDevice(rv.getChildAdapterPosition(v));
            if (d != null && d.getAddress().equals(mac)) {
                return v;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowTapOpensTheSpeakerListWithEachSpeaker() throws Exception {
        TBEzplayFragment list = openSpeakerList();
        Screens.save(main, "t7-speaker-list");
        View rowA = item(list, A);
        View rowB = item(list, B);
        assertEquals(main.getString(R.string.master), text(rowA, R.id.txtMasterOrSlave));
        assertEquals(main.getString(R.string.slave), text(rowB, R.id.txtMasterOrSlave));
        // The signal text here has no space after the colon, unlike the dashboard header's "Signal
        // strength -60dB".
        assertEquals("Strength:-60dB", text(rowB, R.id.txtSignalRSSI));
        // A battery value of 7 shows as 70 through battery_capacity_percent.
        assertEquals(main.getString(R.string.battery_capacity_percent, 70), text(rowB, R.id.txtBattery));
        assertTrue(((SwitchCompat) rowB.findViewById(R.id.switchOn)).isChecked());
        ImageView charging = rowA.findViewById(R.id.imgBattery); // A charges at level 6: the icon steps 6..10
        Screens.idle(1000);
        // The level is read after 1000 ms and again 800 ms later; it must lie in 6..10 and must
        // have changed, which shows the icon is stepping.
        int level = charging.getDrawable().getLevel();
        Screens.idle(800);
        assertTrue(level >= 6 && level <= 10 && charging.getDrawable().getLevel() != level);
    }

    @Test
    public void rowSwitchAndVolumeReachThatSpeaker() {
        TBEzplayFragment list = openSpeakerList();
        int before = b.record(volume)[0];
        click(item(list, B).findViewById(R.id.volumeAdd));
        // + raises b's volume by exactly one from its current value.
        assertEquals(before + 1, b.record(volume)[0]);
        click(item(list, B).findViewById(R.id.switchOn));
        assertTrue(b.standby);
        assertFalse(a.standby);
        // Right after switching, the row switch is disabled; 4000 ms later it is enabled again.
        assertFalse(item(list, B).findViewById(R.id.switchOn).isEnabled());
        Screens.idle(4000);
        assertTrue(item(list, B).findViewById(R.id.switchOn).isEnabled());
    }

    @Test
    public void renameInTheListNamesThatSpeaker() {
        TBEzplayFragment list = openSpeakerList();
        item(list, B).findViewById(R.id.txtName).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editNewName);
        // The 19-character name is cut to 14 characters, "Patio and pool", the same limit as the
        // dashboard rename; here the toast is not checked.
        edit.setText("Patio and pool side");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(500);
        assertEquals("Patio and pool", b.name);
        assertEquals("Patio and pool", text(item(list, B), R.id.txtName));
        assertEquals("Kitchen", a.name);
    }

    @Test
    public void renameTipLeadsToTheTryPullOverlayAndAPullRefreshes() {
        TBEzplayFragment list = openSpeakerList();
        View tipButton = list.getView().findViewById(R.id.firstStartTipBg_Btn);
        assertEquals(View.VISIBLE, tipButton.getVisibility());
        // The rename tip is the latest popup window, a TextView whose text is tips_rename.
        TextView tip = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(main.getString(R.string.tips_rename), tip.getText().toString());
        click(tip);
        assertEquals(View.GONE, tipButton.getVisibility());
        View overlay = list.getView().findViewById(R.id.layoutTryPull);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the tip stores show_tips_on_ezplay as true; with a false default, a missing key
        // would fail this check.
        assertTrue((Boolean) PreferenceHelper.get(main, "show_tips_on_ezplay", false));
        Screens.idle(1000);
        click(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        PtrFrameLayout ptr = list.getView().findViewById(R.id.ptr_frame);
        long t = SystemClock.uptimeMillis();
        // The drag runs from y 100 to 700 in 20 px steps over 800 ms, pulling the list far enough
        // to start a refresh.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 300, 700, 0));
        // The list must still be refreshing after 1000 ms and must have stopped within 10000 ms
        // more, with B's row still listed.
        frames(1000);
        assertTrue(ptr.isRefreshing());
        frames(10000);
        assertFalse(ptr.isRefreshing());
        assertNotNull(item(list, B));
    }

    @Test
    public void longPressOnARowOpensTheSetupGuideWithItsSteps() throws Exception {
        TabMainFragment d = openDashboard();
        // A long press on the dashboard row, instead of a tap, opens the setup guide.
        row(d, R.id.paircrontab_lv, B).performLongClick();
        Screens.idle(1000);
        assertTrue(top() instanceof EzplayManualSetupGuideFragment);
        Screens.save(main, "t7-setup-guide");
        RecyclerView steps = top().getView().findViewById(R.id.recyclerView);
        // The guide must show one step for each entry of ezplay_manual_setup_img_below_text.
        assertEquals(main.getResources().obtainTypedArray(R.array.ezplay_manual_setup_img_below_text).length(),
                steps.getAdapter().getItemCount());
        click(top(), R.id.toolbarTxtBack);
        assertTrue(top() instanceof TabMainFragment);
    }

    /**
     * A product screen's group and lighting buttons return to the dashboard's speaker list and light panel. (The
     * dashboard starts the product screen from a speaker row's arrow by the speaker's config type; in plain BLE the
     * scan keeps only speakers of the chosen LUNA/SOLARX product, so the test starts it as that arrow does.)
     */
    @Test
    public void productScreenGroupAndLightingButtonsOpenTheSpeakerListAndTheLightPanel() {
        TabMainFragment d = openDashboard();
        d.start(new RR4MainFragment());
        Screens.idle(1000);
        // fourBtnGroup leads to TBEzplayFragment; back then leaves it before a fresh product
        // screen is started for the lighting check.
        click(top(), R.id.fourBtnGroup);
        Screens.idle(1000);
        assertTrue(top() instanceof TBEzplayFragment);
        main.onBackPressed();
        Screens.idle(1000);
        d.start(new RR4MainFragment());
        Screens.idle(1000);
        click(top(), R.id.fourBtnLighting);
        Screens.idle(1000);
        // The lighting button returns to the same dashboard instance d, with its light panel page
        // shown.
        assertTrue(top() == d);
        assertEquals(View.VISIBLE, d.getView().findViewById(R.id.connectedgroup_Page2).getVisibility());
    }
}
