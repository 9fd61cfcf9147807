/*
 * Plain shared holder of a track index and a stopped flag, read and updated by AudioRecorder.
 */
package app.audio

class MuxerTrackObserver {
    var trackIndex = 0
    var isStopped = false
}
