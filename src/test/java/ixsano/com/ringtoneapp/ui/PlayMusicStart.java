/*
 * Runs the player screen once on real WAV files named in the songs system property, then prints
 * the title, artist and times it shows and saves a picture of it. Each entry's real length is
 * registered with the shadow media player. The list and the starting position go to PlayMusic in
 * the extras the song list uses. The main looper is then advanced by hand, so playback time and
 * the album's turn move before the views are read.
 */
package ixsano.com.ringtoneapp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ixsano.com.ringtoneapp.R;
import ixsano.com.ringtoneapp.model.AudioListModel;

/**
 * Starts the player as the song list does, on the user's own WAV files, with Robolectric as the host:
 * mvn -q test -Dtest=PlayMusicStart -Dsongs="Title|Artist|/path/a.wav;Title|Artist|/path/b.wav" [-Dposition=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMusicStart {
    @Test
    public void start() throws Exception {
        // Frames are drawn only when the looper is idled below, so animation time follows the
        // simulated clock.
        ShadowChoreographer.setPaused(true);
        ArrayList<AudioListModel> songs = new ArrayList<>();
        for (String song : System.getProperty("songs").split(";")) {
            // The bar is escaped because split takes a regular expression; an entry with fewer
            // than three fields throws ArrayIndexOutOfBoundsException.
            String[] fields = song.split("\\|");
            File file = new File(fields[2]).getAbsoluteFile();
            // The host's media player decodes nothing: tell it each file's real length.
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            // Frames times 1000 over frames per second; for example, 88200 frames at 44100 Hz give
            // 2000 ms.
            int millis = (int) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
            // Each song gets its own album-art URI, numbered from 1 in list order.
            songs.add(new AudioListModel(fields[0], fields[1], file.getPath(),
                    "content://media/external/audio/albumart/" + (songs.size() + 1)));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayMusic.class)
                .putExtra("arrayList", songs).putExtra("Position", Integer.getInteger("position", 0));
        PlayMusic activity = Robolectric.buildActivity(PlayMusic.class, intent).setup().get();
        // Fifteen 100 ms steps move the clock 1.5 seconds.
        for (int frame = 0; frame < 15; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int id : new int[]{R.id.title_play_music, R.id.artist_play_music,
                R.id.songCurrentDurationLabel, R.id.songTotalDurationLabel}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The file is written to target under the working directory, which must already exist; the
        // quality argument is ignored for PNG.
        try (FileOutputStream out = new FileOutputStream("target/playmusic.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
