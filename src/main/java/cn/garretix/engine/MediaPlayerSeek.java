/*
 * Seeks a MediaPlayer to a millisecond position with SEEK_CLOSEST, which needs API 26. Both
 * methods make the same call.
 */
package cn.garretix.engine;

import android.media.MediaPlayer;

public final class MediaPlayerSeek
{
    public static void seekToClosest(MediaPlayer player, long timestamp)
    {
        player.seekTo(timestamp, MediaPlayer.SEEK_CLOSEST);
    }

    public static void seekToClosestFrame(MediaPlayer player, long timestamp)
    {
        player.seekTo(timestamp, MediaPlayer.SEEK_CLOSEST);
    }
}
