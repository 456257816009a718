/*
 * Tracks a one-shot intro animation. It starts active only when animation is available, and skip
 * or finish ends it once, after which the underlying screen may be revealed.
 */
package com.taltevel.agentformuse;

final class IntroState {
    static final long DURATION_MS = 1_500L;
    static final long REDUCED_MOTION_DURATION_MS = 350L;

    private boolean active;
    private boolean finished;

    IntroState(boolean animationAvailable) {
        active = animationAvailable;
        finished = !animationAvailable;
    }

    boolean isActive() {
        return active;
    }

    boolean isFinished() {
        return finished;
    }

    long durationMs(boolean reducedMotion) {
        if (!active) {
            return 0L;
        }
        // While active the length is 350 ms with reduced motion, else 1500 ms.
        return reducedMotion ? REDUCED_MOTION_DURATION_MS : DURATION_MS;
    }

    boolean skip() {
        if (!active) return false;
        active = false;
        finished = true;
        return true;
    }

    boolean finish() {
        // Same as skip; returns false if the intro had already ended.
        return skip();
    }

    boolean canRevealUnderlying() {
        return finished && !active;
    }
}
