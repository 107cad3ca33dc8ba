/*
 * Builds the tabbed main screen: four child fragments share one container, and a bottom bar
 * switches between them. The fragments array is indexed by tab position, so the tab order in
 * initBottomBar and the array order must match. Only one fragment is shown at a time; the others
 * stay loaded but hidden.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.testmesh.view.BottomBar;
import com.jalrarix.monsterble.testmesh.view.BottomBarTab;

import me.yokeyword.fragmentation.SupportFragment;

public class MeshTestMainFragment extends SupportFragment {
    private Context             context;
    private BottomBar bottomBar;
    /**
     * Index 0 is Settings, 1 Devices, 2 Logs and 3 ui, the same order as the tabs.
     */
    private SupportFragment[]   fragments = new SupportFragment[4];

    @Override
    public void onSupportVisible() { super.onSupportVisible(); }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meshtest_fragment_main, container, false);
        // A fresh start creates the four fragments. On restore they are obtained with findChildFragment by class
        // instead, so nothing new is created.
        if(savedInstanceState == null) {
            this.fragments[0] = new MeshTestSettingsFragment();
            this.fragments[1] = new MeshTestDeviceListFragment();
            this.fragments[2] = new MeshTestLogsFragment();
            this.fragments[3] = new MeshTestUIFragment();

            // All four fragments are added to the container at once, with index 0 shown and the
            // rest hidden, so switching tabs only changes visibility and never recreates a
            // fragment.
            loadMultipleRootFragment(
                    R.id.fl_tab_container,
                    0,
                    this.fragments[0],
                    this.fragments[1],
                    this.fragments[2],
                    this.fragments[3]);
        } else {
            // Each child is looked up by its class, so the container must hold at most one
            // fragment of each of these types.
            this.fragments[0] = findChildFragment(MeshTestSettingsFragment.class);
            this.fragments[1] = findChildFragment(MeshTestDeviceListFragment.class);
            this.fragments[2] = findChildFragment(MeshTestLogsFragment.class);
            this.fragments[3] = findChildFragment(MeshTestUIFragment.class);
        }

        initBottomBar(rootView);

        return rootView;
    }

    private void initBottomBar(View rootView) {
        this.bottomBar = rootView.findViewById(R.id.bottomBar);

        // Tabs are added in array order, which is what lets a tab position double as an index into
        // fragments.
        this.bottomBar
                .addItem(new BottomBarTab(_mActivity, 0, "Settings"))
                .addItem(new BottomBarTab(_mActivity, 0, "Devices"))
                .addItem(new BottomBarTab(_mActivity, 0, "Logs"))
                .addItem(new BottomBarTab(_mActivity, 0, "ui"));
        bottomBar.setOnTabSelectedListener(
                new BottomBar.TabSelectedListener() {
                    @Override
                    public void onTabSelected(
                            int position,
                            int prevPosition) {
                        // position and prevPosition index the fragments array directly: switching
                        // from tab 0 to tab 2 shows fragments[2], the log fragment, and hides
                        // fragments[0].
                        showHideFragment(fragments[position], fragments[prevPosition]);
                        // updateTab is called with 0 whichever tab was selected.
                        bottomBar.updateTab(0);
                    }

                    @Override
                    public void onTabUnselected(int position) {
                    }

                    @Override
                    public void onTabReselected(int position) {
                    }
                });
    }
}
