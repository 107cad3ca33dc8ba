/*
 * Shows the product models from ModelListAttr as a list of images, highlights the tapped one and
 * then opens GroupFragment. Each tap passes the row's model attribute to the shared
 * MonsterBleController. It then compares the tapped model with AppState.currentModel. The same
 * model opens GroupFragment directly. A different model first stops scanning, clears the connect
 * address, selects group 0 and closes the controller, and only then records the new model id. The
 * adapter draws every row from its own selectedAttr field, which the click handler sets before
 * calling notifyDataSetChanged.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.popup.SettingsPopupMenu;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterProductModelAttr;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import util.Logger;
import common.AppState;

public class ModelListSelectFragment extends SupportFragment {

	/**
	 * Each constant ties a display name to a protocol model attribute and a row image. Rows follow
	 * declaration order, so position 0 is LUNA and position 1 is SOLARX.
	 */
	public enum ModelListAttr {
		LUNA("LUNA", MonsterProductModelAttr.LUNA, R.drawable.monster_model_luna),
		SOLARX("SOLARX", MonsterProductModelAttr.SOLARX, R.drawable.monster_model_solarx),
		;

		ModelListAttr(String name, MonsterProductModelAttr monsterProductModelAttr, int drawableResId) {
			this.name = name;
			this.monsterProductModelAttr = monsterProductModelAttr;
			this.drawableResId = drawableResId;
		}

		public int getDrawableResId() {
			return drawableResId;
		}

		public MonsterProductModelAttr getMonsterProductModelAttr() {
			return monsterProductModelAttr;
		}

		public String getName() {
			return name;
		}

		private final String name;
		private final MonsterProductModelAttr monsterProductModelAttr;
		private final int drawableResId;
	}

	/**
	 * Row data copied from one ModelListAttr constant. toString supplies the text for the debug
	 * log in the click handler.
	 */
	private class ModelItem {
		String modelName;
		MonsterProductModelAttr modelAttr;
		int drawableResId;

		@Override
		public String toString() {
			return "modelName = " + modelName + ", " + "attr = " + modelAttr;
		}
	}

	/**
	 * Kept in the row view's tag, so a recycled row reuses its views without calling findViewById
	 * again.
	 */
	private class ModelItemHolder {
		ImageView imageView;
		View selectedView;
	}

	private class ModelListAdapter extends ArrayAdapter<ModelItem> {

		private final Context context;
		/**
		 * Stays null until the first tap, so no row is highlighted when the list first appears.
		 * Each row's attribute is compared against it with ==.
		 */
		private MonsterProductModelAttr selectedAttr;

		public ModelListAdapter(Context context, int textViewResourceId, List<ModelItem> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		public void setSelectedAttr(MonsterProductModelAttr selectedAttr) {
			this.selectedAttr = selectedAttr;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModelItemHolder holder = null;

			if (convertView != null) {
				holder = (ModelItemHolder) convertView.getTag();
			} else {
				holder = new ModelItemHolder();

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.model_list_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.img);
				holder.selectedView = convertView.findViewById(R.id.selectedView);

				convertView.setTag(holder);
			}

			ModelItem item = getItem(position);

			if (item != null) {
				holder.imageView.setImageResource(item.drawableResId);
				holder.selectedView.setVisibility(selectedAttr == item.modelAttr ? View.VISIBLE : View.INVISIBLE);
			}

			return convertView;
		}
	}

	private SettingsPopupMenu settingsPopup;
	private ModelListAdapter modelAdapter;

	private View rootView;
	private Context context;

	private ListView modelListView;
	private ImageView settingsButton;

	/**
	 * One shared controller, fetched when the fragment is built. The click handler both configures
	 * it and resets it.
	 */
	private MonsterBleController monsterManager = MonsterBleController.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getContext() below returns this field, so the views and adapter built in onCreateView
		// use the activity captured here.
		context = _mActivity;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_model_list, null);
		TextView selectDeviceTextView = (TextView)rootView.findViewById(R.id.txtSelectModel);
		TypeFaceUtil.applyTypeFace(context, selectDeviceTextView, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

		settingsButton = (ImageView)rootView.findViewById(R.id.toolbarSettings);
		settingsPopup = new SettingsPopupMenu(_mActivity, false);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
				settingsPopup.showAtAnchor(v);
			}
		});

		modelListView = (ListView)rootView.findViewById(R.id.listView);

		// Final so the click listener can index it by position. The adapter is built from this
		// same list, so positions line up.
		final List<ModelItem> items = new ArrayList<>();

		for(ModelListAttr attr : ModelListAttr.values()) {
			ModelItem item = new ModelItem();
			item.modelName = attr.getName();
			item.modelAttr = attr.getMonsterProductModelAttr();
			item.drawableResId = attr.getDrawableResId();

			items.add(item);
		}

		// -1 because getView inflates its own layout and never uses a text view id.
		modelAdapter = new ModelListAdapter(getContext(), -1, items);
		modelListView.setAdapter(modelAdapter);

		modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("position = " + position);

				ModelItem holder = items.get(position);
				Logger.debug("holder = " + holder);

				// The highlight moves to the tapped row before any navigation happens.
				modelAdapter.setSelectedAttr(holder.modelAttr);
				modelAdapter.notifyDataSetChanged();

				// Runs on every tap, even when the tapped model is already the current one.
				monsterManager.setProductAttr(holder.modelAttr);

				// Example: current 96 and LUNA tapped goes straight to GroupFragment with no
				// reset. Current 96 and SOLARX tapped sets modeId to 97, runs the reset below,
				// then stores 97.
				int modeId = AppState.currentModel;

				// 96 = LUNA, 97 = SOLARX; switching to another model resets the controller first
				if(holder.modelAttr == MonsterProductModelAttr.LUNA) {
					if(modeId != 96) {
						modeId = 96;
					} else {
						start(new GroupFragment());
						return;
					}
				} else if(holder.modelAttr == MonsterProductModelAttr.SOLARX) {
					if(modeId != 97) {
						modeId = 97;
					} else {
						start(new GroupFragment());
						return;
					}
				} else {
					// Any other attribute keeps this screen and resets nothing, although
					// setProductAttr has already been called.
					return;
				}

				monsterManager.stopScanning();
				monsterManager.setConnectAddress(null);
				monsterManager.selectGroup(0);
				monsterManager.closeController();

				// Written only after the reset, so a later tap on the same model skips the reset.
				AppState.currentModel = modeId;

				start(new GroupFragment());
			}
		});

		return rootView;
	}

	@Override
	public void onSupportVisible() {
		super.onSupportVisible();
	}

	@Override
	public void onSupportInvisible() {
		super.onSupportInvisible();
	}
}
