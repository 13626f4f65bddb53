/*
 * Swing test panel that drives the chip-alignment servos along one axis at a time, reaching the
 * hardware through the static controller held by ChipAlignmentGUI. Each button reads the dwell,
 * distance, cycle and index fields, starts a background thread that moves the chosen axis, and
 * first shows a RoutineRunningView over the frame to block other input. The thread itself calls
 * unlockScreen when its moves complete.
 */
package view.chipAlignment;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.RoutineRunningView;

public class MOSOJPanelTestingView extends JPanel
{
	private static final Logger log = LogManager.getLogger(MOSOJPanelTestingView.class);
	private JTextField dwellTextField = new JTextField(6), distanceTextField = new JTextField(6), cyclesTextField = new JTextField(
			6), indexesTextField = new JTextField(6);

	/**
	 * Owner frame for the modal RoutineRunningView; set once by the constructor.
	 */
	private JFrame mFrame;
	/**
	 * Replaced on every run by lockScreen and read by unlockScreen from the worker thread.
	 */
	RoutineRunningView mRoutineRunningView = null;

	public MOSOJPanelTestingView(JFrame frame)
	{
		super();
		mFrame = frame;
		// The 15 components fill row by row two per row, so the last of the 9 rows holds one cell.
		JPanel mainPanel = new JPanel(new GridLayout(9, 2));

		JLabel dwellTimeLabel = new JLabel("Dwell time(ms): ");
		JLabel distanceLabel = new JLabel("Distance(um): ");
		JLabel cyclesLabel = new JLabel("Cycles: ");
		JLabel numIndexesLabel = new JLabel("Num Indexes To End: ");

		dwellTextField.setText("2000");
		distanceTextField.setText("300");
		cyclesTextField.setText("5");
		indexesTextField.setText("20");

		// Axis numbers: 1 = X, 2 = Y, 3 = Z
		JButton xRoutineButton = new JButton("Run X Routine");
		xRoutineButton.addActionListener(e -> runMotorRoutine(1));

		JButton yRoutineButton = new JButton("Run Y Routine");
		yRoutineButton.addActionListener(e -> runMotorRoutine(2));

		JButton zRoutineButton = new JButton("Run Z Routine");
		zRoutineButton.addActionListener(e -> runMotorRoutine(3));

		JButton xSweepButton = new JButton("Run X Sweep");
		xSweepButton.addActionListener(e -> runMotorSweep(1));

		JButton ySweepButton = new JButton("Run Y Sweep");
		ySweepButton.addActionListener(e -> runMotorSweep(2));

		JButton zSweepButton = new JButton("Run Z Sweep");
		zSweepButton.addActionListener(e -> runMotorSweep(3));

		JButton homeServos = new JButton("Home Servos");
		homeServos.addActionListener(e -> {
			ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 1, 0.0, -2.0);
			ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 0.0);
			ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 1, 0.0, 5.0);
			// After the three camera-settings commands, the moving, aligning and homing flags are
			// cleared so initChipAlignment starts from an idle model.
			ChipAlignmentGUI.getController().getModel().setAllMoving(false);
			ChipAlignmentGUI.getController().getModel().setIsAligning(false);
			ChipAlignmentGUI.getController().getModel().setIsHoming(false);
			ChipAlignmentGUI.getController().initChipAlignment();
		});

		mainPanel.add(dwellTimeLabel);
		mainPanel.add(dwellTextField);
		mainPanel.add(distanceLabel);
		mainPanel.add(distanceTextField);
		mainPanel.add(cyclesLabel);
		mainPanel.add(cyclesTextField);
		mainPanel.add(numIndexesLabel);
		mainPanel.add(indexesTextField);
		mainPanel.add(homeServos);
		mainPanel.add(xRoutineButton);
		mainPanel.add(yRoutineButton);
		mainPanel.add(zRoutineButton);
		mainPanel.add(xSweepButton);
		mainPanel.add(ySweepButton);
		mainPanel.add(zSweepButton);

		add(mainPanel);
	}

	/**
	 * Moves the axis +6.0 and then -6.0, returning it to where it began, with one dwell before the
	 * first move and two dwells between the moves.
	 */
	private void runMotorSweep(int axis)
	{
		Thread initThread = new Thread(() ->
		{
			try
			{
				// An unparseable dwell becomes NaN, which the int cast turns into 0, so the sleeps
				// return at once.
				int dwell = (int) getDoubleFromTextField(dwellTextField);
				Thread.sleep(dwell);
				ChipAlignmentGUI.getController().getServoCom().moveRelativeIgnoreBounds((byte) axis, 6.0F);
				Thread.sleep(dwell);
				Thread.sleep(dwell);
				ChipAlignmentGUI.getController().getServoCom().moveRelativeIgnoreBounds((byte) axis, -6.0F);
				// Reached only when no sleep is interrupted; an interrupt logs the error and skips
				// this call.
				unlockScreen();
			}
			catch (InterruptedException ex)
			{
				log.error(ex.toString());
			}
		});

		// The view is created before the thread starts, so unlockScreen never finds the field
		// unassigned.
		lockScreen(initThread);
		initThread.start();
	}


	private void runMotorRoutine(int axis)
	{
		// NaN from a bad index or cycle entry casts to 0, so the loops run zero times.
		int indexes = (int) getDoubleFromTextField(indexesTextField);
		double distance = getDoubleFromTextField(distanceTextField);
		int cycles = (int) getDoubleFromTextField(cyclesTextField);
		int dwell = (int) getDoubleFromTextField(dwellTextField);

		// Example: 300 um × 20 indexes = 6000 passes, but 301 × 20 = 6020 is rejected. A NaN
		// distance is rejected here before any thread starts.
		if (Double.isNaN(distance) || distance * indexes > 6000)
		{
			JOptionPane.showMessageDialog(this, "Distance Traveled Exceeds 6mm, Current Distance Spec: " + distance * indexes,
					"Incorrect Spacing", JOptionPane.ERROR_MESSAGE);
			return;
		}

		Thread initThread = new Thread(() -> {
			try
			{
				for (int j = 0; j < cycles; j++)
				{
					for (int i = 0; i < indexes; i++)
					{
						Thread.sleep(dwell);
						// Micrometres are divided by 1000, so the 300 um default moves 0.3 per
						// index.
						ChipAlignmentGUI.getController().getServoCom().moveRelativeIgnoreBounds((byte) axis, (float) (distance / 1000));
						float[] currPos = ChipAlignmentGUI.getController().getServoCom().getPos();
						log.info("Forward Cycle: " + (j + 1) + " Iteration: " + (i + 1) + "  X: " + currPos[0] + " Y: " + currPos[1]
								+ "Z: " + currPos[2]);
					}
					// The backward pass repeats the same count with the sign flipped, so each
					// cycle ends where it started.
					for (int i = 0; i < indexes; i++)
					{
						Thread.sleep(dwell);
						ChipAlignmentGUI.getController().getServoCom().moveRelativeIgnoreBounds((byte) axis, (float) -(distance / 1000));
						float[] currPos = ChipAlignmentGUI.getController().getServoCom().getPos();
						log.info("Backward Cycle: " + (j + 1) + " Iteration: " + (i + 1) + "  X: " + currPos[0] + " Y: " + currPos[1]
								+ "Z: " + currPos[2]);
					}
				}
				unlockScreen();

			} catch (InterruptedException ex)
			{
				log.error(ex.toString());
			}
		});

		lockScreen(initThread);
		initThread.start();
	}


	// lock screen while the routine runs
	public void lockScreen(Thread initThread)
	{
		mRoutineRunningView = new RoutineRunningView(mFrame, initThread);
		mRoutineRunningView.setVisible(true);
	}

	public void unlockScreen()
	{
		mRoutineRunningView.setVisible(false);
		mRoutineRunningView.dispose();
	}

	/**
	 * Returns NaN instead of throwing when the text is not a number.
	 */
	private double getDoubleFromTextField(JTextField field)
	{
		String text = field.getText();
		double value = Double.NaN;

		try
		{
			value = Double.parseDouble(text);
		}
		catch (NumberFormatException ignored)
		{
		}

		return value;
	}
}
