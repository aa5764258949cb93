/*
 * Holds one song as public fields set by the constructor. isPlaying marks the entry that is
 * playing and keeps whatever value the caller gives it. toString prints only title, path and
 * isPlaying.
 */
package com.alvoza.tv.example.model.music;

import java.io.Serializable;

/**
 * A song of the play list; path is the URL the player streams.
 */
public class MusicInfo implements Serializable {
    public String title;
    public String artist;
    public String album;
    public long duration;
    public String albumArt;
    public String path;
    public boolean isPlaying;

    public MusicInfo(String title, String artist, String album, long duration, String albumArt, String path, boolean isPlaying) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.albumArt = albumArt;
        this.path = path;
        this.isPlaying = isPlaying;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "MusicInfo{title='" + title + "', path='" + path + "', isPlaying=" + isPlaying + "}";
    }
}
