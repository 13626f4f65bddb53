/*
 * Coordinates single-cell plating runs as a process-wide singleton. startSingleCellPlating
 * validates the parameters, builds an ExecutionPlan from them and the plate, then creates and
 * starts an ExecutionEngine that it keeps in executionEngine. The stop, estimate, state-listener
 * and report methods all work on that last engine. They throw SingleCellException or do nothing
 * until a run has been started, and they keep working on a finished run until the next start
 * replaces it. The report methods turn RunData into CSV bytes or per-well OSV strings.
 */
package com.weldezo.wolfi.singlecell.singlecell;

import com.weldezo.wolfi.singlecell.daq.DAQDevice;
import com.weldezo.wolfi.singlecell.daq.OSVEvent;
import com.weldezo.wolfi.singlecell.plating.PlatingDevice;
import com.weldezo.wolfi.singlecell.singlecell.config.CartridgeConfigService;
import com.weldezo.wolfi.singlecell.singlecell.config.ExecutionParametersService;
import com.weldezo.wolfi.singlecell.singlecell.config.PlateConfigService;
import com.weldezo.wolfi.singlecell.singlecell.execution.ExecutionEngine;
import com.weldezo.wolfi.singlecell.singlecell.execution.ExecutionPlan;
import com.weldezo.wolfi.singlecell.singlecell.execution.PlanBuilder;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.PlatingParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SingleCellListener;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SlugPair;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;

public class PlatingController
{
    private static final Logger log = LogManager.getLogger(PlatingController.class);
    /**
     * Created lazily by getInstance, which is synchronized on the class, so concurrent first calls
     * still build only one controller.
     */
    private static PlatingController instance = null;

    private final CartridgeConfigService cartridgeConfigService;
    private final PlateConfigService plateConfigService;
    private final ExecutionParametersService executionParametersService;
    private final PlanBuilder planBuilder;
    /**
     * Empty until the first start. After that it holds the most recent engine, which stays after
     * its run ends so reports can still be built; only the next successful start replaces it.
     */
    private Optional<ExecutionEngine> executionEngine = Optional.empty();

    private PlatingController()
    {
        cartridgeConfigService = CartridgeConfigService.getInstance();
        plateConfigService = PlateConfigService.getInstance();
        executionParametersService = ExecutionParametersService.getInstance();
        planBuilder = PlanBuilder.getInstance();
    }

    public synchronized static PlatingController getInstance()
    {
        if(instance == null)
        {
            instance = new PlatingController();
        }
        return instance;
    }

    /**
     * Validation and plan building run before the in-progress check, so bad parameters are
     * reported even while a run is active. Synchronizing on the controller keeps two concurrent
     * starts from both passing the check.
     */
    public synchronized void startSingleCellPlating(@NonNull PlatingParameters platingParameters,
                                       @NonNull PlatingDevice platingDevice,
                                       @NonNull DAQDevice daqDevice,
                                       @NonNull Plate plate,
                                       @NonNull SingleCellListener singleCellListener) throws SingleCellException
    {
        validatePlatingParameters(platingParameters);

        ExecutionPlan plan = planBuilder.buildPlan(platingParameters, plate);

        log.info("Starting single cell workflow engine");

        // Only an engine that still reports a run in progress blocks a new start; a finished
        // engine is simply replaced.
        if (executionEngine.isPresent() && executionEngine.get().isRunInProgress())
        {
            throw new SingleCellException("There is already a Single Cell job in progress");
        }

        //run workflow
        ExecutionEngine engine = new ExecutionEngine(plan,
                platingParameters,
                executionParametersService.getExecutionParameters(),
                platingDevice,
                daqDevice,
                singleCellListener);

        // The engine is stored before start is called, so calls that arrive during the run reach
        // this engine.
        executionEngine = Optional.of(engine);
        executionEngine.get().start();
    }

    /**
     * Returns true only if a single cell plating session is currently in active progress.
     * @return in progress flag
     */
    public boolean isPlatingInProgress()
    {
        // Uses isRunInProgress, the same check as the start method. Returns false when no run
        // has ever started.
        return executionEngine.isPresent() && executionEngine.get().isRunInProgress();
    }

    /**
     * Throws only when no run was ever started; otherwise it asks the latest engine to stop, even
     * if that run has already ended.
     */
    public void stopSingleCellPlating() throws SingleCellException
    {
        ExecutionEngine engine = executionEngine.orElseThrow(() -> new SingleCellException("There is no Single Cell job to stop"));
        engine.stopEngine();
    }

    /**
     * Checks every rule before throwing, so the message lists all problems at once, one per line.
     * For example, a sheath speed of 0 and a null cartridge ID give two lines after the prefix. It
     * checks the plate inside the parameters, not the separate plate argument that buildPlan
     * receives.
     */
    private void validatePlatingParameters(PlatingParameters platingParameters) throws SingleCellException
    {
        boolean isValid = true;
        StringBuilder sb = new StringBuilder();

        //verify plate
        if(platingParameters.getPlate() == null)
        {
            isValid = false;
            sb.append("\nPlate cannot be null");
        }

        //verify sample pump speed
        if(platingParameters.getSamplePumpSpeedUlPerMin() <= 0)
        {
            isValid = false;
            sb.append("\nSample pump speed must be greater than 0");
        }

        //verify sheath pump speed
        if(platingParameters.getSheathPumpSpeedUlPerMin() <= 0)
        {
            isValid = false;
            sb.append("\nSheath pump speed must be greater than 0");
        }

        //verify cartridge id input
        if(platingParameters.getCartridgeId() == null)
        {
            isValid = false;
            sb.append("\nCartridge ID cannot be null");
        }

        //verify well selection map
        if(platingParameters.getWellSelection() == null)
        {
            isValid = false;
            sb.append("\nWell selection cannot be null");
        }

        if(!isValid)
        {
            throw new SingleCellException("Plating Parameters are not valid: " + sb);
        }
    }

    public Duration getRemainingTimeEstimate() throws SingleCellException
    {
        ExecutionEngine engine = executionEngine.orElseThrow(() -> new SingleCellException("There is no Single Cell job to estimate"));
        return engine.getRemainingTimeEstimate();
    }

    /**
     * Builds a grid of actual cell counts: a header row of column numbers, then one row per plate
     * row labelled from 'A'. For a 2-row, 3-column plate the lines are ",1,2,3," then "A,n,n,n,"
     * and "B,n,n,n,", each ending in a comma. Bytes use the platform default charset.
     */
    public byte[] createWellMapCSVData() throws SingleCellException, IOException
    {
        ExecutionEngine engine = executionEngine.orElseThrow(() -> new SingleCellException("There is no data to report"));
        RunData runData = engine.getRunData();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
        {
            Plate plate = runData.getPlate();
            runData.calcMaxColPlated();

            //1st row: Header
            baos.write(",".getBytes());
            for(int col = 1; col <= plate.getCols(); col++)
            {
                String colStr = col + ",";
                baos.write(colStr.getBytes());
            }

            //1st col row header: Row labels A..H..
            for(int row = 1; row<=plate.getRows(); row++)
            {
                baos.write("\n".getBytes());

                char rowLbl = (char) ('A' + (row-1));
                String rowLblStr = rowLbl + ",";
                baos.write(rowLblStr.getBytes());

                for(int col = 1; col<=plate.getCols(); col++)
                {
                    // Any exception while finding the slug or reading its count writes 0 for that
                    // well, so the report is still built instead of failing.
                    try
                    {
                        Slug slug = runData.findSlugByWell(row, col);
                        String cellCntStr = slug.getActualCellCount() + ",";
                        baos.write(cellCntStr.getBytes());
                    }
                    catch (Exception ex)
                    {
                        baos.write("0,".getBytes());
                    }
                }
            }

            return baos.toByteArray();
        }
    }

    /**
     * Writes five label/value lines from the arguments, then a blank line and a line of custom
     * measurement names. Next comes a header of "Well ID", each measurement name, "Time in
     * Well(ms)" and "Sort Channel". Last comes one row per plated well that has sort events,
     * ordered by well index.
     */
    public byte[] createWellDataCSVData(String laser1Nm, String laser2Nm, String plateSize, String generation, String selectionStr) throws SingleCellException, IOException
    {
        ExecutionEngine engine = executionEngine.orElseThrow(() -> new SingleCellException("There is no data to report"));
        RunData runData = engine.getRunData();

        try
        {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
            {
                //build head cols
                baos.write(("Laser1," + laser1Nm + "\n").getBytes());
                baos.write(("Laser2," + laser2Nm + "\n").getBytes());
                baos.write(("PlateSize," + plateSize + "\n").getBytes());
                baos.write(("Generation," + generation + "\n").getBytes());
                baos.write(("Selection," + selectionStr + "\n").getBytes());
                baos.write("\n".getBytes());

                //build custom parameters header
                List<String> customMeasurementNames = runData.getCustomMeasurementNames()
                        .stream()
                        .collect(Collectors.toList());

                // Each name is preceded by a comma, so the line begins with an empty cell; with no
                // custom names the line is empty.
                for (String customName : customMeasurementNames) {
                    baos.write((",").getBytes());
                    baos.write((customName).getBytes());
                }

                //column header
                baos.write("\n".getBytes());
                baos.write(("Well ID").getBytes());

                List<String> measurementNames = runData.getMeasurementNames()
                        .stream()
                        .collect(Collectors.toList());

                //parameter header
                for (String measurementName : measurementNames)
                {
                    baos.write(("," + measurementName).getBytes());
                }

                //additional columns
                baos.write(",Time in Well(ms)".getBytes());
                baos.write(",Sort Channel".getBytes());

                //build value rows
                List<Slug> platedSlugs = runData.getPlatedSlugs();

                //keep only the slugs that have sort events
                List<Well> platedWells = platedSlugs.stream()
                        .filter(platedSlug -> !platedSlug.getSortEvents().isEmpty())
                        .map(Slug::getWell)
                        .collect(Collectors.toList());

                //order by well index
                platedWells.sort(Comparator.comparingInt(Well::getIndex));

                for (Well well : platedWells)
                {
                    Slug slug = runData.findSlugByWell(well);

                    baos.write("\n".getBytes());

                    //output the well label
                    baos.write(Plate.getWellLabel(well.getRow(), well.getCol()).getBytes());

                    for (String measurementName : measurementNames)
                    {
                        try
                        {
                            // Scans the slug's sort events in order and takes the first
                            // measurement with this name. If two events both carry FL1-H, only the
                            // first event's value is written.
                            int valueForMeasurement = slug.getSortEvents().stream() //try/catch for that well column with no measurements
                                    .flatMap(sortEvent -> sortEvent.getMeasurements().stream())
                                    .filter(meas -> meas.getName().equals(measurementName))
                                    .findFirst()
                                    .orElseThrow(() -> new SingleCellException("measurement not found for well/slug"))
                                    .getValue();

                            baos.write(("," + valueForMeasurement).getBytes());
                        }
                        catch (Exception ex)
                        {
                            // A missing measurement, or any other exception in the lookup, writes
                            // 0 for that cell.
                            baos.write((",0").getBytes());
                        }
                    }

                    //additional columns
                    baos.write(("," + slug.getSlugDuration().toMillis()).getBytes());
                    // The duration on the line above is written in whole milliseconds, and the
                    // channel as its enum constant name.
                    baos.write(("," + slug.getSortChannel().name()).getBytes());
                }
                return baos.toByteArray();
            }
        }
        catch(NoSuchElementException ex)
        {
            // Any NoSuchElementException that escapes the loops is reported as a run with no
            // events; the per-cell catch above already absorbs failures inside each measurement
            // lookup.
            throw new SingleCellException("Unable to create CSV file.  There are no events found in this run.");
        }
    }

    public void reset() {
    }

    /**
     * Attaches the listener only to the engine that exists now. With no engine the listener is
     * dropped, and an engine created by a later start does not receive it, so call this after
     * starting.
     */
    public void addStateListener(StateMachineListenerAdapter<ExecutionState, ExecutionEvent> stateMachineListenerAdapter)
    {
        executionEngine.ifPresent(engine -> engine.addStateListener(stateMachineListenerAdapter));
    }

    /**
     * Prints nothing when no run has been started.
     */
    public void printRunData() {
        executionEngine.ifPresent(engine -> engine
                .getRunData()
                .printRunData());
    }

    /**
     * Builds one string for each consecutive pair of plated slug pairs, using each pair's A slug.
     * OSV events strictly between that slug's sort start and the next A slug's sort start become
     * "[ms since slug start - A count]", joined with ", " inside single quotes. For a slug
     * starting at t with events at t+250 ms (count 7) and t+900 ms (count 9), the string is '[250
     * - 7], [900 - 9]', quotes included. A window with no events gives two quotes.
     */
    public String[] createOSVAArray(RunData runData) {
        List<OSVEvent> eventsInOrder = runData.getOsvEvents();

        List<String> osvWellSets = new ArrayList<>();

        // Stopping at size() - 1 keeps get(i + 1) in range, so the last plated pair gets no entry
        // and fewer than two pairs give an empty array. Because isAfter and isBefore are strict,
        // events stamped exactly at a boundary are excluded.
        for (int i = 0; i < runData.getSlugPairsPlated().size() - 1; i++) {
            SlugPair pair1 = runData.getSlugPairsPlated().get(i);
            Slug slug = pair1.getSlugA();

            SlugPair pair2 = runData.getSlugPairsPlated().get(i + 1);
            Slug slugNext = pair2.getSlugA();

            String osvWellSet = eventsInOrder.stream()
                    .filter(event -> event.getTimestamp().isAfter(slug.getSortStartTime()) && event.getTimestamp().isBefore(slugNext.getSortStartTime()))
                    .map(osvEvent -> "[" + Duration.between(slug.getSortStartTime(), osvEvent.getTimestamp()).toMillis() + " - " + osvEvent.getOsvCountA() + "]")
                    .collect(Collectors.joining(", ", "'", "'"));

            osvWellSets.add(osvWellSet);
        }

        return osvWellSets.toArray(new String[0]);
    }

    /**
     * Same windows and format as createOSVAArray, but using each pair's C slug and the C OSV
     * count.
     */
    public String[] createOSVCArray(RunData runData) {
        List<OSVEvent> eventsInOrder = runData.getOsvEvents();

        List<String> osvWellSets = new ArrayList<>();

        for (int i = 0; i < runData.getSlugPairsPlated().size() - 1; i++) {
            SlugPair pair1 = runData.getSlugPairsPlated().get(i);
            Slug slug = pair1.getSlugC();

            SlugPair pair2 = runData.getSlugPairsPlated().get(i + 1);
            Slug slugNext = pair2.getSlugC();

            String osvWellSet = eventsInOrder.stream()
                    .filter(event -> event.getTimestamp().isAfter(slug.getSortStartTime()) && event.getTimestamp().isBefore(slugNext.getSortStartTime()))
                    .map(osvEvent -> "[" + Duration.between(slug.getSortStartTime(), osvEvent.getTimestamp()).toMillis() + " - " + osvEvent.getOsvCountC() + "]")
                    .collect(Collectors.joining(", ", "'", "'"));

            osvWellSets.add(osvWellSet);
        }

        return osvWellSets.toArray(new String[0]);
    }
}
