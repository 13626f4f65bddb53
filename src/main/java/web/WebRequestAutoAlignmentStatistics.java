/*
 * Collects the results of one auto-alignment through the controller interface, then reports them
 * as a single JSON record. It stores named motor positions with their timestamps, the final motor
 * offsets, the abort and finished flags, and the mode. sendAlignmentStats builds the record in
 * execute, appends it to a local log file when the sorter is not connected, and posts it. It then
 * clears the collected data so the next alignment starts empty. cartridgeId and alignmentMode
 * survive that reset, while setNewCartridge clears everything and sets a new cartridge.
 */
package web;

import controller.chipAlignment.IWebInterfaceController;

import gui.NanoGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebRequestAutoAlignmentStatistics extends WebInterface implements IWebInterfaceController {

    /**
     * All three collections start empty, so execute can run before anything is added and sends
     * JSON null for each one.
     */
    public WebRequestAutoAlignmentStatistics(String deviceSerial, String cartridgeId) {

        this.endpoint = "/error/autoAlignmentStatistics/";
        WebInterface.deviceSerial = deviceSerial;
        this.cartridgeId = cartridgeId;

        alignmentOffsets = new JSONObject();
        alignmentLocations = new JSONObject();
        alignmentTimestamps = new JSONObject();

        manuallyAborted = false;
        finishedAligning = false;
    }

    @Override
    public void addAlignmentStatistic(String description, float[] motorPositions) {

        // Only exactly three values, read as X, Y and Z, are recorded; any other length is dropped
        // without notice, and a null array throws a NullPointerException.
        if (motorPositions.length != 3) {
            return;
        }

        JSONObject motorValues = new JSONObject();

        motorValues.put("X", motorPositions[0]);
        motorValues.put("Y", motorPositions[1]);
        motorValues.put("Z", motorPositions[2]);

        // Entries are keyed by description, so adding the same description again overwrites both
        // its location and its timestamp.
        alignmentLocations.put(description, motorValues);
        alignmentTimestamps.put(description, getTimeStampForServer());
    }

    @Override
    public void addAlignmentMotorOffsets(float xOffset, float yOffset, float zOffset) {

        // Fixed keys mean the last call wins; offsets are not accumulated.
        alignmentOffsets.put("X", xOffset);
        alignmentOffsets.put("Y", yOffset);
        alignmentOffsets.put("Z", zOffset);
    }

    @Override
    public void setAlignmentManualAbort(boolean manuallyAborted) {

        this.manuallyAborted = manuallyAborted;
    }

    /**
     * @brief clears all the data from the current call
     */
    private void reset() {

        // reset does not touch cartridgeId or alignmentMode.
        alignmentLocations = new JSONObject();
        alignmentOffsets = new JSONObject();
        alignmentTimestamps = new JSONObject();

        manuallyAborted = false;
        finishedAligning = false;
    }

    /** 
     * @brief sets the cartridge Id to send to server and resets all the other data
     * @param cartridge
     */
    @Override
    public void setNewCartridge(String cartridge) {
        // Clearing first keeps data gathered for the previous cartridge from being sent under the
        // new id.
        reset();
        cartridgeId = cartridge;
    }

    @Override
    public void setFinishedAligning(boolean finished) {
        finishedAligning = finished;
    }

    @Override
    public void setAlignmentMode(String mode) { this.alignmentMode = mode; }

    @Override
    public void execute() {

        // skip if no device serial is set:
        if (deviceSerial == null) {
            return;
        }

        String timeStamp = getTimeStampForServer();

        // A fresh body is built on every execute, so nothing from an earlier send remains.
        Map<String, String> jsonDataMap = new HashMap<>();

        mMapJSON = new JSONObject(jsonDataMap);

        mMapJSON.put("created_at", timeStamp);
        mMapJSON.put("device", deviceSerial);
        mMapJSON.put("cartridge", cartridgeId);
        mMapJSON.put("alignment_mode", alignmentMode);

        // Each collection is sent as a one-element array holding the whole object, or JSON null
        // when empty; for example, locations "start" and "end" give
        // "locations":[{"start":{...},"end":{...}}].
        if (alignmentLocations.length() > 0) {
            JSONArray al = new JSONArray();
            al.put(alignmentLocations);
            mMapJSON.put("locations", al);
        } else {
            mMapJSON.put("locations", JSONObject.NULL);
        }

        if (alignmentTimestamps.length() > 0) {
            JSONArray at = new JSONArray();
            at.put(alignmentTimestamps);
            mMapJSON.put("timestamps", at);
        } else {
            mMapJSON.put("timestamps", JSONObject.NULL);
        }

        if (alignmentOffsets.length() > 0) {
            JSONArray ao = new JSONArray();
            ao.put(alignmentOffsets);
            mMapJSON.put("final_motor_offsets", ao);
        } else {
            mMapJSON.put("final_motor_offsets", JSONObject.NULL);
        }

        // Both flags are always present, defaulting to false after construction or reset.
        mMapJSON.put("manually_aborted", manuallyAborted);
        mMapJSON.put("finished_alignment", finishedAligning);

        // full url:
        String url = WebBaseURL.getBaseURL() + endpoint;

        try {

            // set headers:
            headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
            headerMap.put("User-Agent", mWolfVersionName);

            // The trimmed string is used for the log, the local file and the POST, so all three
            // carry identical text.
            String jsonString = mMapJSON.toString().trim();
            log.error(jsonString);

            File folder;
            String fname;
            BufferedWriter alignmentLog;

            // keep a local copy of the statistics while the sorter is not connected
            if(!NanoGUI.returnGUI().getHardwareConnectionController().isSorterConnected())
            {
                // The relative path resolves against the process working directory.
                folder = new File("files/offlineAlignmentLog");
                if(!folder.exists())
                    folder.mkdirs();
                try {
                    fname = folder.getAbsolutePath() + File.separator + "alignmentLog.txt";
                    // Opened in append mode with one JSON record per line, so the file grows
                    // across alignments. A write failure is only logged and does not stop the POST
                    // below.
                    alignmentLog = new BufferedWriter(new FileWriter(fname, true)); //appends the string to the file
                    alignmentLog.write(jsonString);
                    alignmentLog.newLine();
                    alignmentLog.close();
                }
                catch(IOException e){
                    log.error("Error writing to alignmentLog");
                }

            }
            // The POST is attempted whether or not the sorter is connected; the local file only
            // adds a copy.
            Request request = postJSON(jsonString, url, headerMap);
            handleRequest(request, jsonString, endpoint);

        } catch(Exception e) {
            // Any exception, checked or not, is logged at debug level with its message only.
            log.debug(e.getMessage());
        }
    }

    @Override
    public void sendAlignmentStats() {
        // reset runs even when execute returned early because of a null serial, so that
        // alignment's data is discarded.
        execute();
        reset();
    }

    private JSONObject alignmentLocations;

    private JSONObject alignmentOffsets;

    private JSONObject alignmentTimestamps;

    private String cartridgeId;

    private boolean manuallyAborted = false;

    private boolean finishedAligning = false;

    private String alignmentMode;

    private static final Logger log = LogManager.getLogger(WebRequestAutoAlignmentStatistics.class);
}
