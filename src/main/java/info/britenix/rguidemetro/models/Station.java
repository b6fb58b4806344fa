package info.britenix.rguidemetro.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * One station of the loaded city, as StationManager reads it from the Station table.
 */
public class Station {
	private String stationID;
	private String nameChs;
	private String nameCht;
	private String nameEn;
	private String namePY;
	private double latitude;
	private double longitude;
	private int position;
	private int mapX;
	private int mapY;
	private boolean inConstruction;
	/**
	 * How many times the deals service was tried for this station; DianpingDealManager raises it.
	 */
	private int tryGetDealCount;

	public String getStationID() {
		return stationID;
	}

	public void setStationID(String stationID) {
		this.stationID = stationID;
	}

	public void setNameChs(String nameChs) {
		this.nameChs = nameChs;
	}

	public void setNameCht(String nameCht) {
		this.nameCht = nameCht;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNamePY() {
		return namePY;
	}

	public void setNamePY(String namePY) {
		this.namePY = namePY;
	}

	/**
	 * Same locale rule as Line.getName: zh_TW gives the traditional name, any English locale the
	 * English one, every other the simplified Chinese name.
	 */
	public String getName(Context context) {
		String name;
		Resources rs = context.getResources();
		Configuration config = rs.getConfiguration();
		Locale locale = config.locale;
		if(Locale.TRADITIONAL_CHINESE.equals(locale))
			name = nameCht;
		else if(Locale.ENGLISH.getLanguage().equals(locale.getLanguage()))
			name = nameEn;
		else
			name = nameChs;

		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getMapX() {
		return mapX;
	}

	public void setMapX(int mapX) {
		this.mapX = mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public void setMapY(int mapY) {
		this.mapY = mapY;
	}

	public boolean getInConstruction() {
		return inConstruction;
	}

	public void setInConstruction(boolean inConstruction) {
		this.inConstruction = inConstruction;
	}

	public int getTryGetDealCount() {
		return tryGetDealCount;
	}

	public void setTryGetDealCount(int tryGetDealCount) {
		this.tryGetDealCount = tryGetDealCount;
	}
}
