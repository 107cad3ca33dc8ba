/*
 * Shows a first-use question screen with three text sections and a yes/no choice. onCreateView
 * binds the views, gives all six text views the HelveticaBlack typeface, then replaces the text of
 * the third section and of the yes button with spannable versions from IconTextBuilder that carry
 * a drawable. Yes pushes FirstUseContinueFragment, and the no area opens a web address in another
 * app through an ACTION_VIEW intent.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;

import me.yokeyword.fragmentation.SupportFragment;

import span.IconTextBuilder;

public class FirstUseTryingFragment extends SupportFragment {

    private Context context;
    private View rootView;
    private TextView section1Text;
    private TextView section2Text;
    private TextView section3Text;
    private Button yesButton;
    private View noView;
    private TextView noText;
    private TextView noWhatText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_first_use_trying, null);

        section1Text = (TextView) rootView.findViewById(R.id.txtTryingSection1);
        section2Text = (TextView) rootView.findViewById(R.id.txtTryingSection2);
        section3Text = (TextView) rootView.findViewById(R.id.txtTryingSection3);
        yesButton = (Button) rootView.findViewById(R.id.btnTryingYes);
        noView = rootView.findViewById(R.id.viewTryingNo);
        noText = (TextView) rootView.findViewById(R.id.txtTryingNo);
        noWhatText = (TextView) rootView.findViewById(R.id.txtTryingNoWhat);

        // The shared listener is already set at this point because it is a field initializer, run
        // at construction before this method.
        yesButton.setOnClickListener(clickListener);
        noView.setOnClickListener(clickListener);
        //Setting typeface of texts
        TypeFaceUtil.applyTypeFace(context, section1Text, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, section2Text, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, section3Text, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, yesButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, noText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, noWhatText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        //Setting icon in section3Text
        SpannableStringBuilder section3SSB = IconTextBuilder.build(context, section3Text, section3Text.getText().toString(),
                R.drawable.monster_title_ezplay, 0, 1.2f);
        section3Text.setText(section3SSB);

        // The fourth argument is the label length minus two, so a five-character label gives 3. A
        // label shorter than two characters gives a negative value.
        SpannableStringBuilder yesButtonSSB = IconTextBuilder.build(context, yesButton, yesButton.getText().toString(),
                R.drawable.monster_ic_trying_yes, yesButton.getText().toString().length() - 2, 1.2f);
        yesButton.setText(yesButtonSSB);

        return rootView;
    }

    /**
     * Matches views by identity against the fields, so it only responds to views bound in
     * onCreateView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == yesButton) {
                start(new FirstUseContinueFragment());
            } else if (v == noView) {
                // No target component is set, so the system chooses an app that can view the
                // parsed address.
                Intent noIntent = new Intent();
                noIntent.setAction(Intent.ACTION_VIEW);
                noIntent.setData(Uri.parse("http://www.speaker-support.example/"));
                startActivity(noIntent);
            }
        }
    };
}
