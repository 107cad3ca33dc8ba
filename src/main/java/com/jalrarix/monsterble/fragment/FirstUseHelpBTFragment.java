/*
 * Shows a static help screen by inflating fragment_first_use_help_bt with no views bound and no
 * listeners. FirstUseContinueFragment starts it from its help button, and pressing back returns
 * there.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarix.monsterble.ezplay2.R;

import me.yokeyword.fragmentation.SupportFragment;

public class FirstUseHelpBTFragment extends SupportFragment {

    private Context context;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_first_use_help_bt, null);

        return rootView;
    }
}
