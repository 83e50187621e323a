package org.galvirio.ccs.drivers.reb;

/**
 * The base registers of a REB: the firmware version, the REB id, the state and trigger registers
 * with one bit per register set (1 << rset), and the 64-bit trigger times, two words each with the
 * low word first.
 */
public class BaseSet extends RegClient {

    public static final int REG_FW_VERSION = 1;
    public static final int REG_STATE = 8;
    public static final int REG_TRIGGER = 9;
    public static final int REG_TRIG_TIME = 10;

    private int firmware;

    /**
     * Opens the client and reads the firmware word, from which the versions follow.
     */
    @Override
    public void open(int hdwType, int id, String ifcName) throws REBException {
        super.open(hdwType, id, ifcName);
        firmware = read(REG_FW_VERSION);
    }

    /**
     * Sets the trigger bit of a register set, keeping the bits that the trigger register reads back.
     */
    public void enable(int rset) throws REBException {
        update(REG_TRIGGER, 1 << rset, 1 << rset);
    }

    public void disable(int rset) throws REBException {
        update(REG_TRIGGER, 1 << rset, 0);
    }

    public boolean isEnabled(int rset) throws REBException {
        return (read(REG_STATE) & 1 << rset) != 0;
    }

    /**
     * Waits until the state bit of a register set clears.
     * @param timeout The timeout, in milliseconds.
     */
    public void waitDone(int rset, int timeout) throws REBException {
        long start = System.currentTimeMillis();
        while (isEnabled(rset)) {
            if (System.currentTimeMillis() - start > timeout) {
                throw new REBException("Timed out waiting for register set " + rset);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Polls on.
            }
        }
    }

    public long getTriggerTime(int rset) throws REBException {
        int[] words = new int[2];
        read(REG_TRIG_TIME + 2 * rset, words, 0, 2);
        return (words[0] & 0xffffffffL) | (long) words[1] << 32;
    }

    public int getVersion(int option) throws REBException {
        return getVersion(option, false);
    }

    /**
     * Gets a version index, 0 for 0.0 to 3 for 0.3, from the firmware word read at open. Option
     * 0, the sequencer, is the one part with a version: the word's low byte, so 0xb0200103 gives
     * 0.3.
     * @param quiet Whether an unknown version gives -1 instead of an exception.
     */
    public int getVersion(int option, boolean quiet) throws REBException {
        checkOpen();
        int version = firmware & 0xff;
        if (version <= 3) {
            return version;
        }
        if (quiet) {
            return -1;
        }
        throw new REBException(String.format("Unknown firmware version %08x", firmware));
    }

    public boolean isVersion(int option, int version) throws REBException {
        return getVersion(option) == version;
    }

    public void checkVersion(int option, int version) throws REBException {
        if (!isVersion(option, version)) {
            throw new REBException("Sequencer version 0." + version + " required");
        }
    }

    public void checkVersion(int option, int minVersion, int maxVersion) throws REBException {
        int version = getVersion(option);
        if (version < minVersion || version > maxVersion) {
            throw new REBException("Sequencer version 0." + minVersion + " to 0." + maxVersion + " required");
        }
    }

    public void checkNotVersion(int option, int version) throws REBException {
        if (isVersion(option, version)) {
            throw new REBException("Sequencer version other than 0." + version + " required");
        }
    }

}
