/*
 * Plays a list of audio tracks passed in by the launching intent, starting at a given index. It
 * shows each track's title, artist and round album art, and lets the user set the current track as
 * the ringtone, notification or alarm sound. The shared index CurrentSongposition selects the
 * track in songList for playback, display and tone setting alike, and every transport control and
 * completion event updates it. A main-thread Handler reposts mUpdateTimeTask every 100 ms to
 * refresh the time labels and seek bar until it is removed. Setting a tone first passes the
 * storage permission check and, on newer systems, the write-settings check, before setTone writes
 * a MediaStore row.
 */
package ixsano.com.ringtoneapp.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import ixsano.com.ringtoneapp.R;
import ixsano.com.ringtoneapp.model.AudioListModel;
import ixsano.com.ringtoneapp.utils.ShadowImageView;
import ixsano.com.ringtoneapp.utils.Utilities;

public class PlayMusic extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    private TextView titlePlayMusic, artist_name;
    private ImageView image_back;
    private AppCompatImageView nextSong, preSong,favorite;
    private AppCompatImageView playSong;
    private Button next, pre;
    private ShadowImageView shadowImageView;
    private String Song_Artist;
    private String Song_track;
    private Uri myUri1;
    private long Song_AlbumId;
    private String Song_Album;
    private int Song_Duration;
    private String Song_data, array;
    private MediaPlayer mPlayer;
    private AppCompatSeekBar songProgressBar;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    /**
     * Starts empty and is replaced by the list from the intent extras, so with no extras every
     * songList.get below throws.
     */
    private ArrayList<AudioListModel> songList = new ArrayList<AudioListModel>();
    private boolean musicBound = false;
    /**
     * Index into songList, read by playSong, the title and art display, and setTone, so it must
     * stay within 0..size-1.
     */
    private int CurrentSongposition;
    private static final String TAG = PlayMusic.class.getSimpleName();
    /**
     * Created on the thread that builds the activity, so posted progress updates run on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Created in prepareMusicPlayer, which runs before the first post of mUpdateTimeTask, so the
     * task never sees it null.
     */
    private Utilities utils;
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    private AdView mAdView;
    /**
     * Chosen by the menu before clicktocheck, and read by setTone to decide which default sound to
     * replace.
     */
    private String type = "";
    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_music);
        BannerAd();
        initializeData();
        getArrayFromListActivity();
        prepareMusicPlayer();
        playNextPreviousButton();
        playSong(CurrentSongposition);
    }

    /**
     * Wires the play/pause toggle, next (which wraps from the last track to the first) and
     * previous (which stops at the first track).
     */
    private void playNextPreviousButton() {
        playSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap will take: the play icon while paused,
                // the pause icon while playing.
                if (mPlayer.isPlaying()) {
                    if (mPlayer != null) {
                        playSong.setImageResource(R.drawable.ic_play);
                        mPlayer.pause();
                        shadowImageView.pauseRotateAnimation();
                    }
                } else {
                    if (mPlayer != null) {
                        playSong.setImageResource(R.drawable.ic_pause);
                        mPlayer.start();
                        shadowImageView.resumeRotateAnimation();
                    }
                }
            }
        });

        nextSong.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // With 5 songs the positions are 0..4, so from 3 this goes to 4, and from 4 the
                // else branch wraps to 0.
                if (CurrentSongposition < (songList.size() - 1)) {
                    CurrentSongposition = CurrentSongposition + 1;
                    playSong(CurrentSongposition);
                    Log.e("Play Music", ":=========" + CurrentSongposition);
                    // Runs after playSong to refresh the title and art, restart the rotation and
                    // post another progress update.
                    prepareMusicPlayer();
                    playSong.setImageResource(R.drawable.ic_pause);
                } else {
                    CurrentSongposition = 0;
                    playSong(0);
                    prepareMusicPlayer();
                    playSong.setImageResource(R.drawable.ic_pause);
                }
            }
        });

        preSong.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // At position 0 the else branch replays track 0 from the start instead of wrapping
                // to the last track.
                if (CurrentSongposition > 0) {
                    CurrentSongposition = CurrentSongposition - 1;
                    playSong(CurrentSongposition);
                    prepareMusicPlayer();
                    playSong.setImageResource(R.drawable.ic_pause);
                } else {
                    CurrentSongposition = 0;
                    playSong(0);
                    prepareMusicPlayer();
                    playSong.setImageResource(R.drawable.ic_pause);
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Home goes back; each tone item records its type and starts the permission flow; unrecognised
     * ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // A default placed among the cases does not change matching; it runs only when no case
            // id equals the item id.
            default:
                return super.onOptionsItemSelected(item);
            case R.id.ringtoge_menu:
                type = "Ringtone";
                clicktocheck();
                break;
            case R.id.notification_menu:
                type = "Notification";
                clicktocheck();
                break;
            case R.id.alarm_menu:
                type = "Alarmtone";
                clicktocheck();
                break;
        }
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * From API 23, setting a tone needs both WRITE_EXTERNAL_STORAGE and the write-settings grant;
     * below 23 it goes straight to setTone.
     */
    private void clicktocheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check Marshmallow Version
            if (checkPermission()) {
                //Check if Permission is Already Granted
                if (Settings.System.canWrite(this)) {
                    setTone(songList.get(CurrentSongposition).getData());
                } else {
                    // When write-settings is not yet granted, this opens the system screen for
                    // this package, and the user has to choose the menu item again afterwards.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // Logged whenever the storage permission is held, even when the settings screen
                // was opened instead of setting the tone.
                Log.e("value", "Permission already Granted, Now you can Set RingTone.");
            } else {
                requestPermission();
            }

        } else {
            setTone(songList.get(CurrentSongposition).getData());
            Log.e("value", "Not required for requesting runtime permission");
        }
    }


    /**
     * Points the seek bar at this activity and resets it to a 0–100 range, because the update task
     * writes a percentage into it.
     */
    private void prepareMusicPlayer() {
        titlePlayMusic.setText(songList.get(CurrentSongposition).getTrack());
        artist_name.setText(songList.get(CurrentSongposition).getArtist());
        setImageFromBitmap(CurrentSongposition);
        shadowImageView.startRotateAnimation();
        utils = new Utilities();
        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this);
        songProgressBar.setProgress(0);
        songProgressBar.setMax(100);
        updateProgressBar(); //update SeekBar
    }

    private void getArrayFromListActivity() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Unchecked cast of the serialized list; the "Position" extra gives the starting
            // index, which stays 0 when it is absent.
            songList = (ArrayList) getIntent().getSerializableExtra("arrayList");
            CurrentSongposition = bundle.getInt("Position");
        }
    }

    private void initializeData() {
        // The player is created here, before any playback, and its completion listener is this
        // activity, so onCompletion advances the list.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        image_back = findViewById(R.id.back);
        shadowImageView = new ShadowImageView(this);
        titlePlayMusic = findViewById(R.id.title_play_music);
        artist_name = findViewById(R.id.artist_play_music);
        shadowImageView = findViewById(R.id.image_view_album);
        songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
        nextSong = findViewById(R.id.next_song);
        preSong = findViewById(R.id.pre_song);
        playSong = findViewById(R.id.play_song);
        songProgressBar = findViewById(R.id.songProgressBar);
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; write-settings is checked separately through
     * Settings.System.canWrite.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        // When a rationale should be shown, only a toast appears and no request is made, so the
        // user must grant the permission in app settings.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to do Set RingTone. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults is empty when the request is interrupted, so length is checked
                // before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can Set RingTone .");
                    // requestPermission is reached only on API 23 and up, so this check always
                    // holds here; once granted, it still needs write-settings before setTone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.System.canWrite(this)) {
                            setTone(songList.get(CurrentSongposition).getData());
                        } else {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                } else {
                    Log.e("value", "Permission Denied, You cannot Set RingTone.");
                }
                break;
        }
    }

    /**
     * Registers the file as a MediaStore audio row flagged as ringtone, notification, alarm and
     * music, then makes that row the default for the chosen type.
     */
    public void setTone(String pathString) {
        File outputfile = new File(pathString);
        ContentValues contentValues_Ringtone = new ContentValues();
        contentValues_Ringtone.put(MediaStore.MediaColumns.DATA, outputfile.getAbsolutePath());
        contentValues_Ringtone.put(MediaStore.MediaColumns.TITLE, songList.get(CurrentSongposition).getTrack());
        contentValues_Ringtone.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // File.length() gives 0 for a missing file, so the stored size would then be 0.
        contentValues_Ringtone.put(MediaStore.MediaColumns.SIZE, outputfile.length());
        contentValues_Ringtone.put(MediaStore.Audio.Media.ARTIST, songList.get(CurrentSongposition).getArtist());
        contentValues_Ringtone.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        contentValues_Ringtone.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        contentValues_Ringtone.put(MediaStore.Audio.Media.IS_ALARM, true);
        contentValues_Ringtone.put(MediaStore.Audio.Media.IS_MUSIC, true);
        ContentResolver contentResolver = getContentResolver();
        Uri audiouri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removing any earlier row with the same file path keeps repeated tone setting from
        // inserting duplicate rows for one file.
        contentResolver.delete(audiouri, MediaStore.MediaColumns.DATA + "=?", new String[]{outputfile.getAbsolutePath()});
        Uri ringtoneuri = contentResolver.insert(audiouri, contentValues_Ringtone);
        // matches treats its argument as a regex, but these literals have no special characters,
        // so it acts as equality; any other type inserts the row and changes no default.
        if (type.matches("Ringtone")) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneuri);
            Toast.makeText(this, "Successfully Set as Ringtone", Toast.LENGTH_SHORT).show();
        } else if (type.matches("Notification")) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, ringtoneuri);
            Toast.makeText(this, "Successfully Set as Notification", Toast.LENGTH_SHORT).show();
        } else if (type.matches("Alarmtone")) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, ringtoneuri);
            Toast.makeText(this, "Successfully Set as Alarm", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the track's album art, scales it to 300x300 for the background and draws it round on
     * the rotating disc.
     */
    public void setImageFromBitmap(int imagepo) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(songList.get(imagepo).getAlbumArtUri()));
            bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
            image_back.setImageBitmap(bitmap);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_record_album);
            image_back.setImageResource(R.color.white_color);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            shadowImageView.setImageBitmap(getRoundedCornerBitmap(bitmap));
        }
    }

    /* function to play a song*/

    public void playSong(int songIndex) {
        // reset returns the player to idle from any state, so setDataSource is allowed, and
        // prepare blocks until the file is ready to start.
        try {
            mPlayer.reset();
            mPlayer.setDataSource(songList.get(songIndex).getData());
            mPlayer.prepare();
            mPlayer.start();
            String songTitle = songList.get(songIndex).getTrack();
            String songArtist = songList.get(songIndex).getArtist();
            titlePlayMusic.setText(songTitle);
            artist_name.setText(songArtist);
            setImageFromBitmap(songIndex);
            // Cancelling before starting restarts the rotation instead of stacking a second
            // animation.
            shadowImageView.cancelRotateAnimation();
            shadowImageView.startRotateAnimation();
            songProgressBar.setProgress(0);
            songProgressBar.setMax(100);
            updateProgressBar(); //update SeekBar
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the source through a clamped shader inside a circle, and the ARGB_8888 output's
     * transparent background hides the corners.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        final Canvas c = new Canvas(output);
        // For 300x300 the circle is centred at (150,150) with radius 150; the radius uses the
        // width alone.
        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        return output;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback when the activity leaves the foreground; resuming needs the play button.
        mPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.stop();
        // Removing the update task before release keeps a pending run from querying a released
        // player.
        mHandler.removeCallbacks(mUpdateTimeTask);
        shadowImageView.cancelRotateAnimation();
        mPlayer.release();
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        // The first refresh comes after 100 ms, and the task then reposts itself.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Repeating task that refreshes the time labels and the seek bar
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Duration and position are in milliseconds; the label strings and the percentage come
        // from utils.
        public void run() {
            long totalDuration = mPlayer.getDuration();
            long currentDuration = mPlayer.getCurrentPosition();
            songTotalDurationLabel.setText("" + utils.milliSecondsToTimer(totalDuration));
            songCurrentDurationLabel.setText("" + utils.milliSecondsToTimer(currentDuration));
            int progress = utils.getProgressPercentage(currentDuration, totalDuration);
            songProgressBar.setProgress(progress);
            // Reschedules itself every 100 ms until removeCallbacks stops it.
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops refreshes while the user drags, so the task does not move the thumb away from the
        // finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mPlayer.getDuration();
        // Converts the bar's 0–100 value back to milliseconds of the current track, seeks there,
        // then resumes refreshes.
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
        // forward or backward to certain seconds
        mPlayer.seekTo(currentPosition);
        // update timer progress again
        updateProgressBar();
    }

    /**
     * The parameter shadows the field, but the listener is set only on mPlayer, so both refer to
     * the same player.
     */
    @Override
    public void onCompletion(MediaPlayer mPlayer) {
        // check for repeat is ON or OFF

        if (isRepeat) {
            // repeat is on play same song again
            playSong(CurrentSongposition);
        } else if (isShuffle) {
            // shuffle is on - play a random song
            Random rand = new Random();
            // nextInt(size) gives 0..size-1; with 5 songs that is 0..4, and the current track may
            // be chosen again.
            CurrentSongposition = rand.nextInt((songList.size() - 1 - 0) + 1);
            playSong(CurrentSongposition);
        } else {
            // no repeat or shuffle ON - play next song
            if (CurrentSongposition < (songList.size() - 1)) {
                // Plays the next track, then stores its index; from the last index the else branch
                // wraps to track 0.
                playSong(CurrentSongposition + 1);
                CurrentSongposition = CurrentSongposition + 1;
            } else {
                // play first song
                playSong(0);
                CurrentSongposition = 0;
            }
        }
    }

    /**
     * Looks up the banner view, so it must run after setContentView, then loads an ad into it.
     */
    private void BannerAd() {
        mAdView = findViewById(R.id.adView_playmusic);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
