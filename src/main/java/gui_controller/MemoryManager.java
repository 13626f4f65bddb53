package gui_controller;

import com.sun.management.OperatingSystemMXBean;

import gui.HelperMethods;
import gui.NanoGUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import model.MemoryStats;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class uses thread-safe singleton implementation and provides a task for JVM memory usage monitoring.
 * An alert is shown if the usage stays above 80 percent for several consecutive polls, which indicates the memory usage is getting almost full.
 * 
 */
public class MemoryManager 
{
	
	private static final  Logger 	log = LogManager.getLogger(MemoryManager.class);
	/**
	 * A poll must push the counter past this value, so seven heap readings above a threshold in a
	 * row are needed before WARNING or CRITICAL is fed to the state machine.
	 */
	public static final int 		CONSECUTIVE_POLLS = 6;
	
	/*
	// State Machine for managing memory usage states.
	 */
	private MemoryStateMachine 	currentState = MemoryStateMachine.SAFE;
	private NanoGUI 				nanoGui;
	private static final String 	WARNING_MSG = "The PC memory usage is almost at a critical level.\nPlease remove some FCS files and close unnecessary "
			+ "applications to free memory space.";
	private static final String 	CRITICAL_MSG = "The PC memory usage is at a critical level. The analysis or \nsorting mode has been automatically stopped to prevent"
			+ "\nfrom running out of memory.";
	/**
	 * This is a decimal megabyte, so 1,000,000 bytes count as 1 MB.
	 */
	private static final int BYTE_TO_MEGABYTES = 1000000;
	/**
	 * The in-memory size of a loaded file is taken as three times its size on disk.
	 */
	private static final int OVERHEAD_FACTOR = 3;
	
	/*
	 *  Memory level percentage
	 */
	private static final int WARNING_PERCENTAGE_JVM = 80;
	private static final int CRITICAL_PERCENTAGE_JMV = 90;
	
	private static final int WARNING_PERCENTAGE_PHYSICAL = 95;
	private static final int CRITICAL_PERCENTAGE_PHYSICAL = 97;

	/*
	 * Singleton instance and the dialog alert to show up in case of warning or critical message for memory usage
	 */
	private static MemoryManager instance = null;
	/**
	 * This is static and created in the constructor, so every state change reuses and re-texts one
	 * alert window.
	 */
	private static Alert memoryFullWarningAlert;
	private final MemoryMXBean          memoryMXBean = ManagementFactory.getMemoryMXBean();
	/**
	 * This is replaced with a new snapshot on every poll and stays null until the first poll has
	 * run.
	 */
	private MemoryStats   				memStats;
	private final AtomicInteger 		stateTriggerCount = new AtomicInteger(0);
	
	// Inputs fed to the memory state machine
	private enum MemoryStateInput 
	{ 
		SAFE, WARNING, CRITICAL 
	}
	
	// Memory handling states
	private enum MemoryStateMachine{ 
		SAFE, WARNING, CRITICAL, POST_WARNING, POST_CRITICAL, 
		WARNING_TRANS_SAFE_1, WARNING_TRANS_SAFE_2, CRITICAL_TRANS_SAFE_1, 
		CRITICAL_TRANS_SAFE_2, 
	}

	/**
	 * This method is used for thread-safe singleton implementation. Guarantees that the class has only one instance along the program execution.
	 * 
	 * @param nanogui
	 *            the GUI used when the instance is first created.
	 * @return 	the only instance of {@link MemoryManager} class.
	 */
	public static MemoryManager getInstance(NanoGUI nanogui) 
	{
		// The argument is only used on the first call; later calls return the existing instance
		// and ignore it.
		if (instance == null) 
		{
			synchronized (MemoryManager.class) 
			{
				if (instance == null) 
				{
					instance = new MemoryManager(nanogui);
				}
			}
		}

		return instance;
	}
	
	private MemoryManager(NanoGUI nanogui) 
	{
		this.nanoGui = nanogui;
		memoryFullWarningAlert = HelperMethods.createAlertOnTop("", "Memory Usage Warning!", Alert.AlertType.WARNING);
	}
	
	/**
	 * Readings above 90 and above 80 share one counter, so a run of mixed warning and critical
	 * polls still counts toward the seventh. The input fed is the one from the poll that crosses
	 * the count. A poll at or below 80 resets the counter and feeds SAFE straight away.
	 */
	public void evaluateJVMMemoryUsageState(int percentJVMMemUsed, int percentPhysicalMemUsed) 
	{
		if (percentJVMMemUsed > CRITICAL_PERCENTAGE_JMV) 
		{
			if (stateTriggerCount.incrementAndGet() > CONSECUTIVE_POLLS) 
			{ 
				changeState(MemoryStateInput.CRITICAL); 
				// After the reset, another seven polls above a threshold are needed before the
				// next non-safe input.
				stateTriggerCount.set(0); 
			}
		} 
		else if (percentJVMMemUsed > WARNING_PERCENTAGE_JVM) 
		{
			if(stateTriggerCount.incrementAndGet() > CONSECUTIVE_POLLS) 
			{ 
				changeState(MemoryStateInput.WARNING); 
				stateTriggerCount.set(0); 
			} 
		} 
		else 
		{		
			stateTriggerCount.set(0);
			changeState(MemoryStateInput.SAFE);
		}
	}
	
	/**
	 * Alerts are shown only when entering WARNING or CRITICAL. Repeated inputs settle in
	 * POST_WARNING or POST_CRITICAL without a new alert. Returning to SAFE takes three SAFE inputs
	 * in a row; for example POST_WARNING goes to WARNING_TRANS_SAFE_1, then WARNING_TRANS_SAFE_2,
	 * then SAFE.
	 */
	private void changeState(MemoryStateInput newStateInput) 
	{
		switch (currentState) 
		{
		case SAFE: 
		{
			
			if(newStateInput.equals(MemoryStateInput.CRITICAL))
			{
				setCriticalState(); 
			}
			else if(newStateInput.equals(MemoryStateInput.WARNING))
			{
				setWarningState();
			}
			
		} break;
		
		case WARNING: 
			{
				if(newStateInput.equals(MemoryStateInput.CRITICAL)) 
				{ 
					setCriticalState(); 
					break;
				}
				else 
				{ 
					// Both WARNING and SAFE inputs move on to POST_WARNING, so the warning alert
					// is not shown again.
					currentState = MemoryStateMachine.POST_WARNING; 
				}
			} break;
			
		case CRITICAL: 
			{
				if(newStateInput.equals(MemoryStateInput.WARNING)) 
				{
					currentState = MemoryStateMachine.POST_WARNING;
				} 
				else 
				{ 
					// Both SAFE and CRITICAL inputs lead to POST_CRITICAL.
					setPostCriticalState(); 
				}
				
			} break;
			
		case POST_WARNING: 
			{
				if(newStateInput.equals(MemoryStateInput.WARNING)) 
				{
					currentState = MemoryStateMachine.POST_WARNING;
				} 
				else if(newStateInput.equals(MemoryStateInput.CRITICAL)) 
				{ 
					setCriticalState(); 
				}
				else
				{
					 currentState = MemoryStateMachine.WARNING_TRANS_SAFE_1; 
				}
				
			} break;
			
		case POST_CRITICAL: 
			{
				if(newStateInput.equals(MemoryStateInput.WARNING))
				{ 
					currentState = MemoryStateMachine.POST_WARNING; 
				}
				else if(newStateInput.equals(MemoryStateInput.CRITICAL)) 
				{ 
					// Each further critical input calls checkStopButtonEnabled again, but the
					// alert is not reopened.
					setPostCriticalState(); 
				} 
				else 
				{
					currentState = MemoryStateMachine.CRITICAL_TRANS_SAFE_1; 
				}
				
			} break;
			
		case WARNING_TRANS_SAFE_1: 
			{
				if(newStateInput.equals(MemoryStateInput.WARNING))
				{ 
					currentState = MemoryStateMachine.POST_WARNING; 
				}
				else if(newStateInput.equals(MemoryStateInput.CRITICAL)) 
				{ 
					setCriticalState(); 
				} 
				else
				{
					currentState = MemoryStateMachine.WARNING_TRANS_SAFE_2; 
				}
				
			} break;
			
		case WARNING_TRANS_SAFE_2: 
			{ 
				if(newStateInput.equals(MemoryStateInput.WARNING)) 
				{ 
					currentState = MemoryStateMachine.POST_WARNING; 
				}
				else if(newStateInput.equals(MemoryStateInput.CRITICAL)) 
				{ 
					setCriticalState(); 
				}
				else 
				{
					// Only from SAFE will the next WARNING input show the alert again.
					currentState = MemoryStateMachine.SAFE; 
				}
				
			} break;
			
		case CRITICAL_TRANS_SAFE_1: 
			{ 
				if(newStateInput.equals(MemoryStateInput.WARNING)) 
				{
					currentState = MemoryStateMachine.POST_WARNING; 
				} 
				else if(newStateInput.equals(MemoryStateInput.CRITICAL))  
				{ 
					setPostCriticalState(); 
				} 
				else 
				{
					currentState = MemoryStateMachine.CRITICAL_TRANS_SAFE_2; 
				}

			} break;
			
		case CRITICAL_TRANS_SAFE_2: 
			{ 
				if(newStateInput.equals(MemoryStateInput.WARNING)) 
				{
					currentState = MemoryStateMachine.POST_WARNING; 
				} 
				else if(newStateInput.equals(MemoryStateInput.CRITICAL)) 
				{ 
					setPostCriticalState(); 
				} 
				else
				{
					currentState = MemoryStateMachine.SAFE; 
				}
				 
			} break;
		
		default: break;
		}
	}
	
	private void setPostCriticalState() 
	{
		currentState = MemoryStateMachine.POST_CRITICAL;
		nanoGui.checkStopButtonEnabled();
	}
	
	private void setCriticalState() 
	{
		currentState = MemoryStateMachine.CRITICAL;
		nanoGui.checkStopButtonEnabled();
		// The alert is hidden before its text changes, so an alert that is already open is shown
		// again with the new message.
		memoryFullWarningAlert.hide();
		setMessage(CRITICAL_MSG);
		memoryFullWarningAlert.show();
		// The "physical mem" figure is total minus used physical memory, which is the free amount.
		log.info("Memory is at a critical usage level, heap mem = " + memStats.getHeapUsed() + " MB, physical mem = " 
				+ (memStats.getTotalPhysicalMemoryMB() - memStats.getUsedPhysicalMemoryMB()) + " MB" );
	}
	
	private void setWarningState() 
	{
		currentState = MemoryStateMachine.WARNING;
		memoryFullWarningAlert.hide();
		setMessage(WARNING_MSG);
		memoryFullWarningAlert.show();
		log.info("Memory is at a warning usage level, heap mem = " + memStats.getHeapUsed() + " MB, physical mem = " 
				+ (memStats.getTotalPhysicalMemoryMB() - memStats.getUsedPhysicalMemoryMB()) + " MB");
	}

	private	void setMessage(String message) 
	{ 
		memoryFullWarningAlert.setContentText(message); 
	}
	
	/**
	 * This method checks whether the current state of memory usage is either in
	 * critical range or not related to loading a FCS file. It calculates the
	 * size of the file, 3 times of the original size indicates the amount of memory
	 * that java program requires to handle the file, and then it is used for
	 * calculating the percentage of memory. Having the memory usage and file info,
	 * an assessment will be issued based on the state of the current memory usage.
	 * A Dialog window pop-up displaying the warning message if the memory usage
	 * at a critical range.
	 * 
	 * @param file
	 *            FCS file who would be loaded to the memory and needed to be
	 *            analysed.
	 * @param stage
	 *            the Stage the dialog is shown on.
	 * @return true if the memory usage is at a critical level.
	 */
	public boolean isFCSMemoryCriticalDisplayMessage(File file, Stage stage) 
	{
		// This returns true, after showing a modal dialog, if heap use is above 90, physical use
		// is above 97, or the projected heap use with this file is above 90.
		if (memStats.getHeapMemoryUsedPct() <= CRITICAL_PERCENTAGE_JMV && memStats.getPhysicalMemoryUsedPct() <=
				CRITICAL_PERCENTAGE_PHYSICAL && !isFileInMemFull(file)) 
		{
			return false;
		} 
		else 
		{

			HelperMethods.getInstance().JFXInformationDialogModal("Failed to load FCS file(s) due to memory usage would be at a critical level (above 90%). " +
					"Please remove some FCS files to free memory.",
					stage);
			return true;
		}
	}
	
	private boolean isFileInMemFull(File file) 
	{
		try 
		{
			// The cast applies after the division, and the division truncates.
			// For example, 50,000,000 bytes gives 50, times 3 is 150. Anything under 1,000,000
			// bytes gives 0.
			int fileInMemSizeMB = (int) (Files.size(file.toPath()) / BYTE_TO_MEGABYTES * OVERHEAD_FACTOR);
			float deciPercentage = (float) ((memStats.getHeapUsed() + (long) fileInMemSizeMB * BYTE_TO_MEGABYTES)) / (float) memStats.getHeapMax();
			// The percentage is truncated, so 0.909 becomes 90. That is not above the limit and is
			// not counted as full.
			int percentage =  (int) (deciPercentage * 100);
			
			if(percentage <= CRITICAL_PERCENTAGE_JMV ) 
			{
				return false;
			} 
			return true;
			
		} 
		catch (IOException e) 
		{
			log.error("Error getting file size ", e);
			// If the file size cannot be read, the file counts as fitting, and only the heap and
			// physical checks decide.
			return false;
		}
	}
	
	/**
	 * Statistics are gathered on the calling thread. The label and state machine run on the FX
	 * thread because they touch the GUI. The inner lambda reads the field, so it can see a newer
	 * snapshot if another poll has replaced it since.
	 */
	public Runnable createMemoryUsageRunnable() 
	{
		return () -> {
			MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
			// This uses the com.sun.management subtype, which is needed for the physical memory
			// sizes.
			OperatingSystemMXBean osMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
			memStats = updateMemoryStats(heapMemoryUsage, osMXBean);
			// This must run after memStats has been reassigned, because it writes into the new
			// snapshot.
			updatePageFileStats();
			Platform.runLater(() -> 
			{
				ApplicationMenuBarController.getInstance().setMemoryUsageLabel(memStats.getHeapMemoryUsedPct(),
						(int) (memStats.getHeapUsed() / BYTE_TO_MEGABYTES), 
						(int) (memStats.getHeapMax() / BYTE_TO_MEGABYTES));
				memStats.log();
				
				evaluateJVMMemoryUsageState(memStats.getHeapMemoryUsedPct(), memStats.getPhysicalMemoryUsedPct());
			});
		};
	}

	private static MemoryStats updateMemoryStats(MemoryUsage heapMemoryUsage, OperatingSystemMXBean osMXBean) 
	{
		MemoryStats memoryStats = new MemoryStats();
		if(heapMemoryUsage.getMax() != 0) 
		{
			memoryStats.setHeapMax(heapMemoryUsage.getMax());
			memoryStats.setHeapCommitted(heapMemoryUsage.getCommitted());
			memoryStats.setHeapUsed(heapMemoryUsage.getUsed());
		}
		
		if(osMXBean.getTotalPhysicalMemorySize() != 0) 
		{
			// Heap used is set here too, so it is filled in even when the heap maximum reads 0.
			memoryStats.setHeapUsed(heapMemoryUsage.getUsed());
			memoryStats.setTotalPhysicalMemory(osMXBean.getTotalPhysicalMemorySize());
			memoryStats.setFreePhysicalMemory(osMXBean.getFreePhysicalMemorySize());
		}
		return memoryStats;
	}
	
	private void updatePageFileStats() 
	{
        try 
        {
            // This is a Windows command. Elsewhere start() throws, the catch below logs it, and
            // the page file fields stay unset.
            ProcessBuilder processBuilder = new ProcessBuilder("wmic", "pagefile", "list", "full");
            // Merging stderr into stdout means a single read loop drains all output.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            InputStream inputStream = process.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
            {

            String line;
            while ((line = reader.readLine()) != null) 
            {
                // Only "key=value" lines are used. Blank and header lines have fewer than two
                // parts and are skipped. With several page files, the last one listed wins.
                String[] split = line.split("=");
                if (split.length < 2) 
                {
                    continue;
                }

                if (split[0].equals("AllocatedBaseSize")) 
                {
                	memStats.setPageFileSizeMB(Integer.parseInt(split[1]));
                } 
                else if (split[0].equals("CurrentUsage")) 
                {
                	memStats.setPageFileUsageMB(Integer.parseInt(split[1]));
                }
            }

            // The process is waited on only after its output is fully read, so a full pipe cannot
            // stall it.
            process.waitFor();
            }
            finally
            {
            	process.destroy();
            }
        } 
        catch (Exception e) 
        {
        	log.warn("Error reading page file: {}", e.getMessage());
        }
    }
}
