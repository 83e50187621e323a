/*
 * Runs the register and AD7794 console command classes against simulated REBs. Each class is made
 * with its no-argument constructor, and its command methods are then called directly with the
 * values the shell would pass.
 */
package org.galvirio.ccs.drivers.reb.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.galvirio.ccs.drivers.reb.REBException;
import org.galvirio.ccs.drivers.reb.TestReg;
import org.junit.jupiter.api.Test;

/**
 * The consoles' command classes, created as CommandShell creates them.
 */
class ConsoleTest {

    @Test
    void registerTestReadsAndWritesTheSimulatedREB() throws REBException {
        TestRegSimulation test = new TestRegSimulation();
        test.connect(TestReg.HdwType.DAQ0, 301, "eth0");
        // 0x12d is 301, the id given to connect.
        assertEquals("00000002: 0000012d", test.read(2));
        // The write is checked by reading the same address back.
        test.write(0x400007, 5);
        assertEquals("00400007: 00000005", test.read(0x400007));
        // The test expects 0x700000 to be write-only, so the read is refused with the simulation's
        // message.
        REBException x = assertThrows(REBException.class, () -> test.read(0x700000));
        assertEquals("Attempt to read from write-only register", x.getMessage());
        test.disconnect();
    }

    @Test
    void ad7794TestReadsZeroReplies() throws REBException {
        TestAD7794Simulation test = new TestAD7794Simulation();
        test.connect(TestReg.HdwType.DAQ0, 302, "eth0");
        test.initialize();
        assertEquals("Status: ready, no error, extref, AD7795, chan = ain1", test.showStatReg());
        assertEquals("Temperature: mean = -117.0000, sigma = 0.000000", test.readTemp(2));
    }

}
