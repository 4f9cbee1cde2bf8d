/*
 * Checks the tone list in NotificationSettingsActivity, opened from its entry in Settings. The
 * test covers the names listed, preview play and pause with the icon swap, saving a chosen tone to
 * shared preferences, and AlarmSoundService playing the saved tone. setUp gives every media source
 * a duration and records each MediaPlayer as it is created, so the test can inspect the most
 * recent one.
 */
package com.cytalin.opsmanager.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.Notification_n_Alarm.AlarmSoundService;
import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private NotificationSettingsActivity activity;
    private RecyclerView tones;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Gives every data source a 3000 ms duration and no preparation delay, so the shadow
        // players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records every player in the order it is created, whether by the preview or by the alarm
        // service.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.notification_settings_ll).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(NotificationSettingsActivity.class, next).setup().get();
        tones = activity.findViewById(R.id.tonesRecyclerView);
    }

    /**
     * Idles the looper first, so changes from earlier clicks are laid out before the holder is
     * looked up. findViewHolderForAdapterPosition returns null for a row that is not bound.
     */
    private android.view.View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return tones.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the resource id that the play button's current drawable was created from, which
     * shows whether it is the play or the pause icon.
     */
    private int icon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
    }

    private ShadowMediaPlayer lastPlayer() {
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void listsTonesPreviewsAndSavesChoiceForAlarm() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tones.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.toneName)).getText().toString());
        }
        assertEquals(Arrays.asList("Default Buzz", "Gentle Bell", "Alert Tone", "Chime", "Classic Ring"), names);
        // Before any choice is saved, the first tone is the one marked.
        assertTrue(((RadioButton) row(0).findViewById(R.id.radioButton)).isChecked());

        row(1).findViewById(R.id.playButton).performClick();
        assertEquals(R.raw.tin, lastPlayer().getSourceResId());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals(R.drawable.ic_pause, icon(1));
        row(1).findViewById(R.id.playButton).performClick();
        // A second click on the same row stops the preview and releases its player, which leaves
        // the player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        assertEquals(R.drawable.ic_play, icon(1));

        row(3).performClick();
        // getInt defaults to 0, so a match proves the choice was written.
        assertEquals(R.raw.chime_alert, activity.getSharedPreferences("MyPA_Settings", 0).getInt("selected_tone_res", 0));
        assertTrue(((RadioButton) row(3).findViewById(R.id.radioButton)).isChecked());
        assertFalse(((RadioButton) row(0).findViewById(R.id.radioButton)).isChecked());

        // Starts the service with an empty intent. The service has only the saved preference to go
        // on, so it must play the chosen tone.
        Robolectric.buildService(AlarmSoundService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(R.raw.chime_alert, lastPlayer().getSourceResId());
    }
}
