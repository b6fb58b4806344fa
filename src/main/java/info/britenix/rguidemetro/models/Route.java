/*
 * Value holder for one step of a route result: the LineStation and Line involved, string fields
 * named after passenger kinds, a total, an interchange and a minimum time, all kept as text, plus
 * display strings for the station name and action. No field is validated or derived here.
 */
package info.britenix.rguidemetro.models;

public class Route {
    private LineStation lineStation;
    private Line line;
    /**
     * These strings stay null until set and are stored without parsing, so any numeric use must
     * convert them and handle null.
     */
    private String adultsjt;
    private String adult;
    private String student;
    private String conce;
    private String concesjt;
    private String total;
    private String interchange;
    private String mintime;
    /**
     * staName and action start as empty strings rather than null, so text built from them has no
     * "null" before their setters run; a setter given null still stores null.
     */
    private String staName = "";
    private String action = "";

    public String getStaName() {
        return staName;
    }

    public void setStaName(String staName) {
        this.staName = staName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public String getAdultsjt() {
        return adultsjt;
    }

    public void setAdultsjt(String adultsjt) {
        this.adultsjt = adultsjt;
    }

    public String getStudent() {
        return student;
    }

    public void setStudent(String student) {
        this.student = student;
    }

    public String getAdult() {
        return adult;
    }

    public void setAdult(String adult) {
        this.adult = adult;
    }

    public String getConce() {
        return conce;
    }

    public void setConce(String conce) {
        this.conce = conce;
    }

    public String getConcesjt() {
        return concesjt;
    }

    public void setConcesjt(String concesjt) {
        this.concesjt = concesjt;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getInterchange() {
        return interchange;
    }

    public void setInterchange(String interchange) {
        this.interchange = interchange;
    }

    public String getMintime() {
        return mintime;
    }

    public void setMintime(String mintime) {
        this.mintime = mintime;
    }

    public LineStation getLineStation() {
        return lineStation;
    }

    public void setLineStation(LineStation lineStation) {
        this.lineStation = lineStation;
    }
}
