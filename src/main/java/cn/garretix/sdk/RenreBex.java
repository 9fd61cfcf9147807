/*
 * Links one AR marker's video to playback on a VideoPlayerHolder and to app-wide signals. Callers
 * report the marker being found or lost through onFound and onLost, and load results through
 * setVideoStatus. Playback starts only once found and prepared are both true, in whichever order
 * they arrive. Each transition posts a signal map through MMRSExtensionsKt.postValue when
 * shouldSendVideoPlayerSignals is set, and status changes also report analytics events. After
 * dispose, the open, tracking and status methods return early.
 */
package cn.garretix.sdk;

import app.activation.AppConstants;

import android.util.Log;

import androidx.lifecycle.Lifecycle;

import api.model.IndexModel;

import cn.garretix.Vec2F;
import cn.garretix.Vec2I;

import java.util.HashMap;

import ru.talvomex.mmrs.MMRSExtensionsKt;

import app.renrebex.VideoPlayer;
import app.renrebex.VideoPlayerHolder;

public class RenreBex extends IARVideo {
    public static String TAG = "CameraAR-arvi";
    public VideoPlayerHolder player;
    /**
     * When false, state and playback still change, but none of the video signals are posted.
     */
    public boolean shouldSendVideoPlayerSignals = true;
    /**
     * Set when setVideoStatus reports status 0 and never cleared here. Together with found it
     * decides when onFound or setVideoStatus starts playback.
     */
    public boolean prepared = false;
    public boolean found = false;
    /**
     * True from an open call until the next setVideoStatus.
     */
    public boolean isOpening = false;
    public String path;
    public IndexModel data;
    public int arMapIndex;
    private Vec2F _markerSize = null;
    /**
     * Once true, most entry points return early; only setDisposed can clear it again.
     */
    private boolean isDisposed = false;

    /**
     * data and arMapIndex are kept to build the analytics parameters through getStatParamsMarker.
     */
    public RenreBex(IndexModel DATA, int arMapIndex) {
        super(DATA, arMapIndex);

        this.arMapIndex = arMapIndex;
        data = DATA;
    }

    @Override
    public String url() {
        return "";
    }

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void update() {

    }

    @Override
    public void seekTo(int next) {

    }

    @Override
    public int duration() {
        return 0;
    }

    @Override
    public int currentPosition() {
        return 0;
    }

    @Override
    public int currentBufferedPosition() {
        return 0;
    }

    @Override
    public boolean firstFrameReady() {
        return true;
    }

    @Override
    public boolean secondFrameReady() {
        return true;
    }

    @Override
    public Vec2I getSize() {
        return new Vec2I();
    }

    @Override
    public Vec2F getMarkerSize() {
        // Returns null until setMarkerSize is called.
        return _markerSize;
    }

    @Override
    public void setMarkerSize(Vec2F markerSize) {
        _markerSize = markerSize;
    }

    @Override
    public void onFound() {
        if (isDisposed) return;

        found = true;
        // Before preparation only the found flag is recorded. A later status 0 in setVideoStatus
        // starts playback.
        if (!prepared) return;
            try {
            // If getPlayer still returns null after ensurePlayer, start is skipped, but the resume
            // signal is still posted.
            player.ensurePlayer();
            VideoPlayer videoPlayer = player.getPlayer();
            if (videoPlayer != null) videoPlayer.start();
        } catch (Exception e) {
            // Resetting found on failure keeps the state from implying playback that never began,
            // and no resume signal is sent.
            found = false;
            Log.w(TAG, "video play() fail " + e.getLocalizedMessage());
            return;
        }
        sendVideoResumeSignalIfNeed(this, path);
    }

    @Override
    public void onLost() {
        if (isDisposed) return;

        found = false;
        // Nothing plays before preparation, so only the flag changes.
        if (!prepared) return;
        try {
            player.pausePlayer();
        } catch (Exception e) {
            Log.w(TAG, "video pause() fail " + e.getLocalizedMessage());
            return;
        }
        // The pause signal is posted only after pausePlayer returns without throwing.
        sendVideoPauseSignalIfNeed(this);
    }

    @Override
    public void sendVideoResumeSignalIfNeed(IARVideo frameVideo, String path) {
        if (!shouldSendVideoPlayerSignals) return;
        // This local map shadows the data field. It carries this video and its path under the
        // AppConstants keys.
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstants.KEY_VIDEO, frameVideo);
        data.put(AppConstants.KEY_PATH, path);
        MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_RESUME, data, Lifecycle.State.STARTED);
    }

    @Override
    public boolean isDisposed() {
        return isDisposed;
    }

    @Override
    public void setPlayer(VideoPlayerHolder player) {
        this.player = player;
    }

    @Override
    public VideoPlayerHolder getPlayer() {
        return player;
    }

    @Override
    public void openVideoFile(String path, int type) {
        if (isDisposed) return;

        // Records the path and marks opening. Unlike openTransparentVideoFile and
        // openStreamingVideo, this variant also posts the open signal.
        this.path = path;
        isOpening = true;
        sendVideoOpenSignalIfNeed(this, path);
    }

    public void openTransparentVideoFile(String path, int type) {
        if (isDisposed) return;

        this.path = path;
        isOpening = true;
    }

    @Override
    public void sendVideoOpenSignalIfNeed(IARVideo frameVideo, String path) {
        if (!shouldSendVideoPlayerSignals) return;
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstants.KEY_VIDEO, frameVideo);
        data.put(AppConstants.KEY_PATH, path);
        MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_OPEN, data, Lifecycle.State.STARTED);
    }

    @Override
    public void openStreamingVideo(String path, int type) {
        if (isDisposed) return;

        this.path = path;
        isOpening = true;
    }

    @Override
    public void setVideoStatus(int status) {
        if (isDisposed) return;

        // Any status ends the opening phase; values other than 0 and 1 are only logged.
        isOpening = false;
        Log.i(TAG, "video: " + path + " (" + Integer.toString(status) + ")");
        // Worked case: if onFound runs and then status 0 arrives, found and prepared are both
        // true, so playback starts and the play-start signal and VIDEO_VIEW follow. If status 0
        // arrives first, only prepared is set, and the later onFound starts playback. Status 1
        // restarts playback for a found marker without checking prepared.
        if (status == 0) {
            prepared = true;
            if (!found) return;
            try {
                player.ensurePlayer();
                VideoPlayer videoPlayer = player.getPlayer();
                if (videoPlayer != null) videoPlayer.start();
            } catch (Exception e) {
                Log.w(TAG, "video play() fail " + e.getLocalizedMessage());
                // A failed start returns before the play-start signal and the VIDEO_VIEW event.
                return;
            }
            sendVideoPlayStartSignalIfNeed(this, path);
            MMRSExtensionsKt.reportEvent("VIDEO_VIEW", MMRSExtensionsKt.getStatParamsMarker(data, arMapIndex));
        } else if (status == 1) {
            if (!found) return;
            try {
                player.ensurePlayer();
                VideoPlayer videoPlayer = player.getPlayer();
                if (videoPlayer != null) videoPlayer.start();
            } catch (Exception e) {
                Log.w(TAG, "video play() fail " + e.getLocalizedMessage());
                return;
            }
            sendVideoPlayLoopSignalIfNeed(this);
            MMRSExtensionsKt.reportEvent("VIDEO_VIEWED", MMRSExtensionsKt.getStatParamsMarker(data, arMapIndex));
            // Posts the bare path string rather than a map.
            MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_PATH, path, Lifecycle.State.STARTED);
        }
    }

    @Override
    public void sendVideoPlayStartSignalIfNeed(IARVideo frameVideo, String path) {
        if (!shouldSendVideoPlayerSignals) return;
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstants.KEY_VIDEO, frameVideo);
        data.put(AppConstants.KEY_PATH, path);
        MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_PLAY_START, data, Lifecycle.State.STARTED);
    }

    @Override
    public void sendVideoPlayLoopSignalIfNeed(IARVideo frameVideo) {
        if (!shouldSendVideoPlayerSignals) return;
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstants.KEY_VIDEO, frameVideo);
        MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_PLAY_LOOP, data, Lifecycle.State.STARTED);
    }

    @Override
    public void setMute(boolean flag) {

    }

    @Override
    public void setLoop(boolean flag) {

    }

    @Override
    public void sendVideoPauseSignalIfNeed(IARVideo frameVideo) {
        if (!shouldSendVideoPlayerSignals) return;
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstants.KEY_VIDEO, frameVideo);
        MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_PAUSE, data, Lifecycle.State.STARTED);
    }

    @Override
    public boolean isRenderTextureAvailable() {
        return false;
    }

    @Override
    public void dispose() {
            // The early return makes dispose run once per disposal, so release and the end signal
            // are not repeated.
            if (isDisposed) return;
            isDisposed = true;
            try {
                // Release failures are only logged; the instance stays disposed and the end signal
                // is still posted.
                player.release();
            } catch (Exception e) {
                Log.w(TAG, "video close() fail " + e.getLocalizedMessage());
            }
            sendVideoPlayEndSignalIfNeed(this);
    }

    @Override
    public void setDisposed(boolean disposed) {
        // Writes the flag directly, without releasing the player or posting signals. Clearing it
        // re-enables every method guarded by isDisposed.
        isDisposed = disposed;
    }

    @Override
    public void sendVideoPlayEndSignalIfNeed(IARVideo frameVideo) {
        if (!shouldSendVideoPlayerSignals) return;
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstants.KEY_VIDEO, frameVideo);
        MMRSExtensionsKt.postValue(AppConstants.SIGNAL_VIDEO_PLAY_END, data, Lifecycle.State.STARTED);
    }
}
