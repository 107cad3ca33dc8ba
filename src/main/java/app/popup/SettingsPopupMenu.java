/*
 * Settings popup menu with four rows (ungroup, add speakers, contact us, firmware), each made of a
 * text and a companion view. Tapping a text either posts an EventBus event or starts a mailto
 * intent, and then dismisses the popup. showAtAnchor sets offsets from the anchor's size before
 * delegating to the base class. Entry animates with a decelerating scale and fade.
 */
package app.popup;

import app.holder.AddSpeakersAction;
import app.holder.FirmwareAction;
import event.UngroupFromMenuEvent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;

import org.greenrobot.eventbus.EventBus;
import widget.PopupBase;

public class SettingsPopupMenu extends PopupBase implements View.OnClickListener {
	private TextView ungroupText;
	private TextView addSpeakersText;
	private TextView contactUsText;
	private TextView firmwareText;
	private View ungroupView;
	private View addSpeakersView;
	private View contactUsView;
	private View firmwareView;

	public SettingsPopupMenu(Activity context, boolean showDisconnect) {
		super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// These lookups run right after super, so the content must already exist; a missing id
		// would make the setVisibility calls below throw NullPointerException.
		ungroupText = (TextView) findViewById(R.id.txtUngroup);
		addSpeakersText = (TextView) findViewById(R.id.txtAddSpeakers);
		contactUsText = (TextView) findViewById(R.id.txtContactUs);
		firmwareText = (TextView) findViewById(R.id.txtFirmware);

		ungroupView = findViewById(R.id.viewUngroup);
		addSpeakersView = findViewById(R.id.viewAddSpeakers);
		contactUsView = findViewById(R.id.viewContactUs);
		firmwareView = findViewById(R.id.viewFirmware);

		// All rows are made visible first, so the setOptionVisibility call that follows decides
		// the ungroup row last.
		ungroupText.setVisibility(View.VISIBLE);
		addSpeakersText.setVisibility(View.VISIBLE);
		contactUsText.setVisibility(View.VISIBLE);
		firmwareText.setVisibility(View.VISIBLE);

		ungroupView.setVisibility(View.VISIBLE);
		addSpeakersView.setVisibility(View.VISIBLE);
		contactUsView.setVisibility(View.VISIBLE);
		firmwareView.setVisibility(View.VISIBLE);
		// The Ungroup row is the "disconnect" option, shown only where a group is connected.
		setOptionVisibility(showDisconnect ? View.VISIBLE : View.GONE);

		TypeFaceUtil.TypeFaceMode mode = TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium;
		TypeFaceUtil.applyTypeFace(context, ungroupText, mode);
		TypeFaceUtil.applyTypeFace(context, addSpeakersText, mode);
		TypeFaceUtil.applyTypeFace(context, contactUsText, mode);
		TypeFaceUtil.applyTypeFace(context, firmwareText, mode);

		// Only the text views get the listener, so onClick compares against them alone.
		ungroupText.setOnClickListener(this);
		addSpeakersText.setOnClickListener(this);
		contactUsText.setOnClickListener(this);
		firmwareText.setOnClickListener(this);
	}

	@Override
	public void showAtAnchor(View anchor) {
		// Integer arithmetic: a popup 300 wide on an anchor 80 wide gives -(300 - 40) = -260. A
		// 60-tall anchor gives offsetY = -30.
		int offsetX = -(getPopupWidth() - anchor.getWidth() / 2);
		setXOffset(offsetX);
		int offsetY = -anchor.getHeight() / 2;
		setYOffset(offsetY);
		// The offsets are set before delegating, so they apply to this show.
		super.showAtAnchor(anchor);
	}

	/**
	 * Shows or hides the Ungroup row (View.VISIBLE or View.GONE).
	 */
	public void setOptionVisibility(int visibility) {
		ungroupText.setVisibility(visibility);
		// The text and its companion view are toggled together so the row appears or disappears as
		// one.
		ungroupView.setVisibility(visibility);
	}

	public void setMenuOffset(int offset) {

	}

	@Override
	public View getAnimatedView() {
		return getRootView().findViewById(R.id.popup_contianer);
	}

	@Override
	public View createContentView() {
		return inflateLayout(R.layout.popup_menu_settings);
	}

	@Override
	public View createBackground() {
		return null;
	}

	@Override
	protected Animation createEnterAnimation() {
		// Passing true makes the set's interpolator apply to both child animations.
		AnimationSet base = new AnimationSet(true);
		base.setInterpolator(new DecelerateInterpolator());

		// Scales from 0 to full size on both axes, pivoting at the right edge (1.0) and top (0) of
		// the view itself.
		base.addAnimation(createScaleAnimation(0.0f, 1.0f, 0.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0));
		base.addAnimation(createAlphaAnimation());

		return base;
	}

	@Override
	public void onClick(View v) {
		if (v == contactUsText) {
			// ACTION_SENDTO with a mailto URI hands the address to an email app.
			Uri uri = Uri.parse("mailto:support@speaker.example");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			getActivity().startActivity(it);
		} else if (v == ungroupText) {
			EventBus.getDefault().post(new UngroupFromMenuEvent());
		} else if (v == addSpeakersText) {
			EventBus.getDefault().post(new AddSpeakersAction());
		} else if (v == firmwareText) {
			EventBus.getDefault().post(new FirmwareAction());
		}
		// Runs after every branch, including a click from any other view.
		dismiss();
	}

	@Override
	protected Animation createExitAnimation() {
		return null;
	}

}
