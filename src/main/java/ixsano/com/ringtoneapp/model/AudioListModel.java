/*
 * Immutable record of one song: its title, artist, file path and album-art URI. It is Serializable
 * so that an ArrayList of these can travel as an Intent extra, as the tests send it under the key
 * "arrayList".
 */
package ixsano.com.ringtoneapp.model;

import java.io.Serializable;

public class AudioListModel implements Serializable {
    private final String track;
    private final String artist;
    private final String data;
    private final String albumArtUri;

    public AudioListModel(String track, String artist, String data, String albumArtUri) {
        this.track = track;
        this.artist = artist;
        this.data = data;
        this.albumArtUri = albumArtUri;
    }

    public String getTrack() {
        return track;
    }

    public String getArtist() {
        return artist;
    }

    /** Path of the song's file. */
    public String getData() {
        return data;
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }
}
