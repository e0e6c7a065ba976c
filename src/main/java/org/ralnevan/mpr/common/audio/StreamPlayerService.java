package org.ralnevan.mpr.common.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.ralnevan.mpr.common.MainActivity;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.alarms.OfflineAlarm;
import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Bookmarks;
import org.ralnevan.mpr.common.api.Story;

public class StreamPlayerService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MusicFocusable,
        MediaPlayer.OnBufferingUpdateListener, AudioController {

    public static final String BROADCAST_LOADING = "org.ralnevan.mpr.common.player.broadcast.LOADING";
    public static final String BROADCAST_STOPPED = "org.ralnevan.mpr.common.player.broadcast.STOPPED";
    public static final String BROADCAST_PLAYING = "org.ralnevan.mpr.common.player.broadcast.PLAYING";
    public static final String BROADCAST_PAUSED = "org.ralnevan.mpr.common.player.broadcast.PAUSED";
    public static final String BROADCAST_REWOUND = "org.ralnevan.mpr.common.player.broadcast.REWOUND";
    public static final String BROADCAST_FAST_FORWARDED = "org.ralnevan.mpr.common.player.broadcast.FAST_FORWARDED";

    public static final String EXTRA_STORY_ID = "extra_story_id";
    public static final String EXTRA_PLAYER_ITEM = "extra_player_item";
    // The tag we put on debug messages
    final static String TAG = "Audio Streamer";

    private MediaPlayer mPlayer = null;
    private AudioFocusHelper mAudioFocusHelper = null;

    private State mState = State.Stopped;

    private enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // How long playback may stay paused before the service stops it
    private static final long INTERVAL_THREE_MINUTES = 180000;
    // These are the Intent actions that we are prepared to handle.
    protected static final String ACTION_TOGGLE_PLAYBACK =
            "org.ralnevan.mpr.common.player.action.TOGGLE_PLAYBACK";
    protected static final String ACTION_PLAY = "org.ralnevan.mpr.common.player.action.PLAY";
    protected static final String ACTION_PAUSE = "org.ralnevan.mpr.common.player.action.PAUSE";
    protected static final String ACTION_STOP = "org.ralnevan.mpr.common.player.action.STOP";
    protected static final String ACTION_NEXT = "org.ralnevan.mpr.common.player.action.NEXT";

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    private final static float DUCK_VOLUME = 0.1f;

    /**
     * Top of each stack is the item played next in that direction.
     */
    private Stack<PlayerItem> mNextStack = new Stack<>();
    private Stack<PlayerItem> mPrevStack = new Stack<>();

    private PlayerItem currentlyPlaying = null;

    // The ID we use for the notification (the onscreen alert that appears at the notification
    // area at the top of the screen as an icon -- and as text as well if the user expands the
    // notification area).
    private final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;

    private AudioManager mAudioManager;


    // our RemoteControlClient object, which drives the lock screen controls
    private RemoteControlClient mRemoteControlClient;

    // The component name of AudioIntentReceiver, for use with media button and remote control
    // APIs
    private ComponentName mMediaButtonReceiverComponent;

    private WifiManager.WifiLock mWifiLock;

    // Receives the cover art for the lock screen
    private Target mArtTarget;

    // Stops playback once it has been paused for too long
    private Handler timeoutHandler = new Handler();
    private Runnable pauseTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                // Forced so the stop happens whatever the state; exceptions are caught so they do
                // not escape on the handler's thread.
                processStopRequest(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Buffered fraction of the current stream, 0 to 1.
     */
    double playerBuffer = 0;

    /**
     * Explicit intent to this service carrying one of the ACTION_ constants.
     */
    public static Intent getIntent(Context context, String action){
        Intent i = new Intent(context, StreamPlayerService.class);
        i.setAction(action);
        return i;
    }
    private void sendBroadcast(String broadcastType) {
        // Without a current item there is nothing to report, so no broadcast is sent.
        if(currentlyPlaying != null){
            Intent intent = new Intent(broadcastType);
            intent.putExtra(EXTRA_STORY_ID, currentlyPlaying.getId());
            intent.putExtra(EXTRA_PLAYER_ITEM, currentlyPlaying);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }
    /**
     * Protected hooks so a subclass can supply its own icons and click target.
     */
    protected int getPlayIconResource(){
        return R.drawable.mas__ic_stat_play;
    }
    protected int getPauseIconResource(){
        return R.drawable.mas__ic_stat_pause;
    }
    protected int getStopIconResource(){
        return R.drawable.mas__ic_stat_stop;
    }
    protected Intent getNotificationClickIntent(){
        return new Intent(getApplicationContext(), MainActivity.class);
    }
    protected int getSmallNotificationIcon(){
        return R.drawable.ic_launcher;
    }
    protected Bitmap getLargeNotificationIcon(){
        // null means the notification has no large icon.
        return null;
    }

    @Override
    public void onCreate() {
        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        Log.i(TAG, "debug: Creating service");
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // create the Audio Focus Helper
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        mMediaButtonReceiverComponent = new ComponentName(this,
                AudioIntentReceiver.class);
    }

    /**
     * Called when we receive an Intent. When we receive an intent sent to us via startService(),
     * this is the method that gets called. So here we react appropriately depending on the
     * Intent's action, which specifies what is being requested of us.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent; it is treated as an empty action, which only
        // refreshes the notification.
        String action = intent != null ? intent.getAction() : null;

        if(action == null)
            action = "";

        // Any start drops a pending pause timeout; a pause below posts a fresh one.
        timeoutHandler.removeCallbacks(pauseTimeout);

        if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest();
        else if (action.equals(ACTION_PLAY)) processPlayRequest();
        else if (action.equals(ACTION_PAUSE)) processPauseRequest();
        else if (action.equals(ACTION_STOP))
            processStopRequest();
        else if (action.equals(ACTION_NEXT))
            processNextRequest();

        if (currentlyPlaying != null)
            updateNotification(currentlyPlaying);

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    private void processTogglePlaybackRequest() {
        // Playing, Preparing and Retrieving all map to a pause request; Retrieving is ignored
        // there.
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    private void processPlayRequest() {
        timeoutHandler.removeCallbacks(pauseTimeout);
        if (mState == State.Retrieving || currentlyPlaying == null) {
            return;
        }
        tryToGetAudioFocus();

        // Only a paused player is actually restarted; Retrieving, or no current item, is ignored.
        if (mState == State.Paused) {
            mState = State.Playing;
            configAndStartMediaPlayer();
            // Without focus the player was paused again, and that pause was already reported.
            if (mState == State.Paused)
                return;
        }

        // updateNotification calls setupRemoteControls, which sets PLAYSTATE_BUFFERING, so the
        // real playback state must be set after it, not before.
        updateNotification(currentlyPlaying);
        if (mRemoteControlClient != null)
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        sendBroadcast(BROADCAST_PLAYING);
    }
    private void processSeekRequest(double perc){
        timeoutHandler.removeCallbacks(pauseTimeout);
        if(mState == State.Playing || mState == State.Paused){
            // perc is a fraction of the duration: 0.5 of 200000 ms seeks to 100000 ms.
            mPlayer.seekTo((int)(mPlayer.getDuration() * perc));
        }
    }

    private void processPauseRequest() {
        // While Retrieving nothing changes, not even the notification.
        if (mState == State.Retrieving) {
            return;
        }

        if (mState == State.Playing) {
            // Pause media player
            mState = State.Paused;
            mPlayer.pause();
        }

        updateNotification(currentlyPlaying);
        if (mRemoteControlClient != null)
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        sendBroadcast(BROADCAST_PAUSED);

        timeoutHandler.removeCallbacks(pauseTimeout);
        // After INTERVAL_THREE_MINUTES of pause, pauseTimeout force-stops playback. Any earlier
        // post is removed first so only one timeout is pending. Nothing is timed while Preparing,
        // since nothing was paused.
        if (mState == State.Paused)
            timeoutHandler.postDelayed(pauseTimeout, INTERVAL_THREE_MINUTES);

    }

    private void processStopRequest() {
        processStopRequest(true);
    }

    private void processStopRequest(boolean force) {
        // force stops from any state; without it only Playing or Paused is stopped.
        if (mState == State.Playing || mState == State.Paused || force) {
            mState = State.Stopped;

            // let go of all resources...
            sendBroadcast(BROADCAST_STOPPED);
            relaxResources(true);
            giveUpAudioFocus();

            // After relaxResources currentlyPlaying is usually null, so this leaves the foreground
            // instead of rebuilding the notification.
            updateNotification(currentlyPlaying);
            if (mRemoteControlClient != null)
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
    }

    private void processNextRequest(){
        timeoutHandler.removeCallbacks(pauseTimeout);
        // The current item goes onto the previous stack before the next one is popped.
        if(!mNextStack.isEmpty()){
            if(currentlyPlaying != null)
                mPrevStack.push(currentlyPlaying);
            PlayerItem audio = mNextStack.pop();
            playNextSong(audio);
        }
    }

    /**
     * Shows the foreground notification with play/pause and stop actions for the given item,
     * or leaves the foreground state if there is none.
     */
    private void updateNotification(PlayerItem audioObject) {
        // No item means nothing to show, so the foreground state and its notification are dropped.
        if (audioObject == null) {
            stopForeground(true);
            return;
        }
        setupRemoteControls(audioObject);

        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                getNotificationClickIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.setTicker(audioObject.getTitle());
        notificationBuilder.setSmallIcon(getSmallNotificationIcon());
        notificationBuilder.setLargeIcon(getLargeNotificationIcon());
        notificationBuilder.setOngoing(true);

        notificationBuilder.setContentTitle(audioObject.getTitle());
        notificationBuilder.setContentText(audioObject.getArtist());
        notificationBuilder.setContentIntent(pi);

        // Both service PendingIntents share request code 1234 but carry different actions, so they
        // remain separate intents.
        pi = PendingIntent.getService(getApplicationContext(), 1234, getIntent(this, ACTION_TOGGLE_PLAYBACK), PendingIntent.FLAG_UPDATE_CURRENT);
        // The toggle button offers Play only while paused; in every other state it offers Pause.
        if(mState == State.Paused)
            notificationBuilder.addAction(getPlayIconResource(), getString(R.string.mas__play), pi);
        else
            notificationBuilder.addAction(getPauseIconResource(), getString(R.string.mas__pause), pi);

        pi = PendingIntent.getService(getApplicationContext(), 1234, getIntent(this, ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(getStopIconResource(), getString(R.string.mas__stop), pi);

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * With false only the Wifi lock is released and the player is kept for reuse. With true the
     * service also leaves the foreground, and if a player exists it is reset, released and
     * currentlyPlaying is cleared.
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        if (releaseMediaPlayer)
            stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mPlayer != null) {
            // reset before release returns the player to Idle first.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            currentlyPlaying = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) mWifiLock.release();
    }

    private void tryToGetAudioFocus() {
        // Only a successful request upgrades the state; a refused request leaves it as it was, so
        // configAndStartMediaPlayer may then pause.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    private void giveUpAudioFocus() {
        // The state drops to NoFocusNoDuck only if abandoning succeeds.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    private void createMediaPlayerIfNeeded() {
        timeoutHandler.removeCallbacks(pauseTimeout);
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing, and when it's done
            // playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
        } else
            mPlayer.reset();
    }

    /**
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        mState = State.Playing;
        updateNotification(currentlyPlaying);
        configAndStartMediaPlayer();
        if (mState == State.Paused)
            return;
        if (mRemoteControlClient != null)
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        sendBroadcast(BROADCAST_PLAYING);
    }

    private void configAndStartMediaPlayer() {
        // Precondition: mPlayer is prepared. Without focus that allows ducking, playback is paused
        // instead of started.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause.
            processPauseRequest();
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be
            // relatively quiet
        else
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud

        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            sendBroadcast(BROADCAST_PLAYING);
        }
    }

    private void playNextSong(PlayerItem audioObject) {
        timeoutHandler.removeCallbacks(pauseTimeout);
        mState = State.Stopped;
        relaxResources(false); // release everything except MediaPlayer

        tryToGetAudioFocus();


        try {
            // set the source of the media player: the cached file if there is one, else the URL
            createMediaPlayerIfNeeded();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            File audio = null;
            if(audioObject instanceof Story)
                audio = Bookmarks.getCacheFile(this, (Story) audioObject);
            // A cache file is used only when it exists and holds more than 40 bytes; otherwise the
            // URL is streamed, which needs a connection unless the item is an OfflineAlarm.
            if(audio != null && audio.exists() && audio.length() > 40){
                mPlayer.setDataSource(audio.getAbsolutePath());
            } else if(Api.hasInternet(this) || audioObject instanceof OfflineAlarm){
                mPlayer.setDataSource(audioObject.getAudioUrl());
            } else {
                // Unchecked, so only the first catch handles it; the state stays Stopped and no
                // preparation starts.
                throw new NoCacheFileException();
            }

            currentlyPlaying = audioObject;
            // Preparing is set only once a data source is accepted; onPrepared later moves it to
            // Playing.
            mState = State.Preparing;
            updateNotification(currentlyPlaying);
            setupRemoteControls(audioObject);
            mPlayer.prepareAsync(); // prepare async to not block main thread
            sendBroadcast(BROADCAST_LOADING);
            // Always keep Wifi active while playing
            mWifiLock.acquire();
        } catch (NoCacheFileException ex){
            Toast.makeText(getApplicationContext(), "No downloaded audio for offline mode.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }catch (IOException ex) {
            Log.e("AbstractAudioStreamingService",
                    "IOException playing: " + ex.getMessage());

            Toast.makeText(getApplicationContext(), "Error Playing Audio.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    private void setupRemoteControls(final PlayerItem metadata) {
        // Now we can manipulate the lock screen:
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        // build the PendingIntent for the remote control client
        if (mRemoteControlClient == null) {
            Intent mediaButtonIntent = new Intent(
                    Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            PendingIntent mediaPendingIntent = PendingIntent
                    .getBroadcast(this, 0, mediaButtonIntent, 0);

            // create the client and register it
            mRemoteControlClient = new RemoteControlClient(
                    mediaPendingIntent);

            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        }

        mRemoteControlClient
                .setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);

        // Next and previous keys are offered only while the matching stack has items; the flags
        // reflect the stacks at the time of this call.
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE;

        if(!mNextStack.isEmpty())
            flags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
        if(!mPrevStack.isEmpty())
            flags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;

        mRemoteControlClient.setTransportControlFlags(flags);

        // Update the remote controls
        mRemoteControlClient
                .editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        metadata.getArtist())
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                        metadata.getTitle())
                .apply();

        if(metadata.getCoverArtUrl() != null && !metadata.getCoverArtUrl().isEmpty()) {
            // Picasso holds targets weakly, so the field keeps this one until the art arrives.
            Picasso.with(this).load(metadata.getCoverArtUrl()).into(mArtTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // editMetadata(false) keeps the artist and title set above and only adds the
                    // artwork.
                    mRemoteControlClient
                            .editMetadata(false)
                            .putBitmap(
                                    RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                    bitmap.copy(Bitmap.Config.RGB_565, false))
                            .apply();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }
            });
        }
    }

    /**
     * Called when media player is done playing current song.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Check play queue, if empty, stop it. If it has an item, start next track
        if(mNextStack.isEmpty()){
            // End of queue: buffer progress is reset and playback is force-stopped.
            playerBuffer = 0;
            processStopRequest(true);
        }
        else {
            // Queue not empty: the finished item becomes the top of the previous stack before the
            // next one starts.
            if(currentlyPlaying != null)
                mPrevStack.push(currentlyPlaying);
            PlayerItem audioObject = mNextStack.pop();
            playNextSong(audioObject);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent runs 0 to 100 and is stored as a fraction, so 45 becomes 0.45.
        playerBuffer = percent / 100.0;
    }

    /**
     * Called when there's an error playing media. When this happens, the media player goes to
     * the Error state. We warn the user about the error and reset the media player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
                Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Error: what=" + what + ", extra=" + extra);

        processStopRequest(true); // stop everything!
        relaxResources(true);
        giveUpAudioFocus();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true; // true indicates we handled the error
    }

    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mState == State.Playing)
            configAndStartMediaPlayer();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying())
            configAndStartMediaPlayer();
    }

    @Override
    public void onDestroy() {
        mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        // Service is being killed, so make sure we release our resources
        mState = State.Stopped;
        // Sent before relaxResources for the same reason as in processStopRequest: afterwards
        // currentlyPlaying is null and no broadcast goes out.
        sendBroadcast(BROADCAST_STOPPED);
        relaxResources(true);
        currentlyPlaying = null;
        mNotificationManager.cancel(NOTIFICATION_ID);
        stopForeground(true);
        giveUpAudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; every binder hands out this service as its controller.
        return new AudioStreamingBinder();
    }

    @Override
    public double getProgress() {
        // Fraction of the track played, 0 to 1: 30000 ms of 120000 ms gives 0.25. Only Playing or
        // Paused has a prepared player to ask.
        return (mState == State.Playing || mState == State.Paused) ? (double) mPlayer.getCurrentPosition() / mPlayer.getDuration() : 0;
    }

    @Override
    public double getLoadedProgress() {
        return playerBuffer;
    }

    @Override
    public boolean isFinished() {
        return mState == State.Stopped;
    }

    @Override
    public boolean isPlaying() {
        return mState == State.Playing;
    }

    @Override
    public void play(PlayerItem item) {
        //stop current playback
        processStopRequest(false);

        //clear the queues
        mNextStack.clear();
        mPrevStack.clear();

        //play the item
        if(item.hasAudio())
            playNextSong(item);
    }

    @Override
    public void play(List<? extends PlayerItem> list, int startIndex) {
        // startIndex must be in 0..size or subList throws. With five items and startIndex 2,
        // previous holds items 0 and 1 and next holds items 2 to 4, so playNext starts item 2. An
        // item still current is pushed onto the previous stack by playNext.
        ArrayList<PlayerItem> previous = new ArrayList<>(list.subList(0, startIndex));
        ArrayList<PlayerItem> next = new ArrayList<>(list.subList(startIndex, list.size()));

        setNextQueue(next);
        setPreviousQueue(previous);
        playNext();
    }

    @Override
    public void pause() {
        processPauseRequest();
    }

    @Override
    public void resume() {
        processPlayRequest();
    }

    @Override
    public void toggle() {
        processTogglePlaybackRequest();
    }

    @Override
    public void stop() {
        processStopRequest();
    }

    @Override
    public long getDuration() {
        return (mState == State.Playing || mState == State.Paused) ? mPlayer.getDuration() : 0;
    }

    @Override
    public void seek(double perc) {
        processSeekRequest(perc);
    }

    @Override
    public void playNext() {
        if(!mNextStack.isEmpty()) {
            if(currentlyPlaying != null)
                mPrevStack.push(currentlyPlaying);
            PlayerItem next = mNextStack.pop();
            playNextSong(next);
        }
    }

    @Override
    public void playPrevious() {
        if(!mPrevStack.isEmpty()){
            // The current item goes onto the next stack, so playNext returns to it.
            if(currentlyPlaying != null)
                mNextStack.push(currentlyPlaying);
            PlayerItem prev = mPrevStack.pop();
            playNextSong(prev);
        }
    }

    @Override
    public boolean hasNext() {
        return !mNextStack.isEmpty();
    }

    @Override
    public boolean hasPrevious() {
        return !mPrevStack.isEmpty();
    }

    @Override
    public void seekTo(int timeMillis) {
        if(mState == State.Playing || mState == State.Paused) {
            // A duration of zero or less means none is known, so no seek is made. Otherwise the
            // target is clamped: with max 120000, 150000 seeks to 120000 and -5000 to 0.
            int max = mPlayer.getDuration();
            if(max > 0)
                mPlayer.seekTo(Math.max(0, Math.min(max, timeMillis)));
        }
    }

    @Override
    public void seekBy(int offsetMillis) {
        // A negative offset rewinds.
        if(mState == State.Playing || mState == State.Paused)
            mPlayer.seekTo(mPlayer.getCurrentPosition() + offsetMillis);
    }

    @Override
    public void setNextQueue(List<? extends PlayerItem> list) {
        if(list == null || list.isEmpty())
            return;
        // Reversing then pushing leaves the list's first playable item on top of the stack, so it
        // is popped first: [A, B, C] is pushed as C, B, A and pops A. The caller's list is
        // reversed in place. A null or empty list returns early and keeps the old stack.
        Collections.reverse(list);
        mNextStack.clear();
        for(PlayerItem item : list){
            if(item.hasAudio())
                mNextStack.push(item);
        }
    }

    @Override
    public void setPreviousQueue(List<? extends PlayerItem> list) {
        if(list == null || list.isEmpty())
            return;
        // Pushed in list order, so the last element (the item just before the current one) ends
        // on top and is popped first. A null or empty list keeps the existing stack.
        mPrevStack.clear();
        for(PlayerItem item : list){
            if(item.hasAudio())
                mPrevStack.push(item);
        }
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public PlayerItem getPlaying() {
        return currentlyPlaying;
    }

    public class AudioStreamingBinder extends Binder {
        public AudioController getAudioController(){
            return StreamPlayerService.this;
        }
    }

    private static class NoCacheFileException extends RuntimeException {

    }
}
