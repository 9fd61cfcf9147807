package media.subtitle;

import text.CueTimeline;

import common.Checks;

import cue.CueItem;

import java.util.Collections;
import java.util.List;

/**
 * A timeline with one event at time 0. Before it there are no cues; from it on, the whole list
 * applies.
 */
public final class SubtitleCues implements CueTimeline {
    public final List<CueItem> cues;

    public SubtitleCues(List<CueItem> cues) {
        this.cues = cues;
    }

    @Override
    public final int nextEventIndex(long timeUs) {
        // Only negative times have an upcoming event, index 0. From 0 on there is none, so the
        // result is -1.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public final long eventTime(int index) {
        // Index 0 is the only valid event.
        Checks.checkArgument(index == 0);
        return 0;
    }

    @Override
    public final List<CueItem> cuesAt(long timeUs) {
        return timeUs >= 0 ? this.cues : Collections.emptyList();
    }

    @Override
    public final int eventCount() {
        return 1;
    }
}
