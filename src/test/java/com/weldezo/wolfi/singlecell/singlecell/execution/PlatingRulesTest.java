/*
 * Tests rules of the plating engine with the recording proxies of ExecutionEngineTest. It covers
 * the order in which a plan visits wells on 96- and 384-well plates, the closing of a well whose
 * sorter never reports a cell, and a stop issued once the first slug is plated. The engine helper
 * builds an engine over rows 1 to lastRow, columns 1 and 2, of a 96-well plate. The instance
 * fields collect what its listener and DAQ report; JUnit 5 makes a new instance for each test
 * method, so they start empty every time.
 */
package com.weldezo.wolfi.singlecell.singlecell.execution;

import static com.weldezo.wolfi.singlecell.singlecell.execution.ExecutionEngineTest.recorder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldezo.wolfi.singlecell.daq.DAQDevice;
import com.weldezo.wolfi.singlecell.plating.PlatingDevice;
import com.weldezo.wolfi.singlecell.singlecell.config.PlateConfigService;
import com.weldezo.wolfi.singlecell.singlecell.model.config.PlatingParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.config.WellSelection;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.ExecutionParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SingleCellListener;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SlugPair;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The plating engine's rules: the well order on 96 and 384 plates, a well that gets too few cells, a stop mid-plate. */
class PlatingRulesTest {

  /**
   * Filled only when a test wraps its DAQ with recorder(DAQDevice.class, daqCalls).
   */
  final List<String> daqCalls = new CopyOnWriteArrayList<>();
  final List<Slug> plated = new CopyOnWriteArrayList<>();
  final CompletableFuture<RunData> finished = new CompletableFuture<>();

  /**
   * Each selected row yields one A/C pair in columns 1 and 2, so lastRow 1 gives two slugs and
   * lastRow 4 gives eight.
   */
  ExecutionEngine engine(int lastRow, DAQDevice daq) throws Exception {
    Plate plate = PlateConfigService.buildPlate(96, WellType.ROUND_BOTTOM, 100, 50);
    PlatingParameters params = PlatingParameters.builder()
        .plate(plate)
        .wellSelection(new WellSelection(plate.getWell(1, 1), plate.getWell(lastRow, 2)))
        .cellsPerWell(1)
        // the head lifts a pair the shorter transit time after its second slug ends (less 200 ms):
        // the engine must have made the next pair (or reached PLATING_WAIT) by then, as it has
        // with the program's seconds
        .transitTimeA(Duration.ofMillis(1500))
        .transitTimeC(Duration.ofMillis(1000))
        .slugBufferPreSort(Duration.ofMillis(50))
        .slugBufferPostSort(Duration.ofMillis(50))
        .maxSlugDuration(Duration.ofMillis(800))
        .build();
    SingleCellListener listener = new SingleCellListener() {
      public void onSlugPlated(Slug slug) { plated.add(slug); }
      public void onFinished(RunData runData) { finished.complete(runData); }
      public void onSorting(Slug slug) { }
    };
    // The plating calls go into a list no test reads.
    return new ExecutionEngine(PlanBuilder.getInstance().buildPlan(params, plate), params,
        ExecutionParameters.builder().minSlugDuration(Duration.ofMillis(200)).build(),
        recorder(PlatingDevice.class, new CopyOnWriteArrayList<>()), daq, listener);
  }

  /** The A and C wells of each dispense in plan order, rows A and B of the first columns. */
  static List<String> wellOrder(int wells, int lastCol) throws Exception {
    // Builds only a plan, without an engine or devices, so the order comes from PlanBuilder alone.
    Plate plate = PlateConfigService.buildPlate(wells, WellType.ROUND_BOTTOM, 100, 50);
    ExecutionPlan plan = PlanBuilder.getInstance().buildPlan(PlatingParameters.builder().plate(plate)
        .wellSelection(new WellSelection(plate.getWell(1, 1), plate.getWell(2, lastCol))).cellsPerWell(1)
        .transitTimeA(Duration.ofMillis(300)).transitTimeC(Duration.ofMillis(100)).build(), plate);
    List<String> order = new ArrayList<>();
    // Drains the plan, pair by pair, into labels such as "A1/A2".
    while (plan.hasNextSlugPair()) {
      SlugPair pair = plan.nextSlugPair();
      order.add(Plate.getWellLabel(pair.getSlugA().getWell().getRow(), pair.getSlugA().getWell().getCol())
          + "/" + Plate.getWellLabel(pair.getSlugC().getWell().getRow(), pair.getSlugC().getWell().getCol()));
    }
    return order;
  }

  @Test
  void theHeadGoesAlongTheFirstRowAndBackAlongTheNextWithCOneNeedlePitchRightOfA() throws Exception {
    // 96 wells: C in the next column; 384 wells: C two columns on, a block of four in two dispenses
    assertEquals(List.of("A1/A2", "A3/A4", "B3/B4", "B1/B2"), wellOrder(96, 4));
    // 384 wells: C sits two columns right of A, so A1/A3 and A2/A4 together fill A1 to A4 before
    // moving on to A5.
    assertEquals(List.of("A1/A3", "A2/A4", "A5/A7", "A6/A8", "B6/B8", "B5/B7", "B2/B4", "B1/B3"), wellOrder(384, 8));
  }

  @Test
  void aWellWithTooFewCellsIsClosedWhenItsSlugTimeIsUpAndTheRunGoesOn() throws Exception {
    // the sorter never reports the command done: no target cell arrives
    DAQDevice daq = recorder(DAQDevice.class, daqCalls);
    // Forwards every call to the recording proxy except pollCommandStatus, which answers false and
    // is therefore not recorded.
    DAQDevice noCells = (DAQDevice) Proxy.newProxyInstance(DAQDevice.class.getClassLoader(),
        new Class<?>[] {DAQDevice.class}, (proxy, method, args) -> method.getName().equals("pollCommandStatus")
            ? Boolean.FALSE : method.invoke(daq, args));

    engine(1, noCells).start();
    RunData runData = finished.get(20, TimeUnit.SECONDS);

    // The call list is the failure message, showing what the engine did send.
    assertTrue(daqCalls.contains("disableCellSorting()"), daqCalls.toString());
    Slug a1 = runData.findSlugByWell(1, 1);
    // The well keeps its target of 1 but was closed with 0 cells.
    assertEquals(1, a1.getTargetCellCount());
    assertEquals(0, a1.getActualCellCount());
    // Both slugs of the pair are still plated: the short well does not stop the run.
    assertEquals(2, runData.getPlatedSlugs().size());
  }

  @Test
  void aStopMidPlateEndsTheRunWithoutTheRemainingWells() throws Exception {
    ExecutionEngine engine = engine(4, recorder(DAQDevice.class, daqCalls));
    engine.start();
    // Waits at most 200 × 50 ms = 10 s for the first plated slug, so the stop lands mid-plate.
    for (int i = 0; i < 200 && plated.isEmpty(); i++) {
      Thread.sleep(50);
    }
    engine.stopEngine();
    RunData runData = finished.get(20, TimeUnit.SECONDS);

    assertTrue(runData.isCanceled());
    // Four rows give eight slugs; fewer than eight shows the remaining wells were skipped.
    assertTrue(runData.getPlatedSlugs().size() < 8, "plated " + runData.getPlatedSlugs().size());
    assertTrue(!engine.isRunInProgress());
  }
}
