/*
 * Drives a fully automatic chip alignment: run() prepares the camera and UI state and calls
 * autoAlign(), which runs startAutoAlignmentGold() and stores its outcome for run() to report. The
 * search walks a list of stage positions built around earlier and running-average Z marker
 * positions and looks for a Z marker at each one. On later passes it falls back to a channel-wall
 * search that finds a pair of walls and then scans a ZSearchQueue between them. A found Z marker
 * is focused by a three-stage sharpness sweep on a BatchProcessor, and its partner is sought about
 * 0.37 along X. Each marker's side is decided by counting channel walls either side of the image,
 * then XY markers below are centred in fine steps and the results are saved to the model and the
 * INI file.
 */
package controller.chipAlignment.gen1;

import controller.chipAlignment.AbstractAlignmentProcessor;
import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.AutoAlignmentProcessorGen2;
import controller.chipAlignment.BatchProcessor;
import controller.chipAlignment.CamImageObserver;
import controller.chipAlignment.ChipAlignmentControllerInterface;
import controller.chipAlignment.DetectionType;
import controller.chipAlignment.INIProcessor;
import controller.chipAlignment.IServoCommunicator;
import controller.chipAlignment.IWebInterfaceController;
import controller.chipAlignment.ImageProcessor;
import controller.chipAlignment.ZSearchQueue;

import enums.ZMarkerStatus;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import model.chipAlignment.ChipAlignmentModel;
import model.chipAlignment.XYZPositionDataStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Uses servoCommunicator, imgP, appData, iniP, iwic, mBatchProcessor, XYMARKER and the other
 * shared fields from the superclass; every stage move and image grab below goes through them, so
 * each method leaves the stage somewhere the next one relies on.
 */
public class AutoAlignmentGoldGen1 extends AbstractAlignmentProcessor {
	/**
	 * The logger to print information
	 */
	private final static Logger log = LogManager
			.getLogger(AutoAlignmentGoldGen1.class);

	/**
	 * Outcome of the last autoAlign call; run() reads it immediately after autoAlign returns to
	 * decide whether to show the completion message and mark the alignment finished.
	 */
	private boolean alignSucceeded;

	/**
	 * Hands every collaborator to the superclass unchanged; no work happens until run() is called.
	 */
	public AutoAlignmentGoldGen1(IServoCommunicator sCon,
			ChipAlignmentModel appData, CamImageObserver camThread,
			INIProcessor iniP,
			ChipAlignmentControllerInterface controller,
			IWebInterfaceController iwic) {
		super(sCon, appData, camThread, iniP, controller, iwic);
	}

	/**
	 * Counts detected channel walls left and right of pixel column 640 in the given image and
	 * returns 1 when more lie to the right, -1 when more lie to the left and 0 on a tie. Callers
	 * treat 1 as the marker being on the left side and -1 as the right side. Nothing is moved.
	 */
	public static int whereIsChannelWallWithoutMovement(ImageProcessor imgP, BufferedImage img) {
		int[] foundWalls;
		foundWalls = imgP.detectChannelWall(img);
		int foundleft = 0;
		int foundright = 0;
		// A null wall array skips the loop, leaves both counts at zero and so yields 0.
		for (int q = 0; foundWalls != null && q < foundWalls.length; q++) {
			// A wall exactly at column 640 falls into neither branch and is counted on neither
			// side.
			if (foundWalls[q] < 640) {
				foundleft++;
			} else {
				if (foundWalls[q] > 640) {
					foundright++;
				}
			}
		}

		// Example: walls at 300, 900 and 1000 give foundleft 1 and foundright 2, so the result is
		// 1.
		if (foundleft == foundright) {
			return 0;
		} else if (foundright > foundleft) {
			return 1;
		} else {
			return -1;
		}
	}

	private static boolean compareDoubles(double one, double two, double threshold) {
		// The comparison is inclusive, so a difference exactly equal to threshold still counts as
		// equal.
		return Math.abs(one - two) <= threshold;
	}

	@Override
	public void run() {
		// Switches the pogo LED on and sends two camera settings messages in order before any
		// motion, the second with -1 where the first has 1000.
		ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000, 5);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1, 5);
		iwic.setAlignmentMode(appData.getAlignMode().toString());
		// Cached here so the finally block can turn auto exposure back on after the focus sweeps
		// have switched it off.
		usingAutoExposure = appData.getAutoExposure();
		log.info("Starting AutoAlignment " + appData.getAlignMode().toString());

		chipLabel = "unknown";

		// Only asks for a chip label when the model requests it; a blank answer, like no prompt at
		// all, leaves the label as "unknown".
		if (appData.getRequestChipName()) {
			chipLabel = AlignmentUtil.showInputMessage("What is the Chip Label?",
					"TCS");
			if (chipLabel.equals("")) {
				chipLabel = "unknown";
			}
		}

		// The servo delay total and the start time are reset just before autoAlign, so the elapsed
		// time shown below covers the alignment alone.
		servoCam.resetTotalDelay();
		long startingTime = System.currentTimeMillis();
		boolean success = false;
		try {


			autoAlign();
			// autoAlign returns nothing, so success is read back from the field it sets.
			success = alignSucceeded;

			// A false result shows nothing here; the failure branches inside
			// startAutoAlignmentGold show their own error dialogs where they have one.
			if (success) {
				long endingTime = System.currentTimeMillis();
				long totalTime = endingTime - startingTime;
				appData.setIsAligning(false);
				if (ChipAlignmentGUI.mExtraInfo) {
					AlignmentUtil.showDebugMessage(
							"Alignment is done, time taken = "
									+ AlignmentUtil.condenseTime(totalTime),
									alertXPostition, alertYPostition);
				} else {
					AlignmentUtil.showInfoMessage("Alignment Complete",
							alertXPostition, alertYPostition);
				}
				appData.setAlignFinished();
			}
		} catch (Exception e) {
			// Any exception, including an InterruptedException from a servo move or sleep, lands
			// here and marks the alignment as aborted in both the web interface and the model.
			iwic.setAlignmentManualAbort(true);
			appData.setAlignAborted();
			log.error("Error in alignment.", e);
			iwic.setAlignmentManualAbort(true);
		} finally {
			// Runs on success, failure and exception alike, so batch threads are stopped, the
			// aligning flag is cleared and the view is stopped whatever happened.
			stopAlignment();
			if (mBatchProcessor != null) {
				mBatchProcessor.stopThreads();
			}
			appData.setIsAligning(false);
			// Auto exposure is restored only if it was on at the start; an interruption while
			// restoring it is ignored, so the remaining cleanup still runs.
			if (usingAutoExposure) {
				try {
					this.chipAlignmentController.setAutoExpose(true);
				} catch (InterruptedException e1) {
				}
			}
			iwic.sendAlignmentStats();
			chipAlignmentController.autoAlignmentViewStop();
		}
	}

	@Override
	public void stopAlignment() {
		log.trace("Stopping alignment");
	}

	/**
	 * Detects an XY marker on the requested side and, if found, moves the stage so the marker's
	 * pixel position comes to the view centre. The two frames handed to captureImage exist only
	 * for the image log.
	 */
	private boolean detectXYMarker(boolean leftorright) throws InterruptedException {
		int[] targetPos = null;
		BufferedImage img = getCamImage();
		// The frame logged here is grabbed separately from img, and detection uses img, so the two
		// frames may differ.
		imgP.captureImage(getCamImage(),
				"Detecting XY X=" + servoCommunicator.getXPos() + ", Y="
						+ servoCommunicator.getYPos() + ", Z="
						+ servoCommunicator.getZPos());
		targetPos = imgP.detectXYMarker(img, leftorright);

		if (targetPos != null) {// We have target XY marker
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0],
					targetPos[1]);
			imgP.captureImage(getCamImage(),
					"Detected XY X=" + servoCommunicator.getXPos() + ", Y="
							+ servoCommunicator.getYPos() + ", Z="
							+ servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Centres the view on a Z marker if one is visible and reports whether it did. It first
	 * handles the case where detection returns a two-element position, which is treated as a
	 * reference marker below the real one.
	 */
	private boolean detectZMarker() throws InterruptedException {
		int[] targetPos = null;
		BufferedImage img = getCamImage();
		targetPos = imgP.detectZMarker(img);
		// A two-element result is the reference marker: the stage centres on it, moves -0.23 along
		// Y and detects again. Whatever that second detection returns is then used below.
		if (targetPos != null && targetPos.length == 2) {
			log.trace("Found reference marker. Moving up .23 to look for actual ZMarker");
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0],
					targetPos[1]);
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -.23f);
			img = getCamImage();
			targetPos = imgP.detectZMarker(img);
		}
		// Any non-null result is centred on, whatever its length, and logged with the stage
		// position after the move.
		if (targetPos != null) {
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0],
					targetPos[1]);
			imgP.captureImage(getCamImage(),
					"Detected ZMarker Normal X=" + servoCommunicator.getXPos()
							+ ", Y=" + servoCommunicator.getYPos() + ", Z="
							+ servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Main search loop: returns true only after at least one XY marker is centred and both INI
	 * writes succeed. It returns false when a channel-wall search fails, no XY marker is found, an
	 * INI write fails or every search target is used up.
	 */
	public boolean startAutoAlignmentGold() throws InterruptedException {

		List<float[]> searchTargets = createGlobalSearchTargets();

		boolean firstRun = true;
		int searchIndex = 0;
		while (!searchTargets.isEmpty()) {
			// For search indices 0 to 3 targets are read in place without the channel-wall
			// fallback. At index 4 the first entry is dropped, and from then on targets are taken
			// off the head of the list, so entries 1 to 3 are visited a second time with the wall
			// search allowed.
			if(firstRun && searchIndex > 3) {
				log.info("Checked first 4 positions without checking for Channel wall, now checking them again (skipping first one) with channel wall included in the check");
				firstRun = false;
				searchTargets.remove(0);
			}

			float[] searchTarget;
			if(firstRun){
				// In the first phase the list is not shrunk, so the while condition cannot end the
				// loop; only the switch at index 4 starts consuming entries.
				searchTarget = searchTargets.get(searchIndex);

			} else {
				searchTarget = searchTargets.remove(0);
			}
			float[] ZMARKER_LEFT = null;
			float[] ZMARKER_RIGHT = null;
			float[] XYMARKER_LEFT = null;
			float[] XYMARKER_RIGHT = null;
			// The logged size is the remaining list size, which shrinks in the second phase while
			// searchIndex keeps growing.
			log.info("Moving to searchTarget "+searchIndex+"/"+searchTargets.size() + " at " +searchTarget[0]+","+searchTarget[1] +","+searchTarget[2]);
			servoCommunicator.moveAllAbsolute(searchTarget[0],
					searchTarget[1],
					searchTarget[2]);
			ZMarkerStatus zStatus = ZMarkerStatus.NOTFOUND;

			log.info("Checking for Z Marker");

			// A direct hit marks the side as UNKNOWN; the side is worked out later from the buddy
			// marker or the channel walls.
			boolean detectedZMarker = detectZMarker();
			if (detectedZMarker) {
				log.info("Found Z Marker");
				zStatus = ZMarkerStatus.UNKNOWN;
			} else {
				// The channel-wall search is skipped during the first phase, so there a miss
				// simply moves on to the next target with status NOTFOUND.
				if(!firstRun) {
					log.info("Didn't find Z Marker, Checking for Channel Wall");
					zStatus = channelWallSearch(false, new DetectionType() {
						@Override
						public boolean detect() throws InterruptedException {
							return detectZMarker();
						}
					});
					// FAILURE means both walls were found but the queued Z search saw no marker,
					// which ends the whole alignment. NOTFOUND instead lets the loop try the next
					// target.
					if (zStatus == ZMarkerStatus.FAILURE) {
						AlignmentUtil
								.showErrorMessage("Unable to detect the Z Marker after finding both channel walls! Please manually find the Z Marker.");
						return false;
					}
				}
			}

			if (zStatus == ZMarkerStatus.NOTFOUND) {
				log.info("Failed to find a Z Marker");
			} else {
				log.info("Successfully found a Z Marker, Focusing on Z Marker");
				// Position where the marker was first centred, kept so a failed focus can return
				// here before the buddy search.
				float firstZMarker[] = new float[3];
				firstZMarker[0] = servoCommunicator.getXPos();
				firstZMarker[1] = servoCommunicator.getYPos();
				firstZMarker[2] = servoCommunicator.getZPos();

				// Auto exposure is held off during the sweep so that differences in sharpness
				// between frames come from focus alone; it is switched back on right after.
				if (usingAutoExposure) {
					this.chipAlignmentController.setAutoExpose(false);
				}

				boolean zFocus = focusOnZMarker();

				if (usingAutoExposure) {
					this.chipAlignmentController.setAutoExpose(true);
				}

				// After a failed focus the stage goes back to where the marker was detected, and
				// the buddy search still runs from there.
				if (!zFocus) {
					log.info("Failed to focus on Z Marker, returning to location it was found");
					servoCommunicator.moveAllAbsolute(firstZMarker[0],
							firstZMarker[1], firstZMarker[2]);
				} else {
					log.info("Successfully focused on Z Marker, recording position, making sure its not an xy marker");

					firstZMarker = new float[3];
					firstZMarker[0] = servoCommunicator.getXPos();
					firstZMarker[1] = servoCommunicator.getYPos();
					firstZMarker[2] = servoCommunicator.getZPos();

					// After a good focus the wall side is checked without moving, and the XY
					// detector is run for the side that count points to. A tie (0) skips this
					// check.
					int whichside = whereIsChannelWallWithoutMovement(imgP, getCamImage());
					int[] xyDetect = null;
					if(whichside == 1) {
						log.info("Checking left side XY Marker");
						xyDetect = imgP.detectXYMarker(getCamImage(), true);
					} else if(whichside == -1) {
						log.info("Checking right side XY Marker");
						xyDetect = imgP.detectXYMarker(getCamImage(), false);
					}

					// An XY marker within 100 pixels of the image centre in both axes means the
					// focused target was an XY marker rather than a Z marker.
					if (xyDetect != null && xyDetect.length != 0 && Math.abs(xyDetect[0] - getCamImage().getWidth()/2) < 100 && Math.abs(xyDetect[1] - getCamImage().getHeight()/2) < 100) {
						int index = 0;
						// In the first phase the new target goes right after the current index so
						// it is read next; in the second phase index 0 puts it at the head, so it
						// is removed next.
						if(firstRun) {
							index = searchIndex + 1 ;
						}
						log.info("The First Z Marker turned out to be an XY Marker! Adding location .5mm above to search targets.");
						// The new target lies 0.5 lower in Y than the focused position, at the
						// same X and Z.
						searchTargets.add(index, new float[]{firstZMarker[0], firstZMarker[1]-.5f, firstZMarker[2]});
						// continue skips the increment at the bottom of the loop, so the index is
						// advanced here instead.
						searchIndex++;
						continue;
					}
				}

				log.info("Looking for the other Z Marker");
				// Looks for the partner Z marker from the current stage position; 0 means it was
				// found on the left, 1 on the right and -1 not found.
				int buddy = findBuddy(firstZMarker[0]);
				boolean foundBuddy = (buddy != -1);

				boolean zFocusBuddy = false;

				// If the buddy is missing or unfocused, the first marker's side is decided from
				// channel walls further down.
				if (foundBuddy == false) {
					log.info("Failed to find the other Z Marker");
				} else {
					log.info("Successfully found the other Z Marker, focusing on the other Z Marker");
					if (usingAutoExposure){
						this.chipAlignmentController.setAutoExpose(false);
					}
					zFocusBuddy = focusOnZMarker();

					if (usingAutoExposure) {
						this.chipAlignmentController.setAutoExpose(true);
					}

					if (zFocusBuddy == false) {
						log.info("Failed to focus on the other Z Marker");
					} else {
						// A buddy found to the left makes the first marker the right-hand one, and
						// the buddy's focused position becomes ZMARKER_LEFT; the buddy == 1 branch
						// mirrors this.
						if (buddy == 0) {
							log.info("Successfully focused on the other Z Marker (left)");
							ZMARKER_LEFT = servoCommunicator.getPos();
							zStatus = ZMarkerStatus.RIGHT;
						} else if (buddy == 1) {
							log.info("Successfully focused on the other Z Marker (right)");
							zStatus = ZMarkerStatus.LEFT;
							ZMARKER_RIGHT = servoCommunicator.getPos();
						}
					}
				}

				// With neither marker focused nothing is saved, and the loop falls through to the
				// next search target.
				if (zFocus == false && zFocusBuddy == false) {
					log.info("Failed to focus on either Z Marker, moving on to next search target");
				} else {
					if (zFocus == true) {
						// Only reached when the buddy was not focused. The stage returns to the
						// first marker and counts walls in place, then moves to both image edges
						// if the count was tied. A final tie leaves the status UNKNOWN, so neither
						// Z array is filled.
						if (zStatus == ZMarkerStatus.UNKNOWN) {
							log.info("Successfully focused on first Z Marker, but unknown which side it is on, Figuring out which side");

							servoCommunicator.moveAllAbsolute(
									firstZMarker[0], firstZMarker[1],
									firstZMarker[2]);
							int wallSide = whereIsChannelWallWithoutMovement(imgP, getCamImage());
							if(wallSide == 0) {
								wallSide = whereIsChannelWallWithMovement();
							}

							if (wallSide == 1) {
								log.info("It was on the left side");
								zStatus = ZMarkerStatus.LEFT;
							} else if (wallSide == -1) {
								log.info("It was on the right side");
								zStatus = ZMarkerStatus.RIGHT;
							}
						}

						// The first marker's focused position is copied into whichever side array
						// the status names; LEFT and RIGHT from the buddy branch also land here.
						if (zStatus == ZMarkerStatus.LEFT) {
							ZMARKER_LEFT = new float[3];
							ZMARKER_LEFT[0] = firstZMarker[0];
							ZMARKER_LEFT[1] = firstZMarker[1];
							ZMARKER_LEFT[2] = firstZMarker[2];
						} else if (zStatus == ZMarkerStatus.RIGHT) {
							ZMARKER_RIGHT = new float[3];
							ZMARKER_RIGHT[0] = firstZMarker[0];
							ZMARKER_RIGHT[1] = firstZMarker[1];
							ZMARKER_RIGHT[2] = firstZMarker[2];
						}
					}

					// Once a Z marker result exists, the first-alignment flag is cleared, whether
					// or not an XY marker is found afterwards.
					if (appData.isFirstAlignment()) {
						appData.setFirstAlignment(false);
					}
					// Z markers are saved and written to the INI file before the XY search, so
					// they persist even if the XY step fails and returns false.
					AutoAlignmentProcessorGen2.saveResults(appData, ZMARKER_LEFT, ZMARKER_RIGHT, null, null);
					try {
						iniP.updateINI(true);
					} catch (IOException e) {
						AlignmentUtil.showErrorMessage("Failed to update INI file");
						return false;
					}

					// The XY search under the left Z marker starts 0.5 along Y and 0.05 along X
					// from it; the right-hand search below uses -0.05 along X.
					if (ZMARKER_LEFT != null) {
						log.info("Checking for XY Marker below left Z Marker at " + (ZMARKER_LEFT[0] + .05f) + "," + (ZMARKER_LEFT[1] + .5f) + "," + ZMARKER_LEFT[2]);
						servoCommunicator.moveAllAbsolute(ZMARKER_LEFT[0] + .05f, ZMARKER_LEFT[1] + .5f, ZMARKER_LEFT[2]);
						boolean centeredXYMarker = detectAndCenterOnXYMarkerNew(true);

						if (centeredXYMarker == false) {
							log.info("Failed to detect/center on XY Marker below left Z Marker");
						} else {
							log.info("Successfully detected/centered on XY Marker below left Z Marker");
							// XYMARKER is the field detectAndCenterOnXYMarkerNew filled on
							// success; its values are copied into a side-specific array.
							XYMARKER_LEFT = new float[3];
							XYMARKER_LEFT[0] = XYMARKER[0];
							XYMARKER_LEFT[1] = XYMARKER[1];
							XYMARKER_LEFT[2] = XYMARKER[2];
						}
					}

					if (ZMARKER_RIGHT != null) {
						log.info("Checking for XY Marker below right Z Marker at " + (ZMARKER_RIGHT[0] - .05f) + "," + (ZMARKER_RIGHT[1] + .5f) + "," + ZMARKER_RIGHT[2]);
						servoCommunicator.moveAllAbsolute(ZMARKER_RIGHT[0] - .05f, ZMARKER_RIGHT[1] + .5f, ZMARKER_RIGHT[2]);
						boolean centeredXYMarker = detectAndCenterOnXYMarkerNew(false);

						if (centeredXYMarker == false) {
							log.info("Failed to detect/center on XY Marker below right Z Marker");
						} else {
							log.info("Successfully detected/centered on XY Marker below right Z Marker");
							XYMARKER_RIGHT = new float[3];
							XYMARKER_RIGHT[0] = XYMARKER[0];
							XYMARKER_RIGHT[1] = XYMARKER[1];
							XYMARKER_RIGHT[2] = XYMARKER[2];
						}
					}

					// Neither side gave an XY marker, so the user is told to align manually and
					// the search ends with false instead of trying more targets.
					if (XYMARKER_LEFT == null && XYMARKER_RIGHT == null) {
						log.info("Failed to detect/center on either XY Marker");
						AlignmentUtil
								.showErrorMessage("Failed to detect/center on either XY Marker. Please use Manual Alignment");
						return false;
					} else {
						log.info("Alignment successful! Saving results and moving to center channel.");
						// saveResults runs again with all four arrays, any of which may be null.
						// The stage parks on the left XY marker if there is one, whatever
						// saveResults returned.
						boolean success = AutoAlignmentProcessorGen2.saveResults(appData, ZMARKER_LEFT, ZMARKER_RIGHT, XYMARKER_LEFT, XYMARKER_RIGHT);
						if(XYMARKER_LEFT != null) {
							servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
						}
						if (success) {
							if (ChipAlignmentGUI.mExtraInfo) {
								// The position log needs both Z markers, so it is skipped when
								// only one side was found even in extra-info mode.
								if (ZMARKER_LEFT != null
										&& ZMARKER_RIGHT != null)
									XYZPositionDataStorage.logXYZInfo(
											"GOLD",
											false,
											appData.getCenterChannel()[0],
											appData.getCenterChannel()[1],
											appData.getCenterChannel()[2],
											ZMARKER_LEFT[0],
											ZMARKER_LEFT[1],
											ZMARKER_LEFT[2],
											ZMARKER_RIGHT[0],
											ZMARKER_RIGHT[1],
											ZMARKER_RIGHT[2]);
							}
							// The stage moves to the center channel only when saveResults reported
							// success.
							servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2]);
						}

						try {
							// A failure on this second INI write returns false even though the
							// results were already saved in the model.
							iniP.updateINI(true);
						} catch (IOException e) {
							AlignmentUtil.showErrorMessage("Failed to update INI file");
							return false;
						}
						return true;
					}
				}
			}
			// Reached only when no marker was focused or zStatus stayed NOTFOUND; the next pass
			// reads the next index in the first phase or the new head afterwards.
			searchIndex++;
		}
		// Every search target was used up without a result that ended the loop.
		return false;
	}

	/**
	 * Centres precisely on an XY marker on the requested side and stores the final stage position
	 * in XYMARKER. It returns false when the first detection or any later re-detection fails.
	 */
	private boolean detectAndCenterOnXYMarkerNew(boolean leftorright)
			throws InterruptedException {
		// XYMARKER is replaced at entry, so after a false return it never holds the result of an
		// earlier call.
		XYMARKER = new float[3];
		BufferedImage img = getCamImage();
		int[] targetPos = imgP.detectXYMarker(img, leftorright);
		if (targetPos != null) {// We have target XY marker
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0],
					targetPos[1]);
			// After the coarse centring the stage steps back 0.03 in X and Y and then forward
			// 0.02, so the fine steps below all start moving in the positive direction.
			servoCommunicator.moveAllRelative(-.03f, -.03f, 0);
			servoCommunicator.moveAllRelative(.02f, .02f, 0);
			float xFinalMovement = .002f, yFinalMovement = .002f;
			// Ends only when both step sizes reach zero or the marker is lost; each pass
			// re-detects on a fresh frame.
			while (true) {
				img = getCamImage();
				targetPos = imgP.detectXYMarker(img,leftorright);
				if (targetPos != null) {
					int xDif = targetPos[0] - (img.getWidth() / 2);
					int yDif = targetPos[1] - (img.getHeight() / 2);
					// Step sizes shrink with the pixel offset from the image centre: 0.002 by
					// default, 0.0006 from 16 down, 0.0003 from 8 down and 0 from 1 down. Example:
					// xDif 10 and yDif 3 give steps of 0.0006 in X and 0.0003 in Y.
					if (xDif <= 16) {
						xFinalMovement = .0006f;
					}
					if (yDif <= 16) {
						yFinalMovement = .0006f;
					}
					if (xDif <= 8) {
						xFinalMovement = .0003f;
					}
					if (yDif <= 8) {
						yFinalMovement = .0003f;
					}
					if (xDif <= 1) {
						xFinalMovement = 0;
					}
					if (yDif <= 1) {
						yFinalMovement = 0;
					}
					// Only positive relative moves are made, and once an axis's step reaches zero
					// it stays at zero until both axes do.
					if (xFinalMovement != 0 || yFinalMovement != 0) {
						servoCommunicator.moveAllRelative(xFinalMovement,
								yFinalMovement, 0);
					} else {
						XYMARKER = servoCommunicator.getPos();
						return true;
					}
				} else {
					// Losing the marker part-way through returns false, leaving XYMARKER as the
					// array set at entry.
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Decides the wall side by looking at both image edges. It returns the same 1, 0 or -1 as the
	 * method without movement and always ends at the starting position.
	 */
	private int whereIsChannelWallWithMovement() throws InterruptedException {
		float[] startingPosition = servoCommunicator.getPos();
		BufferedImage img = getCamImage();
		// Passing a pixel position centres that pixel, as with detected markers elsewhere; here it
		// is the midpoint of the right image edge.
		servoCommunicator.moveXYRelativeCameraSpace(img.getWidth(), img.getHeight()/2);
		int[] foundWalls = imgP.detectChannelWall(getCamImage());
		int foundleft = 0;
		int foundright = 0;
		// Every wall seen from the right-edge view counts as a right wall, wherever it lies in
		// that frame.
		for(int q=0; foundWalls != null && q<foundWalls.length; q++) {
			foundright++;
		}

		// Back at the start before shifting to the left edge, so both views are offsets from the
		// same origin.
		servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1], startingPosition[2]);
		servoCommunicator.moveXYRelativeCameraSpace(0, img.getHeight()/2);
		foundWalls = imgP.detectChannelWall(getCamImage());

		for(int q=0; foundWalls != null && q<foundWalls.length; q++) {
			foundleft++;
		}

		servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1], startingPosition[2]);
		// Same encoding as whereIsChannelWallWithoutMovement: more right-edge walls give 1 and
		// more left-edge walls give -1.
		if(foundleft == foundright) {
			return 0;
		} else if(foundright > foundleft) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Counts walls in the current frame to choose which side to search first for the partner Z
	 * marker, then tries the other side. It returns 0 for left, 1 for right and -1 when neither is
	 * found; xPos is not read.
	 */
	private int findBuddy(float xPos) throws InterruptedException {
		BufferedImage image = getCamImage();
		int[] foundWalls = imgP.detectChannelWall(image);
		int foundleft = 0;
		int foundright = 0;
		for(int q=0; foundWalls != null && q<foundWalls.length; q++) {
			// Walls between columns 590 and 690 are ignored, which keeps a wall near the centre
			// from deciding the order.
			if(foundWalls[q] < 590) {
				log.trace("Found wall at " + foundWalls[q]);
				foundleft++;
			} else if(foundWalls[q] > 690) {
				log.trace("Found wall at " + foundWalls[q]);
				foundright++;
			}
		}

		// Only a strict majority of left walls checks left first; ties, including no walls at all,
		// check right first.
		if(foundleft > foundright) {

			log.trace("Wall on the left so check left buddy ZMarker first");
			if(checkLeftZMarker()) {
				return 0;
			} else {
				if(checkRightZMarker()) {
					return 1;
				} else {
					return -1;
				}
			}
		} else {
			log.trace("Wall on the right so check right buddy ZMarker first");
			if(checkRightZMarker()) {
				return 1;
			} else {
				if(checkLeftZMarker()) {
					return 0;
				} else {
					return -1;
				}
			}
		}
	}

	/**
	 * Looks for a Z marker left of the current one. On success the stage stays centred on it; on
	 * failure the stage returns to the starting position.
	 */
	private boolean checkLeftZMarker() throws InterruptedException {
		float[] startingPosition = servoCommunicator.getPos();

		// The first probe is 0.37 to the left, followed by a one-second pause before the first
		// frame is grabbed.
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -.37f);
		Thread.sleep(1000);

		for(int i=0; i<3; i++) {
			BufferedImage image = getCamImage();
			imgP.captureImage(image, "Check Left buddy X="
					+ servoCommunicator.getXPos() + ", Y="
					+ servoCommunicator.getYPos() + ", Z="
					+ servoCommunicator.getZPos());
			int[] target = imgP.detectZMarker(image);
			// A two-element result is the reference marker and is rejected; only a longer result
			// counts as a Z marker.
			if (target != null && target.length != 2) {
				servoCommunicator.moveXYRelativeCameraSpace(target[0],
						target[1]);
				imgP.captureImage(image, "Check Left buddy found X="
						+ servoCommunicator.getXPos() + ", Y="
						+ servoCommunicator.getYPos() + ", Z="
						+ servoCommunicator.getZPos());
				return true;
			}

			// After each miss the stage steps another 0.08 left, so the frames are taken at -0.37,
			// -0.45 and -0.53 from the start.
			if(i != 3) {
				servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -.08f);
			}
		}

		// Returning to the start after a miss lets findBuddy search the other side from the
		// original position.
		servoCommunicator.moveAllAbsolute(startingPosition[0],
				startingPosition[1],
				startingPosition[2]);
		imgP.captureImage(getCamImage(), "Check Left buddy fail X="
				+ servoCommunicator.getXPos() + ", Y="
				+ servoCommunicator.getYPos() + ", Z="
				+ servoCommunicator.getZPos());
		return false;
	}

	/**
	 * Mirror of checkLeftZMarker that probes at +0.37, +0.45 and +0.53 along X.
	 */
	private boolean checkRightZMarker() throws InterruptedException {
		float[] startingPosition = servoCommunicator.getPos();

		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), .37f);
		Thread.sleep(1000);

		for(int i=0; i<3; i++) {
			BufferedImage image = getCamImage();
			imgP.captureImage(image, "Check Right buddy X="
					+ servoCommunicator.getXPos() + ", Y="
					+ servoCommunicator.getYPos() + ", Z="
					+ servoCommunicator.getZPos());
			int[] target = imgP.detectZMarker(image);
			if (target != null && target.length != 2) {
				servoCommunicator.moveXYRelativeCameraSpace(target[0],
						target[1]);
				imgP.captureImage(image, "Check Left buddy found X="
						+ servoCommunicator.getXPos() + ", Y="
						+ servoCommunicator.getYPos() + ", Z="
						+ servoCommunicator.getZPos());
				return true;
			}

			if(i != 3) {
				servoCommunicator.moveRelative(servoCommunicator.getXAxis(), .08f);
			}
		}

		servoCommunicator.moveAllAbsolute(startingPosition[0],
				startingPosition[1],
				startingPosition[2]);
		imgP.captureImage(getCamImage(), "Check Left buddy fail X="
				+ servoCommunicator.getXPos() + ", Y="
				+ servoCommunicator.getYPos() + ", Z="
				+ servoCommunicator.getZPos());
		return false;
	}

	/**
	 * Move around the middle of the z-marker to find the best focus
	 *
	 */
	private boolean focusOnZMarker() throws InterruptedException {
		// Returns false as soon as a sweep scores zero everywhere; otherwise it ends centred on
		// the marker at the best focus found, after three stages of progressively finer steps.
		log.trace("Beginning focus on Z Marker.");

		//TODO: Find the best values for number of iterations and distances between iterations
		int[] stageTimes = {11, 11, 11};
		// Z step per sample for each stage; with 11 samples, stage 0 covers plus or minus 0.175
		// around the centre and stage 2 covers plus or minus 0.005.
		float[] offset = {.035f, .005f, .001f};
		HashMap<Integer, Double> top = new HashMap<>();
		HashMap<Integer, Double> bot = new HashMap<>();
		// All three stages use 11 samples, so arrays sized from stage 0 fit every stage.
		int[] score = new int[stageTimes[0]];
		float[] xPos = new float[stageTimes[0]], yPos = new float[stageTimes[0]], zPos = new float[stageTimes[0]];
		int best = 0;

		int stage = 0;
		// Carries the best X, Y and Z from sweep to sweep and stage to stage; a repeated sweep is
		// centred on it.
		float[] bestPosition = servoCommunicator.getPos();

		// Images are scored in parallel while the stage keeps moving; the processor is stored in
		// the field so run() can stop its threads if an exception escapes.
		mBatchProcessor = new BatchProcessor<>(appData.getNumThreads());

		BatchProcessor.TaskFunction function = new BatchProcessor.TaskFunction() {
			@Override
			public Object execute(ImageProcessor imgP, BufferedImage image) {
				int[] point = imgP.detectZMarker(image);
				double result[] = {0.0f, 0.0f};
				// A frame with no Z marker or only a two-element reference result scores 0 for
				// both the top and bottom sharpness, which leaves it out of the ranking below.
				if (point != null && point.length > 2) {
					result = imgP.calcSharpnessOfZMarker(image,
							point);
				}
				return result;
			}
		};

		// Stages 0, 1 and 2 run in order; each may repeat its sweep several times before the next
		// stage starts.
		while (stage <= 2) {
			log.trace("Starting stage " + stage + "/2 of focus on ZMarker");

			do { // Focus offset
				// start position
				servoCommunicator.moveAllAbsolute(bestPosition[0],
						bestPosition[1],
						bestPosition[2]);
				// Re-centres X and Y on the marker before each sweep, so only Z and its X
				// compensation change between samples.
				int[] zmark = imgP.detectZMarker(getCamImage());
				if (zmark != null) {
					servoCommunicator.moveXYRelativeCameraSpace(zmark[0],
							zmark[1]);
				}
				bestPosition[0] = servoCommunicator.getXPos();
				bestPosition[1] = servoCommunicator.getYPos();

				float[][] graphData = new float[3][stageTimes[stage]];
				float[][] targets = new float[stageTimes[stage]][2];
				float yTarget = bestPosition[1];
				for (int i = 0; i < targets.length; i++) {
					// Sample i sits (i - 5) steps from the centre; X moves with Z by
					// ZSERVO_TO_XSERVO_RATIO so the marker stays in view. Example: stage 1, i = 0
					// gives a Z offset of -0.025.
					targets[i][1] = bestPosition[2] + (i - (targets.length / 2)) * offset[stage]; // z movement
					targets[i][0] = bestPosition[0] + (i - (targets.length / 2)) * offset[stage] * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO; // x movement
				}

				// Moves to the first sample, then overshoots by +0.02 X and -0.02 Z and comes back
				// 0.01, before the sweep moves to each sample in turn.
				servoCommunicator.moveAllAbsolute(targets[0][0], yTarget,
						targets[0][1]);
				servoCommunicator.moveAllRelative(.02f, 0, -.02f);
				servoCommunicator.moveAllRelative(-.01f, 0, .01f);

				mBatchProcessor.newBatch(stageTimes[stage], function);
				String stageDebugOutput = "Stage = " + stage + ", ";

				for (int i = 0; i < stageTimes[stage]; i++) {
					servoCommunicator.moveAllAbsolute(targets[i][0], yTarget, targets[i][1]);
					mBatchProcessor.addImage(getCamImage(), i);
				}

				// Results are taken in the order the images were added, so result i belongs to
				// target i.
				List<double[]> results = (List<double[]>) mBatchProcessor.getResults();

				for (int i = 0; i < results.size(); i++) {
					double result[] = results.get(i);

					top.put(i, result[0]);
					bot.put(i, result[1]);
					graphData[0][i] = (float) result[0];
					graphData[1][i] = (float) result[1];

					xPos[i] = targets[i][0];
					yPos[i] = yTarget;
					zPos[i] = targets[i][1];

					if (result[0] == 0.0)
						stageDebugOutput += "/";
					else
						stageDebugOutput += "#";
				}

				// debugging info
				log.trace(stageDebugOutput);
				double[] temp_top = new double[stageTimes[stage]];
				double[] temp_bot = new double[stageTimes[stage]];

				for (int i = 0; i < stageTimes[stage]; i++) {
					temp_top[i] = top.get(i);
					temp_bot[i] = bot.get(i);
				}

				// Sorted copies give each sharpness value's rank from 0 (lowest) to 10 (highest).
				Arrays.sort(temp_top);
				Arrays.sort(temp_bot);

				// score each position by its rank in the sorted top and bottom sharpness values
				for (int i = 0; i < stageTimes[stage]; i++) {
					for (int j = 0; j < stageTimes[stage]; j++) {
						// Each sample gains its rank in both lists, so the sharpest on both scores
						// 20. Values within DOUBLE_CLOSE_ENOUGH of zero add nothing, and close
						// duplicates add every rank they match.
						if (compareDoubles(top.get(i), temp_top[j], DOUBLE_CLOSE_ENOUGH) && !compareDoubles(temp_top[j], 0.0f, DOUBLE_CLOSE_ENOUGH)) {
							score[i] += j;
						}
						if (compareDoubles(bot.get(i), temp_bot[j], DOUBLE_CLOSE_ENOUGH) && !compareDoubles(temp_bot[j], 0.0f, DOUBLE_CLOSE_ENOUGH)) {
							score[i] += j;
						}
					}
				}

				for (int i = 0; i < stageTimes[stage]; i++) {
					// best is not reset between sweeps, and only a strictly higher score replaces
					// it, so on a tie the earlier index wins.
					if (score[i] > score[best]) {
						best = i;
					}
				}

				// graphData[2] is the peak of one of the stages
				float valueOffset = (float) Math.min(temp_top[0], temp_bot[0]);
				// Both curves are shifted down by the smaller of the two minima; the peak series
				// is zero except at best, where it holds the highest top value after that shift.
				graphData[2] = new float[stageTimes[stage]];
				for (int j = 0; j < graphData[0].length; j++) {
					graphData[0][j] -= valueOffset;
					graphData[1][j] -= valueOffset;
				}
				graphData[2][best] = (float) (temp_top[temp_top.length - 1] - valueOffset);

				appData.setDataset_score(graphData, new String[] { "Top",
						"Bot", "Stage " + stage + " Peak" });

				// A zero best score means no sample ranked at all, so the processor threads are
				// stopped before returning false.
				if (score[best] == 0) {
					log.trace("The best score was 0, failure");
					mBatchProcessor.stopThreads();
					return false;
				}

				log.trace("The best position was "+(best + 1) +"/"+stageTimes[stage]);
				// The next sweep, or the next stage, is centred on the winning sample's
				// coordinates.
				bestPosition[0] = xPos[best];
				bestPosition[1] = yPos[best];
				bestPosition[2] = zPos[best];
				imgP.captureImage(getCamImage(),
						"Focus ZMarker best X=" + servoCommunicator.getXPos()
								+ ", Y=" + servoCommunicator.getYPos()
								+ ", Z=" + servoCommunicator.getZPos());
				log.trace("Moved to position "+(best + 1) +":" + zPos[best]+"=" + servoCommunicator.getPos()[0]+","+ servoCommunicator.getPos()[1]+","+ servoCommunicator.getPos()[2]);

				// Scores are rebuilt from zero for each sweep, since the ranking above only adds.
				score = new int[stageTimes[0]];
			} while ((best == stageTimes[stage] - 1)
					|| (best == stageTimes[stage] - 2) || ((best) == 0)
					|| (best) == 1);

			// Reached once best is an interior sample (indices 2 to 8); a best in the outer two on
			// either side re-runs the same stage around the new centre.
			stage++;
			imgP.captureImage(getCamImage(),
					"Focus ZMarker best final X=" + servoCommunicator.getXPos()
							+ ", Y=" + servoCommunicator.getYPos() + ", Z="
							+ servoCommunicator.getZPos());
		}

		// Get rid of any backlash
		servoCommunicator.moveAllAbsolute(bestPosition[0]+.02f, bestPosition[1], bestPosition[2]-.02f);
		// The last move approaches the best position from the same side as the sweeps' pre-move,
		// stepping 0.02 then 0.01 away before arriving.
		servoCommunicator.moveAllAbsolute(bestPosition[0]+.01f, bestPosition[1], bestPosition[2]-.01f);
		servoCommunicator.moveAllAbsolute(bestPosition[0], bestPosition[1], bestPosition[2]);

		// A final X and Y re-centre, so the caller's position reads put the marker in the middle
		// of the view.
		int[] zmark = imgP.detectZMarker(getCamImage());
		if (zmark != null) {
			servoCommunicator.moveXYRelativeCameraSpace(zmark[0], zmark[1]);
		}
		mBatchProcessor.stopThreads();
		return true;
	}

	/**
	 * Finds a channel wall, then its partner about 0.2 away along X, then scans between them with
	 * the given detection. It returns UNKNOWN when detection succeeds, FAILURE when the walls were
	 * found but the scan did not, and NOTFOUND otherwise. With leftSideOnly set, detection is not
	 * tried at the second wall.
	 */
	private ZMarkerStatus channelWallSearch(boolean leftSideOnly, DetectionType detection)
			throws InterruptedException {
		imgP.captureImage(getCamImage(),
				"Search -1 X=" + servoCommunicator.getXPos() + ", Y="
						+ servoCommunicator.getYPos() + ", Z="
						+ servoCommunicator.getZPos());

		String infoString = "Detecting wall from position "
				+ servoCommunicator.getXPos() + ","
				+ servoCommunicator.getYPos() + ","
				+ servoCommunicator.getZPos();

		BufferedImage image = getCamImage();
		// Only the initial wall detection is checked here; a null or empty result goes straight to
		// NOTFOUND.
		int[] wallDetect = imgP.detectChannelWall(image);
		if (wallDetect != null && wallDetect.length > 0) {
			// this is just debugging to let us see the wallDetect dimensions
			// and positions
			infoString = "";
			int useWall = -1;
			for (int q = 0; q < wallDetect.length; q++) {
				boolean broken = imgP.isChannelWallBroken(image, wallDetect[q]);
				infoString += wallDetect[q];
				if (broken) {
					infoString += "#";
				} else {
					// Broken walls are skipped, so useWall ends up as the last unbroken wall in
					// the detector's order, or -1 when all are broken.
					useWall = wallDetect[q];
				}
				infoString += ", ";
			}
			log.trace("Detected Channel Wall, moving to " + useWall
					+ "; walls = " + infoString);
			// use the last wall that isn't broken

			if (useWall != -1) {
				// move to wall so we can inspect it for fragmentation or a
				// chip!
				servoCommunicator.moveXYRelativeCameraSpace(useWall,
						image.getHeight() / 2);
				// After moving onto the wall it is detected again, because the first position was
				// measured from a different view.
				image = getCamImage();
				wallDetect = imgP.detectChannelWall(image);
				if (wallDetect != null && wallDetect.length > 0) {
					infoString = "";
					for (int q = 0; q < wallDetect.length; q++) {

						infoString += wallDetect[q] + ", ";
					}
					log.trace(new StringBuilder()
							.append("Detected Channel Wall after moving to it; wall = ")
							.append(infoString).toString());

					// assume +/- 200 px around the center is a good channel wall
					int channelWallWidth = 200;
					// The wall must lie within 200 pixels of column 640 and not be broken in a
					// fresh frame to be accepted.
					int centerWall = isWallInCenter(wallDetect, channelWallWidth);
					if (centerWall != -1) {

						// Converts the wall's pixel column to a stage X by scaling its offset from
						// the image centre by CAMERA_IMAGE_WIDTH. Example: in a 1280-wide image a
						// wall at column 960 sits a quarter of CAMERA_IMAGE_WIDTH right of the
						// current X.
						float channelWallOneX = servoCommunicator.getXPos()
								+ (((((float) centerWall - image.getWidth() / 2) / ((float) image
										.getWidth()))) * (IServoCommunicator.CAMERA_IMAGE_WIDTH));

						float leftWallX = -1;
						float rightWallX = -1;
						log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
						iwic.addAlignmentStatistic("left_or_right_wall", servoCommunicator.getPos());

						log.trace("Looking for left buddy wall");
						servoCommunicator.moveAbsolute(
								servoCommunicator.getXAxis(), channelWallOneX
										- .200f);
						// The detection is tried at each probe position, so a marker spotted while
						// looking for walls ends the search early.
						if (detection.detect()) {
							log.trace("1Found ZMarker! search complete.");
							return ZMarkerStatus.UNKNOWN;
						}

						image = getCamImage();

						wallDetect = imgP.detectChannelWall(image);
						// A wall at the -0.2 probe is taken as the left wall, with the confirmed
						// wall on its right.
						if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
							rightWallX = channelWallOneX;
							leftWallX = servoCommunicator.getXPos();
							log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
							iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
						}


						if (leftWallX == -1 || rightWallX == -1) {
							log.trace("Didnt find left buddy wall, looking for right buddy wall");
							servoCommunicator.moveAbsolute(
									servoCommunicator.getXAxis(),
									(channelWallOneX + .200f) - .010f);
							// The second probe goes to +0.19 rather than +0.2; detection here is
							// skipped when leftSideOnly is set.
							if (!leftSideOnly && detection.detect()) {
								log.trace("2Found ZMarker! search complete.");
								return ZMarkerStatus.UNKNOWN;
							}

							image = getCamImage();

							wallDetect = imgP.detectChannelWall(image);
							// A wall at the +0.19 probe makes the confirmed wall the left one and
							// the current X the right one.
							if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
								rightWallX = servoCommunicator.getXPos();
								leftWallX = channelWallOneX;
								log.trace("Found left buddy wall at X = " + leftWallX);
								iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
							}
						}

						if (leftWallX == -1 || rightWallX == -1) {// One more
							// time in the Z and Y Directions.
							float Z_JUMP = .15f;
							float startingX, startingZ, startingY;
							float yOffset, zOffset;
							float deltaX, deltaY, deltaZ;
							int xLocation = 0;
							int direction;
							// Wider search when neither probe found the partner. Pass 0 stays
							// where the +0.19 probe left the stage, and pass 1 moves to -0.21 from
							// the confirmed wall. Every loop stops as soon as leftWallX is set.
							while (xLocation <= 1 && leftWallX == -1) {
								if (xLocation == 1) {
									log.trace("Thorough search for left buddy wall");

									servoCommunicator.moveAbsolute(
											servoCommunicator.getXAxis(),
											(channelWallOneX - .200f) - .010f);
								} else {
									log.trace("Thorough search for right buddy wall");
								}
								startingX = servoCommunicator.getXPos();
								startingZ = servoCommunicator.getZPos();
								startingY = servoCommunicator.getYPos();

								// Tries Y offsets of 0 and -0.4 and, for each one, Z offsets of
								// ±0.15, ±0.30 and ±0.45 with matching X compensation, up to 12
								// positions per pass.
								for (yOffset = 0; yOffset < 2
										&& leftWallX == -1; yOffset += 1) {
									if (yOffset == 1) {
										deltaY = -.400f;
									} else {
										deltaY = 0;
									}

									for (zOffset = 1; zOffset <= 3
											&& leftWallX == -1; zOffset += 1) {
										for (direction = -1; direction <= 1
												&& leftWallX == -1; direction += 2) {
											deltaZ = direction * zOffset * Z_JUMP;
											deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;

											servoCommunicator
													.moveAllAbsolute(
															startingX
																	+ deltaX,
															startingY
																	+ deltaY,
															startingZ
																	+ deltaZ);

											image = getCamImage();
											wallDetect = imgP
													.detectChannelWall(image);
											if (isWallInCenter(wallDetect,
													channelWallWidth) != -1) {
												// A wall found in this search sets both walls from
												// the current X with a fixed 0.2 spacing, rather
												// than from the confirmed wall.
												if (xLocation == 1) {
													leftWallX = servoCommunicator
															.getXPos();
													rightWallX = leftWallX
															+ .200f;
													log.trace("Found left buddy wall at X = " + leftWallX);
													iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
												} else {
													rightWallX = servoCommunicator
															.getXPos();
													leftWallX = rightWallX
															- .200f;
													log.trace("Found right buddy wall at X = " + leftWallX);
													iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
												}

											}
										}
									}
								}

								// A pass that found nothing returns to that pass's start before
								// the next pass or the exit.
								if (leftWallX == -1) {// Didnt find it, reset
									// position.
									servoCommunicator.moveAllAbsolute(
											startingX, startingY, startingZ);
								}

								xLocation++;
							}
						}

						// Both walls known: the queue is built from the running-average Y values,
						// the two wall X values and the current Z.
						if (leftWallX != -1 && rightWallX != -1) {
							log.trace("Beginning Search for ZMarker");
							ZSearchQueue targetPositionsB = createZSearchTargets(leftSideOnly,
									appData.getRunningAvgLeftZ()[1],
									appData.getRunningAvgRightZ()[1],
									 leftWallX, rightWallX, servoCommunicator.getZPos());
							while (!targetPositionsB.isEmpty()) {
								ZSearchQueue.ZSearchTarget targetB = targetPositionsB.remove();
								servoCommunicator.moveAllAbsolute(targetB.x(), targetB.y(), targetB.z());
								if (detection.detect()) {
									log.trace("3Found Z Marker! search complete.");
									return ZMarkerStatus.UNKNOWN;
								}
								// After each miss the target's image sharpness is handed back to
								// it through updateZSharpnessScore.
								double sharpnessValue = imgP.calcSharpnessOfImage(
										getCamImage(), 15);
								targetB.updateZSharpnessScore(sharpnessValue);

							}
							log.trace("Was unable to find ZMarker.");
							// Walls were found but no queued position showed a marker; the caller
							// turns this into an abort.
							return ZMarkerStatus.FAILURE;
						} else {
							log.trace("Failed to detect buddy channel Wall.");
							return ZMarkerStatus.NOTFOUND;
						}

					} else {
						log.trace("Failed to detect Channel Wall in center of screen.");
					}
				} else {
					log.trace("Failed to detect Channel Wall after moving to it.");
				}
			}
		}
		// Reached when no unbroken wall was found, the wall vanished after the move, or none sat
		// near the centre.
		return ZMarkerStatus.NOTFOUND;
	}

	/**
	 * Adds the mean of the left and right running-average Z values as the queue's last argument,
	 * so both running averages must be available.
	 */
	public ZSearchQueue createZSearchTargets(boolean leftSideOnly, float leftZAverageY, float rightZAverageY, float leftWallX,
			float rightWallX, float wallZ) {
		return new ZSearchQueue(leftSideOnly, leftZAverageY, rightZAverageY, leftWallX,
				rightWallX, wallZ, (appData.getRunningAvgLeftZ()[2] + appData.getRunningAvgRightZ()[2])/2f);
	}

	/**
	 * Returns the first wall strictly within wallWidth pixels of column 640 that is not broken, or
	 * -1 for null input or no match. Each candidate is checked against a newly grabbed frame, not
	 * the frame the positions came from.
	 */
	private int isWallInCenter(int[] wallPositions, int wallWidth)
			throws InterruptedException {
		if (wallPositions != null) {
			for (int w = 0; w < wallPositions.length; w++) {
				if (wallPositions[w] > (640 - wallWidth)
						&& wallPositions[w] < (640 + wallWidth)) {
					if (!imgP.isChannelWallBroken(getCamImage(),
							wallPositions[w])) {
						return wallPositions[w];
					}
				}
			}
		}

		return -1;
	}

	private List<float[]> createGlobalSearchTargets() {
		List<float[]> targetPositions = new LinkedList<float[]>();
		List<float[]> farTargets = new LinkedList<float[]>();
		// Start with the current position
		float[] target = new float[3];
		// The current position always comes first, so the list is never empty and the first search
		// needs no move.
		target[0] = servoCommunicator.getXPos();
		target[1] = servoCommunicator.getYPos();
		target[2] = servoCommunicator.getZPos();
		targetPositions.add(target);

		// Earlier left and right Z positions are added only when their X and Z both exceed 0.1.
		target = appData.getLeftZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) { // if the left and right are not all zero
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}
		target = appData.getRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) { // if the left and right are not all zero
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}
		// The running-average left Z becomes the centre of the grid below, and the right average
		// takes its place only when the left one is absent; otherwise the right average is added
		// as a single target.
		float[] leftavg, useAverage = null;
		leftavg = appData.getRunningAvgLeftZ();
		if (leftavg != null && leftavg[0] > .1f && leftavg[2] > .1f
				&& leftavg[2] > .1f) {
			useAverage = leftavg;
			log.trace("Added running avg left Z to search targets");
		}

		target = appData.getRunningAvgRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			if(useAverage == null)
				useAverage = target;
			else
				targetPositions.add(target);
			log.trace("Added running avg right Z to search targets");
		}

		int xdirection = -1;
		int zdirection = -1;
		int xjumps = 0;
		int zjumps = 0;
		final float X_JUMPS = .3f;
		final float Z_JUMPS = .1f;

		int z = 0;
		float zValue;

		// Ten Z rows at offsets 0, +0.1, -0.1, +0.2, -0.2 and so on up to +0.5 from the average Z.
		// Rows outside the range between 0 and the Z limit (both ends excluded) are skipped.
		// Without a usable average no grid is added.
		while (useAverage != null && z < 10) {
			zValue = useAverage[2] + Z_JUMPS * zdirection * zjumps;
			if (zValue > 0.0f
					&& zValue < appData.getZLimit()) {
				xjumps = 0;
				xdirection = -1;
				// Each row has five X positions at offsets 0, +0.3, -0.3, +0.6 and -0.6, so the
				// grid adds at most 50 targets.
				for (int x = 0; x < 5; x++) {
					target = new float[3];
					target[0] = useAverage[0] + X_JUMPS * xdirection * xjumps;
					target[1] = useAverage[1];
					target[2] = zValue;
					targetPositions.add(target);
					xdirection *= -1;
					if (xdirection == 1) {
						xjumps++;
					}
				}
			}
			zdirection *= -1;
			if (zdirection == 1) {
				zjumps++;
			}
			z++;
		}
		for (int i = 0; i < farTargets.size(); i++) {
			targetPositions.add(farTargets.get(i));
		}

		// The order is current position, previous Z markers, the spare running average, then the
		// grid rows; the first four entries matter most, because startAutoAlignmentGold visits
		// them twice.
		return targetPositions;
	}


	/**
	 * Runs the search, stores the result for run(), and reports success or failure to the
	 * communicator before returning.
	 */
	@Override
	public void autoAlign() throws InterruptedException {
		boolean success = startAutoAlignmentGold();
		alignSucceeded = success;
		ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
	}

	@Override
	public void manuallyAlign() {
	}

}
