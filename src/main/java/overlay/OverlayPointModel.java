/*
 * Keeps a list of data housings and a list of observers, and keeps the two wired together. Every
 * observer registered on the model is attached to every housing in the list, whichever of the two
 * arrives first. Adding a housing that is already active also notifies each observer of an
 * active-state change straight away. reset detaches the observers from the housings and empties
 * the housing list, but the observers stay registered.
 */
package overlay;

import java.util.ArrayList;

public class OverlayPointModel<T extends OverlayDataHousingInterface> {
    private ArrayList<T> dataHousingList;
    private ArrayList<OverlayDataHousingObserver> dataHousingObserverList;

    public OverlayPointModel() {
        dataHousingList = new ArrayList<>();
        dataHousingObserverList = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public OverlayPointModel<T> clone() {
        // Copies each housing through its own clone; the copy starts with no observers, so nothing
        // is attached to the cloned housings.
        OverlayPointModel<T> clone = new OverlayPointModel<T>();
        for (T odh : this.dataHousingList) {
            clone.addDataHousing((T) odh.clone());
        }
        return clone;
    }

    public ArrayList<T> getDataHousingList() {
        return dataHousingList;
    }

    public void addDataHousing(T odh) {

        this.dataHousingList.add(odh);

        for (OverlayDataHousingObserver observer : this.dataHousingObserverList) {
            odh.addObserver(observer);

            // Runs once per observer, so with two observers an active housing triggers two
            // notifications.
            if (odh.isActive()) {
                observer.notifyOnActiveStateChange();
            }
        }
    }

    public void reset() {
        for (OverlayDataHousingObserver observer : this.dataHousingObserverList) {
            for (OverlayDataHousingInterface dataHousing : this.dataHousingList) {
                dataHousing.removeObserver(observer);
            }
        }
        this.dataHousingList.clear();
    }

    /**
     * Builds a fresh list on each call; changing that list does not change the model.
     */
    public ArrayList<OverlayDataHousingInterface> getActiveDataHousingList() {

        ArrayList<OverlayDataHousingInterface> activeDataHousingList = new ArrayList<OverlayDataHousingInterface>();

        for (OverlayDataHousingInterface dataHousing : this.dataHousingList) {

            if (dataHousing.isActive()) {
                activeDataHousingList.add(dataHousing);
            }
        }

        return activeDataHousingList;
    }

    public void addObserver(OverlayDataHousingObserver observerToAdd) {
        dataHousingObserverList.add(observerToAdd);
        for (OverlayDataHousingInterface dataHousing : this.dataHousingList) {
            dataHousing.addObserver(observerToAdd);
        }
    }

    public void removeObserver(OverlayDataHousingObserver observerToRemove) {
        this.dataHousingObserverList.remove(observerToRemove);
        for (OverlayDataHousingInterface dataHousing : this.dataHousingList) {
            dataHousing.removeObserver(observerToRemove);
        }
    }
}
