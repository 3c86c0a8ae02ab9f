/*
 * Shows the add-widget tutorial: onCreate loads the animation's URI for this package into the
 * video view and starts playback at once, and the replay button rewinds and restarts it.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.intel.awareness.AwareHub.R;

/**
 * Plays the animation that shows how to add the widget; the replay button plays it again.
 */
public class ActivityAddWidgetTutorial extends Activity {
    private VideoView mVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_widget_tutorial);

        // Kept in a field so the replay listener reaches the same view.
        mVideo = (VideoView) findViewById(R.id.video_anim);
        mVideo.setVideoURI(AnimationVideo.getUri(AnimationVideo.ANIM_ADD_WIDGET, getPackageName()));
        mVideo.start();

        Button replay = (Button) findViewById(R.id.bt_replay);
        replay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rewind to the first frame, so a press during playback also restarts from the
                // beginning.
                mVideo.seekTo(0);
                mVideo.start();
            }
        });
    }
}
