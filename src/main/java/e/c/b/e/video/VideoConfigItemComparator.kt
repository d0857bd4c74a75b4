package e.c.b.e.video

import app.measurement.model.VideoConfigItem

/**
 * Orders video items by probability, smallest first.
 */
class VideoConfigItemComparator : Comparator<VideoConfigItem> {
    /**
     * Ascending, so the lowest probability sorts first; equal probabilities compare as 0.
     */
    override fun compare(first: VideoConfigItem, second: VideoConfigItem): Int =
        first.probability.compareTo(second.probability)
}
