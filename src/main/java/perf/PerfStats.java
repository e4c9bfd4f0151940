package perf;

/**
 * DTO to hold performance statistics used on UI
 */
public class PerfStats {
    /**
     * Sum of elapsed milliseconds of the perf events
     */
    public long perfTimeSum;

    /**
     * Sum of elapsed milliseconds of the dropped scheduler events
     */
    public long droppedSchedulerTime;

    /**
     * Sum of elapsed milliseconds of the read events
     */
    public long readTime;

    /**
     * Number of elapsed milliseconds in this stats record
     */
    public long duration;

    /**
     * Number of perf records in this group
     */
    public int perfCount;

    /**
     * Number of dropped scheduler records in this group
     */
    public int droppedSchedulerCount;

    /**
     * Number of dropped perf records in this stats records
     */
    public int droppedPerfCount;

    /**
     * Number of frames in this stats payload
     */
    public long frames;

    /**
     * CSV formatted summary string
     */
    public String summary;

    /**
     * Average performance time, found by dividing the total performance time by the number of frames
     * @return Calculated average, or 0 when there are no frames
     */
    public float averagePerf() {
        float result = 0F;
        // The integer sum is divided in float, e.g. 50 ms over 20 frames gives 2.5.
        if (this.frames != 0)
            result = (float) this.perfTimeSum / this.frames;
        return result;
    }

    /**
     * Accumulates the stats of the passed object into this object
     * @param accumulator    Stats to accumulate into existing stats
     * @param replaceDuration If true, the existing duration will be replaced with the passed duration.  If false, it will be added together
     * @return The PerfStats after accumulation
     */
    public PerfStats accumulate(PerfStats accumulator, boolean replaceDuration) {
        // With replaceDuration the result keeps the last duration passed in. The sampler relies on
        // this because every counter covers the same window.
        if (replaceDuration)
            this.duration = accumulator.duration;
        else
            this.duration += accumulator.duration;
        this.frames += accumulator.frames;
        this.readTime += accumulator.readTime;
        this.droppedSchedulerTime += accumulator.droppedSchedulerTime;
        this.perfTimeSum += accumulator.perfTimeSum;
        this.perfCount += accumulator.perfCount;
        this.droppedSchedulerCount += accumulator.droppedSchedulerCount;
        this.droppedPerfCount += accumulator.droppedPerfCount;
        // A summary still unset takes the passed one as it is; otherwise the two are joined.
        this.summary = this.summary == null ? accumulator.summary : this.summary + ", " + accumulator.summary;
        return this;
    }

}
