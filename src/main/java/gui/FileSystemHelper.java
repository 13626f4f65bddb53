package gui;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared utility methods for file system operations like emptying directories recursively and exporting FCS files
 *
 */
public class FileSystemHelper {
	
	private static final Logger log = LogManager.getLogger(FileSystemHelper.class);
	
	private static FileSystemHelper instance;
	
	/**
	 * Lazily creates the one shared helper, checking again inside the class lock so two threads
	 * that both saw null build only one.
	 */
	public static FileSystemHelper getInstance(){
		if(instance == null){
			synchronized(FileSystemHelper.class){
				if(instance == null){
					instance = new FileSystemHelper();
				}
			}
		}
		return instance;
	}
	

	/**
	 * <p>this empties a directory recursively</p>
	 * <p>returns number of undeleted files</p>
	 * @param dir
	 * @return
	 */
	public int purgeDirectory(File dir)
	{
		int fail = 0;
		if (dir.exists()) 
		{
			// Subdirectories are emptied first and their failure counts added, then the
			// subdirectory itself goes through the same lock check below.
			for (File file : dir.listFiles()) 
			{
				// if dir, then recursive call
				if (file.isDirectory()) fail += purgeDirectory(file);
	
				// renaming to itself fails if the file is locked
				boolean canDelete = file.renameTo(file);
				// A file that fails the rename check counts as one failure; a delete that throws
				// is logged and also counted as one failure.
				if (canDelete){
					// force deletion of the file
					file.setWritable(true);
					try {
						FileDeleteStrategy.FORCE.delete(file);
					} catch (IOException e) {
						log.error("purging directory: {}", dir.getAbsolutePath(), e);
						fail++;
					}
				} else {
					fail++;
				}
			}
		}
		return fail;
	}

	/**
	 * Each non-null entry is written as dir/<sanitized name>.fcs, so two entries with the same
	 * sanitized name write to the same path.
	 */
	public void exportFCStoDir(File dir, List<NanoFCS> listFCS){
		
		for(NanoFCS fcs : listFCS){
			if(fcs != null)
				exportFCStoFile(fcs, new File(dir.getAbsolutePath() + File.separator + sanitizeName(fcs.getFileName()) + ".fcs"));
		}
	}
	
	public void exportFCStoDirWithDuplicateCheck(File dir, Iterable<IFCSFacade> fcsList){
		// Target paths for the whole list are chosen before any file is saved.
		Map<NanoFCS, File> saveLocations = FCSFileRenameHelper.getInstance().getSaveLocations(dir, fcsList);
		
		for (NanoFCS nanoFCS : saveLocations.keySet()) {
			FCSFileSaver.getInstance().save(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(nanoFCS), saveLocations.get(nanoFCS));
		}
	}
	
	private void exportFCStoFile(NanoFCS fcs, File f) {
		FCSFileSaver.getInstance().save(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs), f);
	}
	
	/**
	 * Replaces each of \ / : * ? " < > | with an underscore, e.g. "a/b:c" becomes "a_b_c".
	 */
	public String sanitizeName(String name){
		return name.replaceAll("[\\\\\\/:*?\"<>|]", "_");
	}

}
