package gui;

import enums.PointScale;

/**
 * This class is simply here for organization; instead of storing these types of ints separately, I've made a wrapper to keep track of 
 * around the pixel height and width boundaries of the plot, the maximum histogram height of column values and the graphing choice type(PointScaler) chosen by default
 */
public class GraphCornerPts
{
	/**
	 * Pixel bounds of the plot area; nothing keeps min below max.
	 */
	private int xMin;
	private int xMax;
	private int yMin;
	private int yMax;
	/**
	 * Largest histogram column height.
	 */
	private int mHistoHeight;
	private PointScale mScale;
	
	/**
	 * Arguments go straight into fields in order: x bounds, y bounds, histogram height, scale.
	 */
	public GraphCornerPts(int xmin, int xmax, int ymin, int ymax, int histoHeight, PointScale pointScale)
	{
		this.xMin = xmin;
		this.xMax = xmax;
		this.yMin = ymin;
		this.yMax = ymax;
		this.mHistoHeight = histoHeight;
		this.mScale = pointScale;
	}
	public int getXmin() {
		return xMin;
	}
	public void setXmin(int xmin) {
		this.xMin = xmin;
	}
	public int getXmax() {
		return xMax;
	}
	public void setXmax(int xmax) {
		this.xMax = xmax;
	}
	public int getYmin() {
		return yMin;
	}
	public void setYmin(int ymin) {
		this.yMin = ymin;
	}
	public int getYmax() {
		return yMax;
	}
	public void setYmax(int ymax) {
		this.yMax = ymax;
	}
	public int getHistoHeight() {
		return mHistoHeight;
	}
	public void setHistoHeight(int histoHeight) {
		this.mHistoHeight = histoHeight;
	}
	public PointScale getPointScale() {
		return mScale;
	}
	public void setPointScale(PointScale mScale) {
		this.mScale = mScale;
	}
}
