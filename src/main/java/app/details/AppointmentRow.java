/*
 * Mutable holder for one search-result row, with every field public. The constructor sets all
 * fields except expanded, which starts false until something sets it.
 */
package app.details;

/**
 * One row of the search result list: the reservation id, its start, the vehicle and employee
 * labels and the group icon. expanded is the row's open state in the list.
 */
public class AppointmentRow {

    public long id;
    public long timeMillis;
    public String resource;
    public String employee;
    public int colorRes;
    public boolean expanded;

    public AppointmentRow(long id, long timeMillis, String resource, String employee, int colorRes) {
        this.id = id;
        this.timeMillis = timeMillis;
        this.resource = resource;
        this.employee = employee;
        this.colorRes = colorRes;
    }
}
