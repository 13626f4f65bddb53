/*
 * Turns single-cell run events into progress-grid updates and end-of-run files. Each public
 * callback builds an AspectJ join point from a static part created once in the static initializer.
 * It packs itself, its argument and that join point into a closure and passes it to the
 * N1LoggingAspect around advice, which can run the matching *_body method. The bodies reach
 * NanoGUI state through the listener passed as their first argument. Any throwable from the advice
 * leaves the callback unchecked.
 */
package gui;

import com.weldezo.wolfi.aop.N1LoggingAspect;
import com.weldezo.wolfi.singlecell.singlecell.model.config.PlatingParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SingleCellListener;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;
import com.sun.javafx.application.PlatformImpl;

import gui_controller.SingleCellProgressGridController;

import java.io.File;

import model.CartridgeTrackingInformationModel;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import model.data.sortedWellData.slug.SlugSortedWellDataGenerator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import tcp.packets.GetCellsCmd;

/**
 * Implementation of {@link SingleCellListener} that handles listening of slug
 * statuses and dealing with them
 */
class NanoGUI$1 implements SingleCellListener {

    /**
     * Set once in the constructor and read only by the static bodies through the listener
     * argument.
     */
    final PlatingParameters platingParameters;
    final IFCSFacade sortingFCS;
    final NanoGUI nanoGUI;
    /**
     * Filled by initStaticParts from the static block below, so they exist before any callback
     * calls Factory.makeJP.
     */
    private static JoinPoint.StaticPart onSortingStaticPart;
    private static JoinPoint.StaticPart onSlugPlatedStaticPart;
    private static JoinPoint.StaticPart onFinishedStaticPart;

    static {
        initStaticParts();
    }

    NanoGUI$1(NanoGUI nanoGUI, PlatingParameters platingParameters, IFCSFacade sortingFCS) {
        this.nanoGUI = nanoGUI;
        this.platingParameters = platingParameters;
        this.sortingFCS = sortingFCS;
    }

    /**
     * Monitor sorting progress and increment the {@link SingleCellProgressGridController} accordingly.
     */
    @Override
    public void onSorting(Slug slug) {
        try {
            // The listener is both the executing object and the target, and the slug is the single
            // argument.
            JoinPoint joinPoint = Factory.makeJP(onSortingStaticPart, this, this, slug);
            // 69648 are the AspectJ closure flags
            N1LoggingAspect.aspectOf().aroundSingleCellControllerMethods(
                    new NanoGUI$1$AjcClosure1(new Object[]{this, slug, joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // rethrow itself throws, so this throw never runs; it only tells the compiler the
            // method cannot continue past here.
            throw rethrow(throwable);
        }
    }

    /**
     * Monitor slug plating progress and increment the SingleCellProgressGridController accordingly.
     */
    @Override
    public void onSlugPlated(Slug slug) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onSlugPlatedStaticPart, this, this, slug);
            N1LoggingAspect.aspectOf().aroundSingleCellControllerMethods(
                    new NanoGUI$1$AjcClosure3(new Object[]{this, slug, joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * When sorting is completed, store the sorted well data, save the result files
     * and update the cartridge tracking information.
     */
    @Override
    public void onFinished(RunData runData) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onFinishedStaticPart, this, this, runData);
            N1LoggingAspect.aspectOf().aroundSingleCellControllerMethods(
                    new NanoGUI$1$AjcClosure5(new Object[]{this, runData, joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Row and column are each lowered by one before reaching the grid, so a slug in well row 3,
     * column 5 increments grid cell (2, 4).
     */
    static final void onSorting_body(NanoGUI$1 listener, Slug slug, JoinPoint joinPoint) {
        listener.nanoGUI.mSingleCellProgressGridController.incrementWell(SingleCellProgressGridController.WellProgressType.SORTING_IN_PROGRESS,
                slug.getWell().getRow()-1, slug.getWell().getCol()-1);

    }

    static final void onSlugPlated_body(NanoGUI$1 listener, Slug slug, JoinPoint joinPoint) {
        NanoGUI.log.debug("Slug: {} has been plated into well {}", slug, slug.getWell());
        // The focus-well test comes first, so a focus slug counts as FOCUSING_WELL even when its
        // actual count differs. With 10 cells per focus well: target 10, actual 7 gives
        // FOCUSING_WELL; target 1, actual 0 gives FORCED_VOLUME_MOVEMENT; target 1, actual 1 gives
        // SORTING_COMPLETED.
        if (slug.getTargetCellCount() == listener.platingParameters
                .getCellsPerFocusWell()) {
            listener.nanoGUI.mSingleCellProgressGridController.incrementWell(SingleCellProgressGridController.WellProgressType.FOCUSING_WELL,
                    slug.getWell().getRow()-1, slug.getWell().getCol()-1);
        } else if(slug.getActualCellCount() != slug.getTargetCellCount()) {
            listener.nanoGUI.mSingleCellProgressGridController.incrementWell(SingleCellProgressGridController.WellProgressType.FORCED_VOLUME_MOVEMENT,
                    slug.getWell().getRow()-1, slug.getWell().getCol()-1);
        } else {
            listener.nanoGUI.mSingleCellProgressGridController.incrementWell(SingleCellProgressGridController.WellProgressType.SORTING_COMPLETED,
                    slug.getWell().getRow()-1, slug.getWell().getCol()-1);
        }

    }

    static final void onFinished_body(NanoGUI$1 listener, RunData runData, JoinPoint joinPoint) {
        try {
            // The sorted well data is stored on the sorting FCS before its file name is read and
            // before any files are written.
            String sortedWellData = new SlugSortedWellDataGenerator(runData).generateSortedWellData().toString();
            listener.sortingFCS.setSortedWellData(sortedWellData);
            // Used as the base name for the suggested CSV name and for the plate dispense and
            // RunData files.
            final String baseFileName = listener.sortingFCS.getFileName();

            // runAndWait blocks this thread until the FX thread has reset the sorter and paused
            // counts, so both are done before the save dialog opens.
            PlatformImpl.runAndWait(() -> {
                // Reset the sorter before waiting for measurements and pause the collecting counts
                listener.nanoGUI.resetSorter_BeforeWaitingForMeasurements();
                // Counts are paused only when a real collecting facade is set, not
                // NullFCSFacade.NULL_INSTANCE.
                if (NanoGUI.collectingFCS != NullFCSFacade.NULL_INSTANCE) {
                    NanoGUI.collectingFCS.getNanoFCS().pauseCounts();
                }
            });

            // Ask the user for a CSV file name
            final File[] croppedSortingCSVFile = NanoGUI.saveSingleCellCSVDialog(baseFileName);

            // Slot 0 holds the chosen file, or null when the dialog was closed without a choice;
            // in that case no files are written but cartridge tracking below is still updated.
            if (croppedSortingCSVFile[0] != null) {
                // Create the CSV file
                listener.nanoGUI.generateCSVFile(croppedSortingCSVFile[0]);

                // Save the plate dispense file next to the CSV
                listener.nanoGUI.generatePlateDispenseMapFile(croppedSortingCSVFile[0].getParentFile(), baseFileName);

                // Save the RunData file next to the CSV
                listener.nanoGUI.generateRunDataFile(runData, croppedSortingCSVFile[0].getParentFile(), baseFileName);

            } else {
                // The user closed the dialog without selecting a file
                NanoGUI.log.warn("Did not create the CSV file from data: User closed CSV file save dialog window without selecting file.");
            }

            // Runs whether or not any files were saved; the A and C OSV arrays are both built from
            // the same run data.
            CartridgeTrackingInformationModel cartTrackingModel = listener.nanoGUI.nanoGUIModel.getCartridgeTrackingInformationModel();
            cartTrackingModel.addOSVPairA(listener.nanoGUI.platingController.createOSVAArray(runData));
            cartTrackingModel.addOSVPairC(listener.nanoGUI.platingController.createOSVCArray(runData));
        } catch (Exception e) {
            // Exceptions are logged and not passed on, so they never reach the aspect advice or
            // the caller of onFinished.
            NanoGUI.log.error("Error processing the onFinished event", e);
        } finally {
            // The finally block runs even after a failure above: it sends the cells command for
            // both directions, resets the plating controller and then resets the sorter.
            listener.nanoGUI.hardwareConnectionController.sendSingleCellCmd((short) -1, GetCellsCmd.SingleCellDirectionQuery.BOTH);
            listener.nanoGUI.platingController.reset();
            listener.nanoGUI.resetSorter_UIThread();
        }
    }

    /**
     * Builds one method-execution static part per callback, each with that callback's name,
     * declaring type, parameter type and name, and void return.
     */
    private static void initStaticParts() {
        Factory factory = new Factory("NanoGUI.java", NanoGUI$1.class);
        onSortingStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onSorting", "gui.NanoGUI$1",
                "com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug", "slug", "", "void"), 1405);
        onSlugPlatedStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onSlugPlated", "gui.NanoGUI$1",
                "com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug", "slug", "", "void"), 1413);
        onFinishedStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onFinished", "gui.NanoGUI$1",
                "com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData", "runData", "", "void"), 1436);
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked, so any throwable, checked or not,
        // propagates without a throws clause; the method never returns normally.
        throw (T) thrown;
    }

}
