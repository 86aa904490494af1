/*
 * Shows one audio playlist in a list with play, pause, seek, skip, shuffle and repeat controls,
 * and drives a bound AudioService through start-service intents while a bound AudioCacheService
 * tracks each track's download state. The playlist is either built from string-array resources or
 * loaded and expanded by the playlist manager service, whose local broadcasts
 * PlaylistManagerReceiver turns into a new list, a refreshed adapter and a resynced service.
 * onStart binds both services and registers the receivers; the connection callbacks attach the
 * player to this playlist and start CacheSyncTask; onStop saves, unbinds and unregisters. Shuffle
 * and repeat modes live in shared preferences and are pushed to both playlist copies.
 */
package com.belvidex.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player control buttons and receives row clicks and row
 * context-menu requests from AudioListAdapter. A context menu entry carries its action in the
 * group id and the row position in the item id, and onContextItemSelected decodes both.
 */
public class Audio505412 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Index of this class in the activity_000_classes array, found in onCreate, or -1 when it is
     * not listed; the share actions pass it to ActivityTitles as a fallback title.
     */
    int activityIndex = -1;
    //Request code and value kept while a permission request is pending
    private int pendingRequestCode = -1;
    /**
     * The code is 1, 2 or 3 for ringtone, notification sound or alarm sound, matching the
     * context-menu groups, and the value is the playlist index. Both go back to -1 after every
     * outcome, and onActivityResult continues the permission chain only while both differ from -1.
     */
    private int pendingRequestValue = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast instead of stacking several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls; applyToolbarTheme recomputes it and dimColor, which tints inactive
     * shuffle and repeat indicators, from the toolbar theme or the swatch color.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart checks both so it never issues a second bind, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart and again to true when the cache service
     * connects; cleared by onStop and on disconnect.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the row context
     * menu and their handlers; shareMenuEnabled decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Mirrors the text last set on the title view, even when the view is missing, so it can be
     * saved as "StatusText" and compared with the no_track string.
     */
    private String trackTitleText;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled again by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog; they are filled before
     * showDialog(2), written to the saved state and read back in onCreate so the dialog can be
     * rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task fetching it; both are cleared when a
     * result, failure or cancel arrives and in onDestroy, and pendingItem is saved as
     * "GettingTrackInfo" so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose lookup failed; volatile so a write made by whichever thread
     * runs the lookup listener is seen by later reads, and isNewStreamUri uses it to skip a
     * repeated lookup.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the playlist can be saved and reloaded through the playlist manager; it selects
     * loading over building from resources in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only once the options menu is built, so refreshSpinning records a
     * spinner request made before then, and needRefreshAction decides whether the menu keeps the
     * refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //Blinks the elapsed time while paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // The blink needs the elapsed-time view; until setCurrentTime has looked it up, each
            // tick does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the player position to the seek bar and the elapsed-time text once per second; it
     * reposts itself only while the service reports playing, so the ticks end on pause or stop and
     * updatePlayerUi starts them again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the text then shows 0:00, while
                    // the progress is still set to the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Attaches the bound player to this activity's playlist, refreshes the controls, and carries
     * out an auto-play request made before the service was available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference to the service; audioService may end up null, and
            // each step below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redrawn first so the controls reflect the player before the playlist handling below
            // changes anything.
            updatePlayerUi();
            //If paused, enable the blink timer
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startProgressTicker();
            }
            //Make sure the service is hooked up to the correct playlist
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty playlist that isSame reports as this one,
                // the service's instance is adopted so the activity, adapter and player share one
                // object with the player's current index; an empty or missing service playlist is
                // replaced by this one, and a different non-empty playlist is left to keep
                // playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    //Service playlist is empty, or doesn't exist yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // A track index from the launching intent's "AutoPlayTrack" extra wins over
                // autoPlayPending, which plays the first track; each is reset after use so the
                // request fires once. Unlike refreshAdapter, this path plays without checking
                // whether the player is busy.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            //Make sure the UI reflects the shuffle and repeat settings
            updateShuffleIndicator(getShuffleModeFromPrefs());
            updateRepeatIndicator(getRepeatModeFromPrefs());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still references the old service object, so
            // later calls depend on the null checks elsewhere.
            serviceBound = false;
        }
    };
    /**
     * Track to play once the playlist and service are both ready, or -1 for none; set in onCreate
     * from the launching intent.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * On connection the cache service is pointed at the shared cache file, an older file kept
     * under this activity's name is merged into it, and CacheSyncTask reconciles cached states
     * with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            //Switch to the shared cache file, saving the previous one first
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // Three cases: with no cache map loaded the shared file is simply selected;
                    // with a map but no file name the file is selected with a true flag; with a
                    // different named file, that file is saved and closed before switching.
                    // Nothing happens when the shared file is already current.
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            //Merge this activity's own cache file into the shared one
            String oldCacheFilename = "Audio505412_cache.dat";
            // The merge runs only when the old file exists and is not the current file; the loader
            // service receives the file name and a merge-and-delete flag.
            if (oldCacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, oldCacheFilename)
                    && !oldCacheFilename.equals(cacheService.currentFilename)) {
                Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.FILENAME", oldCacheFilename);
                cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.MERGE_AND_DELETE", true);
                cacheService.startService(cacheIntent);
            }
            //Bring the cache states in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio505412.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService still holds the old reference after this; only the flag and cacheApi
            // are cleared.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Builds the share text for a track as title, then album, artist and year in brackets, then
     * the item's URI for remote items, wrapped in the listening_to string. For example, title
     * "Song", album "Hits", no artist, year "1999" gives "Song (Hits, 1999)". Without a title only
     * the URI is used, and a remote URI is not appended twice; a null item yields listening_to
     * with an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shortTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String yearString = item.year;
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (yearString != null) && (yearString.length() > 0);
                // The bracket appears only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    //First track title
                    shortTitle = trackTitle + " (";
                    if (hasAlbum) {
                        shortTitle += albumTitle;
                        if (hasArtist) {
                            shortTitle += ", " + artistName;
                        }
                        if (hasYear) {
                            shortTitle += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        //Then artist
                        shortTitle += artistName;
                        if (hasYear) {
                            shortTitle += ", " + yearString;
                        }
                    } else if (hasYear) {
                        //Finally year
                        shortTitle += yearString;
                    }
                    shortTitle += ")";
                } else {
                    shortTitle = trackTitle;
                }
                //Append the item's link when it has one
                if (item.isRemote()) {
                    if (shortTitle.length() > 0) {
                        shortTitle += " ";
                    }
                    shortTitle += item.uri;
                }
            } else {
                //Fall back to the item's URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shortTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shortTitle);
    }

    /**
     * Second step of the ringtone chain, after write-settings access. When storage access is
     * granted the action runs at once; otherwise a rationale dialog or the system prompt is shown,
     * and onRequestPermissionsResult, keyed by the same request code, finishes the job using
     * pendingRequestValue.
     */
    private void requestRingtonePermission(int requestCode, int requestValue) {
        //Save request info in case an alert is shown
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which was set above from the same
                                        // request code, because the listener runs later on a
                                        // button press.
                                        ActivityCompat.requestPermissions(Audio505412.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Cancel and any other button end the chain without asking the
                                    // system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        //Clear pending request info
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                //Clear pending request info
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(requestValue, RingtoneManager.TYPE_ALARM);
                    break;
            }
            //Clear pending request info
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
     * passes one day unless track info is showing or being fetched, in which case it passes 0, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeInMs) {
        Intent loadIntent = new Intent("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.action.LOAD", null,
                this, Audio505412_PlaylistManager.class);
        loadIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio505412_playlist.json");
        //Only read the saved playlist if it is not older than this
        loadIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(loadIntent);
    }

    /**
     * Finishes a stream lookup: clears the task references, then on the UI handler closes the
     * progress dialog, builds the title and the stream-statistics text and opens dialog 2. Artist,
     * album and year are blanked because a stream lookup does not provide them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        //Clear task references now that we have the info and/or server response
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // Compared by identity with ShoutcastInfo.empty(), which the failure paths
                    // pass; in that case only the item title is shown and the statistics section
                    // stays empty.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        // With a song title the dialog title gets two line separators before it,
                        // for example "Radio One", a blank line, then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; the listener counts, peak,
                        // maximum and bitrate each go on their own line.
                        shoutcastInfo += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Delegates with the result's stream info; result must not be null.
     */
    void showTrackInfo(AudioItem item, PlaylistItemResult result) {
        showTrackInfo(item, result.shoutcastInfo);
    }

    /**
     * Updates only the title text of an already inflated track info view; the other sections are
     * filled in onPrepareDialog.
     */
    void refreshTrackInfoViews() {
        //Show the title in a track info view that is already open
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle);
            }
        }
    }

    /**
     * A zero scroll offset makes the next track info dialog open at the top of its description.
     */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable, while SEQUENTIAL and any other
     * mode reset the shuffle icon and dim it. Nothing happens when the layout has no shuffle
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the UI playlist, the service's playlist, the indicator and
     * preferences, then shows the optional message. The UI playlist is shuffled first so its order
     * can be copied to the service's list and both show the same sequence.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The order is copied when the service list is null or empty or has as many items
                // as the UI order, for example 10 and 10; with 12 service items and a 10-entry
                // order the service list shuffles itself. The copy is a new ArrayList, so later
                // changes to one order do not alter the other.
                boolean shuffleCopied = false;
                //Instead of re-shuffling, copy UI playlist's shuffle order
                if ((playlist != null)
                        && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null)
                        || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffleCopied = true;
                }
                if (!shuffleCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        //Update UI
        updateShuffleIndicator(newMode);

        //Make sure the shared preferences are updated as well as the UI and services
        SharedPreferences sprefs = getPrefs();
        // The onClick toggle and onPrepareOptionsMenu read this PLAYLIST_MODE value back, so
        // skipping the write would leave the next toggle choosing the wrong direction.
        if (sprefs != null) {
            SharedPreferences.Editor sprefsEditor = sprefs.edit();
            if (sprefsEditor != null) {
                sprefsEditor.putString("PLAYLIST_MODE", newMode.name());
                sprefsEditor.commit();
            }
        }

        //Notify user of mode change if desired
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both in
     * the highlight color; OFF and any unknown mode use the plain icon, dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: //Off
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter while the UI playlist
     * field is assigned directly; the REPEAT_MODE value written to preferences is what the repeat
     * toggle cycles from.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        //Update UI
        updateRepeatIndicator(newMode);

        //Make sure the shared preferences are updated as well as the UI and services
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            SharedPreferences.Editor sprefsEditor = sprefs.edit();
            if (sprefsEditor != null) {
                sprefsEditor.putString("REPEAT_MODE", newMode.name());
                sprefsEditor.commit();
            }
        }

        //Notify user of mode change if desired
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant, while
     * the cancel listener covers dismissing with back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, confirmListener);
        //Cancel button uses the same click listener
        builder.setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the player is playing this activity's playlist; exactly
     * one of the two buttons is visible whenever both views exist. The buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * is checked at the cache service's path. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * False for null and for the URI whose lookup last failed; for example after a failed lookup
     * of a stream URI that same URI returns false, so the next request shows empty info without
     * contacting the server.
     */
    private boolean isNewStreamUri(String uri) {
        return (uri != null) && (!uri.equals(lastFailedStreamUri));
    }

    /**
     * First step of the ringtone chain when system settings cannot be written: OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks up
     * the saved code and value when the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestValue) {
        //Save request info in case an alert is shown
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        //Show a confirmation dialog
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvidex.songs.lasthits"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //Clear pending request info
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //Clear pending request info
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text is ignored; the toast is built once with empty text and refilled on each
     * call.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A background of -1 takes the highlight from the text color of the toolbar theme; any other
     * value is used as the highlight directly. The dim color is derived from the highlight through
     * the same theme and falls back to the highlight when the theme is absent; the play, pause,
     * skip and time controls then get the highlight and the shuffle and repeat indicators the dim
     * color.
     */
    private void applyToolbarTheme(int backgroundColor) {
        int contrastColor;
        if (backgroundColor == -1) {
            //Get default color from layout theme
            int themeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, themeResourceId);
                contrastColor = ThemeUtils.getTextColor(themeContext);
                highlightColor = contrastColor;
            }
        } else {
            //Get custom color passed to onToolbarSwatchReady()
            highlightColor = backgroundColor;
        }
        // Set before the theme lookup so dimColor still has a value when the toolbar theme
        // resource is 0.
        dimColor = highlightColor;
        //Dim color
        int themeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, themeResourceId);
            contrastColor = ThemeUtils.getDimmedColor(themeContext, highlightColor);
            dimColor = contrastColor;
        }
        //Change colors of UI elements to match the theme
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and a phone for the ringtone type only; each failed check shows its own
     * toast. The copy and the system setting are left to SetRingtoneService, which receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        //Spawn intent service to copy file and set ringtone in a worker thread
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.belvidex.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.belvidex.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.belvidex.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view on first use and skips silently when the layout lacks it.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Starts the track at the given position: the UI playlist's index is set, the item is read
     * from the adapter's playlist, and only when an item exists and the service is present is the
     * playlist pushed to the service and a play intent sent with the index. Without a service the
     * call only moves the index.
     */
    private void playTrack(int clickPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(clickPosition);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem clickItem = null;
        if (adapter != null && adapter.playlist != null) {
            clickItem = adapter.playlist.getItem(clickPosition);
        }
        if (clickItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belvidex.songs.lasthits.extra.TRACK_INDEX", clickPosition);
                startService(intent);
                // Clearing the cached view makes updatePlayerUi fetch the now-playing text again
                // instead of keeping the previous track's title.
                trackTitleView = null;
                // Binding here covers a service that was started but not yet bound; when already
                // bound the controls are redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Looks up the elapsed-time view on first use; the blink timer and stopProgressTicker work on
     * the same cached view.
     */
    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    /**
     * Returns the fixed text "audio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResourceId);
    }

    /**
     * The text is stored before the view is touched so it survives a missing view and is saved
     * with the instance state.
     */
    private void setTrackTitle(String stationTitle) {
        trackTitleText = stationTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(stationTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four parallel resource arrays and
     * save it afterwards; the answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505412_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);

        playlistBuilder.path = "Audio505412/playlist_946319_833090_505412";
        playlistBuilder.kind = Playlist.Kind.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeFromPrefs();
        playlistBuilder.repeatMode = getRepeatModeFromPrefs();
        playlistBuilder.ownerClassName = this.getClass().getName();

        //Send over playlist info
        Audio505412_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio505412_track_files);
        expandIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio505412_track_titles);
        expandIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio505412_track_descriptions);
        expandIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio505412_track_types);
        expandIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio505412_playlist.json");
        expandIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist, restores the list position saved by savePlaylistState, and
     * starts a pending auto-play. Playback starts only when the player is stopped, or paused on a
     * different playlist, because && binds tighter than ||; a paused player on this same playlist
     * is left alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        //Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        //Handle any pending auto-play request
        if (playlist != null && audioService != null) {
            // autoPlayTrackIndex is cleared even when nothing plays, so a busy player drops the
            // request instead of keeping it for later.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no index and no pending flag there is nothing to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands an updated playlist to the player while keeping the playing track selected. When the
     * UI and service playlists differ field by field and the service list is not the same playlist
     * as the update, the service is left untouched; otherwise the playing track's index is carried
     * over, the player state copied, and the service switched to the update. A service without a
     * playlist gets the update directly.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist uiPlaylist = playlist;
                boolean isSame = true;
                // Identical objects count as equal without comparing fields; otherwise every
                // listed field must match through ObjectUtils.equal.
                if (uiPlaylist != servicePlaylist) {
                    isSame = (uiPlaylist instanceof Playlist)
                            && ObjectUtils.equal(servicePlaylist.name, uiPlaylist.name)
                            && ObjectUtils.equal(servicePlaylist.id, uiPlaylist.id)
                            && ObjectUtils.equal(servicePlaylist.source, uiPlaylist.source)
                            && ObjectUtils.equal(servicePlaylist.folder, uiPlaylist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, uiPlaylist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.type, uiPlaylist.type)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, uiPlaylist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.version, uiPlaylist.version)
                            && ObjectUtils.equal(servicePlaylist.items, uiPlaylist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, uiPlaylist.shuffleOrder);
                }
                if (!isSame) {
                    if (!servicePlaylist.isSame(updatedPlaylist)) {
                        return;
                    }
                    //Keep the playing track selected in the updated list
                    int playerUpdateIndex = servicePlaylist.getCurrentIndex();
                    if (playerUpdateIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(playerUpdateIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        playerUpdateIndex = -1;
                        if (audioItem != null) {
                            if (updatedPlaylist.items != null) {
                                for (int i = 0, size = updatedPlaylist.items.size(); i < size; i++) {
                                    if (audioItem.equals(updatedPlaylist.items.get(i))) {
                                        playerUpdateIndex = i;
                                        break;
                                    }
                                }
                            }
                            //Fall back to matching the URI
                            if (playerUpdateIndex == -1 && updatedPlaylist.items != null && audioItem.uri != null) {
                                for (int i = 0, size = updatedPlaylist.items.size(); i < size; i++) {
                                    if (audioItem.uri.equalsIgnoreCase(updatedPlaylist.items.get(i).uri)) {
                                        playerUpdateIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and fails isValidIndex, so the update keeps its
                    // own current index.
                    if (updatedPlaylist.isValidIndex(playerUpdateIndex)) {
                        updatedPlaylist.setCurrentIndex(playerUpdateIndex);
                    }
                }
                updatedPlaylist.playerState = audioService.getState();
            }
            //Tell the service to use this new list
            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int clickPosition) {
        if (clickPosition < 0) {
            return;
        }
        playTrack(clickPosition);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the row, so onContextItemSelected can act on
     * the right track. The track info entry is offered only when the row has an item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contextPosition) {
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            AudioItem item = playlist.getItem(contextPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asked through the shared static helper with the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission: when
     * writing is now allowed and a request is pending, the chain continues with the storage step,
     * otherwise it ends. Every result is also passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                //Request ringtone + permission to write external storage (i.e., the save file)
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                //Clear pending request info
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes the playlist and starts the current index, or 0 without a playlist; pause and
     * stop go to the service only when it is bound. Previous and next move the player when it is
     * playing this playlist, and otherwise only move the UI playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belvidex.songs.lasthits.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.belvidex.songs.lasthits.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist, so it flips whatever
                // setShuffleMode last wrote.
                if (getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                final Playlist.RepeatMode currentRepeatMode = getRepeatModeFromPrefs();

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action. Groups 1 to 4 and 6 match
     * onCreateItemContextMenu, and groups 11 to 19 are handled here as well; every handled group
     * returns true even when its checks do nothing, while unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextPosition = item.getItemId();
        if (contextPosition != -1) {
            int contextGroup = item.getGroupId();

            switch (contextGroup) {
                case 1: //Ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is asked for first, because
                        // requestRingtonePermission only covers storage.
                        if (canWriteSettings()) {
                            //Request ringtone + permission to write external storage (i.e., the save file)
                            requestRingtonePermission(1, contextPosition);
                        } else {
                            //Request the permission to change settings, then ringtone + permission to write external storage
                            requestWriteSettingsPermission(1, contextPosition);
                        }
                    }
                    return true;
                case 2: //Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, contextPosition);
                        } else {
                            requestWriteSettingsPermission(2, contextPosition);
                        }
                    }
                    return true;
                case 3: //Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, contextPosition);
                        } else {
                            requestWriteSettingsPermission(3, contextPosition);
                        }
                    }
                    return true;
                case 4: //Share text
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(contextPosition);
                            if (shareItem != null) {
                                // Uses the same text builder as the share menu item; the activity
                                // title is used when the text comes out empty.
                                String stationInfo = buildNowPlayingText(shareItem);
                                if (stationInfo.length() == 0) {
                                    stationInfo = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, stationInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case 6: //Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            // The lookup itself starts in onPrepareDialog(3), which reads
                            // pendingItem, so the item must be stored before the dialog is shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11: //Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds the play request that runs once the download finishes: track
                            // index, player type, playlist id, the manager's action prefix, the
                            // title when present, and a pending intent that reloads the saved
                            // playlist. Each PendingIntent gets a fresh request code from
                            // RequestCodes, so requests for different tracks are not merged into
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist downloadPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.belvidex.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.belvidex.songs.lasthits.extra.TRACK_INDEX", contextPosition);
                            autoPlayIntent.putExtra("com.belvidex.songs.lasthits.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                autoPlayIntent.putExtra("com.belvidex.songs.lasthits.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.belvidex.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio505412_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.belvidex.songs.lasthits.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Audio505412_PlaylistManager.createLoadIntent(this, "Audio505412_playlist.json");
                            autoPlayIntent.putExtra("com.belvidex.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise the cache service is started with a DOWNLOAD action
                                // carrying the URI, the autoplay flag and the play request.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.belvidex.songs.lasthits.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                sendAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12: //Queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        // Queuing is refused for items that are not downloadable or are live
                        // streams; the direct and the intent paths differ only in whether the
                        // service is already bound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.belvidex.songs.lasthits.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                case 13: //Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Cancelling is sent only while the item is QUEUED or DOWNLOADING; the
                            // FileDownloader request carries the URI, the current time and the
                            // cache file name.
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.State state = cacheService.cacheMap.getState(uri);
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.belvidex.songs.lasthits.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.belvidex.songs.lasthits.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.belvidex.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    return true;
                case 14: //Play
                case 15: //Restart (same)
                    playTrack(contextPosition);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: //Pause
                    if (audioService != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the player is playing; any other row is ignored.
                        if (playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(contextPosition)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17: //Stop
                    if (audioService != null) {
                        if (playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(contextPosition)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case 18: //Reset the saved position
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        // For the playing track the player is also sought back to 0; for any other
                        // row only the stored progress is reset, which needs the cache service.
                        // The list redraws only when something was reset.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(contextPosition)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(contextPosition), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(contextPosition), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19: //Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent when
                            // it is not bound.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.belvidex.songs.lasthits.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and state in dependency order: the controls stub is inflated before the
     * buttons are looked up, and the recycler view and layout manager exist before refreshAdapter
     * can run. Saved state is read back before the playlist source is chosen, since whether track
     * info is open changes the load request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505412_activity_title);

        // The controls live in a ViewStub and must be inflated before findViewById can return the
        // buttons below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                //Hide empty view
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        //Toggle indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the class name with the package name plus each array entry; for example, an
        // entry "Audio505412" matches when the package name is "com.belvidex.songs.lasthits".
        // Without a match the index stays -1.
        if (activityIndex == -1) {
            String[] list = getResources().getStringArray(R.array.activity_000_classes);
            String classParent = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            boolean found = false;
            for (int i = 0, len = list.length; i < len; i++) {
                String name = list[i];
                if (classParent.equals(packagePrefix + name)) {
                    activityIndex = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                activityIndex = -1;
            }
        }

        //If a config change where a resume is needed, pull state from instance
        boolean gettingTrackInfo = false;
        // Keys mirror those written in onSaveInstanceState; a restored title is applied at once so
        // the controls show it before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Autoplay check...
        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            // -1 when the launching intent asks for no track.
            autoPlayTrackIndex = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from it and
        // arrives later by broadcast, while any other playlist is built from resources and shown
        // at once. When a load is already running, for example after a rotation, its broadcast
        // will deliver the list, so only the refresh state is set up here.
        if (!Audio505412_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                //Load a saved playlist; accept any age while track info is being shown or fetched
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                //Can't save this playlist, only option is use resources...
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio505412/playlist_946319_833090_505412";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio505412_track_files),
                        res.getStringArray(R.array.Audio505412_track_titles),
                        res.getStringArray(R.array.Audio505412_track_descriptions),
                        res.getStringArray(R.array.Audio505412_track_types));
                builder.kind = Playlist.Kind.AUTOMATIC;
                builder.shuffleMode = getShuffleModeFromPrefs();
                builder.repeatMode = getRepeatModeFromPrefs();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();
                //Set up list
                refreshAdapter();
            }
        } else {
            // Without saved state the flags were not restored, so they are computed again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio505412_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme's default colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup progress; both are managed dialogs, so
     * the activity recreates them after a configuration change. Closing dialog 2 clears
     * showingTrackInfo, so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                //Track info
                LayoutInflater factory = LayoutInflater.from(Audio505412.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(Audio505412.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                //Track info lookup in progress
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so onCreateDialog
                // builds a fresh one next time; with no task running the cancel leaves the fields
                // as they are.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            //Remove pending audio item
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as an action with its icon or removed, and the refresh item is kept
     * only when the playlist can be refreshed. A spinner requested before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            //Remove share menu option
            menu.removeItem(R.id.share);
        }

        //Add refresh button if the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the banner ad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an outstanding lookup so its callbacks do not open dialogs on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        //Remove pending audio item
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items always pass the selection on to the superclass as well, and repeat items do so
     * when there is no playlist; handled stays true only for actions fully served here. Refresh
     * saves the list position before expanding, so the rebuilt list scrolls back to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String stationInfo = "";
                //Prefer the player's track, then the playlist's current track
                if (audioService != null && audioService.isPrepared()) {
                    String shortTitle = audioService.getNowPlayingText();
                    if ((shortTitle != null) && (shortTitle.length() > 0) &&
                            !shortTitle.equals(getString(R.string.no_track))) {
                        stationInfo = getString(R.string.listening_to, shortTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (stationInfo.length() > 0) {
                            stationInfo += " ";
                        }
                        stationInfo += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    stationInfo = buildNowPlayingText(currentItem);
                }
                if (stationInfo.length() == 0) {
                    stationInfo = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, stationInfo);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            //Process base class request
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and player state on every pause, so refreshAdapter can scroll back
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false; //Clear flag
    }

    /**
     * For dialog 2, each section's heading, separator line and text are shown only when the
     * matching field is non-empty. For dialog 3, the lookup starts here rather than in
     * onCreateDialog because this runs on every showing, including the re-show after recreation
     * with pendingItem restored from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                //Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                //Artist
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Album
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Year
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Shoutcast
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Description
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the description has no laid-out height yet;
                        // scrolling now would be clamped before the text is measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    //Restore the scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                //Check if this is an online stream
                if (item.type.isLiveStream()) {
                    //Skip the server lookup for a stream whose lookup already failed
                    if (isNewStreamUri(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            // Stream lookups report through onShoutcastInfo and onFailure, so
                            // metadata is ignored here.
                            @Override
                            public void onMetadata(String title, String artist, String album, String year) {
                            }

                            @Override
                            public void onFailure(String failingUri) {
                                lastFailedStreamUri = failingUri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        // Metadata replaces the title and fills artist, album and year; the
                        // description always comes from the item, and the stream statistics are
                        // blanked.
                        @Override
                        public void onMetadata(final String title, final String artist, final String album,
                                               final String year) {
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        // A failed file lookup shows a toast naming the URI instead of the dialog.
                        @Override
                        public void onFailure(final String failingUri) {
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio505412.this, getString(R.string.track_info_unavailable, failingUri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    //Check if this is an asset
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            // Assets are opened relative to the playlist folder, for example
                            // folder "music" and URI "a.mp3" give "music/a.mp3". openFd throws
                            // IOException when the asset is missing or cannot be opened as a
                            // descriptor, and the catch closes the progress dialog with a toast.
                            String realUrl = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                realUrl = folder + "/" + realUrl;
                            }
                            final AssetFileDescriptor assetDescriptor = getAssets().openFd(realUrl);
                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        Toast.makeText(Audio505412.this, getString(R.string.track_info_unavailable, item.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed right away.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the stored modes; a missing repeat
     * value leaves the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Check the appropriate shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubmenu = menuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                menuItem = shuffleSubmenu.findItem(getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        //Check the appropriate repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubmenu = menuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode currentMode = getRepeatModeFromPrefs();

                int menuItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = repeatSubmenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 carry out the ringtone, notification or alarm action only when the first result
     * is granted, using the track index saved in pendingRequestValue. Other codes go to the
     * superclass, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStringArray, int[] grantResultsArray) {
        switch (requestCode) {
            case 1: {
                if ((grantResultsArray.length > 0) && (grantResultsArray[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResultsArray.length > 0) && (grantResultsArray[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResultsArray.length > 0) && (grantResultsArray[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissionStringArray, grantResultsArray);
                break;
            }
        }
        //Clear pending request info
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's last status
     * decides the refresh: EXPANDED expands again, SAVED reloads a saved list no older than one
     * day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            //Check what the playlist manager last did
            PlaylistStatus expandState = Audio505412_PlaylistManager.readStatus(this);
            if (expandState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandState == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that a retained instance was requested; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitleText);
    }

    /**
     * Binds the player with a START action unless a bind is already done or under way, binds the
     * cache service, registers the three local receivers once each, and redraws the controls.
     * Until the player connects, updatePlayerUi shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.belvidex.songs.lasthits.audio.action.START", null,
                    this, AudioService.class);
            startServiceIntent.putExtra("com.belvidex.songs.lasthits.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores bindService's return value, so a failed bind leaves cacheBound false and
            // onStart tries again next time.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.belvidex.songs.lasthits.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belvidex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belvidex.songs.lasthits.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belvidex.songs.lasthits.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belvidex.songs.lasthits.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.belvidex.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.belvidex.songs.lasthits.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        //Update intermediate service state
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters all receivers. The cached title view and seek bar are
     * dropped so they are looked up again after restart, and any refresh spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //Save the latest list if it can be refreshed
        if (playlistExpandable && !Audio505412_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color is always passed on,
     * where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            //Match the music controls to the toolbar
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the list position and the playlist's player state and current track.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With no menu item yet, the request is only remembered, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showRefreshSpinner() {
        //The menu item may not exist yet, so remember the request
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears a remembered request, so a spinner asked for before the menu was built does not
     * appear later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Initializes player ui by updating labels and buttons.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the player when the view was dropped, nothing
                    // was stored, or the stored text is the no_track placeholder; otherwise a
                    // title set by a broadcast is kept.
                    if (trackTitleView == null || trackTitleText == null || (trackTitleText.equals(this.getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String digits = "0:00";

                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        digits = TimeUtils.formatTime(current);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(digits);

                    // A duration of -1 leaves the total at 0:00.
                    digits = "0:00";
                    int total = audioService.getDuration();
                    if (total != -1) {
                        digits = TimeUtils.formatTime(total);
                    }
                    setTotalTime(digits);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only touches by the user seek; progress set in code passes fromUser as
                        // false, and a seek is sent only while the player is still on this
                        // playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopProgressTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The stored name is parsed with valueOf, defaulting to OFF when nothing was stored; a stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            //Default value in case this hasn't been changed yet
            repeatMode = Playlist.RepeatMode.valueOf(
                    sprefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleModeFromPrefs() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            //Default value in case this hasn't been changed yet
            shuffleMode = Playlist.ShuffleMode.valueOf(sprefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The manager writes the playlist to the json file and answers with PLAYLIST_SAVED or ERROR;
     * the playlist travels through the static setter, not the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.action.SAVE", null,
                this, Audio505412_PlaylistManager.class);
        saveIntent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio505412_playlist.json");
        //Pass the data by reference
        Audio505412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A fixed preferences name rather than a per-activity one, so any code opening the same name
     * sees the same shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.belvidex.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when both exist and isSame reports the service's playlist as this one; the
     * controls, seek handling and broadcast receiver use it to ignore another playlist that is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 writing system settings needs a separate grant checked with
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneAvailable() {
        //A phone type is needed for ringtones
        TelephonyManager androidTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as available; only PHONE_TYPE_NONE, as on devices
        // without telephony, rules a phone out.
        return (androidTelephonyManager == null) || (androidTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The running flag keeps a second call from posting the task twice.
     */
    private void startProgressTicker() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Leaves the time view visible after stopping, so playback never ends with the time hidden;
     * without the view the timer is left as it is.
     */
    void stopProgressTicker() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache service's per-track states with the files on storage and with the
     * player, then redraws the list if anything changed. A downloaded item is unpinned when its
     * file is gone, and an unpinned DOWNLOADED item is pinned if its file exists or reset to NONE
     * if not. With the player bound, queued items are re-queued on Wi-Fi and the playing track's
     * state is copied from the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio505412 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            Playlist currentPlaylist = activity.playlist;
            boolean isChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since checking a cached file only needs to read
                // it.
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean wifiConnected = NetworkUtils.isWifiConnected();

                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // isPlayingList is false on this path, so the playing-track update below
                        // cannot run for any item.
                        currentItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isSameTrack;
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                // URIs are normalized and compared ignoring case, so two spellings
                                // of the same URI still match the playing track.
                                isSameTrack =
                                        AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isSameTrack = false;
                            }
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(hasStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        //Unpin the item if its file is gone
                                        activity.cacheService.setItemPinned(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        //Reset the cache
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    isChanged = true;
                                }
                                final CacheItem.State itemState = cacheItem.state;
                                // A queued item is re-queued only on Wi-Fi and only when
                                // downloadable and not a live stream; PLAYING or STREAMING items
                                // that are not the player's current track become STOPPED.
                                if (wifiConnected && (itemState == CacheItem.State.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING ||
                                        itemState == CacheItem.State.STREAMING) && (!isPlayingList || !isSameTrack)) {
                                    //Reset active items that aren't playing
                                    activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    isChanged = true;
                                }
                            }
                            //Update the playing item's state from the player
                            if (isPlayingList && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    // A track that is neither playing nor paused keeps its state,
                                    // and the skip avoids marking the list changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemState(uri, CacheItem.State.PAUSED);
                                }
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    //Unpin the item if its file is gone
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        //Reset the cache
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            if (!"com.belvidex.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.belvidex.songs.lasthits.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * LOADED adopts the loaded list with the modes from preferences, resyncs the player, refreshes
     * the adapter, which also starts any auto-play, saves the list and redraws the controls.
     * NOT_LOADED falls back to expanding from resources, EXPANDED adopts the new list like LOADED
     * and stops the spinner, and an ERROR status of ERROR_EXPANDING also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            if ("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before the playlist field is replaced, so it tells whether the player
                // has no playlist or is playing the list about to be replaced.
                boolean playerUsing = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
                Playlist updatedPlaylist = Audio505412_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    //Use the loaded list, keeping the current repeat and shuffle modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    //Regenerate adapter to display the new items
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());

                    savePlaylist();
                    // Only then is the player switched to the new list; a player busy with another
                    // playlist keeps it.
                    if (playerUsing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    //If paused, enable the blink timer
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startProgressTicker();
                    }
                }
            } else if ("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                expandPlaylist();
            } else if ("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean playerUsing = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
                Playlist updatedPlaylist = Audio505412_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    //Use the expanded list, keeping the current repeat and shuffle modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    //Regenerate adapter to display the new items
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());

                    if (playerUsing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
                //Nothing to do, the UI is already up to date
            } else if ("com.belvidex.songs.lasthits.Audio505412.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                final String status = intent.getStringExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string is parsed with valueOf; only an expansion error needs the
                    // spinner stopped, as the other errors start none.
                    final PlaylistStatus aStatus = PlaylistStatus.valueOf(status);
                    switch (aStatus) {
                        case ERROR_EXPANDING:
                            //Stop animating the spinner if shown
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the player is playing this playlist. State changes update
     * the title, buttons, seek bar and blink and then redraw the list rows; position changes move
     * the seek bar; now-playing text updates the title; an error message becomes the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.belvidex.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belvidex.songs.lasthits.extra.STATE");
                    intent.getIntExtra("com.belvidex.songs.lasthits.extra.PLAYER_TYPE", 0);
                    switch (AudioService.State.valueOf(state)) {
                        // The pause button appears as soon as preparing starts, and progress
                        // resets to 0:00 before the first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopProgressTicker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopProgressTicker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startProgressTicker();
                            break;
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before resetting; the title is blanked unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopProgressTicker();
                            if (trackTitleText != null) {
                                if (!trackTitleText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvidex.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.belvidex.songs.lasthits.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeUtils.formatTime(seekPosition));
                    }
                } else if ("com.belvidex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.belvidex.songs.lasthits.extra.NOW_PLAYING_TEXT");
                    String title;
                    // An empty text shows no_track; a non-empty text is blanked while the player
                    // is stopped and the title is not no_track, so a late update does not bring
                    // back a finished track's name.
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        title = nowPlaying;
                        //Keep the title cleared after the player stopped
                        if ((audioService != null) && audioService.getState() == AudioService.State.Stopped) {
                            if ((trackTitleText != null) &&
                                    !trackTitleText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.belvidex.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
                    //Nothing to do
                } else if ("com.belvidex.songs.lasthits.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.belvidex.songs.lasthits.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
