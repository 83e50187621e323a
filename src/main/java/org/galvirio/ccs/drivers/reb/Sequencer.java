package org.galvirio.ccs.drivers.reb;

/**
 * Sequencer access through BaseSet. Version 0.0 runs from a stack, later versions from program
 * memory, and 0.3 adds parameter tables. Every write also updates the matching cache array, but
 * only after the register write returns; getCacheSliceCount works from these caches, not from the
 * hardware.
 */
public class Sequencer {

    // Register map: default block
    public static final int REG_SEQ_LINES = 0x100000;
    public static final int REG_SEQ_TIMES = 0x200000;
    public static final int REG_SEQ_STACK = 0x300000;
    /**
     * Shares its address with REG_SEQ_STACK. Version 0.0 uses this area as the stack and later
     * versions as program memory; writeStack and writeProgram each accept only their own versions.
     */
    public static final int REG_SEQ_PROGRAM = 0x300000;
    public static final int REG_SEQ_STEP = 0x310000;
    public static final int REG_SEQ_STOP = 0x320000;
    public static final int REG_SEQ_SCAN_CNTRL = 0x330000;
    public static final int REG_SEQ_SCAN_RESET_2 = 0x340000;
    public static final int REG_SEQ_SCAN_RESET = 0x330001;
    /**
     * Same address as REG_SEQ_SCAN_RESET_2. resetScan writes it on 0.2, and writeStartAddr
     * requires 0.3.
     */
    public static final int REG_SEQ_START_ADDR = 0x340000;
    public static final int REG_SEQ_EXEC_REFS = 0x350000;
    public static final int REG_SEQ_EXEC_REPS = 0x360000;
    public static final int REG_SEQ_JUMP_REFS = 0x370000;
    public static final int REG_SEQ_JUMP_REPS = 0x380000;
    public static final int REG_SEQ_ERROR_VALUE = 0x390000;
    public static final int REG_SEQ_ERROR_RESET = 0x390001;
    public static final int REG_SEQ_SSIZE = 0x400000;
    public static final int REG_SEQ_NSLICE = 0x400005;
    public static final int REG_SEQ_SOURCE = 0x400006;
    public static final int REG_SEQ_STRIPE = 0x400007;
    /**
     * Same register as REG_SEQ_STRIPE. writeBebSelect writes it on 0.0, and the stripe methods use
     * it on other versions.
     */
    public static final int REG_SEQ_BEB = 0x400007;

    // Register map: alternate block
    public static final int REG_SEQ_STEP_0 = 0x500000;
    /**
     * Version 0.0 takes step and stop at these addresses instead of REG_SEQ_STEP and REG_SEQ_STOP.
     */
    public static final int REG_SEQ_STOP_0 = 0x600000;

    // Function-line selects
    public static final int SEQ_LINE_RU = 0x0001;
    public static final int SEQ_LINE_RD = 0x0002;
    public static final int SEQ_LINE_RST = 0x0004;
    public static final int SEQ_LINE_CL = 0x0008;
    public static final int SEQ_LINE_S1 = 0x0010;
    public static final int SEQ_LINE_S2 = 0x0020;
    public static final int SEQ_LINE_S3 = 0x0040;
    public static final int SEQ_LINE_RG = 0x0080;
    public static final int SEQ_LINE_P1 = 0x0100;
    public static final int SEQ_LINE_P2 = 0x0200;
    public static final int SEQ_LINE_P3 = 0x0400;
    public static final int SEQ_LINE_P4 = 0x0800;
    public static final int SEQ_LINE_TRG = 0x1000;
    public static final int SEQ_LINE_SOI = 0x2000;
    public static final int SEQ_LINE_EOI = 0x4000;
    public static final int SEQ_LINE_SHU = 0x10000;

    // Maxima
    public static final int SEQ_MAX_FUNC_0 = 4; // ver 0.0.x
    public static final int SEQ_MAX_FUNC = 16; //ver 0.2.0+
    public static final int SEQ_MAX_SLICE = 16;
    public static final int SEQ_MAX_PROGRAM = 1024;
    public static final int SEQ_MAX_STACK = 4096;
    public static final int SEQ_MAX_PARAMETER = 16;

    // Stack/program data sources
    public static final int SEQ_SRC_FPGA_PTN = 0x0;
    public static final int SEQ_SRC_BEB_PTN = 0x1BEB;
    public static final int SEQ_SRC_BEB_ADC = 0xBEB;
    /**
     * SEQ_SRC_ADC has the same value as SEQ_SRC_FPGA_PTN.
     */
    public static final int SEQ_SRC_ADC = SEQ_SRC_FPGA_PTN; // Old names
    public static final int SEQ_SRC_PATTERN = 0x1;

    // Sequencer operation codes
    public static final int SEQ_OPC_EXECUTE = 0x1;
    public static final int SEQ_OPC_EXECUTE_FP = 0x2;
    public static final int SEQ_OPC_EXECUTE_RP = 0x3;
    public static final int SEQ_OPC_EXECUTE_FRP = 0x4;
    /**
     * The _1 opcodes are the pre-0.3 encodings. They share values with 0.3 execute opcodes, so an
     * opcode has no meaning without the version.
     */
    public static final int SEQ_OPC_JUMP_1 = 0x2;
    public static final int SEQ_OPC_JUMP = 0x5;
    public static final int SEQ_OPC_JUMP_AP = 0x6;
    public static final int SEQ_OPC_JUMP_RP = 0x7;
    public static final int SEQ_OPC_JUMP_ARP = 0x8;
    public static final int SEQ_OPC_END_SUBR_1 = 0x3;
    public static final int SEQ_OPC_END_SUBR = 0xE;
    public static final int SEQ_OPC_END_PROG_1 = 0x4;
    public static final int SEQ_OPC_END_PROG = 0xF;

    // Sequencer parameter codes
    public static final int SEQ_ARG_IND_FUNC = 0x1;
    public static final int SEQ_ARG_IND_JUMP = 0x1;
    public static final int SEQ_ARG_IND_COUNT = 0x2;
    public static final int SEQ_ARG_IND_MASK = 0x3;

    // Error code
    public static final int SEQ_ERR_M_CODE = 0xF0000000;
    /**
     * A nonzero top nibble means an error, and the low 28 bits hold the failing program address.
     */
    public static final int SEQ_ERR_M_ADDR = 0x0FFFFFFF;

    // Program code
    public static final int SEQ_PRG_V_OPCODE = 28;
    public static final int SEQ_PRG_V_FUNC = 24;
    public static final int SEQ_PRG_M_FUNC = 0x0F;
    public static final int SEQ_PRG_M_EXCCNT = 0x00FFFFFF;
    /**
     * Bit 23 of the 24-bit execute count is the infinite-loop flag, and checkExecCount accepts it
     * as part of the count.
     */
    public static final int SEQ_PRG_M_LOOP = 0x00800000;
    public static final int SEQ_PRG_V_SUBADD_1 = 18;
    public static final int SEQ_PRG_V_SUBADD = 16;
    public static final int SEQ_PRG_M_SUBADD = 0x03FF;
    public static final int SEQ_PRG_M_SUBCNT_1 = 0x0001FFFF;
    public static final int SEQ_PRG_M_SUBCNT = 0x0000FFFF;
    public static final int SEQ_PRG_M_PARM = 0x0F;

    // Stack code
    public static final int SEQ_STK_V_FUNC = 28;
    public static final int SEQ_STK_M_FUNC = 0x03;
    public static final int SEQ_STK_V_LOOP = 27;
    public static final int SEQ_STK_M_COUNT = 0x07FFFFFF;

    // Other
    public static final int MAX_SUBR_LEVEL = 16;

    // Data cache
    protected int[][] lines = new int[SEQ_MAX_FUNC][SEQ_MAX_SLICE] ;
    protected int[][] times = new int[SEQ_MAX_FUNC][SEQ_MAX_SLICE] ;
    protected int[] prog = new int[SEQ_MAX_PROGRAM];
    protected int[] stack = new int[SEQ_MAX_STACK];
    protected int[] execRefs = new int[SEQ_MAX_PARAMETER];
    protected int[] execReps = new int[SEQ_MAX_PARAMETER];
    protected int[] jumpRefs = new int[SEQ_MAX_PARAMETER];
    protected int[] jumpReps = new int[SEQ_MAX_PARAMETER];

    /**
     * stackSize is used only on 0.0. startAddr is where getCacheSliceCount starts tracing, and it
     * stays 0 unless writeStartAddr was called on 0.3.
     */
    protected int stackSize;
    protected int startAddr;

    BaseSet bss;

    public Sequencer(BaseSet bss) {
        this.bss = bss;
    }

    /**
     * Enable the sequencer.
     * @throws REBException
     */
    public void enable() throws REBException {
        bss.enable(2);
    }

    /**
     * Disable the sequencer.
     * @throws REBException
     */
    public void disable() throws REBException {
        bss.disable(2);
    }

    /**
     * Find out if the sequencer is enabled.
     * @return The enabled status.
     * @throws REBException
     */
    public boolean isEnabled() throws REBException {
        return bss.isEnabled(2);
    }

    /**
     * Wait for the sequencer to finish.
     * @param timeout The timeout.
     * @throws REBException
     */
    public void waitDone(int timeout) throws REBException {
        bss.waitDone(2, timeout);
    }

    /**
     * Get the time at which the sequencer was triggered.
     * @return The trigger time.
     * @throws REBException
     */
    public long getTriggerTime() throws REBException {
        return bss.getTriggerTime(2);
    }

    /**
     * Write the idle state line selections (function 0, slice 0).
     * @param lines The desired line selections: SEQUENCER.SEQ_LINE_* combined
     * with logical OR.
     * @throws REBException
     */
    public void writeIdleState(int lines) throws REBException {
        writeLines(0, 0, lines);
    }

    /**
     * Read back the idle state line selections.
     * @return The value.
     * @throws REBException
     */
    public int readIdleState() throws REBException {
        // This reads function 0, slice 0, the same register writeIdleState sets.
        return bss.read(REG_SEQ_LINES);
    }

    /**
     * Write the CCD control line selections for one function-line in one time-slice.
     * @param func The function line to configure.
     * @param slice The time slice.
     * @param lines The desired selects as SEQUENCER.SEQ_LINE_* combined with logical OR.
     * @throws REBException
     */
    public void writeLines(int func, int slice, int lines) throws REBException{
        checkFunc(func);
        checkSlice(slice);
        // The register address packs the function in bits 4-7 and the slice in bits 0-3. Example:
        // func 2, slice 5 gives 0x100025.
        bss.write(REG_SEQ_LINES | func << 4 | slice, lines);
        this.lines[func][slice] = lines;
    }

    /**
     * Write the CCD control line selections for one function-line in all time-slices.
     * If there are fewer values that SEQUENCER.SEQ_MAX_SLICE, then the remaining selects
     * for that function-line are left at their current values.
     * @param func The function line to configure.
     * @param lines The desired selects, which are SEQUENCER.SEQ_LINE_* combined with logical OR.
     * @throws REBException
     */
    public void writeLines(int func, int[] lines) throws REBException {
        writeLines(func, lines, 0, lines.length);
    }

    /**
     * See {@link #writeLines(int, int[]) }.
     * @param func The function line to configure.
     * @param lines The desired selects, which are SEQUENCER.SEQ_LINE_* combined with logical OR.
     * @param offset Index of first value to write in the array.
     * @param count Number of values to write.
     * @throws REBException
     */
    public void writeLines(int func, int[] lines, int offset, int count) throws REBException {
        checkFunc(func);
        // count must be 1..16, so zero values or more than SEQ_MAX_SLICE values throw. The block
        // always starts at slice 0 of the function, whatever offset is.
        checkSlice(count - 1);
        bss.write(REG_SEQ_LINES | func << 4, lines, offset, count);
        System.arraycopy(lines, offset, this.lines[func], 0, count);
    }

    /**
     * Write the duration for one function-line in one time slice.
     * @param func The function line to configure.
     * @param slice The time slice.
     * @param duration The desired duration.
     * @throws REBException
     */
    public void writeTimes(int func, int slice, int duration) throws REBException{
        checkFunc(func);
        checkSlice(slice);
        bss.write(REG_SEQ_TIMES | func << 4 | slice, duration);
        times[func][slice] = duration;
    }

    /**
     * Write the durations for one function-line in all time slices.
     * If there are fewer values that SEQUENCER.SEQ_MAX_SLICE, then the remaining
     * durations for that function-line are left at their current values.
     * @param func The function line to configure.
     * @param duration The desired durations.
     * @throws REBException
     */
    public void writeTimes(int func, int[] duration) throws REBException {
        writeTimes(func, duration, 0, duration.length);
    }

    /**
     * See {@link #writeTimes(int, int[]) }.
     * @param func The function line to configure.
     * @param duration The desired durations.
     * @param offset Index of first value to write in the array.
     * @param count Number of values to write.
     * @throws REBException
     */
    public void writeTimes(int func, int[] duration, int offset, int count) throws REBException {
        checkFunc(func);
        checkSlice(count - 1);
        bss.write(REG_SEQ_TIMES | func << 4, duration, offset, count);
        System.arraycopy(duration, offset, times[func], 0, count);
    }

    /**
     * Write one value into the program stack.
     * @param addr The stack address.
     * @param code The value as an encoded bit-field.
     * @throws REBException
     */
    public void writeStack(int addr, int code) throws REBException {
        // The stack exists only on 0.0; the program-memory methods refuse 0.0.
        bss.checkVersion(0, 0);
        checkStackAddr(addr);
        bss.write(REG_SEQ_STACK + addr, code);
        stack[addr] = code;
    }

    /**
     * Write values into the program stack.
     * @param addr The stack starting address.
     * @param code The values as an encoded bit-fields.
     * @throws REBException
     */
    public void writeStack(int addr, int[] code) throws REBException {
        writeStack(addr, code, 0, code.length);
    }

    /**
     * See {@link #writeStack(int, int[]) }.
     * @param addr The stack starting address.
     * @param code The values as an encoded bit-fields.
     * @param offset Index of first value to write in the array.
     * @param count Number of values to write.
     * @throws REBException
     */
    public void writeStack(int addr, int[] code, int offset, int count) throws REBException {
        bss.checkVersion(0, 0);
        checkStackAddr(addr, count);
        bss.write(REG_SEQ_STACK + addr, code, offset, count);
        // stackSize is left unchanged; writeStackSize or writeStack(int[]) set it.
        System.arraycopy(code, offset, stack, addr, count);
    }

    /**
     * Write values into the program stack and set the
     * stack size equal to the number of values (count).
     * @param code The values as encoded bit-fields.
     * @throws REBException
     */
    public void writeStack(int[] code) throws REBException {
        writeStack(code, 0, code.length);
    }


    /**
     * See {@link #writeStack(int[]) }.
     * @param code The values as an encoded bit-fields.
     * @param offset Index of first value to write in the array.
     * @param count Number of values to write.
     * @throws REBException
     */
    public void writeStack(int[] code, int offset, int count) throws REBException {
        bss.checkVersion(0, 0);
        checkStackAddr(0, count);
        bss.write(REG_SEQ_STACK, code, offset, count);
        // The size register is written only after the data block.
        bss.write(REG_SEQ_SSIZE, count);
        System.arraycopy(code, offset, stack, 0, count);
        stackSize = count;
    }

    /**
     * Write the stack size.
     * @param size The number of stack entries in use.
     * @throws REBException
     */
    public void writeStackSize(int size) throws REBException {
        bss.checkVersion(0, 0);
        bss.write(REG_SEQ_SSIZE, size);
        stackSize = size;
    }

    /**
     * Write 1 program word.
     * @param addr The REB program address.
     * @param code The program word.
     * @throws REBException
     */
    public void writeProgram(int addr, int code) throws REBException {
        bss.checkNotVersion(0, 0);
        checkProgAddr(addr);
        bss.write(REG_SEQ_PROGRAM + addr, code);
        prog[addr] = code;
    }

    /**
     * Write program words.
     * @param addr The REB program starting address.
     * @param code The program words.
     * @throws REBException
     */
    public void writeProgram(int addr, int[] code) throws REBException {
        writeProgram(addr, code, 0, code.length);
    }

    /**
     * See {@link #writeProgram(int, int[]) }.
     * @param addr The REB program starting address.
     * @param code The program words.
     * @param offset Index of first value to write in the array.
     * @param count Number of values to write.
     * @throws REBException
     */
    public void writeProgram(int addr, int[] code, int offset, int count) throws REBException {
        bss.checkNotVersion(0, 0);
        checkProgAddr(addr, count);
        bss.write(REG_SEQ_PROGRAM + addr, code, offset, count);
        System.arraycopy(code, offset, prog, addr, count);
    }

    /**
     * Write a program word to execute a function.
     * @param addr The program address.
     * @param func The function to execute.
     * @param cycles The number of time slice cycles.
     * @throws REBException
     */
    public void writeProgExec(int addr, int func, int cycles) throws REBException {
        if (bss.isVersion(0, 3)) {
            writeProgExec(addr, 0, func, cycles);
        } else {
            checkFunc(func);
            // Pre-0.3 execute word: opcode 1 in bits 28-31, function in bits 24-27, cycles in the
            // low bits. Example: func 3, cycles 100 gives 0x13000064.
            writeProgram(addr, cycles | func << SEQ_PRG_V_FUNC | 0x10000000);
        }
    }

    /**
     * Write a program word to execute a function (ver 0.3+).
     * @param addr The program address.
     * @param paramInd Parameter indicators. A (1 << 0) bit selects
     * the reference parameter for the function line (0 - 15); a (1 << 1)
     * bit selects the parameter for the cycle count.
     * @param func The function to execute, or parameter address.
     * @param cycles The number of time slice cycles, or parameter address.
     * @throws REBException
     */
    public void writeProgExec(int addr, int paramInd, int func, int cycles) throws REBException {
        bss.checkVersion(0, 3);
        // Only the two indicator bits are kept, so the opcode below stays within 1..4.
        paramInd &= 3;
        if ((paramInd & 0x1) == 0) {
            checkFunc(func);
        } else {
            checkParamAddr(func);
        }
        if ((paramInd & 0x2) == 0) {
            checkExecCount(cycles);
        } else  {
            checkParamAddr(cycles);
        }
        // Opcode 1 + paramInd selects SEQ_OPC_EXECUTE, _FP, _RP or _FRP. Example: paramInd 2, func
        // 3, cycles parameter 5 gives 0x33000005.
        writeProgram(addr, (SEQ_OPC_EXECUTE + paramInd) << SEQ_PRG_V_OPCODE | func << SEQ_PRG_V_FUNC | cycles);
    }

    /**
     * Write a program word to jump to a subroutine.
     * @param addr The program address.
     * @param subr The subroutine address.
     * @param count The number of repetitions of the subroutine.
     * @throws REBException
     */
    public void writeProgJump(int addr, int subr, int count) throws REBException {
        if (bss.isVersion(0, 3)) {
            writeProgJump(addr, 0, subr, count);
        } else {
            checkProgAddr(subr);
            checkJumpCount(count);
            // Pre-0.3 jump word: opcode 2, subroutine address at bit 18, 17-bit count. Example:
            // subr 10, count 3 gives 0x20280003.
            writeProgram(addr, 0x20000000 | subr << SEQ_PRG_V_SUBADD_1 | count);
        }
    }

    /**
     * Write a program word to jump to a subroutine (ver 0.3+).
     * @param addr The program address.
     * @param paramInd Parameter indicators. A (1 << 0) bit selects
     * the reference parameter for the subroutine (0 - 15); a (1 << 1)
     * bit selects the parameter for the repetition count.
     * @param subr The subroutine position, or parameter address.
     * @param count The number of repetitions of the subroutine,
     * or parameter address.
     * @throws REBException
     */
    public void writeProgJump(int addr, int paramInd, int subr, int count) throws REBException {
        bss.checkVersion(0, 3);
        paramInd &= 3;
        if ((paramInd & 0x1) == 0) {
            checkProgAddr(subr);
        } else {
            checkParamAddr(subr);
        }
        if ((paramInd & 0x2) == 0) {
            checkJumpCount(count);
        } else  {
            checkParamAddr(count);
        }
        // Opcode 5 + paramInd gives 5..8. The subroutine address or parameter index goes at bit
        // 16, and the 16-bit count or parameter index goes in the low bits. Example: paramInd 0,
        // subr 10, count 3 gives 0x500A0003.
        writeProgram(addr, (SEQ_OPC_JUMP + paramInd) << SEQ_PRG_V_OPCODE | subr << SEQ_PRG_V_SUBADD | count);
    }

    /**
     * Write a program word to end the current subroutine.
     * @param addr The program address.
     * @throws REBException
     */
    public void writeProgEndSubr(int addr) throws REBException {
        // The end opcodes depend on the version: 14 and 15 on 0.3, 3 and 4 otherwise. The word
        // carries no operands.
        int opcode = bss.isVersion(0, 3) ?
            SEQ_OPC_END_SUBR : SEQ_OPC_END_SUBR_1;
        writeProgram(addr, opcode << SEQ_PRG_V_OPCODE);
    }

    /**
     * Write a program word to end the program.
     * @param addr The program address.
     * @throws REBException
     */
    public void writeProgEnd(int addr) throws REBException {
        int opcode = bss.isVersion(0, 3) ?
            SEQ_OPC_END_PROG : SEQ_OPC_END_PROG_1;
        writeProgram(addr, opcode << SEQ_PRG_V_OPCODE);
    }

    /**
     * Write a function reference parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @param func The reference function.
     * @throws REBException
     */
    public void writeExecFunc(int addr, int func) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        checkFunc(func);
        bss.write(REG_SEQ_EXEC_REFS + addr, func);
        execRefs[addr] = func;
    }

    /**
     * Read a function reference parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @throws REBException
     */
    public int readExecFunc(int addr) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        return bss.read(REG_SEQ_EXEC_REFS + addr);
    }

    /**
     * Write a cycle count parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @param count The count.
     * @throws REBException
     */
    public void writeExecCount(int addr, int count) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        checkExecCount(count);
        bss.write(REG_SEQ_EXEC_REPS + addr, count);
        execReps[addr] = count;
    }

    /**
     * Read a cycle count parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @throws REBException
     */
    public int readExecCount(int addr) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        return bss.read(REG_SEQ_EXEC_REPS + addr);
    }

    /**
     * Write a subroutine reference parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @param subr The reference subroutine.
     * @throws REBException
     */
    public void writeJumpSubr(int addr, int subr) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        checkProgAddr(subr);
        bss.write(REG_SEQ_JUMP_REFS + addr, subr);
        jumpRefs[addr] = subr;
    }

    /**
     * Read a subroutine reference parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @throws REBException
     */
    public int readJumpSubr(int addr) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        return bss.read(REG_SEQ_JUMP_REFS + addr);
    }

    /**
     * Write a cycle count parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @param count The count.
     * @throws REBException
     */
    public void writeJumpCount(int addr, int count) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        checkJumpCount(count);
        bss.write(REG_SEQ_JUMP_REPS + addr, count);
        jumpReps[addr] = count;
    }

    /**
     * Read a cycle count parameter (ver 0.3+).
     * @param addr The parameter address (0 - 15).
     * @throws REBException
     */
    public int readJumpCount(int addr) throws REBException {
        bss.checkVersion(0, 3);
        checkParamAddr(addr);
        return bss.read(REG_SEQ_JUMP_REPS + addr);
    }

    /**
     * Write the starting address of the program (ver 0.3+).
     * @param addr The program address.
     * @throws REBException
     */
    public void writeStartAddr(int addr) throws REBException {
        bss.checkVersion(0, 3);
        checkProgAddr(addr);
        bss.write(REG_SEQ_START_ADDR, addr);
        startAddr = addr;
    }

    /**
     * Read the starting address of the program (ver 0.3+).
     * @return The address.
     * @throws REBException
     */
    public int readStartAddr() throws REBException {
        bss.checkVersion(0, 3);
        return bss.read(REG_SEQ_START_ADDR);
    }

    /**
     * Write the slice count register.
     * @param nslice The number of slices.
     * @throws REBException
     */
    public void writeSliceCount(int nslice) throws REBException {
        bss.write(REG_SEQ_NSLICE, nslice);
    }

    /**
     * Read the slice count register.
     * @return The number of slices (i.e. the register value).
     * @throws REBException
     */
    public int readSliceCount() throws REBException {
        return bss.read(REG_SEQ_NSLICE);
    }

    /**
     * Write the data source selection.
     * @param source One of the SEQ_SRC_* values.
     * @throws REBException
     */
    public void writeDataSource(int source) throws REBException {
        bss.write(REG_SEQ_SOURCE, source);
    }

    /**
     * Read the data source selection.
     * @return One of the SEQ_SRC_* values.
     * @throws REBException
     */
    public int readDataSource() throws REBException {
        return bss.read(REG_SEQ_SOURCE);
    }

    /**
     * Write stripe-board select.
     * @param board The stripe selection.
     * @throws REBException
     */
    public void writeStripeSelect(int board) throws REBException {
        bss.checkNotVersion(0, 0);
        bss.write(REG_SEQ_STRIPE, board);
    }

    /**
     * Read stripe-board select.
     * @return The stripe selection.
     * @throws REBException
     */
    public int readStripeSelect() throws REBException {
        bss.checkNotVersion(0, 0);
        return bss.read(REG_SEQ_STRIPE);
    }

    /**
     * Write BEB module select.
     * @param module The BEB module.
     * @throws REBException
     */
    public void writeBebSelect(int module) throws REBException {
        bss.checkVersion(0, 0);
        bss.write(REG_SEQ_BEB, module);
    }

    /**
     * Send a single-step signal to the sequencer.
     */
    public void sendStep() throws REBException {
        int stepAddr = bss.isVersion(0, 0) ?
            REG_SEQ_STEP_0 : REG_SEQ_STEP;
        bss.write(stepAddr, 0);
    }

    /**
     * Send a stop signal to the sequencer.
     */
    public void sendStop() throws REBException {
        int stopAddr = bss.isVersion(0, 0) ?
            REG_SEQ_STOP_0 : REG_SEQ_STOP;
        bss.write(stopAddr, 0);
    }

    /**
     * Turn on/off FPGA mode scanning (ver 0.2.0+).
     * @param state Enable/disable.
     * @throws REBException
     */
    public void enableScan(boolean state) throws REBException {
        bss.checkVersion(0, 2, 3);
        bss.write(REG_SEQ_SCAN_CNTRL, state ? 0x1 : 0x0);
    }

  /**
     * Get the enabled state of FPGA mode scanning (ver 0.2.0+).
     * @return True if enabled.
     * @throws REBException
     */
    public boolean isScanEnabled() throws REBException {
        bss.checkVersion(0, 2, 3);
        return (bss.read(REG_SEQ_SCAN_CNTRL) & 0x1) != 0;
    }

    /**
     * Reset the FPGA-mode scanner (ver 0.2.0+).
     * @throws REBException
     */
    public void resetScan() throws REBException {
        bss.checkVersion(0, 2, 3);
        // On 0.2 the scanner reset is at 0x340000, otherwise at 0x330001.
        int scanAddr = bss.isVersion(0, 2) ?
            REG_SEQ_SCAN_RESET_2 : REG_SEQ_SCAN_RESET;
        bss.write(scanAddr, 0);
    }

    /**
     * Get the current sequencer error (ver 0.3+).
     * @return The address of the failed instruction, or -1 for none.
     * @throws REBException
     */
    public int getErrorAddr() throws REBException {
        // getVersion(0, true) returns a version index. Below 3 there is no error register, so -1
        // is returned without a read. Example: 0x1000002A gives address 42.
        int verInd = bss.getVersion(0, true);
        if (verInd < 3) {
            return -1;
        }
        int error = bss.read(REG_SEQ_ERROR_VALUE);
        return (error & SEQ_ERR_M_CODE) != 0 ? error & SEQ_ERR_M_ADDR : -1;
    }

    /**
     * Reset the current sequencer error (ver 0.3+).
     * @throws REBException
     */
    public void resetError() throws REBException {
        // Below 0.3 this does nothing.
        int verInd = bss.getVersion(0, true);
        if (verInd < 3) {
            return;
        }
        bss.write(REG_SEQ_ERROR_RESET, 0);
    }

    /**
     * Clear the cached copies of all programmed values.
     */
    public void clearCache() throws REBException {
        for (int j = 0; j < lines.length; j++) {
            for (int k = 0; k < lines[j].length; k++) {
                lines[j][k] = 0;
                times[j][k] = 0;
            }
        }
        // Only the caches that apply to the running version are cleared, and hardware registers
        // are not touched.
        if (bss.isVersion(0, 0)) {
            for (int j = 0; j < stack.length; j++) {
                stack[j] = 0;
            }
            stackSize = 0;
        } else {
            for (int j = 0; j < prog.length; j++) {
                prog[j] = 0;
            }
        }
        if (bss.isVersion(0, 3)) {
            for (int j = 0; j < execRefs.length; j++) {
                execRefs[j] = 0;
                execReps[j] = 0;
                jumpRefs[j] = 0;
                jumpReps[j] = 0;
            }
            startAddr = 0;
        }
    }

    /**
     * Calculate and return the number of data slices produced by the sequence
     * using the settings from all the write methods since the last call to clearCache().
     * Note this is only useful for cached sequencers which always have their
     * sequence recently programmed.
     * @return The number of data slices.
     * @throws REBException If the sequence is inconsistent.
     */
    public int getCacheSliceCount() throws REBException {
        // Version 0.0 has 4 function lines and later versions 16. Counting starts at function 1
        // because function 0 is the idle state, so nSlice[0] stays 0.
        int nSliceFunc = bss.isVersion(0, 0) ? SEQ_MAX_FUNC_0 : SEQ_MAX_FUNC;
        // Collect slice counts and SOI/EOI directions (function 0 is the idle state)
        int[] nSlice = new int[nSliceFunc];
        int[] eoiDir = new int[nSliceFunc];
        for (int j = 1; j < nSliceFunc; j++) {
            int count = 0, eoi = 0;
            boolean isADC = false;
            boolean isSOI = false;
            boolean isEOI = false;
            for (int k = 0; k < SEQ_MAX_SLICE; k++) {
                // A zero duration ends the function's slice list, and later slices are ignored
                // even if nonzero.
                if (times[j][k] == 0) {
                    break;
                }
                int line = lines[j][k];
                // Within one function the last marker seen wins. If SOI and EOI are set in the
                // same slice, EOI wins because it is tested second.
                if ((line & SEQ_LINE_SOI) != 0) {
                    eoi = 1;
                }
                if ((line & SEQ_LINE_EOI) !=  0) {
                    eoi = -1;
                }
                // This counts rising edges of the ADC trigger, so consecutive trigger slices yield
                // one data slice. Example: TRG in slices 2, 3 and 5 gives a count of 2.
                boolean newADC = (line & SEQ_LINE_TRG) != 0;
                if (newADC & !isADC) {
                    count++;
                }
                isADC = newADC;
            }
            eoiDir[j] = eoi;
            nSlice[j] = count;
        }
        // Sequence version 0.0.x
        // Add up slices in stack
        if (bss.isVersion(0, 0)) {
            // Only the first stackSize entries are traced. stackSize is set by
            // writeStack(int[]...) or writeStackSize.
            int nSSlice = 0;
            for (int j = 0; j < stackSize; j++) {
                // Stack word layout on 0.0: function in bits 28-29, loop flag in bit 27, repeat
                // count in bits 0-26. Example: 0x20000064 runs function 2 100 times.
                int nFunc = stack[j] >> SEQ_STK_V_FUNC & SEQ_STK_M_FUNC;
                int repeat = stack[j] & SEQ_STK_M_COUNT;
                // An infinite loop is allowed only for a function that produces no data.
                if ((nSlice[nFunc] != 0) && ((stack[j] & (1 << SEQ_STK_V_LOOP)) != 0)) {
                    throw new REBException("Data-producing infinite loop");
                }
                nSSlice += repeat * nSlice[nFunc];
            }
            return nSSlice;
        }
        // Later versions: trace program from start
        return getProgSlices(startAddr, 0, nSlice, eoiDir);
    }

    // Process program segment (internal).
    // Returns the ones complement of the slice count when the program end
    // is reached inside a subroutine.
    private int getProgSlices(int addr, int reflevel, int[] slices, 
            int[] eoiDir) throws REBException {
        // Recursive calls share slices and eoiDir with the caller. eoiDir[0] carries the current
        // SOI/EOI direction, so a direction set inside a subroutine stays in force after it
        // returns. Each call returns either a non-negative count (subroutine trailer reached) or a
        // ones complement (program end reached below the top level).
        int videoSlice = 0;
        int ver = bss.getVersion(0);
        // Define opcodes by version
        int opcExecFP = ver == 3 ? SEQ_OPC_EXECUTE_FP : -1;
        int opcExecRP = ver == 3 ? SEQ_OPC_EXECUTE_RP : -1;
        int opcExecFRP = ver == 3 ? SEQ_OPC_EXECUTE_FRP : -1;
        int opcJump = ver == 3 ? SEQ_OPC_JUMP : SEQ_OPC_JUMP_1;
        int opcJumpAP = ver == 3 ? SEQ_OPC_JUMP_AP : -1;
        int opcJumpRP = ver == 3 ? SEQ_OPC_JUMP_RP : -1;
        int opcJumpARP = ver == 3 ? SEQ_OPC_JUMP_ARP : -1;
        int opcEndS = ver == 3 ? SEQ_OPC_END_SUBR : SEQ_OPC_END_SUBR_1;
        int opcEndP = ver == 3 ? SEQ_OPC_END_PROG : SEQ_OPC_END_PROG_1;
        // Program loop
        int subaddV = ver == 3 ? SEQ_PRG_V_SUBADD : SEQ_PRG_V_SUBADD_1;
        // The subroutine address sits at bit 16 on 0.3 and at bit 18 before, matching
        // writeProgJump. The scan stops at an end opcode or an exception; reaching SEQ_MAX_PROGRAM
        // throws below.
        for (int paddr = addr; paddr < SEQ_MAX_PROGRAM; paddr++) {
            int code = prog[paddr];
            // The unsigned shift keeps the opcode in 0..15 even when bit 31 is set (opcodes 8 and
            // up).
            int opcode = code >>> SEQ_PRG_V_OPCODE;
            if (opcode == SEQ_OPC_EXECUTE
                    || opcode == opcExecFP
                    || opcode == opcExecRP
                    || opcode == opcExecFRP) {
                // Execute a function, directly or through parameters
                boolean refExec = (opcode == SEQ_OPC_EXECUTE) || (opcode == opcExecRP);
                // Opcodes 1 and 3 take the function from bits 24-27, while 2 and 4 use those bits
                // as an execRefs index. Opcodes 1 and 2 take the count from the low 24 bits, while
                // 3 and 4 use the low 4 bits as an execReps index. Parameter values come from the
                // cache, so they count only if written through writeExecFunc and writeExecCount.
                boolean parmLoop = (opcode == SEQ_OPC_EXECUTE) || (opcode == opcExecFP);
                // Function
                int func = refExec ?
                    code >> SEQ_PRG_V_FUNC & SEQ_PRG_M_FUNC : execRefs[code >> SEQ_PRG_V_FUNC & SEQ_PRG_M_FUNC];
                // Repeats
                int repeat = parmLoop ?
                    code & SEQ_PRG_M_EXCCNT : execReps[code & SEQ_PRG_M_PARM];
                // A function with neither SOI nor EOI leaves the direction unchanged, and one with
                // a marker sets it. eoiDir[0] starts at 0 in a fresh array, so nothing is counted
                // until an SOI has been seen.
                eoiDir[0] = (eoiDir[func] == 0) ?
                    eoiDir[0] : eoiDir[func];
                // Slices are counted only while the last marker seen was SOI.
                int fSlice = eoiDir[0] > 0 ? slices[func] : 0;
                // The loop bit lies inside the 24-bit count field. A looping function that yields
                // no slices is allowed, because the product below is then zero whatever repeat
                // holds.
                if ((fSlice != 0) && ((repeat & SEQ_PRG_M_LOOP) != 0)) {
                    throw new REBException("Data-producing infinite loop");
                }
                videoSlice += repeat * fSlice;
            } else if (opcode == opcJump
                    || opcode == opcJumpAP
                    || opcode == opcJumpRP
                    || opcode == opcJumpARP) {
                // Jump to subroutine, processed recursively
                if (reflevel >= MAX_SUBR_LEVEL) {
                    // Nesting is capped at MAX_SUBR_LEVEL (16). This also ends a subroutine that
                    // jumps to itself.
                    throw new REBException("Maximum subroutine level exceeded");
                }
                // Start
                boolean refCall = (opcode == opcJump) || (opcode == opcJumpRP);
                boolean parmLoop = (opcode == opcJump) || (opcode == opcJumpAP);
                // The direct jump (5, or 2 before 0.3) and 7 take the subroutine address from the
                // instruction, while 6 and 8 index jumpRefs. The direct jump and 6 take the count
                // from the low bits, while 7 and 8 index jumpReps.
                int refAddr = refCall ?
                    (code >> subaddV) & SEQ_PRG_M_SUBADD : jumpRefs[(code >> subaddV) & SEQ_PRG_M_PARM];
                int repeat = parmLoop ?
                    code & SEQ_PRG_M_SUBCNT : jumpReps[code & SEQ_PRG_M_PARM];
                int sliceSub = getProgSlices(refAddr, reflevel + 1, slices, eoiDir);
                // Negative means the program ended in the subroutine
                videoSlice += sliceSub >= 0 ? repeat * sliceSub : 0xFFFFFFFF ^ sliceSub;
                // Propagate ones complement stop
                if (sliceSub < 0) {
                    // The program has ended, so the rest of this segment is skipped. Only the top
                    // level returns the plain count; deeper levels keep the count complemented so
                    // their callers stop too.
                    return videoSlice ^ (reflevel == 0 ? 0 : 0xFFFFFFFF);
                }
            } else if (opcode == opcEndS) {
                // End of called subroutine
                if (reflevel == 0) {
                    // An end-subroutine word is only valid below the top level.
                    throw new REBException("Subroutine trailer at top level");
                }
                return videoSlice;
            } else if (opcode == opcEndP) {
                // End of program
                // The return value must have complement bits set if invoked recursively.
                return videoSlice ^ (reflevel == 0 ? 0 : 0xFFFFFFFF);
            } else {
                // This includes opcode 0, so a zeroed, never-written program word reached by the
                // trace is reported here.
                throw new REBException("Invalid sequencer opcode (" + opcode + ")");
            }
        }
        // Ran off the end of program memory
        if (reflevel == 0) {
            throw new REBException("Missing end of program");
        } else {
            throw new REBException("Missing subroutine trailer");
        }
    }

    /**
     * Get sequencer version.
     * @return The version.
     */
    public int getVersion() throws REBException {
        return bss.getVersion(0, true);
    }

    // Check that a function-line number is valid.
    // This depends on the version - <0.2.0 has only 4.
    private void checkFunc(int func) throws REBException {
        int maxFunc = bss.isVersion(0, 0) ? SEQ_MAX_FUNC_0 : SEQ_MAX_FUNC;
        if (func < 0 || func >= maxFunc) {
            throw new REBException("Invalid function number: " + func);
        }
    }

    // Check that a time-slice number is valid.
    private void checkSlice(int slice) throws REBException {
        if (slice < 0 || slice >= SEQ_MAX_SLICE) {
            throw new REBException("Invalid time slice number: " + slice);
        }
    }

    // Check that a stack address is valid.
    private void checkStackAddr(int addr) throws REBException {
        if (addr < 0 || addr >= SEQ_MAX_STACK) {
            throw new REBException("Invalid stack address: " + addr);
        }
    }

    // Check that a stack address + count is valid.
    private void checkStackAddr(int addr, int count) throws REBException {
        // count must be positive and the block must end within the stack. Example: addr 4090 with
        // count 6 fits, while count 7 throws.
        if (addr < 0 || count <= 0 || addr + count > SEQ_MAX_STACK) {
            throw new REBException("Invalid stack address/count " + addr + "/" + count);
        }
    }

    // Check that a program address is valid.
    private void checkProgAddr(int addr) throws REBException {
        if (addr < 0 || addr >= SEQ_MAX_PROGRAM) {
            throw new REBException("Invalid program address: " + addr);
        }
    }

    // Check that a program address + count is valid.
    private void checkProgAddr(int addr, int count) throws REBException {
        if (addr < 0 ||  count <= 0 || addr + count > SEQ_MAX_PROGRAM) {
            throw new REBException("Invalid program address/count: " + addr + "/" + count);
        }
    }

    // Check that a 0.3+ parameter address is valid.
    private void checkParamAddr(int addr) throws REBException {
        if (addr < 0 || addr >= SEQ_MAX_PARAMETER) {
            throw new REBException("Invalid parameter address: " + addr);
        }
    }

    // Check that a 0.3+ function-repeat count is valid.
    private void checkExecCount(int count) throws REBException {
        // Accepts 0..0xFFFFFF, including loop bit 23.
        if ((count & ~SEQ_PRG_M_EXCCNT) != 0) {
            throw new REBException("Invalid repetition count: " + count);
        }
    }

    // Check that a jump count is valid (version-dependent).
    private void checkJumpCount(int count) throws REBException {
        // The limit is 16 bits on 0.3 and 17 bits before, matching the jump count fields.
        int mask = bss.isVersion(0, 3) ? SEQ_PRG_M_SUBCNT : SEQ_PRG_M_SUBCNT_1;
        if ((count & ~mask) != 0) {
            throw new REBException("Invalid repetition count: " + count);
        }
   }

}
