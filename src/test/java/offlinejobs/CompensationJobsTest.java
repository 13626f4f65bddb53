/*
 * Works on one running program with a single FL1 control file loaded into a temporary folder and
 * two matrices, "used" and "spare", added to the workspace. The ordered tests depend on each
 * other: the compensated file made in the first test is what stops "used" from being removed in
 * the second. The static helpers find files by name, read FL2 means and pick matrices in the
 * "Select Matrix" window; CompensationWizardJobsTest reuses them.
 */
package offlinejobs;

import static gui.RunningProgram.later;
import static gui.RunningProgram.load;
import static gui.RunningProgram.onFx;
import static gui.RunningProgram.press;
import static gui.RunningProgram.saying;
import static gui.RunningProgram.titled;
import static gui.RunningProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import compensation.alg.CompensationMatrixInfo;
import graphing.ModifiedPoint;
import gui.NanoGUI;
import gui.RunningProgram;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;

/** View/remove workspace matrices, apply and remove compensation on a file; the matrix inversion rule. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompensationJobsTest
{
	@TempDir
	static Path dir;
	static NanoGUI gui;
	static CompensationMatrixInfo used;
	static CompensationMatrixInfo spare;

	@BeforeAll
	static void loadAnFl1ControlAndTwoMatrices() throws Exception
	{
		gui = RunningProgram.start();
		// The control file is written on the FX thread into the temporary folder.
		File fl1 = onFx(() -> TestFcs.write(dir.toFile(), "fl1only", 1000, 20000, 10000, 800, 30000, 20000));
		load(fl1);
		AbstractLaserComboTypeParameters combo = file("fl1only").getLaserCombo();
		// spillover, row = source channel: FL1 spills 15 % into FL2
		used = matrix("used", combo, new double[][] { { 1, 0.15, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
		spare = matrix("spare", combo, new double[][] { { 1, 0.05, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
		// Both matrices go into the workspace, so both appear in the "Select Matrix" list.
		CompensationMatrixInfo.addCompensationMatrix(List.of(used, spare));
	}

	/**
	 * Builds a matrix for the file's laser combo with an offset of 0 for each of its compensation
	 * parameter types.
	 */
	static CompensationMatrixInfo matrix(String name, AbstractLaserComboTypeParameters combo, double[][] spillover)
	{
		Map<CompensationParameterType, Integer> offsets = new HashMap<>();
		for (CompensationParameterType type : combo.getCompensationParameterTypes())
		{
			offsets.put(type, 0);
		}
		return new CompensationMatrixInfo(name, spillover, null, combo, offsets);
	}

	@Test
	@Order(1)
	void applyingAMatrixAddsACompensatedFileAndDecompensatingRestoresIt() throws Exception
	{
		// the file tree's "Apply Compensation" runs createCompensatedFile; the user picks "used"
		IFCSFacade fl1 = file("fl1only");
		// Queued without waiting, because this call opens the "Select Matrix" window that the next
		// two steps drive.
		later(() -> gui.createCompensatedFile(fl1));
		select("used");
		press(titled("Select Matrix"), "Apply Compensation to File", 20_000);
		IFCSFacade compensated = awaitFile("Compensated Data fl1only");
		// The derived file records the matrix it was made with.
		assertEquals(used, compensated.getMatrixUsed());
		// FL2 (index 1) loses FL1's 15 %: 10000 - 0.15 * 20000 = 7000 on average
		assertEquals(meanFl2(fl1) - 3000, meanFl2(compensated), 100);

		// "Decompensate" on the derived file uses the matrix recorded on it
		onFx(() -> {
			// Run on the FX thread and awaited; no dialog is expected here.
			gui.decompensateFile(compensated);
			return null;
		});
		// The name stacks the prefixes: "DeCompensated Data " in front of the compensated file's
		// name.
		IFCSFacade restored = awaitFile("DeCompensated Data Compensated Data fl1only");
		// Decompensating brings FL2 back to the original mean, within 30.
		assertEquals(meanFl2(file("fl1only")), meanFl2(restored), 30);
	}

	@Test
	@Order(2)
	void viewMatrixRemovesAnUnusedMatrixButKeepsOneAFileUses() throws Exception
	{
		later(() -> button("viewCompMatrix").fire());
		select("used");
		// Refused because the compensated file from the first test uses "used"; this test depends
		// on that one.
		press(titled("Select Matrix"), "Remove Matrix From Workspace", 20_000);
		press(saying("is part of a compensated file and cannot be removed"), "OK", 20_000);

		later(() -> button("viewCompMatrix").fire());
		select("spare");
		press(titled("Select Matrix"), "Remove Matrix From Workspace", 20_000);
		press(saying("Remove Matrix \"spare\" From Workspace?"), "Yes", 20_000);
		// An empty FX round trip, so the removal queued by "Yes" has run before the list is
		// checked.
		onFx(() -> null);
		assertTrue(CompensationMatrixInfo.getCompensationMatrices().contains(used));
		assertFalse(CompensationMatrixInfo.getCompensationMatrices().contains(spare));
	}

	/**
	 * Needs only the file loaded in setup, so its place in the run order does not matter.
	 */
	@Test
	void aSingularSpilloverHasNoCompensationMatrix() throws Exception
	{
		AbstractLaserComboTypeParameters combo = file("fl1only").getLaserCombo();
		// An all-zero 3 × 3 spillover is singular, and its readable inverse holds NaN.
		double[][] inverse = matrix("zero", combo, new double[3][3]).getCompensationMatrixReadable();
		assertTrue(Double.isNaN(inverse[0][0]) && Double.isNaN(inverse[2][2]));
		// a regular one inverts: FL2 gets back -15 % of FL1
		assertEquals(-0.15, matrix("ok", combo, new double[][] { { 1, 0.15, 0 }, { 0, 1, 0 }, { 0, 0, 1 } })
				.getCompensationMatrixReadable()[0][1], 1e-9);
	}

	/**
	 * Sets the first combo box in the "Select Matrix" window to the item with this name; the value
	 * does not change if no item matches.
	 */
	static void select(String name) throws Exception
	{
		javafx.stage.Window window = window(titled("Select Matrix"), 20_000);
		onFx(() -> {
			@SuppressWarnings("unchecked")
			ComboBox<CompensationMatrixInfo> box = (ComboBox<CompensationMatrixInfo>) window.getScene().getRoot().lookup(".combo-box");
			box.getItems().stream().filter(m -> m.getMatrixName().equals(name)).forEach(box::setValue);
			return null;
		});
	}

	static double meanFl2(IFCSFacade facade) throws Exception
	{
		// Averages column 1 (FL2) of all points on the FX thread; an empty file gives NaN.
		return onFx(() -> facade.getNanoFCS().getData().stream().mapToInt((ModifiedPoint p) -> p.ps[1]).average().orElse(Double.NaN));
	}

	/**
	 * Polls the loaded files for up to 10 s (100 × 100 ms) and fails with an AssertionError if no
	 * file has this exact name.
	 */
	static IFCSFacade awaitFile(String name) throws Exception
	{
		for (int tries = 0; tries < 100; tries++)
		{
			IFCSFacade found = onFx(() -> {
				for (IFCSFacade f : NanoGUI.getFCSFiles())
				{
					if (f.getFileName().equals(name))
					{
						return f;
					}
				}
				return null;
			});
			if (found != null)
			{
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file " + name);
	}

	static IFCSFacade file(String name) throws Exception
	{
		return awaitFile(name);
	}

	static Button button(String id)
	{
		// Looks up the main window's button by node id.
		return (Button) RunningProgram.stage().getScene().getRoot().lookup("#" + id);
	}
}
