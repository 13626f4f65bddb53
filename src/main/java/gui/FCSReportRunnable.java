/*
 * Appends one FCS file's pages to a shared PDDocument. It adds gallery graph pages in groups of
 * nine, a stats and voltages page, and a gate graphic page. A compensation matrix page follows
 * when a matrix is set, then any heat map pages. run switches the JVM default locale to US while
 * drawing and restores the caller's locale in finally. The page builders draw at fixed A4
 * coordinates in PDF points measured from the bottom-left corner.
 */
package gui;

import compensation.alg.CompensationMatrixInfo;

import controller.wolf.SingleCellPlateAnalyzerController;

import enums.SingleCellMode;

import gui_controller.SelectCompensationMatrix_fx_controller;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import model.FluorescentChannel;
import model.WolfGeneration;
import model.data.IFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import utilities.UtilityMethods;

import view.SingleCellPlateAnalyzerViewFX;

public class FCSReportRunnable implements Runnable {
    private static final Logger log = LogManager.getLogger(FCSReportRunnable.class);

    private static final int SIXTY_SECS = 60;

    private IFCSFacade currentFcsFacade;
    private ArrayList<NanoPlotterPanel> galleryPlots;
    /**
     * Pixel width and height of the stats table image; both are scaled by 1/1.8 when drawn.
     */
    private int w;
    private int h;
    private BufferedImage statsImage;
    /**
     * Shared document that receives pages; saving and closing it is left to the caller.
     */
    private PDDocument document;
    private NanoGUI gui;
	private List<CompensationMatrixInfo> compensationMatrices;

    public FCSReportRunnable(NanoGUI gui, IFCSFacade currentFCS, ArrayList<NanoPlotterPanel> galleryPlots, boolean singleCellEnabled, int w, int h, BufferedImage statsImage,
                             PDDocument document, List<CompensationMatrixInfo> compensationMatrices) {
        this.currentFcsFacade = currentFCS;
        this.galleryPlots = galleryPlots;
        this.gui = gui;
        this.w = w;
        this.h = h;
        this.statsImage = statsImage;
        this.document = document;
		this.compensationMatrices = compensationMatrices;
    }

    @Override
    public void run() {
        // Captured before the default is changed so the finally block can restore it.
        Locale locale = Locale.getDefault();
        log.debug(String.format("Creating FCSReport in locale: %s", locale));

        try {
            int printableGraphs = 0;
            int printedGraphs = 0;
            int graphsPerPage = 9;

            //check for how many pages worth of graphs there are and that these graphs are set to be printed
            for (int j = 0; j < galleryPlots.size() - 1; j++) {
                if (galleryPlots.get(j).isActivePlot()) {
                    printableGraphs++;
                }
            }

            PDFont font = PDType1Font.HELVETICA;
            BufferedImage logoImage = HelperMethods.getImageFromResource("images/logo.png");

            // Every page below is drawn under the US default, including the date written by
            // createGraphPage's formatter.
            Locale.setDefault(Locale.US);
            PDImageXObject logoPDFImage = LosslessFactory.createFromImage(document, logoImage);

            // One page per nine active plots. Example: 10 active plots give pages starting at
            // indices 0 and 9, while the count goes 10, 1, -8.
            while (printableGraphs > 0) {
                PDPage page = createGraphPage(font, document, currentFcsFacade, logoPDFImage, printedGraphs, graphsPerPage, galleryPlots);
                document.addPage(page);

                printedGraphs += graphsPerPage;
                printableGraphs -= graphsPerPage;
            }

            PDPage statsPage = createStatsPage(font, logoPDFImage, currentFcsFacade, document, gui, statsImage, w, h);
            document.addPage(statsPage);

            PDPage gateGraphicPage = CreateGateGraphicPage.createGateGraphicPage(logoPDFImage, document, gui);
            document.addPage(gateGraphicPage);

            // The matrix page is added only when the file has a compensation matrix.
            if (currentFcsFacade.getMatrixUsed() != null) {
                PDPage matrixPage = createMatrixPage(logoPDFImage);
                document.addPage(matrixPage);
            }

            // create heat map pages
            SingleCellPlateAnalyzerViewFX plateView = new SingleCellPlateAnalyzerViewFX();
            SingleCellPlateAnalyzerController controller = new SingleCellPlateAnalyzerController(plateView);
            List<PDPage> heatMapPages = CreateHeatMapPages.createHeatMapPage(currentFcsFacade, document, controller, plateView);
            for (PDPage page : heatMapPages) {
                document.addPage(page);
            }
        }
        catch (IOException e) {
            UtilityMethods.printStackTrace(e);
            gui.showErrorDialog("Failed to save PDF, ensure PDF Viewer is closed if overwriting existing file.");
        }
        catch (Throwable t) {
            UtilityMethods.printStackTrace(t);
            gui.showErrorDialog("Failed to create FCS report, the saved PDF may be incomplete.");
        }
        finally {
            //switch back locale to user's preference if necessary
            if (!locale.equals(Locale.US)) {
                log.debug(String.format("Setting back locale after FCSReport to: %s", locale));
                Locale.setDefault(locale);
            }
        }
    }

    protected static PDPage createStatsPage(PDFont font, PDImageXObject logoPDFImage, IFCSFacade fcsFacade, PDDocument document, NanoGUI gui,	BufferedImage statsImage, int w, int h) throws IOException {
        PDPage statsPage = new PDPage(PDRectangle.A4);
        PDPageContentStream contents = new PDPageContentStream(document, statsPage);

        // Write Stats heading
        contents.beginText();

        contents.setFont(PDType1Font.HELVETICA_BOLD, 12);
        contents.newLineAtOffset(225,800);
        contents.showText("Stats and Voltages");

        contents.endText();

        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(40, 775);
        contents.showText(fcsFacade.getTriggerChannelName()+" Threshold: "+fcsFacade.getTriggerThreshold());
        contents.endText();

        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(40, 750);
        // Gen2 shows five lines, FL1 to FL5, each from the L1 channel with L2 as fallback. Gen1
        // shows three lines; its FL1 line uses the text position at y=750 opened before the
        // branch.
        if (fcsFacade.getGeneration() == WolfGeneration.Gen2){
            contents.showText("FL1 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL1_L1, FluorescentChannel.FL1_L2) + " mV");
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(40, 725);
            contents.showText("FL2 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL2_L1, FluorescentChannel.FL2_L2) + " mV");
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(40, 700);
            contents.showText("FL3 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL3_L1, FluorescentChannel.FL3_L2) + " mV");
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(40, 675);
            contents.showText("FL4 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL4_L1, FluorescentChannel.FL4_L2) + " mV");
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(40, 650);
            contents.showText("FL5 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL5_L1, FluorescentChannel.FL5_L2) + " mV");
            contents.endText();
        } else{
            contents.showText("FL1 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL1_Gen1, null) + " mV");
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(40, 725);
            contents.showText("FL2 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL2_Gen1, null) + " mV");
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(40, 700);
            contents.showText("FL3 Voltage: " + FCSReportCreator.getVoltage(fcsFacade, FluorescentChannel.FL3_Gen1, null) + " mV");
            contents.endText();
        }
        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(225, 775);
        // The cast binds to the elapsed time before the modulo. Example: 135 seconds gives 2 mins
        // 15 secs.
        int secs = (int) fcsFacade.getNanoFCS().getCollectionStats().getTimeElapsed() % SIXTY_SECS;
        int mins = (int) (fcsFacade.getNanoFCS().getCollectionStats().getTimeElapsed() / SIXTY_SECS);
        contents.showText("Time: " + mins + " mins " + secs + " secs");
        contents.endText();

        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(410, 750);
        // Total events divided by volume, rounded. Example: 50000 events in 25 uL gives 2000.
        contents.showText("Events/uL: " + Math.round(fcsFacade.getTotalNumberOfEventsFromFCS() / fcsFacade.getVolume()));
        contents.endText();

        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(225, 750);
        contents.showText("Volume: " + String.format("%.1f", (float) fcsFacade.getVolume()) + " uL");
        contents.endText();

        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(225, 725);
        // Counts always use US digit grouping, such as 12,345.
        contents.showText("A Sort Counts: "+ NumberFormat.getNumberInstance(Locale.US).format(fcsFacade.getATriggerCount()));
        contents.endText();

        contents.beginText();

        contents.setFont(font, 12);
        contents.newLineAtOffset(225, 700);
        contents.showText("C Sort Counts: "+ NumberFormat.getNumberInstance(Locale.US).format(fcsFacade.getCTriggerCount()));
        contents.endText();

        // NORMAL mode shows one combined A\C line from the G1 gates; other modes list A and C
        // gates separately.
        if (fcsFacade.getSingleCellMode() == SingleCellMode.NORMAL) {
            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(410, 725);
            contents.showText("A\\C Gates: "+fcsFacade.getG1GatesUsed());
            contents.endText();
        } else {
            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(410, 725);
            contents.showText("A Gates: "+fcsFacade.getG1GatesUsed());
            contents.endText();

            contents.beginText();

            contents.setFont(font, 12);
            contents.newLineAtOffset(410, 700);
            contents.showText("C Gates: "+fcsFacade.getG2GatesUsed());
            contents.endText();
        }


        // The logo is drawn at one third of its pixel size.
        contents.drawImage(logoPDFImage, 415, 780, logoPDFImage.getWidth()/3.0f, logoPDFImage.getHeight()/3.0f);

        PDImageXObject statsPDImage = LosslessFactory.createFromImage(document,statsImage);
        int statHeightPos;

        // The Gen2 voltage lines reach y=650, so the table's top edge sits at 600 instead of 650.
        // Example: h=360 scales to 200 points, putting the bottom at y=400 for Gen2.
        if (fcsFacade.getGeneration() == WolfGeneration.Gen2) {
            statHeightPos = 600 - (int)(h / 1.8);

        } else
        {
            statHeightPos = 650 - (int)(h / 1.8);

        }
        contents.drawImage(statsPDImage, 40, statHeightPos, (int)(w / 1.8), (int)(h / 1.8));

        contents.close();

        return statsPage;
    }


    /**
     * Uses the instance's facade and matrices; the caller adds it only when getMatrixUsed is
     * non-null.
     */
    private PDPage createMatrixPage(PDImageXObject logoPDFImage) throws IOException {
        PDPage matrixPage = new PDPage(PDRectangle.A4);
        PDPageContentStream contents = new PDPageContentStream(document, matrixPage);
        contents.drawImage(logoPDFImage, 415, 780, logoPDFImage.getWidth()/3.0f, logoPDFImage.getHeight()/3.0f);

        // Create compensation matrix dialog
        SelectCompensationMatrixDialogMetadata fcsReportCompensationMatrixMetadata = CompensationMatrixDialogMetaDataFactory.getInstance()
				.createFCSReportMetadata(compensationMatrices);
        SelectCompensationMatrix_fx_controller compMatrix = new SelectCompensationMatrix_fx_controller(
                currentFcsFacade.getMatrixUsed(), fcsReportCompensationMatrixMetadata);
        compMatrix.makeImage();
        PDImageXObject compMatrixGraphic = LosslessFactory.createFromImage(document, compMatrix.getImage());

        // The matrix image is scaled to 95% of the page width, keeping its aspect ratio, and
        // offset 2.5% from the left so it is centred.
        double imgW = matrixPage.getCropBox().getWidth() * .95;
        // Example: on a 595-point-wide page, an 1190x400 image gets a width of about 565 and a
        // height of 400 x 0.5 x 0.95 = 190.
        double imgH = compMatrixGraphic.getHeight() * (matrixPage.getCropBox().getWidth() / compMatrixGraphic.getWidth()) * 0.95;

        contents.beginText();
        contents.setFont(PDType1Font.HELVETICA_BOLD, 12);
        contents.newLineAtOffset(75, 750);
        contents.showText("FCS: " + currentFcsFacade.getFileName());
        contents.newLineAtOffset(0, -15);
        contents.showText("Matrix Name: " + currentFcsFacade.getMatrixUsed().getMatrixName());
        contents.endText();
        // y=590 is the image's bottom edge, so it extends upward under the two header lines.
        contents.drawImage(compMatrixGraphic, (int) (matrixPage.getCropBox().getWidth() * .025), 590,
                (int) imgW, (int) imgH);

        contents.close();
        return matrixPage;
    }

    /**
     * Draws up to graphsPerPage gallery plots, starting at index printedGraphs, in a grid three
     * columns wide. The page header gives the file name and date.
     */
    protected static PDPage createGraphPage(PDFont font, PDDocument document, IFCSFacade currentFCSFacade, PDImageXObject logoPDFImage, int printedGraphs, int graphsPerPage, ArrayList<NanoPlotterPanel> galleryPlots) throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        PDPageContentStream contents = new PDPageContentStream(document, page);

        Calendar calendar = new GregorianCalendar();
        // uses the JVM's current default locale
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");

        contents.beginText();

        contents.setFont(font, 16);
        contents.newLineAtOffset(40, 780);

        String name = currentFCSFacade.getFileName();
        // Names longer than 35 characters are split across two lines at character 35. The second
        // line stops at character 75, so an 80-character name shows characters 0 to 34 and 35 to
        // 74.
        if (name.length() > 35) {
            int mid = 35;
            String[] nameParts = new String[2];
            if (name.length() > 75) {
                nameParts[0] = name.substring(0, mid);
                nameParts[1] = name.substring(mid, 75);
            }
            else {
                nameParts[0] = name.substring(0, mid);
                nameParts[1] = name.substring(mid);
            }
            contents.showText("Name: "+ nameParts[0]);
            contents.newLineAtOffset(0,-18);
            contents.showText(nameParts[1]);
        }
        else {
            contents.showText("Name: "+ name);
        }
        contents.newLineAtOffset(0, -20);
        contents.showText(formatter.format(calendar.getTime()) + "   WV Version: " + NanoGUI.wolfVersionName);
        contents.endText();

        contents.drawImage(logoPDFImage, 415, 785, logoPDFImage.getWidth()/3.0f, logoPDFImage.getHeight()/3.0f);

        int column = 0;
        int row = 0;
        int grpCtr = 0;

        // Stops at the first inactive plot or once graphsPerPage plots are drawn.
        for (int j = printedGraphs; j < galleryPlots.size() - 1; j++) {
            NanoPlotterPanel nanoPlotterPanel = galleryPlots.get(j);

            if (!nanoPlotterPanel.isActivePlot() || grpCtr >= graphsPerPage) {
                break;
            }

            // Points the plot at this file and refreshes points, zoom and gate percents before the
            // image is copied, so the page shows this file's data.
            nanoPlotterPanel.getNanoFilter().setSourceFCS(currentFCSFacade);
            nanoPlotterPanel.getNanoFilter().updateDisplayedPoints();
            nanoPlotterPanel.getNanoGraph().updateZoom();
            nanoPlotterPanel.getNanoFilter().updateGatePercents();

            if(!nanoPlotterPanel.getIsOverlay())
                nanoPlotterPanel.getNanoGraph().calculateGraph(nanoPlotterPanel.getNanoFilter());

            PDImageXObject image = LosslessFactory.createFromImage(document, nanoPlotterPanel.getNanoGraph().getCopyImage(true, false));
            // Each graph is drawn at 1/2.2 of its pixel size.
            double imgW = image.getWidth() / 2.2;
            double imgH = image.getHeight() / 2.2;

            // Cells are 175 points apart horizontally and 230 vertically. Row 0 sits at y=520, so
            // the third row sits at y=60.
            contents.drawImage(image, 40 + column * 175, 520 - row * 230, (int) imgW, (int) imgH);

            contents.beginText();

            contents.setFont(PDType1Font.HELVETICA, 12);
            // Each title is placed 45 points under y=750 in its cell's row, or y=705 for row 0.
            contents.newLineAtOffset(70 + column * 175, 750 - row * 230 - 45);
            contents.showText(nanoPlotterPanel.topGraphPanel.plotNameField.getText());
            contents.endText();

            column++;

            // Wraps to a new row after three columns.
            if (column >= 3){
                column = 0;
                row++;
            }

            grpCtr++;
        }

        contents.close();

        return page;
    }
}
