/*
 * Builds one status snapshot of a run when constructed and posts it to the device's status
 * endpoint when execute is called. The constructor flattens counters, flags, fluid levels and
 * user-interaction counts into a string map. It then nests the gate maps, the collection criteria
 * and the single-cell tracking position as JSON objects. The body and its timestamp are fixed at
 * construction, so execute only sends what was captured then. The constructor also writes the
 * static WebInterface.deviceSerial, which execute checks before sending.
 */
package web;

import java.util.HashMap;
import java.util.Map;

import model.SingleCellPhoneTrackingInfo;
import model.UserInteractionTrackingModel;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class WebRequestAppStatusUpdate extends WebInterface {

    public WebRequestAppStatusUpdate(
            String deviceSerial,
            String wolfVersion,
            String cartridgeID,
            int elapsed,
            int totalCellCount, int ATriggerCount,
            int AImpedanceCount, double AEfficiency,
            int CTriggerCount, int CImpedanceCount,
            double CEfficiency, int BImpedanceCount, int abortedCount, double volume, String state,
            String guiStage,
            boolean sampleRunningStatus,
            boolean sheathRunningStatus,
            UserInteractionTrackingModel mUserInteractionTrackingModel,
            Map<String, String> gates,
            Map<String, String> pushGates,
            Map<String, String> pullGates,
            Map<String, String> collectionCriteriaMap,
            SingleCellPhoneTrackingInfo singleCellPhoneInfo,
            double sampleLeft, double sheathLeft, boolean isGen2) {

        // the endpoint indicates where on the server the
        // post request will go:
        endpoint = "/status/" + deviceSerial + "/";
        // deviceSerial is static on WebInterface, so this assignment is seen by every request
        // object, and execute in any subclass uses whichever serial was set last.
        WebInterface.deviceSerial = deviceSerial;

        // get server-aware timestamp:
        String timeStamp = getTimeStampForServer();
        // Each gate map becomes a nested JSON object, so the server receives these as objects
        // rather than strings.
        JSONObject gateMapJSON = new JSONObject(gates);
        JSONObject pullGateMapJSON = new JSONObject(pullGates);
        JSONObject pushGateMapJSON = new JSONObject(pushGates);
        JSONObject collectionCriteriaMapJSON = new JSONObject(collectionCriteriaMap); 
        // singleCellPhoneInfo must be non-null: the getter calls below throw a
        // NullPointerException before any body exists.
        JSONObject singleCellPhoneAppInfo = new JSONObject(new HashMap<>());
        singleCellPhoneAppInfo.put("start_row", singleCellPhoneInfo.getStartRow());
        singleCellPhoneAppInfo.put("start_col", singleCellPhoneInfo.getStartCol());
        singleCellPhoneAppInfo.put("end_row", singleCellPhoneInfo.getEndRow());
        singleCellPhoneAppInfo.put("end_col", singleCellPhoneInfo.getEndCol());
        singleCellPhoneAppInfo.put("current_position", singleCellPhoneInfo.getCurrentPosition());

        // Every scalar is stored as a string, so numbers and booleans reach the server as JSON
        // strings; for example elapsed 125 is sent as "125" and isGen2 true as "true".
        Map<String, String> jsonDataMap = new HashMap<>();
        jsonDataMap.put("wolf_version", wolfVersion);
        jsonDataMap.put("cartridge_id", cartridgeID);
        jsonDataMap.put("elapsed", Integer.toString(elapsed));
        jsonDataMap.put("total_cell_count", Integer.toString(totalCellCount));
        jsonDataMap.put("a_trigger_count", Integer.toString(ATriggerCount));
        jsonDataMap.put("a_impedance_count", Integer.toString(AImpedanceCount));
        jsonDataMap.put("a_efficiency", Double.toString(AEfficiency));
        jsonDataMap.put("c_trigger_count", Integer.toString(CTriggerCount));
        jsonDataMap.put("c_impedance_count", Integer.toString(CImpedanceCount));
        jsonDataMap.put("c_efficiency", Double.toString(CEfficiency));
        jsonDataMap.put("b_impedance_count", Integer.toString(BImpedanceCount));
        jsonDataMap.put("volume",  Double.toString(volume));
        jsonDataMap.put("state", state);
        jsonDataMap.put("gui_stage", guiStage);
        jsonDataMap.put("aborted_count", Integer.toString(abortedCount));
        jsonDataMap.put("sample_running_status", Boolean.toString(sampleRunningStatus));
        jsonDataMap.put("sheath_running_status", Boolean.toString(sheathRunningStatus));

        // mUserInteractionTrackingModel must be non-null; these counts are read once here, so
        // later changes to the model are not sent.
        jsonDataMap.put("power_user_setting_change_counts", Integer.toString(mUserInteractionTrackingModel.getPowerUserSettingsChangeCounts()));
        jsonDataMap.put("clog_detection_counts", Integer.toString(mUserInteractionTrackingModel.getClogDetectionCounts()));

        jsonDataMap.put("n1_alignment_counts", Integer.toString(mUserInteractionTrackingModel.getN1AlignmentCounts()));
        jsonDataMap.put("n1_plate_created_counts", Integer.toString(mUserInteractionTrackingModel.getN1PlateCreatedCounts()));
        jsonDataMap.put("osv_beg_check_count", Integer.toString(mUserInteractionTrackingModel.getOSVBegCheckCount()));
        jsonDataMap.put("osv_end_check_count", Integer.toString(mUserInteractionTrackingModel.getOSVEndCheckCount()));
        jsonDataMap.put("sample_settling_counts", Integer.toString(mUserInteractionTrackingModel.getSampleSettlingCounts()));
        jsonDataMap.put("sample_left", Double.toString(sampleLeft));
        jsonDataMap.put("sheath_left", Double.toString(sheathLeft));
        jsonDataMap.put("is_gen2", Boolean.toString(isGen2));

        // The flat string map forms the top level, and the nested objects and timestamp are added
        // as extra keys afterwards.
        mMapJSON = new JSONObject(jsonDataMap);
        mMapJSON.put("gates",gateMapJSON);
        mMapJSON.put("push_gates",pushGateMapJSON);
        mMapJSON.put("pull_gates",pullGateMapJSON);
        mMapJSON.put("collection_criteria",collectionCriteriaMapJSON);
        // The timestamp records when the snapshot was built, not when execute sends it.
        mMapJSON.put("timeStamp", timeStamp);
        mMapJSON.put("single_cell_tracking_info", singleCellPhoneAppInfo);
    }

    /**
     * Returns without any network call while the shared static serial is null.
     */
    @Override
    public void execute() {

        // skip if no device serial is set:
        if (deviceSerial == null) {
            return;
        }

        // full url:
        String url = WebBaseURL.getBaseURL() + endpoint;

        try {
            // set headers:
            headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
            headerMap.put("User-Agent", mWolfVersionName);
            // The body is serialized once for the POST and again for handleRequest; both strings
            // match because mMapJSON is not changed in between.
            Request request = postJSON(mMapJSON.toString(), url, headerMap);
            handleRequest(request, mMapJSON.toString(), endpoint);
        } catch(RuntimeException e) {
            // Only RuntimeExceptions are caught here; they are logged with their stack trace and
            // not rethrown.
            log.error(e.getMessage(), e);
        }
    }

    private static final Logger log = LogManager.getLogger(WebRequestAppStatusUpdate.class);
}
