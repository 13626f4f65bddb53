package controller.chipAlignment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Focus alignment by scanning a diagonal path and scoring camera images on worker threads, plus
 * repeatability tests that plot their results to PNG files.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor
{
	
	private static final Logger log = LogManager.getLogger();
	
    /**
     * Filled by the scanning thread with (image, target index) pairs and drained by the worker
     * threads; cleared between the coarse and fine scans.
     */
    private volatile LinkedBlockingQueue<Pair<BufferedImage, Integer>> pdmsProcessingInputQueue;
    /**
     * Holds (target index, score) pairs in completion order.
     */
    private volatile LinkedBlockingQueue<Pair<Integer, Float>> pdmsProcessingOutputQueue;
    /**
     * Tells workers that no more images will arrive; it is volatile so the change is visible to
     * them.
     */
    private volatile boolean pdmsImageCollectionFinished;
	
	/**
	 * The coarse scan scores every 10th target by image standard deviation and takes the smoothed
	 * minimum between the first and last local maxima. The fine scan then scores by triangle
	 * sharpness, and the servos move to the sharpest index.
	 */
	public void alignTriangleMarker2(int numThreads) throws InterruptedException {
	    initPdmsProcessingQueues();
	    
	    
		log.debug("Starting coarse scan");
		
		final int COARSE_NUM_STEPS = 401;
		float[][] targets = new float[COARSE_NUM_STEPS][3];
		
		float[] start = servoCommunicator.getPos();
		
		for(int i=0; i<targets.length; i++) {
			targets[i][1]=start[1];
			// Z spans start[2]-0.2 to start[2]+0.2 in 0.001 steps. For example, i=0 gives -0.2 and
			// i=200 gives start[2].
			targets[i][2] = start[2] + (i-targets.length/2)*0.001f;
			// X moves half as far as Z, in the opposite direction; for example, i=0 gives
			// start[0]+0.1. targets[i][0] is still 0 when read here.
			targets[i][0] = start[0] + targets[i][0] + (targets[i][2]-start[2])*-0.5f;
		}
		
		float maxFocus = -1;
		int maxIndex = 0;
		
		pdmsImageCollectionFinished = false;
		
        Thread[] threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                long lastNonNull = System.currentTimeMillis();
                while (!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if (inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        BufferedImage debugImage = copyImage(imageToProcess);
                        float stddev = imgP.computeImageStandardDeviation(imageToProcess, debugImage);
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), stddev));
                        lastNonNull = System.currentTimeMillis();
                    }
                    else {
                        if ((lastNonNull - System.currentTimeMillis()) > 5000) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }
        
        // The coarse scan images every 10th target, i = 0, 10, ..., 400, which is 41 images.
        for(int i=0; i<targets.length; i+=10) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage();
            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}
        
        // Set only after the last image is queued; workers drain the queue and exit once this is
        // true and the queue is empty, and join() below waits for that.
        pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        // Workers finish in any order, so the output queue is not in index order; each Pair
        // carries its target index so the score lands in the right slot.
        int numOutput = pdmsProcessingOutputQueue.size();
        log.debug("Discovered " + numOutput + " outputs");
        float[] outputs = new float[targets.length];
        for (Pair entry : pdmsProcessingOutputQueue) {
            outputs[(int) entry.getKey()] = (float) entry.getValue();
        }
        float[] compactOutputs = new float[numOutput];
        int[] compactIndices = new int[numOutput];
        int compactCount=0;
        for(int i=0; i<outputs.length; i++) {
            // A zero entry counts as unsampled, so a sample whose score is exactly 0 is dropped
            // too. compactCount ends at most numOutput, and any unused tail entries stay 0.
            if(outputs[i]==0) continue;
            compactIndices[compactCount]=i;
            compactOutputs[compactCount++]=outputs[i];
        }

        String s = "";
        for(int i=0; i<compactOutputs.length; i++) {
            s+=compactOutputs[i]+",";
        }

        float[] maxes = imgP.nonMaximaSuppression(compactOutputs);

        int firstMax=-1, lastMax=-1;
        for(int i=0; i<maxes.length; i++) {
            if(maxes[i] != 0) {
                if(firstMax == -1) firstMax = compactIndices[i];
                lastMax = compactIndices[i];
            }
        }

        outputs = imgP.smoothBox(outputs, 20);

        // Smoothed minimum between the first and last local maximum
        int minimum = firstMax;
        for(int i=firstMax; i<= lastMax; i++) {
            // Using <= moves ties to the later index.
            if(outputs[i] <= outputs[minimum]) minimum=i;
        }
        // The fine window is placed relative to minimum-30. For example, minimum 150 gives
        // maxIndex 120, and the fine scan covers 101..130.
        maxIndex=minimum-30;

        log.debug("min="+minimum);

		log.debug("Finished coarse scan");
		
		log.debug("Starting fine scan");

        // Empty both queues so fine results are not mixed with coarse ones.
        pdmsProcessingInputQueue.clear();
        pdmsProcessingOutputQueue.clear();
		
		// Reset before the new workers start; a worker that saw true with an empty queue would
		// skip its loop and exit at once.
		pdmsImageCollectionFinished = false;
		
        threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                // Each fine-scan worker creates its own ImageProcessor rather than using imgP.
                ImageProcessor imgProcessor = new ImageProcessor();
                long lastNonNull = System.currentTimeMillis();
                while (!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if (inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        Point triangle = imgProcessor.detectTriangleDiagonal(imageToProcess);
                        float focusValue=0;
                        // When no triangle is found the score stays 0, but the index is still
                        // reported.
                        if(triangle != null) {
                            focusValue = imgProcessor.computeSharpnessTriangle(imageToProcess, triangle, null);
                        }
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), focusValue));
                        lastNonNull = System.currentTimeMillis();
                    }
                    else {
                        if ((lastNonNull - System.currentTimeMillis()) > 5000) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }

		// The window runs from maxIndex-19 to maxIndex+10, clamped to 0..400.
		for(int i=(int)Math.max(maxIndex-19,0); i<=maxIndex+10 && i<targets.length; i++) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage();
            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}
		
		pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        // maxFocus starts at -1, so any result, even 0, sets maxIndex. The highest score wins, and
        // ties keep whichever entry is read first.
        for (Pair entry : pdmsProcessingOutputQueue) {
            if ((float) entry.getValue() > maxFocus) {
                maxFocus = (float) entry.getValue();
                maxIndex = (int) entry.getKey();
            }
        }
		
		log.debug("Finished fine scan");

		servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
		
		log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
	}
	
	/**
	 * Both scans score images by small-triangle sharpness. The fine scan refines around the coarse
	 * best and keeps it unless a fine sample is sharper.
	 */
	public void alignTriangleMarker3(int numThreads) throws InterruptedException {
        initPdmsProcessingQueues();


	    log.debug("Starting coarse scan");
		
		final int COARSE_NUM_STEPS = 401;
		float[][] targets = new float[COARSE_NUM_STEPS][3];
		
		float[] start = servoCommunicator.getPos();
		
		for(int i=0; i<targets.length; i++) {
			targets[i][1]=start[1];
			targets[i][2] = start[2] + (i-targets.length/2)*0.001f;
			targets[i][0] = start[0] + targets[i][0] + (targets[i][2]-start[2])*-0.5f;
		}
		
		float maxFocus = -1;
		int maxIndex = 0;
		
		pdmsImageCollectionFinished = false;
		
        Thread[] threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                ImageProcessor imgProcessor = new ImageProcessor();
                long lastNonNull = System.currentTimeMillis();
                while(!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if(inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        BufferedImage debugImage = copyImage(imageToProcess);
                        Point triangle = imgProcessor.findTriangleTipSmall(imageToProcess, debugImage);
                        float focusValue=0;
                        if(triangle != null) {
                            focusValue = imgProcessor.computeSharpnessTriangleSmall(imageToProcess, triangle, debugImage);
                        }
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), focusValue));
                        lastNonNull = System.currentTimeMillis();
                    }
                    else {
                        if((lastNonNull - System.currentTimeMillis()) > 5000) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }
		
		// The loop stops before 400, so this is 40 images: i = 0, 10, ..., 390.
		for(int i=0; i<COARSE_NUM_STEPS-1; i+=10) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage(false);

            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}

		pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        for (Pair entry : pdmsProcessingOutputQueue) {
            if ((float) entry.getValue() > maxFocus) {
                maxFocus = (float) entry.getValue();
                maxIndex = (int) entry.getKey();
            }
        }
		
		log.debug("Finished coarse scan");

		log.debug("Starting fine scan");
        pdmsProcessingInputQueue.clear();
        pdmsProcessingOutputQueue.clear();
		// Reset before the new workers start; a worker that saw true with an empty queue would
		// skip its loop and exit at once.
		pdmsImageCollectionFinished = false;
		
        threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                ImageProcessor imgProcessor = new ImageProcessor();
                long lastNonNull = System.currentTimeMillis();
                while (!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if (inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        BufferedImage debugImage = copyImage(imageToProcess);
                        Point triangle = imgProcessor.findTriangleTipSmall(imageToProcess, debugImage);
                        float focusValue = 0;
                        if (triangle != null) {
                            focusValue = imgProcessor.computeSharpnessTriangleSmall(imageToProcess, triangle, debugImage);
                        }
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), focusValue));
                        lastNonNull = System.currentTimeMillis();
                    } else {
                        if ((lastNonNull - System.currentTimeMillis()) > 5000) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }
		 // The window runs from maxIndex-11 to maxIndex+10, clamped to 0..400, so the coarse best
		 // index is measured again.
		 for(int i=(int)Math.max(maxIndex-11,0); i<=maxIndex+10&& i<targets.length; i++) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage(false);
            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}

        pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        for (Pair entry : pdmsProcessingOutputQueue) {
            // maxFocus still holds the coarse best here, so a fine sample replaces maxIndex only
            // when it is strictly sharper than the coarse winner; ties keep the coarse index.
            if ((float) entry.getValue() > maxFocus) {
                maxFocus = (float) entry.getValue();
                maxIndex = (int) entry.getKey();
            }
        }

		log.debug("Finished fine scan");

		servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);

		log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
	}	
	
	/**
	 * Repeats an XY centring run over 15 diagonal targets and plots each iteration's XYMARKER[0]
	 * as a line in a PNG file.
	 */
	public void doXYConsistencyTest() throws InterruptedException {
		int iterations = AlignmentUtil.askInteger("How many iterations?", 2);

		startAutoAlignmentGold();

		float[] leftXYPosition = appData.getLeftXY();
	
		int width = 15;
	
		float[][] targets = new float[width][2];
		float[][] results = new float[iterations][targets.length];
	
		for(int i=0; i<width; i++) {
			// There are 15 targets, with offsets (i-7)*0.001 running from -0.007 to +0.007 on the
			// third axis; X moves half as far the other way.
			targets[i][1] = leftXYPosition[2] + (i-width/2)*0.001f;
			targets[i][0] = leftXYPosition[0] + (i-width/2)*0.001f*-.5f;
		}
	
		for(int iteration=0; iteration<iterations; iteration++) {
	
			log.debug("Starting xy consistency iteration " + (iteration+1) + "/" + results.length);
	
			// Every iteration starts from the same pre-position, a net +0.015/-0.015 from
			// targets[0], so repeated runs begin from identical conditions.
			servoCommunicator.moveAllAbsolute(targets[0][0]+.03f, leftXYPosition[1], targets[0][1]-.03f);
			servoCommunicator.moveAllRelative(-0.015f, 0, 0.015f);

			for(int i=0; i<targets.length; i++) {
				servoCommunicator.moveAllAbsolute(targets[i][0],  leftXYPosition[1], targets[i][1]);
				detectAndCenterOnXYMarkerNew(true);
				results[iteration][i] = XYMARKER[0];
			}
		}

		String[] labels = new String[iterations];
		for(int i=0; i<iterations; i++) labels[i] = i+"";

	
		// Plot results to file
	
		float max=0;
		float min=Integer.MAX_VALUE;

		for(int iteration=0; iteration<results.length; iteration++) {
			for(int i=0; i<results[iteration].length; i++) {
				max = Math.max(max, results[iteration][i]);
				min = Math.min(min, results[iteration][i]);
			}
		}
		BufferedImage debugImage = new BufferedImage(800,600, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = debugImage.getGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, debugImage.getWidth(), debugImage.getHeight());

		// 800/15 - 1 gives 52 pixels per sample.
		final int dataWidth = debugImage.getWidth()/results[0].length-1;

		// Draw vertical grid lines
		for(int i=1; i<results[0].length; i++) {
			g.setColor(new Color(30, 30, 30));
			g.drawLine(i*dataWidth, 0, i*dataWidth, debugImage.getHeight());
		}

		// Data occupies y 75..525 of the 600-pixel image; larger values are drawn lower because y
		// grows downward.
		final int Y_OFFSET = debugImage.getHeight()*1/8;
		final int HEIGHT = debugImage.getHeight()*6/8;

		// Draw y axis
		g.setFont(new Font("Times", Font.PLAIN, 10));
		// One grid line and label is drawn for every 0.001 between min and max.
		for(float i=min; i<=max; i+=0.001f) {
			g.setColor(new Color(30, 30, 30));
			int y2 = (int) (Y_OFFSET + HEIGHT*(i-min)/(max-min));
			g.drawLine(0, y2, debugImage.getWidth(), y2);
			g.setColor(Color.white);
			g.drawString(i+"", 1, y2);
		}

		// Draw data
		for(int iteration=0; iteration<results.length; iteration++) {

			for(int i=1; i<results[iteration].length; i++) {
	
				int y1 = (int) (Y_OFFSET + HEIGHT*(results[iteration][i-1]-min)/(max-min));
				int y2 = (int) (Y_OFFSET + HEIGHT*(results[iteration][i]-min)/(max-min));
	
				g.setColor(new Color(255,0,0,200));
				g.drawLine((i-1)*dataWidth, y1, i*dataWidth, y2);
			}
		}
	
		g.dispose();
	
		try {
			// The numeric suffix changes every 100 s and repeats after 1000 steps, about 27.8 h.
			// Runs with the same chipLabel inside one 100 s step write to the same file.
			ImageIO.write(debugImage, "png", new File("consistency" + chipLabel+System.currentTimeMillis()/100000%1000+ ".png"));
		} catch (IOException e) {

		}
	}
	
	/**
	 * Repeats a focus sweep over 51 targets, stores the scores in appData and plots each iteration
	 * with its maximum marked.
	 */
	public void doZConsistencyTest() throws InterruptedException {
		
		int iterations = AlignmentUtil.askInteger("How many iterations?", 3);
		
		startAutoAlignmentGold();
	
		float[] leftGoldPosition = appData.getLeftZ();
	
		int width = 51;
	
		float[][] targets = new float[width][2];
		float[][] results = new float[iterations][targets.length];
	
		for(int i=0; i<width; i++) {
			// There are 51 targets, with offsets from -0.025 to +0.025.
			targets[i][1] = leftGoldPosition[2] + (i-width/2)*0.001f;
			targets[i][0] = leftGoldPosition[0] + (i-width/2)*0.001f*-.5f;
		}
	
		mBatchProcessor = new BatchProcessor<>(appData.getNumThreads());
		mBatchProcessor.newBatch(targets.length, new BatchProcessor.TaskFunction() {
			@Override
			public Object execute(ImageProcessor imgP, BufferedImage image) {
				// The score is the mean of the first two values from calcSharpnessOfZMarker. It is
				// 0 when no marker is found or the marker has fewer than three entries.
				int[] zMarker = imgP.detectZMarker(image);
				double sharpness = 0;
				if(zMarker != null && zMarker.length > 2) {
					double [] sharpArray = imgP.calcSharpnessOfZMarker(image, zMarker);
					sharpness = (sharpArray[0] + sharpArray[1])/2.0;

				}
				return (float) sharpness;
			}
		});


		for(int iteration=0; iteration<iterations; iteration++) {
			
			// Same pre-positioning as in the XY test: a net +0.015/-0.015 from targets[0].
			servoCommunicator.moveAllAbsolute(targets[0][0]+.03f, leftGoldPosition[1], targets[0][1]-.03f);
			servoCommunicator.moveAllRelative(-0.015f, 0, 0.015f);

			for(int i=0; i<targets.length; i++) {
				servoCommunicator.moveAllAbsolute(targets[i][0],  leftGoldPosition[1], targets[i][1]);
				BufferedImage img = getCamImage(true);
		    mBatchProcessor.addImage(img, i);
			}
	    float[] iterationResults = AlignmentUtil.arrayFromList((List<Float>) mBatchProcessor.getResults());
			for(int i=0; i<targets.length; i++) {
			  results[iteration][i]=iterationResults[i];
      }
		}

		String[] labels = new String[iterations];
		for(int i=0; i<iterations; i++) labels[i] = i+"";
	
		appData.setDataset_score(results, labels);


		// Plot results to file
	
		float max=0;
		float min=Float.MAX_VALUE;
		
		// Starts at index 0, and strict > keeps the first of equal maxima.
		int[] maxIndexes2 = new int[iterations]; // Index of the maximum score per iteration
			
		for(int iteration=0; iteration<results.length; iteration++) {
			for(int i=0; i<results[iteration].length; i++) {
				if( results[iteration][i] > results[iteration][maxIndexes2[iteration]] ){
					maxIndexes2[iteration] = i;
				}
				max = Math.max(max, results[iteration][i]);
				min = Math.min(min, results[iteration][i]);
			}
		}


		BufferedImage debugImage = new BufferedImage(800,600, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = debugImage.getGraphics();
	

		// 800/51 - 1 gives 14 pixels per sample.
		final int dataWidth = debugImage.getWidth()/results[0].length-1;

		// Draw vertical grid lines
		for(int i=1; i<results[0].length; i++) {
			g.setColor(new Color(30, 30, 30));
			g.drawLine(i*dataWidth, 0, i*dataWidth, debugImage.getHeight());
		}


		// Draw data
		for(int iteration=0; iteration<results.length; iteration++) {

			for(int i=1; i<results[iteration].length; i++) {
	
				int y1 = (int) (debugImage.getHeight()*1/8 + debugImage.getHeight()*6/8*(results[iteration][i-1]-min)/(max-min));
				int y2 = (int) (debugImage.getHeight()*1/8 + debugImage.getHeight()*6/8*(results[iteration][i]-min)/(max-min));
	
				if(i==maxIndexes2[iteration]) {
					// The shade (iteration+1)*200/iterations+55 rises to 255 on the last
					// iteration; for 3 iterations the values are 121, 188 and 255.
					g.setColor(new Color(0, 0, (iteration+1)*200/iterations+55));
					g.drawLine(i*dataWidth, y2, i*dataWidth, debugImage.getHeight());
					g.setFont(new Font("Times", Font.PLAIN, 10));
					g.drawString(iteration+"", i*dataWidth+2, iteration*10);
				}
	
				g.setColor(new Color((iteration+1)*200/iterations+55,0,0));
				g.drawLine((i-1)*dataWidth, y1, i*dataWidth, y2);
			}
		}
	
		g.dispose();
	
		try {
			ImageIO.write(debugImage, "png", new File("consistency" + chipLabel+System.currentTimeMillis()/100000%1000+ ".png"));
		} catch (IOException e) {

		}
	}	
}
