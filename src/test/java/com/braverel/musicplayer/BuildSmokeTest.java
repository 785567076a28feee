package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Build smoke test: the libraries and the app's resources work together under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void librariesRunUnderRobolectric() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SlidingUpPanelLayout panel = new SlidingUpPanelLayout(activity);
        panel.addView(new FrameLayout(activity));
        panel.addView(new CircularProgressBar(activity));
        DrawerLayout drawer = new DrawerLayout(activity);
        drawer.addView(panel, new DrawerLayout.LayoutParams(-1, -1));
        NavigationView navigation = new NavigationView(activity);
        drawer.addView(navigation, new DrawerLayout.LayoutParams(-2, -1, android.view.Gravity.START));
        activity.setContentView(drawer);
        ShadowLooper.idleMainLooper();
        drawer.openDrawer(navigation);

        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
        player.release();
        Context wrapped = ViewPumpContextWrapper.wrap(activity);
        assertNotNull(wrapped);
        assertEquals("Music Player", wrapped.getString(R.string.app_name));
    }
}
