/*
 * Carries out the register calls on a simulated REB. newRegClient looks up the AddressSpace for
 * the REB id through the shared HandleAndIdManager and allocates a handle for it; each later call
 * resolves that handle back to its space and runs one read or write there. Every access passes
 * through access, which turns a SimulationException into a REBException with the same message.
 */
package org.galvirio.ccs.drivers.reb.sim;

import org.galvirio.ccs.drivers.reb.REBException;
import org.galvirio.ccs.drivers.reb.RegClient;

/**
 * Reads and writes the AddressSpace of a simulated REB. A refused access comes out as a
 * REBException with the simulation's message.
 */
class RegClientSimulation implements RegClient.Impl {

    /**
     * One operation on an AddressSpace. Operations with nothing to return give 0, which access
     * hands back and the void callers drop.
     */
    private interface Access {

        int run(AddressSpace space);
    }

    private final HandleAndIdManager manager;

    RegClientSimulation(HandleAndIdManager manager) {
        this.manager = manager;
    }

    @Override
    public long newRegClient(int cobId, String hostname) {
        // The hostname is not used; the REB is chosen by its id alone.
        return manager.allocateHandle(manager.getAddressSpaceForId(cobId));
    }

    @Override
    public void deleteRegClient(long chan) {
        manager.freeHandle(chan);
    }

    @Override
    public int readReg(long chan, int address) throws REBException {
        return access(chan, space -> space.read(address));
    }

    @Override
    public void readRegs(long chan, int address, int[] buffer, int offset, int count) throws REBException {
        access(chan, space -> {
            space.readRegs(address, buffer, offset, count);
            return 0;
        });
    }

    @Override
    public void writeReg(long chan, int address, int value) throws REBException {
        access(chan, space -> {
            space.write(address, value);
            return 0;
        });
    }

    @Override
    public void writeRegs(long chan, int address, int[] buffer, int offset, int count) throws REBException {
        access(chan, space -> {
            space.writeRegs(address, buffer, offset, count);
            return 0;
        });
    }

    /**
     * Returns the value read before the masked bits were merged.
     */
    @Override
    public int updateReg(long chan, int address, int mask, int newValue) throws REBException {
        return access(chan, space -> {
            int value = space.read(address);
            // Bits set in mask come from newValue and the others from the old value: old 0b0110,
            // mask 0b0010 and newValue 0 give 0b0100.
            space.write(address, (value & ~mask) | (newValue & mask));
            return value;
        });
    }

    private int access(long chan, Access access) throws REBException {
        try {
            // The handle lookup runs inside the try, so a SimulationException thrown by the lookup
            // is converted to REBException as well.
            return access.run(manager.getAddressSpaceForHandle(chan));
        } catch (SimulationException x) {
            throw new REBException(x.getMessage());
        }
    }

}
