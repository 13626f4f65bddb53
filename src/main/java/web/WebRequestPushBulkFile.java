/*
 * Uploads the pending JSON directory to the device's /bulk/ endpoint as a single zip and, on an
 * accepted reply, moves the uploaded content into the archive directory. execute() packs the JSON
 * directory into a sibling .zip file, buildUploadRequest() wraps it in a multipart form, and
 * handleRequest() sends it asynchronously. The callback extracts the zip into the archive, and
 * cleanUpFiles() then deletes each JSON file whose name now appears there. The shared state is the
 * filesystem layout named by WebInterfaceConstants.
 */
package web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.UtilityMethods;

/** This Class extends the WebInterface Class and Overrides the execute() Method. This is the implementation
 *  of Pushing bulk File transfer to WOLFViewer.
 *  The Web Request is executed in execute() Method. Since this class does not overload the constructor it takes
 *  parent class constructor hence the function and the class is used based on the necessity. */
public class WebRequestPushBulkFile extends WebInterface {

    private final static Logger log = LogManager.getLogger(
            WebRequestPushBulkFile.class);

    private final static MediaType MEDIA_TYPE_FILE = MediaType.parse("text/plain");

    private final static MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

    public int counter = 1;

    public int numFiles;

    public Request buildUploadRequest(File fileToUpload, String url) throws RuntimeException {
        /* Just an Optional Title For Uploading Bulk Data to the Server */
        String titleFileName = "offline_WebData" + deviceSerial;
        // The form carries two parts: a plain title field, and the zip under the field name zip,
        // sent with the zip media type and the file's own name.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("title", titleFileName).addFormDataPart("zip", fileToUpload.getName(),
                        RequestBody.create(MEDIA_TYPE_ZIP, fileToUpload)).build();

        return new Request.Builder().header("Authorization", "AUTH_TOKEN_PLACEHOLDER").url(url).post(requestBody).build();
    }

    /***********************************************************************************************
     * This method makes an asynchronous call to Web and reports a success or failure with          *
     * Uploading file to web.                                                                       *
     **********************************************************************************************/
    public void handleRequest(Request request) {

        // enqueue returns at once and both callbacks run later on an OkHttp worker thread, so
        // execute() finishes before the upload does.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException IOE) {
                log.error("WOLFViewer Bulk Upload Failure: " + IOE.getMessage());
                // Only the zip is deleted; the JSON files stay, so the next execute() packs and
                // sends them again.
                File zip = new File(WebInterfaceConstants.JSON_PATH_NAME.concat(".zip"));
                zip.delete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseData = response.body().string();
                    // For an empty body or one mentioning a rate limit, the method returns before
                    // deleting the zip or stopping the tracer; pack() replaces that leftover zip
                    // on the next run.
                    if (responseData == null || responseData.isEmpty() || responseData.contains("429") || responseData.contains("too many")) {
                        return;
                    }
                    JSONObject jsonObj = new JSONObject(responseData);
                    // getString throws JSONException when the key is missing, which lands in the
                    // catch below and also skips the zip deletion and tracer stop.
                    String message = jsonObj.getString("message");
                    log.debug(message);

                    File arch = new File(WebInterfaceConstants.JSON_ARCHIVE_NAME);
                    File zip = new File(WebInterfaceConstants.JSON_PATH_NAME.concat(".zip"));
                    arch.mkdirs();
                    if (message.equals("okay")) {
                        log.debug("Bulk Upload Completed.");
                        if(arch.exists()) {
                            // Extracting into the archive must come before cleanUpFiles(), because
                            // cleanup deletes a JSON file only when a same-named entry already
                            // exists in the archive.
                            WebRequestPushBulkFile.unzip(arch.getCanonicalPath(), zip.getCanonicalPath());
                            cleanUpFiles();
                        }
                    }
                    // The zip is removed whatever the message was; for any message other than okay
                    // the JSON files remain for another attempt.
                    zip.delete();

                    WolfTracer wolfTracer = WolfTracer.getInstance();
                    wolfTracer.stopThread();
                    response.close();
                } catch (JSONException e) {
                    UtilityMethods.printStackTrace(e);
                }
            }
        });
    }

    @Override
    public void execute() {
        endpoint = "/bulk/" + deviceSerial + "/";
        String url = WebBaseURL.getBaseURL() + endpoint;
        log.debug("URL for the system :: " + url);
        File directory = new File(WebInterfaceConstants.JSON_PATH_NAME);
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, (f1, f2) -> Long.valueOf(f2.lastModified()).compareTo(f1.lastModified()));
        }
        // An empty or unlistable directory sends nothing. Errors while packing or building the
        // request are logged rather than thrown to the caller.
        if (files != null && files.length >= 1) {
            try {
                File zip = pack(directory.getPath(), directory.getPath().concat(".zip"));
                Request request = buildUploadRequest(zip, url);
                handleRequest(request);
            } catch (RuntimeException | IOException ex){
                log.error("Failed to Upload File: " + directory.getName().concat(".zip") + " to the bulk upload server", ex);
            }
        }
    }

    private File pack(String sourceDirPath, String zipFilePath) throws IOException {
        File zipFile = new File(zipFilePath);
        // An older zip is removed first because Files.createFile fails when the target already
        // exists.
        if(zipFile.exists()){
            zipFile.delete();
        }
        // The zip path is the directory path plus .zip, a sibling rather than a child, so
        // Files.walk never picks up the archive being written.
        Path zipPath = Files.createFile(Paths.get(zipFilePath));
        Path sourcePath = Paths.get(sourceDirPath);
        try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zipPath));
             Stream<Path> paths = Files.walk(sourcePath)) {
            paths.filter(path -> !Files.isDirectory(path)).forEach(path -> {
                // Entry names are relative to the source root: walking data/json, the file
                // data/json/a.json becomes entry a.json and data/json/sub/b.json becomes
                // sub/b.json.
                ZipEntry zipEntry = new ZipEntry(sourcePath.relativize(path).toString());
                try {
                    zs.putNextEntry(zipEntry);
                    Files.copy(path, zs);
                    zs.closeEntry();
                } catch (IOException e) {
                    log.error("Failed to create ZIP.", e);
                }
            });
            return new File(zipFilePath);
        }
    }

    public static void unzip(String destDir, String fileZipName) throws IOException {
        unzip(destDir, new File(fileZipName));
    }

    public static void unzip(String destDir, File fileZip) throws IOException {
        byte[] buffer = new byte[1024];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if (zipEntry.isDirectory()) {
                    if (!Files.exists(Paths.get(destDir + File.separator + zipEntry.getName()))) {
                        log.info("Creating Directory: " + destDir + File.separator + zipEntry.getName());
                        Files.createDirectories(Paths.get(destDir + File.separator + zipEntry.getName()));
                    }
                } else {
                    // newFile checks the entry's target path before any bytes are written; parent
                    // directories are created because an entry like sub/b.json may arrive without
                    // a separate directory entry.
                    File newFile = newFile(destDir, zipEntry);
                    newFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    log.info("Written: " + zipEntry.getName());
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
        }
    }

    /**
     * Resolves an entry name against the destination and compares canonical paths: with
     * destination /arch, entry a.json gives /arch/a.json and passes, while ../x.json resolves to
     * /x.json and throws IOException, which ends the extraction.
     */
    private static File newFile(String destinationDirName, ZipEntry zipEntry) throws IOException {
        File destDir = new File(destinationDirName);

        String destDirPath = destDir.getCanonicalPath();
        File destFile = new File(destinationDirName, zipEntry.getName());

        String destFilePath = destFile.getCanonicalPath();

        // The separator suffix stops a sibling such as /archive2 from matching the prefix /arch.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    private void cleanUpFiles() {
        File jsonDirectory = new File(WebInterfaceConstants.JSON_PATH_NAME);
        File[] jsonFiles = jsonDirectory.listFiles();
        File archDirectory = new File(WebInterfaceConstants.JSON_ARCHIVE_NAME);
        File[] archFiles = archDirectory.listFiles();
        Set<String> archivedNames = new HashSet<>();
        // Only top-level entries of the two directories are compared, by exact name; a JSON file
        // whose name is absent from the archive is kept.
        for (File f: archFiles) {
            archivedNames.add(f.getName());
        }
        for (File f: jsonFiles) {
            if (archivedNames.contains(f.getName())) {
                f.delete();
            }
        }
    }
}
