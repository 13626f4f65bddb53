/*
 * Samples the FCS on a background daemon thread for a configured length of time, counting newly
 * arrived events inside all given gates at each dispensing delay, plotting each count and then
 * passing or failing a dilution test on the average. Each call queues one run on the single
 * executor, so runs never overlap.
 */
package controller.wolf;

import data.structure.GateReferenceModel;
import data.structure.SingleCellSettings;

import gui_controller.DilutionInformationViewFX;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DilutionCalculator {

	private static final Logger log = LogManager.getLogger(DilutionCalculator.class);

	private SingleCellSettings   mSettings;
	private DilutionInformationViewFX mView;
	private GateReferenceModel         mGateModel;
	private ExecutorService     mExecutor;

	public DilutionCalculator(SingleCellSettings settings, DilutionInformationViewFX view, GateReferenceModel model) {
		mSettings = Objects.requireNonNull(settings);
		mView     = Objects.requireNonNull(view);
		mGateModel  = Objects.requireNonNull(model);

		mExecutor = Executors.newSingleThreadExecutor(run -> {
			Thread r = new Thread(run, "Dilution Calculator");
			r.setDaemon(true);
			return r;
		});
	}

	public void calculateSingleCellDilutionState(ArrayList<NanoGate> gates, IFCSFacade fcsFacade) {

		mExecutor.submit(() ->{
			try {

				ArrayList<Integer> averagedPoints = new ArrayList<Integer>();

				int originalSize = fcsFacade.getTotalNumberOfEventsFromFCS();
				long start = System.currentTimeMillis();

				// The time check happens before each sleep, so sampling can overrun the length: 10
				// s with a 3 s delay takes samples near 3, 6, 9 and 12 s.
				for(int i = 1; System.currentTimeMillis() - start < mSettings.getDilutionLength()*1000; ++i) {
					Thread.sleep((long)(mSettings.getDispensingDelay()*1000));

					int currentSize = fcsFacade.getTotalNumberOfEventsFromFCS();

					EventDataIteratorInterface pointsIterator = fcsFacade.getDataIteratorForMostRecentEvents(currentSize - originalSize);

					// Moving the baseline forward makes each sample count only events since the
					// previous one.
					originalSize = currentSize;

					EventDataIteratorInterface gatedPointsIterator = mGateModel.calculateIntersectionGateLogic(pointsIterator, gates);

					int numTriggeredPoints = 0;
					while(gatedPointsIterator.hasNext()){
						gatedPointsIterator.becomeNext();
						numTriggeredPoints++;
					}

					averagedPoints.add(numTriggeredPoints);
					// The x value is elapsed seconds truncated to int, e.g. sample 3 with a 0.5 s
					// delay plots at 1.
					mView.addPointToGraph((int)(i*mSettings.getDispensingDelay()), numTriggeredPoints);
				}
				
				int averageTriggerPerDropDelay = 0;

				for(Integer in : averagedPoints) {
					averageTriggerPerDropDelay+=in;
				}

				// prevent divide by zero when no samples were taken
				if( averagedPoints.size() != 0 )
					averageTriggerPerDropDelay = averageTriggerPerDropDelay/averagedPoints.size();

				// Passes when the integer average reaches twice the cells per well times the
				// inverse of the dilution percent, e.g. 1 cell and 0.5 gives 2 * 1 * 2 = 4.
				if( ( 2 * mSettings.getCellsPerWell() * ( 1.0 / ( mSettings.getDilutionPercent() ) ) )
					<= averageTriggerPerDropDelay) {
					mView.passedDilutionTest();
				} else {
					mView.failedDilutionTest();
				}

			} catch (InterruptedException e) {
				log.info("Single Cell Dilution Calculator Cancelled");
			}
		});
	}

	public void shutdownCalculator() {
		// If a run is sleeping, the interrupt ends it through the InterruptedException catch.
		mExecutor.shutdownNow();
	}
}
