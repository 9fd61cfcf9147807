/*
 * Abstract contract for a video shown on a tracked marker. It covers playback control (open from
 * file or stream, play, pause, seek, mute, loop), position and buffering queries, and readiness of
 * the first two frames. It also covers disposal state, found/lost callbacks from tracking, and
 * hooks that emit open, resume, play-start, end, loop and pause signals. Implementations own the
 * VideoPlayerHolder and expose it through getPlayer/setPlayer.
 */
package cn.garretix.sdk

import api.model.IndexModel

import cn.garretix.Vec2F
import cn.garretix.Vec2I

import app.renrebex.VideoPlayerHolder

/**
 * model and index are plain constructor parameters, not properties, so subclasses must keep them
 * themselves if they need them.
 */
abstract class IARVideo(model: IndexModel, index:Int) {
    abstract fun currentPosition(): Int
    abstract fun currentBufferedPosition(): Int
    abstract fun getPlayer(): VideoPlayerHolder
    abstract fun setPlayer(player: VideoPlayerHolder)
    abstract fun isDisposed(): Boolean
    abstract fun setDisposed(disposed: Boolean)
    abstract fun firstFrameReady(): Boolean

    abstract fun secondFrameReady(): Boolean

    abstract fun getMarkerSize(): Vec2F?

    abstract fun setMarkerSize(markerSize: Vec2F)

    abstract fun onFound()

    abstract fun onLost()

    abstract fun url(): String

    abstract fun dispose()

    abstract fun getSize(): Vec2I

    abstract fun play()

    abstract fun pause()

    abstract fun openStreamingVideo(part1: String, status: Int)

    abstract fun openVideoFile(part1: String, status: Int)

    abstract fun seekTo(position: Int)

    abstract fun duration(): Int

    abstract fun setMute(mute: Boolean)

    abstract fun setLoop(loop: Boolean)

    abstract fun update()

    abstract fun setVideoStatus(status: Int)

    abstract fun sendVideoOpenSignalIfNeed(video: IARVideo, part1: String)

    abstract fun sendVideoResumeSignalIfNeed(video: IARVideo, part1: String)

    abstract fun sendVideoPlayStartSignalIfNeed(video: IARVideo, part1: String)

    abstract fun sendVideoPlayEndSignalIfNeed(video: IARVideo)

    abstract fun sendVideoPlayLoopSignalIfNeed(video: IARVideo)

    abstract fun sendVideoPauseSignalIfNeed(video: IARVideo)

    abstract fun isRenderTextureAvailable(): Boolean
}
