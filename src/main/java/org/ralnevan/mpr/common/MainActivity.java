/*
 * Hosts the main screen: a tab strip, a main fragment container, an optional side story pane, a
 * sliding player tray and, on non-phone layouts, a leaderboard ad. While resumed it starts and
 * binds StreamPlayerService to get its AudioController and listens for local media broadcasts,
 * passing each to the controller fragment, to its own tray update and to whichever stories or
 * bookmarks list fills the main container. Connectivity broadcasts hide the headlines and radio
 * tabs and switch to bookmarks when offline. Fragments drive feed, story and station choices
 * through the callback interfaces, sharing mCurrentFeed and the stories list kept here, and Parse
 * push payloads in incoming intents are shown once each in a dialog.
 */
package org.ralnevan.mpr.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.ArrayList;
import java.util.List;

import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Feed;
import org.ralnevan.mpr.common.api.Station;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.PlayerItem;
import org.ralnevan.mpr.common.audio.State;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.stories.BookmarksFragment;
import org.ralnevan.mpr.common.stories.StoriesFragment;
import org.ralnevan.mpr.common.stories.StoryFragment;
import org.ralnevan.mpr.common.stories.StoryViewerActivity;
import org.ralnevan.mpr.common.view.SlidingTray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
    NavigationFragment.NavigationFragmentCallbacks,
    StoriesFragment.StreamsFragmentCallbacks,
    BookmarksFragment.BookmarksFragmentCallbacks,
    StoryFragment.StoryFragmentCallbacks,
    PlayerControllerFragment.PlayerControllerFragmentCallbacks,
    StationsFragment.StationsFragmentCallbacks { 

  /**
   * Tab reported by fragments through setTab; Headlines is the only tab on which the
   * activity-level ad can appear.
   */
  public static enum Tab {
    Radio,Headlines,Bookmarks;
  }
  /**
   * Preference key holding the hashCode of the last shown push payload's JSON text; a payload with
   * the same hash is not shown again.
   */
  private static final String PUSH_HASH = "push_hash";
  private SlidingMenu mSlidingMenu;
  private SlidingTray mPlayerDrawer;
  private View mSpacerPlayer;
  private ImageView mPlayerHandleImage;
  private TextView mPlayerHandleText;
  private ImageView buttonRadio;
  private ImageView buttonStory;
  private ImageView buttonBookmarks;
  /**
   * Read from R.bool.radio_visible in onCreate and reused by changeUiForNetwork, so coming back
   * online never reveals a radio tab the build hides.
   */
  private boolean hasRadio=false;
  private Tab mCurrentTab = Tab.Headlines;
  private AudioController mAudioController;
  /**
   * True when the layout has a story_container side pane; decides whether stories open inline or
   * in StoryViewerActivity.
   */
  private boolean mStoryInMain = false;
  private PlayerControllerFragment mFragControl;
  private NavigationFragment mFragNav;
  /**
   * List last handed to an onStorySelected overload; onStorySelected(int) indexes into it, so it
   * has to be set before that call.
   */
  private List<Story> stories;
  private AdView adView;
  private View mStoryContainer;
  private LinearLayout storiesLayout;
  /**
   * Feed last accepted by onNewFeed, saved across recreation; null until one arrives, in which
   * case the headlines button does nothing and no activity-level ad is shown.
   */
  private Feed mCurrentFeed = null;

  /**
   * Registered in onResume and unregistered in onPause.
   */
  private BroadcastReceiver connReciver = new BroadcastReceiver(){
    @Override
    public void onReceive(Context context, Intent intent) {
      changeUiForNetwork();
    }
  }; 

  /**
   * Also called directly from onServiceConnected to replay the player's current state, not only by
   * LocalBroadcastManager.
   */
  private BroadcastReceiver mediaReciver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.d("media", "Action: " + action);
      mFragControl.onMediaBroadcast(intent);
      Fragment mainFrag = getSupportFragmentManager().findFragmentById(R.id.main_container);
      MainActivity.this.onMediaBroadcast(intent);
      if (mainFrag instanceof StoriesFragment) {
        ((StoriesFragment)mainFrag).onMediaBroadcast(intent);
      }
      if (mainFrag instanceof BookmarksFragment) {
        ((BookmarksFragment)mainFrag).onMediaBroadcast(intent);
      }
    }
  };

  /**
   * On bind, turns the player's current state into the matching broadcast and runs it through
   * mediaReciver, so the tray reflects audio that was already playing, paused or preparing before
   * this activity resumed; any other state replays nothing.
   */
  private ServiceConnection conn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      StreamPlayerService.AudioStreamingBinder binder = (StreamPlayerService.AudioStreamingBinder) service;
      mAudioController = binder.getAudioController();
      State state = mAudioController.getState();
      if(state == State.Playing){
        Intent intent = new Intent(StreamPlayerService.BROADCAST_PLAYING);
        intent.putExtra(StreamPlayerService.EXTRA_PLAYER_ITEM, mAudioController.getPlaying());
        mediaReciver.onReceive(MainActivity.this, intent);
      }else if(state == State.Paused){
        Intent intent = new Intent(StreamPlayerService.BROADCAST_PAUSED);
        intent.putExtra(StreamPlayerService.EXTRA_PLAYER_ITEM, mAudioController.getPlaying());
        mediaReciver.onReceive(MainActivity.this, intent);
      }
      // State is a single value, so at most one of the three replays fires.
      if(state == State.Preparing){
        Intent intent = new Intent(StreamPlayerService.BROADCAST_LOADING);
        intent.putExtra(StreamPlayerService.EXTRA_PLAYER_ITEM, mAudioController.getPlaying());
        mediaReciver.onReceive(MainActivity.this, intent);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // With a null controller every tray button and station tap becomes a no-op until the next
      // bind.
      mAudioController = null;
      mPlayerDrawer.setVisibility(View.GONE);
      mSpacerPlayer.setVisibility(View.GONE);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Phones are locked to portrait; other devices keep their default orientation handling.
    if (getResources().getBoolean(R.bool.isPhone)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.activity_sliding_main);

    mSlidingMenu = (SlidingMenu)findViewById(R.id.sp);
    mPlayerDrawer = (SlidingTray)findViewById(R.id.sliding_tray);
    mSpacerPlayer = findViewById(R.id.spacer_player);
    mPlayerDrawer.setVisibility(View.GONE);
    mSpacerPlayer.setVisibility(View.GONE);
    storiesLayout= (LinearLayout) findViewById(R.id.ad_insert_layout);


    mPlayerHandleText = (TextView) mPlayerDrawer.findViewById(R.id.text_now_playing_handle);
    mPlayerHandleImage = (ImageView) mPlayerDrawer.findViewById(R.id.button_toggle);
    mPlayerHandleImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioController control = getAudioController();
        if (control != null) {
          control.toggle();
        }
      }
    });

    mPlayerDrawer.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AudioController control = getAudioController();
        if (control != null) {
          control.stop();
        }
      }
    });
    mPlayerDrawer.setHitView(mPlayerHandleText);






    FragmentManager fm = getSupportFragmentManager();
    mFragControl = (PlayerControllerFragment)fm.findFragmentById(R.id.fragment_controller);
    mFragNav = (NavigationFragment)fm.findFragmentById(R.id.fragment_navigation);

    mStoryContainer = findViewById(R.id.story_container);
    mStoryInMain = mStoryContainer != null;

    View buttonNav = findViewById(R.id.button_navigation);
    // Either view may be absent from a layout, so the navigation button is wired only when both
    // exist.
    if (buttonNav != null && mSlidingMenu != null) {
      buttonNav.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          mSlidingMenu.toggle(true);
        }
      });
    }

    buttonRadio = (ImageView) findViewById(R.id.button_radio);
    buttonRadio.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        Fragment frag = new StationsFragment();

        getSupportFragmentManager().beginTransaction()
        .replace(R.id.main_container, frag).commit();
      }
    });
    hasRadio = getResources().getBoolean(R.bool.radio_visible);
    buttonRadio.setVisibility(hasRadio ? View.VISIBLE : View.GONE);

    // Also re-clicked nowhere automatically; only buttonBookmarks is clicked by code, from
    // changeUiForNetwork.
    buttonStory = (ImageView) findViewById(R.id.button_stories);
    buttonStory.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        // Re-opens the current feed as a user choice, which always installs a fresh
        // StoriesFragment.
        if (mCurrentFeed != null) {
          onNewFeed(mCurrentFeed, true);
        }
      }
    });
    buttonBookmarks = (ImageView) findViewById(R.id.button_bookmarks);
    // Also triggered programmatically by changeUiForNetwork when the device goes offline.
    buttonBookmarks.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        Fragment frag = new BookmarksFragment();

        getSupportFragmentManager().beginTransaction()
        .replace(R.id.main_container, frag).commitAllowingStateLoss();
      }
    });

    View buttonWeather = findViewById(R.id.button_weather);

    buttonWeather.setVisibility(getResources().getBoolean(R.bool.weather_visible) ? View.VISIBLE : View.GONE);

    buttonWeather.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(view.getContext(), WeatherActivity.class);
        startActivity(intent);
      }
    });
    buttonWeather.setOnLongClickListener(new NavigationFragment.ToasterLongClickListener("Weather"));

    if (mSlidingMenu != null) {
      mSlidingMenu.getContent().setBackgroundColor(Color.WHITE);
    }

    // A launch from a push notification carries the Parse payload in this intent.
    handlePushIntent(getIntent());

    WebtrendsConfigurator.ConfigureDC(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Reopening the activity while audio is playing expands the player tray.
    if (mAudioController != null && mAudioController.isPlaying()) {
      mPlayerDrawer.open();
    }
    handlePushIntent(intent);
  }

  /**
   * Reads the payload under com.parse.Data as JSON and shows its alert in a PushDialogFragment
   * only when its hash differs from the stored one. The hash is committed before the alert field
   * is read, so a payload lacking alert is logged once and never retried; any parse or dialog
   * failure is logged and dropped.
   */
  private void handlePushIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null && !bundle.isEmpty()) {
      if (bundle.containsKey("com.parse.Data")) {
        Log.d("pushes", "We have a push notification!");
        try {
          JSONObject json = new JSONObject(bundle.get("com.parse.Data").toString());
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
          // Example: the same payload delivered to onCreate and again to onNewIntent gives equal
          // hashes, so only the first delivery shows a dialog.
          if (prefs.getInt(PUSH_HASH, 0) != json.toString().hashCode()) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(PUSH_HASH, json.toString().hashCode());
            ed.commit();
            String msg = json.getString("alert");
            PushDialogFragment frag = PushDialogFragment.newInstance(msg);
            frag.show(getSupportFragmentManager(), "push_dialog");
	  }
        } catch (Exception e) {
          Log.d("APM MPR", "Push Error", e);
        }
      }
    }
  }

  /**
   * Fragments call this to report their tab; a change of tab collapses the player tray, all three
   * buttons are reset and only the matching one highlighted, and the ad is reloaded because ad
   * choice depends on mCurrentTab.
   */
  @Override
  public void setTab(Tab tab) {
    if (tab != mCurrentTab) {
      mPlayerDrawer.close();
    }
    mCurrentTab = tab;

    buttonStory.setImageResource(R.drawable.tab_headlines_unselected);
    buttonBookmarks.setImageResource(R.drawable.tab_bookmark_unselected);
    buttonRadio.setImageResource(R.drawable.tab_listen_unselected);
    buttonStory.setSelected(false);
    buttonBookmarks.setSelected(false);
    buttonRadio.setSelected(false);
    switch (tab) {
    case Headlines:
      buttonStory.setImageResource(R.drawable.tab_headlines);
      buttonStory.setSelected(true);
      break;
    case Bookmarks:
      buttonBookmarks.setImageResource(R.drawable.tab_bookmark);
      buttonBookmarks.setSelected(true);
      break;
    case Radio:
      buttonRadio.setImageResource(R.drawable.tab_listen);
      buttonRadio.setSelected(true);
      break;
    default:
      break;
    }
    loadAd(mCurrentFeed);
  }

  @Override
  public boolean isStoryInMain() {
    return mStoryInMain;
  }

  /**
   * Feeds reported by fragments are applied only when the user chose them or the main container is
   * still empty, so an automatic feed never replaces what is on screen.
   */
  @Override
  public void onNewFeed(Feed feed, boolean fromUser) {
    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_container);
    if (fromUser || frag == null) {
      mCurrentFeed = feed;
      StoriesFragment storiesFrag = new StoriesFragment();
      Bundle args = new Bundle();
      args.putSerializable(StoriesFragment.ARG_FEED, feed);
      storiesFrag.setArguments(args);
     
      
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.main_container, storiesFrag);
      ft.commit();
      // Runs the replace now so loadAd finds the new StoriesFragment, not the outgoing one.
      getSupportFragmentManager().executePendingTransactions();

      // Closes the navigation menu and the player tray so the newly loaded stories are visible.
      if (mSlidingMenu != null) {
        mSlidingMenu.showContent(true);
      }
      mPlayerDrawer.close();

      loadAd(mCurrentFeed);

    }
  }

  /**
   * Phones delegate to the StoriesFragment's own ad slot and show nothing for other fragments;
   * other devices use the activity-level leaderboard.
   */
  private void loadAd(Feed feed) {
    boolean isPhone = getResources().getBoolean(R.bool.isPhone);
    if (isPhone) {
      Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
      if (mainFragment instanceof StoriesFragment) {
        ((StoriesFragment)mainFragment).loadAd(feed);
      }
    } else {
      loadIntrusiveAd(feed);
    }
  }

  /**
   * The leaderboard appears only on the Headlines tab for a default phone or tablet feed with an
   * ad unit stored under PREF_AD_UNIT_HOME; the AdView is created once and reused for later
   * requests. On that tab with no stored unit nothing changes; in every other case an existing
   * AdView is paused, destroyed and removed. Example: tapping bookmarks leads to
   * setTab(Bookmarks), then loadAd, then the else branch.
   */
  private void loadIntrusiveAd(Feed feed) {
    if (mCurrentTab == Tab.Headlines && feed != null && (feed.isDefaultPhone() || feed.isDefaultTablet())) {
      String unit = PreferenceManager.getDefaultSharedPreferences(this).getString(NavigationFragment.PREF_AD_UNIT_HOME, null);
      if (unit != null) {
        if (adView == null) {
          adView = new AdView(this);
          adView.setBackgroundColor(0xff000000);
          adView.setAdSize(AdSize.LEADERBOARD);
          adView.setAdUnitId(unit);
          storiesLayout.addView(adView, new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
      }
    } else {
      if (adView != null) {
        adView.pause();
        adView.destroy();
        storiesLayout.removeView(adView);
        adView = null;
      }
    }
  }

  /**
   * Wraps a single story in a one-element list and opens it at position 0.
   */
  @Override
  public void onStorySelected(Story item) {
    stories = new ArrayList<Story>();
    stories.add(item);
    onStorySelected(0);
  }

  @Override
  public void onStationSelected(Station station) {
    // mAudioController is null before onServiceConnected and after a disconnect; the tap is then
    // dropped.
    AudioController control = getAudioController();
    if (control != null) {
      control.play(station);
    }
  }

  @Override
  public void onStorySelected(List<Story>stories, int index, boolean fromUser) {
    this.stories = stories;
    StoryFragment frag = (StoryFragment) getSupportFragmentManager().findFragmentById(R.id.story_container);
    if(mStoryInMain && frag == null ){
        onStorySelected(index);
        
    }else if(fromUser){
      onStorySelected(index);
    }
  }
  /**
   * Two-pane layouts replace the side pane with a StoryFragment for the given position, run it
   * immediately, then tell the list fragment which row to highlight.
   */
  @Override
  public void onStorySelected(int position) {
    Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
    if (mStoryInMain) {
      StoryFragment frag = StoryFragment.newInstance(stories, position);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.story_container, frag);
      ft.commitAllowingStateLoss();
      getSupportFragmentManager().executePendingTransactions();
      if (mainFragment instanceof StoriesFragment) {
        ((StoriesFragment)mainFragment).indicateStorySelected(position);
      } else if (mainFragment instanceof BookmarksFragment) {
        ((BookmarksFragment)mainFragment).indicateStorySelected(position);
      }
    } else {
      // Without a side pane the story opens in its own activity, and -1 clears the list highlight.
      // With no feed loaded (e.g. a bookmark opened offline) the viewer gets no title.
      StoryViewerActivity.goTo(this, mCurrentFeed != null ? mCurrentFeed.getTitle() : null, stories, position);
      if (mainFragment instanceof StoriesFragment) {
        ((StoriesFragment)mainFragment).indicateStorySelected(-1);
      } else if (mainFragment instanceof BookmarksFragment) {
        ((BookmarksFragment)mainFragment).indicateStorySelected(-1);
      }
    }
  }

  /**
   * Webtrends parameter errors are logged rather than thrown, so analytics can't stop the activity
   * from starting.
   */
  @Override
  protected void onStart() {
    super.onStart();
    EasyTracker.getInstance(this).activityStart(this);
    
    try {
 	    WebtrendsDataCollector.getInstance().onActivityStart(getClass().getSimpleName(), null);
 	} catch (IllegalWebtrendsParameterValueException e) {
 	    WebtrendsDataCollector.getLog().d(e.getMessage());
 	}
    
    comScore.onUxActive();
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
    
    try {
    	WebtrendsDataCollector.getInstance().onActivityEnd(getClass().getSimpleName(), null);
    } catch (IllegalWebtrendsParameterValueException e) {
    	WebtrendsDataCollector.getLog().d(e.getMessage());
    }
    comScore.onUxInactive();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Starting the service before binding keeps it alive after onPause unbinds, so a stream can
    // keep playing while the activity is away.
    Intent intent = new Intent(this, StreamPlayerService.class);
    startService(intent);
    bindService(intent, conn, Context.BIND_AUTO_CREATE);

    IntentFilter filter = new IntentFilter();
    filter.addAction(StreamPlayerService.BROADCAST_PLAYING);
    filter.addAction(StreamPlayerService.BROADCAST_REWOUND);
    filter.addAction(StreamPlayerService.BROADCAST_FAST_FORWARDED);
    filter.addAction(StreamPlayerService.BROADCAST_PAUSED);
    filter.addAction(StreamPlayerService.BROADCAST_STOPPED);
    filter.addAction(StreamPlayerService.BROADCAST_LOADING);
    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mediaReciver, filter);
    // Applies the current network state at once instead of waiting for the first connectivity
    // broadcast.
    changeUiForNetwork();
    IntentFilter filter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connReciver,filter1);
    // Reloads the ad before resuming it so a tab or feed change made while paused is reflected.
    loadAd(mCurrentFeed);
    if (adView != null) {
      adView.resume();
    }
    
    comScore.onEnterForeground();
  }

  /**
   * Offline hides headlines and radio and clicks the bookmarks button, so each offline broadcast
   * installs a new BookmarksFragment; online restores headlines and shows radio only if hasRadio.
   */
  private void changeUiForNetwork() {
    // if we have internet
    boolean hasInternet = Api.hasInternet(this);
    buttonStory.setVisibility(hasInternet ? View.VISIBLE : View.GONE);
    buttonRadio.setVisibility(hasInternet && hasRadio ? View.VISIBLE : View.GONE);
    if (!hasInternet) {
      // without internet, switch to the bookmarks
      buttonBookmarks.performClick();
    }

    mFragNav.onNetworkChange(hasInternet);
  }

  /**
   * Updates the handle title whenever the broadcast carries an item: playing shows the pause icon,
   * paused and loading show the play icon, stopped hides and collapses the tray, and rewound or
   * fast-forwarded change only the title. String.valueOf turns a null action into "null", which
   * matches no branch.
   */
  private void onMediaBroadcast(Intent intent) {
    String action = String.valueOf(intent.getAction());
    PlayerItem item = (PlayerItem) intent.getSerializableExtra(StreamPlayerService.EXTRA_PLAYER_ITEM);
    if (item != null) {
      mPlayerHandleText.setText(item.getTitle());
    }
    if (action.equals(StreamPlayerService.BROADCAST_PLAYING)) {
      mPlayerDrawer.setVisibility(View.VISIBLE);
      mSpacerPlayer.setVisibility(View.VISIBLE);
      mPlayerHandleImage.setImageResource(R.drawable.button_pause);
    }
    if (action.equals(StreamPlayerService.BROADCAST_PAUSED)) {
      mPlayerDrawer.setVisibility(View.VISIBLE);
      mSpacerPlayer.setVisibility(View.VISIBLE);
      mPlayerHandleImage.setImageResource(R.drawable.button_play);
    }
    if (action.equals(StreamPlayerService.BROADCAST_STOPPED)) {
      mPlayerDrawer.setVisibility(View.GONE);
      mSpacerPlayer.setVisibility(View.GONE);
      mPlayerDrawer.close();
    }
    if (action.equals(StreamPlayerService.BROADCAST_LOADING)) {
      mPlayerDrawer.setVisibility(View.VISIBLE);
      mSpacerPlayer.setVisibility(View.VISIBLE);
      mPlayerHandleImage.setImageResource(R.drawable.button_play);
    }
  }
  /**
   * Undoes everything onResume set up. When the activity is finishing, a paused player is stopped
   * so it does not linger, while a playing stream continues in the started service.
   */
  @Override
  protected void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
    unbindService(conn);
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mediaReciver);
    unregisterReceiver(connReciver);
    if (isFinishing()) {
      AudioController controller = getAudioController();
      if (controller != null) {
        if (controller.getState() == State.Paused) {
          controller.stop();
        }
      }
    }
    
    comScore.onExitForeground();
  }

  /**
   * Releases the AdView if one was created by loadIntrusiveAd.
   */
  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
    super.onDestroy();
  }

  /**
   * Saved under "feed" so the headlines button and ad choice survive recreation.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("feed", mCurrentFeed);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Runs after onStart and before onResume, so onResume's loadAd already sees the restored feed.
    mCurrentFeed = (Feed) savedInstanceState.getSerializable("feed");
  }

  @Override
  public AudioController getAudioController() {
    return mAudioController;
  }













  /**
   * Converts the display rotation into an ActivityInfo constant after inferring the natural
   * orientation: portrait-natural when rotation 0 or 180 has height > width, or 90 or 270 has
   * width > height; square displays count as landscape-natural. Example: rotation 90 at 1280x720
   * pixels is portrait-natural and returns LANDSCAPE, while rotation 90 at 720x1280 is
   * landscape-natural and returns PORTRAIT.
   */
  @SuppressWarnings("deprecation")
  private int getScreenOrientation()
  {
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    int orientation;
    // if the device's natural orientation is portrait:
    if ((rotation == Surface.ROTATION_0
        || rotation == Surface.ROTATION_180) && height > width ||
        (rotation == Surface.ROTATION_90
        || rotation == Surface.ROTATION_270) && width > height) {
      switch(rotation) {
      case Surface.ROTATION_0:
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_90:
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_180:
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_270:
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      default:
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }
    // if the device's natural orientation is landscape or if the device
    // is square:
    else {
      switch(rotation) {
      case Surface.ROTATION_0:
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_90:
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_180:
        orientation =
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      case Surface.ROTATION_270:
        orientation =
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      default:
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    }

    return orientation;
  }
}
