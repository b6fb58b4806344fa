/*
 * Holds one line's train times at one station as plain strings, together with the Line object it
 * belongs to and the row View that shows it. It only stores values and checks nothing.
 */
package info.britenix.rguidemetro.models;

import android.view.View;

/**
 * One line's first and last trains at a station: fTime/lTime forward, fBTime/lBTime backward.
 * firstOrLastSta is "F", "L", "N" or "NFL" (see StationManager.getAllStationTimeOfId).
 */
public class StationTime {
	private String stationID;
	private String lineID;
	/**
	 * Kept apart from lineID; nothing here keeps the two in step.
	 */
	private Line lineBelong;
	/**
	 * Stored unchecked and may be null; CommonUtil.correctTime shows null or empty as "--:--".
	 */
	private String fTime;
	private String lTime;
	private String fBTime;
	private String lBTime;
	private String firstOrLastSta;
	/** The row view StationLinesAdapter filled for this item. */
	private View scheduleView;

	public String getStationID() {
		return stationID;
	}

	public void setStationID(String stationID) {
		this.stationID = stationID;
	}

	public void setLineID(String lineID) {
		this.lineID = lineID;
	}

	public Line getLineBelong() {
		return lineBelong;
	}

	public void setLineBelong(Line lineBelong) {
		this.lineBelong = lineBelong;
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

	public String getfBTime() {
		return fBTime;
	}

	public void setfBTime(String fBTime) {
		this.fBTime = fBTime;
	}

	public String getlBTime() {
		return lBTime;
	}

	public void setlBTime(String lBTime) {
		this.lBTime = lBTime;
	}

	public String getFirstOrLastSta() {
		return firstOrLastSta;
	}

	public void setFirstOrLastSta(String firstOrLastSta) {
		this.firstOrLastSta = firstOrLastSta;
	}

	public View getScheduleView() {
		return scheduleView;
	}

	/**
	 * Holds a View reference, so this object lives as long as that row does.
	 */
	public void setScheduleView(View scheduleView) {
		this.scheduleView = scheduleView;
	}
}
