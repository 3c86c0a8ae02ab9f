// Stands in for the POI plug-in package's configurator: shows the home (key_for_where 4) or office
// (5) POI array it is given and returns the array in the field.
package com.intel.awareness.plugin.poi;

import com.intel.awareness.plugin.standin.ConfigureActivity;

public class PoiPluginConfigureActivity extends ConfigureActivity {
    @Override
    protected String givenParam() {
        String pois = getIntent().getStringExtra(
                getIntent().getIntExtra("key_for_where", 4) == 5 ? "key_office_pois" : "key_home_pois");
        return pois == null ? "[]" : pois;
    }
}
