/*
 * Builds a launcher main intent for a component through a static IMPL chosen once at class load.
 * The classes form a chain (Base, then Api15, then Api21) in which each level can override
 * makeMainIntent.
 */
package app.compat;

import android.content.ComponentName;
import android.content.Intent;

public final class IntentCompat {
    interface IntentCompatImpl{
        public Intent makeMainIntent(ComponentName comp);
    }

    static class IntentCompatImplBase implements IntentCompatImpl {

        @Override
        public Intent makeMainIntent(ComponentName componentName) {
            // ACTION_MAIN plus CATEGORY_LAUNCHER, targeted at the given component.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(componentName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }

    }

    static class IntentCompatImplApi15 extends IntentCompatImplBase {
        @Override
        public Intent makeMainIntent(ComponentName componentName) {
            return MainIntentMaker.makeMainIntent(componentName);
        }
    }

    /**
     * Adds nothing, so it inherits the Api15 delegation.
     */
    static class IntentCompatImplApi21 extends IntentCompatImplApi15 {

    }

    private static final IntentCompatImpl IMPL;


    public static Intent makeMainIntent(ComponentName component) {
        return IMPL.makeMainIntent(component);
    }

    static {
        // IMPL is an Api21 instance, so calls reach MainIntentMaker through the Api15 override and
        // the base body is not used.
        IMPL = new IntentCompatImplApi21();
    }

}
