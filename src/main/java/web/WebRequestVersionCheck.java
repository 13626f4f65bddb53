package web;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This Class extends the WebInterface Class and Overrides the execute() Method. This is the implementation of the
 * Version Check against the server's /wolf_gui/ endpoint. The Web Request is executed in execute() Method.
 */
public class WebRequestVersionCheck extends WebInterface {

    /**
     * The constant log.
     */
    private final static Logger log = LogManager.getLogger(
            WebRequestVersionCheck.class);

    /**
     * The Response latch timeout.
     */
    public final static long RESPONSE_LATCH_TIMEOUT = 5L;
    /**
     * The Access.
     */
    public static boolean access = false;
    /**
     * The queue holds at most 100 responses. add() throws IllegalStateException when it is full;
     * the catch in onResponse logs this and the response is dropped.
     */
    private ArrayBlockingQueue<JSONObject> responseQueue = new ArrayBlockingQueue<JSONObject>(100);
    /**
     * To Validate the EndPoint
     */
    boolean isEndPointValid = false;
    /**
     * When true, execute() blocks until a response arrives or RESPONSE_LATCH_TIMEOUT elapses.
     */
    private boolean waitForResponse = false;
    private CountDownLatch waitForResponseLatch;
    private Response requestResponse;

    /**
     * Gets jSON object queue.
     *
     * @return the jSON object queue
     * @throws InterruptedException the interrupted exception
     */
    public JSONObject getJSONObject() throws InterruptedException {
        // get and wait up to for 25 seconds
        return responseQueue.poll(25, TimeUnit.SECONDS);
    }

    /**
     * Instantiates a new Web request version check.
     *
     * @param deviceSerial    the device serial
     * @param version         the version
     * @param firmwareVersion the firmware version
     */
    public WebRequestVersionCheck(String deviceSerial, String version, String firmwareVersion) {
        this.deviceSerial = deviceSerial;
        // If any argument is null, endpoint stays unset and isEndPointValid stays false, so
        // execute() does nothing.
        if (deviceSerial != null && version != null && firmwareVersion != null) {
            this.endpoint = "/wolf_gui/" + deviceSerial + "/latest/" + version + "/" + firmwareVersion;
            isEndPointValid = true;
        } else {
            log.error("Invalid URL: " + endpoint);
        }
    }

    /**
     * Instantiates a new Web request version check.
     *
     * @param deviceSerial      the device serial
     * @param version           the version
     * @param firmwareVersion   the firmware version
     * @param baseURL           the base url
     * @param waitForResponse   the wait for response
     */
    public WebRequestVersionCheck(String deviceSerial, String version, String firmwareVersion,
                                  String baseURL, Boolean waitForResponse) {
        this(deviceSerial, version, firmwareVersion);
        mBaseURL = baseURL;
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        this.waitForResponse = waitForResponse;
    }

    @Override
    public void execute() {
        if (deviceSerial == null || !isEndPointValid)
            return;

        if (waitForResponse)
            waitForResponseLatch = new CountDownLatch(1);

        Request request = buildGetRequest();
        handleRequest(request);

        if (waitForResponse)
            try {
                // The wait is bounded at 5 seconds. onFailure never counts down, so a failed call
                // always waits the full timeout, and requestResponse may still be null afterwards.
                waitForResponseLatch.await(RESPONSE_LATCH_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, because execute() declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
    }

    /**
     * Gets the HTTP request response.
     *
     * @return the request response
     */
    public Response getRequestResponse() {
        return requestResponse;
    }

    /**
     * Build GET request for the version check.
     *
     * @return  the Get request
     */
    public Request buildGetRequest() {
        String url = WebBaseURL.getBaseURL() + endpoint;
        headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
        headerMap.put("User-Agent", mWolfVersionName);
        return getJSON(url, headerMap);
    }

    /**
     * This method makes an asynchronous call to Web and fetches Data from the Server.
     *
     * @param request a built Web Interface Request
     */
    public void handleRequest(Request request) {

        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException IOE) {
                /* Any Exception during the last Version Check to the Server pushes the Status of Access to False */
                access = false;
                /* and marks internet access as down */
                InternetConnectivity.isAccessUp = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseData = response.body().string();
                    // The response is closed in the finally block and its body is already read, so
                    // callers can use only its status and headers.
                    requestResponse = response;
                    JSONObject answer = new JSONObject(responseData);
                    // Every parsed reply is queued before its message is checked, including
                    // unrecognised messages.
                    responseQueue.add(answer);      /*Adds Response in JSONObject to download the URL*/
                    String message = answer.getString("message");

                    // "okay", "No new release" and "Warranty Expired" set both access and
                    // isAccessUp. "No new url" sets only access. "Incorrect format" and any other
                    // message leave both unchanged.
                    if (message.equals("okay")) {
                        log.debug("VersionCheck :: Get Request over HTTP is successful");
                        access = true;
                        InternetConnectivity.isAccessUp = true;
                    } else if (message.equals("Incorrect format")) {
                        log.debug("VersionCheck :: Incorrect format");
                    } else if (message.equals("No new url")) {
                        log.debug("VersionCheck :: No new url");
                        access = true;
                    } else if (message.equals("No new release")) {
                        access = true;
                        InternetConnectivity.isAccessUp = true;
                    }else if (message.equals("Warranty Expired")) {
                        access = true;
                        InternetConnectivity.isAccessUp = true;
                    }else {
                        log.debug("VersionCheck :: message is not okay");
                    }

                } catch (RuntimeException e) {
                    log.error("Error in response: ", e);
                } finally {
                    response.close();
                    // The count-down runs for every response, even one that fails to parse, so
                    // execute() is released as soon as any reply arrives.
                    if(waitForResponse)
                        waitForResponseLatch.countDown();
                }
            }
        });
    }
}
