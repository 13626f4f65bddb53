/*
 * Builds and posts a JSON report for one device. The constructor assembles the payload once: one
 * array element per OSV count tracker, plus the cartridge, median and detection-switch fields and
 * a server timestamp. execute() then posts that payload to the device's /osv/ endpoint through the
 * inherited postJSON and handleRequest helpers. Runtime failures while sending are printed, not
 * rethrown.
 */
package web;

import gui.NanoGUI;

import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.UtilityMethods;

public class WebRequestOSVDataSend extends WebInterface {
    public WebRequestOSVDataSend(String deviceSerial, String cartridgeID, int bscMedian, boolean clogDetectionSwitch,
                                 int fscMedian, List<NanoGUI.OSVCountTracker> osvCounts, boolean settlingDetectionSwitch){
        this.deviceSerial = deviceSerial;
        this.endpoint = "/osv/" + this.deviceSerial + "/";
        mMapJSON = new JSONObject();
        JSONObject osvJsonObject;
        // The timestamp is taken when the object is built, not when execute() later sends the
        // payload.
        String timestamp = getTimeStampForServer();
        JSONArray osvJsonArray = new JSONArray();
        // Each tracker becomes one object in list order, so an empty list yields an empty array
        // under osvJsonObject.
        for(NanoGUI.OSVCountTracker osvTracker : osvCounts) {
            osvJsonObject = new JSONObject();
            osvJsonObject.put("TimeStamp", osvTracker.timeStamp);
            osvJsonObject.put("AOSVCounts", osvTracker.AOSVCounts);
            osvJsonObject.put("BOSVCounts", osvTracker.BOSVCounts);
            osvJsonObject.put("COSVCounts", osvTracker.COSVCounts);
            osvJsonArray.put(osvJsonObject);
        }
        mMapJSON.put("cartridgeId", cartridgeID);
        mMapJSON.put("deviceSerial", this.deviceSerial);
        mMapJSON.put("bscMedian", bscMedian);
        mMapJSON.put("clogDetectionSwitch", clogDetectionSwitch);
        mMapJSON.put("fscMedian", fscMedian);
        mMapJSON.put("settlingDetectionSwitch", settlingDetectionSwitch);
        mMapJSON.put("osvJsonObject", osvJsonArray);
        mMapJSON.put("timeStamp", timestamp);
    }

    @Override
    public void execute() {
        // A null serial skips sending entirely; the constructor would otherwise have built the
        // endpoint as /osv/null/.
        if (deviceSerial == null)
            return;

        String url = WebBaseURL.getBaseURL() + endpoint;
        try {
            headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
            headerMap.put("User-Agent", mWolfVersionName);
            Request request = postJSON(mMapJSON.toString(), url, headerMap);
            handleRequest(request, mMapJSON.toString(), endpoint);
        } catch (RuntimeException e) {
            UtilityMethods.printStackTrace(e);
        }
    }
}
