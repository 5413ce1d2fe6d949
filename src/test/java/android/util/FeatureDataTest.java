package android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureDataTest {

    @Test
    public void onEventBroadcastsTheFeatureId() {
        Application app = RuntimeEnvironment.getApplication();
        FeatureData.onEvent(app, FeatureData.MAGNIFIER_TEXT);
        Intent i = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.baidu.network.action.FeatureData", i.getAction());
        assertEquals("mag_text", i.getStringExtra("com.baidu.network.extra.id"));
    }
}
