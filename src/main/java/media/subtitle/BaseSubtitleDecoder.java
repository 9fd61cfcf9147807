package media.subtitle;

import text.CueDecodeException;
import text.CueDecoder;
import text.CueOutputBuffer;
import text.Equality;

import common.Checks;
import common.MediaUtil;

import decoder.Constants;
import decoder.DecodeException;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import metadata.MetadataCollector;

/**
 * Pools 10 input and 2 output buffers. Queued inputs wait in time order and are decoded only once
 * positionUs reaches their timestamp. Every buffer taken from a pool goes back to it when done.
 */
public abstract class BaseSubtitleDecoder implements CueDecoder {
    public final ArrayDeque<TimedInputBuffer> availableInputBuffers;
    public final ArrayDeque<CueOutputBuffer> availableOutputBuffers;
    public final PriorityQueue<TimedInputBuffer> scheduledBuffers;
    public TimedInputBuffer pendingInputBuffer;
    public long nextSequence;
    public long positionUs;

    public static final class OutputBuffer extends CueOutputBuffer {
        public Constants.Owner<OutputBuffer> owner;

        @Override
        public final void release() {
            // The owner's target is the decoder that created this buffer, so releasing it returns
            // it to that decoder's output pool after reset.
            BaseSubtitleDecoder decoder = (BaseSubtitleDecoder) ((MetadataCollector) owner).target;
            reset();
            decoder.availableOutputBuffers.add(this);
        }
    }

    public static final class TimedInputBuffer extends Equality implements Comparable {
        public long sequence;

        /**
         * Buffers with flag 4 sort after all others regardless of time. The rest order by timeUs,
         * then by sequence, so equal timestamps keep queue order. Only the sign of the long
         * difference is returned, so a large gap cannot overflow an int.
         */
        @Override
        public final int compareTo(Object other) {
            TimedInputBuffer o = (TimedInputBuffer) other;
            if (hasFlag(4) != o.hasFlag(4)) {
                return hasFlag(4) ? 1 : -1;
            } else {
                long delta = this.timeUs - o.timeUs;
                if (delta == 0) {
                    delta = this.sequence - o.sequence;
                    if (delta == 0) {
                        return 0;
                    }
                }
                return delta > 0 ? 1 : -1;
            }
        }
    }

    public abstract void decodeInputBuffer(TimedInputBuffer inputBuffer);

    public abstract boolean hasSubtitleData();

    public abstract SubtitleCues decodeCues();

    public BaseSubtitleDecoder() {
        this.availableInputBuffers = new ArrayDeque();
        for (int i = 0; i < 10; i++) {
            this.availableInputBuffers.add(new TimedInputBuffer());
        }
        this.availableOutputBuffers = new ArrayDeque();
        for (int i2 = 0; i2 < 2; i2++) {
            // Each output buffer gets its own owner pointing back at this decoder, which release()
            // relies on.
            MetadataCollector owner = new MetadataCollector(6, this);
            OutputBuffer outputBuffer = new OutputBuffer();
            outputBuffer.owner = owner;
            this.availableOutputBuffers.add(outputBuffer);
        }
        this.scheduledBuffers = new PriorityQueue();
    }

    /**
     * Returns every scheduled and pending input buffer to the pool and restarts sequence
     * numbering. Output buffers already handed out are not reclaimed here; they come back through
     * their release().
     */
    @Override
    public void flush() {
        nextSequence = 0;
        positionUs = 0;
        while (!scheduledBuffers.isEmpty()) {
            TimedInputBuffer poll = scheduledBuffers.poll();
            int i = MediaUtil.version;
            poll.clear();
            availableInputBuffers.add(poll);
        }
        if (pendingInputBuffer != null) {
            pendingInputBuffer.clear();
            availableInputBuffers.add(pendingInputBuffer);
            pendingInputBuffer = null;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public final void setPositionUs(long timeUs) {
        positionUs = timeUs;
    }

    @Override
    public final Object dequeueInputBuffer() throws DecodeException {
        // Only one input buffer may be outstanding, and it must be queued before another is
        // dequeued. Returns null when all 10 are in use.
        Checks.checkState(pendingInputBuffer == null);
        if (availableInputBuffers.isEmpty()) {
            return null;
        }
        TimedInputBuffer pollFirst = availableInputBuffers.pollFirst();
        pendingInputBuffer = pollFirst;
        return pollFirst;
    }

    @Override
    public final void queueInputBuffer(Equality inputBuffer) throws DecodeException {
        // The caller must hand back exactly the buffer it dequeued.
        Checks.checkArgument(inputBuffer == pendingInputBuffer);
        TimedInputBuffer timedInputBuffer = (TimedInputBuffer) inputBuffer;
        // Buffers with this flag go straight back to the pool without being scheduled.
        if (timedInputBuffer.hasFlag(Integer.MIN_VALUE)) {
            timedInputBuffer.clear();
            availableInputBuffers.add(timedInputBuffer);
        } else {
            // A rising sequence breaks ties between equal timestamps in arrival order.
            timedInputBuffer.sequence = nextSequence;
            nextSequence++;
            scheduledBuffers.add(timedInputBuffer);
        }
        pendingInputBuffer = null;
    }

    @Override
    public CueOutputBuffer dequeueOutputBuffer() throws CueDecodeException {
        CueOutputBuffer pollFirst;
        // With no free output buffer nothing is consumed, so scheduled inputs stay queued for a
        // later call.
        if (availableOutputBuffers.isEmpty()) {
            return null;
        }
        while (!scheduledBuffers.isEmpty()) {
            TimedInputBuffer peek = scheduledBuffers.peek();
            int i = MediaUtil.version;
            // The queue is ordered, so once the head is past positionUs, nothing behind it is due.
            // A flag-4 buffer is reached only after all others are consumed.
            if (peek.timeUs > positionUs) {
                break;
            }
            TimedInputBuffer poll = scheduledBuffers.poll();
            // Flag 4 produces an empty output buffer carrying the same flag.
            if (poll.hasFlag(4)) {
                pollFirst = availableOutputBuffers.pollFirst();
                pollFirst.addFlag(4);
                poll.clear();
                availableInputBuffers.add(poll);
                return pollFirst;
            }
            decodeInputBuffer(poll);
            if (hasSubtitleData()) {
                SubtitleCues decodeCues = decodeCues();
                pollFirst = availableOutputBuffers.pollFirst();
                // Output time and subtitle offset are both the input timestamp.
                pollFirst.outputTimeUs = poll.timeUs;
                pollFirst.subtitle = decodeCues;
                pollFirst.offsetUs = poll.timeUs;
                poll.clear();
                availableInputBuffers.add(poll);
                return pollFirst;
            }
            // An input that yields no subtitle data is recycled, and the loop tries the next due
            // buffer.
            poll.clear();
            availableInputBuffers.add(poll);
        }
        return null;
    }
}
