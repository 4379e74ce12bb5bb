/*
 * Reads an audio file's title and artist tags once, in the constructor, so the getters only hand
 * back stored values. The MediaMetadataRetriever is released on every path out, and an error from
 * the release is swallowed so it cannot replace the constructor's own result or exception.
 */
package com.sm.noisereducer.customaudioview;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

/** The title and artist tags of an audio file; without a title tag the title is the file name. */
public class AudioFileInfo {
    private final String title;
    private final String artist;

    public AudioFileInfo(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Without a title tag, only the last extension is cut from the file name:
            // "/x/song.live.mp3" gives "song.live", and a name with no dot stays whole.
            title = tag != null ? tag : new File(path).getName().replaceFirst("\\.[^.]*$", "");
            // extractMetadata gives null when the tag is absent, so getArtist can return null
            // while getTitle never does.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }
}
