/*
 * Hands out numeric handles for simulated address spaces and caches one simulation per board id,
 * created through the factory on first request. The handle and id tables are static, so every
 * instance shares them. A handle is the lowest free index, reused after freeHandle, and an unknown
 * handle maps to null.
 */
package org.galvirio.ccs.drivers.reb.sim;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class HandleAndIdManager {

    /**
     * Bit i set means handle i is taken; this set's monitor also guards the handle-map updates, so
     * allocation and release change both together.
     */
    private static final BitSet HANDLES_IN_USE = new BitSet();
    private static final Map<Integer, AddressSpace> ID_TO_REGISTER_SET;
    private static final Map<Long, AddressSpace> HANDLE_TO_REGISTER_SET;
    private final ClientFactorySimulation factory;
    private int rebType;
    private static int[] registers;

    static {
        HANDLES_IN_USE.set(0); // handle zero is never allocated
        ID_TO_REGISTER_SET = new HashMap<>();
        HANDLE_TO_REGISTER_SET = Collections.synchronizedMap(new HashMap<>());
    }

    HandleAndIdManager(ClientFactorySimulation fact) {
        factory = fact;
    }

    public void setRegisterList(int rebType, int[] regs) {
        this.rebType = rebType;
        registers = regs;
    }

    public int getRebType() {
        return rebType;
    }

    public int[] getRegisters() {
        return registers;
    }

    /**
     * Lookup, creation and insertion all run under the map's lock, so concurrent requests for one
     * id get a single simulation.
     */
    AddressSpace getAddressSpaceForId(int id) {
        synchronized (ID_TO_REGISTER_SET) {
            AddressSpace rs = ID_TO_REGISTER_SET.get(id);
            if (rs == null) {
                rs = factory.createREBSimulation(id);
                ID_TO_REGISTER_SET.put(id, rs);
            }
            return rs;
        }
    }

    AddressSpace getAddressSpaceForHandle(long handle) {
        synchronized (HANDLE_TO_REGISTER_SET) {
            return HANDLE_TO_REGISTER_SET.get(handle);
        }
    }

    long allocateHandle(AddressSpace rs) {
        long handle;
        synchronized (HANDLES_IN_USE) {
            handle = HANDLES_IN_USE.nextClearBit(0);
            HANDLES_IN_USE.set((int) handle);
            HANDLE_TO_REGISTER_SET.put(handle, rs);
        }
        return handle;
    }

    void freeHandle(long handle) {
        synchronized (HANDLES_IN_USE) {
            HANDLES_IN_USE.clear((int) handle);
            HANDLE_TO_REGISTER_SET.remove(handle);
        }
    }

}
