/*
 * Exposes connect, disconnect, read and write as console commands over one BaseSet. Connect opens
 * it for the chosen hardware type, REB id and interface, read and write then go through that open
 * client, and disconnect closes it. A command given before connect or after disconnect fails with
 * the client's "Connection not open" REBException.
 */
package org.galvirio.ccs.drivers.reb;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;

/**
 * The register test: connects to a REB and reads and writes its registers.
 */
public class TestReg {

    /**
     * Maps the console's type word to the hardware-type code that open takes; CommandShell matches
     * the word to a constant by name, ignoring case.
     */
    public enum HdwType {

        DAQ0(RegClient.HDW_TYPE_DAQ0);

        private final int value;

        HdwType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    public enum OnOff {

        ON, OFF

    }

    /**
     * Shared by every command; setClientFactory has to run before connect, because open is what
     * asks the factory for a client.
     */
    BaseSet bss = new BaseSet();

    public void setClientFactory(ClientFactory factory) {
        bss.setClientFactory(factory);
    }

    @Command(name = "connect", description = "Connect to a REB")
    public void connect(
            @Argument(name = "type", description = "Hardware type") HdwType type,
            @Argument(name = "id", description = "REB ID") int id,
            @Argument(name = "ifcname", description = "Network interface name") String ifcName) throws REBException {
        bss.open(type.getValue(), id, ifcName);
    }

    @Command(name = "disconnect", description = "Disconnect from a REB")
    public void disconnect() throws REBException {
        bss.close();
    }

    @Command(name = "read", description = "Read a register")
    public String read(@Argument(name = "address", description = "Register address") int address) throws REBException {
        // Prints address and value as eight hex digits each: address 2 holding 301 gives
        // "00000002: 0000012d".
        return String.format("%08x: %08x", address, bss.read(address));
    }

    @Command(name = "write", description = "Write a register")
    public void write(@Argument(name = "address", description = "Register address") int address,
            @Argument(name = "value", description = "Value to write") int value) throws REBException {
        bss.write(address, value);
    }

}
