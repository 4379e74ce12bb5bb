package com.sm.noisereducer.customaudioview;

import android.content.Context;
import android.media.MediaMetadataRetriever;

/** The title and artist tags of an audio file (null when the file has none). */
public class AudioFileInfo {
    private final String title;
    private final String artist;

    public AudioFileInfo(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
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
