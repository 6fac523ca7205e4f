package com.solmero.snapdragon.glance.ui.fragments.status;

/**
 * A signal strength buffer that avoids flicker while the signal strength is fluctuating.
 * <p>
 * It simply limits signal strength updates to a fastest frequency.
 * </p>
 */
class SignalStrengthBuffer {

    /**
     * Time limit between two updates of signal strength.
     */
    private final long signalChangeTimeLimit;

    /**
     * Last received signal strength value.
     */
    private int lastSignalStrength;

    /**
     * Last update system time.
     */
    private long lastSignalTime = 0;

    /**
     * Constructor of a SignalStrengthBuffer.
     *
     * @param signalChangeLimit - the update time limit
     */
    SignalStrengthBuffer(final long signalChangeLimit) {
        signalChangeTimeLimit = signalChangeLimit;
    }

    /**
     * Records the newest received signal strength, but only updates the field if
     * the updating time limit has passed since the last update.
     *
     * @param newSignalStrength - the newest signal strength
     */
    void signalStrengthChanged(final int newSignalStrength) {
        final long curTime = System.currentTimeMillis();
        // A value is accepted only if at least the limit has passed since the last accepted one,
        // and lastSignalTime starts at 0. With a limit of 1000 ms, a value accepted at t means one
        // at t+400 is dropped for good and one at t+1000 is kept.
        if (curTime - lastSignalTime >= signalChangeTimeLimit) {
            lastSignalTime = curTime;
            lastSignalStrength = newSignalStrength;
        }
    }

    /**
     * Returns the last signal strength value that has been accepted.
     *
     * @return the last signal strength accepted
     */
    int getSignalStrength() {
        // Returns 0 until a value has been accepted.
        return lastSignalStrength;
    }
}
