/*
 * Gives each bound widget's calendar list a CalendarViewsFactory built on the application context
 * and the adapter intent carrying the widget id.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service to support Flip View for appointment.
 *
 */
public class CalendarFactoryService extends RemoteViewsService {
    final static String TAG = "CalendarFactoryService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CalendarViewsFactory(this.getApplicationContext(), intent);
    }
}
