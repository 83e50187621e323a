package org.galvirio.ccs.drivers.reb;

/**
 * A failed access to a REB.
 */
public class REBException extends Exception {

    public REBException(String message) {
        super(message);
    }

}
