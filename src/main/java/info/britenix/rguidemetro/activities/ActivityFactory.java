package info.britenix.rguidemetro.activities;

/**
 * Live screens that other classes call back into; each activity sets its own field in onCreate.
 */
public class ActivityFactory {
	public static StationMapActivity stationMap;
	public static MetroMapActivity metroMap;
	public static SearchStarAndEndActivity searchStarAndEnd;
}
