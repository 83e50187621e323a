/*
 * Runs TestReg against a ClientFactorySimulation; the no-argument constructor builds one with its
 * flag set to false.
 */
package org.galvirio.ccs.drivers.reb.sim;

import org.galvirio.ccs.drivers.reb.TestReg;

public class TestRegSimulation extends TestReg {

    public TestRegSimulation() {
        this(new ClientFactorySimulation(false));
    }

    public TestRegSimulation(ClientFactorySimulation factory) {
        setClientFactory(factory);
    }

}
