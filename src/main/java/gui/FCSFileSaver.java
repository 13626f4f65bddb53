/*
 * Writes one facade's events to an FCS 3.1 file: a fixed-width header, a text segment of
 * slash-delimited keywords, then the event values. save builds the keyword text first, because the
 * header's text end and the data begin and end offsets all depend on its byte length. Only then
 * does it stream each event's parameters as big-endian 32-bit floats. toPaddedString and
 * toStringDataFields right-align offsets in fields of 8 and 16 characters, and createMatrixString
 * adds spillover and offset keywords when a matrix is attached.
 */
package gui;

import compensation.alg.CompensationMatrixInfo;

import gui_controller.AdvancedSettingsController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.Stream;

import model.data.DataAwareIteratorInterface;
import model.data.IFCSFacade;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

import utilities.UtilityMethods;

public class FCSFileSaver
{

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static FCSFileSaver instance = null;

    private FCSFileSaver()
    {
    }

    public static FCSFileSaver getInstance()
    {
        if (instance == null) {
            instance = new FCSFileSaver();
        }
        return instance;
    }

    public void save(IFCSFacade facade, File file)
    {
        NanoGUIGetter.getInstance().getNanoGUI();
        StringBuilder header = new StringBuilder();
        // A 6-character version marker plus 4 spaces, followed by six 8-character offsets, makes
        // the header exactly 58 bytes, so the text segment starts right after it.
        header.append("FCS3.1    ");
        header.append(toPaddedString(58));
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String date = sdf.format(cal.getTime());
        int parameterSize = facade.getParameterTypes().length;
        StringBuilder body = new StringBuilder();

        body.append("/$BEGINANALYSIS/0");
        body.append("/$BYTEORD/4,3,2,1");
        body.append("/$DATATYPE/F");
        body.append("/$ENDANALYSIS/0");
        body.append("/$BEGINSTEXT/0");
        body.append("/$ENDSTEXT/0");
        body.append("/$MODE/L");
        body.append("/$NEXTDATA/0");
        body.append("/$FIL/" + HelperMethods.sanitizeName(file.getName()));
        String triggerThreshold =
                (facade.getTriggerThreshold() == 0 ? AdvancedSettingsController.getInstance().getTriggerThreshold()
                        : facade.getTriggerThreshold()) + "";
        body.append("/$TR/" + facade.getTriggerChannelName() + "," + triggerThreshold + "," +
                facade.getTriggerLaserUsed());
        body.append("/$VOL/" + (float) facade.getVolume());
        body.append("/$DATE/" + date);



        body.append("/$PAR/" + parameterSize);
        ParameterType[] params = facade.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            ParameterType param = params[i];

            body.append("/$P" + (i + 1) + "B/" + param.getBits());
            body.append("/$P" + (i + 1) + "E/" + param.getAmpDecades() + "," + param.getAmpZero());
            body.append("/$P" + (i + 1) + "R/" + (param.getRange().getRangeValue()));

            body.append("/$P" + (i + 1) + "N/" + param.getOriginalName());


            // A zero voltage is written as a single space rather than as 0.
            body.append("/$P" + (i + 1) + "V/" + (param.getVoltage() != 0.0 ?  param.getVoltage() : " " ));


            if (param.getFluorescentParameter() != null) {
                String tagName = param.getFluorescentParameter().getTagName();
                // Tag and analyte keywords are written only when the name is non-empty.
                if (!"".equals(tagName)) {
                    body.append("/$P" + (i + 1) + "TAG/" + tagName);
                }
                String analyteName = param.getFluorescentParameter().getAnalyteName();
                if (!"".equals(analyteName)) {
                    body.append("/$P" + (i + 1) + "ANALYTE/" + analyteName);
                }
            }
        }

        DataAwareIteratorInterface eventDataIterator = facade.getEventDataIterator();



        body.append("/$TOT/" + eventDataIterator.getTotalNumberOfEvents());
        body.append("/#SingleCellMode/" + facade.getSingleCellMode());
        body.append("/#SingleCellPlateSize/" + facade.getSingleCellPlateSize());

        body.append("/#SingleCellPlateAnalysisOn/" + (facade.getFocusingWellsEnabled() ? "On" : "Off"));
        body.append("/#SingleCellSelection/" + facade.getSingleCellSelection());

        body.append("/#GeneratedFromSingleCellCSV/" + facade.wasGeneratedFromSingleCellCSV());


        body.append("/#AGate/" + facade.getG1GatesUsed());
        body.append("/#CGate/" + facade.getG2GatesUsed());

        body.append("/#Matrix_Name/" + (facade.getMatrixUsed() == null ? "No Spillover Used" :
                HelperMethods.sanitizeName(facade.getMatrixUsed().getMatrixName())));

        body.append("/#Dead_Volume_Cells/" + facade.getDeadVolumeForPlate());

        body.append("/#Generation/" + facade.getGeneration());

        body.append("/#Laser1/" + facade.getLaser1());

        body.append("/#Laser2/" + facade.getLaser2());

        body.append("/#SlugSW/" + facade.isSlugSW());


        body.append("/#WellData/" + facade.getSortedWellData());

        // Labels containing invalid are dropped, and commas and slashes become underscores because
        // the slash delimits keywords and the comma separates list entries; for example, A/B,C
        // becomes A_B_C.
        String[] graphAxisLabels = Arrays.stream(facade.getCustomGraphLabels()).
                filter(label -> !label.contains("invalid")).toArray(String[]::new);


        StringBuilder builder = new StringBuilder();
        for(int i = 0; i <graphAxisLabels.length; i++){
            String str = graphAxisLabels[i];
            str = str.replaceAll(",", "_");
            str = str.replaceAll("\\/", "_");
            builder.append(str);
            if(i!= graphAxisLabels.length -1){
                builder.append(",");
            }
        }

        body.append("/#Axis_Names/" +  builder.toString());



        // Empty when no matrix is used, in which case no spillover keywords are written.
        String matrixString = createMatrixString(facade);
        if(!matrixString.isEmpty()){
            body.append(matrixString);
        }

        body.append("/$COM/If Single Cell Mode Enabled, and in SPLIT_GATES mode, AGate is first selection " +
                "and CGate is the second selection.");

        // 55 = "/$BEGINDATA/" (12) + a 16-character value + "/$ENDDATA/" (10) + a 16-character
        // value + the closing "/" (1). For example, a 1000-byte body puts data at byte 58 +
        // 1000 + 55 = 1113.
        int beginDataStart = 58 + body.toString().getBytes(StandardCharsets.UTF_8).length + 55; //55 is for the BEGINDATA/ENDDATA fields which have constant length
        // The body length is counted in UTF-8 bytes, not characters, so non-ASCII names still give
        // correct offsets.
        body.append("/$BEGINDATA/" + toStringDataFields(beginDataStart));
        // The last data byte is begin minus one plus events times bytes per value times
        // parameters; for example, 1000 events of 10 parameters at 32 bits starting at 1113 end at
        // 1113 - 1 + 40000 = 41112.
        body.append("/$ENDDATA/" + toStringDataFields((beginDataStart - 1) +
                (eventDataIterator.getTotalNumberOfEvents() * (params[0].getBits() / 8) * params.length)) + "/");

        //text segment ends at the 58 byte header plus the body length, minus one
        header.append(toPaddedString(57 + body.toString().getBytes(StandardCharsets.UTF_8).length));
        // Data and analysis offsets in the header stay 0, leaving the real data location to the
        // BEGINDATA and ENDDATA keywords.
        header.append(toPaddedString(0));
        header.append(toPaddedString(0));
        header.append(toPaddedString(0));
        header.append(toPaddedString(0));
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream))) {
            dataOutputStream.write(header.toString().getBytes(StandardCharsets.UTF_8));
            dataOutputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));

            while (eventDataIterator.hasNext()) {
                eventDataIterator.becomeNext();

                int[] pointData = eventDataIterator.getUnpaddedData();
                for (int j = 0; j < parameterSize; j++) {
                    // ByteBuffer uses big-endian order by default, which matches the 4,3,2,1 byte
                    // order declared in BYTEORD.
                    ByteBuffer floatBuf = ByteBuffer.allocate(4);

                    // Values below -10000 are clamped to -10000 before conversion to float.
                    if(pointData[j] < -10000) {
                        pointData[j] = -10000;
                    }

                    byte[] bs = floatBuf.putFloat(pointData[j]).array();
                    dataOutputStream.write(bs);
                }
            }

            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (IOException ex) {
            // On a write failure the stack trace is printed and the user is told through a modal
            // dialog; the exception is not rethrown.
            UtilityMethods.printStackTrace(ex);

            HelperMethods.getInstance().JFXInformationDialogModal("Failed To Save File: " + facade.getFileName() +
                    "  (Either invalid file permissions, try new location, " +
                    "if failure persists contact support@vendor.example");

        }
    }

    /**
     * Right-aligns a positive value in 8 characters by counting its digits and adding 8 minus that
     * many spaces; for example, 1113 has 4 digits and becomes four spaces then 1113.
     */
    private String toPaddedString(int value)
    {
        if (value == 0) {
            return "       0";
        }
        int count = 0;
        for (int temp = value; temp > 0; temp /= 10) { count++; }
        String s = "";
        for (int i = 7 - count; i >= 0; i--) { s += " "; }
        s += value;
        return s;
    }

    private String createMatrixString(IFCSFacade facade)
    {
        CompensationMatrixInfo matrixUsed = facade.getMatrixUsed();
        if (matrixUsed == null) {
            return "";
        }

        // Each entry is divided by 100 when written; for example, a readable entry of 12.5 becomes
        // 0.125.
        double[][] matrix = matrixUsed.getSpillOverMatrixReadable();

        StringBuilder matrixString = new StringBuilder();

        // Only fluorescent height parameters become column names, with -H removed, so FL1-H
        // becomes FL1; the offset loop below applies the same filter, so names and offsets line
        // up.
        String[] headers =
                Stream.of(facade.getOrderedCompensationParameterTypes()).filter(
                        pt -> pt.isFluorescent() && pt.getParameterHeightAreaProperty()
                                .equals(ParameterHeightAreaProperty.HEIGHT))
                        .map(h -> h.getOriginalName().replace("-H", ""))
                        .toArray(String[]::new);

        matrixString.append("/$SPILLOVER/" + headers.length);

        for (int i = 0; i < headers.length; i++) {
            matrixString.append("," + headers[i]);
        }

        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix.length; j++) {
                matrixString.append("," + (matrixUsed.getSpillOverMatrixReadable()[i][j] / 100.0));
            }
        }

        //Compensation Offset

        matrixString.append("/#Compensation_Offsets/" + headers.length);
        for (int i = 0; i < headers.length; i++) {
            matrixString.append("," + headers[i]);
        }

        for (ParameterType pt : facade.getOrderedCompensationParameterTypes()) {
            if (pt.isFluorescent() && pt.getParameterHeightAreaProperty()
                    .equals(ParameterHeightAreaProperty.HEIGHT)) {
                matrixString.append("," + facade.getOffset(pt));
            }
        }

        return matrixString.toString();


    }

    /**
     * Uses the same digit-count padding as toPaddedString but 16 characters wide, matching the
     * 16-character values assumed in the 55-byte allowance for the data keywords; for example,
     * 1113 becomes twelve spaces then 1113.
     */
    public static String toStringDataFields(int value)
    {
        if (value == 0) {
            return "       0";
        }
        int count = 0;
        for (int temp = value; temp > 0; temp /= 10) { count++; }
        String s = "";
        for (int i = 15 - count; i >= 0; i--) { s += " "; }
        s += value;
        return s;
    }

}
