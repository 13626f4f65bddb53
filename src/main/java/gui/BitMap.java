/*
 * Holds a two-dimensional byte grid together with the data-space rectangle (min/max X and Y) it
 * covers. toString renders the grid as text so it can be inspected.
 */
package gui;

public class BitMap {
	private double minX;
	private double minY;
	private double maxX;
	private double maxY;
	/**
	 * Indexed as [x][y]. The array passed in is stored and returned by getBitMap as the same
	 * reference, so changes through either side are shared.
	 */
	private byte[][] bitMap;
	

	
	public BitMap(byte[][] bitMap, double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.bitMap = bitMap;
	}

	
	@Override
	public String toString() {
		StringBuilder mapString = new StringBuilder();
		
		// Needs at least one column, since bitMap[0] is read for the height. Rows are printed from
		// the highest y down, with '@' for zero cells and ';' otherwise. Example: {{0,1},{0,0}}
		// prints ";@" then "@@".
		int w = bitMap.length;
		int h = bitMap[0].length;

		for(int yy = h-1; yy >= 0; yy--) {
			for(int xx = 0; xx < w; xx++) {
				mapString.append(bitMap[xx][yy] == 0x00 ? '@' : ';');
			}
			mapString.append(System.lineSeparator());
		}
		
		mapString.append("MinX: " + minX + " MaxX: " + maxX);
		mapString.append(System.lineSeparator());
		
		mapString.append("MinY: " + minY + " MaxY: " + maxY);
		mapString.append(System.lineSeparator());

		return mapString.toString();

	}
	
	public double getMinX() {
		return minX;
	}
	public double getMinY() {
		return minY;
	}
	public double getMaxX() {
		return maxX;
	}
	public double getMaxY() {
		return maxY;
	}
	
	public byte[][] getBitMap(){
		return bitMap;
	}

}
