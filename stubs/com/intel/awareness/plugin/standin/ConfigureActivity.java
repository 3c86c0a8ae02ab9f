// Stands in for a plug-in package's configurator activity (also the activity that marks the
// package as a plug-in package): shows the param it is given, returns what is in the field.
package com.intel.awareness.plugin.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.intel.awareness.AwareHub.Plugin.IPlugin;

public class ConfigureActivity extends Activity {
    protected EditText mParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mParam = new EditText(this);
        mParam.setText(givenParam());
        layout.addView(mParam);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(IPlugin.PARAM_EXTRA,
                        mParam.getText().toString()));
                finish();
            }
        });
        layout.addView(done);
        setContentView(layout);
    }

    protected String givenParam() {
        String param = getIntent().getStringExtra(IPlugin.PARAM_EXTRA);
        return param == null ? "" : param;
    }
}
