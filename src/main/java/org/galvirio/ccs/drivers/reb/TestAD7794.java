/*
 * Drives an AD7794/AD7795-style ADC through three REB bus words: a command word, a reply word and
 * a reset word, all reached via the BaseSet held in bss. Each @Command method turns an enum name
 * or on/off choice into a numeric field code and calls a public helper. The helper calls
 * readRegister, writeRegister or updateRegister, and those go through read and write, which add
 * optional debug tracing and the configured delays to every bus access. connect must run before
 * any register access, because it opens bss. The lookup maps built in the static blocks turn codes
 * read back from the chip into names for display.
 */
package org.galvirio.ccs.drivers.reb;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;

/**
 * Per-instance state is the REB id, the bus handle, the debug flag and the two delays; all
 * register helpers share the same bss.
 */
public class TestAD7794 {

    /**
     * Each value is the code written to the 4-bit channel field of the configuration register, and
     * the same code appears in the low 3 bits of the status register.
     */
    public enum ChanNames {

        AIN1(0),
        AIN2(1),
        AIN3(2),
        AIN4(3),
        AIN5(4),
        AIN6(5),
        TEMP(6),
        VDD(7);

        private final int value;

        ChanNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    /**
     * Maps each channel code to its lowercase enum name for display; a code with no entry, such as
     * 8-15 from the 4-bit config field, gives null, which String.format prints as "null".
     */
    private static final Map<Integer, String> chanValues = new HashMap<>();

    static {
        for (ChanNames en : ChanNames.values()) {
            chanValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Codes match the MODE_* constants and fill the 3-bit mode field, so every value read back
     * (0-7) has a name.
     */
    public enum CnvModeNames {

        CONTINUOUS(0),
        SINGLE(1),
        IDLE(2),
        POWERDOWN(3),
        INTOFFCAL(4),
        INTGAINCAL(5),
        EXTOFFCAL(6),
        EXTGAINCAL(7);

        private final int value;

        CnvModeNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    private static final Map<Integer, String> cnvModeValues = new HashMap<>();

    static {
        for (CnvModeNames en : CnvModeNames.values()) {
            cnvModeValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Codes 1-15 match FRS_RATE_*; showRate prints the name without its leading r as the rate in
     * Hz, and code 0 has no entry.
     */
    public enum RateNames {

        R470(1),
        R242(2),
        R123(3),
        R62(4),
        R50(5),
        R39(6),
        R33(7),
        R19(8),
        R17(9),
        R16(10),
        R12(11),
        R10(12),
        R8(13),
        R6(14),
        R4(15);

        private final int value;

        RateNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    private static final Map<Integer, String> rateValues = new HashMap<>();

    static {
        for (RateNames en : RateNames.values()) {
            rateValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Codes fill the 2-bit clock field, and all four possible values are named.
     */
    public enum ClockNames {

        INTERNAL(0),
        INTAVAIL(1),
        EXTERNAL(2),
        EXTHALF(3);

        private final int value;

        ClockNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    private static final Map<Integer, String> clockValues = new HashMap<>();

    static {
        for (ClockNames en : ClockNames.values()) {
            clockValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Codes fill the 3-bit gain field; every code 0-7 has an entry, which showGain relies on when
     * it calls substring on the looked-up name.
     */
    public enum GainNames {

        X1(0),
        X2(1),
        X4(2),
        X8(3),
        X16(4),
        X32(5),
        X64(6),
        X128(7);

        private final int value;

        GainNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    private static final Map<Integer, String> gainValues = new HashMap<>();

    static {
        for (GainNames en : GainNames.values()) {
            gainValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Codes fill the 2-bit reference-select field, but only 0-2 are named, so a read-back of 3
     * displays as null.
     */
    public enum RefsNames {

        EXT1(0),
        EXT2(1),
        INTERNAL(2);

        private final int value;

        RefsNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    private static final Map<Integer, String> refsValues = new HashMap<>();

    static {
        for (RefsNames en : RefsNames.values()) {
            refsValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Codes match the CAL_* constants, the type values that calibrate accepts.
     */
    public enum CalibNames {

        INTOFF(0),
        INTGAIN(1),
        EXTOFF(2),
        EXTGAIN(3);

        private final int value;

        CalibNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

    }

    private static final Map<Integer, String> calibValues = new HashMap<>();

    static {
        for (CalibNames en : CalibNames.values()) {
            calibValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Bit flags rather than sequential codes, so getOption can OR any combination; the values
     * equal OPTN_CONFIG, OPTN_SINGLE and OPTN_IMMED.
     */
    public enum OptionNames {

        CONFIG(1),
        SINGLE(2),
        IMMED(4);

        private final int value;

        OptionNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Holds the REB id passed to connect, and -1 after disconnect.
     */
    int rebId = -1;
    /**
     * Carries every register read and write; connect opens it and disconnect closes it.
     */
    BaseSet bss = new BaseSet();

    public void setClientFactory(ClientFactory factory) {
        bss.setClientFactory(factory);
    }

    @Command(name = "connect", description = "Connect to a REB")
    public void connect(
            @Argument(name = "type", description = "Hardware type") TestReg.HdwType type,
            @Argument(name = "id", description = "REB ID") int id,
            @Argument(name = "ifcname", description = "Network interface name") String ifcName) throws REBException {
        // The id is stored before open, so it stays set even if open throws.
        rebId = id;
        bss.open(type.getValue(), rebId, ifcName);
    }

    @Command(name = "disconnect", description = "Disconnect from a REB")
    public void disconnect() throws REBException {
        bss.close();
        rebId = -1;
    }

    @Command(name = "initialize", description = "Initialize the chip")
    public void initialize() throws REBException {
        // Reset is written first, so the standard mode, configuration and IO values are the last
        // writes applied.
        reset();
        setupStandard();
    }

    @Command(name = "showstatus", description = "Show the status register")
    public String showStatReg() throws REBException {
        int status = getStatus();
        // A set ready bit prints "not ready", a set error bit prints "error", and a clear NOXREF
        // bit prints "extref"; the 3-bit channel field always gives 0-7, so the name lookup never
        // returns null here.
        return String.format("Status: %sready, %serror, %sextref, %s, chan = %s",
                (status & STS_READY) == 0 ? "" : "not ",
                (status & STS_ERROR) != 0 ? "" : "no ",
                (status & STS_NOXREF) == 0 ? "" : "no ",
                (status & STS_AD7794) != 0 ? "AD7794" : "AD7795",
                chanValues.get(status & STS_CHANNEL_M));
    }

    @Command(name = "setchannel", description = "Set the channel")
    public void setChan(
            @Argument(name = "chan", description = "Channel name") ChanNames chan) throws REBException {
        setChannel(chan.getValue());
    }

    @Command(name = "showchannel", description = "Show the channel")
    public String showChan() throws REBException {
        // The config channel field is 4 bits wide, so codes 8-15 can be read back and then show as
        // null.
        int chan = getChannel();
        return String.format("Channel = %s (%s)", chan, chanValues.get(chan));
    }

    @Command(name = "setconversion", description = "Set the conversion mode")
    public void setConv(
            @Argument(name = "mode", description = "Conversion mode") CnvModeNames mode) throws REBException {
        setConvMode(mode.getValue());
    }

    @Command(name = "showconversion", description = "Show the conversion mode")
    public String showConv() throws REBException {
        int mode = getConvMode();
        return String.format("Conversion mode = %s (%s)", mode, cnvModeValues.get(mode));
    }

    @Command(name = "setrate", description = "Set the conversion rate")
    public void setRate(
            @Argument(name = "rate", description = "Conversion rate") RateNames rate) throws REBException {
        setConvRate(rate.getValue());
    }

    @Command(name = "showrate", description = "Show the conversion rate")
    public String showRate() throws REBException {
        int rate = getConvRate();
        String name = rateValues.get(rate);
        // For code 4 the name r62 becomes "62 Hz"; an unnamed code such as 0 leaves name null, and
        // the null check avoids calling substring on it.
        return String.format("Conversion rate = %s (%s)", rate, name == null ? null : name.substring(1) + " Hz");
    }

    @Command(name = "setclock", description = "Set the clock source")
    public void setClock(
            @Argument(name = "clock", description = "Clock source") ClockNames clock) throws REBException {
        setClockSource(clock.getValue());
    }

    @Command(name = "showclock", description = "Show the clock source")
    public String showClock() throws REBException {
        int clock = getClockSource();
        return String.format("Clock source = %s (%s)", clock, clockValues.get(clock));
    }

    @Command(name = "setgain", description = "Set the gain")
    public void setGain(
            @Argument(name = "gain", description = "The gain name") GainNames gain) throws REBException {
        // Calls the int overload: the argument is a primitive, so the GainNames overload is not
        // chosen.
        setGain(gain.getValue());
    }

    @Command(name = "showgain", description = "Show the gain")
    public String showGain() throws REBException {
        int gain = getGain();
        // For code 7 the name x128 loses its x and the text reads "(128x)".
        return String.format("ADC gain = %s (%sx)", gain, gainValues.get(gain).substring(1));
    }

    @Command(name = "setreference", description = "Set the reference source")
    public void setReference(
            @Argument(name = "source", description = "Reference source") RefsNames source) throws REBException {
        setRefSelect(source.getValue());
    }

    @Command(name = "showreference", description = "Show the reference source")
    public String showRefsel() throws REBException {
        int refs = getRefSelect();
        return String.format("Reference source = %s (%s)", refs, refsValues.get(refs));
    }

    @Command(name = "setrefdet", description = "Set reference detection")
    public void setRefdet(
            @Argument(name = "state", description = "State to set") TestReg.OnOff det) throws REBException {
        // Only ON enables; OFF clears the bit through the same read-modify-write.
        setRefDetect(det == TestReg.OnOff.ON);
    }

    @Command(name = "showrefdet", description = "Show reference detection state")
    public String showRefdet() throws REBException {
        return String.format("Reference detection is %s", onOff(isRefDetect()));
    }

    @Command(name = "setbuffered", description = "Set buffered mode state")
    public void setBuff(
            @Argument(name = "state", description = "State to set") TestReg.OnOff on) throws REBException {
        setBuffered(on == TestReg.OnOff.ON);
    }

    @Command(name = "showbuffered", description = "Show buffered mode state")
    public String showBuff() throws REBException {
        return String.format("Buffered mode is %s", onOff(isBuffered()));
    }

    @Command(name = "setunipolar", description = "Set unipolar state")
    public void setUnipol(
            @Argument(name = "state", description = "State to set") TestReg.OnOff on) throws REBException {
        setUnipolar(on == TestReg.OnOff.ON);
    }

    @Command(name = "showunipolar", description = "Shoe unipolar state")
    public String showUnipol() throws REBException {
        return String.format("Unipolar mode is %s", onOff(isUnipolar()));
    }

    @Command(name = "setswitch", description = "Set the power switch")
    public void setSwitch(
            @Argument(name = "state", description = "Switch state") TestReg.OnOff on) throws REBException {
        setPowerSwitch(on == TestReg.OnOff.ON);
    }

    @Command(name = "showswitch", description = "Show the power switch")
    public String showSwitch() throws REBException {
        return String.format("Power switch is %s", onOff(isPowerSwitch()));
    }

    @Command(name = "readadc", description = "Read an ADC")
    public String readAdc(
            @Argument(name = "chan", description = "Channel number") int chan,
            @Argument(name = "count", description = "Sample count") int count,
            @Argument(name = "optns", description = "Option names") OptionNames... optns) throws REBException {
        // With no options the mask is 0, so each sample only selects the channel, waits for ready
        // and reads the data register.
        int option = getOption(optns);
        double sum = 0.0, sumsq = 0.0;
        // Each sample is a separate readAdc call, so the channel write, any mode write and the
        // ready wait repeat for every sample; a count of 0 makes showStats print NaN.
        for (int j = 0; j < count; j++) {
            double value = readAdc(chan, option);
            sum += value;
            sumsq += value * value;
        }
        // chanValues has no entry for a channel outside 0-7, so the label then reads "Raw null".
        return showStats("Raw " + chanValues.get(chan), count, sum, sumsq);
    }

    @Command(name = "readtemp", description = "Read the chip temperature")
    public String readTemp(
            @Argument(name = "count", description = "Sample count") int count,
            @Argument(name = "optns", description = "Option names") OptionNames... optns) throws REBException {
        int option = getOption(optns);
        double sum = 0.0, sumsq = 0.0;
        for (int j = 0; j < count; j++) {
            // Values are already in degrees, converted by readTemperature from the raw code.
            double value = readTemperature(option);
            sum += value;
            sumsq += value * value;
        }
        return showStats("Temperature", count, sum, sumsq);
    }

    @Command(name = "readvdd", description = "Read the chip VDD")
    public String readVdd(
            @Argument(name = "count", description = "Sample count") int count,
            @Argument(name = "optns", description = "Option names") OptionNames... optns) throws REBException {
        int option = getOption(optns);
        double sum = 0.0, sumsq = 0.0;
        for (int j = 0; j < count; j++) {
            // Values are already in volts, converted by readVdd from the raw code.
            double value = readVdd(option);
            sum += value;
            sumsq += value * value;
        }
        return showStats("Voltage", count, sum, sumsq);
    }

    @Command(name = "calibrate", description = "Perform a calibration")
    public String calib(
            @Argument(name = "chan", description = "Channel number") int chan,
            @Argument(name = "type", description = "Calibration type") int type) throws REBException {
        int value = calibrate(chan, type);
        // Only bit 0 of type chooses the label, matching the register that calibrate reads: odd
        // types report the scale value and even types the offset.
        return String.format("New %s value = %s", (type & 1) == 0 ? "offset" : "scale", value);
    }

    @Command(name = "showcalib", description = "Show calibration values")
    public String showCalib(
            @Argument(name = "chan", description = "Channel number") int chan) throws REBException {
        // Index 0 holds the offset register and index 1 the scale register, both read after chan
        // has been selected.
        int[] value = getCalibration(chan);
        return String.format("Offset = %s, scale = %s", value[0], value[1]);
    }

    @Command(name = "showregs", description = "Show all register values")
    public String showRegs() throws REBException {
        StringBuilder st = new StringBuilder();
        int[] regSize = getRegSizes();
        for (int j = 0; j < 8; j++) {
            int value = readRegister(j);
            // size counts hex digits, two per byte, so the zero-padded width is 2, 4 or 6.
            int size = 2 * regSize[j];
            // The %% escapes survive this first format; for register 1, whose size is 4, the
            // pattern becomes "%d (%s): %s%04x  %s".
            String fmt = String.format("%%d (%%s): %%s%%0%sx  %%s", size);
            if (j > 0) {
                st.append('\n');
            }
            // The leading pad is six spaces minus the digit count, so every value ends in the same
            // column; regDesc0 labels the bits of the register's top byte.
            st.append(String.format(fmt, j, regName[j], "      ".substring(size), value, regDesc0[j]));
            // Only the two 16-bit registers, mode and config, have a second byte layout, which is
            // printed on its own indented line.
            if (!regDesc1[j].isEmpty()) {
                st.append(String.format("\n                  %s", regDesc1[j]));
            }
        }
        return st.toString();
    }

    @Command(name = "readregister", description = "Read a register")
    public String readReg(
            @Argument(name = "regnum", description = "Register number") int regnum) throws REBException {
        // Masking keeps regnum within 0-7, so it indexes the size table safely; for example 9
        // reads register 1.
        regnum &= 0x07;
        String fmt = String.format("Register %%s: %%0%sx", 2 * getRegSizes()[regnum]);
        return String.format(fmt, regnum, readRegister(regnum));
    }

    @Command(name = "writeregister", description = "Write a register")
    public void writeReg(@Argument(name = "regnum", description = "Register number") int regnum,
            @Argument(name = "value", description = "Value to write") int value) throws REBException {
        // writeRegister masks regnum the same way, so 9 also writes register 1.
        writeRegister(regnum, value);
    }

    @Command(name = "setdelay", description = "Set read and write delays")
    public void setDelays(@Argument(name = "rdelay", description = "Read delay (ms)") int rDelay,
            @Argument(name = "wdelay", description = "Write delay (ms)") int wDelay) throws REBException {
        setDelay(rDelay, wDelay);
    }

    @Command(name = "setdebug", description = "Set debug state on or off")
    public void setDebug(@Argument(name = "state", description = "Debug state") TestReg.OnOff state) throws REBException {
        setDebug(state == TestReg.OnOff.ON);
    }

    /**
     * ORs the chosen flags; duplicates change nothing, and an empty list gives 0.
     */
    private int getOption(OptionNames[] optns) {
        int option = 0;
        for (OptionNames optn : optns) {
            option |= optn.getValue();
        }
        return option;
    }

    /**
     * Gives the population mean and sigma from running sums; for samples 2 and 4, sum is 6 and
     * sumsq is 20, so the mean is 3, sigsq is 10 - 9 = 1 and sigma is 1.
     */
    private static String showStats(String name, int count, double sum, double sumsq) {
        double mean = sum / count;
        double sigsq = sumsq / count - mean * mean;
        // Rounding can push sigsq slightly below zero, and this guard avoids taking the square
        // root of a negative; a count of 0 still gives NaN for both values, because NaN <= 0.0 is
        // false.
        double sigma = sigsq <= 0.0 ? 0.0 : Math.sqrt(sigsq);
        return String.format("%s: mean = %.7g, sigma = %.7g", name, mean, sigma);
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    // Registers.
    public static final int REG_RTD_COMMAND = 0x700000;
    /**
     * REPLY and RESET sit one and two words above the command address; every ADC register transfer
     * goes through these three bus words.
     */
    public static final int REG_RTD_REPLY = REG_RTD_COMMAND + 1;
    public static final int REG_RTD_RESET = REG_RTD_COMMAND + 2;

    /**
     * In a command word, bit 19 asks for a read, bits 16-18 carry the register number and the low
     * 16 bits carry data to write.
     */
    public static final int CMND_READ = 1 << 19;

    /**
     * Four-character labels indexed by register number, padded so the showRegs columns line up.
     */
    private static final String[] regName = {
        "STAT", "MODE", "CONF", "DATA", " ID ", " IO ", "OFFS", "FSCL"
    };
    /**
     * Bit labels for each register's most significant byte, used by showRegs; the empty entries
     * print nothing after the value.
     */
    private static final String[] regDesc0 = {
        "| ~RDY |  ERR |NOXREF|  --  | 7794 | CHAN2| CHAN1| CHAN0|",
        "| MOD2 | MOD1 | MOD0 |  PSW |  --  |  --  |AMPCOM|  --  |",
        "|VBIAS1|VBIAS0|BRNOUT|UNIPOL| BOOST| GAIN2| GAIN1| GAIN0|",
        "",
        "",
        "|  --  |DIOENA|IODAT2|IODAT1|CSDIR1|CSDIR0|CSENA1|CSENA0|",
        "",
        ""
    };
    /**
     * Bit labels for the low byte, present only for the 16-bit mode and config registers.
     */
    private static final String[] regDesc1 = {
        "",
        "| CLK1 | CLK0 |  --  |CHPDIS| FRS3 | FRS2 | FRS1 | FRS0 |",
        "|RFSEL1|RFSEL0|REFDET|BUFFRD| CHAN3| CHAN2| CHAN1| CHAN0|",
        "",
        "",
        "",
        "",
        ""
    };

    public static final int NUM_RTD_TEMPS = 4;

    // Constants.
    public static final int STATUS_REG = 0;
    /**
     * Register numbers 0-7 index REG_SIZE, regName and both description tables.
     */
    public static final int MODE_REG = 1;
    public static final int CONFIG_REG = 2;
    public static final int DATA_REG = 3;
    public static final int ID_REG = 4;
    public static final int IO_REG = 5;
    public static final int OFFSET_REG = 6;
    public static final int SCALE_REG = 7;

    public static final int COM_READ = 1 << 6;
    public static final int COM_ADDRESS_M = 7 << 3;
    public static final int COM_ADDRESS_V = 3;
    public static final int COM_CONT_READ = 1 << 2;

    /**
     * The status bits: STS_READY is the active-low ready flag and is clear when a result is
     * waiting, and STS_CHANNEL_M covers the low 3 bits.
     */
    public static final int STS_READY = 1 << 7;
    public static final int STS_ERROR = 1 << 6;
    public static final int STS_NOXREF = 1 << 5;
    public static final int STS_AD7794 = 1 << 3;
    public static final int STS_CHANNEL_M = 7;
    public static final int STS_CHANNEL_V = 0;

    public static final int MOD_MODE_M = 7 << 13;
    /**
     * Mode register fields sit at their own bit positions in the 16-bit value: mode in bits 13-15,
     * clock in bits 6-7 and rate in bits 0-3.
     */
    public static final int MOD_MODE_V = 13;

    public static final int MODE_CONT = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_IDLE = 2;
    public static final int MODE_PWR_DOWN = 3;
    public static final int MODE_INT_Z_CAL = 4;
    public static final int MODE_INT_F_CAL = 5;
    public static final int MODE_SYS_Z_CAL = 6;
    public static final int MODE_SYS_F_CAL = 7;

    public static final int MOD_PSW = 1 << 12;
    public static final int MOD_AMP_CM = 1 << 9;
    public static final int MOD_CLOCK_M = 3 << 6;
    public static final int MOD_CLOCK_V = 6;

    public static final int CLOCK_INT = 0;
    public static final int CLOCK_INT_AVL = 1;
    public static final int CLOCK_EXT = 2;
    public static final int CLOCK_EXT_HALF = 3;

    public static final int MOD_CHOP_DIS = 1 << 4;
    public static final int MOD_FRS_M = 0xf;
    public static final int MOD_FRS_V = 0;
    public static final int FRS_RATE_470 = 1;
    public static final int FRS_RATE_242 = 2;
    public static final int FRS_RATE_123 = 3;
    public static final int FRS_RATE_62 = 4;
    public static final int FRS_RATE_50 = 5;
    public static final int FRS_RATE_39 = 6;
    public static final int FRS_RATE_33 = 7;
    public static final int FRS_RATE_19 = 8;
    public static final int FRS_RATE_17 = 9;
    public static final int FRS_RATE_16 = 10;
    public static final int FRS_RATE_12 = 11;
    public static final int FRS_RATE_10 = 12;
    public static final int FRS_RATE_8 = 13;
    public static final int FRS_RATE_6 = 14;
    public static final int FRS_RATE_4 = 15;

    /**
     * Only the rate field is set (code 10), which leaves mode 0 (continuous) and clock code 0.
     */
    public static final int MOD_STANDARD = FRS_RATE_16;

    public static final int CFG_VBIAS_M = 3 << 14;
    public static final int CFG_VBIAS_V = 14;

    public static final int VBIAS_OFF = 0;
    public static final int VBIAS_AIN1 = 1;
    public static final int VBIAS_AIN2 = 2;
    public static final int VBIAS_AIN3 = 3;

    public static final int CFG_BURNOUT = 1 << 13;
    public static final int CFG_UNIPOLAR = 1 << 12;
    public static final int CFG_BOOST = 1 << 11;
    public static final int CFG_GAIN_M = 7 << 8;
    public static final int CFG_GAIN_V = 8;

    public static final int GAIN_1 = 0;
    public static final int GAIN_2 = 1;
    public static final int GAIN_4 = 2;
    public static final int GAIN_8 = 3;
    public static final int GAIN_16 = 4;
    public static final int GAIN_32 = 5;
    public static final int GAIN_64 = 6;
    public static final int GAIN_128 = 7;

    public static final int RANGE_2500 = 0;
    public static final int RANGE_1250 = 1;
    public static final int RANGE_625 = 2;
    public static final int RANGE_312 = 3;
    public static final int RANGE_156 = 4;
    public static final int RANGE_78 = 5;
    public static final int RANGE_39 = 6;
    public static final int RANGE_19 = 7;

    public static final int CFG_REFSEL_M = 3 << 6;
    public static final int CFG_REFSEL_V = 6;
    public static final int REFSEL_EXT1 = 0;
    public static final int REFSEL_EXT2 = 1;
    public static final int REFSEL_INT = 2;

    public static final int CFG_REF_DETECT = 1 << 5;
    public static final int CFG_BUFFERED = 1 << 4;
    public static final int CFG_CHANNEL_M = 0xf;
    public static final int CFG_CHANNEL_V = 0;

    public static final int CHAN_AIN1 = 0;
    public static final int CHAN_AIN2 = 1;
    public static final int CHAN_AIN3 = 2;
    public static final int CHAN_AIN4 = 3;
    public static final int CHAN_AIN5 = 4;
    public static final int CHAN_AIN6 = 5;
    public static final int CHAN_TEMP = 6;
    public static final int CHAN_VDD = 7;
    public static final int CHAN_AIN1A = 8;

    /**
     * Works out to 0x710: channel 0, gain code 7 (0x700), buffered (0x10) and reference code 0.
     */
    public static final int CFG_STANDARD = CHAN_AIN1 | GAIN_128 << CFG_GAIN_V | CFG_BUFFERED
            | REFSEL_EXT1 << CFG_REFSEL_V;

    public static final int IO_DIOENA = 1 << 6;
    /**
     * IO register layout: the DIO enable and two data bits are at 6, 5 and 4, the current-source
     * direction at 2-3 and the enable at 0-1.
     */
    public static final int IO_IO2DAT = 1 << 5;
    public static final int IO_IO1DAT = 1 << 4;
    public static final int IO_IEXCDIR_M = 3 << 2;
    public static final int IO_IEXCDIR_V = 2;

    public static final int IEXCDIR_12 = 0;
    public static final int IEXCDIR_21 = 1;
    public static final int IEXCDIR_11 = 2;
    public static final int IEXCDIR_22 = 3;

    public static final int IO_IEXCENA_M = 3;
    public static final int IO_IEXCENA_V = 0;

    public static final int IEXCENA_OFF = 0;
    public static final int IEXCENA_10 = 1;
    public static final int IEXCENA_210 = 2;
    public static final int IEXCENA_1000 = 3;

    /**
     * Writing 0 clears every IO field, including DIO and the current sources.
     */
    public static final int IO_STANDARD = 0;

    // Option values.
    public static final int OPTN_CONFIG = 1;
    /**
     * CONFIG makes readAdc rewrite the mode first, SINGLE picks single over continuous conversion
     * only when CONFIG is also set, and IMMED skips the ready wait.
     */
    public static final int OPTN_SINGLE = 2;
    public static final int OPTN_IMMED = 4;

    /**
     * Logical DIO bits packed as 1, 2 and 4; setDio and getDio translate them to and from IO
     * register bits 6, 4 and 5.
     */
    public static final int DIO_ENABLE = 1;
    public static final int DIO_P1DATA = 2;
    public static final int DIO_P2DATA = 4;

    // Calibrations.
    public static final int CAL_INT_ZERO = 0;
    /**
     * Types 0-3 are passed to calibrate, which ORs them with MODE_INT_Z_CAL to get the mode code.
     */
    public static final int CAL_INT_FULL = 1;
    public static final int CAL_SYS_ZERO = 2;
    public static final int CAL_SYS_FULL = 3;

    // Register sizes, in bytes.
    private static final int[] REG_SIZE = {
        1, 2, 2, 3, 1, 1, 3, 3
    };

    /**
     * 2^23 = 8388608, the midpoint of a 24-bit data code; dividing by it and subtracting 1 maps
     * the code onto -1 to almost +1 of the reference.
     */
    private static final double HALF_RANGE = (1 << 23);

    // Reference voltage, volts.
    private static final double REF_VOLTAGE = 1.17;

    // Internal temperature sensor scale, degrees/volt.
    private static final double INT_TEMP_SCALE = 100.0;

    // Internal Vdd scale.
    private static final double INT_VOLT_SCALE = 6.0;

    /**
     * When true, read and write print each bus access with a millisecond timestamp.
     */
    private boolean debug;
    /**
     * Milliseconds slept after every bus read; writeDelay does the same after every write, and
     * both start at 0.
     */
    private int readDelay;
    private int writeDelay;

    // Basic methods.
    public void reset() throws REBException {
        // Writes 0 to the reset word; nothing is read back.
        write(REG_RTD_RESET, 0);
    }

    // Convenience methods.
    public void setupStandard() throws REBException {
        // Each write replaces a whole register, so earlier channel, gain, rate or IO settings are
        // lost.
        writeRegister(MODE_REG, MOD_STANDARD);
        writeRegister(CONFIG_REG, CFG_STANDARD);
        writeRegister(IO_REG, IO_STANDARD);
    }

    public int getStatus() throws REBException {
        return readRegister(STATUS_REG);
    }

    public void setChannel(int chan) throws REBException {
        // chan is not range-checked; updateRegister keeps only the bits under CFG_CHANNEL_M, so 17
        // selects channel 1.
        updateRegister(CONFIG_REG, CFG_CHANNEL_M, chan << CFG_CHANNEL_V);
    }

    public int getChannel() throws REBException {
        return (readRegister(CONFIG_REG) & CFG_CHANNEL_M) >> CFG_CHANNEL_V;
    }

    public void setConvMode(int mode) throws REBException {
        // mode is shifted to bits 13-15; bits above those are dropped by the mask.
        updateRegister(MODE_REG, MOD_MODE_M, mode << MOD_MODE_V);
    }

    public int getConvMode() throws REBException {
        return (readRegister(MODE_REG) & MOD_MODE_M) >> MOD_MODE_V;
    }

    public void setClockSource(int source) throws REBException {
        updateRegister(MODE_REG, MOD_CLOCK_M, source << MOD_CLOCK_V);
    }

    public int getClockSource() throws REBException {
        return (readRegister(MODE_REG) & MOD_CLOCK_M) >> MOD_CLOCK_V;
    }

    public void setPowerSwitch(boolean on) throws REBException {
        // Passing the bit itself or 0 as the value sets or clears just that bit and leaves the
        // rest of the mode register unchanged.
        updateRegister(MODE_REG, MOD_PSW, on ? MOD_PSW : 0);
    }

    public boolean isPowerSwitch() throws REBException {
        return (readRegister(MODE_REG) & MOD_PSW) != 0;
    }

    public void setConvRate(int rate) throws REBException {
        updateRegister(MODE_REG, MOD_FRS_M, rate << MOD_FRS_V);
    }

    public int getConvRate() throws REBException {
        return (readRegister(MODE_REG) & MOD_FRS_M) >> MOD_FRS_V;
    }

    public void setUnipolar(boolean enable) throws REBException {
        updateRegister(CONFIG_REG, CFG_UNIPOLAR, enable ? CFG_UNIPOLAR : 0);
    }

    public boolean isUnipolar() throws REBException {
        return (readRegister(CONFIG_REG) & CFG_UNIPOLAR) != 0;
    }

    public void setBuffered(boolean enable) throws REBException {
        updateRegister(CONFIG_REG, CFG_BUFFERED, enable ? CFG_BUFFERED : 0);
    }

    public boolean isBuffered() throws REBException {
        return (readRegister(CONFIG_REG) & CFG_BUFFERED) != 0;
    }

    public void setRefDetect(boolean enable) throws REBException {
        updateRegister(CONFIG_REG, CFG_REF_DETECT, enable ? CFG_REF_DETECT : 0);
    }

    public boolean isRefDetect() throws REBException {
        return (readRegister(CONFIG_REG) & CFG_REF_DETECT) != 0;
    }

    public void setRefSelect(int mode) throws REBException {
        updateRegister(CONFIG_REG, CFG_REFSEL_M, mode << CFG_REFSEL_V);
    }

    public int getRefSelect() throws REBException {
        return (readRegister(CONFIG_REG) & CFG_REFSEL_M) >> CFG_REFSEL_V;
    }

    public void setGain(int gain) throws REBException {
        updateRegister(CONFIG_REG, CFG_GAIN_M, gain << CFG_GAIN_V);
    }

    public int getGain() throws REBException {
        return (readRegister(CONFIG_REG) & CFG_GAIN_M) >> CFG_GAIN_V;
    }

    public void setDio(int value) throws REBException {
        // Example: value 3 (enable and P1) gives IO_DIOENA | IO_IO1DAT = 0x50.
        int mask = ((value & DIO_ENABLE) != 0 ? IO_DIOENA : 0)
                | ((value & DIO_P1DATA) != 0 ? IO_IO1DAT : 0)
                | ((value & DIO_P2DATA) != 0 ? IO_IO2DAT : 0);
        // Only the three DIO bits are changed; the current-source fields in the same register keep
        // their values.
        updateRegister(IO_REG, IO_DIOENA | IO_IO1DAT | IO_IO2DAT, mask);
    }

    public int getDio() throws REBException {
        // Reverses setDio: an IO value of 0x60 returns DIO_ENABLE | DIO_P2DATA = 5.
        int mask = readRegister(IO_REG) & (IO_DIOENA | IO_IO1DAT | IO_IO2DAT);
        return ((mask & IO_DIOENA) != 0 ? DIO_ENABLE : 0)
                | ((mask & IO_IO1DAT) != 0 ? DIO_P1DATA : 0)
                | ((mask & IO_IO2DAT) != 0 ? DIO_P2DATA : 0);
    }

    public void setSourceDirection(int dirn) throws REBException {
        // dirn is shifted into bits 2-3; values above 3 lose their high bits to the mask.
        updateRegister(IO_REG, IO_IEXCDIR_M, dirn << IO_IEXCDIR_V);

    }

    public int getSourceDirection() throws REBException {
        return (readRegister(IO_REG) & IO_IEXCDIR_M) >> IO_IEXCDIR_V;
    }

    public void setSourceEnable(int enab) throws REBException {
        // enab fills bits 0-1, so only codes 0-3 take effect.
        updateRegister(IO_REG, IO_IEXCENA_M, enab << IO_IEXCENA_V);
    }

    public int getSourceEnable() throws REBException {
        return (readRegister(IO_REG) & IO_IEXCENA_M) >> IO_IEXCENA_V;
    }

    public int readAdc(int chan, int optns) throws REBException {
        // The channel is written on every call, even when it is unchanged.
        updateRegister(CONFIG_REG, CFG_CHANNEL_M, chan << CFG_CHANNEL_V);
        if ((optns & OPTN_CONFIG) != 0) {
            // SINGLE is looked at only under CONFIG; without CONFIG the current mode is left as it
            // is.
            int mode = (optns & OPTN_SINGLE) != 0 ? MODE_SINGLE : MODE_CONT;
            updateRegister(MODE_REG, MOD_MODE_M, mode << MOD_MODE_V);
        }
        if ((optns & OPTN_IMMED) == 0) {
            // The wait polls until the ready bit clears or about 5 s pass; with IMMED the data
            // register is read at once, whatever its state.
            waitReady();
        }
        // DATA_REG is 3 bytes, so readRegister masks the reply to a 24-bit code.
        return readRegister(DATA_REG);
    }

    public double readTemperature(int optns) throws REBException {
        // Example: a raw code of 10485760 gives (1.25 - 1) * 1.17 * 100 = 29.25 degrees.
        return (readAdc(CHAN_TEMP, optns) / HALF_RANGE - 1) * REF_VOLTAGE * INT_TEMP_SCALE;
    }

    public double readVdd(int optns) throws REBException {
        // Example: a raw code of 12582912 gives (1.5 - 1) * 1.17 * 6 = 3.51 volts.
        return (readAdc(CHAN_VDD, optns) / HALF_RANGE - 1) * REF_VOLTAGE * INT_VOLT_SCALE;
    }

    public int calibrate(int chan, int type) throws REBException {
        updateRegister(CONFIG_REG, CFG_CHANNEL_M, chan << CFG_CHANNEL_V);
        // type | MODE_INT_Z_CAL maps calibration types 0-3 onto modes 4-7, up to MODE_SYS_F_CAL.
        // Even types are zero calibrations read from OFFSET_REG, and odd types are full-scale
        // calibrations read from SCALE_REG.
        updateRegister(MODE_REG, MOD_MODE_M, (type | MODE_INT_Z_CAL) << MOD_MODE_V);
        // Blocks until the chip reports ready after the calibration, or throws after about 5 s.
        waitReady();
        return readRegister((type & 1) == 0 ? OFFSET_REG : SCALE_REG);
    }

    public int[] getCalibration(int chan) throws REBException {
        // The channel stays switched after the read, so later reads use chan.
        updateRegister(CONFIG_REG, CFG_CHANNEL_M, chan << CFG_CHANNEL_V);
        return new int[]{readRegister(OFFSET_REG), readRegister(SCALE_REG)};
    }

    // Methods to read and write registers.
    public int readRegister(int regnum) throws REBException {
        // The number is masked to 0-7 so it fits the 3-bit field of the command and the size
        // table.
        int reg = regnum & 7;
        write(REG_RTD_COMMAND, CMND_READ | (reg << 16));
        // The reply is masked to the register's width: 0xff for 1 byte, 0xffff for 2 and 0xffffff
        // for 3.
        return read(REG_RTD_REPLY) & ((1 << (8 * REG_SIZE[reg])) - 1);
    }

    public void writeRegister(int regnum, int value) throws REBException {
        int reg = regnum & 7;
        // One-byte values go in bits 8-15 of the 16-bit data field, and other registers take the
        // low 16 bits; for example IO value 0x05 becomes 0x0500, sent as word 0x50500.
        int val = REG_SIZE[reg] == 1 ? (value & 0xff) << 8 : value & 0xffff;
        write(REG_RTD_COMMAND, reg << 16 | val);
    }

    public void updateRegister(int regnum, int mask, int value) throws REBException {
        int reg = regnum & 7;
        // Read-modify-write: one read request, one reply read, then one write, so the mask and
        // value must be given in the register's own bit positions.
        write(REG_RTD_COMMAND, CMND_READ | (reg << 16));
        int val = read(REG_RTD_REPLY);
        val &= ~mask;
        // Example: a config reply of 0x0710 with mask 0xf and value 6 becomes 0x0716, sent as word
        // 0x20716.
        val |= value & mask;
        // The unmasked reply is packed the same way as in writeRegister, so only its low 8 or low
        // 16 bits reach the chip.
        val = REG_SIZE[reg] == 1 ? (val & 0xff) << 8 : val & 0xffff;
        write(REG_RTD_COMMAND, reg << 16 | val);
    }

    // Methods for testing.
    public int read(int addr) throws REBException {
        if (debug) {
            System.out.format("%s read  %08x:", System.currentTimeMillis(), addr);
        }
        // With debug on, the address is printed before the bus call and the value after it, so
        // both appear on one line.
        int value = bss.read(addr);
        if (debug) {
            System.out.format(" %08x\n", value);
        }
        // The read delay applies after every bus read, including each status poll in waitReady.
        sleep(readDelay);
        return value;
    }

    public void write(int addr, int value) throws REBException {
        if (debug) {
            System.out.format("%s write %08x: %08x\n", System.currentTimeMillis(), addr, value);
        }
        bss.write(addr, value);
        sleep(writeDelay);
    }

    public void setDebug(boolean on) {
        debug = on;
    }

    /**
     * Values are milliseconds; a negative value makes Thread.sleep throw IllegalArgumentException,
     * which sleep does not catch.
     */
    public void setDelay(int rDelay, int wDelay) {
        readDelay = rDelay;
        writeDelay = wDelay;
    }

    public int[] getRegSizes() {
        // Returns the table itself rather than a copy; callers must not modify it, because all
        // register access indexes the same array.
        return REG_SIZE;
    }

    // Other private methods.
    private void waitReady() throws REBException {
        // Wait at most 5 sec for a reading, polling every 0.01 sec.
        long start = System.currentTimeMillis();
        boolean ready = false;
        // Each poll is a full status read with its own bus delays; ready keeps the last poll's
        // result, so a success on the final poll still counts.
        while (!(ready = (getStatus() & STS_READY) == 0)
                && System.currentTimeMillis() - start <= 5000) {
            sleep(10);
        }
        if (!ready) {
            // Reached only when the ready bit is still set after more than 5000 ms.
            throw new REBException("Conversion timed out");
        }
    }

    private void sleep(int msec) throws REBException {
        try {
            // An interrupt ends the sleep early and is swallowed, so the caller carries on and the
            // thread's interrupted flag stays cleared.
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Do nothing.
        }
    }
}
