/*
 * Handles an RFID reply from the Wolf: the payload after a 2-byte header is UTF-8 JSON text split
 * into lines. A single line is an acknowledgement whose ErrID is only logged; two lines carry tag
 * data, whose third block entry is a hex string turned into a cartridge serial by trying the 23,
 * 16 and then 9 digit label converters. The resulting UdiLabel, or a dummy cartridge when building
 * a label fails, goes to the querier. unmarshallMessage decodes the same hex block into fixed byte
 * fields of RFIdCartridgeReaderUnmarshalledData.
 */
package tcp;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import rfid.CartridgeFormatException;
import rfid.LabelConverter16;
import rfid.LabelConverter23;
import rfid.LabelConverter9;
import rfid.RFIdCartridgeReaderUnmarshalledData;
import rfid.UdiLabel;

import utilities.BytesDecoder;

public class ResponseRfIdMessage extends TCPDeserialize implements Runnable {

  private static final Logger log = LogManager.getLogger(ResponseRfIdMessage.class);

  /**
   * Expected hex digit count of the block, which decodes to 16 bytes.
   */
  private static final int MAX_FIELD_LENGTH = 32;

  private byte[] message;

  private IDataQuerier querier;

  public ResponseRfIdMessage(byte[] inMessage, IDataQuerier querier) {
    message = inMessage;
    this.querier = querier;

  }

  /**
   * Returns null after logging unless the block has exactly three entries with a non-null third;
   * the caller then aborts.
   */
  private static String extractUDIHexString(JSONArray rfIdBlockData ) {
    if (rfIdBlockData.length() != 3) {
      log.error("Error, unexpected number of RF ID data packets!");
      return null;
    }
    if (rfIdBlockData.isNull(2)) {
      log.error("Error, missing RF ID data!");
      return null;
    }
    String hexString = rfIdBlockData.getString(2); // get the third packet
    // remove any colons
    hexString = hexString.replaceAll(":", "");
    return hexString;
  }

  @Override
  public void deserialize(byte[] packet) {
    // A 4-byte packet is ignored with no log and no querier update.
    if (packet.length == 4) {
      return;
    }
    // Bytes 0-1 are not part of the JSON text, so decoding starts at offset 2.
    int len = packet.length - 2;
    byte[] subPacket = new byte[len];
    System.arraycopy(packet, 2, subPacket, 0, len);
    JSONObject tagDataReply;
    try {
      // this is a json string
      String strPacket = new String(subPacket, "UTF-8");
      // Lines may end in LF or CRLF; one line is an ack, two are tag data, any other count is
      // logged and dropped.
      String[] lines = strPacket.split("\\r?\\n");
      if (lines != null && lines.length == 1) {
        JSONObject ackReply = new JSONObject(lines[0]);
        int error = (int) ackReply.get("ErrID");
        if (error == 0) {
          log.info("Received ACK for writing Priming time to RFID tag ");

        }
        else {
          log.error("Error response RF Id from Wolf, packet" + strPacket);
        }
        return;
      } else if (lines == null || lines.length != 2) {
        log.error("Error, response RFid data from Wolf, packet " + strPacket);
        return; // should only return 1 or 2 lines
      }

      // Only the second line is parsed; the first line's content is not inspected.
      tagDataReply = new JSONObject(lines[1]);
    } catch (UnsupportedEncodingException ex) {
      log.error("Error response RFid data from Wolf. ", ex);
      return;
    }

    int error = (int) tagDataReply.get("ErrID");

    if (error != 0) {
      // we still received data but it returned an error
      log.error("Error response RFid data from Wolf, error number  " + error);
      return;
    }
    JSONArray rows = tagDataReply.getJSONArray("MB");

    JSONArray rfIdBlockData = rows.getJSONArray(0); //will have only 1 RfId per cart

    // Starts as a dummy cartridge so that a CartridgeFormatException from the 23 or 9 digit path
    // still reports a label to the querier.
    UdiLabel udiLabel = UdiLabel.createDummyCartridge();
    try {
      log.info("Extracting UDI Label information from RFID reader.");
      String hexString = extractUDIHexString(rfIdBlockData);
      // A malformed block returns without notifying the querier, unlike a label format failure.
      if (hexString == null) {
        return;
      }
      Optional<String> udi = LabelConverter23.convertToSerialNumber(hexString);
      if (udi.isPresent()) {
        udiLabel = new UdiLabel(udi.get());
      } else {
        // A 16 digit result that UdiLabel rejects is dropped here so the 9 digit converter gets a
        // chance; a rejection in the 23 or 9 digit path jumps to the outer catch instead.
        udi = LabelConverter16.convertToSerialNumber(hexString);
        if (udi.isPresent()) {
          try {
            udiLabel = new UdiLabel(udi.get());
          } catch (CartridgeFormatException ex) {
            log.info("RFID label is not a 16 digit label.");
            udi = Optional.empty();
          }
        }
      }
      if (!udi.isPresent()) {
        udi = LabelConverter9.convertToSerialNumber(hexString);
        if (!udi.isPresent()) {
          // No converter matched, so the querier is not called.
          logErrorMsg();
          return;
        }
        udiLabel = new UdiLabel(udi.get());
        udiLabel.setIs9Digit();
      }
      log.info("UDI String(RFID): {}", udi.orElse(""));
    } catch (CartridgeFormatException e) {
      log.info("Failed to parse cartridge serial from RFID reader");
    }
    querier.addRFIdResponseMessage(udiLabel);
  }

  private void logErrorMsg() {

    log.error("Error scanning RF Id cartridge, rejecting data");
  }

  private RFIdCartridgeReaderUnmarshalledData unmarshallMessage(JSONArray jsonArray) {
    RFIdCartridgeReaderUnmarshalledData cartridgeInfo = new RFIdCartridgeReaderUnmarshalledData();
    if (jsonArray.length() != 3) {
      log.error("Error, unexpected number of RF ID data packets!");
      cartridgeInfo.setError();
      return cartridgeInfo;
    }
    if (jsonArray.isNull(2)) {
      log.error("Error, missing RF ID data!");
      cartridgeInfo.setError();
      return cartridgeInfo;
    }
    String hexString = jsonArray.getString(2);
    // remove any colons
    hexString = hexString.replaceAll(":", "");

    // Length is checked after colons are removed, so exactly 32 hex digits are required; 30 or 34
    // set the error flag.
    if (hexString.length() != MAX_FIELD_LENGTH) {
      cartridgeInfo.setError();
      log.error("Error, RF ID data has unexpected length " + hexString.length() + " expecting "
          + MAX_FIELD_LENGTH);
      return cartridgeInfo;
    }

    byte[] blockBytes;
    try {
      HexBinaryAdapter adapter = new HexBinaryAdapter();
      blockBytes = adapter.unmarshal(hexString);
    } catch (IllegalArgumentException ex) {
      log.error("Error converting RF Id data to bytes");
      cartridgeInfo.setError();
      return cartridgeInfo;
    }

    // Bytes 4-5 hold the version; bytes 0-3 are not read.
    byte[] bytes = parseBytes(blockBytes, 4, 2);
    int ver = twoBytesToInt(bytes);

    cartridgeInfo.setVersionNumber(ver);

    // next block is bytes 6-8 - specifies the cartridge info
    byte[] block2 = parseBytes(blockBytes, 6, 2);
    BytesDecoder bytesDecode = new BytesDecoder(block2);

    // The six ranges cover 0 to 16 with no gap, splitting block2 into type, direction, flow, two
    // hold-time encodings and the shipable flag.
    cartridgeInfo.setCartridgeType(bytesDecode.decode(0, 4));
    cartridgeInfo.setFlowDirection(bytesDecode.decode(4, 5));
    cartridgeInfo.setFlowEncoding(bytesDecode.decode(5, 9));
    cartridgeInfo.setPztAHoldTimeEncoding(bytesDecode.decode(9, 12));
    cartridgeInfo.setPztCHoldTimeEncoding(bytesDecode.decode(12, 15));
    cartridgeInfo.setShipable(bytesDecode.decode(15, 16));

    // ship date is bytes 8-10
    byte[] block3 = parseBytes(blockBytes, 8, 2);
    int days = twoBytesToInt(block3);
    cartridgeInfo.setShipDate(days);
    // primeTime is bytes 10-12
    byte[] block4 = parseBytes(blockBytes, 10, 2);
    int hours = twoBytesToInt(block4);
    cartridgeInfo.setPrimeTime(hours);

    // serial number is the last 6 bits of byte 12 and bytes 13-15
    byte[] block5 = parseBytes(blockBytes, 12, 4);
    // mask off top 2 bits
    block5[0] = (byte) (block5[0] & 0x3f);
    int serialNum = bytesToInt(block5);
    cartridgeInfo.setSerialNumber(serialNum);

    return cartridgeInfo;

  }

  public void run() {
    deserialize(this.message);
  }

}
