/*
 * Drives Sequencer and BaseSet against the simulation from end to end. The tests program function
 * lines, times and the program, count the cached slices, start a run with enable, wait with
 * waitDone, and read back the trigger time and the error address. Failure cases check the exact
 * REBException messages, so a change to one of those messages has to be made in the test as well.
 */
package org.galvirio.ccs.drivers.reb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galvirio.ccs.drivers.reb.sim.ClientFactorySimulation;
import org.junit.jupiter.api.Test;

/**
 * The Sequencer and BaseSet on the simulated REB; each test has a REB of its own id.
 */
class SequencerTest {

    /**
     * A new simulated factory is made on each call; the interface name reaches newRegClient, which
     * ignores it.
     */
    private static BaseSet open(int id) throws REBException {
        BaseSet bss = new BaseSet();
        bss.setClientFactory(new ClientFactorySimulation(false));
        bss.open(RegClient.HDW_TYPE_DAQ0, id, "eth0");
        return bss;
    }

    @Test
    void programsAndRunsAFunction() throws REBException {
        BaseSet bss = open(101);
        Sequencer seq = new Sequencer(bss);
        seq.writeLines(1, new int[]{Sequencer.SEQ_LINE_SOI, Sequencer.SEQ_LINE_TRG, 0, Sequencer.SEQ_LINE_TRG});
        seq.writeTimes(1, new int[]{10, 5, 5, 5});
        // The expected count of 6 matches the two lines carrying SEQ_LINE_TRG times the count of 3
        // given here.
        seq.writeProgExec(0, 1, 3);
        seq.writeProgEnd(1);
        assertEquals(6, seq.getCacheSliceCount());
        // Without the time base the trigger time would not advance, and the check that it is above
        // 0 would fail.
        bss.enable(1);
        seq.enable();
        seq.waitDone(1000);
        assertFalse(seq.isEnabled());
        assertTrue(seq.getTriggerTime() > 0);
        // -1 means that no error address is flagged.
        assertEquals(-1, seq.getErrorAddr());
    }

    @Test
    void refusesAVersionZeroCallOnVersionThree() throws REBException {
        Sequencer seq = new Sequencer(open(102));
        // The simulated firmware reports sequencer version 3, so a call limited to version 0 must
        // fail with the version message.
        assertEquals(3, seq.getVersion());
        REBException x = assertThrows(REBException.class, () -> seq.writeStack(0, 1));
        assertEquals("Sequencer version 0.0 required", x.getMessage());
    }

    @Test
    void waitDoneTimesOutWhileLoopingUntilStopped() throws REBException {
        Sequencer seq = new Sequencer(open(103));
        // With SEQ_PRG_M_LOOP the run goes on until sendStop, so the first waitDone has to time
        // out.
        seq.writeProgExec(0, 0, Sequencer.SEQ_PRG_M_LOOP | 1);
        seq.writeProgEnd(1);
        seq.enable();
        assertThrows(REBException.class, () -> seq.waitDone(50));
        // The timeout only ends the wait; the sequencer is still running afterwards.
        assertTrue(seq.isEnabled());
        seq.sendStop();
        seq.waitDone(1000);
        assertEquals(-1, seq.getErrorAddr());
    }

    @Test
    void reportsAndResetsAnIllegalOpcode() throws REBException {
        Sequencer seq = new Sequencer(open(104));
        seq.writeProgExec(0, 0, 1);
        // The test expects the word at address 1 to be refused as an opcode, so the error address
        // after the run is 1.
        seq.writeProgram(1, 0x90000000);
        seq.enable();
        seq.waitDone(1000);
        assertEquals(1, seq.getErrorAddr());
        seq.resetError();
        assertEquals(-1, seq.getErrorAddr());
    }

    @Test
    void refusesAnUnmappedAddress() throws REBException {
        BaseSet bss = open(105);
        REBException x = assertThrows(REBException.class, () -> bss.read(0x12345678));
        // The message comes from the simulation and is passed through unchanged by
        // RegClientSimulation.access.
        assertEquals("Address 0x12345678 not found in address space", x.getMessage());
    }

    @Test
    void countsSlicesThroughSubroutinesAndMarkers() throws REBException {
        Sequencer seq = new Sequencer(open(106));
        seq.writeLines(1, new int[]{Sequencer.SEQ_LINE_SOI | Sequencer.SEQ_LINE_TRG});
        seq.writeTimes(1, new int[]{5});
        seq.writeLines(2, new int[]{Sequencer.SEQ_LINE_EOI | Sequencer.SEQ_LINE_TRG});
        seq.writeTimes(2, new int[]{5});
        // Subroutine at 10 runs function 1 twice; it is called three times, then function 2 ends
        // the image and counts nothing.
        seq.writeProgJump(0, 10, 3);
        seq.writeProgExec(1, 2, 4);
        seq.writeProgEnd(2);
        seq.writeProgExec(10, 1, 2);
        seq.writeProgEndSubr(11);
        // Three calls, times two runs of function 1, times its one triggering line, give 6.
        assertEquals(6, seq.getCacheSliceCount());

        // Address 1 now holds an endless exec of function 1, whose line triggers, so the count
        // must refuse it.
        seq.writeProgExec(1, 1, Sequencer.SEQ_PRG_M_LOOP | 1);
        assertEquals("Data-producing infinite loop", assertThrows(REBException.class, seq::getCacheSliceCount).getMessage());
        seq.writeProgEndSubr(1);
        assertEquals("Subroutine trailer at top level", assertThrows(REBException.class, seq::getCacheSliceCount).getMessage());
        seq.clearCache();
        // After clearCache the count finds opcode 0 where the program starts and rejects it.
        assertEquals("Invalid sequencer opcode (0)", assertThrows(REBException.class, seq::getCacheSliceCount).getMessage());
    }

}
