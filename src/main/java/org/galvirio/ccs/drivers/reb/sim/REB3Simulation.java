/*
 * Simulates a board's register map as an AddressSpace: the constructor adds constant, time-base,
 * state, trigger, trigger-time, serial-number, back-bias and board-DAC registers, then nested
 * helpers add sensor, ASPIC, sequencer and RTD registers into the same space. The inner register
 * classes read and change the simulation's fields, so writing one address can change what another
 * returns. The clock is baseTime plus elapsed time while enabled; the trigger register starts or
 * stops it and starts the sequencer, and a sequencer listener records when it stops.
 */
package org.galvirio.ccs.drivers.reb.sim;

import java.util.Random;

public class REB3Simulation extends AddressSpace {

    /**
     * Bit positions shared by the state and trigger registers; only the time-base bit and the
     * sequencer bit change anything here.
     */
    private static final int MASK_RSET_STATUS = 1 << 0;
    private static final int MASK_RSET_SEQUENCER = 1 << 2;

    private static final int MASK_RSET_TEMP_ADCS = 1 << 4;
    private static final int MASK_RSET_TIME_BASE = 1 << 1;
    private static final int MASK_RSET_POWER_ADCS = 1 << 3;
    private static final int MASK_RSET_FAST_ADCS = 1 << 5;
    /**
     * Bits 6 to 31; a trigger write with any of them set is rejected.
     */
    private static final int MASK_MBZ = 0xFFFFFFC0;
    private static final int RESERVED = 0;
    private static final int NUM_STRIPS = 3;

    private volatile boolean timeEnabled;
    /**
     * baseTime holds the ticks counted up to the last stop or preset, and enableTime the
     * System.nanoTime() reading at the last start.
     */
    private long baseTime;
    private long enableTime;
    /**
     * Served from address 10, two words per entry; index 1 holds the last timer start or stop time
     * and index 2 the last sequencer start or stop time.
     */
    private final long[] triggerTime = new long[32];
    private long serial;
    private final Random random = new Random();
    private SequencerSimulation sequencer;
    private SensorsSimulation sensors;
    private AspicSimulation aspics;
    private boolean backBias = false;
    private final int[][] boardDacs = new int[NUM_STRIPS][6];
    private RTDSimulation rtds;

    public REB3Simulation(int id) {
        init(id);
    }

    /**
     * Core registers go in first, and the helper constructors then add theirs to this same space.
     * The listener is attached only once the sequencer exists. The time base at 4 covers 4 and 5
     * because it holds one long.
     */
    private void init(int id) {
        add(new RegisterSet.ConstantRegister(0, 0));
        add(new RegisterSet.ConstantRegister(1, 0xb0200103));
        add(new RegisterSet.ConstantRegister(2, id));
        add(new RegisterSet.ConstantRegister(3, 0));
        add(new TimeBaseRegisterSet(4)); // TODO check this address
        add(new RegisterSet.ConstantRegister(6, RESERVED));
        add(new RegisterSet.ConstantRegister(7, RESERVED));
        add(new StateRegister(8));
        add(new TriggerRegister(9));
        add(new RegisterSet.LongArrayRegisterSet(10, triggerTime));
        add(new StartRebSerialNumberRegister(8 << 20));
        add(new SerialNumberRegister((8 << 20) + 1));
        add(new BackBiasRegister(13 << 20));
        for (int stripe = 0; stripe < NUM_STRIPS; stripe++) {
            add(new BoardDacsRegister(stripe));
            add(new BoardDacsActivateRegister(stripe));
        }
        sensors = new SensorsSimulation(this);
        aspics = new AspicSimulation(this);
        sequencer = new SequencerSimulation(this);
        rtds = new RTDSimulation(this);
        // Any change to a non-running state overwrites the start time that setStartSequencer
        // stored with the stop time.
        sequencer.addStateListener((oldState, newState) -> {
            if (!newState.isRunning()) {
                triggerTime[2] = getTime();
            }
        });
    }

    /**
     * Acts only on a change of state. On enable, the trigger time is taken while the clock is
     * still frozen. On disable, baseTime is captured while still enabled so that the elapsed ticks
     * are folded in; after that, getTime returns the frozen value.
     */
    private void setEnableTimer(boolean enabled) {
        if (timeEnabled != enabled) {
            if (enabled) {
                triggerTime[1] = getTime();
                enableTime = System.nanoTime();
                timeEnabled = true;
            } else {
                baseTime = getTime();
                timeEnabled = false;
                triggerTime[1] = getTime();
            }
        }
    }

    /**
     * A clear bit does nothing; the sequencer is not stopped here.
     */
    private void setStartSequencer(boolean enabled) {
        if (enabled) {
            triggerTime[2] = getTime();
            sequencer.start();
        }
    }

    /**
     * Ticks are 10 ns each: 1 ms after enabling with baseTime 500, this returns 500 + 1000000 / 10
     * = 100500.
     */
    private long getTime() {
        if (timeEnabled) {
            long nanosSinceEnabled = System.nanoTime() - enableTime;
            return baseTime + nanosSinceEnabled / 10;
        } else {
            return baseTime;
        }
    }

    public SequencerSimulation getSequencer() {
        return sequencer;
    }

    long getTriggerTime(int offset) {
        return triggerTime[offset];
    }

    private class TimeBaseRegisterSet extends RegisterSet.SimpleLongRegisterSet {

        TimeBaseRegisterSet(int address) {
            super(address, 1);
        }

        @Override
        long readLong(int index) {
            return getTime();
        }

        /**
         * The time base can only be preset while stopped, when baseTime is exactly what reads
         * return.
         */
        @Override
        void writeLong(int index, long longValue) {
            if (timeEnabled) {
                throw new SimulationException("Attempt to write to TimeBase while enabled");
            } else {
                baseTime = longValue;
            }
        }
    }

    private class StateRegister extends RegisterSet.ReadOnlyRegister {

        public StateRegister(int address) {
            super(address);
        }

        @Override
        public int read() {
            int result = 0;
            if (timeEnabled) {
                result |= MASK_RSET_TIME_BASE;
            }
            if (sequencer.getState().isRunning()) {
                result |= MASK_RSET_SEQUENCER;
            }
            return result;
        }
    }

    private class TriggerRegister extends RegisterSet.Register {

        public TriggerRegister(int address) {
            super(address);
        }

        @Override
        public int read() {
            int result = 0;
            if (timeEnabled) {
                result |= MASK_RSET_TIME_BASE;
            }
            if (sequencer.getState().isRunning()) {
                result |= MASK_RSET_SEQUENCER;
            }
            return result;
        }

        /**
         * Rejects any bit at position 6 or above, then applies bit 1 before bit 2, so a sequencer
         * started together with the timer records a running clock. E.g. 0x6 does both, and 0x4
         * stops the timer and starts the sequencer. Bits 0, 3, 4 and 5 are accepted and ignored.
         */
        @Override
        public void write(int value) {
            if ((value & MASK_MBZ) != 0) {
                throw new SimulationException("Illegal trigger bit set %08x", value);
            }
            setEnableTimer((value & MASK_RSET_TIME_BASE) != 0);
            setStartSequencer((value & MASK_RSET_SEQUENCER) != 0);
        }

    }

    private class StartRebSerialNumberRegister extends RegisterSet.WriteOnlyRegister {

        StartRebSerialNumberRegister(int address) {
            super(address);
        }

        /**
         * The written value is ignored; any write makes a new serial.
         */
        @Override
        public void write(int value) {
            serial = random.nextLong() & 0xFFFFFFFFFFFFl;
            serial |= 0x1_0000_0000_0000l;  //Set bit 48 above the random 48-bit serial
        }

    }

    /**
     * Read as two words at (8 << 20) + 1 and + 2, low word first; it reads 0 until the start
     * register is written.
     */
    private class SerialNumberRegister extends RegisterSet.ReadOnlyLongRegister {

        SerialNumberRegister(int address) {
            super(address);
        }

        @Override
        public long read() {
            return serial;
        }

    }

    private class BackBiasRegister extends RegisterSet.Register {

        BackBiasRegister(int address) {
            super(address);
        }

        @Override
        public int read() {
            return backBias ? 1 : 0;
        }

        @Override
        public void write(int value) {
            // Only bit 0 is kept, so reads return 0 or 1.
            backBias = (value & 1) != 0;
        }

    }

    private class BoardDacsRegister extends RegisterSet.WriteOnlyRegister {

        private final int stripe;

        BoardDacsRegister(int stripe) { //TODO check this address
            // For stripe 1 this is 0x400110, and its activate register is at 0x400111.
            super((4 << 20) + (stripe << 4) + 0x100);
            this.stripe = stripe;
        }

        @Override
        public void write(int value) {
            // Bits 12 to 15 select the DAC and the low 12 bits give its setting, e.g. 0x2ABC
            // stores 0xABC as DAC 2 of this stripe.
            int dac = (value >>> 12) & 0xF;
            boardDacs[stripe][dac] = value & 0xFFF;
        }

    }

    private class BoardDacsActivateRegister extends RegisterSet.WriteOnlyRegister {

        private final int stripe;

        BoardDacsActivateRegister(int stripe) { //TODO check this address
            super((4 << 20) + (stripe << 4) + 0x101);
            this.stripe = stripe;
        }

        @Override
        public void write(int value) {
        }

    }

    /**
     * Adds fixed read-only readings: voltages at even offsets and currents at odd offsets of
     * 0x600000 to 0x600007, and eleven temperatures at 0x600010 to 0x60001A.
     */
    private static class SensorsSimulation {

        SensorsSimulation(AddressSpace addressSpace) {
            addressSpace.add(new VoltageSensorRegister(0, 5));
            addressSpace.add(new VoltageSensorRegister(2, 7));
            addressSpace.add(new VoltageSensorRegister(4, 15));
            addressSpace.add(new VoltageSensorRegister(6, 40));

            addressSpace.add(new CurrentSensorRegister(1, 1.e-2f, 25.e-6f));
            addressSpace.add(new CurrentSensorRegister(3, 1.e-2f, 25.e-6f));
            addressSpace.add(new CurrentSensorRegister(5, 1.e-3f, 8.e-6f));
            addressSpace.add(new CurrentSensorRegister(7, 1.e-3f, 8.e-6f));

            for (int offset = 0; offset <= 10; offset++) {
                addressSpace.add(new TemperatureSensorRegister(offset, 25.f));
            }
        }

        private class VoltageSensorRegister extends RegisterSet.ReadOnlyRegister {

            private final float voltage;

            VoltageSensorRegister(int offset, float voltage) { //TODO check this address
                super(0x600000 + offset);
                this.voltage = voltage;
            }

            @Override
            public int read() {
                // Reports the voltage in steps of 0.025, truncated toward zero.
                return (int) (voltage / 0.025);
            }

        }

        private class CurrentSensorRegister extends RegisterSet.ReadOnlyRegister {

            private final float current;
            private final float resolution;

            CurrentSensorRegister(int offset, float current, float resolution) { //TODO check this address
                super(0x600000 + offset);
                this.current = current;
                this.resolution = resolution;
            }

            @Override
            public int read() {
                return (int) (current / resolution);
            }

        }

        private class TemperatureSensorRegister extends RegisterSet.ReadOnlyRegister {

            private final float temperature;

            TemperatureSensorRegister(int offset, float temperature) { //TODO check this address
                super(0x600010 + offset);
                this.temperature = temperature;
            }

            @Override
            public int read() {
                // Steps of 7.8125e-3, so 25 degrees reads as 3200.
                return (int) (temperature / 7.8125e-3);
            }

        }

    }

    private static class RTDSimulation {

        /**
         * Adds registers at 0x700000 to 0x700002: writes to the outer two have no effect, and the
         * middle one reads 0.
         */
        RTDSimulation(AddressSpace addressSpace) {

            addressSpace.add(new RegisterSet.WriteOnlyRegister(0x700000) { //TODO check this address
                @Override
                public void write(int value) {
                }
            });

            addressSpace.add(new RegisterSet.ReadOnlyRegister(0x700001) { //TODO check this address
                @Override
                public int read() {
                    return 0;
                }
            });

            addressSpace.add(new RegisterSet.WriteOnlyRegister(0x700002) { //TODO check this address
                @Override
                public void write(int value) {
                }
            });

        }

    }

    private static class AspicSimulation {

        private int adcMux;
        private int boardMux;
        private final int[] aspicTemps = new int[6];

        /**
         * Adds the ASPIC start and mux-config registers, six temperature registers at 0x601000 to
         * 0x601005 and a mux readback at 0x601010; only the mux-config write changes state.
         */
        AspicSimulation(AddressSpace addressSpace) {
            addressSpace.add(new AspicStartRegister(0x600100)); //TODO check this address
            addressSpace.add(new AspicMuxConfigRegister(0x600101)); //TODO check this address

            for(int offset = 0; offset < 6; offset++)
                addressSpace.add(new AspicTempRegister(offset));
            addressSpace.add(new MuxTempRegister(0x601010));

        }

        private class AspicStartRegister extends RegisterSet.WriteOnlyRegister {

            AspicStartRegister(int address) {
                super(address);
            }

            @Override
            public void write(int value) {
            }

        }

        private class AspicMuxConfigRegister extends RegisterSet.WriteOnlyRegister {

            AspicMuxConfigRegister(int address) {
                super(address);
            }

            @Override
            public void write(int value) {
                // The low nibble becomes the board mux and the next nibble the ADC mux, e.g. 0x35
                // gives board 5 and ADC 3.
                boardMux = value & 0xF;
                adcMux = (value >>> 4) & 0xF;
            }

        }

        private class AspicTempRegister extends RegisterSet.ReadOnlyRegister {
            private final int offset;

            AspicTempRegister(int offset) { //TODO check this address
                super(0x601000+offset);
                this.offset = offset;
            }

            @Override
            public int read() {
                return aspicTemps[offset];
            }

        }

        private class MuxTempRegister extends RegisterSet.ReadOnlyRegister {

            MuxTempRegister(int address) { //TODO check this address
                super(address);
            }

            @Override
            public int read() {
                // Returns the ADC mux from the last config write in bits 24 to 27.
                return adcMux << 24;
            }

        }

    }

}
