package data.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import model.data.NanoGate;
import model.data.ParameterType;

/**This class holds the information about clustered gates*/
public class GateCluster 
{
    /**
     * Invariant: all gates share the same X and Y parameter types. The constructor checks this
     * only when assertions are enabled.
     */
    private List<NanoGate> sameAxesGates;
    
    /**
     * Constructor called to create a gate cluster object.
     * 
     * @param gates the list of gates associated with this gate cluster.
     * @throws NullPointerException if {@code gates} is {@code null}.
     */
    public GateCluster(List<NanoGate> gates)
    {
        // The list is kept by reference, not copied. getCluster returns this same list, so changes
        // through either are shared.
        this.sameAxesGates = Objects.requireNonNull(gates);
        // Ensure cluster doesn't contain gates on different axes
        for(int i = 0; i < gates.size(); i++) 
        {
            // Every pair is compared, including each gate with itself, so the check is quadratic
            // in cluster size.
            for(int j = 0; j < gates.size(); j++) 
            {
                if(!gates.get(i).getXParameterType().equals(gates.get(j).getXParameterType())
                   ||!gates.get(i).getYParameterType().equals(gates.get(j).getYParameterType()))
                    assert false : "Gate Cluster Contains Gates which are on different Axis.";
            }
        }
    }
    
    /**
     * Getter for all the gates in a GateCluster
     * 
     * @return sameAxesGates The Gates of that GateCluster
     */
    public List<NanoGate> getCluster() 
    { 
        return sameAxesGates; 
    }
    
    /**
     * Getter for minimum x value in a GateCluster
     * 
     * @return minValue Minimum x value in the GateCluster
     */
    public int getMinX() 
    {
        // Ensures there are gates in cluster
        if(sameAxesGates.size() == 0) { return 0; }
        // Horizontal gates use their 1D end points instead of a polygon
        else if(sameAxesGates.get(0).getGateType() == NanoGate.GateType.HORIZONTAL) 
        { 
            
            int minValue = Integer.MAX_VALUE;
            for(NanoGate g : sameAxesGates) 
            {
                // The 1D ends may be stored in either order, so the smaller one is taken. The
                // first gate's type decides the mode for the whole cluster. An empty cluster
                // returns 0.
                int gMin = (int) Math.min(g.leftEnd1d,g.rightEnd1d);
                if(gMin < minValue) {minValue = gMin;}
            }
            return minValue;
        }
        // Bounds are truncated toward zero by the int cast; for example, 12.7 becomes 12 and -3.5
        // becomes -3.
        int minValue =(int) sameAxesGates.get(0).polygon.minx; // Starts minValue at first gate's min
        for(NanoGate g : sameAxesGates) { if(g.polygon.minx < minValue) { minValue = (int) g.polygon.minx; } }
        return minValue;
    }
    
    /**
     * Getter for maximum x value in a GateCluster
     * 
     * @return maxValue Maximum x value in the gate cluster
     */
    public int getMaxX() 
    {
        // Ensures there are gates in cluster
        if(sameAxesGates.size() == 0) { return 0; }
        // Horizontal gates use their 1D end points instead of a polygon
        else if(sameAxesGates.get(0).getGateType() == NanoGate.GateType.HORIZONTAL) 
        { 
            int maxValue = Integer.MIN_VALUE;
            for(NanoGate g : sameAxesGates) 
            {
                // The larger 1D end is taken because the ends may be in either order.
                int gMax = (int) Math.max(g.rightEnd1d,g.leftEnd1d);
                if(gMax > maxValue) {maxValue = gMax;}
            }
            return maxValue;
        } 
        int maxValue = (int) sameAxesGates.get(0).polygon.maxx; // Starts maxValue at first gates max
        // Checks each gate for the largest maximum x value
        for(NanoGate g : sameAxesGates) { if(g.polygon.maxx > maxValue) { maxValue = (int) g.polygon.maxx; } }
        return maxValue;
    }
    
    /**
     * Getter for minimum y value in a GateCluster
     * 
     * @return minValue Minimum y value in the gate cluster
     */
    public int getMinY() 
    {
        // Ensures there are gates in cluster
        if(sameAxesGates.size() == 0) { return 0; }
        // Y bounds always come from the polygon; there is no horizontal-gate case here. An empty
        // cluster returns 0.
        int minValue =(int) sameAxesGates.get(0).polygon.miny; // Starts minValue at first gate's min
        for(NanoGate g : sameAxesGates) { if(g.polygon.miny < minValue) { minValue = (int) g.polygon.miny; } }
        return minValue;
    }
    
    /**
     * Getter for maximum y value in a GateCluster
     * 
     * @return maxValue Maximum y value in the gate cluster
     */
    public int getMaxY() 
    {
        // Ensures there are gates in cluster
        if(sameAxesGates.size() == 0) { return 0; }
        int maxValue = (int) sameAxesGates.get(0).polygon.maxy; // Starts maxValue at the first gate's maximum value
        // Checks each gates max to find the largest max y
        for(NanoGate g : sameAxesGates) { if(g.polygon.maxy > maxValue) { maxValue = (int) g.polygon.maxy; } }
        return maxValue;
    }
    
    /**
     * Finds the gates with the same parameters in a list of gates
     * 
     * @param gates List of gates
     * @param parameterTypeX Parameter used to compare the gates on the x
     * @param parameterTypeY Optional parameter used to compare the gates (if passed in)
     * @return matchingGates List of gates matching the parameters given
     */
    public static List<NanoGate> returnSameGates(List<NanoGate> gates, ParameterType parameterTypeX, Optional<ParameterType> parameterTypeY) 
    {
        // Builds a new list and leaves the input unchanged; an empty input gives an empty result.
        List<NanoGate> matchingGates = new ArrayList<NanoGate>();
        for(NanoGate gate : gates) 
        {
            if(gate.getXParameterType().equals(parameterTypeX)) 
            {
                if(gate.getYParameterType().equals(parameterTypeY)) { matchingGates.add(gate); } 
            }
        }
        return matchingGates;
    }
}
