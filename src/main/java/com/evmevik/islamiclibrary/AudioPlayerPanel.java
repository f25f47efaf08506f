/*
 * A player view that streams one audio track or a queue of tracks through a MediaPlayer, shown
 * either as a compact bar or expanded to fill its parent. The play entry points fill the queue and
 * a start offset, then playCurrent releases any old player, builds a new one and prepares it
 * asynchronously. The prepared callback starts playback, a 500 ms progress tick, a system
 * notification and a play report to the API. The seek bar, time label, saved progress and
 * notification all read the shared player, audio and queue fields. Broadcasts from the
 * notification buttons route back to toggle and close, and detaching from the window releases the
 * player, notification and receiver.
 */
package com.evmevik.islamiclibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The whole view is built in code; the layout changes in setExpanded only take effect when the
 * parent gives it FrameLayout params.
 */
final class AudioPlayerPanel extends LinearLayout {
    private static final String PLAYER_CHANNEL_ID = "audio_playback";
    /**
     * Both actions are sent only as package-scoped broadcasts from the notification and are
     * matched by notificationReceiver.
     */
    private static final String ACTION_PLAY_PAUSE = "com.evmevik.islamiclibrary.audio.PLAY_PAUSE";
    private static final String ACTION_CLOSE = "com.evmevik.islamiclibrary.audio.CLOSE";
    /**
     * A fixed id makes each showPlaybackNotification call replace the previous notification and
     * lets cancelPlaybackNotification remove it.
     */
    private static final int PLAYER_NOTIFICATION_ID = 5101;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 5102;
    private final Activity activity;
    private final ApiClient api;
    private final DataStore store;
    private final TextView title;
    private final TextView meta;
    private final LinearLayout artBlock;
    private final TextView fullTitle;
    private final SeekBar seekBar;
    private final TextView time;
    private final ProgressBar loading;
    private final Button playPause;
    private final Button speedButton;
    private final Button nextTrack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Models.Audio> queue = new ArrayList<>();
    private MediaPlayer player;
    private Models.Audio audio;
    /**
     * Consumed once by playCurrent and reset to 0, so later tracks in the same queue start from
     * the beginning.
     */
    private int pendingStartPosition;
    private int queueIndex;
    /**
     * True while the thumb is dragged, so the progress tick does not pull the thumb back under the
     * user's finger.
     */
    private boolean userSeeking;
    private boolean expanded;
    private boolean notificationReceiverRegistered;
    /**
     * cycleSpeed only sets 0.75, 1, 1.25 or 1.5; any other stored value is labelled 1x by
     * speedLabel.
     */
    private float playbackSpeed;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A null intent maps to an empty action, which matches neither branch and is ignored.
            String action = intent == null ? "" : intent.getAction();
            if (ACTION_PLAY_PAUSE.equals(action)) toggle();
            else if (ACTION_CLOSE.equals(action)) close();
        }
    };

    AudioPlayerPanel(Activity activity, ApiClient api, DataStore store) {
        super(activity);
        this.activity = activity;
        this.api = api;
        this.store = store;
        registerNotificationReceiver();
        // Restored before speedButton is built, so its first label reflects the saved speed.
        playbackSpeed = store.getFloat("audio_speed", 1.0f);
        setOrientation(VERTICAL);
        setPadding(dp(10), dp(8), dp(10), dp(8));
        setBackground(rounded(Color.rgb(15, 23, 42), dp(10), 1, Color.rgb(30, 41, 59)));
        // Hidden until playCurrent has something to play.
        setVisibility(GONE);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        Button closeLeft = button("×");
        closeLeft.setOnClickListener(v -> close());
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(VERTICAL);
        titles.setPadding(dp(8), 0, dp(8), 0);
        title = label("", 15, Color.WHITE, Typeface.BOLD);
        title.setSingleLine(true);
        meta = label("", 12, Color.rgb(203, 213, 225), Typeface.NORMAL);
        meta.setSingleLine(true);
        titles.addView(title);
        titles.addView(meta);
        topRow.addView(closeLeft, new LinearLayout.LayoutParams(dp(44), dp(40)));
        topRow.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping the title row expands the panel; playCurrent and close collapse it again.
        topRow.setOnClickListener(v -> setExpanded(true));

        artBlock = new LinearLayout(activity);
        artBlock.setOrientation(VERTICAL);
        artBlock.setGravity(Gravity.CENTER);
        artBlock.setPadding(0, dp(22), 0, dp(16));
        ImageView art = new ImageView(activity);
        art.setImageResource(R.drawable.ic_nav_audio);
        art.setColorFilter(Color.rgb(200, 168, 75));
        art.setPadding(dp(48), dp(48), dp(48), dp(48));
        art.setBackground(rounded(Color.rgb(27, 94, 32), dp(100), 0, 0));
        artBlock.addView(art, new LinearLayout.LayoutParams(dp(200), dp(200)));
        fullTitle = label("", 22, Color.WHITE, Typeface.BOLD);
        fullTitle.setGravity(Gravity.CENTER);
        fullTitle.setPadding(dp(8), dp(18), dp(8), dp(4));
        artBlock.addView(fullTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        artBlock.setVisibility(GONE);

        seekBar = new SeekBar(activity);
        // A placeholder maximum until the prepared callback sets the real duration.
        seekBar.setMax(1);
        seekBar.setProgress(0);
        seekBar.setPadding(0, dp(4), 0, 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags update the label here; programmatic progress changes get their text
                // from updateProgress.
                if (fromUser) time.setText(formatTime(progress) + " / " + formatTime(duration()));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (player != null) {
                    // The seek happens once, on release, clamped to 0..duration; with no known
                    // duration the target becomes 0.
                    try { player.seekTo(Math.max(0, Math.min(bar.getProgress(), duration()))); }
                    catch (Exception ignored) {}
                }
                userSeeking = false;
                // Runs after userSeeking is cleared so the thumb and label resync with the real
                // position.
                updateProgress();
            }
        });
        time = label("0:00 / 0:00", 12, Color.rgb(226, 232, 240), Typeface.BOLD);
        time.setGravity(Gravity.CENTER);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        loading = new ProgressBar(activity);
        Button back15 = button("-15");
        back15.setOnClickListener(v -> seekRelative(-15000));
        playPause = button("Пауза");
        playPause.setOnClickListener(v -> toggle());
        Button forward15 = button("+15");
        forward15.setOnClickListener(v -> seekRelative(15000));
        speedButton = button(speedLabel());
        speedButton.setOnClickListener(v -> cycleSpeed());
        nextTrack = button("След.");
        // Passing true shows the last-item message when the user presses next at the end of the
        // queue.
        nextTrack.setOnClickListener(v -> playNextInQueue(true));
        LinearLayout.LayoutParams loadLp = new LinearLayout.LayoutParams(dp(32), dp(32));
        loadLp.setMargins(0, 0, dp(8), 0);
        row.addView(loading, loadLp);
        row.addView(back15, controlParams(1, true));
        row.addView(playPause, controlParams(2, true));
        row.addView(forward15, controlParams(1, true));
        row.addView(speedButton, controlParams(1, true));
        // The last control gets no right margin so the row ends flush.
        row.addView(nextTrack, controlParams(1, false));

        addView(topRow);
        addView(artBlock);
        addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
        addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(row);
    }

    /**
     * Plays one item as a single-entry queue from the start.
     */
    void play(Models.Audio selected) { playAt(selected, 0); }

    void playAt(Models.Audio selected, int positionMs) {
        queue.clear();
        queue.add(selected);
        queueIndex = 0;
        // Negative offsets are clamped to 0.
        pendingStartPosition = Math.max(0, positionMs);
        playCurrent();
    }

    void playQueue(List<Models.Audio> items, int index) { playQueueAt(items, index, 0); }

    /**
     * With a null or empty list the queue ends up cleared and the method returns without touching
     * the current player.
     */
    void playQueueAt(List<Models.Audio> items, int index, int positionMs) {
        queue.clear();
        if (items != null) queue.addAll(items);
        if (queue.isEmpty()) return;
        // The index is clamped into the list, e.g. index 7 with 3 items plays item 2 and index -1
        // plays item 0.
        queueIndex = Math.max(0, Math.min(index, queue.size() - 1));
        pendingStartPosition = Math.max(0, positionMs);
        playCurrent();
    }

    /**
     * closePlayer saves the position before releasing, so the stored position is where playback
     * stopped; the queue is cleared last.
     */
    void close() {
        setExpanded(false);
        setVisibility(GONE);
        closePlayer();
        cancelPlaybackNotification();
        queue.clear();
        queueIndex = 0;
    }

    private void playCurrent() {
        if (queue.isEmpty()) return;
        // Releasing first also persists the outgoing track's position while audio still points at
        // it.
        closePlayer();
        audio = queue.get(Math.max(0, Math.min(queueIndex, queue.size() - 1)));
        // Copied into a local for the prepared callback, then reset so a later auto-advance starts
        // at 0.
        int startPosition = pendingStartPosition;
        pendingStartPosition = 0;
        setVisibility(VISIBLE);
        setExpanded(false);
        title.setText(audio.title);
        fullTitle.setText(audio.title);
        meta.setText(playerMeta());
        updateSpeedControls();
        // Controls stay disabled until the prepared or error callback re-enables them.
        loading.setVisibility(VISIBLE);
        playPause.setEnabled(false);
        seekBar.setEnabled(false);
        // Next is enabled only when another item follows, e.g. index 1 of 3 enables it and index 2
        // of 3 does not.
        nextTrack.setEnabled(queueIndex + 1 < queue.size());
        seekBar.setProgress(0);
        time.setText("0:00 / 0:00");
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(audio.fileUrl);
            player.setOnPreparedListener(mp -> {
                loading.setVisibility(GONE);
                playPause.setEnabled(true);
                seekBar.setEnabled(true);
                // getDuration can be negative for unknown lengths, so the maximum is kept at least
                // 1.
                seekBar.setMax(Math.max(1, mp.getDuration()));
                // A new player starts at its default speed, so the stored or Quran speed is
                // applied before starting.
                applySpeed();
                if (startPosition > 0) {
                    // The resume offset is clamped to the duration, e.g. 90000 on a 60000 ms track
                    // seeks to 60000.
                    try { mp.seekTo(Math.max(0, Math.min(startPosition, mp.getDuration()))); }
                    catch (Exception ignored) {}
                }
                playPause.setText("Пауза");
                mp.start();
                startProgress();
                // Recording right away stores the new track's id and details before the first tick
                // runs.
                persistAudioProgress();
                showPlaybackNotification(true);
                // Only positive ids are reported; Quran items with negative ids and id 0 are
                // skipped.
                if (audio.id > 0) api.postAudioPlay(audio.id);
            });
            player.setOnCompletionListener(mp -> {
                // When another item follows, playCurrent has already replaced this player, so
                // nothing else runs.
                if (playNextInQueue(false)) return;
                playPause.setText("Слушать");
                updateProgress();
                showPlaybackNotification(false);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                loading.setVisibility(GONE);
                playPause.setEnabled(true);
                seekBar.setEnabled(false);
                Toast.makeText(activity, "Аудио не открылось", Toast.LENGTH_LONG).show();
                // The failed player is released, so the play button finds no player to start.
                mp.release();
                player = null;
                return true;
            });
            // Returns at once; the listeners above fire later, once preparation succeeds or fails.
            player.prepareAsync();
        } catch (Exception ex) {
            // Reached when creating or configuring the player throws; the button is re-enabled but
            // no player remains.
            loading.setVisibility(GONE);
            playPause.setEnabled(true);
            seekBar.setEnabled(false);
            Toast.makeText(activity, "Аудио не открылось", Toast.LENGTH_LONG).show();
            try { if (player != null) player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    /**
     * Expanded fills the parent with wider padding; collapsed is content height with 10 dp side
     * margins and a 72 dp bottom margin.
     */
    private void setExpanded(boolean open) {
        expanded = open;
        artBlock.setVisibility(open ? VISIBLE : GONE);
        setPadding(dp(open ? 18 : 10), dp(open ? 18 : 8), dp(open ? 18 : 10), dp(open ? 18 : 8));
        ViewGroup.LayoutParams params = getLayoutParams();
        // Other parent layout params are left as they are; only the padding and art block change.
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = open ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            lp.setMargins(open ? 0 : dp(10), 0, open ? 0 : dp(10), open ? 0 : dp(72));
            setLayoutParams(lp);
        }
    }

    /**
     * Does nothing without a player; both branches save the position so a pause or resume is
     * recorded at once.
     */
    private void toggle() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            persistAudioProgress();
            playPause.setText("Слушать");
            showPlaybackNotification(false);
        } else {
            player.start();
            persistAudioProgress();
            playPause.setText("Пауза");
            // Restarts the tick, which startProgress ensures is never scheduled twice.
            startProgress();
            showPlaybackNotification(true);
        }
    }

    /**
     * Cycles 1 → 1.25 → 1.5 → 0.75 → 1, using slightly padded thresholds so float drift still
     * lands in the right step; Quran audio is forced to 1x without writing to the store.
     */
    private void cycleSpeed() {
        if (isQuranAudio()) {
            playbackSpeed = 1.0f;
            updateSpeedControls();
            applySpeed();
            return;
        }
        if (playbackSpeed < 0.76f) playbackSpeed = 1.0f;
        else if (playbackSpeed < 1.01f) playbackSpeed = 1.25f;
        else if (playbackSpeed < 1.26f) playbackSpeed = 1.5f;
        else if (playbackSpeed < 1.51f) playbackSpeed = 0.75f;
        else playbackSpeed = 1.0f;
        store.putFloat("audio_speed", playbackSpeed);
        speedButton.setText(speedLabel());
        applySpeed();
    }

    /**
     * Any failure to read or set playback params is ignored and playback continues at its current
     * speed.
     */
    private void applySpeed() {
        if (player == null) return;
        try {
            PlaybackParams params = player.getPlaybackParams();
            params.setSpeed(activePlaybackSpeed());
            player.setPlaybackParams(params);
        } catch (Exception ignored) {}
    }

    private void updateSpeedControls() {
        if (speedButton == null) return;
        // Quran audio hides and disables the speed button, since its speed is fixed at 1x.
        boolean quran = isQuranAudio();
        speedButton.setVisibility(quran ? GONE : VISIBLE);
        speedButton.setEnabled(!quran);
        speedButton.setText(quran ? "1x" : speedLabel());
    }

    // Quran recitations are marked with negative ids.
    private boolean isQuranAudio() {
        return audio != null && audio.id < 0;
    }

    /**
     * Quran audio always plays at 1x whatever speed is stored.
     */
    private float activePlaybackSpeed() {
        return isQuranAudio() ? 1.0f : playbackSpeed;
    }

    private String speedLabel() {
        // Compares with a 0.01 tolerance because the value comes back from float storage and
        // arithmetic.
        if (Math.abs(playbackSpeed - 0.75f) < 0.01f) return "0.75x";
        if (Math.abs(playbackSpeed - 1.25f) < 0.01f) return "1.25x";
        if (Math.abs(playbackSpeed - 1.5f) < 0.01f) return "1.5x";
        return "1x";
    }

    /**
     * Returns true only when it advanced and started the next item; the message appears only for
     * user presses.
     */
    private boolean playNextInQueue(boolean showMessage) {
        if (queueIndex + 1 >= queue.size()) {
            if (showMessage) Toast.makeText(activity, "Это последняя сура", Toast.LENGTH_SHORT).show();
            nextTrack.setEnabled(false);
            return false;
        }
        queueIndex++;
        playCurrent();
        return true;
    }

    private String playerMeta() {
        if (isQuranAudio()) {
            // Quran items fall back to a default reciter label when the speaker is missing or
            // empty.
            String reciter = audio.speaker == null || audio.speaker.isEmpty() ? "Коран" : audio.speaker;
            return reciter + " • скорость 1x" + (queue.size() > 1 ? " • " + (queueIndex + 1) + " из " + queue.size() : "");
        }
        // Joins the non-empty parts with bullets, e.g. speaker S, topic T, item 2 of 5 gives "S •
        // T • 2 из 5"; with no parts and one item it is empty.
        StringBuilder value = new StringBuilder();
        if (audio.speaker != null && !audio.speaker.isEmpty()) value.append(audio.speaker);
        if (audio.topic != null && !audio.topic.isEmpty()) {
            if (value.length() > 0) value.append(" • ");
            value.append(audio.topic);
        }
        if (queue.size() > 1) {
            if (value.length() > 0) value.append(" • ");
            value.append(queueIndex + 1).append(" из ").append(queue.size());
        }
        return value.toString();
    }

    /**
     * Moves by deltaMs and clamps, e.g. at 10000 ms a -15000 jump gives -5000, which becomes 0.
     */
    private void seekRelative(int deltaMs) {
        if (player == null) return;
        try {
            int target = player.getCurrentPosition() + deltaMs;
            target = Math.max(0, Math.min(target, duration()));
            player.seekTo(target);
            updateProgress();
        } catch (Exception ignored) {}
    }

    /**
     * Reports 0 with no player, an unknown negative duration or a throwing call, so callers can
     * clamp against it.
     */
    private int duration() {
        if (player == null) return 0;
        try { return Math.max(0, player.getDuration()); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * The flag stops double registration; if registering throws, the flag stays false and detach
     * skips unregistering.
     */
    private void registerNotificationReceiver() {
        if (notificationReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_CLOSE);
        try {
            // From API 33 the receiver is registered as not exported, so it only receives
            // broadcasts from within this app.
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(notificationReceiver, filter);
            notificationReceiverRegistered = true;
        } catch (Exception ignored) {}
    }

    /**
     * The notification is ongoing only while playing, so a paused one can be swiped away.
     */
    private void showPlaybackNotification(boolean playing) {
        if (audio == null) return;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without permission the request is made and this notification is skipped; later calls
        // post once it is granted.
        if (manager == null || !requestNotificationsIfNeeded()) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // Re-creating a channel with the same id each time is allowed by the platform and
            // keeps a single channel.
            NotificationChannel channel = new NotificationChannel(PLAYER_CHANNEL_ID, "Аудиоплеер", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Управление текущей лекцией или чтением Корана");
            manager.createNotificationChannel(channel);
        }
        Intent openApp = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // Falls back to this activity's own class if the package has no launch intent.
        if (openApp == null) openApp = new Intent(activity, activity.getClass());
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Different request codes, 1 and 2, keep the two broadcast PendingIntents distinct, and
        // setPackage limits delivery to this app.
        PendingIntent playPauseIntent = PendingIntent.getBroadcast(activity, 1, new Intent(ACTION_PLAY_PAUSE).setPackage(activity.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent closeIntent = PendingIntent.getBroadcast(activity, 2, new Intent(ACTION_CLOSE).setPackage(activity.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String subtitle = playerMeta();
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(activity, PLAYER_CHANNEL_ID)
                : new Notification.Builder(activity);
        builder.setSmallIcon(R.drawable.ic_nav_audio)
                .setContentTitle(audio.title == null || audio.title.isEmpty() ? "Аудио" : audio.title)
                .setContentText(subtitle)
                .setSubText(isQuranAudio() ? "Коран • 1x" : "Лекция")
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setColor(Color.rgb(27, 94, 32))
                .addAction(R.drawable.ic_nav_audio, playing ? "Пауза" : "Слушать", playPauseIntent)
                .addAction(R.drawable.ic_action_trash, "Закрыть", closeIntent);
        builder.setStyle(new Notification.BigTextStyle().bigText(subtitle));
        manager.notify(PLAYER_NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns true below API 33, where no runtime permission exists; otherwise false until the
     * permission is granted.
     */
    private boolean requestNotificationsIfNeeded() {
        if (Build.VERSION.SDK_INT < 33) return true;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return true;
        try { activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST); }
        catch (Exception ignored) {}
        return false;
    }

    private void cancelPlaybackNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(PLAYER_NOTIFICATION_ID);
    }

    /**
     * Reschedules itself every 500 ms until closePlayer or startProgress removes it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };

    private void startProgress() {
        // Removing first means repeated starts never leave two ticks running.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /**
     * Also saves the position on every tick, so the stored position lags by at most about one
     * tick.
     */
    private void updateProgress() {
        if (player == null) return;
        try {
            // Clamps an unknown duration to 1 and the position into 0..total before updating the
            // bar.
            int total = Math.max(1, player.getDuration());
            int current = Math.max(0, Math.min(player.getCurrentPosition(), total));
            seekBar.setMax(total);
            if (!userSeeking) seekBar.setProgress(current);
            time.setText(formatTime(current) + " / " + formatTime(total));
            persistAudioProgress();
        } catch (Exception ignored) {}
    }

    /**
     * Writes the current item under the last_audio_* keys, with empty strings for missing text
     * fields and position 0 when there is no player.
     */
    private void persistAudioProgress() {
        if (audio == null || store == null) return;
        int position = 0;
        try { if (player != null) position = Math.max(0, player.getCurrentPosition()); } catch (Exception ignored) {}
        store.putInt("last_audio_id", audio.id);
        store.putInt("last_audio_position", position);
        store.putString("last_audio_title", audio.title == null ? "" : audio.title);
        store.putString("last_audio_speaker", audio.speaker == null ? "" : audio.speaker);
        store.putString("last_audio_topic", audio.topic == null ? "" : audio.topic);
        store.putString("last_audio_url", audio.fileUrl == null ? "" : audio.fileUrl);
        store.putString("last_audio_type", audio.fileType == null ? "" : audio.fileType);
    }

    /**
     * Whole seconds, with minutes not wrapped into hours, e.g. 125400 ms gives "2:05" and 3725000
     * ms gives "62:05"; Locale.US keeps ASCII digits.
     */
    private String formatTime(int ms) {
        int total = Math.max(0, ms / 1000);
        int minutes = total / 60;
        int seconds = total % 60;
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The tick is stopped and the position saved before release, while getCurrentPosition can
     * still be read.
     */
    private void closePlayer() {
        handler.removeCallbacks(progressTick);
        persistAudioProgress();
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
        seekBar.setProgress(0);
        time.setText("0:00 / 0:00");
    }

    private TextView label(String text, int sp, int color, int style) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.DEFAULT, style);
        return tv;
    }

    private Button button(String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinHeight(dp(38));
        button.setMinimumHeight(dp(38));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        button.setBackground(rounded(Color.rgb(27, 94, 32), dp(10), 0, 0));
        return button;
    }

    private LinearLayout.LayoutParams controlParams(int weight, boolean withMargin) {
        // Zero width plus a weight lets the buttons share the row, with play/pause taking a double
        // share.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), weight);
        if (withMargin) lp.setMargins(0, 0, dp(8), 0);
        return lp;
    }

    private GradientDrawable rounded(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Detaching releases the player, removes the notification and unregisters the receiver, so its
     * buttons no longer reach this view.
     */
    @Override protected void onDetachedFromWindow() {
        closePlayer();
        cancelPlaybackNotification();
        if (notificationReceiverRegistered) {
            try { activity.unregisterReceiver(notificationReceiver); } catch (Exception ignored) {}
            notificationReceiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }
}
