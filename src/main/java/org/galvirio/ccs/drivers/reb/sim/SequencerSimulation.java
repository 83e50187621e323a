/*
 * Simulates a sequencer that interprets a program of 32-bit instruction words stored in register
 * arrays mapped into an AddressSpace, and reports function, subroutine, waveform and state events
 * to listeners. Writes through the address space fill the line, time, program and pointer tables
 * and the control registers. trigger or start submits a run to a single worker thread, where
 * runSequencer decodes opcodes, callFunction replays time slices or waits inside an infinite loop,
 * and callSubroutine re-enters runSequencer once per repetition. Infinite loops exchange a
 * LoopExit token through a SynchronousQueue with stop or step, which come from other threads via
 * the STOP and STEP registers or opcode 31. Each run ends in STOPPED or ERROR and yields a
 * FinalState through the returned Future.
 */
package org.galvirio.ccs.drivers.reb.sim;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SequencerSimulation {

    /**
     * Thrown to unwind every nested runSequencer and callSubroutine level at once when the program
     * ends by opcode 15, a top-level return or STOP; start() catches it and reports STOPPED with
     * no exception.
     */
    private static class EndOfProgramException extends Exception {

        public EndOfProgramException() {
        }
    }

    /**
     * RUNNING and LOOPING count as running; LOOPING is set while callFunction sits in an
     * infinite-loop function, and it is the only state in which STEP and STOP are accepted.
     */
    public enum State {
        STOPPED(false),
        RUNNING(true),
        LOOPING(true),
        ERROR(false);
        private final boolean running;

        private State(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }
    }

    public interface StateListener {

        void stateChanged(State oldState, State newState);
    }

    public interface SubroutineListener {

        void subroutineCalled(int jumpAddress, int repetitions);

        void subroutineReturned(int jumpAddress);
    }

    public interface FunctionListener {

        void functionCalled(int function, boolean infiniteLoop, int repetitions);
    }

    public interface WaveformListener {

        void transition(int previousLine, int line, int time, BigDecimal clockPeriod);
    }

    /**
     * Result of one run; the exception is null when the program ended through opcode 15, a
     * top-level return or a STOP.
     */
    public class FinalState {

        private final State stateAtEnd;
        private final Exception exception;
        private final int programCounter;

        private FinalState(State stateAtEnd, int programCounter, Exception exception) {
            this.stateAtEnd = stateAtEnd;
            this.exception = exception;
            this.programCounter = programCounter;
        }

        public State getStateAtEnd() {
            return stateAtEnd;
        }

        public Exception getException() {
            return exception;
        }

        public int getProgramCounter() {
            return programCounter;
        }

    }

    /**
     * Token handed from stop or step to the running loop: STEP leaves only the current
     * infinite-loop function, STOP ends the whole program.
     */
    private static enum LoopExit {

        STEP, STOP
    }

    /**
     * lines and times hold 16 functions of 16 slices each, indexed function*16+slice; a slice
     * whose time is 0 ends its function early.
     */
    private final int[] lines = new int[256];
    private final int[] times = new int[256];
    /**
     * 1024 instruction words; the top 4 bits of each select the opcode.
     */
    private final int[] program = new int[1024];
    /**
     * Pointer tables for opcodes 2-4 and 6-8: a 4-bit field of the instruction picks one of these
     * 16 entries.
     */
    private final int[] execRefs = new int[16];
    private final int[] execReps = new int[16];
    private final int[] jumpRefs = new int[16];
    private final int[] jumpReps = new int[16];
    /**
     * programCounter and stackDepth change only on the worker thread during a run; callSubroutine
     * saves and restores programCounter around each call.
     */
    private int programCounter;
    private int stackDepth;
    private int startAddress;
    /**
     * Set to programCounter + 0x10000000 when a run fails and cleared by the error reset register.
     */
    private int errorFlag;
    private int stripes = 7;
    /**
     * Last line value sent to waveform listeners; it becomes the previous line of the next
     * transition.
     */
    private int output = 0;
    private boolean patternMode = false;
    private boolean scanMode = false;
    /**
     * Both caps apply only when positive; 0 means no cap.
     */
    private int maxSubroutineRepetitions = 0;
    private int maxFunctionRepetitions = 0;
    /**
     * With waveform listeners, this is the number of passes an infinite-loop function makes (0
     * means until STEP or STOP); without them, it is the number of microseconds to wait for STEP
     * or STOP before continuing (0 means wait forever).
     */
    private int renormalization = 0;
    private volatile State state = State.STOPPED;
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<FunctionListener> functionListeners = new CopyOnWriteArrayList<>();
    private final List<SubroutineListener> subroutineListeners = new CopyOnWriteArrayList<>();
    private final List<WaveformListener> waveformListeners = new CopyOnWriteArrayList<>();
    /**
     * SynchronousQueue, so the put in stop or step blocks the caller until the worker's poll or
     * take receives the token.
     */
    private final SynchronousQueue<LoopExit> loopSemaphore = new SynchronousQueue<>();
    /**
     * One worker thread, so runs never overlap; shutdown interrupts it, and the isShutdown checks
     * make the loops throw.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final BigDecimal clockPeriod;
    /**
     * When non-null, this replaces clockPeriod in every waveform transition.
     */
    private BigDecimal clockPeriodOverride;

    public SequencerSimulation(AddressSpace addressSpace) {
        // The clock period defaults to BigDecimal.TEN.
        this(addressSpace, BigDecimal.TEN);
    }

    /**
     * Registers each table and control register at a fixed base address; the sequencer reads the
     * same arrays it hands over here.
     */
    public SequencerSimulation(AddressSpace addressSpace, BigDecimal clockPeriod) {
        this.clockPeriod = clockPeriod;
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x100000, lines));
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x200000, times));
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x300000, program));
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x350000, execRefs));
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x360000, execReps));
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x370000, jumpRefs));
        addressSpace.add(new RegisterSet.ArrayRegisterSet(0x380000, jumpReps));
        addressSpace.add(new StartAddressRegister(0x340000));
        addressSpace.add(new ErrorRegister(0x390000));
        addressSpace.add(new ErrorResetRegister(0x390001));
        addressSpace.add(new StripeRegister(0x400007));
        addressSpace.add(new PatternRegister(0x400006));
        addressSpace.add(new ScanRegister(0x330000));
        addressSpace.add(new ScanResetRegister(0x330001));
        addressSpace.add(new StopRegister(0x320000));
        addressSpace.add(new StepRegister(0x310000));

    }

    private class StartAddressRegister extends RegisterSet.Register {

        StartAddressRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            // The start address must index the program array, 0 to 1023; any other value raises
            // SimulationException showing the value in hex.
            if (value >= 0 && value < program.length) {
                startAddress = value;
            } else {
                throw new SimulationException("Illegal start address %08x", value);
            }
        }

        @Override
        public int read() {
            return startAddress;
        }
    }

    private class ErrorRegister extends RegisterSet.ReadOnlyRegister {

        ErrorRegister(int address) {
            super(address);
        }

        @Override
        public int read() {
            return errorFlag;
        }
    }

    private class ErrorResetRegister extends RegisterSet.WriteOnlyRegister {

        ErrorResetRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            // Clears the flag and, only if the last run ended in ERROR, returns to STOPPED so that
            // start() will accept a new run.
            errorFlag = 0;
            if (state == State.ERROR) {
                stateChanged(State.STOPPED);
            }
        }
    }

    private class StopRegister extends RegisterSet.WriteOnlyRegister {

        StopRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            try {
                // stop() fails with SimulationException unless the sequencer is LOOPING, and it
                // blocks until the worker receives the token.
                stop();
            } catch (InterruptedException ex) {
                throw new SimulationException("Interupted while stopping", ex);
            }
        }
    }

    private class StepRegister extends RegisterSet.WriteOnlyRegister {

        StepRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            try {
                step();
            } catch (InterruptedException ex) {
                throw new SimulationException("Interupted while stepping", ex);
            }
        }
    }

    private class StripeRegister extends RegisterSet.Register {

        StripeRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            stripes = value;
        }

        @Override
        public int read() {
            return stripes;
        }

    }

    private class PatternRegister extends RegisterSet.Register {

        PatternRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            // Only bit 0 is kept, so reads return 0 or 1; the scan register behaves the same way.
            patternMode = (value & 1) != 0;
        }

        @Override
        public int read() {
            return patternMode ? 1 : 0;
        }

    }

    private class ScanRegister extends RegisterSet.Register {

        ScanRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {
            scanMode = (value & 1) != 0;
        }

        @Override
        public int read() {
            return scanMode ? 1 : 0;
        }

    }

    private class ScanResetRegister extends RegisterSet.WriteOnlyRegister {

        ScanResetRegister(int address) {
            super(address);
        }

        @Override
        public void write(int value) {

        }

    }

    /**
     * Opcodes 0-30 start a run at address opcode*4 (for example, 3 starts at 12); opcode 31
     * instead sends STEP to a looping run and returns null rather than a Future.
     */
    public Future<FinalState> trigger(int opcode) {
        if (opcode < 0 || opcode > 31) {
            throw new IllegalArgumentException("Invalid opcode " + opcode);
        }
        if (opcode == 31) {
            try {
                step();
                return null;
            } catch (InterruptedException x) {
                throw new RuntimeException("Unpexcted interrupt");
            }
        }
        // Overwrites the start address register, so a later start() reuses this address.
        startAddress = opcode * 4;
        return start();
    }

    /**
     * Requires STOPPED, so after ERROR the error reset register must be written first; it blocks
     * until the worker has switched to RUNNING, so a following call sees the run in progress.
     */
    public Future<FinalState> start() {
        if (state != State.STOPPED) {
            throw new SimulationException("Attempt to start sequencer when sequencer not cleanly stopped");
        }
        // The caller holds the lock across submit and await, so the worker cannot signal before
        // the caller is waiting.
        Lock lock = new ReentrantLock();
        Condition sequencerStarted = lock.newCondition();
        Callable<FinalState> callable = () -> {
            try {
                // Reset for each run; stackDepth 0 marks the top level.
                programCounter = startAddress;
                stackDepth = 0;
                lock.lock();
                try {
                    stateChanged(State.RUNNING);
                    sequencerStarted.signalAll();
                } finally {
                    lock.unlock();
                }
                runSequencer();
                // A return at the top level, with no subroutine to return to, ends the program.
                endProgram();
            } catch (EndOfProgramException x) {
                // STOP, opcode 15 and a top-level return all arrive here.
                stateChanged(State.STOPPED);
                return new FinalState(state, programCounter, null);
            } catch (InterruptedException | RuntimeException ex) {
                // The error flag encodes the failing address: a failure at 0x20 gives 0x10000020.
                errorFlag = programCounter + 0x10000000;
                stateChanged(State.ERROR);
                return new FinalState(state, programCounter, ex);
            } finally {
                // Whatever the outcome, listeners get a final zero-time transition back to
                // lines[0], slice 0 of function 0.
                if (output != lines[0]) {
                    waveformListeners.stream()
                            .forEach(w -> w.transition(output, lines[0], 0, clockPeriodOverride == null ? clockPeriod : clockPeriodOverride));
                    output = lines[0];
                }
            }
            return null;
        };
        lock.lock();
        try {
            Future<FinalState> future = executor.submit(callable);
            sequencerStarted.awaitUninterruptibly();
            return future;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from the STOP register.
     */
    private void stop() throws InterruptedException {
        if (state != State.LOOPING) {
            throw new SimulationException("Sequencer received STOP command when not in infinite loop");
        }
        loopSemaphore.put(LoopExit.STOP);
    }

    /**
     * Like stop but sends STEP, which resumes the program after the current function.
     */
    private void step() throws InterruptedException {
        if (state != State.LOOPING) {
            throw new SimulationException("Sequencer received STEP command when not in infinite loop");
        }
        loopSemaphore.put(LoopExit.STEP);
    }

    /**
     * shutdownNow interrupts the worker; the isShutdown checks in runSequencer and callFunction
     * then throw InterruptedException, which ends the run in ERROR.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Listeners are notified only on a real change, on whichever thread made it, with the old and
     * new state.
     */
    private void stateChanged(State newState) {
        if (newState != state) {
            State oldState = state;
            state = newState;
            stateListeners.stream().forEach(l -> l.stateChanged(oldState, newState));
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Interprets instructions from programCounter until opcode 14. callSubroutine calls this
     * method recursively, so Java call depth follows stackDepth.
     */
    private void runSequencer() throws EndOfProgramException, InterruptedException {
        loop:
        while (true) {
            if (executor.isShutdown()) {
                throw new InterruptedException("Sequencer is being shutdown");
            }
            int code = program[programCounter];
            // The unsigned shift keeps the opcode in 0 to 15 even when bit 31 is set.
            int opCode = code >>> 28;
            switch (opCode) {
                case 1: { // execute function
                    // Function word: bits 24-27 hold the function, bit 23 the infinite-loop flag,
                    // and bits 0-22 the repetition count.
                    int function = (code >> 24) & 0xf;
                    boolean infiniteLoop = ((code >> 23) & 1) != 0;
                    int repetitions = code & 0x7fffff;
                    callFunction(function, infiniteLoop, repetitions);
                    break;
                }
                case 2: { // execute function through pointer
                    // Here bits 24-27 index execRefs instead of naming the function.
                    int functionPointer = (code >> 24) & 0xf;
                    int function = dereferenceFunctionPointer(functionPointer);
                    boolean infiniteLoop = ((code >> 23) & 1) != 0;
                    int repetitions = code & 0x7fffff;
                    callFunction(function, infiniteLoop, repetitions);
                    break;
                }
                case 3: { // execute function with repetitions through pointer
                    int function = (code >> 24) & 0xf;
                    // The low 4 bits index execReps, whose bit 23 and bits 0-22 supply the loop
                    // flag and the count.
                    int repetitionsPointer = code & 0xf;
                    boolean infiniteLoop = dereferenceInfiniteLoop(repetitionsPointer);
                    int repetitions = dereferenceRepetitions(repetitionsPointer);
                    callFunction(function, infiniteLoop, repetitions);
                    break;
                }
                case 4: { // execute function and repetitions both through pointers
                    int functionPointer = (code >> 24) & 0xf;
                    int repetitionsPointer = code & 0xf;
                    int function = dereferenceFunctionPointer(functionPointer);
                    boolean infiniteLoop = dereferenceInfiniteLoop(repetitionsPointer);
                    int repetitions = dereferenceRepetitions(repetitionsPointer);
                    callFunction(function, infiniteLoop, repetitions);
                    break;
                }
                case 5: { // jump to subroutine
                    // Jump word: bits 16-25 hold the address (0 to 1023) and bits 0-15 the
                    // repetition count.
                    int jumpAddress = (code >> 16) & 0x3ff;
                    int repetitions = code & 0xffff;
                    callSubroutine(jumpAddress, repetitions);
                    break;
                }
                case 6: { // jump to subroutine through pointer
                    // Only 4 bits here, indexing jumpRefs.
                    int jumpPointer = (code >> 16) & 0xf;
                    int jumpAddress = dereferenceJumpPointer(jumpPointer);
                    int repetitions = code & 0xffff;
                    callSubroutine(jumpAddress, repetitions);
                    break;
                }
                case 7: { // jump to subroutine with repetitions through pointer
                    int jumpAddress = (code >> 16) & 0x3ff;
                    // The low 4 bits index jumpReps, whose whole entry is the count.
                    int repetitionsPointer = code & 0xf;
                    int repetitions = dereferenceJumpRepetitions(repetitionsPointer);
                    callSubroutine(jumpAddress, repetitions);
                    break;
                }
                case 8: { // jump to subroutine, address and repetitions both through pointers
                    int jumpPointer = (code >> 16) & 0xf;
                    int repetitionsPointer = code & 0xf;
                    int repetitions = dereferenceJumpRepetitions(repetitionsPointer);
                    int jumpAddress = dereferenceJumpPointer(jumpPointer);
                    callSubroutine(jumpAddress, repetitions);
                    break;
                }
                case 14: // return from subroutine
                    // Ends only this level of runSequencer, returning control to callSubroutine, or at
                    // the top level to start(), which ends the program.
                    break loop;
                case 15: // end of program
                    // endProgram always throws, so control never falls into default.
                    endProgram();
                default:
                    // Opcodes 0 and 9-13 end the run in ERROR.
                    throw new SimulationException("Illegal opcode %08x at address %08x", opCode, programCounter);
            }
            // callSubroutine has already restored programCounter to the jump word, so this steps
            // past it.
            programCounter += 1;
        }
    }

    /**
     * Works in two modes: with waveform listeners it replays the function's slices to them;
     * without, only infinite loops have an effect, waiting for STEP or STOP.
     */
    private void callFunction(int function, boolean infiniteLoop, int repetitions) throws InterruptedException, EndOfProgramException {
        // A zero count skips the call entirely, with no listener events, even when the loop flag
        // is set.
        if (repetitions == 0) {
            return;
        }
        functionListeners.stream().forEach(f -> f.functionCalled(function, infiniteLoop, repetitions));
        if (!waveformListeners.isEmpty()) {
            int actualRepetitions = repetitions;
            // For example, a count of 1000 with a cap of 10 plays 10 passes.
            if (maxFunctionRepetitions > 0 && actualRepetitions > maxFunctionRepetitions) {
                actualRepetitions = maxFunctionRepetitions;
            }
            // An infinite loop ignores the count: it runs renormalization passes, or, with 0,
            // keeps going until STEP or STOP.
            if (infiniteLoop) {
                if (renormalization > 0) {
                    actualRepetitions = renormalization;
                } else {
                    actualRepetitions = 0;
                }
            }
            if (infiniteLoop) {
                stateChanged(State.LOOPING);
            }
            // An actualRepetitions of 0 keeps the condition true on every pass.
            for (int i = 0; (actualRepetitions == 0 || i < actualRepetitions); i++) {
                if (executor.isShutdown()) {
                    throw new InterruptedException("Sequencer is being shutdown");
                }
                if (infiniteLoop) {
                    // This poll does not block, so a token is taken only if stop or step is
                    // already waiting in put; otherwise the pass plays. STEP then continues the
                    // program at the next instruction.
                    LoopExit exit = loopSemaphore.poll();
                    if (exit == LoopExit.STEP) {
                        stateChanged(State.RUNNING);
                        return;
                    } else if (exit == LoopExit.STOP) {
                        throw new EndOfProgramException();
                    }
                }
                // A function has at most 16 slices starting at times[function*16]; the first zero
                // time ends it.
                for (int slice = 0; slice < 16; slice++) {
                    int address = slice + function * 16;
                    if (times[address] == 0) {
                        break;
                    }
                    boolean isFirstSlice = (slice == 0);
                    // address+1 is read only when slice < 15, so it stays within the function's 16
                    // entries.
                    boolean isLastSlice = (slice == 15 || times[address + 1] == 0);
                    // The first slice gets 1 extra tick and the last gets 2; a single slice of
                    // time 5 reports 8, since it is both first and last.
                    int time = times[address] + (isFirstSlice ? 1 : 0) + (isLastSlice ? 2 : 0);
                    int line = lines[address];
                    waveformListeners.stream()
                            .forEach(w -> w.transition(output, line, time, clockPeriodOverride == null ? clockPeriod : clockPeriodOverride));
                    output = line;
                }
            }
            // Reached after a finite renormalization count runs out with no STEP or STOP.
            if (infiniteLoop) {
                stateChanged(State.RUNNING);
            }
            return;
        }

        // Without waveform listeners, finite functions take no time and do nothing beyond
        // notifying the listeners.
        if (infiniteLoop) {
            stateChanged(State.LOOPING);
            // With renormalization set, it waits that many microseconds and continues on timeout
            // (null); otherwise it blocks until STEP or STOP.
            LoopExit exit = renormalization > 0 ? loopSemaphore.poll(renormalization, TimeUnit.MICROSECONDS) : loopSemaphore.take();
            // STOP ends the program; STEP or a timeout resumes RUNNING.
            if (exit != null && exit != LoopExit.STEP) {
                if (exit == LoopExit.STOP) {
                    throw new EndOfProgramException();
                }
            } else {
                stateChanged(State.RUNNING);
            }
        }
    }

    /**
     * Runs the body repetitions times, each pass from jumpAddress to its opcode 14. Depth is
     * checked before the zero-count shortcut, so even a zero count fails at depth 16.
     */
    private void callSubroutine(int jumpAddress, int repetitions) throws EndOfProgramException, InterruptedException {
        if (stackDepth >= 16) {
            throw new SimulationException("Maximum stack depth exceeded");
        }
        if (repetitions == 0) {
            return;
        }
        subroutineListeners.stream().forEach(f -> f.subroutineCalled(jumpAddress, repetitions));
        int actualRepetitions = repetitions;
        if (maxSubroutineRepetitions > 0 && actualRepetitions > maxSubroutineRepetitions) {
            actualRepetitions = maxSubroutineRepetitions;
        }
        stackDepth++;
        // Each pass leaves programCounter at the return word, so it is saved and restored here.
        int saveProgramCounter = programCounter;
        for (int i = 0; i < actualRepetitions; i++) {
            programCounter = jumpAddress;
            runSequencer();
        }
        stackDepth--;
        // Skipped when the body throws, so STOP, end of program or an error raises no return event
        // and leaves stackDepth raised until the next start().
        subroutineListeners.stream().forEach(f -> f.subroutineReturned(jumpAddress));
        programCounter = saveProgramCounter;
    }

    private int dereferenceFunctionPointer(int functionPointer) {
        return execRefs[functionPointer];
    }

    private boolean dereferenceInfiniteLoop(int repetitionsPointer) {
        // Bit 23 is the loop flag and bits 0-22 the count, matching the layout of opcode 1's word.
        return (execReps[repetitionsPointer] & 0x800000) != 0;
    }

    private int dereferenceRepetitions(int repetitionsPointer) {
        return execReps[repetitionsPointer] & 0x7fffff;
    }

    private int dereferenceJumpPointer(int jumpPointer) {
        return jumpRefs[jumpPointer];
    }

    private int dereferenceJumpRepetitions(int jumpPointer) {
        // No masking is applied; the whole entry is the repetition count.
        return jumpReps[jumpPointer];
    }

    private void endProgram() throws EndOfProgramException {
        throw new EndOfProgramException();
    }

    public int getMaxSubroutineRepetitions() {
        return maxSubroutineRepetitions;
    }

    public void setMaxSubroutineRepetitions(int maxSubroutineRepetitions) {
        this.maxSubroutineRepetitions = maxSubroutineRepetitions;
    }

    public int getMaxFunctionRepetitions() {
        return maxFunctionRepetitions;
    }

    public void setMaxFunctionRepetitions(int maxFunctionRepetitions) {
        this.maxFunctionRepetitions = maxFunctionRepetitions;
    }

    public int getRenormalization() {
        return renormalization;
    }

    /**
     * null restores the constructor's period; this affects only transitions emitted after the
     * call.
     */
    public void overrideClockPeriod(BigDecimal clockperiod) {
        clockPeriodOverride = clockperiod;
    }

    /**
     * The worker reads this at each infinite-loop call; see the field for how each mode uses it.
     */
    public void setRenormalization(int renormalization) {
        this.renormalization = renormalization;
    }

    public void addStateListener(StateListener l) {
        stateListeners.add(l);
    }

    public void removeStateListener(StateListener l) {
        stateListeners.remove(l);
    }

    public void addSubroutineListener(SubroutineListener l) {
        subroutineListeners.add(l);
    }

    public void removeSubroutineListener(SubroutineListener l) {
        subroutineListeners.remove(l);
    }

    public void addFunctionListener(FunctionListener l) {
        functionListeners.add(l);
    }

    public void removeFunctionListener(FunctionListener l) {
        functionListeners.remove(l);
    }

    public void addWaveformListener(WaveformListener l) {
        waveformListeners.add(l);
    }

    public void removeWaveformListener(WaveformListener l) {
        waveformListeners.remove(l);
    }

}
