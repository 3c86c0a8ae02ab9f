/*
 * Handles a registration broadcast whose "appinfo" extra holds JSON describing the registering
 * app. The handler records the app's package through ServicesManager. If the app is not a context
 * source, it opens DialogActivity with the raw app info. If it is a context source and has
 * services to register, it opens ServiceDialogActivity with that service list instead. The fields
 * hold the values from the latest broadcast so the private start helpers can read them, so
 * onReceive must set them before those helpers run.
 */
package com.intel.privacyapplication.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.intel.context.service.servicesmanager.ServicesManager;
import com.intel.privacyapplication.ui.DialogActivity;
import com.intel.privacyapplication.ui.Notify;
import com.intel.privacyapplication.ui.ServiceDialogActivity;
import com.intel.privacyapplication.utils.JsonUtils;

import org.json.JSONException;

public class ApplicationRegisterBroadcastReceiver extends BroadcastReceiver {

   private static final String TAG = "APPLICATION_REGISTER_BROADCAST_RECEIVER";
   private Context mContext = null;
   private String mAppinfo = "";
   private String mRegisterServices;
   /**
    * Post-incremented for each notification, so every notification from this receiver instance
    * gets a distinct id, starting at 0.
    */
   private int mNotificationId = 0;

   @Override
   public void onReceive(Context context, Intent intent) {
      mContext = context;
      Log.e(TAG, "onReceive -- ApplicationRegisterBroadcastReceiver");
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
         mAppinfo = bundle.getString("appinfo");

         boolean isCSReg = false;
         String pkgName = "";
         try {
            // A missing "contextsource" key throws JSONException, which jumps to the catch block,
            // so neither the registration below nor any dialog happens.
            isCSReg = JsonUtils.getBooleanValue(mAppinfo, "contextsource");
            pkgName = JsonUtils.getKeyValue(mAppinfo, "appPackage");

            // Registration is stored before either dialog is chosen, so it holds even when no
            // dialog ends up being shown.
            ServicesManager.getInstance().registerToSharedPreference(context, intent, pkgName);
            if (!isCSReg) {
               Log.i("TAG", "startDialogActivity");
               startDialogActivity();
            } else {
               mRegisterServices = ServicesManager.getInstance().getRegistServices(intent);
               // A context source with a null or empty service list is registered but gets no
               // dialog.
               if ((mRegisterServices != null) && (!mRegisterServices.isEmpty())) {
                  Log.i("TAG", "startServiceDialogActivity");
                  startServiceDialogActivity();
               }
            }

         } catch (JSONException e) {
            Log.e(TAG, "contextsource key is not present in intent");
         }
      }
   }

   private void showNotification() {
      Notify.newNotification(mContext, mNotificationId++, mAppinfo);
   }

   private void startDialogActivity() {
      Intent i = new Intent(mContext, DialogActivity.class);
      // A broadcast receiver's context is not an Activity, so Android needs this flag to start an
      // activity from it.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("appInfo", mAppinfo);
      mContext.startActivity(i);
   }

   private void startServiceDialogActivity() {
      Intent i = new Intent(mContext, ServiceDialogActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("serviceInfo", mRegisterServices);
      mContext.startActivity(i);
   }

}
