/*
 * Supplies the three constructors shared by the point classes. One copies colour and ID and takes
 * an element-by-element copy of ps. The other two draw a fresh ID from uniqueID and either keep
 * the caller's array as given or allocate a zero-filled array of the requested size.
 */
package graphing;

public abstract class ModifiedWolfPoint extends ModifiedPoint {
        
        public ModifiedWolfPoint(ModifiedPoint point) {
            color = point.color;
            ID = point.ID;
            ps = new int[point.ps.length];
            for (int i = 0; i < point.ps.length; i++) {
                this.ps[i] = point.ps[i];
            }
        }
        
        //full constructor
        public ModifiedWolfPoint(int[] ps){
                this.ps = ps;
                ID = uniqueID;
                uniqueID++;
        }
        
        //constructor that takes size of ps as parameter
        public ModifiedWolfPoint(int size){
                ps = new int[size];
                ID = uniqueID;
                uniqueID++;
        }
}
