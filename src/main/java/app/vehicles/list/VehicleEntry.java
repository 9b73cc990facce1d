/*
 * Mutable row model for the vehicle list: the stored ids, type and registration number of one
 * vehicle, plus a selection flag that the list adapter reads when colouring rows and collecting
 * selected ids.
 */
package app.vehicles.list;

public class VehicleEntry {
    public boolean selected;
    public long vehicleId;
    public long ownerId;
    public int type;
    public String registrationNumber;

    public VehicleEntry(long vehicleId, long ownerId, int type, String registrationNumber) {
        this.vehicleId = vehicleId;
        this.ownerId = ownerId;
        this.type = type;
        this.registrationNumber = registrationNumber;
        this.selected = false;
    }
}
