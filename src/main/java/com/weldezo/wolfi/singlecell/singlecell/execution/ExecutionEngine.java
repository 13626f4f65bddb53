/*
 * Runs one single-cell sort-and-plate run as a Spring state machine whose events are applied on a
 * single engine thread. Each slug pair is handled in two sort phases, first slug then second. A
 * sorting thread commands the DAQ device for each phase and polls it until the sort ends or times
 * out. A plating runner on its own thread waits on a delay built from the max transit time, then
 * dips the needles into each pair's well and lifts them once that pair's fluid has had time to
 * arrive. DAQ sort and OSV callbacks feed the shared RunData, which also passes slugs and slug
 * pairs between the threads. Construction builds and starts the machine in IDLE, start() attaches
 * the handler listener and sends START_RUN, and either a cancellation or the end of plating leads
 * to RUN_DONE, which shuts down the executors and unregisters the DAQ listeners.
 */
package com.weldezo.wolfi.singlecell.singlecell.execution;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.cyto.server.common.exception.DelayedSemaphore;
import com.weldezo.wolfi.singlecell.daq.DAQDevice;
import com.weldezo.wolfi.singlecell.daq.DAQSortEvent;
import com.weldezo.wolfi.singlecell.daq.OSVEvent;
import com.weldezo.wolfi.singlecell.daq.OSVEventListener;
import com.weldezo.wolfi.singlecell.daq.SortEventListener;
import com.weldezo.wolfi.singlecell.plating.PlatingDevice;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.PlatingParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.ExecutionParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SingleCellListener;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SlugPair;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionState;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.StateMachineBuilder;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;
import org.springframework.statemachine.transition.Transition;

/**
 * Registered with the DAQ device as both a sort listener and an OSV listener from construction
 * until cleanup() unregisters it, so DAQ callbacks can arrive on the DAQ's own threads at any
 * point in that span.
 */
public class ExecutionEngine implements SortEventListener, OSVEventListener {
  private static final Logger log = LogManager.getLogger(ExecutionEngine.class);

  /**
   * Built and started in the constructor, so it sits in its initial IDLE state until start()
   * queues START_RUN.
   */
  private final StateMachine<ExecutionState, ExecutionEvent> slugMachine;
  private final RunData runData;
  private final ExecutionPlan executionPlan;
  private final ExecutionParameters executionParameters;
  private final PlatingParameters platingParameters;
  private final SingleCellListener singleCellListener;
  /**
   * Each executor has exactly one thread, so its tasks run one at a time in submission order. The
   * engine executor applies state events, the sorting executor runs one SlugSorter at a time, and
   * the plating executor runs the plating runner and the final plate unload.
   */
  private final ExecutorService engineThread;
  private final ExecutorService sortingThread;
  private final ExecutorService platingThread;
  /**
   * Stays null until the PREPARING handler creates it; cleanup() and the CANCELLING handler both
   * check for null because a run can end before that point.
   */
  private SlugPairPlatingRunner platingRunner;
  private final PlatingDevice platingDevice;
  private final DAQDevice daqDevice;
  /**
   * Written by the PREPARING handler and read by the SLUG_1_WAIT handler, both on the engine
   * thread; it stays zero until PREPARING runs.
   */
  private Duration transitDeltaAtoC = Duration.ZERO;

  public ExecutionEngine(
      @NonNull ExecutionPlan executionPlan,
      @NonNull PlatingParameters platingParameters,
      @NonNull ExecutionParameters executionParameters,
      @NonNull PlatingDevice platingDevice,
      @NonNull DAQDevice daqDevice,
      @NonNull SingleCellListener singleCellListener) {

    this.executionParameters = executionParameters;
    this.platingParameters = platingParameters;
    this.executionPlan = executionPlan;

    this.platingDevice = platingDevice;
    this.daqDevice = daqDevice;
    this.singleCellListener = singleCellListener;

    // determine which slug will start first based on the longer transit time
    SortChannel firstSortChannel =
        (platingParameters.getTransitTimeA().compareTo(platingParameters.getTransitTimeC()) >= 0)
            ? SortChannel.A
            : SortChannel.C;
    // With transit times A 900 ms and C 700 ms the comparison is positive and A sorts first; equal
    // transit times also pick A.
    this.runData = new RunData(firstSortChannel);

    // The thread names set here are what getThreadLogString() prints in the debug logs.
    this.engineThread =
        Executors.newSingleThreadExecutor(
            (runnable) -> {
              return new Thread(runnable, "engine-thread");
            });

    this.sortingThread =
        Executors.newSingleThreadExecutor(
            (runnable) -> {
              return new Thread(runnable, "sorting-thread");
            });

    this.platingThread =
        Executors.newSingleThreadExecutor(
            (runnable) -> {
              return new Thread(runnable, "plating-thread");
            });

    // Registration happens before start(), so sort or OSV events that arrive early are already
    // passed to runData.
    this.daqDevice.addSortEventListener(this);
    this.daqDevice.addOSVEventListener(this);
    runData.setPlate(platingParameters.getPlate());

    // Starting the machine only enters IDLE; no handler reacts yet because the state listener is
    // added in start().
    this.slugMachine = createStateMachine("slug-machine");
    this.slugMachine.start();
  }

  /**
   * Starts the sort and plate run.<br>
   * This is a non-blocking call; the run gets processed asynchronously and concurrently
   */
  public void start() {
    // The listener holds every per-state handler, so no state work happens for transitions before
    // this call.
    slugMachine.addStateListener(new SlugMachineStateListener());
    sendEvent(ExecutionEvent.START_RUN);
  }

  /**
   * Returns true if a run is currently in progress.<br>
   * Once a run has finished, this state is reset and will return false
   *
   * @return true if a run is in progress
   */
  public boolean isRunInProgress() {
    // Any state other than RUN_DONE counts as in progress, including IDLE before start() and
    // CANCELLING.
    return this.slugMachine.getState().getId() != ExecutionState.RUN_DONE;
  }

  // --------------------------------
  // Engine state machine and thread submission helper methods
  // --------------------------------

  private void sendEvent(final ExecutionEvent event) {
    // Always perform state machine updates on the engine thread
    engineThread.submit(
        () -> {
          // After runData is marked canceled, every queued event is replaced by CANCEL_RUN until
          // the machine reaches CANCELLING. Events sent while in CANCELLING, such as
          // PLATING_COMPLETE, pass through unchanged.
          if (runData.isCanceled() && slugMachine.getState().getId() != ExecutionState.CANCELLING) {
            slugMachine.sendEvent(ExecutionEvent.CANCEL_RUN);
          } else {
            slugMachine.sendEvent(event);
          }
        });
  }

  // --------------------------------
  // SortEventListener overridden methods
  // --------------------------------

  @Override
  public void onSort(DAQSortEvent sortEvent) {
    try {
      // Runs on the DAQ's callback thread and records the sort event through runData, which
      // returns the slug it was added to for the log line.
      final Slug sortSlug = runData.addSortEvent(sortEvent);
      log.debug(
          ExecutionEngine.getThreadLogString()
              + " sorted {} cell(s) for channel {} into well {} ",
          sortSlug.getSortEvents().size(),
          sortSlug.getSortChannel(),
          sortSlug.getWell());
    } catch (SingleCellException e) {
      // The exception is logged and not rethrown, so the DAQ caller never sees it.
      log.error("Exception while adding sort event: " + e.getMessage());
    }
  }

  // --------------------------------
  // OSVEventListener overridden methods
  // --------------------------------

  @Override
  public void onOSVEvent(OSVEvent osvEvent) {
    // Passed straight to runData on the calling thread with no state check.
    runData.addOSVEvent(osvEvent);
  }

  // --------------------------------
  // Stop the run
  // --------------------------------

  /** Stops the run at the user's request */
  public void stopEngine() {
    try {
      if (slugMachine.getState().getId() != ExecutionState.RUN_DONE) {
        log.debug("User has requested to stop the Single Cell sorting and plating run");
        // Unlike sendEvent, this sends CANCEL_RUN to the machine on the caller's thread rather
        // than queuing it on the engine thread.
        slugMachine.sendEvent(ExecutionEvent.CANCEL_RUN);

      } else {
        log.debug(
            "User has requested to stop the Single Cell sorting and plating run, but it is already done.  No action will be taken");
      }
    } catch (Exception e) {
      log.error("Exception while stopping the Single Cell sorting and plating run: " + e.getMessage());
    }
  }

  // --------------------------------
  // Engine cleanup
  // --------------------------------

  private void cleanup() {
    try {
      // The machine is stopped first so that no later event can start new state work while the
      // threads are being torn down.
      slugMachine.stop();
      runData.stoppedByUser();
      sortingThread.shutdownNow();
      if (platingRunner != null) {
        // cancel(true) interrupts the plating task if it is still waiting on its delay or sleeping
        // in its loop.
        platingRunner.platingRunnerTask.cancel(true);
      }
      // shutdown() rather than shutdownNow() lets tasks already queued here finish, including the
      // plate unload that the RUN_DONE handler submits just before calling cleanup().
      platingThread.shutdown();
      // When called from a handler on the engine thread, the current task still completes; the
      // executor only stops accepting new events.
      engineThread.shutdown();
      this.daqDevice.removeSortEventListener(this);
      this.daqDevice.removeOSVEventListener(this);
    } catch (Exception e) {
      // swallow exception, there's nothing more we can do at this point
    }
  }

  // --------------------------------
  // Methods to support state machine listeners
  // --------------------------------

  /**
   * Returns an estimate of the duration remaining for the run <br>
   * This is a rough estimate, and updates every time a slug pair finishes
   *
   * @return the estimated duration remaining for the run
   */
  public Duration getRemainingTimeEstimate() {
    // The average only changes when a slug pair finishes, so the estimate moves in steps.
    Duration avgSlugPairDuration = runData.calcAverageSlugPairDuration();

    // Fallback example: with transit time C at 2 s and 10 remaining pairs, the estimate is 20 s
    // plus 30 s, or 50 s.
    if (avgSlugPairDuration == Duration.ZERO) {
      // unable to estimate based on actual completed runs, fallback to estimate based on
      // configuration values
      return platingParameters
          .getTransitTimeC()
          .multipliedBy(executionPlan.remainingSlugPairCount())
          .plus(Duration.ofSeconds(30)); // add 30 seconds to the estimate
    }

    // Example: an average of 12 s per pair with 10 pairs remaining gives 120 s.
    return avgSlugPairDuration.multipliedBy(executionPlan.remainingSlugPairCount());
  }

  /**
   * Register a {@link StateMachineListenerAdapter} to get notified whenever the slug machine state
   * changes
   *
   * @param stateMachineListenerAdapter listener
   */
  public void addStateListener(
      StateMachineListenerAdapter<ExecutionState, ExecutionEvent> stateMachineListenerAdapter) {
    // Listeners added here are called alongside the internal handler listener, for every
    // transition.
    slugMachine.addStateListener(stateMachineListenerAdapter);
  }

  // --------------------------------
  // Inner classes and private methods
  // --------------------------------

  private void executeSort(Slug slug) throws InterruptedException, ExecutionException {
    // set active slug for sort events onto
    runData.setActiveSlug(slug);

    SlugSorter slugSorterTask = new SlugSorter(slug);
    // get() blocks the engine thread until the SlugSorter returns, so no further state event is
    // processed during a sort. SlugSorter catches its own exceptions, so ExecutionException only
    // surfaces if submission itself fails.
    sortingThread.submit(slugSorterTask).get();
  }

  /**
   * Low-cost utility method to print the thread name for the current thread
   *
   * @return thread name in log friendly string
   */
  private static String getThreadLogString() {
    return " Thread: " + Thread.currentThread().getName() + " - ";
  }

  /**
   * Rethrows the checked exceptions from the builder's configure calls without declaring them.
   */
  @SneakyThrows
  private StateMachine<ExecutionState, ExecutionEvent> createStateMachine(String id) {
    StateMachineBuilder.Builder<ExecutionState, ExecutionEvent> builder = StateMachineBuilder.builder();

    // Turns on Spring Statemachine's model verifier for this configuration.
    builder
        .configureConfiguration()
        .withVerifier();

    // autoStartup is off, so the machine starts only when the constructor calls start() on it.
    builder
        .configureConfiguration()
        .withConfiguration()
        .machineId(id)
        .autoStartup(false);

    // Every ExecutionState value is registered as a state, including any that no transition
    // reaches.
    builder
        .configureStates()
        .withStates()
        .initial(ExecutionState.IDLE)
        .states(EnumSet.allOf(ExecutionState.class));

    // The normal path is IDLE, PREPARING, SLUG_1_WAIT, SORT_1, PHASE_WAIT, SLUG_2_WAIT, SORT_2,
    // SORT_2_DONE, then either START_SLUG back to SLUG_1_WAIT for the next pair or
    // DONE_CREATING_SLUGS to PLATING_WAIT, and PLATING_COMPLETE to RUN_DONE. CANCEL_RUN leads from
    // each active state to CANCELLING, which also ends in RUN_DONE on PLATING_COMPLETE. Events
    // with no matching transition from the current state are not accepted.
    builder
        .configureTransitions()
        .withExternal()
        .source(ExecutionState.IDLE)
        .event(ExecutionEvent.START_RUN)
        .target(ExecutionState.PREPARING)
        .and()
        .withExternal()
        .source(ExecutionState.PREPARING)
        .event(ExecutionEvent.START_SLUG)
        .target(ExecutionState.SLUG_1_WAIT)
        .and()
        .withExternal()
        .source(ExecutionState.SLUG_1_WAIT)
        .event(ExecutionEvent.WAIT_COMPLETE)
        .target(ExecutionState.SORT_1)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_1)
        .event(ExecutionEvent.CHANNEL_SORT_COMPLETE)
        .target(ExecutionState.PHASE_WAIT)
        .and()
        .withExternal()
        .source(ExecutionState.PHASE_WAIT)
        .event(ExecutionEvent.WAIT_COMPLETE)
        .target(ExecutionState.SLUG_2_WAIT)
        .and()
        .withExternal()
        .source(ExecutionState.SLUG_2_WAIT)
        .event(ExecutionEvent.WAIT_COMPLETE)
        .target(ExecutionState.SORT_2)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_2)
        .event(ExecutionEvent.CHANNEL_SORT_COMPLETE)
        .target(ExecutionState.SORT_2_DONE)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_2_DONE)
        .event(ExecutionEvent.START_SLUG)
        .target(ExecutionState.SLUG_1_WAIT)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_2_DONE)
        .event(ExecutionEvent.DONE_CREATING_SLUGS)
        .target(ExecutionState.PLATING_WAIT)
        .and()
        .withExternal()
        .source(ExecutionState.PLATING_WAIT)
        .event(ExecutionEvent.PLATING_COMPLETE)
        .target(ExecutionState.RUN_DONE)
        .and()
        .withExternal()
        .source(ExecutionState.PREPARING)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.SLUG_1_WAIT)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_1)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.PHASE_WAIT)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.SLUG_2_WAIT)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_2)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.SORT_2_DONE)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.PLATING_WAIT)
        .event(ExecutionEvent.CANCEL_RUN)
        .target(ExecutionState.CANCELLING)
        .and()
        .withExternal()
        .source(ExecutionState.CANCELLING)
        .event(ExecutionEvent.PLATING_COMPLETE)
        .target(ExecutionState.RUN_DONE);

    // The returned machine is not yet started.
    return builder.build();
  }

  public StateMachine<ExecutionState, ExecutionEvent> getSlugMachine() {
    return slugMachine;
  }

  public RunData getRunData() {
    return runData;
  }

  /**
   * Plates the slug pairs that RunData queues, running concurrently with sorting on the plating
   * thread. Its delay, its flags and its task are shared between the engine thread, which calls
   * cancelPlating, and the plating thread.
   */
  class SlugPairPlatingRunner {

    private final ExecutionParameters executionParameters;

    // z setting when the head is lifted from the wells
    private static final double zLiftedMM = 0.5;

    /**
     * Kept so that cleanup() can interrupt the task.
     */
    private final Future<?> platingRunnerTask;
    /**
     * cancelled tells the loop in startPlating to stop, and platingStarted tells cancelPlating
     * which way to end the plating.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean platingStarted = new AtomicBoolean(false);
    private final DelayedSemaphore platingStartSemaphore;

    public SlugPairPlatingRunner(final ExecutionParameters executionParameters) {
      this.executionParameters = executionParameters;

      // Plating waits at least the longest transit time before starting, so the first pair's fluid
      // can reach the wells.
      final Duration platingDelayDuration = platingParameters.getMaxTransitTime();
      platingStartSemaphore = new DelayedSemaphore(platingDelayDuration);

      // Submitted as soon as the runner is built in PREPARING, so the delay runs in parallel with
      // the first slug pair's waits and sorts.
      platingRunnerTask = platingThread.submit(() -> {
        try {
          log.debug("Starting the Plating Delay based on max transit time of {} ms",
              platingDelayDuration.toMillis());
          // Blocks the plating thread on the delay; an interrupt ends the wait through the catch
          // below.
          platingStartSemaphore.acquire();
          log.debug("Semaphore acquired.  Starting the plating now...");
          startPlating();
        } catch (InterruptedException e) {
          log.debug("Plating Delay Interrupted.  Plating will not start", e);
          // Plating never started, so this path reports completion itself to move CANCELLING to
          // RUN_DONE.
          sendEvent(ExecutionEvent.PLATING_COMPLETE);
        }
      });
    }


    private void startPlating() {
      // Set before any head movement, so a cancelPlating call from here on only sets the flag and
      // leaves the completion event to the finally below.
      platingStarted.set(true);

      // lift head from the waste position
      platingDevice.moveZ(zLiftedMM);
      log.debug(getThreadLogString() + " Lifted head from waste position");

      try {
        // The loop exits on cancellation, when no pairs are pending plating, or when the machine
        // has reached a final state.
        while (!cancelled.get() && runData.hasSlugPairsPendingPlating() && !slugMachine.isComplete()) {
          try {
            final Optional<SlugPair> optNextSlugPair = runData.getNextSlugToPlate();
            // An empty Optional makes get() throw NoSuchElementException, which the catch below
            // logs before the loop checks its conditions again.
            final SlugPair slugPairToPlate = optNextSlugPair.get();

            // set XY to well position for the needle pair
            final Well targetWell = slugPairToPlate.getSlugA().getWell();
            log.debug(getThreadLogString() + " Move needles to well position " + targetWell.getRow() + "," + targetWell.getCol());

            // The XY position is taken from slug A's well only, and the head then dips to the
            // calculated depth.
            final double x = targetWell.getXCoordinateMM();
            final double y = targetWell.getYCoordinateMM();
            final double dipZ = platingParameters.getCalculatedDipDepthMM();
            platingDevice.moveXY(x, y);
            platingDevice.moveZ(dipZ);

            // wait for sort to finish before lifting plating; a cancelled run never finishes the
            // pair, so the finally below reports the plating complete
            while (!slugPairToPlate.hasFinished()) {
              // Checked every 50 ms while the pair is still sorting, so a cancellation leaves the
              // needles at the dip depth and exits through the finally.
              if (cancelled.get()) {
                return;
              }
              TimeUnit.MILLISECONDS.sleep(50);
            }

            // Example: a pair that ends at 10.0 s with a max transit time of 1.5 s gives a lift
            // time of 11.5 s. At 10.2 s the wait is 1.3 s minus 0.2 s, or 1.1 s, so the lift
            // starts at about 11.3 s.
            final Instant liftTime = slugPairToPlate.getEndTime().plus(platingParameters.getMaxTransitTime());
            final Duration timeToBreakFluidSurface = Duration.ofMillis(200);

            // if ahead of time, sleep until 200ms before lift time to break fluid surface
            Duration dipWaitDuration = Duration.between(Instant.now(), liftTime).minus(timeToBreakFluidSurface);

            // Within the last 200 ms before the lift time the wait is negative, and TimeUnit.sleep
            // returns at once for values of zero or less.
            if (Instant.now().isBefore(liftTime)) {
              TimeUnit.MILLISECONDS.sleep(dipWaitDuration.toMillis());
            }
            log.debug(getThreadLogString() + " Lifting needles out of well");
            // lift needle out of the well
            platingDevice.moveZ(zLiftedMM);

            // The pair is marked plated before the listener hears about either slug, A first, then
            // C.
            runData.slugPairPlated(slugPairToPlate);
            singleCellListener.onSlugPlated(slugPairToPlate.getSlugA());
            singleCellListener.onSlugPlated(slugPairToPlate.getSlugC());

          } catch (Exception e) {
            // A failure on one pair is logged and the loop moves on, so one bad pair does not end
            // plating.
            log.error("Error plating slug pair", e);
          }
        }
      } finally {
        // Runs on every exit, including the early return on cancellation, so CANCELLING or
        // PLATING_WAIT always receives PLATING_COMPLETE from this path.
        sendEvent(ExecutionEvent.PLATING_COMPLETE);
      }
    }

    /**
     * Before plating starts, this cancels the delay and reports completion here. After it starts,
     * it only sets the flag; the loop stops at the pair it is on, and its finally reports
     * completion.
     */
    private void cancelPlating() {
      if (platingStarted.get()) {
        log.debug("Canceling Plating that has started");
        cancelled.set(true);
      } else {
        log.debug("Canceling the Plating Delay");
        platingStartSemaphore.cancel();
        sendEvent(ExecutionEvent.PLATING_COMPLETE);
      }
    }
  }

  /**
   * Sorts one slug on the sorting thread. It gives the sort a time budget, sends the DAQ command,
   * polls the DAQ until it is done or the budget is spent, and always marks the slug's sort
   * complete.
   */
  class SlugSorter implements Runnable {

    private final Slug slug;

    public SlugSorter(Slug slug) {
      this.slug = slug;
    }

    @Override
    public void run() {
      try {
        // startSort is called before the start time is read, so the timeout below is measured from
        // that point.
        slug.startSort();
        Instant slugSortStartTime = slug.getSortStartTime();

        // determine how much time we have left in this slug based on max duration
        final Duration totalSortDurationRemaining =
            platingParameters
                .getMaxSlugDuration()
                .minus(Duration.between(slug.getSlugStartTime(), Instant.now()))
                .minus(executionParameters.getSlugPhaseWait())
                .minus(platingParameters.getSlugBufferPostSort());

        // if negative, our slugs are running long, so sort as fast as we can
        // otherwise, allocate half to each slug and truncate if needed
        final Duration slugSortMaxDuration;
        // Example: a max slug duration of 20 s, 4 s since the slug started, a 1 s phase wait and a
        // 2 s post-sort buffer leave 13 s.
        if (totalSortDurationRemaining.isNegative()) {
          slugSortMaxDuration = Duration.ZERO;

        } else if (slug == runData.getFirstSlugInActivePair()) {
          // allocate up to half the remaining time until the max duration if this is the first slug
          long halfMax = totalSortDurationRemaining.toMillis() / 2L;
          // With the 13 s example, the first slug of the pair gets 6500 ms.
          slugSortMaxDuration = Duration.ofMillis(halfMax);
        } else {
          // The second slug may use all of the remaining time, 13 s in the example.
          slugSortMaxDuration = totalSortDurationRemaining;
        }

        log.debug(
            getThreadLogString()
                + " Slug Sort Max Duration: "
                + slugSortMaxDuration.toMillis()
                + " ms");

        // A slug with a target of zero cells sends no command and goes straight to completeSort.
        boolean isSortToSlug = slug.getTargetCellCount() > 0;
        if (isSortToSlug) {
          log.debug(
              getThreadLogString()
                  + " sending sort command for channel:{}, {}, cells:{}, max duration:{} ms",
              slug.getSortChannel(),
              slug.getWell(),
              slug.getTargetCellCount(),
              slugSortMaxDuration);

          // The cell count is narrowed to a short for the DAQ command.
          daqDevice.sendSingleCellCmd(
              (short) slug.getTargetCellCount(), slug.getSortChannel());

          // poll status and disable until done OR timeout reached
          while (!daqDevice.pollCommandStatus()) {

            // check if the sort has timed out
            if (Duration.between(slugSortStartTime, Instant.now()).abs().compareTo(slugSortMaxDuration) > 0) {
              log.debug("Sort timed out for Well " + slug.getWell());
              // Sorting is disabled when the time since the sort started exceeds the budget; with
              // a zero budget this happens on the first check that finds the command still
              // running.
              daqDevice.disableCellSorting();
              break;
            }
            // The sleep between polls comes from the execution parameters.
            TimeUnit.MILLISECONDS.sleep(executionParameters.getDaqCmdPollingDelay().toMillis());
          }
        }

        // Marked complete whether the DAQ finished or timed out.
        slug.completeSort();
      } catch (Exception e) {
        log.error("Error sorting slug", e);
        // Also marked complete after an error, so the slug pair can still finish and be plated.
        slug.completeSort();
      }
    }
  }

  /**
   * Holds the work for each state. Each handler ends by queuing the next event through sendEvent,
   * so the engine thread moves through the sequence one state at a time.
   */
  private class SlugMachineStateListener extends StateMachineListenerAdapter<ExecutionState, ExecutionEvent> {

    Duration slugPreSortBuffer = platingParameters.getSlugBufferPreSort();

    @Override
    public void stateChanged(State<ExecutionState, ExecutionEvent> oldState, State<ExecutionState, ExecutionEvent> newState) {
      log.info("SlugMachine state changed from {} to {}", oldState, newState);

      // Handlers block on sleeps, semaphores and sorts, so while one is running, queued events
      // wait on the engine thread.
      switch (newState.getId()) {
        case IDLE:
          // do nothing
          break;

        case PREPARING:
          try {
            // A fixed 3 s pause before data collection, during which the engine thread is blocked.
            TimeUnit.MILLISECONDS.sleep(3000L);

            // Data collection starts and the head is parked at waste before the DAQ counts are
            // reset for the run.
            runData.startDataCollection();
            platingDevice.moveToWastePosition();
            daqDevice.resetCounts();

            // measure the time difference between the sort transit times
            transitDeltaAtoC = platingParameters.getTransitTimeA().minus(platingParameters.getTransitTimeC()).abs();

            // Creating the runner starts the plating delay, so plating is timed from this point in
            // PREPARING.
            platingRunner = new SlugPairPlatingRunner(executionParameters);
          } catch (InterruptedException e) {
            log.error("SlugMachine was interrupted while preparing to start the run.  Run will be canceled");
            // On interruption CANCEL_RUN is queued first, and the START_SLUG from the finally
            // follows it.
            sendEvent(ExecutionEvent.CANCEL_RUN);
          } finally {
            sendEvent(ExecutionEvent.START_SLUG);
          }
          break;

          case SLUG_1_WAIT:
            // start the next slug pair and wait out the pre-sort buffer of the first slug

            try {
              // create the next slug pair
              final Slug firstSlug =
                  runData.startNextSlugPair(executionPlan.nextSlugPair(), transitDeltaAtoC);

              // determine when the fluid will reach the sorter
              Duration adjustedPreSortBuffer = platingParameters.getSlugBufferPreSort().minus(Duration.between(firstSlug.getSlugStartTime(), Instant.now()));

              // For a 3 s pre-sort buffer and a slug that started 1.2 s ago, the wait is 1.8 s; a
              // slug older than the buffer gives a negative value, which becomes no wait.
              if (adjustedPreSortBuffer.isNegative()) {
                adjustedPreSortBuffer = Duration.ZERO;
              }

              log.debug(
                  getThreadLogString()
                      + " Slug "
                      + firstSlug.getSortChannel()
                      + " Pre-sort Wait: "
                      + adjustedPreSortBuffer.toMillis()
                      + "ms");
              DelayedSemaphore preWait = new DelayedSemaphore(adjustedPreSortBuffer);
              // The engine thread blocks here until the pre-sort wait has passed.
              preWait.acquire();
            } catch (InterruptedException e) {
              log.error("SlugMachine was interrupted curing the slug 1 start buffer. Run will be canceled");
              sendEvent(ExecutionEvent.CANCEL_RUN);
            } finally {
              // WAIT_COMPLETE is queued even after an interruption; after the CANCEL_RUN above, it
              // reaches a CANCELLING machine, which has no transition for it.
              sendEvent(ExecutionEvent.WAIT_COMPLETE);
            }
            break;

        case SORT_1:
          try {
            // sort the first slug of the active slug pair
            Slug firstSlug = runData.getFirstSlugInActivePair();
            log.debug("Starting sort to the " + firstSlug.getSortChannel() + " channel");
            // Blocks until the sort ends, then the listener is told which slug was sorted.
            executeSort(firstSlug);

            singleCellListener.onSorting(firstSlug);
          } catch (Exception e) {
            log.error("SlugMachine was interrupted while waiting for the first slug to sort.  Run will be canceled");
            sendEvent(ExecutionEvent.CANCEL_RUN);
          } finally {
            // Always queued, so SORT_1 moves on even when the sort failed.
            sendEvent(ExecutionEvent.CHANNEL_SORT_COMPLETE);
          }
          break;

        case PHASE_WAIT:
          try {
            // A fixed pause between the first slug's sort and the second slug's waits.
            DelayedSemaphore phaseWait = new DelayedSemaphore(executionParameters.getSlugPhaseWait());
            phaseWait.acquire();
          } catch (InterruptedException e) {
            log.error("SlugMachine was interrupted while waiting for the phase wait.  Run will be canceled");
            sendEvent(ExecutionEvent.CANCEL_RUN);
          } finally {
            sendEvent(ExecutionEvent.WAIT_COMPLETE);
          }
          break;

        case SLUG_2_WAIT:
          // wait for the second slug start and its pre-sort buffer
          try {
            log.debug("Starting slug 2 wait buffer");
            Slug secondSlug = runData.getSecondSlugInActivePair();

            // Now minus start is negative while the start is still ahead. For example, a start 800
            // ms away gives −800 ms, and the wait is 800 ms.
            Duration timeSinceSlugStart = Duration.between(secondSlug.getSlugStartTime(), Instant.now());
            if (timeSinceSlugStart.isNegative()) {
              // also wait until slug start time is reached to give the first slug more time to sort
              log.debug(
                  getThreadLogString()
                      + " Slug "
                      + secondSlug.getSortChannel()
                      + " waiting "
                      + timeSinceSlugStart.abs().toMillis()
                      + "ms until slug start");
              DelayedSemaphore slugStartWait = new DelayedSemaphore(timeSinceSlugStart.abs());
              slugStartWait.acquire();
            }

            // After waiting for the slug start, the elapsed time is about zero, so the wait is
            // close to the full pre-sort buffer.
            Duration adjustedPreSortBuffer = platingParameters.getSlugBufferPreSort().minus(Duration.between(secondSlug.getSlugStartTime(), Instant.now()));

            if (adjustedPreSortBuffer.isNegative()) {
              adjustedPreSortBuffer = Duration.ZERO;
            }

            log.debug(
                getThreadLogString()
                    + " Slug "
                    + secondSlug.getSortChannel()
                    + " Pre-sort Wait: "
                    + adjustedPreSortBuffer.toMillis()
                    + "ms");
            DelayedSemaphore preWait = new DelayedSemaphore(adjustedPreSortBuffer);

            preWait.acquire();

          } catch (InterruptedException e) {
            log.error("SlugMachine was interrupted while waiting for the second slug buffer.  Run will be canceled");
            sendEvent(ExecutionEvent.CANCEL_RUN);
          } finally {
            sendEvent(ExecutionEvent.WAIT_COMPLETE);
          }
          break;

        case SORT_2:
          try {
            // sort the second slug of the active slug pair
            Slug secondSlug = runData.getSecondSlugInActivePair();
            log.debug(
                getThreadLogString()
                    + " Starting sorting the "
                    + secondSlug.getSortChannel()
                    + " channel");
            // Same blocking sort as SORT_1, now on the second slug of the active pair.
            executeSort(secondSlug);

            singleCellListener.onSorting(secondSlug);

          } catch (Exception e) {
            log.error("SlugMachine was interrupted while waiting for the second slug to sort.  Run will be canceled");
            sendEvent(ExecutionEvent.CANCEL_RUN);
          } finally {
            sendEvent(ExecutionEvent.CHANNEL_SORT_COMPLETE);
          }
          break;

        case SORT_2_DONE:
          try {
            // if this is the last state in our sequence, mark the slug pair as finished
            Instant now = Instant.now();
            Slug firstSlug = runData.getFirstSlugInActivePair();
            Slug secondSlug = runData.getSecondSlugInActivePair();

            // determine when the next slug can start
            // calculate possible end time based on the post-sort buffer
            Instant secondSlugEndTime = now.plus(platingParameters.getSlugBufferPostSort());

            // The pair's end is at least the post-sort buffer after now, and at least the minimum
            // slug duration after the second slug's start.
            Duration secondSlugDuration = Duration.between(secondSlug.getSlugStartTime(), secondSlugEndTime);

            // calculate possible end time based on min slug duration
            if (executionParameters.getMinSlugDuration().compareTo(secondSlugDuration) > 0) {
              secondSlugEndTime = secondSlug.getSlugStartTime().plus(executionParameters.getMinSlugDuration());
            }

            Duration slug2Duration = Duration.between(secondSlug.getSlugStartTime(), secondSlugEndTime);
            // Example: first slug starts at 0 s and second at 3 s, now is 8 s and the post-sort
            // buffer is 1 s, giving an end of 9 s and a span of 6 s. A 12 s minimum moves the end
            // to 15 s, the span to 12 s, and the next start to 12 s, so the wait is 4 s.
            Instant nextSlugStartTime = firstSlug.getSlugStartTime().plus(slug2Duration);
            Duration timeSinceNextSlugStart = Duration.between(nextSlugStartTime, Instant.now());

            // When the next start is already past, the fixed phase wait is used instead.
            if (timeSinceNextSlugStart.isNegative()) {
              // wait until the next slug pair start time is reached
              log.debug(
                  getThreadLogString()
                      + "Finishing Slug 2.. waiting {} ms until next slug start",
                  timeSinceNextSlugStart.abs().toMillis());
              DelayedSemaphore slugStartWait = new DelayedSemaphore(timeSinceNextSlugStart.abs());

              slugStartWait.acquire();
            } else {
              // otherwise wait the slug phase wait duration
              DelayedSemaphore phaseWait =
                  new DelayedSemaphore(executionParameters.getSlugPhaseWait());
              phaseWait.acquire();
            }

            log.debug("Slug pair is complete");
            // Records the end time used for the next pair's timing and for the average that
            // getRemainingTimeEstimate uses.
            runData.slugPairFinished(secondSlugEndTime);

            // now get the average slug duration of completed slug pairs

            log.debug(
                getThreadLogString()
                    + " avg. slug duration (ms)  = "
                    + runData.calcAverageSlugPairDuration().toMillis());

          } catch (Exception e) {
            log.error("SlugMachine was interrupted while processing completed Slug Pair.  Run will be canceled");
            sendEvent(ExecutionEvent.CANCEL_RUN);
          } finally {
            // DONE_CREATING_SLUGS is sent when the plan has no further pair or the run is
            // canceled; while canceled, sendEvent turns either event into CANCEL_RUN until the
            // machine reaches CANCELLING.
            if (!runData.isCanceled() && executionPlan.hasNextSlugPair()) {
              sendEvent(ExecutionEvent.START_SLUG);
            } else {
              sendEvent(ExecutionEvent.DONE_CREATING_SLUGS);
            }
          }
          break;

        case PLATING_WAIT:
          // Nothing is done here; the plating runner's PLATING_COMPLETE moves the machine to
          // RUN_DONE.
          log.debug("All Slugs are created now.  Waiting for the plating process to finish");
          break;

        case RUN_DONE:
          log.debug("Plating DONE. Moving to waste position");
          // Queued on the plating thread before cleanup() so that the shutdown() there still lets
          // the unload run.
          platingThread.submit(platingDevice::unloadPlate);
          // The run is marked finished before cleanup, and the listener is told only after the
          // threads have been shut down.
          runData.runHasFinished();

          cleanup();
          singleCellListener.onFinished(runData);
          break;

        case CANCELLING:
          log.debug("SlugMachine is cancelling the run");
          // Once runData is canceled, sendEvent would replace events with CANCEL_RUN in other
          // states, but events sent in this state pass through.
          runData.cancelRun();
          // The runner's PLATING_COMPLETE, or this one when no runner exists, moves this state to
          // RUN_DONE.
          if (platingRunner != null) {
            platingRunner.cancelPlating();
          } else {
            sendEvent(ExecutionEvent.PLATING_COMPLETE);
          }
          break;

        case ERROR:
          log.error("Slug machine entered ERROR state");
          break;

        default:
          // Reached for any state without a case above.
          log.warn("Unhandled device state change: {}", newState.getId());
      }
    }

    @Override
    public void transitionStarted(Transition<ExecutionState, ExecutionEvent> transition) {
      transition.getTrigger();
    }

    @Override
    public void stateMachineStarted(StateMachine<ExecutionState, ExecutionEvent> stateMachine) {
      log.info("SlugMachine started");
    }

    @Override
    public void stateMachineStopped(StateMachine<ExecutionState, ExecutionEvent> stateMachine) {
      log.info("SlugMachine  stopped");
    }

    @Override
    public void stateMachineError(StateMachine<ExecutionState, ExecutionEvent> stateMachine, Exception exception) {
      log.error("SlugMachine  error", exception);
    }
  }
}
