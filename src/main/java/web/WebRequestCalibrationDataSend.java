package web;

import java.util.Map;

import okhttp3.Request;

import org.json.JSONObject;

import utilities.UtilityMethods;

/**
 * Posts a calibration statistics map unchanged, plus a timestamp, to "/calibration/<serial>/".
 */
public class WebRequestCalibrationDataSend extends WebInterface {
    public WebRequestCalibrationDataSend(String deviceSerial, Map<String, String> CalibrationStatisticsCalcMap) {

        // the endpoint indicates where on the server the
        // post request will go:
        endpoint = "/calibration/" + deviceSerial + "/";
        // Overwrites the static serial shared by all requests.
        WebInterface.deviceSerial = deviceSerial;


        // get server-aware timestamp:
        String timeStamp = getTimeStampForServer();

        mMapJSON = new JSONObject(CalibrationStatisticsCalcMap);
        // Added after wrapping the map, so any "timeStamp" key already in the map is overwritten.
        mMapJSON.put("timeStamp", timeStamp);

    }


    @Override
    /**
     * Override the execute method to upload the calibration data
     */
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
            Request request = postJSON(mMapJSON.toString(), url, headerMap);
            handleRequest(request, mMapJSON.toString(), endpoint);
        } catch (RuntimeException e) {
            UtilityMethods.printStackTrace(e);
        }
    }
}
