package web;

/**
 * Where the web data that could not be sent is kept (see WolfTracer, WebRequestPushBulkFile). The
 * program runs from the folder that holds files/.
 */
public final class WebInterfaceConstants {

	/** JSON files written while the web service is unreachable; uploaded as one zip later. */
	public static final String JSON_PATH_NAME = "files/offlineWebData";

	/** The files of every upload the service acknowledged. */
	public static final String JSON_ARCHIVE_NAME = "files/offlineWebDataArchive";

	/** One file of JSON_PATH_NAME, numbered from 1 (String.format with the number). */
	public static final String JSON_FILE_NAME = JSON_PATH_NAME + "/offlineWebData_%d.json";

	private WebInterfaceConstants() {}
}
