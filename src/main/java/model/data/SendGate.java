/*
 * Turns lists of push and pull gates into one binary message. The static serializeGates groups
 * each list into clusters of gates that share X and Y parameter types. It rasterizes each cluster
 * into a 256 by 256 bitmap and records its axis index, start, stop and log flag per axis in a
 * GateInfoHousing. An instance built on that housing then serializes it. serialize reads the gate
 * counts into fields shared with the process helpers, which fill one fixed-length row per gate
 * field by field, push rows first and pull rows after them, before the rows are joined behind a
 * header.
 */
package model.data;

import data.structure.GateCluster;
import data.structure.GateInfoHousing;

import gui.BitMap;
import gui.NanoGUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import tcp.packets.TCPSerialize;

public class SendGate extends TCPSerialize {
    /**
     * Every gate carries one bitmap of IMAGE_WIDTH by IMAGE_HEIGHT bytes, one byte per pixel, so
     * these constants fix both the raster size requested in serializeGates and the 65536 bitmap
     * bytes in each row.
     */
    private static final int IMAGE_WIDTH = 256;
    private static final int IMAGE_HEIGHT = 256;
    /**
     * One row per gate: rows 0 to pushGateSize-1 hold push gates and the pull gates follow them; a
     * new array is built on each serialize call.
     */
    private byte[][] message;

    public SendGate(GateInfoHousing housing) {
        // The field initializer for gateHousing runs before this body, so the housing passed here
        // replaces it; null is rejected at once with a NullPointerException.
        gateHousing = Objects.requireNonNull(housing);
    }

    @Override
    public byte[] serialize() {
        // These counts set the row layout used by every process helper below, so they must be read
        // before any helper is called.
        pushGateSize = gateHousing.getPushGateCount();
        pullGateSize = gateHousing.getPullGateCount();
        int totalGates = pushGateSize + pullGateSize;
        // shorts are sent as a single byte each
        int totalGateLength = 1 + 4 + 4 + 1 + 1 + 4 + 4 + 1 + (4 * 2) + IMAGE_WIDTH * IMAGE_HEIGHT;
        // Each row holds 28 field bytes plus 65536 bitmap bytes, 65564 in all: axis 1 measurement
        // (1), start (4), stop (4), log (1), the same four for axis 2, the bitmap X and Y sizes (4
        // each), then the bitmap.
        message = new byte[totalGates][totalGateLength];

        // Each helper writes its field for every gate of one type at the same column and returns
        // the column of the next field, so the call order here is the row layout.
        int i = 0;
        if (pushGateSize != 0) {
            i = processShortList(gateHousing.getPushAxis1Measurements(), i, gateType.PUSH);
            i = processIntList(gateHousing.getPushAxis1Start(), i, gateType.PUSH);
            i = processIntList(gateHousing.getPushAxis1Stop(), i, gateType.PUSH);
            i = processBooleanList(gateHousing.getPushAxis1Log(), i, gateType.PUSH);
            i = processShortList(gateHousing.getPushAxis2Measurements(), i, gateType.PUSH);
            i = processIntList(gateHousing.getPushAxis2Start(), i, gateType.PUSH);
            i = processIntList(gateHousing.getPushAxis2Stop(), i, gateType.PUSH);
            i = processBooleanList(gateHousing.getPushAxis2Log(), i, gateType.PUSH);
            i = processIntList(gateHousing.getPushBitmapXSize(), i, gateType.PUSH);
            i = processIntList(gateHousing.getPushBitmapYSize(), i, gateType.PUSH);
            i = processBitMap(gateHousing.getPushBitmapOneOne(), i, gateType.PUSH);
        }

        // Pull rows use the same column layout, so the column restarts at 0; the helpers place
        // pull rows after the push rows by adding pushGateSize.
        i = 0;
        if (pullGateSize != 0) {
            i = processShortList(gateHousing.getPullAxis1Measurements(), i, gateType.PULL);
            i = processIntList(gateHousing.getPullAxis1Start(), i, gateType.PULL);
            i = processIntList(gateHousing.getPullAxis1Stop(), i, gateType.PULL);
            i = processBooleanList(gateHousing.getPullAxis1Log(), i, gateType.PULL);
            i = processShortList(gateHousing.getPullAxis2Measurements(), i, gateType.PULL);
            i = processIntList(gateHousing.getPullAxis2Start(), i, gateType.PULL);
            i = processIntList(gateHousing.getPullAxis2Stop(), i, gateType.PULL);
            i = processBooleanList(gateHousing.getPullAxis2Log(), i, gateType.PULL);
            i = processIntList(gateHousing.getPullBitmapXSize(), i, gateType.PULL);
            i = processIntList(gateHousing.getPullBitmapYSize(), i, gateType.PULL);
            i = processBitMap(gateHousing.getPullBitmapOneOne(), i, gateType.PULL);
        }
        // 10 header bytes: 2 leading bytes and two 4-byte counts. With one push and one pull gate
        // the message is 10 + 2 * 65564 = 131138 bytes.
        int size = 10;
        int j = 0;
        for (int k = 0; k < totalGates; k++) {
            size += totalGateLength;
        }
        byte[] appendedMessage = new byte[size];
        // The message opens with bytes 0x00 and 0x02, then the push count, the push rows, the pull
        // count and the pull rows.
        appendedMessage[j] = (byte) 0x00;
        j++;
        appendedMessage[j] = (byte) 0x02;
        j++;

        byte[] pushCount;
        pushCount = intToByte(gateHousing.getPushGateCount());
        for (int x = 0; x < 4; x++) {
            appendedMessage[j] = pushCount[x];
            j++;
        }
        for (int k = 0; k < (pushGateSize); k++) {
            for (int kk = 0; kk < totalGateLength; kk++) {
                // The target array starts at zero, so adding the row byte gives the same result as
                // assigning it.
                appendedMessage[j] += message[k][kk];
                j++;
            }
        }
        byte[] pullCount = intToByte(gateHousing.getPullGateCount());
        for (int x = 0; x < 4; x++) {
            appendedMessage[j] = pullCount[x];
            j++;
        }
        // Pull rows sit after the push rows in message, hence k starts at pushGateSize.
        for (int k = (pushGateSize); k < (pullGateSize + pushGateSize); k++) {
            for (int kk = 0; kk < totalGateLength; kk++) {
                appendedMessage[j] += message[k][kk];
                j++;
            }
        }
        return appendedMessage;
    }

    /**
     * Copies the bitmap row by row over its first index, so bmp[i][j] lands at i * 256 + j;
     * bmp[1][2], for example, becomes byte 258. The input must be at least 256 by 256.
     */
    private byte[] flattenArray(boolean[][] bmp) {
        byte[] temp = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
        int k = 0;
        for (int i = 0; i < IMAGE_WIDTH; i++) {
            for (int j = 0; j < IMAGE_HEIGHT; j++) {
                temp[k] = booleanToByte(bmp[i][j]);
                k++;
            }
        }
        return temp;
    }

    /**
     * Writes 65536 bitmap bytes per gate starting at element. An empty list leaves every gate's
     * bitmap all zero; a non-empty list needs at least one entry per gate, or get throws. The
     * column is rewound after each gate so all gates share it, then advanced once past the bitmap.
     */
    private int processBitMap(List<boolean[][]> list, int element, gateType type) {
        int gateSize = gateType.PULL == type ? pullGateSize : pushGateSize;
        byte[] bmp = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
        for (int j = 0; j < gateSize; j++) {
            if (list.size() != 0) {
                bmp = flattenArray(list.get(j));
            }
            for (int k = 0; k < (IMAGE_WIDTH * IMAGE_HEIGHT); k++) {
                if (type == gateType.PULL) {
                    message[j + pushGateSize][element] = bmp[k];
                } else {
                    message[j][element] = bmp[k];
                }
                element++;
            }
            element -= (IMAGE_WIDTH * IMAGE_HEIGHT);
        }
        element += (IMAGE_WIDTH * IMAGE_HEIGHT);
        return element;
    }

    /**
     * Writes each integer as the 4 bytes from intToByte at columns element to element+3 of every
     * gate of the type and returns element + 4. An empty list writes zeros for all gates; a
     * non-empty list must hold at least one value per gate.
     */
    private int processIntList(List<Integer> list, int element, gateType type) {
        int gateSize;
        if (gateType.PULL == type) {
            gateSize = pullGateSize;
        } else {
            gateSize = pushGateSize;
        }
        byte[] intBytes = {0, 0, 0, 0};
        for (int j = 0; j < gateSize; j++) {
            if (list.size() != 0) {
                intBytes = intToByte(list.get(j));
            }
            for (int k = 0; k < 4; k++) {
                if (type == gateType.PULL) {
                    message[j + pushGateSize][element] = intBytes[k];
                } else {
                    message[j][element] = intBytes[k];
                }
                element++;
            }
            element -= 4;
        }
        element += 4;
        return element;
    }

    /**
     * Writes one byte per gate: of the two bytes from shortToByte only index 1 is stored, since
     * the k == 0 pass writes nothing. The decrement after each gate and the increment at the end
     * leave the returned column one past element; an empty list writes 0.
     */
    private int processShortList(List<Short> list, int element, gateType type) {
        int gateSize;
        if (gateType.PULL == type) {
            gateSize = pullGateSize;
        } else {
            gateSize = pushGateSize;
        }
        byte[] shortBytes = {0, 0};
        for (int j = 0; j < gateSize; j++) {
            if (list.size() != 0) {
                shortBytes = shortToByte(list.get(j));
            }
            for (int k = 0; k < 2; k++) {
                if (k != 0) {
                    if (type == gateType.PULL) {
                        message[j + pushGateSize][element] = shortBytes[k];
                    } else {
                        message[j][element] = shortBytes[k];
                    }
                    element++;
                }
            }
            element--;
        }
        element++;
        return element;

    }

    /**
     * Writes one byte per gate from booleanToByte at column element and returns element + 1; an
     * empty list writes 0 for every gate.
     */
    private int processBooleanList(List<Boolean> list, int element, gateType type) {
        int gateSize = gateType.PULL == type ? pullGateSize : pushGateSize;
        byte boolByte = (byte) 0;
        for (int j = 0; j < gateSize; j++) {
            if (list.size() != 0) {
                boolByte = booleanToByte(list.get(j));
            }
            if (type == gateType.PULL) {
                message[j + pushGateSize][element] = boolByte;
            } else {
                message[j][element] = boolByte;
            }
        }
        element++;
        return element;
    }

    /**
     * Groups gates by recursion: the first remaining gate's X and Y parameter types select a
     * cluster through GateCluster.returnSameGates, the cluster is appended and its gates are
     * removed from gates, until gates is empty. The result is left in cluster, which the caller
     * keeps. gates is emptied in the process, so callers pass a copy. Only the innermost call
     * returns cluster itself; the calls above it return an empty list.
     */
    public static List<GateCluster> gateClusterParse(List<GateCluster> cluster, List<NanoGate> gates) {
        if (gates.isEmpty()) {
            return cluster;
        } else {
            cluster.add(new GateCluster(GateCluster.returnSameGates(gates, gates.get(0).getXParameterType(), gates.get(0).getYParameterType())));
            gates.removeAll(cluster.get(cluster.size() - 1).getCluster());
            gateClusterParse(cluster, gates);
        }
        return Collections.emptyList();
    }

    /**
     * Gen2 configurations use the padded index unchanged. Otherwise it is looked up in the table,
     * so it must lie between 0 and 13; index 4, for example, becomes 1, and indexes 11 to 13 give
     * 0.
     */
    private static short getAxisForSorting(int axis){
        short[] axesConverter = {3, 5, 7, 9, 1, 4, 6, 8, 10,
            2, 11, 0, 0, 0};
        if(NanoGUI.mWolfConfig.isGen2Config()) {
            return (short) axis;
        } else {
            return axesConverter[axis];
        }
    }

    /**
     * Null lists are treated as empty. Pull clusters are filled first, then push clusters. Each
     * cluster adds exactly one entry to every per-type list, matching the counts set from the
     * cluster list sizes, which serialize relies on.
     */
    public static GateInfoHousing serializeGates(List<NanoGate> push, List<NanoGate> pull) {

        if (push == null) {
            push = new ArrayList<>();
        }
        if (pull == null) {
            pull = new ArrayList<>();
        }
        List<GateCluster> pushCluster = new ArrayList<>();
        List<GateCluster> pullCluster = new ArrayList<>();
        gateClusterParse(pushCluster, new ArrayList<>(push));
        gateClusterParse(pullCluster, new ArrayList<>(pull));
        GateInfoHousing gateInfo = new GateInfoHousing();
        gateInfo.setPullGateCount(pullCluster.size());
        // Every branch reassigns the flags it reads, so no value carries over from one cluster to
        // the next.
        boolean logx = false;
        boolean logy = false;
        for (GateCluster g : pullCluster) {
            // The first gate in a cluster decides its kind. A horizontal gate has one axis: it is
            // rasterized over the cluster's X range with a LogOverride built from the X log flag,
            // and both axis slots repeat the X parameter, range and log flag.
            if (g.getCluster().get(0).getGateType() == NanoGate.GateType.HORIZONTAL) {
                // Without a plotter the log flag is false.
                if (g.getCluster().get(0).plotter == null) {
                    logx = false;
                } else {
                    logx = g.getCluster().get(0).plotter.getNanoGraph().getNanoFilter().isXlog();
                }

                BitMap bmp = NanoGate.rasterize(new NanoGate.LogOverride(logx, logx, true), g.getMinX(), g.getMaxX(), IMAGE_WIDTH, IMAGE_HEIGHT, g.getCluster().toArray(new NanoGate[0]));
                gateInfo.addPullAxis1Measurement(getAxisForSorting(g.getCluster().get(0).getXParameterType().getPaddedIndex()));
                // A start of 0 is sent as 1, so a gate starting at 0 reports 1 while one starting
                // at 37 reports 37; only horizontal gates do this.
                gateInfo.addPullAxis1Start((int) bmp.getMinX() == 0 ? 1 : (int) bmp.getMinX());
                gateInfo.addPullAxis1Stop((int) bmp.getMaxX());
                gateInfo.addPullAxis1Log(logx);
                gateInfo.addPullAxis2Measurement(getAxisForSorting(g.getCluster().get(0).getXParameterType().getPaddedIndex()));
                gateInfo.addPullAxis2Start((int) bmp.getMinX() == 0 ? 1 : (int) bmp.getMinX());
                gateInfo.addPullAxis2Stop((int) bmp.getMaxX());
                gateInfo.addPullAxis2Log(logx);
                gateInfo.addPullBitmapOneOne(convertToBoolean(bmp.getBitMap()));
            } else {
                if (g.getCluster().get(0).plotter == null) {
                    logx = false;
                    logy = false;
                } else {
                    logx = g.getCluster().get(0).plotter.getNanoGraph().getNanoFilter().isXlog();
                    logy = g.getCluster().get(0).plotter.getNanoGraph().getNanoFilter().isYlog();
                }

                // Two-axis gates are rasterized without range limits and with every LogOverride
                // flag off. Axis 2 takes the Y parameter, minY and maxY, and the Y log flag from
                // the plot filter.
                BitMap bmp = NanoGate.rasterize(new NanoGate.LogOverride(false, false, false), null, null, IMAGE_WIDTH, IMAGE_HEIGHT, g.getCluster().toArray(new NanoGate[0]));
                gateInfo.addPullAxis1Measurement(getAxisForSorting(g.getCluster().get(0).getXParameterType().getPaddedIndex()));
                gateInfo.addPullAxis1Start((int) bmp.getMinX());
                gateInfo.addPullAxis1Stop((int) bmp.getMaxX());
                gateInfo.addPullAxis1Log(logx);
                gateInfo.addPullAxis2Measurement(getAxisForSorting(g.getCluster().get(0).getYParameterType().get().getPaddedIndex()));
                gateInfo.addPullAxis2Start((int) bmp.getMinY());
                gateInfo.addPullAxis2Stop((int) bmp.getMaxY());
                gateInfo.addPullAxis2Log(logy);
                gateInfo.addPullBitmapOneOne(convertToBoolean(bmp.getBitMap()));
            }
            gateInfo.addPullBitmapXSize(IMAGE_WIDTH);
            gateInfo.addPullBitmapYSize(IMAGE_HEIGHT);
        }
        gateInfo.setPushGateCount(pushCluster.size());
        for (GateCluster g : pushCluster) {
            // Same steps as the pull loop, writing to the push lists.
            if (g.getCluster().get(0).getGateType() == NanoGate.GateType.HORIZONTAL) {
                if (g.getCluster().get(0).plotter == null) {
                    logx = false;
                } else {
                    logx = g.getCluster().get(0).plotter.getNanoGraph().getNanoFilter().isXlog();
                }
                BitMap bmp = NanoGate.rasterize(new NanoGate.LogOverride(logx, logx, true), g.getMinX(), g.getMaxX(),
                    IMAGE_WIDTH, IMAGE_HEIGHT, g.getCluster().toArray(new NanoGate[0]));
                gateInfo.addPushAxis1Measurement(getAxisForSorting(g.getCluster().get(0).getXParameterType().getPaddedIndex()));
                gateInfo.addPushAxis1Start((int) bmp.getMinX() == 0 ? 1 : (int) bmp.getMinX());
                gateInfo.addPushAxis1Stop((int) bmp.getMaxX());
                gateInfo.addPushAxis1Log(logx);
                gateInfo.addPushAxis2Measurement(getAxisForSorting(g.getCluster().get(0).getXParameterType().getPaddedIndex()));
                gateInfo.addPushAxis2Start((int) bmp.getMinX() == 0 ? 1 : (int) bmp.getMinX());
                gateInfo.addPushAxis2Stop((int) bmp.getMaxX());
                gateInfo.addPushAxis2Log(logx);
                gateInfo.addPushBitmapOneOne(convertToBoolean(bmp.getBitMap()));
            } else {
                if (g.getCluster().get(0).plotter == null) {
                    logx = false;
                    logy = false;
                } else {
                    logx = g.getCluster().get(0).plotter.getNanoGraph().getNanoFilter().isXlog();
                    logy = g.getCluster().get(0).plotter.getNanoGraph().getNanoFilter().isYlog();
                }

                BitMap bmp = NanoGate.rasterize(new NanoGate.LogOverride(false, false, false), null, null, IMAGE_WIDTH, IMAGE_HEIGHT, g.getCluster().toArray(new NanoGate[0]));
                gateInfo.addPushAxis1Measurement(getAxisForSorting(g.getCluster().get(0).getXParameterType().getPaddedIndex()));
                gateInfo.addPushAxis1Start((int) bmp.getMinX());
                gateInfo.addPushAxis1Stop((int) bmp.getMaxX());
                gateInfo.addPushAxis1Log(logx);
                gateInfo.addPushAxis2Measurement(getAxisForSorting(g.getCluster().get(0).getYParameterType().get().getPaddedIndex()));
                gateInfo.addPushAxis2Start((int) bmp.getMinY());
                gateInfo.addPushAxis2Stop((int) bmp.getMaxY());
                gateInfo.addPushAxis2Log(logy);
                gateInfo.addPushBitmapOneOne(convertToBoolean(bmp.getBitMap()));
            }
            gateInfo.addPushBitmapXSize(IMAGE_WIDTH);
            gateInfo.addPushBitmapYSize(IMAGE_HEIGHT);
        }
        return gateInfo;
    }

    /**
     * Maps each byte equal to 1 to true and any other value to false, then transposes in place, so
     * temp[i][j] ends as arr[j][i]: arr[3][10] == 1 sets temp[10][3]. Only the first 256 by 256
     * cells are read, so arr must be at least that large. After flattenArray, consecutive bytes
     * therefore step through arr's first index.
     */
    private static boolean[][] convertToBoolean(byte[][] arr) {
        boolean[][] temp = new boolean[arr.length][arr[0].length];
        for (int i = 0; i < IMAGE_WIDTH; i++)
            for (int j = 0; j < IMAGE_HEIGHT; j++)
                temp[i][j] = arr[i][j] == 1 ? true : false;
        for (int i = 0; i < IMAGE_WIDTH; i++)
            for (int j = i + 1; j < IMAGE_HEIGHT; j++) {
                boolean swap = temp[i][j];
                temp[i][j] = temp[j][i];
                temp[j][i] = swap;
            }
        return temp;
    }

    /**
     * Replaced by the constructor argument before any method runs; only serialize reads it.
     */
    private GateInfoHousing gateHousing = new GateInfoHousing();

    /**
     * Set by serialize and read by the process helpers to size their loops and to offset pull
     * rows.
     */
    private int pushGateSize;
    private int pullGateSize;

    /**
     * Selects which count a helper loops over and whether its rows start at 0 or at pushGateSize.
     */
    private enum gateType {
        PUSH,
        PULL
    }
}
