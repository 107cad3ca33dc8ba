/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry here serves.
 * Written from this app's calls only: root fragment, fragment animator, pop and back-key routing.
 */
package me.yokeyword.fragmentation;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity {
    /**
     * Stays null until setFragmentAnimator is called, so starts run with no animation; the
     * library's activity falls back to a default vertical animator from onCreateFragmentAnimator
     * instead.
     */
    private FragmentAnimator fragmentAnimator;

    /** Adds the first fragment into containerId; it goes on the back stack too, as entry 1. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        String tag = toFragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .add(containerId, (Fragment) toFragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /** Animations used by the fragments' start/pop from now on. */
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        this.fragmentAnimator = fragmentAnimator;
    }

    public FragmentAnimator getFragmentAnimator() {
        return fragmentAnimator;
    }

    /** Pops the top fragment. */
    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    /** The shown fragment (and its shown child page first) gets the back key; else onBackPressedSupport. */
    @Override
    public void onBackPressed() {
        SupportFragment top = SupportFragment.topFragment(getSupportFragmentManager());
        if (top != null && top.dispatchBackPressedSupport()) {
            return;
        }
        onBackPressedSupport();
    }

    /** No fragment took the back key: pop back to the root, or leave. */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
