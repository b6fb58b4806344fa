/*
 * Serializable record of one station's place on a line: IDs for the station, line and route, a
 * boolean direction, the neighbouring station IDs, door, order and time strings, and the Line
 * objects the station is linked to. Only addLineBelongsTo has logic; every other member just
 * stores or returns a field.
 */
package info.britenix.rguidemetro.models;

import java.io.Serializable;
import java.util.ArrayList;

public class LineStation implements Serializable{

    /**
     * A fixed serialVersionUID keeps already serialized instances readable while the field layout
     * stays compatible; changing it makes them fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8086530645062671997L;
    private String stationID;
    private String lineID;
    private String lineStationRouteID;
    private boolean direction;
    private String prevStaID;
    private String NextStaID;
    private String doorOpen;
    private String orderID;
    private String fTime;
    private String lTime;
    /**
     * Stays null until the first addLineBelongsTo call, so callers of getLinesBelongsTo must
     * handle null.
     */
    private ArrayList<Line> linesBelongsTo;

    public String getStationID() {
        return stationID;
    }

    public void setStationID(String stationID) {
        this.stationID = stationID;
    }

    public String getLineID() {
        return lineID;
    }

    public void setLineID(String lineID) {
        this.lineID = lineID;
    }

    public String getLineStationRouteID() {
        return lineStationRouteID;
    }

    public void setLineStationRouteID(String lineStationRouteID) {
        this.lineStationRouteID = lineStationRouteID;
    }

    public boolean getDirection() {
        return direction;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    public String getPrevStaID() {
        return prevStaID;
    }

    public void setPrevStaID(String prevSta) {
        this.prevStaID = prevSta;
    }

    public String getNextStaID() {
        return NextStaID;
    }

    public void setNextStaID(String nextSta) {
        this.NextStaID = nextSta;
    }

    public String getDoorOpen() {
        return doorOpen;
    }

    public void setDoorOpen(String doorOpen) {
        this.doorOpen = doorOpen;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getfTime() {
        return fTime;
    }

    public void setfTime(String fTime) {
        this.fTime = fTime;
    }

    public String getlTime() {
        return lTime;
    }

    public void setlTime(String lTime) {
        this.lTime = lTime;
    }

    /**
     * Creates the list on first use, then adds the line only if contains finds no equal element,
     * so adding the same Line twice leaves one entry; equality follows Line.equals.
     */
    public void addLineBelongsTo(Line line) {
        if (linesBelongsTo == null) {
            linesBelongsTo = new ArrayList<Line>();
        }
        if (!linesBelongsTo.contains(line)) {
            linesBelongsTo.add(line);
        }
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show up in this object.
     */
    public ArrayList<Line> getLinesBelongsTo() {
        return linesBelongsTo;
    }
}
