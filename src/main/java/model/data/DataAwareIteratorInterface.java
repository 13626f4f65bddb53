package model.data;

/**
 * An event iterator that can also report its total event count.
 */
public interface DataAwareIteratorInterface extends EventDataIteratorInterface {

    /**
     * @return the total number of events of interface
     */
    int getTotalNumberOfEvents();
}
