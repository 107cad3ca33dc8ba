package com.jalrarix.monsterble.fragment;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import io.apptik.widget.MultiSlider;
import org.junit.Test;

public class DbgTest extends ScreenTest {
    @Test
    public void dbg() throws Exception {
        DecoraMainFragment d = open(MonsterBleDeviceConfigType.Decora, new DecoraMainFragment());
        DecoraClockFragment clock = child(d, DecoraClockFragment.class);
        view(clock, R.id.layoutAlarm1).findViewById(R.id.layoutArrow).performClick();
        tour.Screens.idle(500);
        DecoraAlarmFragment editor = (DecoraAlarmFragment) main.getSupportFragmentManager().getFragments()
                .get(main.getSupportFragmentManager().getFragments().size() - 1);
        android.widget.NumberPicker hour = view(editor, R.id.picker_hour);
        System.out.println("DBG h=" + hour.getHeight() + " w=" + hour.getWidth() + " shown=" + hour.isShown() + " val=" + hour.getValue() + " en=" + hour.isEnabled());
        hour.setValue(11);
        touch(hour, 0.5f, 0.9f);
        for (int i = 0; i < 8; i++) { tour.Screens.idle(100); android.view.View root = main.getWindow().getDecorView(); root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888))); }
        System.out.println("DBG val=" + hour.getValue());
        tour.Screens.save(main, "dbg-alarm");
    }
}
