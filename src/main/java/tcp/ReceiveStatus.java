/*
 * Decodes a fixed-layout status message into a RunDataHousing, stamps it with the local receive
 * time, and publishes it to the querier's status buffer and to GUIDataHousing. One-byte flags come
 * first, then 4-byte unsigned counters and 8-byte doubles at fixed offsets. When the workflow is
 * sorting with single-cell mode on, it also sends an OSVEvent to the OSVEventAdapter singleton if
 * the combined A and C OSV counts differ from the last ones it saw. Errors in that OSV step are
 * logged and do not undo the publishing already done.
 */
package tcp;

import com.weldezo.wolfi.singlecell.daq.OSVEvent;

import controller.wolf.OSVEventAdapter;

import data.structure.GUIDataHousing;
import data.structure.NanoGUIModel;
import data.structure.RunDataHousing;

import enums.WorkflowStatus;

import gui.NanoGUI;

import java.time.Instant;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceiveStatus extends TCPDeserialize implements Runnable {
    private static final Logger log = LogManager.getLogger(ReceiveStatus.class);

    /**
     * One RunDataHousing per ReceiveStatus instance; deserialize fills and publishes this same
     * object.
     */
    RunDataHousing rdh = new RunDataHousing();
    private byte[] message;
    private IDataQuerier mQuerier;

    public ReceiveStatus(byte[] message, IDataQuerier querier) {
        this.message = message;
        this.mQuerier = Objects.requireNonNull(querier);
    }

    public void run() {
        deserialize(message);
    }

    @SuppressWarnings("unused")
    void deserialize(byte[] inMessage) {

        // Bytes 2 through 13 are one flag each; offsets 0 and 1 are not read here.
        rdh.setLaserOn(bytesToBool(parseBoolByte(message, 2)));
        rdh.set12V(bytesToBool(parseBoolByte(message, 3)));
        rdh.setPogo(bytesToBool(parseBoolByte(message, 4)));
        rdh.setFP1Pwr(bytesToBool(parseBoolByte(message, 5)));
        rdh.setFP1Present(bytesToBool(parseBoolByte(message, 6)));
        rdh.setLoop1Safe(bytesToBool(parseBoolByte(message, 7)));
        rdh.setLoop1Cover(bytesToBool(parseBoolByte(message, 8)));
        rdh.setLoop1Door(bytesToBool(parseBoolByte(message, 9)));
        rdh.setLoop1Cart(bytesToBool(parseBoolByte(message, 10)));
        rdh.setLoop2Safe(bytesToBool(parseBoolByte(message, 11)));
        rdh.setLeakSensorOk(bytesToBool(parseBoolByte(message, 12)));
        rdh.setLoop2Door(bytesToBool(parseBoolByte(message, 13)));
        // Counters are 4-byte unsigned values at 14, 18, 22, 26, 30 and 34, ending at byte 37;
        // bytes 38 to 57 are not read.
        rdh.setAImpedanceCount(bytesToUnsignedInt(parseBytes(message, 14, 4)));
        rdh.setBImpedanceCount(bytesToUnsignedInt(parseBytes(message, 18, 4)));
        rdh.setCImpedanceCount(bytesToUnsignedInt(parseBytes(message, 22, 4)));
        rdh.setATriggerCount(bytesToUnsignedInt(parseBytes(message, 26, 4)));
        rdh.setAbortedCount(bytesToUnsignedInt(parseBytes(message, 30, 4)));
        rdh.setCTriggerCount(bytesToUnsignedInt(parseBytes(message, 34, 4)));
        // Read straight from the array rather than through parseBoolByte; this flag decides
        // whether measurements are flushed below.
        rdh.setSingleCellCmdFinished(bytesToBool(message[58]));

        rdh.setPeakToPeakImpedanceA(bytesToDouble(parseBytes(message, 59, 8)));
        rdh.setPeakToPeakImpedanceB(bytesToDouble(parseBytes(message, 67, 8)));
        rdh.setPeakToPeakImpedanceC(bytesToDouble(parseBytes(message, 75, 8)));

        rdh.setOSVACount(bytesToUnsignedInt(parseBytes(message, 83, 4)));
        rdh.setOSVBCount(bytesToUnsignedInt(parseBytes(message, 87, 4)));
        rdh.setOSVCCount(bytesToUnsignedInt(parseBytes(message, 91, 4)));

        rdh.setPeakToPeakOSVA(bytesToDouble(parseBytes(message, 95, 8)));
        rdh.setPeakToPeakOSVB(bytesToDouble(parseBytes(message, 103, 8)));
        rdh.setPeakToPeakOSVC(bytesToDouble(parseBytes(message, 111, 8)));

        // The timestamp is when decoding ran, not a value from the message; the last field ends at
        // offset 118, so the message needs at least 119 bytes.
        rdh.setTimeStamp(System.currentTimeMillis());

        if (mQuerier == null) {
            log.error("FirmwareDataQuerier is NULL, unable to receive status message.");
            return;
        }

        // Add current status to global status buffer
        mQuerier.addStatusMessage(rdh);
        
        // the sort events received before a finished single-cell command reach the plating engine
        // before it sees the command done (the distribution thread flushes only every uiRefreshRate ms)
        if (rdh.getSingleCellCmdStatus()) GUIDataHousing.flushMeasurements();
        GUIDataHousing.setRunData(rdh);

        try {
            if (NanoGUIModel.getWolfStatus().equals(WorkflowStatus.SORTING) && NanoGUI.returnGUI().mSingleCellSettings.isSingleCellOn()) { //Need to be in sortingWizard
                // Example: A=4 and C=3 give 7; if the adapter last saw 7, no event is built, even
                // when A and C moved in opposite directions or only B changed.
                long currentOsvCountAandC = rdh.getOSVAImpedanceCount() + rdh.getOSVCImpedanceCount();
                // Only report an OSV event when the combined A and C counts changed
                if (currentOsvCountAandC != OSVEventAdapter.getInstance().getLastOsvCountsAandC()) {
                    OSVEvent osvEvent = OSVEvent.builder()
                        .osvCountA(rdh.getOSVAImpedanceCount())
                        .osvCountB(rdh.getOSVBImpedanceCount())
                        .osvCountC(rdh.getOSVCImpedanceCount())
                        .timestamp(Instant.now())
                        .build();

                    OSVEventAdapter.getInstance().processOSVEvent(osvEvent);
                }

            }
        } catch (Exception e) {
            // Catching here keeps a failure in the GUI or adapter lookup from escaping run; the
            // status was already stored above.
            log.error("Unable to process OSV event from status message.", e);
        }
    }

}
