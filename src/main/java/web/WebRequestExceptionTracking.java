package web;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This Class extends the WebInterface Class and Overrides the execute() Method. This is the implementation
 * to send the Exception trace to the server's error tracking endpoint.
 * The Web Request is executed in execute() Method.
 */
public class WebRequestExceptionTracking extends WebInterface {
    private final static Logger log = LogManager.getLogger(WebRequestExceptionTracking.class);

    /*********************************************************************************************************************
     * <p>This is a Constructor for when POST data is to be sent to the server. This Constructor accepts the Device   <p/>
     * <p/>Serial Number, Wolf Version(Git Version), Exception Title and Reason. </p>
     *
     * @param deviceSerial  is a String containing the Serial Number of the device sending data to the server.
     * @param wolfVersion   is a String containing the Version of the Wolf (GitVersion).
     * @param exceptionType is a String containing the title of the Exception.
     * @param reason        is a String containing the description of the Exception.
     ********************************************************************************************************************/
    public WebRequestExceptionTracking(String deviceSerial, String wolfVersion, String exceptionType, String reason) {
        // The serial is part of the URL path, so a null serial gives a path containing "null".
        // execute() returns early in that case.
        endpoint = "/error/" + deviceSerial + "/tracking/";
        // This writes the static field shared by every WebInterface instance, so it changes the
        // serial for every other request object as well.
        WebInterface.deviceSerial = deviceSerial;
        String timeStamp = getTimeStampForServer();
        Map<String, String> jsonDataMap = new HashMap<>();
        jsonDataMap.put("wolf_version", wolfVersion);
        // The created_at timestamp is taken when the object is constructed, not when execute()
        // runs.
        mMapJSON = new JSONObject(jsonDataMap);
        mMapJSON.put("created_at", timeStamp);
        mMapJSON.put("exception_title", exceptionType);
        mMapJSON.put("reason", reason);
        // Every report carries this same fixed notes text.
        mMapJSON.put("notes", "No Notes");
    }

    /*********************************************************************************************************************
     * <p>This is the main driver method. This method builds and executes the web request, and fills in the <p/>
     * <p/>appropriate information </p>
     ********************************************************************************************************************/
    @Override
    public void execute() {
        if (deviceSerial == null)
            return;

        String url = WebBaseURL.getBaseURL() + endpoint;
        try {
            headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
            headerMap.put("User-Agent", mWolfVersionName);
            Request request = postJSON(mMapJSON.toString(), url, headerMap);
            handleRequest(request, mMapJSON.toString(), endpoint);
        } catch (RuntimeException e) {
            // Runtime failures are logged and swallowed, so reporting an exception never throws
            // back into the caller.
            log.error(e.getMessage(), e);
        }
    }
}
