/*
 * Robolectric tests of the app's compatibility helpers: permission checks before and after a
 * shadow grant, the resource, directory and intent helpers, the animation factory and shared
 * interpolator, and the delayed soft keyboard. Each test drives a public static entry point and
 * checks the result against the platform call or the shadow's recorded state. The app field is the
 * Robolectric application, used by the first two tests; the third builds its own activity.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.animation.ViewAnimatorCompat;
import app.view.AnimationFactory;
import app.view.ViewUtils;

import com.jalrarix.monsterble.ezplay2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tour.Screens;

/** The small platform helpers of app.compat, app.view and app.animation, each through its public entry. */
@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionChecksFollowTheGrant() {
        // -1 and 0 are the raw values of PERMISSION_DENIED and PERMISSION_GRANTED, so both helpers
        // must report the same state, and the grant below flips both.
        assertEquals(-1, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(PackageManager.PERMISSION_DENIED,
                ContextCompat.checkPermissionGranted(app, Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(0, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                ContextCompat.checkPermissionGranted(app, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void resourcesDirsAndIntents() {
        // The helper must match the platform lookup done with no theme.
        assertEquals(app.getResources().getColor(R.color.black, null), ContextCompat.getColor(app, R.color.black));
        assertNotNull(ContextCompat.getDrawable(app, R.drawable.back_btn));
        // Only checked to be non-empty, not to point at a particular place.
        assertTrue(ContextCompat.getExternalFilesDirs(app, "alarms").length > 0);
        assertNotNull(ContextCompat.getObbDirs(app));

        ComponentName component = new ComponentName(app, Activity.class);
        Intent main = IntentCompat.makeMainIntent(component);
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertTrue(main.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(component, main.getComponent());

        Intent second = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both intents carry FLAG_ACTIVITY_NEW_TASK because they are started from the application
        // context, not an activity; the helper must report success.
        assertTrue(ContextCompat.startActivitiesCompat(app, new Intent[]{main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), second}, null));
        // The shadow records started intents, and the test expects the VIEW intent, the last in
        // the array, to be the one returned.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void animationsAndKeyboard() {
        Animation fade = AnimationFactory.createFadeInAnimation();
        assertTrue(fade instanceof AlphaAnimation);
        // A 300 ms fade that keeps its final alpha after it ends.
        assertEquals(300, fade.getDuration());
        assertTrue(fade.getFillAfter());
        // The pivot mixes types: x relative to the view (1f, its right edge) and y absolute at 0.
        Animation scale = AnimationFactory.createScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f,
                Animation.ABSOLUTE, 0);
        assertTrue(scale instanceof ScaleAnimation);
        assertTrue(scale.getFillAfter());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        ViewAnimatorCompat.applyInterpolator(field);
        TimeInterpolator interpolator = field.animate().getInterpolator();
        assertNotNull(interpolator);
        View other = new View(activity);
        ViewAnimatorCompat.applyInterpolator(other);
        // A second view gets the very same interpolator instance, not just an equal one.
        assertSame(interpolator, other.animate().getInterpolator());

        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ViewUtils.showSoftKeyboardDelayed(field, 500);
        // Idling 100 stays short of the 500 delay, so the keyboard must still be hidden; the next
        // idle of 500 passes it.
        Screens.idle(100);
        assertTrue(!shadowOf(imm).isSoftInputVisible());
        Screens.idle(500);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
