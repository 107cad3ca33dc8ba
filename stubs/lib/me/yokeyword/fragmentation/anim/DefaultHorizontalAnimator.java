/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry here serves.
 * Written from this app's calls only; the anim xml files ship with the app's resources.
 */
package me.yokeyword.fragmentation.anim;

import com.jalrarix.monsterble.ezplay2.R;

/** New fragments slide in from the right; popped ones slide out to the right. */
public class DefaultHorizontalAnimator extends FragmentAnimator {
    public DefaultHorizontalAnimator() {
        super(R.anim.h_fragment_enter, R.anim.h_fragment_exit, R.anim.h_fragment_pop_enter, R.anim.h_fragment_pop_exit);
    }
}
