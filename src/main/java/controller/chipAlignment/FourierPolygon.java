/*
 * Collects integer vertices in two parallel lists and exposes them only once there are at least
 * three. Below that, getSize reports 0 and both getters return empty arrays. The getters copy the
 * lists into new int arrays in insertion order.
 */
package controller.chipAlignment;

import java.util.ArrayList;

public class FourierPolygon {
	private ArrayList<Integer> xVertices = new ArrayList<Integer>();
	private ArrayList<Integer> yVertices = new ArrayList<Integer>();
	private int size;
	
	public void addVertex(int x, int y) {
		xVertices.add(x);
		yVertices.add(y);
		size++;
	}
	
	public int getSize() {
		if (size > 2) {
			return this.size;
		}
		else {
			return 0;
		}
	}
	
	public int[] getXVertices() {
		if (size < 3) {
			return new int[0];
		}
		int[] vert = new int[size];
		for (int i = 0; i < size; i++) {
			vert[i] = xVertices.get(i);
		}
		return vert;
	}
	
	public int[] getYVertices() {
		if (size < 3) {
			return new int[0];
		}
		int[] vert = new int[size];
		for (int i = 0; i < size; i++) {
			vert[i] = yVertices.get(i);
		}
		return vert;
	}
}
