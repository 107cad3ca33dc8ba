/*
 * Shows a screen with a back label and a vertically scrolling list filled by
 * ManualSetupGuideAdapter. The host activity is saved in onCreate and returned by the overridden
 * getContext, so the typefaces, layout manager, adapter and click animation all use that one
 * object. onCreate must therefore run before onCreateView. Tapping the back label plays a click
 * animation and pops this fragment off the stack.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;

import me.yokeyword.fragmentation.SupportFragment;

import adapter.ManualSetupGuideAdapter;

public class EzplayManualSetupGuideFragment extends SupportFragment {

    private Context context;
    private View rootView;
    private RecyclerView guideRecyclerView;
    private TextView backText;
    private TextView guideText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity reference from SupportFragment is kept here because getContext below
        // returns this field.
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_ezplay_manual_setup_guide, null);

        backText = (TextView) rootView.findViewById(R.id.toolbarTxtBack);
        guideText = (TextView) rootView.findViewById(R.id.txtGuide);

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click animation is started on the tapped view before pop() runs.
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                pop();
            }
        });

        //Setting typeface of texts
        TypeFaceUtil.applyTypeFace(context, backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, guideText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        guideRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        guideRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        guideRecyclerView.setAdapter(new ManualSetupGuideAdapter(getContext()));

        return rootView;
    }

    /**
     * Overrides the framework getContext. Every call in this class yields the activity stored in
     * onCreate, and before onCreate it yields null.
     */
    @Override
    public Context getContext() {
        return this.context;
    }
}
