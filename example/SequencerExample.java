import org.galvirio.ccs.drivers.reb.BaseSet;
import org.galvirio.ccs.drivers.reb.RegClient;
import org.galvirio.ccs.drivers.reb.Sequencer;
import org.galvirio.ccs.drivers.reb.sim.ClientFactorySimulation;

/**
 * Programs and runs one function on the simulated REB.
 */
public class SequencerExample {

    public static void main(String[] args) throws Exception {
        BaseSet bss = new BaseSet();
        bss.setClientFactory(new ClientFactorySimulation(false));
        bss.open(RegClient.HDW_TYPE_DAQ0, 1, "eth0");
        Sequencer seq = new Sequencer(bss);
        // Function 1: start of image, then an ADC trigger, then idle.
        seq.writeLines(1, new int[]{Sequencer.SEQ_LINE_SOI, Sequencer.SEQ_LINE_TRG, 0});
        seq.writeTimes(1, new int[]{10, 5, 5});
        seq.writeProgExec(0, 1, 4);
        seq.writeProgEnd(1);
        System.out.println("Slices: " + seq.getCacheSliceCount());
        bss.enable(1); // the time base, so the trigger time counts
        seq.enable();
        seq.waitDone(1000);
        System.out.println("Trigger time: " + seq.getTriggerTime());
        System.out.println("Error address: " + seq.getErrorAddr());
        bss.close();
        System.exit(0); // ends the simulated sequencer's thread too
    }

}
