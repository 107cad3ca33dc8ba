/*
 * Runs a first-use screen where the user ticks a safety-guide checkbox before agreeing, and can
 * also continue or open a help page. A single listener serves all five buttons and tells them
 * apart by identity against the view fields set in onCreateView, so it can only match once those
 * fields are assigned. The isChecked flag holds the checkbox state and gates the agree button.
 * Continue posts a ContinueEvent on the default EventBus, while help and continue-help swap the
 * visibility of the help button and the continue-help page.
 */
package com.jalrarix.monsterble.fragment;

import app.holder.ContinueEvent;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrarix.monsterble.ezplay2.R;

import me.yokeyword.fragmentation.SupportFragment;

import util.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;

public class FirstUseContinueFragment extends SupportFragment {

    private Context context;
    private View rootView;
    private ImageButton continueButton;
    private ImageButton continueHelpButton;
    private boolean isChecked = false;  // whether the safety guide checkbox is checked
    private ImageButton checkBox;
    private ImageButton agreeButton;
    private LinearLayout continueHelpPage;
    private ImageButton helpButton;

    /**
     * Field initializer, so the listener exists at construction, before onCreateView hands it to
     * the buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == continueButton) {
                EventBus.getDefault().post(new ContinueEvent());
            } else if (v == continueHelpButton) {
                // Undoes the swap made by the help button: the page hides and the help button
                // shows again.
                continueHelpPage.setVisibility(View.GONE);
                helpButton.setVisibility(View.VISIBLE);
            } else if (v == helpButton) {
                // Swaps the other way, then pushes FirstUseHelpBTFragment onto the stack above
                // this one.
                helpButton.setVisibility(View.GONE);
                continueHelpPage.setVisibility(View.VISIBLE);
                start(new FirstUseHelpBTFragment());
            } else if (v== checkBox) {
                // Each tap flips isChecked and swaps both images together. Checked shows the check
                // image and the agree selector, and unchecked restores the uncheck and default
                // images. Starting from false, the first tap sets it to true.
                if (isChecked) {
                    isChecked = false;
                    checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheck_safetyguide));
                    agreeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.default_safetyguide));
                } else {
                    isChecked = true;
                    checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.check_safetyguide));
                    agreeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.agreesafetyguidebtn_selector));
                }

            } else if (v == agreeButton) {
                // With no tick, the agree tap does nothing. With a tick, false is stored under
                // "isFirstEnterApp", and nothing here navigates away.
                if (isChecked) {
                    PreferenceHelper.putBoolean(context, "isFirstEnterApp", false);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_first_use_continue, null);

        continueButton = (ImageButton) rootView.findViewById(R.id.btnContinue);
        continueHelpButton = (ImageButton) rootView.findViewById(R.id.btnContinueHelp);

        continueButton.setOnClickListener(clickListener);
        continueHelpButton.setOnClickListener(clickListener);

        checkBox = (ImageButton)rootView.findViewById(R.id.checkBox_btn);
        agreeButton = (ImageButton)rootView.findViewById(R.id.agreeSafetyGuide_btn);

        checkBox.setOnClickListener(clickListener);
        agreeButton.setOnClickListener(clickListener);
        continueHelpPage = (LinearLayout) rootView.findViewById(R.id.continueHelpBtn_page);
        helpButton = (ImageButton) rootView.findViewById(R.id.helpBtn_page);
        helpButton.setOnClickListener(clickListener);

        return rootView;
    }
}
