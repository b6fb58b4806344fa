/*
 * Models a metro line that is itself an ordered ArrayList of its LineStation entries, plus the
 * line's metadata: localized names, colour, icon name and bitmap, terminal station IDs, a station
 * count, a type, an order ID and hide and circle flags. getName picks the name by locale. The two
 * lookup methods scan the list in order and return the first entry whose station ID or route ID
 * matches, or null. contains is overridden so that LineStation.equals decides whether an element
 * matches.
 */
package info.britenix.rguidemetro.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Locale;

public class Line extends ArrayList<LineStation>{
	/**
	 * ArrayList is Serializable, so a fixed ID keeps the serialized form steady when fields
	 * change.
	 */
	private static final long serialVersionUID = -655466406353541558L;
	private String id;
	private String nameChs;
	private String nameCht;
	private String nameEn;
	private String nameIcon;
	private String color;
	/**
	 * These are the terminal station IDs. StationLinesAdapter looks them up in StationManager to
	 * label the travel direction on lines that are not circles.
	 */
	private String oriStaID;
	private String desStaID;
	/**
	 * numSta is stored apart from the list and is not derived from size(), so the two can differ.
	 */
	private int numSta;
	private boolean isHide;
	private String lineType;
	private String orderID;
	/**
	 * On circle lines StationLinesAdapter names directions after the neighbouring stations instead
	 * of these terminals.
	 */
	private boolean isCircle;

	private Bitmap bitmap;

	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getNameChs() {
		return nameChs;
	}


	public void setNameChs(String nameChs) {
		this.nameChs = nameChs;
	}


	public String getNameCht() {
		return nameCht;
	}


	public void setNameCht(String nameCht) {
		this.nameCht = nameCht;
	}


	public String getNameEn() {
		return nameEn;
	}


	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}


	/**
	 * Compares the locale with the Locale constants, like City: zh_TW gives the traditional name,
	 * any English locale (en, en_US...) the English one, every other the simplified Chinese name.
	 */
	public String getName(Context context) { 
		String name;
		Resources rs = context.getResources(); 
		Configuration config = rs.getConfiguration(); 
		Locale locale = config.locale; 
		if(Locale.TRADITIONAL_CHINESE.equals(locale))
			name = getNameCht();
		else if(Locale.ENGLISH.getLanguage().equals(locale.getLanguage()))
			name = getNameEn();
		else
			name = getNameChs();
	
		return name;
	}


	public String getColor() {
		return color;
	}


	public void setColor(String color) {
		this.color = color;
	}


	public Bitmap getBitmap() {
		return bitmap;
	}


	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}


	public String getNameIcon() {
		return nameIcon;
	}


	public void setNameIcon(String nameIcon) {
		this.nameIcon = nameIcon;
	}

	public String getOriStaID() {
	    return oriStaID;
	}

	public void setOriStaID(String oriStaID) {
	    this.oriStaID = oriStaID;
	}

	public String getDesStaID() {
	    return desStaID;
	}

	public void setDesStaID(String desStaID) {
	    this.desStaID = desStaID;
	}

	public int getNumSta() {
	    return numSta;
	}

	public void setNumSta(int numSta) {
	    this.numSta = numSta;
	}

	public boolean getHide() {
	    return isHide;
	}

	public void setHide(boolean isHide) {
	    this.isHide = isHide;
	}

	public String getLineType() {
	    return lineType;
	}

	public void setLineType(String lineType) {
	    this.lineType = lineType;
	}

	public String getOrderID() {
	    return orderID;
	}

	public void setOrderID(String orderID) {
	    this.orderID = orderID;
	}

	public boolean getCircle() {
	    return isCircle;
	}

	public void setCircle(boolean isCircle) {
	    this.isCircle = isCircle;
	}

	/**
	 * A linear scan in list order. When two entries share a station ID the first wins, and null is
	 * returned when none matches.
	 */
	public LineStation getLineStationByID(String id){
		LineStation tmp = null;

		for(int i=0; i<this.size(); i++){
			LineStation ls = this.get(i);
			if(ls.getStationID().equals(id)){
				tmp = this.get(i);
				break;
			}
		}

		return tmp;
	}
	
	/**
	 * Works the same way as getLineStationByID but matches on the route ID of each LineStation.
	 */
	public LineStation getLineStationsByRouteID(String id){
		LineStation tmp = null;

		for(int i=0; i<this.size(); i++){
			LineStation ls = this.get(i);
			if(ls.getLineStationRouteID().equals(id)){
				tmp = this.get(i);
				break;
			}
		}

		return tmp;
	}

	/**
	 * Compares each element with ls.equals(o), the reverse of ArrayList's own o.equals(element)
	 * order, so LineStation.equals decides a match. An empty line returns false.
	 */
	@Override
	public boolean contains(Object o){
		boolean found = false;

		for(int i=0; i<this.size(); i++){
		    LineStation ls = this.get(i);
            if(ls.equals(o)){
                found = true;
                break;
            }else{
                found = false;
            }
        }

		return found;
	}
	
}
