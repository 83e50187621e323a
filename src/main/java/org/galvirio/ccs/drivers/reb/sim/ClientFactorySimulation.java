package org.galvirio.ccs.drivers.reb.sim;

import org.galvirio.ccs.drivers.reb.ClientFactory;
import org.galvirio.ccs.drivers.reb.RegClient;

/**
 * A ClientFactory whose register client, for any hardware type, reaches a simulated REB3 of the
 * requested id.
 */
public class ClientFactorySimulation extends ClientFactory {

    private final HandleAndIdManager manager = new HandleAndIdManager(this);

    /**
     * Nothing reads the flag.
     */
    public ClientFactorySimulation(boolean flag) {
    }

    @Override
    public RegClient.Impl createRegClient(int hdwType) {
        return new RegClientSimulation(manager);
    }

    AddressSpace createREBSimulation(int id) {
        return new REB3Simulation(id);
    }

}
