/*
 * Checks the source popup of the RR4 product screen in three ways: which product-dependent rows it
 * shows for each product model, that it marks the speaker's current source and follows changes
 * while open, and where its music rows lead. openPopup() opens the screen and taps imgSource.
 * popup() reads the newest PopupWindow from the application shadow, and rows() turns its visible
 * optional rows into one comma-joined string. The tests rely on the source value the speaker ends
 * with and on the activities registered with the package manager shadow.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.popup.PopupSourceSwitch;
import tour.Screens;

/** The source popup (PopupSourceSwitch) of a product screen: its rows per product, the current source, the music rows. */
public class SourcePopupTest extends ScreenTest {
    /**
     * The rows that vary by product, in the order rows() reports them; the music and Bluetooth
     * rows are checked separately in the first test.
     */
    private static final int[] OPTIONAL = {R.id.txtAM, R.id.txtFM, R.id.txtNOAA, R.id.txtAuxin, R.id.txtUSBPlayer,
            R.id.txtSDPlayer};

    /**
     * Set by openPopup() or by the test itself; later taps on imgSource go through this page.
     */
    private RR4MainFragment rr4;

    private View openPopup() {
        rr4 = open(MonsterBleDeviceConfigType.RR4, new RR4MainFragment());
        click(rr4, R.id.imgSource);
        return popup().getContentView();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Joins the texts of the visible OPTIONAL rows in array order; for example, AM and FM shown
     * with the rest gone gives "AM,FM". Every id has to exist in the content, or getVisibility
     * throws.
     */
    private static String rows(View content) {
        List<String> shown = new ArrayList<>();
        for (int id : OPTIONAL) {
            TextView row = content.findViewById(id);
            if (row.getVisibility() == View.VISIBLE) {
                shown.add(row.getText().toString());
            }
        }
        return String.join(",", shown);
    }

    @Test
    public void showsTheSourcesOfEachProduct() throws Exception {
        View content = openPopup();
        Screens.save(main, "t7-source-popup-host");
        for (int id : new int[]{R.id.txtMusicOnDevice, R.id.txtMusicServices, R.id.txtBluetooth}) {
            assertEquals(View.VISIBLE, content.findViewById(id).getVisibility());
        }
        // The expected strings follow the OPTIONAL order, so "AUX in" comes after the radio bands
        // and USB comes before SD.
        Map<MonsterProductModelAttr, String> expected = new LinkedHashMap<>();
        expected.put(MonsterProductModelAttr.RR4, "AM,FM,NOAA,AUX in");
        expected.put(MonsterProductModelAttr.RR4ANZ, "AM,FM,AUX in");
        expected.put(MonsterProductModelAttr.RRx, "FM,NOAA,AUX in");
        expected.put(MonsterProductModelAttr.RRxChange, "FM,AUX in");
        expected.put(MonsterProductModelAttr.PA, "AUX in");
        expected.put(MonsterProductModelAttr.RetroAndDecora, "FM,USB player,SD player");
        expected.put(MonsterProductModelAttr.LiuRetro, "AUX in");
        expected.put(MonsterProductModelAttr.LUNA, "AUX in");
        Map<MonsterProductModelAttr, String> shown = new LinkedHashMap<>();
        // Each round dismisses the previous popup, switches the controller's product attribute and
        // builds a fresh PopupSourceSwitch at the same anchor, so popup() then returns the new
        // one; the page itself stays RR4.
        for (MonsterProductModelAttr product : expected.keySet()) {
            popup().dismiss();
            ble.setProductAttr(product);
            new PopupSourceSwitch(main).showAtAnchor(view(rr4, R.id.imgSource));
            Screens.idle(500);
            shown.put(product, rows(popup().getContentView()));
        }
        // Map equality ignores order; the linked maps only keep a failure message in the listed
        // order.
        assertEquals(expected, shown);
    }

    @Test
    public void highlightsTheCurrentSourceAndFollowsTheSpeaker() throws Exception {
        rr4 = open(MonsterBleDeviceConfigType.RR4, new RR4MainFragment());
        // The source change comes from the speaker, not the app, and happens before the popup
        // opens.
        speaker.press(MonsterGattServiceAttr.system_state, 0x82, 2, 0, 0); // the speaker's own button: AUX
        Screens.idle(500);
        click(rr4, R.id.imgSource);
        // The same content view is checked again after the next press, so the popup has to update
        // its selection while it stays open.
        View content = popup().getContentView();
        assertTrue(content.findViewById(R.id.txtAuxin).isSelected());
        speaker.press(MonsterGattServiceAttr.system_state, 0x84, 0x03, 0xF7, 0); // and now FM
        Screens.idle(500);
        assertTrue(content.findViewById(R.id.txtFM).isSelected());
        assertFalse(content.findViewById(R.id.txtAuxin).isSelected());
        MainFlow.savePopup("t7-source-popup");
        // Tapping a row writes the source to the speaker: by these asserts AM is 5, AUX 2 and
        // Bluetooth 1. Each further row is tapped on a popup reopened from imgSource.
        popupRow(R.id.txtAM);
        assertEquals(5, speaker.source);
        click(rr4, R.id.imgSource);
        popupRow(R.id.txtAuxin);
        assertEquals(2, speaker.source);
        click(rr4, R.id.imgSource);
        popupRow(R.id.txtBluetooth);
        assertEquals(1, speaker.source);
    }

    @Test
    public void musicRowsOpenTheMusicAppOrOfferItsStorePage() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // With activity checking on, starting an activity that nothing resolves throws. Only the
        // registered store handles the market link, and at first no music player is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        pm.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        pm.addIntentFilterForActivity(store, market);
        openPopup();
        // Nothing handles the player's view intent yet, so a dialog offers the store instead; its
        // positive button starts the market link.
        popupRow(R.id.txtMusicOnDevice); // no music app
        assertEquals(main.getString(R.string.souce_music_not_install_google_music),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        // getNextStartedActivity takes intents off the shadow's queue one at a time, so each
        // assert sees the next start.
        assertEquals("market://details?id=com.android.music", shadowOf(main).getNextStartedActivity().getDataString());
        click(rr4, R.id.imgSource);
        // Unlike the device-music row, this row starts the store link straight away, with no
        // dialog in between.
        popupRow(R.id.txtMusicServices);
        assertEquals("market://details?id=com.clearchannel.iheartradio.controller",
                shadowOf(main).getNextStartedActivity().getDataString());
        ComponentName player = new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity");
        pm.addActivityIfNotPresent(player);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter has no data scheme; once it is registered, the same row starts the player
        // component directly.
        pm.addIntentFilterForActivity(player, view);
        click(rr4, R.id.imgSource);
        popupRow(R.id.txtMusicOnDevice);
        assertEquals(player, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
