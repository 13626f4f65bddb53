package controller.chipAlignment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the loaded polygons and their weights as two lists matched by index. Every loader clears
 * both lists first, except when the polygon file is absent, which keeps the current ones.
 */
public class ImageJProcessor {
    
    private static final Logger log = LogManager.getLogger(ImageJProcessor.class);
    
    private static final String IMAGE_J_FILE_LOCATION = "files/polygons.txt";
    private static final String IMAGE_J_FILE_LOCATION_EPI = "files/polygons-epi.txt";
    private static final String WEIGHT_STRING = "weights";
    private ArrayList<FourierPolygon> polygons = new ArrayList<>();
    private ArrayList<Double> polygonWeights = new ArrayList<>();
    
    /**
     * Loads and reads in the polygons from the ImageJ polygons file.
     */
    public void loadPolygonsEpi()
    {
        loadPolygonsFromFile(IMAGE_J_FILE_LOCATION_EPI);
    }
    
    /**
     * Loads and reads in the polygons from the ImageJ polygons file.
     */
    public void loadPolygons()
    {
        loadPolygonsFromFile(IMAGE_J_FILE_LOCATION);
    }
    
    public void loadPolygonsFromFile(String location)
    {
        File roi = new File(location);
        // A missing file only logs; the previously loaded polygons and weights stay in use.
        if (!roi.exists())
            log.info("No polygons loaded.");
        else
            this.readInROIs(roi);
    }
    
    public int getNumberOfPolygons()
    {
        return polygons.size();
    }
    
    public int[] getPolygonXVertices(int index)
    {
        return polygons.get(index).getXVertices();
    }
    
    public int[] getPolygonYVertices(int index)
    {
        return polygons.get(index).getYVertices();
    }
    
    /**
     * 
     * This method reads the Scanner name to read vertices in
     * that are separated off spaces per line like:
     * for example if a rectangle has vertices at (150,100)
     * (300, 100), (150,200) and (300, 200), then the text file
     * would look like this:
     * 1 150 100
     * 1 300 100
     * 1 150 200
     * 1 300 200
     * and a triangle would look like:
     * 2 250 300
     * 2 500 450
     * 2 100 450
     * where the triangle would have vertices at (250, 300), (500, 450)
     * and (100, 450).
     *
     * @param fpath the name of the Scanner with ImageJ vertices.
     */
    private void readInROIs(File fpath)
    {
        //Clears polygons in case they are called by another call.
        polygons.clear();
        polygonWeights.clear();
        //Declare numeric type and char type variables to represent each polygon
        String currentRoi = "1";
        // Vertices are grouped by runs of lines with the same id, and the first run is expected to
        // have id 1; otherwise an empty polygon is stored ahead of it. A new polygon starts
        // whenever the id changes, so an id that reappears later becomes a separate polygon. An
        // empty file still yields one polygon with no vertices.
        FourierPolygon p = new FourierPolygon();

        //Declare a scanner to open the Scanner
        Scanner sc = null;
        
        try
        {
            //Open the Scanner and iterate through it line by line.
            sc = new Scanner(fpath);
            while (sc.hasNextLine())
            {
                String line = sc.nextLine();
                
                // A weights line may appear anywhere; it does not end the current polygon run.
                if(line.split(" ")[0].equals(WEIGHT_STRING)) {
                    readInWeights(line);
                } else if (!line.isBlank()) {
                    // Fields are split on single spaces, so a double space yields an empty field
                    // and a NumberFormatException. Blank lines are skipped; a line with fewer than
                    // three fields throws ArrayIndexOutOfBoundsException. Only
                    // FileNotFoundException is caught here.
                    String roiNumber = line.split(" ")[0];
                    String xVert = line.split(" ")[1];
                    String yVert = line.split(" ")[2];

                    if (currentRoi.equals(roiNumber)) { //If the polygon number hasn't changed
                        // Coordinates may be fractional and are rounded to the nearest int, so
                        // 150.5 becomes 151 and 150.4 becomes 150.
                        p.addVertex(Math.round(Float.parseFloat(xVert)), Math.round(Float.parseFloat(yVert))); //Add that vertex to the current polygon
                    } else {
                        polygons.add(p); // Add the previous polygon to the list of polygons

                        p = new FourierPolygon(); // Create a new polygon
                        p.addVertex(Math.round(Float.parseFloat(xVert)), Math.round(Float.parseFloat(yVert))); // Add the vertex to the new polygon
                        currentRoi = roiNumber; //Set the current roi to the new polygon number in the text file
                    }
                }
            }
            
            //Add the last polygon so its vertices are not skipped.
            polygons.add(p);
            sc.close();
        }
        catch (FileNotFoundException e)
        {
            // Both lists were cleared before opening, so a file removed after the exists check
            // leaves no polygons at all.
            log.error("Polygon file not found.", e);
        }
        finally
        {
            if (sc != null)
                sc.close();
        }
    }
    
    /**
     * Every field other than the keyword is parsed as a double and appended. For example, "weights
     * 0.25 -0.25" adds two values, and several weights lines accumulate. The count is not checked
     * against the number of polygons.
     */
    private void readInWeights(String line) {
        String[] split = line.split(" ");
        for(String s : split) {
            if (!s.equals(WEIGHT_STRING)) {
                polygonWeights.add(Double.parseDouble(s));
            }
        }
    }    
    
    public FourierPolygon getPolygon(int index) {
        return polygons.get(index);
    }
    
    /**
     * For file loads this can differ from getNumberOfPolygons; the built-in defaults always add
     * one weight per polygon.
     */
    public int getPolygonWeightLength() {
        return polygonWeights.size();
    }
    
    public double getPolygonWeight(int index) {
        return polygonWeights.get(index);
    }
    
    /**
     * Two 80x130 and two 144x29 rectangles at +0.25, then four 65x115 rectangles at -0.25, so the
     * weights sum to zero.
     */
    public void loadPolygonDefaultsCOC()
    {
        polygons.clear();
        polygonWeights.clear();
        
        FourierPolygon p = new FourierPolygon();
        p.addVertex(280, 36);
        p.addVertex(360, 36);
        p.addVertex(360, 166);
        p.addVertex(280, 166);
        polygons.add(p); 
        polygonWeights.add(0.25);
        
        p = new FourierPolygon();
        p.addVertex(280, 315);
        p.addVertex(360, 315);
        p.addVertex(360, 445);
        p.addVertex(280, 445);
        polygons.add(p); 
        polygonWeights.add(0.25);
        
        p = new FourierPolygon();
        p.addVertex(102, 225);
        p.addVertex(246, 225);
        p.addVertex(246, 254);
        p.addVertex(102, 254);
        polygons.add(p); 
        polygonWeights.add(0.25);
        
        p = new FourierPolygon();
        p.addVertex(394, 225);
        p.addVertex(538, 225);
        p.addVertex(538, 254);
        p.addVertex(394, 254);
        polygons.add(p); 
        polygonWeights.add(0.25);
        
        p = new FourierPolygon();
        p.addVertex(193, 279);
        p.addVertex(258, 279);
        p.addVertex(258, 394);
        p.addVertex(193, 394);
        polygons.add(p); 
        polygonWeights.add(-0.25);
        
        p = new FourierPolygon();
        p.addVertex(382, 86);
        p.addVertex(447, 86);
        p.addVertex(447, 201);
        p.addVertex(382, 201);
        polygons.add(p); 
        polygonWeights.add(-0.25);
        
        p = new FourierPolygon();
        p.addVertex(382, 279);
        p.addVertex(447, 279);
        p.addVertex(447, 394);
        p.addVertex(382, 394);
        polygons.add(p); 
        polygonWeights.add(-0.25);
        
        p = new FourierPolygon();
        p.addVertex(193, 86);
        p.addVertex(258, 86);
        p.addVertex(258, 201);
        p.addVertex(193, 201);
        polygons.add(p); 
        polygonWeights.add(-0.25);
    }
    
    /**
     * Four quadrilaterals at 1.0 and a 100x100 square at the origin at -4.0, so the weights sum to
     * zero.
     */
    public void loadPolygonDefaultsPDMS()
    {
        polygons.clear();
        polygonWeights.clear();
        
        FourierPolygon p = new FourierPolygon();
        p.addVertex(309, 236);
        p.addVertex(269, 214);
        p.addVertex(293, 193);
        p.addVertex(314, 230);
        polygons.add(p); 
        polygonWeights.add(1.0);
        
        p = new FourierPolygon();
        p.addVertex(327, 230);
        p.addVertex(332, 235);
        p.addVertex(370, 213);
        p.addVertex(353, 194);
        polygons.add(p); 
        polygonWeights.add(1.0);
        
        p = new FourierPolygon();
        p.addVertex(327, 251);
        p.addVertex(332, 245);
        p.addVertex(373, 266);
        p.addVertex(353, 289);
        polygons.add(p); 
        polygonWeights.add(1.0);
        
        p = new FourierPolygon();
        p.addVertex(314, 251);
        p.addVertex(309, 245);
        p.addVertex(269, 269);
        p.addVertex(287, 289);
        polygons.add(p); 
        polygonWeights.add(1.0);
        
        p = new FourierPolygon();
        p.addVertex(0, 0);
        p.addVertex(100, 0);
        p.addVertex(100, 100);
        p.addVertex(0, 100);
        polygons.add(p); 
        polygonWeights.add(-4.0);
    }
    
    //The order of these vertices is top left, top right, bottom right, bottom left
    public void loadPolygonDefaultsEPI() {
        // Two 104x12 regions at 10.0 and four 24-high regions, 92 or 94 wide, at -4.8. The weights
        // sum to 20 - 19.2 = 0.8.
        polygons.clear();
        polygonWeights.clear();

        FourierPolygon p = new FourierPolygon();
        p.addVertex(197, 234);
        p.addVertex(301, 234);
        p.addVertex(301, 246);
        p.addVertex(197, 246);
        polygons.add(p);
        polygonWeights.add(10.0);

        p = new FourierPolygon();
        p.addVertex(339, 234);
        p.addVertex(443, 234);
        p.addVertex(443, 246);
        p.addVertex(339, 246);
        polygons.add(p);
        polygonWeights.add(10.0);

        p = new FourierPolygon();
        p.addVertex(197, 207);
        p.addVertex(289, 207);
        p.addVertex(289, 231);
        p.addVertex(197, 231);
        polygons.add(p);
        polygonWeights.add(-4.8);

        p = new FourierPolygon();
        p.addVertex(349, 207);
        p.addVertex(443, 207);
        p.addVertex(443, 231);
        p.addVertex(349, 231);
        polygons.add(p);
        polygonWeights.add(-4.8);

        p = new FourierPolygon();
        p.addVertex(197, 249);
        p.addVertex(289, 249);
        p.addVertex(289, 273);
        p.addVertex(197, 273);
        polygons.add(p);
        polygonWeights.add(-4.8);

        p = new FourierPolygon();
        p.addVertex(349, 249);
        p.addVertex(443, 249);
        p.addVertex(443, 273);
        p.addVertex(349, 273);
        polygons.add(p);
        polygonWeights.add(-4.8);
    }
    
    /**
     * Two 80x160 strips at 1.0 and four 100x100 corner squares at -0.5, summing to zero; the
     * squares reach x=640 and y=480.
     */
    public void loadPolygonDefaultsBubbleGen1()
    {
        polygons.clear();
        polygonWeights.clear();
        
        
        FourierPolygon p = new FourierPolygon();
        p.addVertex(280, 0);
        p.addVertex(360, 0);
        p.addVertex(360, 160);
        p.addVertex(280, 160);
        polygons.add(p); 
        polygonWeights.add(1.0);
        
        p = new FourierPolygon();
        p.addVertex(280, 320);
        p.addVertex(360, 320);
        p.addVertex(360, 480);
        p.addVertex(280, 480);
        polygons.add(p); 
        polygonWeights.add(1.0);
        
        p = new FourierPolygon();
        p.addVertex(0, 0);
        p.addVertex(100, 0);
        p.addVertex(100, 100);
        p.addVertex(0, 100);
        polygons.add(p); 
        polygonWeights.add(-0.5);
        
        p = new FourierPolygon();
        p.addVertex(540, 0);
        p.addVertex(640, 0);
        p.addVertex(640, 100);
        p.addVertex(540, 100);
        polygons.add(p); 
        polygonWeights.add(-0.5);
        
        p = new FourierPolygon();
        p.addVertex(0, 380);
        p.addVertex(100, 380);
        p.addVertex(100, 480);
        p.addVertex(0, 480);
        polygons.add(p); 
        polygonWeights.add(-0.5);
        
        p = new FourierPolygon();
        p.addVertex(540, 380);
        p.addVertex(640, 380);
        p.addVertex(640, 480);
        p.addVertex(540, 480);
        polygons.add(p); 
        polygonWeights.add(-0.5);
    }
}
