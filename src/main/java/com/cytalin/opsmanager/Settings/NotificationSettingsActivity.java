/*
 * Previews the five bundled notification tones and lets the user pick one, storing its raw
 * resource ID under selected_tone_res in the MyPA_Settings preferences. Two positions drive the
 * list. selectedPosition marks the checked radio button, and currentlyPlayingPosition marks the
 * row showing a pause icon, with -1 meaning nothing plays. The inner adapter reads both fields on
 * every bind, so each change to them is followed by notifyItemChanged for the affected rows. Only
 * one MediaPlayer is kept at a time. It is released before another tone starts, when playback
 * completes, and when the activity pauses or is destroyed.
 */
package com.cytalin.opsmanager.Settings;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsActivity extends AppCompatActivity {
    private RecyclerView tonesRecyclerView;
    private ToneAdapter toneAdapter;
    /**
     * The order of entries defines the positions that selectedPosition and
     * currentlyPlayingPosition refer to.
     */
    private List<ToneItem> toneList;
    private MediaPlayer mediaPlayer;
    private int currentlyPlayingPosition = -1;
    /**
     * Stays 0 when the saved resource ID matches no entry in toneList.
     */
    private int selectedPosition = 0; // Default selected tone

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        // Initialize views
        ImageView backButton = findViewById(R.id.backButton);
        tonesRecyclerView = findViewById(R.id.tonesRecyclerView);

        backButton.setOnClickListener(v -> finish());

        // Initialize tones list
        setupTonesList();

        // Setup RecyclerView
        tonesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        toneAdapter = new ToneAdapter(toneList);
        tonesRecyclerView.setAdapter(toneAdapter);
    }

    /**
     * The preference holds a resource ID, not a list index, so the loop maps it back to a
     * position. With nothing saved, the default R.raw.buzzer gives position 0.
     */
    private void setupTonesList() {
        toneList = new ArrayList<>();
        // Notification tones from raw resources
        toneList.add(new ToneItem("Default Buzz", R.raw.buzzer));
        toneList.add(new ToneItem("Gentle Bell", R.raw.tin));
        toneList.add(new ToneItem("Alert Tone", R.raw.tuin_tuin));
        toneList.add(new ToneItem("Chime", R.raw.chime_alert));
        toneList.add(new ToneItem("Classic Ring", R.raw.radio));

        // Restore saved tone selection
        SharedPreferences prefs = getSharedPreferences("MyPA_Settings", MODE_PRIVATE);
        int savedToneRes = prefs.getInt("selected_tone_res", R.raw.buzzer);

        // Set initial selection
        for (int i = 0; i < toneList.size(); i++) {
            if (toneList.get(i).getResourceId() == savedToneRes) {
                selectedPosition = i;
                break;
            }
        }
    }

    /**
     * Stops and releases any current player first, which also refreshes the row that was playing.
     * It then creates a player for the tapped tone and marks that row as playing before starting.
     * MediaPlayer.create returns null when the sound cannot be prepared; that case only shows a
     * toast and leaves currentlyPlayingPosition at -1.
     */
    private void playTone(int position) {
        // Stop any currently playing tone
        stopCurrentTone();

        ToneItem tone = toneList.get(position);

        try {
            // Create and configure media player
            mediaPlayer = MediaPlayer.create(this, tone.getResourceId());
            if (mediaPlayer != null) {
                currentlyPlayingPosition = position;
                toneAdapter.notifyItemChanged(position);

                // Set completion listener
                mediaPlayer.setOnCompletionListener(mp -> {
                    stopCurrentTone();
                    if (toneAdapter != null) {
                        toneAdapter.notifyItemChanged(position);
                    }
                });

                // Start playback
                mediaPlayer.start();
            } else {
                Toast.makeText(this, "Error: Unable to play tone", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error playing tone: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called when nothing plays: the player guard and the -1 check both skip their work.
     * Errors while stopping or releasing are ignored, and the field is cleared in every case, so a
     * later playTone always starts from no player.
     */
    private void stopCurrentTone() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                // Errors during cleanup are ignored
            }
            mediaPlayer = null;
        }

        int previousPosition = currentlyPlayingPosition;
        currentlyPlayingPosition = -1;

        // The row that was playing is redrawn, so its pause icon turns back into a play icon.
        if (previousPosition != -1 && toneAdapter != null) {
            toneAdapter.notifyItemChanged(previousPosition);
        }
    }

    /**
     * Moves the check mark by refreshing both the old and new rows, then saves the tone's resource
     * ID with apply, which writes asynchronously. Picking the already selected row refreshes it
     * twice and saves the same value again.
     */
    private void selectTone(int position) {
        // Update selection
        int previousSelection = selectedPosition;
        selectedPosition = position;
        toneAdapter.notifyItemChanged(previousSelection);
        toneAdapter.notifyItemChanged(selectedPosition);

        // Save selection to SharedPreferences
        SharedPreferences prefs = getSharedPreferences("MyPA_Settings", MODE_PRIVATE);
        prefs.edit().putInt("selected_tone_res", toneList.get(position).getResourceId()).apply();

        Toast.makeText(this, "Selected: " + toneList.get(position).getName(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCurrentTone();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps a preview from continuing to sound after the screen leaves the
        // foreground.
        stopCurrentTone();
    }

    /**
     * An inner, non-static class, so it reads the activity's two position fields when binding and
     * calls its play, stop and select methods from the click listeners.
     */
    private class ToneAdapter extends RecyclerView.Adapter<ToneAdapter.ToneViewHolder> {
        private List<ToneItem> tones;

        public ToneAdapter(List<ToneItem> tones) {
            this.tones = tones;
        }

        @Override
        public ToneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tone, parent, false);
            return new ToneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ToneViewHolder holder, int position) {
            ToneItem tone = tones.get(position);
            holder.toneName.setText(tone.getName());
            holder.radioButton.setChecked(position == selectedPosition);

            // Set play/pause button state
            if (position == currentlyPlayingPosition) {
                holder.playButton.setImageResource(R.drawable.ic_pause);
            } else {
                holder.playButton.setImageResource(R.drawable.ic_play);
            }

            // Set click listeners
            holder.playButton.setOnClickListener(v -> {
                // The position is captured at bind time; toneList never changes after setup, so it
                // stays valid for the listener.
                if (position == currentlyPlayingPosition) {
                    stopCurrentTone();
                } else {
                    playTone(position);
                }
            });

            // Tapping anywhere on the row except the play button selects the tone; it does not
            // play it.
            holder.itemView.setOnClickListener(v -> selectTone(position));
        }

        @Override
        public int getItemCount() {
            return tones.size();
        }

        class ToneViewHolder extends RecyclerView.ViewHolder {
            TextView toneName;
            ImageView playButton;
            RadioButton radioButton;

            public ToneViewHolder(View itemView) {
                super(itemView);
                toneName = itemView.findViewById(R.id.toneName);
                playButton = itemView.findViewById(R.id.playButton);
                radioButton = itemView.findViewById(R.id.radioButton);
            }
        }
    }

    /**
     * Pairs a display name with the raw resource played and stored for it.
     */
    private static class ToneItem {
        private String name;
        private int resourceId;

        public ToneItem(String name, int resourceId) {
            this.name = name;
            this.resourceId = resourceId;
        }

        public String getName() { return name; }
        public int getResourceId() { return resourceId; }
    }
}
