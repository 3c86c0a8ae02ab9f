/*
 * Feeds a list view with one row per app registered under an identifier, each showing the app's
 * label, icon and an access switch. The list comes from the shared AppInformationReader singleton.
 * The adapter registers as its observer, so each change there re-reads the list and redraws the
 * rows. Toggling a switch sends the new access choice to the policy manager on a background task
 * and mirrors it into that row's CustomApplicationInfo. The switches can be operated only while
 * service access is on; otherwise every row shows its switch off.
 */
package com.intel.privacyapplication.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This class work as a {@link BaseAdapter} which will work as bridge between
 * the UI component in PrivacyApplication Activity and the real information
 * which stored inside the list of CustomApplicationInfo
 * 
 */
class AppListAdapter extends BaseAdapter implements Observer {
	private static final String TAG = "AWARE_PRIVACY";
	private Context mContext;
	/**
	 * Key passed to the reader to choose which registered apps are listed, and forwarded with each
	 * access change.
	 */
	private String mIdentifier;
	private int mResourceId;
	private List<CustomApplicationInfo> mAppList;
	/**
	 * When false, every switch is locked and shown off, whatever access the app has stored.
	 */
	private boolean mServiceAccess;
	private AppInformationReader mAppReader;


	public AppListAdapter(Context context, int textViewResourceId,
			boolean serviceAccess, String identifier) {
		super();
		mIdentifier = identifier;
		mAppList = AppInformationReader.getInstance().getRegisteredAppList(mIdentifier);
		mContext = context;
		mServiceAccess = serviceAccess;
		mResourceId = textViewResourceId;
		mAppReader = AppInformationReader.getInstance();
		// Registering here links the adapter to the singleton's notifications, which update()
		// relies on.
		mAppReader.addObserver(this);
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		ApplicationHolder appHolder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mResourceId, parent, false);
			appHolder = new ApplicationHolder();
			appHolder.appname = (TextView) convertView
					.findViewById(R.id.ps_setting_app_name);
			appHolder.appicon = (ImageView) convertView
					.findViewById(R.id.ps_setting_app_icon);
			appHolder.onOff = (Switch) convertView
					.findViewById(R.id.ps_setting_app_switch);
			// If the inflated layout lacks any of the three views, the row is returned without a
			// tag and its views stay unfilled.
			if (appHolder.appname == null || appHolder.appicon == null
					|| appHolder.onOff == null)
				return convertView;
			convertView.setTag(appHolder);
		} else {
			appHolder = (ApplicationHolder) convertView.getTag();
		}

		CustomApplicationInfo cai = (CustomApplicationInfo) getItem(position);
		final boolean isAccess = cai.isAccess();
		final String cert = cai.getAppCert();
		final String packageName = cai.getAppPackage();
		final String appName;

		PackageManager pm = mContext.getPackageManager();
		try {
			// The label and icon are read from the installed package on every bind, so an app that
			// is no longer installed gives an unfilled row.
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			if (pkgInfo == null)
				return convertView;
			
			appName = pkgInfo.applicationInfo.loadLabel(pm).toString();
			Drawable icon = pm.getApplicationIcon(packageName);
			appHolder.appicon.setImageDrawable(icon);
			appHolder.appname.setText(appName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return convertView;
		}
		final CustomApplicationInfo selectCai = cai;
		// detach the listener of a recycled row so setting the state does not trigger it
		appHolder.onOff.setOnCheckedChangeListener(null);
		
		if (mServiceAccess == true) {
			appHolder.onOff.setClickable(true);
			// isAccess is true when any displayed service of the app has access.
			appHolder.onOff.setChecked(isAccess);
			
			appHolder.onOff
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							Log.d(TAG, "click changed!");
							// The parameters go in a fixed order: name, package, certificate,
							// identifier, then the flag as text. doInBackground reads them by
							// index and needs all five.
							new ModifyAccessTask().execute(appName,
									packageName, cert, mIdentifier, Boolean.toString(isChecked));
							// Updating the model keeps the switch consistent when the row is
							// recycled and bound again.
							selectCai.setAccessStatus(isChecked);
						}
					});

		} else {
			appHolder.onOff.setClickable(false);
			appHolder.onOff.setChecked(false);
		}
		return convertView;
	}


	@Override
	public void update(Observable observable, Object data) {
		Log.d(TAG, "app update !!");
		// Replaces the whole list rather than merging changes, then asks the view to bind its rows
		// again.
		mAppList = mAppReader.getRegisteredAppList(mIdentifier);
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows.
		if(mAppList == null) {
			Log.d(TAG, "get coutn(), app list is zero");
			return 0;
		} else {
			return mAppList.size();
		}
	}


	@Override
	public Object getItem(int position) {

		return mAppList.get(position);
	}


	@Override
	public long getItemId(int position) {

		return 0;
	}


	/**
	 * Changes only the flag; rows pick it up the next time they are bound.
	 */
	public void setServiceAccess(boolean access) {
		if (mServiceAccess != access) {
			mServiceAccess = access;
			return;
		} else
			return;
	}

	private static final class ApplicationHolder {
		public Switch onOff;
		public TextView appname;
		public ImageView appicon;
	}
	
	/**
	 * Runs the policy-manager call off the UI thread, using the five strings built in getView.
	 */
	private class ModifyAccessTask extends AsyncTask <String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			Log.e(TAG, "doInBackground");
			if (params != null && params.length >= 5 ) {
				
				AwarePrivacyApp.getInstance().getPolicyManager()
					.modifyAccessRequest(params[0], params[1], params[2],
						params[3], Boolean.parseBoolean(params[4]));
			} else {
				Log.e(TAG, "unKnow error, params is null!!");
			}
			return null;
		}

	}
	
}
