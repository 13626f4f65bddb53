package controller.chipAlignment;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a facility to process a batch of image tasks. Multiple images
 * can be processed in parallel for faster completion of a batch of tasks.
 * 
 */
public class BatchProcessor<E> {
	
	/**
	 * Each worker thread takes tasks from batchQueue and puts finished tasks on resultQueue in
	 * completion order; getResults restores index order.
	 */
	private static final Logger log = LogManager.getLogger(BatchProcessor.class);
	
	/** The queue of tasks to be processed. Each entry is a Task,
	 * so a function can be extracted from it by pulling off a task
	 */
	private LinkedBlockingQueue<Task> batchQueue;
	/** The queue of results to be pulled off once the threads finish processing all tasks. */
	private LinkedBlockingQueue<Task> resultQueue;
	/** An array of threads that continuously grab new tasks off the batchQueue */
	private Thread[] threads;
	
	/** The function to be applied to a list of inputs to generate results */
	private TaskFunction batchFunction;
	
	/** The number of tasks to accept in the current batch before processing them */
	private int numTasks;
	
	/**
	 * Create a Batch Processor with the given number of threads.
	 * 
	 * Every thread has its own ImageProcessor to avoid any threading conflicts
	 * 
	 * @param numThreads the number of threads to use
	 */
	public BatchProcessor(int numThreads) {
		batchQueue = new LinkedBlockingQueue<Task>();
		resultQueue = new LinkedBlockingQueue<Task>();
		
		// Threads start in the constructor and loop until interrupted by stopThreads.
		threads = new Thread[numThreads];
		
		for(int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(new Runnable() {
				public void run() {
					// Each worker owns its own ImageProcessor, so tasks never share one across
					// threads.
					ImageProcessor imgP = new ImageProcessor();
					try {
						while(true) {
							// Blocks until a task is queued.
							Task task = batchQueue.take();
							try {
								@SuppressWarnings("unchecked")
								E res = (E) task.function.execute(imgP, task.image);
								task.output = res;
							} catch (RuntimeException e) {
								log.error("Batch Processor Thread", e);
							}
							
							// Results arrive in completion order, not index order.
							resultQueue.add(task);
						}
					} catch (InterruptedException e) {
						log.error("Batch Processor Thread", e);
					}
				}
			}, "Batch Thread " + i);
			
			threads[i].start();
		}
		
	}
	
	/**
	 * Set the number of tasks this batch should take in before processing them.
	 * 
	 * @param numTasks the number of tasks to take in before processing them
	 * @param function the function to be applied to each added image
	 */
	public void newBatch(int numTasks, TaskFunction function) {
		// numTasks must equal the number of addImage calls in the batch, because getResults waits
		// for exactly that many results.
		this.numTasks = numTasks;
		this.batchFunction = function;
		
		this.resultQueue.clear();
		this.batchQueue.clear();
	}
	
	/**
	 * Set the number of tasks this batch should take in before processing them.
	 * 
	 * @param numTasks the number of tasks to take in before processing them
	 */
	public void newBatch(int numTasks) {
		// Reuses the previous batch's function, which is null if none has been set yet.
		newBatch(numTasks, this.batchFunction);
	}
	
	public void stopThreads() {
		for (int i = 0; i < threads.length; i++) {
			threads[i].interrupt();
		}
	}

	/**
	 * Add an image task to the batch to be processed.
	 * 
	 * @param image
	 * @param index
	 */
	public void addImage(BufferedImage image, int index) {
		// Each task captures the function current at the time it is added, so a later newBatch
		// does not change queued tasks.
		Task newTask = new Task(image, batchFunction, index);
		batchQueue.add(newTask);
	}
	
	/**
	 * Get all images that have been processed so far. This function will block until all
	 * tasks in a batch have been processed.
	 * 
	 * @return A list of results in the order of the task indices
	 */
	public List<E> getResults() throws InterruptedException {
		LinkedList<Task> results = new LinkedList<Task>();
		// Blocks until numTasks results arrive; if fewer images were added, it waits until
		// interrupted.
		for(int i = 0; i < numTasks; i++) {
			results.add(resultQueue.take());
		}
		
		List<E> orderedResults = new ArrayList<E>(results.size());
		// The list is pre-filled with nulls so set(index) can place results; for example, tasks
		// finishing as 2, 0, 1 are placed at slots 2, 0, 1.
		for (int i = 0; i < results.size(); i++)
			orderedResults.add(null);
		while(!results.isEmpty()) {
			Task task = results.removeFirst();
			E output = task.output;
			int index = task.index;
			orderedResults.set(index, output);
		}
		
		return orderedResults;
	}
	
	/**
	 * This interface represents a function that can be applied to a BufferedImage, returning
	 * the outcome of the series of operations.
	 */
	public interface TaskFunction {
		
		/**
		 * Execute a series of steps. The outcome of these steps will be
		 * returned from this method.
		 * 
		 * @param imgP the ImageProcessor of the executing thread
		 * @param image the image to be processed
		 * @return the outcome of the series of steps
		 */
		public Object execute(ImageProcessor imgP, BufferedImage image);
	}
	
	/**
	 * Carries one image, its function and batch index to a worker, and returns with output filled
	 * in.
	 */
	public class Task {
		
		/** The index in the batch of the given task */
		private int index;
		
		/** The image that is to be processed for the given task */
		private BufferedImage image;
		
		/** The output of the task, to be set upon completion */
		private E output;
		
		/** The function to be applied to the image for the given task */
		private TaskFunction function;
		
		/**
		 * Create a processing task for the given image, with the given function,
		 * at the given index.
		 * 
		 * @param image the image to be processed
		 * @param function the function to be applied to the given image
		 * @param index the index of the task in the batch
		 */
		public Task(BufferedImage image, TaskFunction function, int index) {
			this.image = image;
			this.function = function;
			this.index = index;
		}
	}
}
