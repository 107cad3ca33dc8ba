package tour;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrarix.monsterble.ActivityLoadingFirst;
import com.jalrarix.monsterble.MonsterFirstUseActivity;
import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.ezplay2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher as a new user would and saves a picture of each screen it reaches into
 * target/screens. Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {

    @Test
    public void tour() throws Exception {
        Host.prepare();

        Activity launcher = Robolectric.buildActivity(ActivityLoadingFirst.class).setup().get();
        Screens.save(launcher, "01-launcher-warning");
        Screens.idle(5500);
        Screens.save(launcher, "02-launcher-boot");
        Screens.idle(1500);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MonsterFirstUseActivity.class.getName(), next.getComponent().getClassName());

        Activity firstUse = Robolectric.buildActivity(MonsterFirstUseActivity.class, next).setup().get();
        Screens.save(firstUse, "03-first-use-trying");
        firstUse.findViewById(R.id.btnTryingYes).performClick();
        Screens.save(firstUse, "04-first-use-continue");
        firstUse.findViewById(R.id.btnContinue).performClick();
        Screens.idle(500);
        next = shadowOf(firstUse).getNextStartedActivity();
        assertEquals(MonsterMainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MonsterMainActivity.class, next).setup().get();
        Screens.save(main, "05-model-list");
    }
}
