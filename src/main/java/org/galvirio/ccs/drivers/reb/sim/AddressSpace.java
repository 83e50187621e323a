/*
 * Maps integer addresses onto register sets kept in base-address order and routes single reads and
 * writes, block transfers, hex dumps and hex loads through that lookup. Sets are added first; each
 * access then finds the set covering the address, and that set checks and serves it. An address
 * covered by no set raises a SimulationException.
 */
package org.galvirio.ccs.drivers.reb.sim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class AddressSpace {

    /**
     * Sets are ordered by base address alone, so TreeSet.add ignores a set whose base equals one
     * already present; the ordering also lets lookups stop early.
     */
    private final Set<RegisterSet> addressSpace = new TreeSet<>((o1, o2) -> o1.baseAddress() - o2.baseAddress());

    void add(RegisterSet rs) {
        addressSpace.add(rs);
    }

    /**
     * Walks the sets in ascending order and skips those ending at or before the address; the first
     * remaining set is returned if it starts at or below the address, otherwise the address is in
     * a gap. E.g. with sets at 4 (length 2) and 6, address 5 maps to the first.
     */
    private RegisterSet mapAddress(int address) {
        for (RegisterSet rs : addressSpace) {
            if (rs.baseAddress() + rs.length() <= address) {
                continue;
            }
            if (rs.baseAddress() <= address) {
                return rs;
            } else {
                break;
            }
        }
        throw new SimulationException("Address 0x%08x not found in address space", address);
    }

    /**
     * Each word is mapped on its own, so a block may span several sets; a failure partway leaves
     * the earlier words already transferred.
     */
    void readRegs(int address, int[] values, int offset, int count) {
        for (int i = 0; i < count; i++) {
            values[i + offset] = read(address + i);
        }
    }

    void writeRegs(int address, int[] values, int offset, int count) {
        for (int i = 0; i < count; i++) {
            write(address + i, values[i + offset]);
        }
    }

    public int read(int address) {
        RegisterSet rs = mapAddress(address);
        return rs.read(address);
    }

    public void write(int address, int value) {
        RegisterSet rs = mapAddress(address);
        rs.write(address, value);
    }

    public void hexDump(PrintStream pw, int start, int end) {
        for (RegisterSet rs : addressSpace) {
            if (rs.baseAddress() > end) {
                break;
            }
            if (rs.baseAddress() + rs.length() > start) {
                int[] buffer = new int[8];
                // Rows of eight start at the later of start and the set's base; reads go through
                // read(), so a row may reach into the next set, unreadable words show as 0, and
                // only rows with a nonzero readable word print.
                for (int row = Math.max(start, rs.baseAddress()); row < rs.baseAddress() + rs.length(); row += buffer.length) {
                    boolean allZero = true;
                    Arrays.fill(buffer, 0);
                    for (int address = row; address < end && address - row < buffer.length; address++) {
                        try {
                            int value = read(address);
                            allZero &= value == 0;
                            buffer[address - row] = value;
                        } catch (SimulationException x) {
                            buffer[address - row] = 0;
                        }
                    }
                    if (!allZero) {
                        pw.printf("%08x: ", row);
                        for (int value : buffer) {
                            pw.printf("%08x ", value);
                        }
                        pw.println();
                    }
                }
            }
        }
    }

    public void hexLoad(Reader reader) throws IOException {
        try (BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader)) {
            in.lines().forEach(line -> {
                // The optional colon matches the dump's line format: "0000000a: 00000001 00000002"
                // writes 1 to 10 and 2 to 11, and parseUnsignedInt accepts words of 80000000 and
                // above.
                String[] tokens = line.split(":?\\s+");
                if (tokens.length < 2) {
                    throw new SimulationException("Bad syntax for hex file at line\n\t" + line);
                }
                int address = Integer.parseInt(tokens[0], 16);
                for (int i = 1; i < tokens.length; i++) {
                    write(address++, Integer.parseUnsignedInt(tokens[i], 16));
                }
            });
        }
    }
}
