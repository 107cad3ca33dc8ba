/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry here serves.
 * Written from this app's calls only: the members the app's fragments and activities use.
 */
package me.yokeyword.fragmentation;

/** A fragment that SupportActivity/SupportFragment can start, show, hide and pop. */
public interface ISupportFragment {
    /** start(): always a new instance on top. */
    int STANDARD = 0;
    /** start(): nothing happens when the top fragment is already of that class. */
    int SINGLETOP = 1;
    /** start(): an instance of that class on the back stack is popped back to instead of starting a new one. */
    int SINGLETASK = 2;

    /** Called when the fragment becomes the visible one (resumed and not hidden). */
    void onSupportVisible();

    /** Called when the fragment stops being the visible one (hidden, started over, paused or popped). */
    void onSupportInvisible();

    /** Back key: true when the fragment handled it. */
    boolean onBackPressedSupport();
}
