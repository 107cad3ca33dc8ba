/*
 * Shows a popup for choosing the audio source of a connected BLE speaker. It reveals only the
 * source rows that the current product type supports, highlights the device's stored source mode,
 * and acts on a tap. createContentView inflates the layout. getAnimatedView then runs initViews,
 * which binds the TextView fields that every later method reads, so it has to run before onShown
 * or a click. onShown refreshes the highlight and registers a GATT callback that refreshes it
 * again on system_state data, and onDismiss unregisters that callback. A tap either launches an
 * external app or sends a BLE command, and it posts an EventSourceSwitch for other subscribers.
 */
package app.popup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.TypeFaceUtil.TypeFaceMode;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import app.ble.gatt.GattDataCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import util.HexUtil;
import util.Logger;
import util.DisplayUtil;
import org.greenrobot.eventbus.EventBus;
import widget.PopupBase;

public class PopupSourceSwitch extends PopupBase implements OnClickListener{
	/**
	 * The music-on-device and music-services rows always get this class as their click listener,
	 * and refreshSourceSelection never marks either of them selected.
	 */
	private TextView musicOnDeviceView;
	private TextView musicServicesView;
	private TextView bluetoothView;
	private TextView auxinView, usbPlayerView, sdPlayerView, fmView, amView, noaaView;
	/**
	 * This is the process-wide controller singleton, taken once at construction and used for
	 * device lookup, commands and callback registration.
	 */
	private MonsterBleController deviceManager = MonsterBleController.getInstance();
	
	public PopupSourceSwitch(Activity context) {
		super(context, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setDismissOnOutsideTouch(true);
	}
	
	// Returns the first launcher activity (sorted by label) whose package name contains "music"
	private ResolveInfo findMusicActivity() {
	    Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> topPackages = packageManager.queryIntentActivities(intent, 0);
		
		// Sorting by label, case-insensitively, means the first match in the loop below is
		// alphabetical by visible app name rather than in query order; each comparison reloads
		// both labels from the PackageManager.
		Collections.sort(topPackages, new Comparator<ResolveInfo>() {  
	        @Override  
	        public int compare(ResolveInfo lhs, ResolveInfo rhs) { 
	        	return String.CASE_INSENSITIVE_ORDER.compare(
	        			lhs.loadLabel(getActivity().getPackageManager()).toString(),  
	                    rhs.loadLabel(getActivity().getPackageManager()).toString());
	        }  
	    });
	    
	    for (int i = 0; i < topPackages.size(); i ++) {
		    ResolveInfo rinfo = topPackages.get(i);
		    final ActivityInfo activityInfo = rinfo.activityInfo;
		    String packageName = activityInfo.packageName;
		    String launcherActivity = activityInfo.name;
		    Logger.debug("pkg = " + activityInfo.loadLabel(getActivity().getPackageManager()) + "----" + packageName + "----" + launcherActivity);
		    // The match is on the lowercased package name, not the label, so
		    // "com.Example.MusicBox" matches but an app labelled "Music" with an unrelated package
		    // does not.
		    if (packageName.toLowerCase().contains("music")) {
		    	return rinfo;
		    }
	    }
	    
	    // A null result makes onClick fall back to showMusicNotInstalledDialog.
	    return null;
    }

	/**
	 * Picks the master device, or the selected device when isAnyProduct is true, the same choice
	 * onClick makes. With no device, nothing changes and earlier highlights stay. Otherwise the
	 * seven source rows are cleared and at most one is set again; a mode outside the chain leaves
	 * all seven cleared.
	 */
	private void refreshSourceSelection() {
		BleDeviceBase device = deviceManager.getMasterDevice();
		if (deviceManager.isAnyProduct()) {
			device = deviceManager.getSelectedDevice();
		}
		if (device != null) {
			MonsterStoredDataStatus storedStatus = device.getStoredDataStatus();
			bluetoothView.setSelected(false);
			auxinView.setSelected(false);
			usbPlayerView.setSelected(false);
			sdPlayerView.setSelected(false);
			fmView.setSelected(false);
			amView.setSelected(false);
			noaaView.setSelected(false);
			
			// The chain stops at the first matching mode, so exactly one row is selected for a
			// listed mode.
			if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin){
				auxinView.setSelected(true);
			}else if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeBT){
				bluetoothView.setSelected(true);
			}else if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM){
				fmView.setSelected(true);
			}else if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAM){
				amView.setSelected(true);
			}else if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeNOAA){
				noaaView.setSelected(true);
			}else if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer){
				usbPlayerView.setSelected(true);
			}else if(storedStatus.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer){
				sdPlayerView.setSelected(true);
			}
		}
	}
	
	/**
	 * Binds the fields and hides every device-specific row with its companion view* view, then
	 * reveals and wires only what the product flags allow. Hidden rows get no listener, so they
	 * cannot reach onClick.
	 */
	private void initViews() {
		Logger.debug("PopupSourceSwitch initUI");
		musicOnDeviceView = (TextView) findViewById(R.id.txtMusicOnDevice);
		musicServicesView = (TextView) findViewById(R.id.txtMusicServices);
		bluetoothView = (TextView) findViewById(R.id.txtBluetooth);
		auxinView = (TextView) findViewById(R.id.txtAuxin);
		amView = (TextView) findViewById(R.id.txtAM);
		fmView = (TextView) findViewById(R.id.txtFM);
		noaaView = (TextView) findViewById(R.id.txtNOAA);
		usbPlayerView = (TextView) findViewById(R.id.txtUSBPlayer);
		sdPlayerView = (TextView) findViewById(R.id.txtSDPlayer);
		// Radio and player rows use the bold face; Bluetooth, aux and the two app rows use the
		// medium face.
		TypeFaceUtil.applyTypeFace(getActivity(), usbPlayerView, TypeFaceMode.HelveticaBold);
		TypeFaceUtil.applyTypeFace(getActivity(), sdPlayerView, TypeFaceMode.HelveticaBold);
		TypeFaceUtil.applyTypeFace(getActivity(), amView, TypeFaceMode.HelveticaBold);
		TypeFaceUtil.applyTypeFace(getActivity(), fmView, TypeFaceMode.HelveticaBold);
		TypeFaceUtil.applyTypeFace(getActivity(), noaaView, TypeFaceMode.HelveticaBold);
		
		TypeFaceUtil.applyTypeFace(getActivity(), musicOnDeviceView, TypeFaceMode.HelveticaNeueMedium);
		TypeFaceUtil.applyTypeFace(getActivity(), musicServicesView, TypeFaceMode.HelveticaNeueMedium);
		TypeFaceUtil.applyTypeFace(getActivity(), bluetoothView, TypeFaceMode.HelveticaNeueMedium);
		TypeFaceUtil.applyTypeFace(getActivity(), auxinView, TypeFaceMode.HelveticaNeueMedium);
		
		musicOnDeviceView.setOnClickListener(this);
		musicServicesView.setOnClickListener(this);
		
		bluetoothView.setOnClickListener(this);
		
		// Starting from everything hidden lets each branch below reveal only what applies.
		auxinView.setVisibility(View.GONE);
		findViewById(R.id.viewAuxin).setVisibility(View.GONE);
		usbPlayerView.setVisibility(View.GONE);
		findViewById(R.id.viewUSBPlayer).setVisibility(View.GONE);
		sdPlayerView.setVisibility(View.GONE);
		findViewById(R.id.viewSDPlayer).setVisibility(View.GONE);
		amView.setVisibility(View.GONE);
		findViewById(R.id.viewAM).setVisibility(View.GONE);
		fmView.setVisibility(View.GONE);
		findViewById(R.id.viewFM).setVisibility(View.GONE);
		noaaView.setVisibility(View.GONE);
		findViewById(R.id.viewNOAA).setVisibility(View.GONE);
		
		// Traced for a device that reports only one flag: Rr4 shows AM, FM, NOAA and aux; Rr4Anz
		// shows AM, FM and aux; Rrx shows FM, NOAA and aux; RrxChange shows FM and aux; PaProduct
		// shows aux only.
		if(MonsterBleController.getInstance().isRr4() || MonsterBleController.getInstance().isRr4Anz() || MonsterBleController.getInstance().isRrx() || MonsterBleController.getInstance().isRrxChange() || MonsterBleController.getInstance().isPaProduct()){
			amView.setVisibility(View.VISIBLE);
			fmView.setVisibility(View.VISIBLE);
			if (!MonsterBleController.getInstance().isRr4Anz() && !MonsterBleController.getInstance().isRrxChange() && !MonsterBleController.getInstance().isPaProduct())
				noaaView.setVisibility(View.VISIBLE);
			auxinView.setVisibility(View.VISIBLE);
			
			findViewById(R.id.viewAuxin).setVisibility(View.VISIBLE);
			findViewById(R.id.viewAM).setVisibility(View.VISIBLE);
			findViewById(R.id.viewFM).setVisibility(View.VISIBLE);
			findViewById(R.id.viewNOAA).setVisibility(View.VISIBLE);
			
			amView.setOnClickListener(this);
			fmView.setOnClickListener(this);
			if (!MonsterBleController.getInstance().isRr4Anz() && !MonsterBleController.getInstance().isRrxChange() && !MonsterBleController.getInstance().isPaProduct())
				noaaView.setOnClickListener(this);
			auxinView.setOnClickListener(this);
			// Clearing the listener as well as hiding the row keeps AM, and FM for PaProduct, from
			// triggering a source event.
			if (MonsterBleController.getInstance().isRrx() || MonsterBleController.getInstance().isRrxChange() || MonsterBleController.getInstance().isPaProduct()) {
				amView.setVisibility(View.GONE);
				findViewById(R.id.viewAM).setVisibility(View.GONE);
				amView.setOnClickListener(null);
				
				if (MonsterBleController.getInstance().isPaProduct()) {
					fmView.setVisibility(View.GONE);
					findViewById(R.id.viewFM).setVisibility(View.GONE);
					fmView.setOnClickListener(null);
				}
			}
		}else {
			// Retro-and-Decora devices get USB player, SD player and FM, but no aux row.
			if(MonsterBleController.getInstance().isRetroAndDecora()){
				usbPlayerView.setVisibility(View.VISIBLE);
				sdPlayerView.setVisibility(View.VISIBLE);
				fmView.setVisibility(View.VISIBLE);
				findViewById(R.id.viewUSBPlayer).setVisibility(View.VISIBLE);
				findViewById(R.id.viewSDPlayer).setVisibility(View.VISIBLE);
				findViewById(R.id.viewFM).setVisibility(View.VISIBLE);
				usbPlayerView.setOnClickListener(this);
				sdPlayerView.setOnClickListener(this);
				fmView.setOnClickListener(this);
			}else{
				// Both inner branches end with only aux visible, because AM and FM were already
				// hidden at the start.
				if(MonsterBleController.getInstance().isLiuRetro() || MonsterBleController.getInstance().isRr270()){
					auxinView.setVisibility(View.VISIBLE);
					findViewById(R.id.viewAuxin).setVisibility(View.VISIBLE);
					amView.setVisibility(View.GONE);
					fmView.setVisibility(View.GONE);
					findViewById(R.id.viewAM).setVisibility(View.GONE);
					findViewById(R.id.viewFM).setVisibility(View.GONE);
				}else{
					auxinView.setVisibility(View.VISIBLE);
					findViewById(R.id.viewAuxin).setVisibility(View.VISIBLE);
				}
				auxinView.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * The positive button passes the stock music package name to HexUtil.openPackagePage; cancel
	 * only closes the dialog.
	 */
	private void showMusicNotInstalledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_dialog);
		builder.setTitle("");
		builder.setMessage(R.string.souce_music_not_install_google_music);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HexUtil.openPackagePage(getActivity(), "com.android.music");
			}
		});
		builder.create().show();
	}
	
	@Override
	public void onShown(View contentView) {
		super.onShown(contentView);
		// Refreshing before registering shows the stored mode at once, without waiting for the
		// next system_state notification.
		refreshSourceSelection();
		deviceManager.addGattDataCallback(sourceListener);
	}

	/**
	 * Added on each show and removed on every dismiss, so one popup holds at most one listener.
	 */
	private final GattDataCallback sourceListener = new GattDataCallback() {
			
			@Override
			public void onGattData(String deviceAdd, MonsterGattServiceAttr attr,
					byte[] data, int dataLength, MonsterDataActionType actionType) {
				// Only system_state data triggers a redraw, and every other attribute is ignored.
				if (attr == MonsterGattServiceAttr.system_state) {
					refreshSourceSelection();
				}
			}
		};

	@Override
	protected void onDismiss() {
		// Removing the callback stops GATT traffic from updating this popup's views once it is
		// closed.
		deviceManager.removeGattDataCallback(sourceListener);
	}
	
	@Override
	public View getAnimatedView() {
		// initViews runs every time this is called, rebinding fields and resetting visibility and
		// listeners; the returned view is the one the enter animation moves.
		initViews();
		return findViewById(R.id.popup_anima);
	}

	@Override
	public View createContentView() {
		return inflateLayout(R.layout.popup_window_view);
	}
	
	@Override
	public View createBackground() {
		// Returns no background view.
		return null;
	}

	@Override
	public void onClick(View v) {
		// The popup closes before any action, so a failure in the launch attempts below happens
		// with the popup already gone.
		dismiss();
		BleDeviceBase device = deviceManager.getMasterDevice();
		if (deviceManager.isAnyProduct()) {
			device = deviceManager.getSelectedDevice();
		}
		if(v == musicOnDeviceView){
			Logger.debug("txtMusicOnDevice click");
			// Try the stock music player, then Google Play Music, then any launcher app with "music" in its package
			try{
				// Any exception, such as the activity not being present, moves on to the Google
				// package and then to findMusicActivity.
				ComponentName cn = new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity");
				Intent mIntent = new Intent();
				mIntent.setComponent(cn);
				mIntent.setAction(Intent.ACTION_VIEW);
				mIntent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(mIntent);
				Logger.debug("start google music");
			}catch (Exception e){
				try{
					// The Google package is paired with a class name in the com.android.music
					// namespace.
					ComponentName cn = new ComponentName("com.google.android.music", "com.android.music.activitymanagement.TopLevelActivity");
					Intent mIntent = new Intent();
					mIntent.setComponent(cn);
					mIntent.setAction(Intent.ACTION_VIEW);
					mIntent.addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(mIntent);
				}catch (Exception e2) {
					ResolveInfo musicInfo = findMusicActivity();
					Logger.debug("no google music musicInfo = " + musicInfo);
					if (musicInfo == null) {
						showMusicNotInstalledDialog();
					} else {
						Intent mIntent = new Intent();
						// Launches the activity that findMusicActivity found, using its package
						// and class name.
						mIntent.setComponent(new ComponentName(musicInfo.activityInfo.packageName, musicInfo.activityInfo.name));
						mIntent.setAction(Intent.ACTION_VIEW);
						mIntent.addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(mIntent);
					}
				}
			}
		}else if(v == musicServicesView){
			try{
				// Starts a fixed launcher component; if that throws, the catch opens the package
				// page for the same package.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName("com.clearchannel.iheartradio.controller",
						"com.clearchannel.iheartradio.controller.activities.NavDrawerActivity");
				i.setComponent(cn);
				i.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(i);
			}catch (Exception e) {
				HexUtil.openPackagePage(getActivity(), "com.clearchannel.iheartradio.controller");
			}
		}else if(v == bluetoothView){
			Logger.debug("txtBluetooth");
			//send Bluetooth event to bluetooth
			if(device != null)
				deviceManager.play(device.getAddress());
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.bluetooth));
		}else if(v == auxinView){
			Logger.debug("txtAuxin");
			//send Auxin event to Auxin
			if(device != null)
				deviceManager.selectAuxSource(device.getAddress());
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.auxin));
		}else if(v == fmView){
			Logger.debug("txtFM");
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.fm));
		}else if(v == amView){
			Logger.debug("txtAM");
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.am));
		}else if(v == noaaView){
			Logger.debug("txtNOAA");
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.noaa));
		}else if(v == usbPlayerView){
			Logger.debug("txtUSBPlayer");
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.usbPlayer));
		}else if(v == sdPlayerView){
			Logger.debug("txtSDPlayer");
			EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.sdPlayer));
		}
	}
	
	@Override
	protected Animation createExitAnimation() {
		// Returns no exit animation.
		return null;
	}

	@Override
	protected Animation createEnterAnimation() {
		// The content slides up from 100 dp below its final place; on a screen where 1 dp is 2 px,
		// it starts 200 px low.
		TranslateAnimation show = new TranslateAnimation(0, 0, 
				DisplayUtil.dpToPx(getActivity(), 100),0);
		show.setDuration(450);
		// An overshoot tension of 2 carries the view slightly past its final position before it
		// settles back within the 450 ms.
		show.setInterpolator(new OvershootInterpolator(2));
		return show;
	}
}
