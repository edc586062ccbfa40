/*
 * Holds one bus's last reported state as plain mutable fields, with no checks in any setter, so
 * every field is null until its setter runs and any string, including an empty one, is kept as
 * given. Only the position is a typed value, a Maps LatLng. Everything else, times included, stays
 * text, so any parsing or comparison is left to whoever reads it back.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * The last reported state of one bus on the selected route, taken from its MQTT position message.
 */
public class ShuttleStatus {

    private String shuttleId;
    /**
     * Null until setShuttleLatLng is called, so a reader must allow for a status whose position
     * has not been set yet.
     */
    private LatLng shuttleLatLng;
    private String shuttleName;
    private String alertType;
    private String onPathPoint;
    private String busMsisdn;
    private String direction;
    private String dToOpp;
    private String tripStarted;
    /**
     * Kept as text rather than a number, so ageing or ordering reports needs a parse by the
     * reader.
     */
    private String clientTime;

    public String getShuttleId() {
        return shuttleId;
    }

    public void setShuttleId(String shuttleId) {
        this.shuttleId = shuttleId;
    }

    public LatLng getShuttleLatLng() {
        return shuttleLatLng;
    }

    public void setShuttleLatLng(LatLng shuttleLatLng) {
        this.shuttleLatLng = shuttleLatLng;
    }

    public String getShuttleName() {
        return shuttleName;
    }

    public void setShuttleName(String shuttleName) {
        this.shuttleName = shuttleName;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public void setOnPathPoint(String onPathPoint) {
        this.onPathPoint = onPathPoint;
    }

    public String getBusMsisdn() {
        return busMsisdn;
    }

    public void setBusMsisdn(String busMsisdn) {
        this.busMsisdn = busMsisdn;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDToOpp(String dToOpp) {
        this.dToOpp = dToOpp;
    }

    public void setTripStarted(String tripStarted) {
        this.tripStarted = tripStarted;
    }

    public String getClientTime() {
        return clientTime;
    }

    public void setClientTime(String clientTime) {
        this.clientTime = clientTime;
    }
}
