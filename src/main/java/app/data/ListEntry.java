/*
 * Value holder for one list row: name, display label, price, id and duration. All fields are set
 * once in the constructor and only read through getters. ServiceListBuilder creates one per found
 * service plus a summary row.
 */
package app.data;

public class ListEntry {
    private String name;
    private String label;
    private double price;
    private long id;
    private int duration;

    public ListEntry(String name, String label, double price, long id, int duration) {
        super();
        this.name = name;
        this.label = label;
        this.price = price;
        this.id =id;
        this.duration = duration;
    }

    public double getPrice() {
        return price;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }
}
