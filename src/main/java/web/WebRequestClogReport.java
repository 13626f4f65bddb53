/*
 * Takes one user-reported clog and, on execute, writes the current cartridge id and the report's
 * clog timing, type and size, cartridge type, cell concentration and cell type to standard output.
 */
package web;

import gui.NanoGUI;

import java.io.IOException;

import model.UserReportedClog;

public class WebRequestClogReport extends WebInterface{
    private final String URL = "webapp/cartridge/clog-survey";
    private UserReportedClog report;

    public WebRequestClogReport(UserReportedClog clogReport){
        this.report = clogReport;
    }
    @Override
    public void execute() {
        // build the clog report
        try {
            printUserClogReport();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every nested getter is dereferenced, so any null in the report throws a
     * NullPointerException, which escapes execute because only IOException is caught there.
     */
    private void printUserClogReport() throws IOException {
        String cartridgeId = NanoGUI.returnGUI().getModel().getCartridgeTrackingInformationModel().getCartridgeID();
        System.out.println("cartridge id "+cartridgeId);

        System.out.println("clog timing "+report.getClogDescription().getClogTiming().toString());
        System.out.println("clog type "+report.getClogDescription().getClogType().toString());
        System.out.println("clog size "+report.getClogDescription().getClogSize().toString());
        System.out.println("cartridge type "+ report.getCartridgeType().toString());
        System.out.println("cell concentration "+report.getCellConcentration().toString());
        System.out.println("cell type "+report.getCellType());
    }
}
