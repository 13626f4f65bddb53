/*
 * Holds one gate's row of display values as ready-made strings: name, total count and the two
 * of-data figures. Each has a bean getter and setter, and nothing is computed or checked here.
 */
package model;

public class GateTableModel {
    private String GateName;
    private String totalCount;
    private String ofDataTotal;
    private String ofDataParent;

    /**
     * Values are stored as given, so any number formatting must happen before construction.
     */
    public GateTableModel(String gateName, String TotalCount, String OfDataTotal, String OfDataParent){
        this.GateName = gateName;
        this.totalCount = TotalCount;
        this.ofDataTotal = OfDataTotal;
        this.ofDataParent = OfDataParent;
    }

    public String getGateName() {
        return GateName;
    }

    public void setGateName(String gateName) {
        GateName = gateName;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String TotalCount) {
        this.totalCount = TotalCount;
    }

    public String getOfDataTotal() {
        return ofDataTotal;
    }

    public void setOfDataTotal(String OfDataTotal) {
        this.ofDataTotal = OfDataTotal;
    }

    public String getOfDataParent() {
        return ofDataParent;
    }

    public void setOfDataParent(String OfDataParent) {
        this.ofDataParent = OfDataParent;
    }
}
