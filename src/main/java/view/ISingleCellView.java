package view;

/**
 * Interface to abstract out SingleCellViews
 */
public interface ISingleCellView {
    /**
     * Receives a device response as text so the view can display it.
     */
    void displayDeviceResponse(String response);
}
