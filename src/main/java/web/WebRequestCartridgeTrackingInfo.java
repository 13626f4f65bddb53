/*
 * Builds a cartridge's tracking report from the tracking model, the configuration and the hardware
 * settings, and posts it to that cartridge's tracking endpoint. The constructor turns every list
 * or array getter into a JSON array; arrays of arrays become nested arrays, and map entries become
 * single-key objects. It also reads a few global values: the calibration-success flag, the shared
 * new-cartridge flag and the gen2 setting. execute sends the prepared body unless the serial is
 * missing or, without forceUpdate, both pumps are stopped. After a send it clears the
 * new-cartridge flag by compare-and-set, so an insertion that happens in between is not lost.
 */
package web;

import controller.wolf.CalibrationThread;

import gui.HardwareConnectionController;
import gui.NanoGUI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import model.CalibrationResult;
import model.CartridgeTrackingInformationModel;
import model.WolfConfiguration;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.UtilityMethods;

public class WebRequestCartridgeTrackingInfo extends WebInterface {

    /**
     * All four arguments must be non-null, because every one is dereferenced while the body is
     * built.
     */
    public WebRequestCartridgeTrackingInfo(WolfConfiguration config, 
                                           CartridgeTrackingInformationModel cartridgeTracker,
                                           HardwareConnectionController hardwareConnectionController,
                                           boolean forceUpdate) {
        // This sets the static serial shared by all WebInterface subclasses, not a per-request
        // value.
        deviceSerial = config.getSerialNumber();
        this.endpoint = "/cartridges/" + cartridgeTracker.getCartridgeID() + "/tracking/";
        this.mForceUpdate = forceUpdate;
        
        JSONArray alignmentsJSON = new JSONArray(cartridgeTracker.getAllAlignments());
        JSONArray sortingDelaysJSON = new JSONArray();
        // Each int[] becomes its own inner array, so two delays {3,5} and {4,6} are sent as
        // [[3,5],[4,6]].
        for (int[] item : cartridgeTracker.getAllSortDelays()) {
            JSONArray delayJSON = new JSONArray(item);
            sortingDelaysJSON.put(delayJSON);
        }
        
        JSONArray osvAPairsJSON = new JSONArray();
        // The A and C travel-time pairs are kept as arrays of string arrays, one inner array per
        // pair.
        for(String[] osvPair : cartridgeTracker.getOSVAPair())
        {
            JSONArray pairJSON = new JSONArray(osvPair);
            osvAPairsJSON.put(pairJSON);
        }

        JSONArray osvCPairsJSON = new JSONArray();
        for(String[] osvPair : cartridgeTracker.getOSVCPair())
        {
            JSONArray pairJSON = new JSONArray(osvPair);
            osvCPairsJSON.put(pairJSON);
        }

        JSONArray calibrationHeaderJSON = new JSONArray(cartridgeTracker.getCalibrationHeader());

        // Each double[] of A, B and C efficiencies becomes one inner array, in the order the model
        // returns them.
        JSONArray aefficienciesJSON = new JSONArray();
        for(double[] item : cartridgeTracker.getAEfficiencies())
        {
            JSONArray efficiencyJSON = new JSONArray(item);
            aefficienciesJSON.put(efficiencyJSON);
        }
        JSONArray befficienciesJSON = new JSONArray();
        for(double[] item : cartridgeTracker.getBEfficiencies())
        {
            JSONArray efficiencyJSON = new JSONArray(item);
            befficienciesJSON.put(efficiencyJSON);
        }
        JSONArray cefficienciesJSON = new JSONArray();

        for(double[] item : cartridgeTracker.getCEfficiencies())
        {
            JSONArray efficiencyJSON = new JSONArray(item);
            cefficienciesJSON.put(efficiencyJSON);
        }
        JSONArray calibrationResultsJSON = new JSONArray();

        // Only the status name and the calculated sort delay of each result are sent.
        for(CalibrationResult item: cartridgeTracker.getCalibrationResults())
        {
            JSONObject result = new JSONObject();
            result.put("status", item.mCalibrationStatus.toString());
            result.put("sort_delay", item.mCalculatedSortDelay);
            calibrationResultsJSON.put(result);
        }

        JSONArray offsetCal = new JSONArray();
        // Each entry becomes its own single-key object, with key and value stringified, so a map
        // {k=v} is sent as [{"k":"v"}]; the order follows the map's iteration.
        for(Map.Entry elem: cartridgeTracker.getOffsetCalculationFailureCases().entrySet()) {
            JSONObject offset = new JSONObject();
            offset.put(elem.getKey().toString(), elem.getValue().toString());
            offsetCal.put(offset);
        }

        JSONArray cartridgeTotalFailures = new JSONArray();
        for(String item : cartridgeTracker.getCartridgeCloggingFailures())
        {
            cartridgeTotalFailures.put(item);
        }
        JSONArray concentrationCheckerTimestamps = new JSONArray();
        for(Long item : cartridgeTracker.getCalibrationConcTimeStamps()) 
        {
            // Each epoch-millisecond value is formatted with strDateFormat in the
            // America/Los_Angeles time zone. A new Calendar and formatter are built for each item.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone(ZoneId.of("America/Los_Angeles")));
            cal.setTimeInMillis(item);
            DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
            dateFormat.setTimeZone(cal.getTimeZone());
            concentrationCheckerTimestamps.put(dateFormat.format(cal.getTime()));
        }
        JSONArray concentrationCheckerValues = new JSONArray();
        for(Double item: cartridgeTracker.getCalibrationConcentrationValues())
        {
            concentrationCheckerValues.put(item);
        }
        JSONArray micronShiftArr = new JSONArray();
        for(Double item: cartridgeTracker.getMicronShiftX())
        {
            micronShiftArr.put(item);
        }

        // The FL4 and FL5 lists are always built, but they are only added to the body for gen2
        // configurations.
        JSONArray cvFL1Rainbow = new JSONArray();
        for(Double item: cartridgeTracker.getFL1CV())
        {
            cvFL1Rainbow.put(item);
        }
        JSONArray cvFL2Rainbow = new JSONArray();
        for(Double item: cartridgeTracker.getFL2CV())
        {
            cvFL2Rainbow.put(item);
        }
        JSONArray cvFL3Rainbow = new JSONArray();
        for(Double item: cartridgeTracker.getFL3CV())
        {
            cvFL3Rainbow.put(item);
        }
        JSONArray cvFL4Rainbow = new JSONArray();
        for(Double item: cartridgeTracker.getFL4CV())
        {
            cvFL4Rainbow.put(item);
        }
        JSONArray cvFL5Rainbow = new JSONArray();
        for(Double item: cartridgeTracker.getFL5CV())
        {
            cvFL5Rainbow.put(item);
        }

        // Hold times for A and C are copied one by one into plain JSON number arrays.
        JSONArray aHoldTimesJSON = new JSONArray();
        for (Double item: cartridgeTracker.getHoldATimes()) 
        {
            aHoldTimesJSON.put(item);
        }

        JSONArray cHoldTimesJSON = new JSONArray();
        for (Double item: cartridgeTracker.getHoldCTimes()) 
        {
            cHoldTimesJSON.put(item);
        }


        // Enum names are sent; a null type or experiment type throws a NullPointerException.
        String cartridge_type = cartridgeTracker.getType().name();
        String experiment_type = cartridgeTracker.getExpType().name();
        // get server-aware timestamp:
        String timeStamp = getTimeStampForServer();

        // Starts from an empty object, unlike the other requests, because every value here is
        // added with its own JSON type.
        mMapJSON = new JSONObject();
        mMapJSON.put("wolfviewer_version", mWolfVersionName);
        mMapJSON.put("cartridge_id", cartridgeTracker.getCartridgeID());
        mMapJSON.put("alignments", alignmentsJSON);
        mMapJSON.put("device_serial", config.getSerialNumber());
        mMapJSON.put("analysis_time", cartridgeTracker.getTotalAnalysisTime());
        mMapJSON.put("sorting_time", cartridgeTracker.getTotalSortingTime());
        mMapJSON.put("idle_time", cartridgeTracker.getTotalIdleTime());
        mMapJSON.put("bringup_time", cartridgeTracker.getTotalBringupTime());
        mMapJSON.put("calibration_time", cartridgeTracker.getTotalCalibrationTime());
        // This is a static flag on CalibrationThread, so it reflects calibration across the
        // application rather than a value read from this cartridge's model.
        mMapJSON.put("calibration_successful", CalibrationThread.mCalibrationEverSuccessful);
        mMapJSON.put("prime_count", cartridgeTracker.getNumPrimes());
        mMapJSON.put("flush_three_min_count", cartridgeTracker.getNum3MinuteFlushes());
        mMapJSON.put("flush_ten_min_count", cartridgeTracker.getNum10MinuteFlushes());
        mMapJSON.put("calibration_results", calibrationResultsJSON);
        mMapJSON.put("offset_calculation_failure_cases_list", offsetCal);
        mMapJSON.put("leak_status", cartridgeTracker.getLeakStatus());
        mMapJSON.put("clog_status", cartridgeTracker.getClogStatus());
        mMapJSON.put("successful_priming_status", cartridgeTracker.getSuccessfulPrimingStatus());
        mMapJSON.put("successful_experimenting_status", cartridgeTracker.getSuccessfulExperimentStatus());
        mMapJSON.put("cartridge_type", cartridge_type);
        mMapJSON.put("experiment_type", experiment_type);
        mMapJSON.put("faster_flow_rate", cartridgeTracker.getFasterFlowRateRate()); 
        mMapJSON.put("faster_flow_rate_tag", cartridgeTracker.getFasterFlowRateTag());
        mMapJSON.put("calibration_header", calibrationHeaderJSON);
        mMapJSON.put("a_efficiencies_list", aefficienciesJSON);
        mMapJSON.put("b_efficiencies_list", befficienciesJSON);
        mMapJSON.put("c_efficiencies_list", cefficienciesJSON);
        mMapJSON.put("osv_a_travelTimes", osvAPairsJSON);
        mMapJSON.put("osv_c_travelTimes", osvCPairsJSON);
        mMapJSON.put("cartridge_clogging_leak_failures", cartridgeTotalFailures);
        mMapJSON.put("scSortingTime", cartridgeTracker.getSCTotalSortingTime());
        mMapJSON.put("plateSize", cartridgeTracker.getPlateSize());
        // Hold-time settings come from the controller passed in, not from the tracking model.
        mMapJSON.put("pzt_holdTime_a", hardwareConnectionController.getSettings().getPZTHoldTimeA());
        mMapJSON.put("pzt_holdTime_c", hardwareConnectionController.getSettings().getPZTHoldTimeC());
        // The shared flag is read here and cleared by execute once this request is sent, so a
        // request that execute skips leaves the insertion for the next one.
        mMapJSON.put("new_cartridge_inserted", NanoGUI.mNewCartridgeInserted.get());
        // The timestamp marks construction time, so a delayed execute still reports when the
        // snapshot was taken.
        mMapJSON.put("timeStamp", timeStamp);
        mMapJSON.put("single_cell_plates_ran", cartridgeTracker.getNumSCPlatesRan());
        mMapJSON.put("concentration_checker_timestamp", concentrationCheckerTimestamps);
        mMapJSON.put("concentration_checker_values", concentrationCheckerValues);
        mMapJSON.put("cartridge_micronX_shift", micronShiftArr);
        mMapJSON.put("cartridge_CV_FL1", cvFL1Rainbow);
        mMapJSON.put("cartridge_CV_FL2", cvFL2Rainbow);
        mMapJSON.put("cartridge_CV_FL3", cvFL3Rainbow);
        mMapJSON.put("A_Hold_Times", aHoldTimesJSON);
        mMapJSON.put("C_Hold_Times", cHoldTimesJSON);
        mMapJSON.put("cartridge_material_type", cartridgeTracker.getMaterialType().toString());
        // The gen2 check reads the global NanoGUI.mWolfConfig, not the config argument passed to
        // the constructor.
        if(NanoGUI.mWolfConfig.isGen2Config())
        {
            mMapJSON.put("cartridge_CV_FL4", cvFL4Rainbow);
            mMapJSON.put("cartridge_CV_FL5", cvFL5Rainbow);
        }
    }

    @Override
    /**
     * Override the execute method to upload the cartridge tracking info
     */
    public void execute() {

        // skip if no device serial is set:
        if (deviceSerial == null) {
            // The new-cartridge flag is left untouched when the send is skipped here.
            return;
        }

        // unless the upload is forced, skip it while both pumps are stopped:
        if(!mForceUpdate&&NanoGUI.returnGUI().getHardwareConnectionController() != null){
            HardwareConnectionController hwc = NanoGUI.returnGUI().getHardwareConnectionController();
            if (hwc.getPumpController().getCurrentSpeed(0) == 0 && hwc.getPumpController().getCurrentSpeed(1) == 0){
                return;
            }
        }

        // full url:
        String url = WebBaseURL.getBaseURL() + endpoint;
        try {
      
            // set headers:
            headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
            headerMap.put("User-Agent", mWolfVersionName);

            // The body is posted as captured at construction; none of the tracker or pump state is
            // re-read here.
            Request request = postJSON(mMapJSON.toString(), url, headerMap);
            handleRequest(request, mMapJSON.toString(), endpoint);
            // Clears the flag only if this request reported the insertion and none came since.
            NanoGUI.mNewCartridgeInserted.compareAndSet(mMapJSON.getBoolean("new_cartridge_inserted"), false);

        } catch(RuntimeException e) {
            // Only RuntimeExceptions are caught; after one, the new-cartridge flag is not cleared,
            // so the next request reports the insertion again.
            UtilityMethods.printStackTrace(e);
        }
    }

    /**
     * Set only by the constructor; when true, the stopped-pump check in execute is bypassed.
     */
    private boolean mForceUpdate = false;
}
