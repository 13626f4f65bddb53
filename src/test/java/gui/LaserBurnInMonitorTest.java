/*
 * Checks that a LaserBurnInMonitor, once started, moves the servo's Y axis down from the original
 * Y position by the move amount once per interval, and moves it no more after stop(). A dynamic
 * proxy stands in for the servo communicator and records every Y-axis moveAbsolute with its
 * nanoTime. The proxy is reached through a ChipAlignmentController placed in the static
 * ChipAlignmentGUI field, which the finally block resets. The monitor's static interval, amount
 * and start position are set before the monitor is built and started.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import controller.chipAlignment.ChipAlignmentController;
import controller.chipAlignment.IServoCommunicator;
import data.structure.SingleCellSettings;
import enums.WaveLength;
import model.LaserBurnInCartridgeInfo;
import model.chipAlignment.ChipAlignmentModel;
import sun.misc.Unsafe;
import view.chipAlignment.ChipAlignmentGUI;

class LaserBurnInMonitorTest {

	/** A controller that reports a connected sorter; built without its NanoGUI. */
	static class ConnectedSorter extends HardwareConnectionController {
		ConnectedSorter() {
			// This test never runs this constructor: the instance comes from allocateInstance,
			// which runs no constructor, so the null arguments are never passed.
			super(null, null, null, null);
		}

		@Override
		public boolean isSorterConnected() {
			return true;
		}
	}

	@Test
	void movesServoYByItsAmountAtItsIntervalUntilStopped() throws Exception {
		List<Float> moves = new CopyOnWriteArrayList<>();
		List<Long> times = new CopyOnWriteArrayList<>();
		IServoCommunicator servo = (IServoCommunicator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IServoCommunicator.class }, (proxy, method, args) -> {
					// Only absolute moves on axis byte 2 are recorded, the value getYAxis answers
					// below, so moves on any other axis are ignored.
					if (method.getName().equals("moveAbsolute") && (Byte) args[0] == 2) {
						moves.add((Float) args[1]);
						times.add(System.nanoTime());
					}
					// Calls with a non-byte return type get null; byte calls get 2 for getYAxis
					// and 1 for every other byte getter.
					if (method.getReturnType() != byte.class) {
						return null;
					}
					return method.getName().equals("getYAxis") ? (byte) 2 : (byte) 1;
				});
		ChipAlignmentController controller = new ChipAlignmentController(null, null, null) {
			@Override
			public IServoCommunicator getServoCom() {
				return servo;
			}
		};
		controller.addModel(new ChipAlignmentModel());
		ChipAlignmentGUI.chipAlignmentController = controller;

		// theUnsafe's allocateInstance builds a ConnectedSorter without running its constructor or
		// HardwareConnectionController's.
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		HardwareConnectionController sorter = (HardwareConnectionController) ((Unsafe) unsafeField.get(null))
				.allocateInstance(ConnectedSorter.class);

		LaserBurnInCartridgeInfo info = new LaserBurnInCartridgeInfo();
		info.setLaser(WaveLength.FOUR_ZERO_FIVE);
		info.setCartridgeId("burn-in-test-" + System.nanoTime()); // a new cartridge has not moved yet
		info.startLaserOnTime();
		// With 1 s, 0.05 and a start of 2.0, the first move goes to 2.0 - 0.05 = 1.95 and the
		// second to 1.95 - 0.05 = 1.90, as asserted below.
		LaserBurnInMonitor.setMoveIntervalInSeconds(1);
		LaserBurnInMonitor.setMoveAmount(0.05f);
		LaserBurnInMonitor.setOriginalYPos(2.0f);
		LaserBurnInMonitor monitor = new LaserBurnInMonitor(LaserBurnInMonitor.buildScheduledThreadPoolExecutor(),
				info, new SingleCellSettings(), sorter);
		try {
			long start = System.nanoTime();
			monitor.start(50, TimeUnit.MILLISECONDS);
			// Polls in 20 ms sleeps until two moves are recorded, giving up after 10 s so a
			// monitor that never moves fails the size check instead of hanging.
			while (moves.size() < 2 && System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10)) {
				Thread.sleep(20);
			}
			monitor.stop();

			assertEquals(2, moves.size());
			assertEquals(1.95f, moves.get(0), 1e-6f);
			assertEquals(1.90f, moves.get(1), 1e-6f);
			// Each move must come at least 900 ms after the start or after the previous move,
			// which leaves 100 ms of timing slack below the 1 s interval.
			assertTrue(times.get(0) - start >= TimeUnit.MILLISECONDS.toNanos(900));
			assertTrue(times.get(1) - times.get(0) >= TimeUnit.MILLISECONDS.toNanos(900));

			// a third move is allowed and would be due within this wait
			Thread.sleep(1500);
			assertEquals(2, moves.size());
		} finally {
			// Stopped again here so that a failed assertion does not leave the scheduled task
			// running, and the static controller is cleared so later tests do not see this one.
			monitor.stop();
			ChipAlignmentGUI.chipAlignmentController = null;
		}
	}
}
