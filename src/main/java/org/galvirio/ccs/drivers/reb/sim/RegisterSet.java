/*
 * Defines the contract for a block of simulated registers with a base address and a length, plus
 * reusable bases. Register serves exactly one address through value-only read and write;
 * SimpleRegisterSet checks a range and passes a zero-based offset, and SimpleLongRegisterSet
 * splits each long into two 32-bit words on top of it. The array-backed, constant, read-only and
 * write-only variants build on these, and the last two throw SimulationException on the forbidden
 * access.
 */
package org.galvirio.ccs.drivers.reb.sim;

public interface RegisterSet {

    int baseAddress();

    int length();

    void write(int address, int value);

    int read(int address);

    /**
     * One long spread over two addresses, low word at the base; a write to either half fails
     * because writeSimple ends in writeLong.
     */
    abstract class ReadOnlyLongRegister extends SimpleLongRegisterSet {

        ReadOnlyLongRegister(int address) {
            super(address, 1);
        }

        @Override
        long readLong(int index) {
            return read();
        }

        @Override
        void writeLong(int index, long longValue) {
            throw new SimulationException("Attempt to write to read-only register");
        }

        public abstract long read();

    }

    class ArrayRegisterSet extends SimpleRegisterSet {

        /**
         * Keeps the caller's array itself, so register writes and direct changes to the array are
         * seen by both sides.
         */
        private final int[] data;

        ArrayRegisterSet(int address, int[] data) {
            super(address, data.length);
            this.data = data;
        }

        @Override
        int readSimple(int address) {
            return data[address];
        }

        @Override
        void writeSimple(int address, int value) {
            data[address] = value;
        }

    }

    class ConstantRegister extends ReadOnlyRegister {

        private final int value;

        public ConstantRegister(int address, int value) {
            super(address);
            this.value = value;
        }

        @Override
        public int read() {
            return value;
        }

    }

    abstract class WriteOnlyRegister extends Register {

        WriteOnlyRegister(int baseAddress) {
            super(baseAddress);
        }

        @Override
        public int read() {
            throw new SimulationException("Attempt to read from write-only register");
        }

    }

    abstract class ReadOnlyRegister extends Register {

        ReadOnlyRegister(int baseAddress) {
            super(baseAddress);
        }

        @Override
        public void write(int value) {
            throw new SimulationException("Attempt to write to read-only register");
        }

    }

    abstract class Register implements RegisterSet {

        private final int baseAddress;

        Register(int baseAddress) {
            this.baseAddress = baseAddress;
        }

        @Override
        public int read(int address) {
            checkAddress(address);
            return read();
        }

        @Override
        public void write(int address, int value) {
            checkAddress(address);
            write(value);
        }

        @Override
        public int length() {
            return 1;
        }

        @Override
        public int baseAddress() {
            return baseAddress;
        }

        public abstract void write(int value);

        public abstract int read();

        /**
         * Accepts only the exact base address, matching a length of 1.
         */
        private void checkAddress(int address) {
            if (address != baseAddress) {
                throw new SimulationException("Invalid address 0x%08x", address);
            }
        }

    }

    class LongArrayRegisterSet extends SimpleLongRegisterSet {

        /**
         * Keeps the given array by reference; REB3Simulation relies on this to expose its live
         * trigger times.
         */
        private final long[] data;

        LongArrayRegisterSet(int address, long[] data) {
            super(address, data.length);
            this.data = data;
        }

        @Override
        long readLong(int index) {
            return data[index];
        }

        @Override
        void writeLong(int index, long value) {
            data[index] = value;
        }

    }

    abstract class SimpleRegisterSet implements RegisterSet {

        private final int baseAddress;
        private final int length;

        SimpleRegisterSet(int address, int length) {
            baseAddress = address;
            this.length = length;
        }

        @Override
        public int read(int address) {
            return readSimple(checkAddress(address));
        }

        @Override
        public void write(int address, int value) {
            writeSimple(checkAddress(address), value);
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public int baseAddress() {
            return baseAddress;
        }

        /**
         * Accepts addresses from base to base + length - 1 and returns the offset from base, e.g.
         * base 10 and length 64 maps 13 to 3 and rejects 74.
         */
        private int checkAddress(int address) {
            if ((address < baseAddress) | (address >= baseAddress + length)) {
                throw new SimulationException("Invalid address 0x%08x", address);
            }
            return address - baseAddress;
        }

        abstract int readSimple(int address);

        abstract void writeSimple(int address, int value);

    }

    abstract class SimpleLongRegisterSet extends SimpleRegisterSet {

        private static final long HIGH32BITS = ~0xFFFFFFFFl;
        private static final long LOW32BITS = 0xFFFFFFFFl;

        SimpleLongRegisterSet(int address, int length) {
            // Each long takes two consecutive addresses, so a set of n longs spans 2n addresses.
            super(address, 2 * length);
        }

        abstract long readLong(int address);

        abstract void writeLong(int address, long value);

        @Override
        int readSimple(int address) {
            // Offset 3 reads long 1 and, being odd, returns its upper 32 bits; shifting by 32 and
            // casting to int keeps exactly those bits.
            long data = readLong(address / 2);
            if (address % 2 == 0) {
                return (int) (data & LOW32BITS);
            } else {
                return (int) (data >> 32);
            }
        }

        @Override
        void writeSimple(int address, int value) {
            // Read-modify-write keeps the other half intact. The int is masked after being widened
            // because widening copies its sign into the upper half; e.g. writing 0xFFFFFFFF to
            // offset 0 of 0x1_00000000 gives 0x1_FFFFFFFF.
            long longValue = readLong(address / 2);
            if (address % 2 == 0) {
                longValue &= HIGH32BITS;
                longValue |= value & LOW32BITS;
            } else {
                longValue &= LOW32BITS;
                longValue |= ((long) value) << 32;
            }
            writeLong(address / 2, longValue);
        }

    }

}
