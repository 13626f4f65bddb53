package tcp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to represent an entry in the audit log for TCP commands sent by the application, send to the WOLF.
 */
public class TCPLogEntry 
{
	private long timestamp;
	private byte[] commandBytes;
	private String message;
	
	public TCPLogEntry(long timestamp, String message,byte[] commandBytes)
	{
		this.timestamp = timestamp;
		this.message = message;
		// The array is stored as given, so later changes by the caller show up in this entry.
		this.commandBytes = commandBytes;
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		
		// SimpleDateFormat is not thread-safe, so each call builds its own instead of sharing one.
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS aaa");

		jsonObject.put("timestamp", dateTimeFormatter.format(new Date(timestamp)));
		jsonObject.put("message", message);
		
		// Each byte becomes a signed number in the JSON array, e.g. 0xFF is written as -1.
		jsonObject.put("command_bytes", new JSONArray(commandBytes));
		
		return jsonObject;
	}
	
	/* Getters */
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public byte[] getCommandBytes()
	{
		return commandBytes;
	}
	
	public String getMessage()
	{
		return message;
	}
}
