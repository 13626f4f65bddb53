/*
 * Builds a PDF report for several FCS files on the JavaFX application thread. For each file it
 * selects the file in the file pane and gets the exported facade. It then renders the stats table
 * image and runs an FCSReportRunnable directly, so each file's pages are appended in order to one
 * shared document, which is saved at the end. The busy cursor and the report-creation flag are set
 * before the work is queued and are cleared in the finally block. getVoltage picks the voltage of
 * a primary channel, falling back to a second channel.
 */
package gui;

import compensation.alg.CompensationMatrixInfo;

import data.structure.NanoGUIModel;

import gui_controller.StatsScrollPanelController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.scene.Cursor;

import model.FluorescentChannel;
import model.data.IFCSFacade;

import org.apache.pdfbox.pdmodel.PDDocument;

import utilities.UtilityMethods;

public class FCSReportCreator {
	public static void createReport(NanoGUI gui, Iterable<IFCSFacade> fcsToReport, File targetFile, ArrayList<NanoPlotterPanel> galleryPlots, boolean singleCellEnabled, List<CompensationMatrixInfo> compensationMatrices) {
		//setup to get picture of stats and sort gate graphic
		gui.getGUIScene().setCursor(Cursor.WAIT);
		NanoGUIModel.setIsCreatingPdfReport(true);
		StatsScrollPanelController scrollPanelController = StatsScrollPanelController.getInstance();
		ScheduledExecutorService mStatsExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Stats Panel Export Thread"));

		// The report is built later on the FX thread, so this method returns before any page
		// exists.
		Platform.runLater(() -> {
			try (PDDocument document = new PDDocument()) {
				//Draw components to the page

				for (IFCSFacade fcsFacade : fcsToReport) {
					gui.getFilePaneFX().getFilePane().setSelect(fcsFacade);
					IFCSFacade currentFCS = gui.exportBulkPDF(fcsFacade);
					
					scrollPanelController.setUpGateDialog(gui.getGalleryUsed());
					scrollPanelController.makeImage();
					
					BufferedImage bIStatsPanel = scrollPanelController.getTableImage();
					// The stats image width is fixed at 812 pixels, while its height comes from
					// the rendered table.
					int w = 812;
					int h = scrollPanelController.getStatsTableHeight();
					FCSReportRunnable fcsReportRunnable = new FCSReportRunnable(
							gui, 
							currentFCS, 
							galleryPlots, 
							singleCellEnabled, 
							w, 
							h, 
							bIStatsPanel, 
							document, 
							compensationMatrices);
					// Called directly rather than on a thread, so pages for this file are complete
					// before the next file is selected.
					fcsReportRunnable.run();
				}
				
				mStatsExecutorService.shutdown();
				document.save(targetFile);
				document.close();
			} catch(IOException IOE) {
				UtilityMethods.printStackTrace(IOE);
				gui.showErrorDialog("Failed to save PDF, ensure PDF Viewer is closed if overwriting existing file.");
			} finally {
				// Runs whether saving succeeded or failed, so the flag and cursor are always
				// restored.
				NanoGUIModel.setIsCreatingPdfReport(false);
				gui.getGUIScene().setCursor(Cursor.DEFAULT);
				scrollPanelController.refreshButtonClick();
			}
		});
	}
	
	/**
	 * Returns the fl1 voltage unless fl1 is null or its voltage is 0; then it returns the fl2
	 * voltage, or 0 if fl2 is also null. Example: fl1 reads 0 and fl2 reads 450, so the result is
	 * 450.
	 */
	public static int getVoltage(IFCSFacade fcsFacade, FluorescentChannel fl1, FluorescentChannel fl2) {
		int volts = 0;
		if (fl1 != null) {
			volts = fcsFacade.getMilliVoltageFcsSettings(fl1);
		}
		
		if (volts == 0 && fl2 != null) {
			return fcsFacade.getMilliVoltageFcsSettings(fl2);
		} else return volts;
	}
}
