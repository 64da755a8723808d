/*
 * Runs the earbud setup flow: it scans over Bluetooth LE for devices whose name contains
 * DEVICE_NAME, keeps those the phone is also bonded with, and walks the user through full-screen
 * layouts to pick one and connect. onResume starts the scan and a timed check. Each check
 * intersects the discovered set with the bonded set, and the result decides which layout comes
 * next. Each show*Screen method makes exactly one of the eight RelativeLayouts visible and hides
 * the other seven. Connecting goes through the inherited GaiaLink, whose messages arrive on
 * GaiaHandler. A connection opens DeviceControlActivity and finishes this activity.
 */
package com.alvinor.bravensport.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravensport.R;
import com.alvinor.bravensport.adapters.DevicesListAdapter;
import com.alvinor.bravensport.classes.AlvinorDevice;
import com.csr.gaia.library.GaiaLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeviceScanActivity  extends ModelActivity implements DevicesListAdapter.IListAdapterListener, View.OnClickListener {

	/**
	 * Log tag shared by every Log call in this class except the one in onDeviceItemSelected, which
	 * passes the literal string "TAG".
	 */
	public static String TAG = DeviceScanActivity.class.getSimpleName();
	/**
	 * Loaded in onCreate before setUpLayout, because setUpLayout applies all three typefaces to
	 * its text views.
	 */
	public static Typeface typeface_reg;
	private Typeface typeface_med;
	private Typeface typeface_bold;

    /**
     * Matched with contains, not equals, so any advertised name that includes this text passes
     * both scan filters.
     */
    public static String DEVICE_NAME = "Flye Sport";
	/**
	 * Delay in milliseconds for each wait stage in updateListDevices. With two stages, a phone
	 * that finds nothing reaches the connect-Bluetooth screen 8000 + 8000 = 16000 ms after
	 * onResume.
	 */
	private static int SUCCESS_TIMEOUT = 8000;
	/**
	 * Chooses the path in updateListDevices: true checks bonds at once, false waits for scan
	 * results first.
	 */
	private boolean from_settings = false;
	

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Snapshot taken by updateListDevices; getPairedAlvinorDevices needs it set and reads it from
	 * the delayed runnables without reading bonds again.
	 */
	private Set<BluetoothDevice> pairedDevices;
	/**
	 * Every matching device seen by either scan callback, in first-seen order, each stored with
	 * the RSSI of that first sighting.
	 */
	public Set<AlvinorDevice> alvinorDevices;
	/**
	 * A single list instance that getPairedAlvinorDevices clears and refills, so every assignment
	 * from that method stores the same object back.
	 */
	public ArrayList<AlvinorDevice> pairedAlvinorDevices;

	private BluetoothLeScanner mLEScanner;
	/**
	 * Created once by getScanCallback so that stopScan receives the same instance that startScan
	 * was given.
	 */
	private ScanCallback scanCallback;

	private Handler mHandler;
	private Context mContext;
	private ProgressDialog progressDialog;
	/**
	 * Device that the done button connects to; set by showFounditScreen or onDeviceItemSelected.
	 */
	private BluetoothDevice mDevice;

	/**
	 * Holds the runnable most recently posted by updateListDevices, so removeCallbacks in onPause
	 * cancels whichever wait stage is pending.
	 */
	private Runnable runnable;
	private static final String HEXES = "0123456789ABCDEF";

	private Animation animRotate;
	private DevicesListAdapter mPairedDevicesAdapter;
	private RecyclerView devices_recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_main);
		typeface_reg = Typeface.createFromAsset(getAssets(), "fonts/Berthold Akzidenz Grotesk BE Regular.ttf");
		typeface_med = Typeface.createFromAsset(getAssets(), "fonts/AkzidenzGroteskBE Md.otf");
		typeface_bold = Typeface.createFromAsset(getAssets(), "fonts/Berthold Akzidenz Grotesk BE Bold.otf");



		mContext = this;
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Attempting to connect. Please wait...");
		// Created on the main thread, so the runnables posted to it run on the UI thread and may
		// change views directly.
		mHandler = new Handler();
		alvinorDevices = new LinkedHashSet<>();
		pairedAlvinorDevices = new ArrayList<>();
		from_settings = false;

		// Must be loaded before setUpLayout, which starts this animation on two progress images.
		animRotate = AnimationUtils.loadAnimation(getApplicationContext(), 
                R.anim.rotate); 

		setUpLayout();

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// With no adapter the activity finishes right after the toast, and no scanner is fetched.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			}
		}

	}

	/**
	 * Keeps each discovered device whose address string equals the address of a bonded device,
	 * using a nested loop over both sets. Example: discovered {A, B} and bonded {B, C} give [B].
	 * The list is cleared first, so repeated calls do not pile up old matches.
	 */
	private ArrayList<AlvinorDevice> getPairedAlvinorDevices() {
		pairedAlvinorDevices.clear();

		for(AlvinorDevice alvinorDevice:alvinorDevices){
			for (BluetoothDevice device : pairedDevices) {
				if(alvinorDevice.getDevice().getAddress().equals(device.getAddress())) {
					pairedAlvinorDevices.add(alvinorDevice);
				}
			}
		}
		// The natural ordering of AlvinorDevice decides which device comes first, and
		// showFounditScreen always takes index 0.
		Collections.sort(pairedAlvinorDevices);
		return pairedAlvinorDevices;
	}



	private RelativeLayout lay_scan;
	private RelativeLayout lay_scan_fail;
	private RelativeLayout lay_all_earbuds;
	private RelativeLayout lay_scan_succ;
	private RelativeLayout lay_pair_settings;
	private RelativeLayout lay_active_ble_pairing_mode;
	private RelativeLayout lay_no_earbuds_available;
	private RelativeLayout lay_sounds_good;


	private TextView home_text,
			home_text1,
			home_text2,
			home_text3,
			home_text_search,
			home_text_fail,
			home_text1_fail,
			home_text2_fail,
			home_text3_fail,
			home_text_search_again,
			home_text_succ,
			home_text1_succ,
			abpm_text1, abpm_text2, abpm_text3, abpm_text4, abpm_text5, abpm_text6, abpm_text7,
			nea_text1, nea_text2, nea_text3, nea_text4,
			ctb_text1, ctb_text2,
			text_list_device, text_list_device1,
			sg_text1, sg_text2, sg_text3, sg_text4;


	private ImageView no_earbuds_progress;
	private ImageView retry_img;
	private ImageView next_img;
	private ImageView done_img;
	private ImageView close_img;

	private ImageView pair_img;
	private Button scan_succ_setup;
	private ImageView power_on_progress;
	private TextView deviceName;
	private TextView deviceModel;

	
	/**
	 * Binds every view this activity uses, sets typefaces and registers this activity as click
	 * listener for the seven clickable views handled in onClick.
	 */
	private void setUpLayout()
	{
		close_img = (ImageView) findViewById(R.id.close_img);
		close_img.setOnClickListener(this);

		home_text = (TextView) findViewById(R.id.home_text);
		home_text1 = (TextView) findViewById(R.id.home_text1);
		home_text2 = (TextView) findViewById(R.id.home_text2);
		home_text3 = (TextView) findViewById(R.id.home_text3);
		home_text_search = (TextView) findViewById(R.id.home_text_searching);


		abpm_text5 = (TextView) findViewById(R.id.abpm_text5);
		abpm_text6 = (TextView) findViewById(R.id.abpm_text6);
		abpm_text7 = (TextView) findViewById(R.id.abpm_text7);


		power_on_progress = (ImageView)findViewById(R.id.power_on_progress);
		power_on_progress.startAnimation(animRotate);


		lay_scan = (RelativeLayout)findViewById(R.id.lay_scan);
		lay_scan_fail = (RelativeLayout) findViewById(R.id.lay_scan_fail);



		
		home_text.setTypeface(typeface_bold);
		home_text1.setTypeface(typeface_reg);
		home_text2.setTypeface(typeface_reg);
		home_text3.setTypeface(typeface_reg);
		abpm_text5.setTypeface(typeface_reg);
		abpm_text6.setTypeface(typeface_reg);
		abpm_text7.setTypeface(typeface_reg);

		home_text_search.setTypeface(typeface_bold);




		home_text_fail = (TextView) findViewById(R.id.home_text_fail);
		home_text1_fail = (TextView) findViewById(R.id.home_text1_fail);
		home_text2_fail = (TextView) findViewById(R.id.home_text2_fail);
		home_text3_fail = (TextView) findViewById(R.id.home_text3_fail);

		no_earbuds_progress = (ImageView)findViewById(R.id.no_earbuds_progress);
		no_earbuds_progress.startAnimation(animRotate);

		home_text_fail.setTypeface(typeface_bold);
		home_text1_fail.setTypeface(typeface_reg);
		home_text2_fail.setTypeface(typeface_reg);
		home_text3_fail.setTypeface(typeface_bold);
		

		lay_no_earbuds_available = (RelativeLayout) findViewById(R.id.lay_no_earbuds_available);
		next_img = (ImageView)findViewById(R.id.next_img);
		next_img.setOnClickListener(this);



		abpm_text1 = (TextView) findViewById(R.id.abpm_text1);
		abpm_text2 = (TextView) findViewById(R.id.abpm_text2);
		abpm_text3 = (TextView) findViewById(R.id.abpm_text3);
		abpm_text4 = (TextView) findViewById(R.id.abpm_text4);

		abpm_text1.setTypeface(typeface_bold);
		abpm_text2.setTypeface(typeface_reg);
		abpm_text3.setTypeface(typeface_reg);
		abpm_text4.setTypeface(typeface_reg);

		
		lay_pair_settings = (RelativeLayout)findViewById(R.id.lay_pair_settings);
		pair_img = (ImageView)findViewById(R.id.pair_img);
		pair_img.setOnClickListener(this);
		
		ctb_text1 = (TextView) findViewById(R.id.ctb_text1);
		ctb_text2 = (TextView) findViewById(R.id.ctb_text2);

		ctb_text1.setTypeface(typeface_bold);
		ctb_text2.setTypeface(typeface_reg);

		
		lay_active_ble_pairing_mode = (RelativeLayout)findViewById(R.id.lay_active_ble_pairing_mode);

		retry_img = (ImageView)findViewById(R.id.retry_img);
		retry_img.setOnClickListener(this);

		nea_text1 = (TextView) findViewById(R.id.nea_text1);
		nea_text2 = (TextView) findViewById(R.id.nea_text2);
		nea_text3 = (TextView) findViewById(R.id.nea_text3);
		nea_text4 = (TextView) findViewById(R.id.nea_text4);


		nea_text1.setTypeface(typeface_bold);
		nea_text2.setTypeface(typeface_reg);
		nea_text3.setTypeface(typeface_reg);
		nea_text4.setTypeface(typeface_reg);

		
		lay_scan_succ = (RelativeLayout)findViewById(R.id.lay_scan_succ);
		deviceName = (TextView) findViewById(R.id.text_device_name1);
		deviceModel = (TextView) findViewById(R.id.text_device_model1);
		home_text_succ = (TextView) findViewById(R.id.home_text_succ);
		home_text1_succ = (TextView) findViewById(R.id.home_text1_succ);
		home_text_search_again = (TextView) findViewById(R.id.home_text_search_again);

		scan_succ_setup = (Button)findViewById(R.id.scan_succ_setup);




		


		home_text_succ.setTypeface(typeface_bold);
		home_text1_succ.setTypeface(typeface_reg);
		home_text_search_again.setTypeface(typeface_bold);
		home_text_search_again.setOnClickListener(this);
		scan_succ_setup.setOnClickListener(this);


		


		lay_all_earbuds = (RelativeLayout)findViewById(R.id.lay_all_earbuds);
		devices_recyclerView = (RecyclerView) findViewById(R.id.devices_recyclerView);
		// Horizontal list of candidate devices, filled later by setListDevices when the user asks
		// to search again.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
		devices_recyclerView.setLayoutManager(layoutManager);
		mPairedDevicesAdapter = new DevicesListAdapter(this);
		devices_recyclerView.setAdapter(mPairedDevicesAdapter);


		text_list_device = (TextView) findViewById(R.id.text_list_device);
		text_list_device1 = (TextView) findViewById(R.id.text_list_device1);


		text_list_device.setTypeface(typeface_bold);
		text_list_device1.setTypeface(typeface_reg);

		
		lay_sounds_good = (RelativeLayout)findViewById(R.id.lay_sounds_good);
		done_img = (ImageView)findViewById(R.id.done_img);
		done_img.setOnClickListener(this);

		sg_text1 = (TextView) findViewById(R.id.sg_text1);
		sg_text2 = (TextView) findViewById(R.id.sg_text2);
		sg_text3 = (TextView) findViewById(R.id.sg_text3);
		sg_text4 = (TextView) findViewById(R.id.sg_text4);

		sg_text1.setTypeface(typeface_bold);
		sg_text2.setTypeface(typeface_reg);
		sg_text3.setTypeface(typeface_reg);
		sg_text4.setTypeface(typeface_reg);
	
		
	}

	/**
	 * If Bluetooth is off, asks the user to turn it on with request code 1 and starts neither scan
	 * nor timer here. Otherwise it starts scanning and the timed bond check together, so results
	 * can build up while the timer runs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		} else {
			scanLeDevice(true);
			updateListDevices();
		}
	}

	/**
	 * Two paths. With from_settings set, the bond check runs immediately and picks the found
	 * screen or the retry screen. Otherwise the first check runs after SUCCESS_TIMEOUT. On a hit
	 * it shows the found screen. On a miss it shows the no-earbuds screen and posts a second check
	 * after the same delay. If that check also misses, it stops the scan and shows the
	 * connect-Bluetooth screen.
	 */
	private void updateListDevices()
	{
		pairedDevices = mBluetoothAdapter.getBondedDevices();

		if(from_settings) {
			pairedAlvinorDevices = getPairedAlvinorDevices();
			if(pairedAlvinorDevices.size()>0) {
				showFounditScreen();
			}else{
				showRetryScreen();
			}

		}else {
			runnable = new Runnable() {
				@Override
				public void run() {
					pairedAlvinorDevices = getPairedAlvinorDevices();
					if (pairedAlvinorDevices.size() > 0) {
						showFounditScreen();

					} else {
						showNoEarbudsScreen();
						// Replaces the field before posting, so onPause cancels this second stage
						// rather than the first stage, which has already run.
						runnable = new Runnable() {
							@Override
							public void run() {
								pairedAlvinorDevices = getPairedAlvinorDevices();
								if (pairedAlvinorDevices.size() > 0) {
									showFounditScreen();
								} else {
									scanLeDevice(false);
									showConnectBluetoothScreen();
								}
								mHandler.removeCallbacks(runnable);
							}
						};
						mHandler.postDelayed(runnable, SUCCESS_TIMEOUT);
					}
				}
			};
			mHandler.postDelayed(runnable, SUCCESS_TIMEOUT);
		}
	}

	/**
	 * The system delivers this before onResume, so a result for code 100 makes the coming
	 * updateListDevices take the immediate path. The enable request in onResume uses code 1, so
	 * its result leaves the flag unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100) {
			from_settings = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Stops scanning and cancels the pending timed check, so no screen changes while the activity
	 * is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
		mHandler.removeCallbacks(runnable);
	}

	/**
	 * Does nothing while the adapter is disabled. Below Lollipop it uses the legacy callback. From
	 * Lollipop on it uses the cached ScanCallback and fetches the scanner again if onCreate left
	 * it null.
	 */
	private void scanLeDevice(final boolean enable) {
		if (mBluetoothAdapter.isEnabled()) {
			if (!enable) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				} else {
					Log.i(TAG, "Stopping scan");
					// Failures while stopping are swallowed, so onPause and onDestroy can both
					// stop the scan without checking state.
					try {
						mLEScanner.stopScan(getScanCallback());
					} catch (Exception e) {
						//do nothing
					}
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				} else {
					if (mLEScanner == null) {
						mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
					}
					mLEScanner.startScan(getScanCallback());
				}
			}
		}
	}

	/**
	 * Lazily builds the Lollipop callback. A result is kept only when it has a scan record with
	 * service UUIDs, a non-null device and a name containing DEVICE_NAME. A device already in
	 * alvinorDevices is not added again, so its stored RSSI is never updated.
	 */
	public ScanCallback getScanCallback() {
		if (scanCallback == null) {
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					BluetoothDevice btDevice = result.getDevice();

					Log.i(TAG, "onLeScan device: getScanCallback scanning");
					if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null && btDevice != null) {
						if (btDevice.getName() != null && btDevice.getName().contains(DEVICE_NAME)) {
							Log.i(TAG, "onLeScan device: " + btDevice.getName());
							Log.i(TAG, "onLeScan device: " + btDevice.getAddress());
							Log.i(TAG, "onLeScan device: rssi" + result.getRssi());
							if (!AlvinorDevice.isDeviceInSet(alvinorDevices, btDevice)) {

								alvinorDevices.add(new AlvinorDevice(btDevice, result.getRssi()));
							}

						}
					}
				}
			};
		}
		return scanCallback;
	}

	/**
	 * Each call returns a new handler bound to this activity.
	 */
	@Override
	protected Handler getGaiaHandler() {
		return new GaiaHandler(this);
	}

	private class GaiaHandler extends Handler {
		final WeakReference<DeviceScanActivity> mActivity;

		public GaiaHandler(DeviceScanActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		/**
		 * Dismisses the connecting dialog on any message first, then maps msg.what to a GaiaLink
		 * message. CONNECTED leaves for the control screen, ERROR calls gotoSettingsMessage, and
		 * DISCONNECTED is only logged.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (GaiaLink.Message.valueOf(msg.what)) {
			case CONNECTED:
				Log.d(TAG, "CONNECTED");
				onConnect();
				break;
			case DISCONNECTED:
				Log.d(TAG, "DISCONNECTED");
				break;
			case ERROR:
				Log.d(TAG, "ERROR");
					gotoSettingsMessage(DeviceScanActivity.this);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * An empty list skips setListDevices, so the adapter keeps whatever list it held before; both
	 * notify calls reach the same adapter object set in setUpLayout.
	 */
	private void setListDevices(ArrayList<AlvinorDevice> listDevices) {
		if (!listDevices.isEmpty()) {
			mPairedDevicesAdapter.setListDevices(listDevices);
		}

		mPairedDevicesAdapter.notifyDataSetChanged();
		devices_recyclerView.getAdapter().notifyDataSetChanged();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// The set is updated on the UI thread, the same thread the handler runnables read
			// alvinorDevices on.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "onLeScan device: mLeScanCallback scanning");
					try {
						if (device != null && device.getName() != null) {
							if (device.getName().contains(DEVICE_NAME)) {
								Log.i(TAG, "onLeScan device: " + device.getName());
								Log.i(TAG, "onLeScan device: " + device.getAddress());
								Log.i(TAG, "onLeScan device: rssi " + rssi);
								if (!AlvinorDevice.isDeviceInSet(alvinorDevices, device)) {
									alvinorDevices.add(new AlvinorDevice(device, rssi));
								}
							}
						}
					}catch (Exception e){e.printStackTrace();}

				}
			});

		}
	};

	/**
	 * Already connected to this address: goes straight to onConnect. Not connected: shows the
	 * dialog and starts a connection whose outcome arrives on GaiaHandler. Connected to a
	 * different address: neither branch runs.
	 */
	private void connectDevice(BluetoothDevice device) {
		if (mGaiaLink.isConnected() && mGaiaLink.getBluetoothAddress().equals(device.getAddress())) {
			onConnect();
		} else if (device != null && !mGaiaLink.isConnected()) {
			progressDialog.show();
			mGaiaLink.connect(device, mTransport);
		}
	}

	/**
	 * Routes each clickable view to the next step; next_img leads to the connect-Bluetooth screen,
	 * pair_img and retry_img call gotoSettings, close_img calls onConnect without connecting, and
	 * home_text_search_again refills the list before showing it.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.next_img:
			showConnectBluetoothScreen();
			break;
		case R.id.pair_img:
			gotoSettings();
			break;
		case R.id.retry_img:
			gotoSettings();
			break;
		case R.id.scan_succ_setup:
			showSoundsGoodScreen();
			break;
		case R.id.home_text_search_again:
			setListDevices(pairedAlvinorDevices);
			showAllEarbudsScreen();
			break;
		case R.id.done_img:
			// Uses the device chosen on the found screen or the list screen.
			Log.i(TAG, "Connecting to: " + mDevice.getName());
			connectDevice(mDevice);
			break;
		case R.id.close_img:
			onConnect();
			break;
		}
	}



	/**
	 * Finishes this activity after starting the control screen, so Back from there does not return
	 * to the scan flow.
	 */
	private void onConnect() {

		Log.i(TAG, "Connected to peripheral");
		Intent intent = new Intent(mContext, DeviceControlActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called back from IListAdapterListener when a device is clicked
	 *
	 * @param device
	 *            the device clicked
	 */
	@Override
	public void onDeviceItemSelected(BluetoothDevice device) {

        Log.v("TAG","BluetoothDevice getName = "+ device.getAddress());
		// Stores the choice for the done button; the connection itself only starts when done_img
		// is clicked.
		mDevice = device;
		showSoundsGoodScreen();
	}

	/**
	 * Stops scanning once more, in case the activity is destroyed without going through onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		scanLeDevice(false);
	}

	




	/**
	 * Shows lay_scan_fail only; updateListDevices shows it between its first and second wait.
	 */
	private void showNoEarbudsScreen(){
		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.VISIBLE);
		lay_scan_succ.setVisibility(View.GONE);
		lay_all_earbuds.setVisibility(View.GONE);
		lay_sounds_good.setVisibility(View.GONE);
		lay_active_ble_pairing_mode.setVisibility(View.GONE);
		lay_pair_settings.setVisibility(View.GONE);
		lay_no_earbuds_available.setVisibility(View.GONE);
	}

	private void showActivatePairScreen(){
		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.GONE);
		lay_scan_succ.setVisibility(View.GONE);
		lay_all_earbuds.setVisibility(View.GONE);
		lay_sounds_good.setVisibility(View.GONE);
		lay_active_ble_pairing_mode.setVisibility(View.VISIBLE);
		lay_pair_settings.setVisibility(View.GONE);
		lay_no_earbuds_available.setVisibility(View.GONE);
	}



	/**
	 * Shows lay_pair_settings, reached from next_img or when the second timed check finds nothing.
	 */
	private void showConnectBluetoothScreen(){
		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.GONE);
		lay_scan_succ.setVisibility(View.GONE);
		lay_all_earbuds.setVisibility(View.GONE);
		lay_sounds_good.setVisibility(View.GONE);
		lay_active_ble_pairing_mode.setVisibility(View.GONE);
		lay_pair_settings.setVisibility(View.VISIBLE);
		lay_no_earbuds_available.setVisibility(View.GONE);
	}

	/**
	 * Shows lay_no_earbuds_available, the miss result of the immediate check after returning with
	 * code 100.
	 */
	private void showRetryScreen(){
		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.GONE);
		lay_scan_succ.setVisibility(View.GONE);
		lay_all_earbuds.setVisibility(View.GONE);
		lay_sounds_good.setVisibility(View.GONE);
		lay_active_ble_pairing_mode.setVisibility(View.GONE);
		lay_pair_settings.setVisibility(View.GONE);
		lay_no_earbuds_available.setVisibility(View.VISIBLE);
	}

	/**
	 * Precondition: pairedAlvinorDevices is non-empty, which every caller checks with size() > 0.
	 * Both text fields show the device name.
	 */
	private void showFounditScreen(){
		// Index 0 is the first entry after the sort in getPairedAlvinorDevices.
		AlvinorDevice alvinorDevice = pairedAlvinorDevices.get(0);
		mDevice = alvinorDevice.getDevice();
		deviceName.setText(mDevice.getName());
		deviceModel.setText(mDevice.getName());

		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.GONE);
		lay_scan_succ.setVisibility(View.VISIBLE);
		lay_all_earbuds.setVisibility(View.GONE);
		lay_sounds_good.setVisibility(View.GONE);
		lay_active_ble_pairing_mode.setVisibility(View.GONE);
		lay_pair_settings.setVisibility(View.GONE);
		lay_no_earbuds_available.setVisibility(View.GONE);
	}

	/**
	 * Shows the horizontal device list filled by setListDevices just before this call.
	 */
	private void showAllEarbudsScreen(){
		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.GONE);
		lay_scan_succ.setVisibility(View.GONE);
		lay_all_earbuds.setVisibility(View.VISIBLE);
		lay_sounds_good.setVisibility(View.GONE);
		lay_active_ble_pairing_mode.setVisibility(View.GONE);
		lay_pair_settings.setVisibility(View.GONE);
		lay_no_earbuds_available.setVisibility(View.GONE);
	}


	/**
	 * Last step before connecting; done_img on this layout connects to mDevice.
	 */
	private void showSoundsGoodScreen(){
		lay_scan.setVisibility(View.GONE);
		lay_scan_fail.setVisibility(View.GONE);
		lay_scan_succ.setVisibility(View.GONE);
		lay_all_earbuds.setVisibility(View.GONE);
		lay_sounds_good.setVisibility(View.VISIBLE);
		lay_active_ble_pairing_mode.setVisibility(View.GONE);
		lay_pair_settings.setVisibility(View.GONE);
		lay_no_earbuds_available.setVisibility(View.GONE);
	}





}
