package org.galvirio.ccs.drivers.reb;

/**
 * Makes the client implementation for a hardware type.
 */
public class ClientFactory {

    public RegClient.Impl createRegClient(int hdwType) throws REBException {
        if (hdwType != RegClient.HDW_TYPE_DAQ0) {
            throw new REBException("Invalid hardware type: " + hdwType);
        }
        return new RegClientDaq0();
    }

}
