package org.galvirio.ccs.drivers.reb.sim;

import org.galvirio.ccs.drivers.reb.TestAD7794;

public class TestAD7794Simulation extends TestAD7794 {

    /**
     * Runs the AD7794 test against a simulated client factory.
     */
    public TestAD7794Simulation() {
        this(new ClientFactorySimulation(false));
    }

    public TestAD7794Simulation(ClientFactorySimulation factory) {
        setClientFactory(factory);
    }

}
