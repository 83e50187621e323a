/*
 * Routes register reads, writes and read-modify-write updates of one REB through an Impl that the
 * factory makes at open. Open keeps the handle from newRegClient, and every later call passes that
 * handle back to the same Impl; close frees it. Each access first calls checkOpen, so a call
 * before open or after close throws REBException and never reaches an Impl. setClientFactory must
 * be called before open to take effect, which is how the simulation takes the place of the default
 * factory.
 */
package org.galvirio.ccs.drivers.reb;

/**
 * Register access to one REB through the implementation that its ClientFactory makes for the
 * hardware type.
 */
public class RegClient {

    /**
     * The calls to a REB; newRegClient gives the handle that the others take.
     */
    public interface Impl {

        /**
         * The returned handle is kept in handle and passed to every other call of the same Impl.
         */
        long newRegClient(int cobId, String hostname);

        void deleteRegClient(long chan);

        int readReg(long chan, int address) throws REBException;

        void readRegs(long chan, int address, int[] buffer, int offset, int count) throws REBException;

        void writeReg(long chan, int address, int value) throws REBException;

        void writeRegs(long chan, int address, int[] buffer, int offset, int count) throws REBException;

        /**
         * Its result goes back unchanged to update's caller; the simulated Impl returns the
         * register as it was before the merge.
         */
        int updateReg(long chan, int address, int mask, int newValue) throws REBException;

    }

    public static final int HDW_TYPE_DAQ0 = 0;

    /**
     * The default factory accepts only HDW_TYPE_DAQ0 and throws for any other type.
     */
    private ClientFactory factory = new ClientFactory();
    /**
     * Null until open succeeds and again after close; checkOpen tests only this field to decide
     * whether the client is open.
     */
    private Impl impl;
    private long handle;

    public void setClientFactory(ClientFactory factory) {
        this.factory = factory;
    }

    public void open(int hdwType, int id, String ifcName) throws REBException {
        Impl client = factory.createRegClient(hdwType);
        handle = client.newRegClient(id, ifcName);
        // Assigned last, so if the factory or newRegClient throws, impl keeps its earlier value.
        impl = client;
    }

    public void close() throws REBException {
        checkOpen();
        impl.deleteRegClient(handle);
        // handle keeps its old value, but nothing reads it until the next open replaces it.
        impl = null;
    }

    public int read(int address) throws REBException {
        checkOpen();
        return impl.readReg(handle, address);
    }

    public void read(int address, int[] values, int offset, int count) throws REBException {
        checkOpen();
        impl.readRegs(handle, address, values, offset, count);
    }

    public void write(int address, int value) throws REBException {
        checkOpen();
        impl.writeReg(handle, address, value);
    }

    public void write(int address, int[] values, int offset, int count) throws REBException {
        checkOpen();
        impl.writeRegs(handle, address, values, offset, count);
    }

    /**
     * Sets the bits of mask to those of value and keeps the others.
     */
    public int update(int address, int mask, int value) throws REBException {
        checkOpen();
        return impl.updateReg(handle, address, mask, value);
    }

    /**
     * Protected so that subclasses can guard their own calls, as BaseSet.getVersion does before
     * using the firmware word.
     */
    protected void checkOpen() throws REBException {
        if (impl == null) {
            throw new REBException("Connection not open");
        }
    }

}
