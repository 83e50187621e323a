/*
 * Binds the RegClient.Impl register-access interface to native methods in the RebDaq0 library,
 * loaded when an instance is built. newRegClient returns a long channel handle, and every read,
 * write, update and deleteRegClient call takes that handle as its first argument.
 */
package org.galvirio.ccs.drivers.reb;

public class RegClientDaq0 implements RegClient.Impl {
    
    boolean first = true;
    RegClientDaq0() {
        if ( first ) {
            // Unlike the image clients, no initSys call follows, so loading the library is the
            // only setup here.
            System.loadLibrary("RebDaq0");
            first = false;
        }
    }
    @Override
    public native long newRegClient(int cobId, String hostname);

    @Override
    public native void deleteRegClient(long chan);

    @Override
    public native int readReg(long chan, int address) throws REBException ;

    /**
     * The offset and count arguments let a slice of a larger int array be read in one call.
     */
    @Override
    public native void readRegs(long chan, int address, int[] buffer, int offset, int count) throws REBException ;

    @Override
    public native void writeReg(long chan, int address, int value) throws REBException ;

    @Override
    public native void writeRegs(long chan, int address, int[] buffer, int offset, int count) throws REBException ;

    @Override
    public native int updateReg(long chan, int address, int mask, int newValue) throws REBException ;
    
}
