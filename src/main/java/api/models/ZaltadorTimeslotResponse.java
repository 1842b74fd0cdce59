/*
 * Wraps the offered timeslots plus an optional ASAP slot, which counts as available only when it
 * is present and active.
 */
package api.models;

public class ZaltadorTimeslotResponse extends ZaltadorBaseModel {

    ZaltadorTimeslot[] timeslots;
    ZaltadorTimeslot asap;

    public boolean isASAPAvailable() {
        return (getAsap() != null && getAsap().isActive());
    }

    public ZaltadorTimeslot getAsap() {
        return asap;
    }

    public ZaltadorTimeslot[] getTimeslots() {
        return timeslots;
    }

}
