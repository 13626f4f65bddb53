/*
 * Runs the ExecutionEngine end to end on a one-pair plan, wells A1 and A2 of a 96-well plate. The
 * devices are proxies that only record their calls. Afterwards it checks the order of the
 * state-machine states, the order of the two sort commands sent to the DAQ, one plating move and
 * the run data. Two futures carry the asynchronous engine's progress to the test thread: one is
 * completed by the listener's onFinished, the other by the state listener on RUN_DONE. Both are
 * awaited with time limits, so a stuck run fails instead of hanging.
 */
package com.weldezo.wolfi.singlecell.singlecell.execution;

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
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionState;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;

class ExecutionEngineTest {

  /** A device that records "method(args)" of every call; a DAQ reports each command as done. */
  @SuppressWarnings("unchecked")
  static <T> T recorder(Class<T> type, List<String> calls) {
    // Each call is recorded as the method name plus Arrays.toString of its arguments, giving
    // strings such as "sendSingleCellCmd[1, A]" that the assertions match. Methods returning
    // boolean get true, so a DAQ status poll reports done; long methods get 0; all others get
    // null. The proxy therefore only serves interfaces whose primitive return types are boolean or
    // long, since a null result for any other primitive throws a NullPointerException.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      calls.add(method.getName() + (args == null ? "()" : Arrays.toString(args)));
      return method.getReturnType() == boolean.class ? Boolean.TRUE
          : method.getReturnType() == long.class ? 0L : null;
    });
  }

  @Test
  void oneSlugPairIsSortedToAThenCPlatedAndTheRunEnds() throws Exception {
    // The 100 and 50 reappear in the expected moveXY[100.0, 50.0] call over well A1.
    Plate plate = PlateConfigService.buildPlate(96, WellType.ROUND_BOTTOM, 100, 50);
    PlatingParameters params = PlatingParameters.builder()
        .plate(plate)
        .wellSelection(new WellSelection(plate.getWell(1, 1), plate.getWell(1, 2)))
        .cellsPerWell(1)
        .transitTimeA(Duration.ofMillis(300))
        .transitTimeC(Duration.ofMillis(100))
        .slugBufferPreSort(Duration.ofMillis(50))
        .slugBufferPostSort(Duration.ofMillis(50))
        .maxSlugDuration(Duration.ofSeconds(5))
        .build();
    ExecutionPlan plan = PlanBuilder.getInstance().buildPlan(params, plate);

    List<String> daqCalls = new CopyOnWriteArrayList<>();
    List<String> platingCalls = new CopyOnWriteArrayList<>();
    // Completed from the engine's thread through onFinished; get with a timeout turns a run that
    // never finishes into a failure.
    CompletableFuture<RunData> finished = new CompletableFuture<>();
    SingleCellListener listener = new SingleCellListener() {
      public void onSlugPlated(Slug slug) { }
      public void onFinished(RunData runData) { finished.complete(runData); }
      public void onSorting(Slug slug) { }
    };
    // Devices are passed as recorders, so nothing touches hardware and every call lands in
    // daqCalls or platingCalls.
    ExecutionEngine engine = new ExecutionEngine(plan, params,
        ExecutionParameters.builder().minSlugDuration(Duration.ofMillis(200)).build(),
        recorder(PlatingDevice.class, platingCalls), recorder(DAQDevice.class, daqCalls), listener);
    List<ExecutionState> states = new CopyOnWriteArrayList<>();
    CompletableFuture<Void> runDone = new CompletableFuture<>();
    // Registered before start so the first transition is recorded too; each entered state's id is
    // appended in order.
    engine.addStateListener(new StateMachineListenerAdapter<ExecutionState, ExecutionEvent>() {
      @Override
      public void stateChanged(State<ExecutionState, ExecutionEvent> from, State<ExecutionState, ExecutionEvent> to) {
        states.add(to.getId());
        if (to.getId() == ExecutionState.RUN_DONE) {
          runDone.complete(null);
        }
      }
    });

    engine.start();
    RunData runData = finished.get(20, TimeUnit.SECONDS);
    // Waiting for RUN_DONE as well ensures the state list is complete before it is compared.
    runDone.get(5, TimeUnit.SECONDS);

    // One pair gives two sort phases, with PHASE_WAIT and SLUG_2_WAIT between SORT_1 and SORT_2,
    // then plating and the end of the run.
    assertEquals(List.of(ExecutionState.PREPARING, ExecutionState.SLUG_1_WAIT, ExecutionState.SORT_1,
        ExecutionState.PHASE_WAIT, ExecutionState.SLUG_2_WAIT, ExecutionState.SORT_2,
        ExecutionState.SORT_2_DONE, ExecutionState.PLATING_WAIT, ExecutionState.RUN_DONE), states);
    assertTrue(daqCalls.containsAll(List.of("sendSingleCellCmd[1, A]", "sendSingleCellCmd[1, C]")));
    // The A slug's sort command must be sent before the C slug's.
    assertTrue(daqCalls.indexOf("sendSingleCellCmd[1, A]") < daqCalls.indexOf("sendSingleCellCmd[1, C]"));
    // needles over well A1 (x = A1 offset), dipped, lifted
    assertTrue(platingCalls.contains("moveXY[100.0, 50.0]"));
    // One pair means two plated slugs, A1 and A2.
    assertEquals(2, runData.getPlatedSlugs().size());
    // Row 1, column 2 is A2, the C slug; its target comes from cellsPerWell(1).
    assertEquals(1, runData.findSlugByWell(1, 2).getTargetCellCount());
  }
}
