/*
 * Mutable value for one reservation service: its id is fixed, while duration and price can be
 * changed through setters.
 */
package model;

/**
 * One service of a reservation, as held in its "id:qty:price" list. A price of -1.0 means the
 * service table's price applies.
 */
public class ServiceEntry {

    private long id;
    private int duration;
    private double price;

    /**
     * Values are stored as given, with no checks.
     */
    public ServiceEntry(long id, int duration, double price) {
        this.id = id;
        this.duration = duration;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
