package org.galvirio.ccs.drivers.reb.sim;

/**
 * A refused access to the simulated REB.
 */
public class SimulationException extends RuntimeException {

    public SimulationException(String format, Object... args) {
        super(String.format(format, args));
    }

    public SimulationException(String message, Throwable cause) {
        super(message, cause);
    }

}
