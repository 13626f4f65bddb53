package gui;

import data.structure.GateReferenceModel;
import data.structure.GateReferenceTreeNode;
import data.structure.NanoGUIModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.embed.swing.JFXPanel;
import javafx.scene.layout.FlowPane;

import model.GateTableModel;
import model.data.DataAwareIteratorInterface;
import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Swing panel holding one gate stats table per gallery plot, computed from the selected FCS file.
 */
public class GateTable_fx extends JFXPanel {
	
	private static final Logger log = LogManager.getLogger(GateTable_fx.class);

	private static final long serialVersionUID = 7487216457270104016L;

	public 	FlowPane root = new FlowPane();
	
	/**
	 * Creates a GateTable
	 * @param gallery
	 */
	public GateTable_fx(NanoGallery gallery) 
	{
		// Tables are laid out in root, which gets its size before they are built.
		root.setPrefSize(420, 421);
		createGatePlotStats(gallery);
	}



	/**
	 * Creates a table for every gated graph/plot which contains stats info like gate name, count, %total, %parent 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createGatePlotStats(NanoGallery gallery)
	{
		// column names for each table
		String column[] = {"Gate", "Total Count", "% of Data(Total)", "% of Data(Parent)"};

		try{

			List<GateTableView> statPlots = new ArrayList<>();
			
			NanoGUI nanoGUI = gallery.getOwner();
			IFCSFacade selectedFCS = nanoGUI.getSelectedFCS();
			// Used both as the iterator length and as the denominator of % of Data(Total).
			int totalFCSSize = selectedFCS.getTotalNumberOfEventsFromFCS();

			//used to calculate/manage/posses stats of each graph
			for(int i = 0; i < gallery.getPlots().size(); i++)
			{
				// total percent
				double percent_total = 100;
				// parent percent
				double percent_parent = 100;
				// stats model for a row in a table
				ArrayList<GateTableModel> gateRows = new ArrayList<GateTableModel>();

				NanoFilter nanoFilter = gallery.getPlots().get(i).getNanoFilter();
				
				// With no file selected nothing is built; the dialog is skipped while a PDF report
				// is being made. With no plots this check never runs.
				if(selectedFCS == NullFCSFacade.NULL_INSTANCE){
					if(!NanoGUIModel.isCreatingPdfReport())
						HelperMethods.JFXInformationDialog("Must Have FCS File Selected.");
					return;
				}
				//calculate % of total for each gate
				for(NanoGate gate: nanoFilter.getGates()){

					// Quad and vertical gates get no row.
					if(gate.getGateType() == NanoGate.GateType.QUAD || gate.getGateType() == NanoGate.GateType.VERTICAL){
						continue;
					}
					
					GateReferenceModel gateRefModel = gallery.getGateRefModel();

					GateReferenceTreeNode tree = gateRefModel.getTreeElement(gate);

					// A gate missing from the reference tree gets no row.
					if(tree == null)
						continue;

					int parentSize = 0;

					//iterator for all data points in the fcs file
					DataAwareIteratorInterface dataIterator = selectedFCS.getDataIteratorForMostRecentEvents(totalFCSSize);

					// iterator used for gated points
					EventDataIteratorInterface gatedPointsIterator = gateRefModel.calculateIntersectionGateLogic(dataIterator, Arrays.asList(gate));

					// Counts events passing this gate and its parents. Math.max(1, total) avoids dividing by
					// zero; e.g. 250 of 1,000 events gives 25.00%.
					int totalPointsInGate = 0;
					while (gatedPointsIterator.hasNext()) {
						gatedPointsIterator.becomeNext();
						totalPointsInGate++;
					}

					// total percent of event count gate contains
					percent_total = 100*( (double) totalPointsInGate / Math.max(1, totalFCSSize) );

					// With no parent nodes the row shows 100% of parent. Otherwise the parent
					// count uses findGate's list without its first element; e.g. 300 of 1,200
					// parent events gives 25.00%, and an empty parent gives 0%.
					if (tree.getParentNodes().isEmpty()) {
						percent_parent = 100;
					}
					else {
						//calculate % of parent
						List<NanoGate> list = gateRefModel.findGate(gate);
						//iterator for all data points in the fcs file
						dataIterator = selectedFCS.getDataIteratorForMostRecentEvents(totalFCSSize);
						// iterator used for gated points
						EventDataIteratorInterface parentGatedPointsIterator = gateRefModel.calculateIntersectionGateLogic(dataIterator, list.subList(1, list.size()));

						while(parentGatedPointsIterator.hasNext()){
							parentGatedPointsIterator.becomeNext();
							parentSize++;
						}

						//calculate percent of parent
						if(parentSize == 0)
							percent_parent = 0;
						else
							percent_parent = 100 * ( (double) totalPointsInGate / parentSize );
					}

					// The count gets thousands separators, e.g. 12345 shows as "12,345"; percents
					// are padded to width 8 with two decimals.
					DecimalFormat roundedFormatter = new DecimalFormat("#,###");
					
					
					// fill the GateTableModel object with info
					gateRows.add(new GateTableModel(gate.getName(), roundedFormatter.format(totalPointsInGate), String.format("%8.2f", percent_total)+"%", String.format("%8.2f", percent_parent)+"%"));
				}

				// Don't add table if there are no gates
				if(!gateRows.isEmpty()){
					// A plot whose gates were all skipped gets no table.
					GateTableView table = new GateTableView(gateRows, column);
					table.setMinWidth(420);
					statPlots.add(table);
				}
			}
			// Tables join root only after every plot is processed, so a failure during calculation
			// leaves root empty.
			for(GateTableView plot : statPlots)
			{
				// number of rows in the table
				int count = (plot.getItems().size());

				// 25-pixel rows plus one header row and 2 pixels show every row without scrolling,
				// e.g. 3 rows gives 102.
				plot.setFixedCellSize(25);
				// one extra row for the header
				plot.setPrefHeight((count + 1) * 25 + 2);


				root.getChildren().addAll(plot);
			}

		}
		catch(RuntimeException e){
			log.error("Creating Gate Plot Stats", e);
		}

	}

}
