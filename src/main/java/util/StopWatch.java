package util;

/**
 *
 * @description: Stopwatch
 */
public final class StopWatch {

    private long startTime = 0;
    private long timeout = 0;
    private long pauseStart = 0;
    private long accumulated = 0;

    /**
     * Private Constructor.
     *
     * @param timeout Set timout limit.
     *
     */
    private StopWatch(long timeout) {
        this.startTime = System.currentTimeMillis();
        this.timeout = timeout;
    }

    /**
     * Get a brand new StopWatch object.
     *
     * @param timeout Set timout limit.
     *
     * @return a new StopWatch object
     */
    public static final StopWatch create(long timeout) {
        return new StopWatch(timeout);
    }

    /**
     * Reset the stopwatch. After reset, elapsed times is set to zero, and the
     * stopwatch start counting time immediately.
     *
     */
    public final void reset() {
        this.startTime = System.currentTimeMillis();
        // Clearing accumulated drops any pause time credited before the reset; a pause still
        // running counts from the reset on.
        pauseStart = this.startTime;
        accumulated = 0;
    }

    /**
     * Whether the timeout is reached.
     *
     * @return True if it reaches the timeout; False otherwise.
     */
    public final boolean isExpired() {
        // Paused time extends the deadline. With timeout 1000 and a 300 ms pause, the watch
        // expires once more than 1300 ms have elapsed since start.
        if (((System.currentTimeMillis() - startTime) > (timeout + accumulated))) {
            return true;
        }

        return false;
    }

    /**
     * Pause or restart stopwatch.
     *
     * @param flag StopWatch Action flag: 0 pauses, 1 resumes
     */
    public final void controlPause(int flag) {
        switch (flag) {
            case 0:
                // A second pause before a resume overwrites the earlier pause start.
                pauseStart = System.currentTimeMillis();
                break;
            case 1:
                // A resume must follow a pause, because pauseStart is taken as the start of the
                // paused span. Any other flag value is ignored.
                accumulated += System.currentTimeMillis() - pauseStart;
                break;
        }
    }
}
