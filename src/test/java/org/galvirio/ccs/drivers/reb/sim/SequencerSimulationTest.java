/*
 * Tests the sequencer simulation directly on an AddressSpace, with no register client in between.
 * The tests fill the line, time and program memories with writeRegs, start a run, block on the
 * future that start returns, and then check what the waveform, function, subroutine and state
 * listeners recorded. Further tests cover the REB3 time base, hex load and dump, the check on
 * values written to the start address, the state each run ends in, and a renormalized infinite
 * loop.
 */
package org.galvirio.ccs.drivers.reb.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SequencerSimulationTest {

    @Test
    void playsTheSlicesOfAFunctionWithTheirTimes() throws Exception {
        AddressSpace space = new AddressSpace();
        SequencerSimulation seq = new SequencerSimulation(space);
        // Two line words and two time words; the line values 0xA and 0xB appear as 10 and 11 in
        // the expected transitions.
        space.writeRegs(0x100010, new int[]{0xA, 0xB}, 0, 2);
        space.writeRegs(0x200010, new int[]{5, 3}, 0, 2);
        space.writeRegs(0x300000, new int[]{0x11000002, 0xF0000000}, 0, 2);
        List<String> transitions = new ArrayList<>();
        // Each entry holds the line left, the line entered and that slice's time; period is not
        // used.
        seq.addWaveformListener((previous, line, time, period) -> transitions.add(previous + ">" + line + "@" + time));
        // get blocks until the run ends, so the listener list is complete before it is checked.
        assertEquals(SequencerSimulation.State.STOPPED, seq.start().get().getStateAtEnd());
        // The first slice lasts one tick more and the last two more; the run ends back at line 0.
        assertEquals(List.of("0>10@6", "10>11@5", "11>10@6", "10>11@5", "11>0@0"), transitions);
    }

    @Test
    void callsASubroutineItsCountOfTimes() throws Exception {
        AddressSpace space = new AddressSpace();
        SequencerSimulation seq = new SequencerSimulation(space);
        space.writeRegs(0x300000, new int[]{0x50020003, 0xF0000000, 0x11000001, 0xE0000000}, 0, 4);
        List<String> calls = new ArrayList<>();
        seq.addSubroutineListener(new SequencerSimulation.SubroutineListener() {
            @Override
            public void subroutineCalled(int jumpAddress, int repetitions) {
                calls.add("call " + jumpAddress + "x" + repetitions);
            }

            @Override
            public void subroutineReturned(int jumpAddress) {
                calls.add("return " + jumpAddress);
            }
        });
        seq.addFunctionListener((function, infiniteLoop, repetitions) -> calls.add("function " + function));
        seq.start().get();
        // Going by this list, the first word calls address 2 three times, and each call runs
        // function 1 once before the single return.
        assertEquals(List.of("call 2x3", "function 1", "function 1", "function 1", "return 2"), calls);
    }

    @Test
    void timeBaseCountsOnlyWhileEnabled() throws Exception {
        REB3Simulation reb = new REB3Simulation(201);
        assertEquals(0, reb.read(4));
        // Writing 2 sets bit 1 << 1 of the trigger register, the time base that BaseSet.enable(1)
        // starts; register 4 read 0 before this.
        reb.write(9, 2);
        Thread.sleep(2);
        int running = reb.read(4);
        assertNotEquals(0, running);
        reb.write(9, 0);
        // Read right after clearing the bit, so the value below can only match if counting has
        // stopped.
        int stopped = reb.read(4);
        Thread.sleep(2);
        assertEquals(stopped, reb.read(4));
        // The state register, 8, reads 0 once the trigger bit is cleared.
        assertEquals(0, reb.read(8));
    }

    @Test
    void hexLoadThenHexDump() throws Exception {
        AddressSpace space = new AddressSpace();
        // Sixteen registers from 0x10 cover the whole dump range, so no other register set is
        // needed.
        space.add(new RegisterSet.ArrayRegisterSet(0x10, new int[16]));
        // Each line gives a start address, a colon, then hex words for consecutive addresses: the
        // first line fills 0x10 to 0x17 and the second puts 0x2a at 0x19.
        space.hexLoad(new StringReader("00000010: 1 ffffffff 0 0 0 0 0 7\n00000019: 2a\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The dump prints whole rows of eight, so the row from 0x18 to 0x1f appears in full, with
        // 0x18 still 0.
        space.hexDump(new PrintStream(out, true), 0x10, 0x1a);
        assertEquals("00000010: 00000001 ffffffff 00000000 00000000 00000000 00000000 00000000 00000007 \n"
                + "00000018: 00000000 0000002a 00000000 00000000 00000000 00000000 00000000 00000000 \n",
                out.toString());
    }

    @Test
    void startAddressChecksTheValueWritten() {
        AddressSpace space = new AddressSpace();
        // Only the constructor adds the sequencer registers to this space, so the writes below
        // depend on it.
        new SequencerSimulation(space, BigDecimal.ONE);
        // 1024 is refused and 1023 accepted, so the start address holds values up to 1023.
        assertThrows(SimulationException.class, () -> space.write(0x340000, 1024));
        space.write(0x340000, 1023);
        assertEquals(1023, space.read(0x340000));
    }

    @Test
    void everyRunEndsInAStateThatAllowsTheNextStart() throws Exception {
        AddressSpace space = new AddressSpace();
        SequencerSimulation seq = new SequencerSimulation(space);
        // A return with no subroutine to return to ends the program.
        space.write(0x300000, 0xE0000000);
        assertEquals(SequencerSimulation.State.STOPPED, seq.start().get().getStateAtEnd());
        // A jump pointer past the program ends in ERROR, with the failing address flagged.
        space.write(0x370000, 1024);
        space.write(0x300000, 0x60000001);
        assertEquals(SequencerSimulation.State.ERROR, seq.start().get().getStateAtEnd());
        // 0x10000400 is 0x10000000 combined with 0x400, which is the failing pointer 1024.
        assertEquals(0x10000400, space.read(0x390000));
    }

    @Test
    void renormalizedInfiniteLoopRunsOnAfterItsPasses() throws Exception {
        AddressSpace space = new AddressSpace();
        SequencerSimulation seq = new SequencerSimulation(space);
        space.writeRegs(0x300000, new int[]{0x11800001, 0xF0000000}, 0, 2);
        seq.setRenormalization(2);
        seq.addWaveformListener((previous, line, time, period) -> { });
        List<SequencerSimulation.State> states = new ArrayList<>();
        seq.addStateListener((oldState, newState) -> states.add(newState));
        seq.start().get();
        // The expected list shows the loop entering LOOPING, going back to RUNNING and ending
        // STOPPED, so a renormalized infinite loop still finishes and get returns.
        assertEquals(List.of(SequencerSimulation.State.RUNNING, SequencerSimulation.State.LOOPING,
                SequencerSimulation.State.RUNNING, SequencerSimulation.State.STOPPED), states);
    }

}
