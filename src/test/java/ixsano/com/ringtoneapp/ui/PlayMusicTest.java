/*
 * Drives the PlayMusic screen under Robolectric on a list of generated songs. The tests check
 * playback, the turning album art, the time labels and seek bar, the set-as-ringtone menu with its
 * permission paths, and the lifecycle. Every test first calls open, which writes files to a
 * temporary folder, gives each one a 125-second length in the shadow media player and launches the
 * screen with the list and a position. The create listener keeps the newest MediaPlayer in player,
 * so the helpers check the one playing now. The clock moves only through idle, which runs due
 * callbacks and animation frames.
 */
package ixsano.com.ringtoneapp.ui;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ixsano.com.ringtoneapp.R;
import ixsano.com.ringtoneapp.model.AudioListModel;
import ixsano.com.ringtoneapp.utils.ShadowImageView;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicTest {
    /**
     * 125000 ms is 2:05, the total the labels are expected to show.
     */
    private static final int LENGTH = 125000;
    private static final String ART = "content://media/external/audio/albumart/1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Song files in list order, so paths.get(i) belongs to Track i.
     */
    private final List<String> paths = new ArrayList<>();
    private MediaPlayer player;
    private ActivityController<PlayMusic> controller;
    private PlayMusic activity;

    /** Starts the screen as the song list does, on songs whose files exist and whose album art is {@code arts}. */
    private void open(int position, String... arts) throws Exception {
        // With frames paused, animations and progress updates advance only when idle moves the
        // clock.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            // As on a device: a call in the wrong state is an error, not ignored.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        ArrayList<AudioListModel> songs = new ArrayList<>();
        for (int i = 0; i < arts.length; i++) {
            File file = folder.newFile("song" + i + ".mp3");
            // Song i gets 1000 × (i + 1) zero bytes, so song 0 is 1000 bytes, the SIZE the
            // ringtone tests expect.
            Files.write(file.toPath(), new byte[1000 * (i + 1)]);
            paths.add(file.getPath());
            // A preparation delay of zero means each file is ready as soon as it is prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(LENGTH, 0));
            songs.add(new AudioListModel("Track " + i, "Artist " + i, file.getPath(), arts[i]));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayMusic.class)
                .putExtra("arrayList", songs).putExtra("Position", position);
        // setup runs create, start, post-create, resume and visible, so playback has begun by the
        // time open returns.
        controller = Robolectric.buildActivity(PlayMusic.class, intent).setup();
        activity = controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertPlaying(int song) {
        assertEquals("Track " + song, text(R.id.title_play_music));
        assertEquals("Artist " + song, text(R.id.artist_play_music));
        // Comparing data sources proves the player was loaded with that song's file, not only that
        // the labels changed.
        assertEquals(DataSource.toDataSource(paths.get(song)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private boolean shows(int viewId, int drawableId) {
        ImageView view = activity.findViewById(viewId);
        // Drawables loaded from the same resource share one ConstantState, so equal states mean
        // the view shows that icon.
        return view.getDrawable().getConstantState() == activity.getDrawable(drawableId).getConstantState();
    }

    /** How far the album turns in a second, frame by frame. */
    private float turnInASecond() {
        ShadowImageView album = activity.findViewById(R.id.image_view_album);
        float before = album.getRotation();
        for (int frame = 0; frame < 10; frame++) {
            idle(100);
        }
        // With the art turning at 18 degrees a second, a running turn gives about 18 and a paused
        // or cancelled one gives 0. Across the wrap at 360 the difference may be negative, but it
        // stays nonzero.
        return album.getRotation() - before;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensOnTheChosenSongWithItsArtTurningAndTimesFollowing() throws Exception {
        open(1, ART, ART, ART);
        assertPlaying(1);
        assertTrue(((ImageView) activity.findViewById(R.id.back)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) activity.findViewById(R.id.image_view_album)).getDrawable() instanceof BitmapDrawable);
        assertNotEquals(0f, turnInASecond(), 0f);
        assertEquals("02:05", text(R.id.songTotalDurationLabel));
        // turnInASecond moved the clock one second, so the current time reads 00:01.
        assertEquals("00:01", text(R.id.songCurrentDurationLabel));
        // The ad banner's placeholder text, which appears once the screen has loaded its ad.
        assertEquals("Ad", text(R.id.adView_playmusic));
    }

    /** The media store as a device has it: art that is not there can't be opened. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        /**
         * Reads the bytes behind the URI, so art that can't be opened makes getBitmap throw, and
         * art that can't be decoded gives null instead of a picture.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = DeviceMediaStore.class)
    public void missingArtShowsTheDefaultRecordOnWhite() throws Exception {
        open(0, "file:///no/such/art.jpg");
        ColorDrawable back = (ColorDrawable) ((ImageView) activity.findViewById(R.id.back)).getDrawable();
        // Opaque white background when the art can't be read.
        assertEquals(0xFFFFFFFF, back.getColor());
        BitmapDrawable album = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view_album)).getDrawable();
        // The fallback record picture is expected to be 300 pixels wide.
        assertEquals(300, album.getBitmap().getWidth());
    }

    @Test
    public void playPausePausesInPlaceAndResumes() throws Exception {
        open(0, ART);
        // Two seconds of play come first, so the position after resuming shows that playback went
        // on from where it paused rather than restarting.
        idle(2000);
        click(R.id.play_song);
        assertFalse(player.isPlaying());
        assertTrue(shows(R.id.play_song, R.drawable.ic_play));
        assertEquals(0f, turnInASecond(), 0f);
        click(R.id.play_song);
        assertTrue(player.isPlaying());
        assertTrue(shows(R.id.play_song, R.drawable.ic_pause));
        assertTrue(player.getCurrentPosition() >= 2000);
        assertNotEquals(0f, turnInASecond(), 0f);
    }

    @Test
    public void nextWrapsToTheFirstAndPreviousStopsAtTheFirst() throws Exception {
        // The screen starts on the last of two songs. Next wraps to 0 and then to 1. Previous goes
        // to 0, and from the first song it stays there.
        open(1, ART, ART);
        click(R.id.next_song);
        assertPlaying(0);
        click(R.id.next_song);
        assertPlaying(1);
        click(R.id.pre_song);
        assertPlaying(0);
        click(R.id.pre_song);
        assertPlaying(0);
    }

    @Test
    public void seekJumpsToTheShareOfTheSong() throws Exception {
        open(0, ART);
        SeekBar bar = activity.findViewById(R.id.songProgressBar);
        // 40 percent of 125000 ms is 50000 ms, shown as 00:50.
        bar.setProgress(40);
        // setProgress alone does not fire the drag-end callback, so the test calls it as a
        // released thumb would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(100);
        assertEquals("00:50", text(R.id.songCurrentDurationLabel));
        // The bar still reads 40 after the label update recomputes it from the new position.
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void aSongThatEndsIsFollowedByTheNextAndTheLastByTheFirst() throws Exception {
        open(0, ART, ART);
        // Waiting just past the length lets the shadow player finish the song and fire completion.
        idle(LENGTH + 100);
        assertPlaying(1);
        // The second ending is on the last song, so playback wraps to the first.
        idle(LENGTH + 100);
        assertPlaying(0);
    }

    private void allow(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Clicks one set-as menu item and checks the newest row inserted into the content resolver:
     * its DATA and SIZE must match song 0's file, the matching system setting must point at that
     * row, and the latest toast must match.
     */
    private void assertSetAs(int menu, String setting, String toast) {
        assertTrue(shadowOf(activity).clickMenuItem(menu));
        List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(paths.get(0), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(1000L, (long) insert.getContentValues().getAsLong(MediaStore.MediaColumns.SIZE));
        // The host's content resolver numbers new rows from 1 on.
        assertEquals(insert.getUri() + "/" + inserts.size(), Settings.System.getString(activity.getContentResolver(), setting));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsTheSongAsRingtoneNotificationAndAlarm() throws Exception {
        // The permission is granted before open, so each menu click goes straight to inserting.
        allow(WRITE_EXTERNAL_STORAGE);
        open(0, ART);
        // The three calls insert rows 1, 2 and 3 in turn, which the setting check relies on.
        assertSetAs(R.id.ringtoge_menu, Settings.System.RINGTONE, "Successfully Set as Ringtone");
        assertSetAs(R.id.notification_menu, Settings.System.NOTIFICATION_SOUND, "Successfully Set as Notification");
        assertSetAs(R.id.alarm_menu, Settings.System.ALARM_ALERT, "Successfully Set as Alarm");
    }

    @Test
    public void storagePermissionIsAskedForAndGrantingItGoesOn() throws Exception {
        open(0, ART);
        // Without the storage permission, the click asks for it and inserts nothing yet.
        shadowOf(activity).clickMenuItem(R.id.ringtoge_menu);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        allow(WRITE_EXTERNAL_STORAGE);
        // Reports the grant as the system would; the pending ringtone setting then completes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Successfully Set as Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        open(0, ART);
        shadowOf(activity).clickMenuItem(R.id.alarm_menu);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial must leave the content resolver with no inserts.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsOpened() throws Exception {
        allow(WRITE_EXTERNAL_STORAGE);
        open(0, ART);
        // With the write-settings op errored, the menu item is expected to open the system screen
        // for this package instead of inserting.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(activity).clickMenuItem(R.id.notification_menu);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:ixsano.com.ringtoneapp", intent.getDataString());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void upClosesTheScreen() throws Exception {
        open(0, ART);
        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsPlaybackPlayPlaysOnAndClosingLetsAllGo() throws Exception {
        open(0, ART);
        idle(2000);
        // Pausing the activity is expected to stop the player.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        // After resuming, one press of play continues from the kept position of at least 2000 ms.
        click(R.id.play_song);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 2000);
        controller.pause().stop().destroy();
        // END is the state after release, so closing the screen freed the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        TextView time = activity.findViewById(R.id.songCurrentDurationLabel);
        // Blanking the label and then idling shows that no label update and no turn run after
        // destroy.
        time.setText("");
        assertEquals(0f, turnInASecond(), 0f);
        assertEquals("", time.getText().toString());
    }
}
