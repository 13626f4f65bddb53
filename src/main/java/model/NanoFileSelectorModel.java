/*
 * Payload for one node of a file-selector tree. A node can be the root, a folder, a placeholder,
 * or a leaf backed by an FCS facade, and the constructor used decides which. File leaves copy the
 * name, event count, volume and elapsed time (as m:ss) from the facade. updateStats refreshes
 * those values and asks the GUI to update its trigger count. The facade is transient, so a
 * deserialized node has a null facade until setFcs is called.
 */
package model;

import gui.NanoGUI;

import java.io.Serializable;

import model.data.IFCSFacade;
import model.data.NullFCSFacade;

public class NanoFileSelectorModel implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private transient IFCSFacade fcsFacade;

	/**
	 * Stays -1 for the root and for folders; only facade-backed nodes get an ID, taken from the
	 * facade's hashCode.
	 */
	private int nodeID = -1;

	private String filePath; // path to FCS File
	private String FCSname; // display name for user
	private int FCScount;
	private double FCSvolume;
	private String FCStime;

	private boolean isSelected;

	private boolean allowsKids;
	/**
	 * Public, so it can be changed without going through setFolder.
	 */
	public boolean isFolder = false;
	private boolean isRoot = false;

	/**
	 * The root constructor leaves fcsFacade null, whereas the folder constructor sets
	 * NullFCSFacade.NULL_INSTANCE.
	 */
	public NanoFileSelectorModel()
		{
		setFCSname("Root");
		setRoot(true);
		setFolder(true);
		setAllowsKids(true);
		}

	public NanoFileSelectorModel(IFCSFacade facade)
		{
		fcsFacade = facade;
		// A node built from the null facade still gets an ID, but it keeps default stats because
		// of the identity check below.
		nodeID = facade.hashCode();
		setAllowsKids(false);
		if (facade != NullFCSFacade.NULL_INSTANCE)
			{
			setFCSname(facade.getFileName());
			setFCScount(facade.getTotalNumberOfEventsFromFCS());
			setFCSvolume(facade.getVolume());

			// get time collected and convert it into min and seconds
			// instead of seconds only
			double time = facade.getNanoFCS().getCollectionStats().getTimeElapsed();
			// For example, 125.7 s gives mins 2 and secs 5, formatted as "2:05".
			int mins = (int) (time / 60);
			int secs = (int) (time % 60);
			setFCStime(String.format("%d", mins) + ":" + String.format("%02d", secs));
			}
		}

	public NanoFileSelectorModel(String foldName)
		{
		// This sentinel name produces a non-folder leaf with the null facade, not a folder.
		if (foldName.equals("EMPTYTRASHNODEFOREMPTYSPACE"))
			{
			this.setFCSname("EMPTYTRASHNODEFOREMPTYSPACE");
			setAllowsKids(false);
			isFolder = false;
			fcsFacade = NullFCSFacade.NULL_INSTANCE;
			}
		else
			{
			setFCSname(foldName);
			setAllowsKids(true);
			isFolder = true;
			fcsFacade = NullFCSFacade.NULL_INSTANCE;
			}
		}

	public void updateStats(IFCSFacade fcsFacade)
		{
		// Refreshes the stats of an FCS file already existing in the library
		if (fcsFacade != NullFCSFacade.NULL_INSTANCE)
			{
			setFCSname(fcsFacade.getFileName());
			setFCScount(fcsFacade.getTotalNumberOfEventsFromFCS());
			setFCSvolume(fcsFacade.getVolume());
			// The GUI singleton must already exist for this call to work.
			NanoGUI.returnGUI().updateTriggerEventCount(fcsFacade, false);
			
			// get time collected and convert it into min and seconds
			// instead of seconds only
			double time = fcsFacade.getNanoFCS().getCollectionStats().getTimeElapsed();
			int mins = (int) (time / 60);
			int secs = (int) (time % 60);
			setFCStime(String.format("%d", mins) + ":" + String.format("%02d", secs));
			}
		}

	public boolean isAllowsKids()
		{
		return allowsKids;
		}

	public void setAllowsKids(boolean allowsKids)
		{
		this.allowsKids = allowsKids;
		}

	public IFCSFacade getFcsFacade()
		{
		return fcsFacade;
		}

	public void setFcs(IFCSFacade fcsFacadeToSet)
		{
		this.fcsFacade = fcsFacadeToSet;
		}

	public int getNodeID()
		{
		return nodeID;
		}

	public void setNodeID(int nodeID)
		{
		this.nodeID = nodeID;
		}

	public String getFilePath()
		{
		return filePath;
		}

	public void setFilePath(String filePath)
		{
		this.filePath = filePath;
		}

	public String getFCSname()
		{
		return FCSname;
		}

	public void setFCSname(String fCSname)
		{
		FCSname = fCSname;
		}

	public int getFCScount()
		{
		return FCScount;
		}

	public void setFCScount(int fCScount)
		{
		FCScount = fCScount;
		}

	public double getFCSvolume()
		{
		return FCSvolume;
		}

	public void setFCSvolume(double fCSvolume)
		{
		FCSvolume = fCSvolume;
		}

	public String getFCStime()
		{
		return FCStime;
		}

	public void setFCStime(String fCStime)
		{
		FCStime = fCStime;
		}

	public boolean isSelected()
		{
		return isSelected;
		}

	public void setSelected(boolean isSelected)
		{
		this.isSelected = isSelected;
		}

	public boolean isRoot()
		{
		return isRoot;
		}

	public void setRoot(boolean isRoot)
		{
		this.isRoot = isRoot;
		}

	public boolean isFolder()
		{
		return isFolder;
		}

	public void setFolder(boolean isFolder)
		{
		this.isFolder = isFolder;
		}

	}
