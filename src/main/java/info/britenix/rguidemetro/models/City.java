/*
 * Holds one city's metro data set: the names of the city, the metro system and the fare card, each
 * in simplified Chinese, traditional Chinese and English, along with fare rates, currency, version
 * strings, download state, list position and bitmaps. The locale-aware getters choose a language
 * variant and store the choice in msCityName, msMetroName or msCardName. Each of the three
 * constructors sets the local and mini versions to "-1", the server version to "" and the download
 * phase to -1. The first two also fill the list-display or download fields. Everything else is set
 * through plain accessor pairs.
 */
package info.britenix.rguidemetro.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.Locale;

public class City {
    /**
     * Each name exists in three variants: Chs is returned for most locales, Zht for zh_TW and En
     * for English locales.
     */
    private String msCityNameChs;
    private String msCityNameZht;
    private String msCityNameEn;
    private String msMetroNameChs;
    private String msMetroNameZht;
    private String msMetroNameEn;
    private String msCardNameChs;
    private String msCardNameZht;
    private String msCardNameEn;
    
    private String msCurrency;
    /**
     * These three hold the name last chosen by their locale getter and are overwritten on every
     * call. A value given through setMetroName or setCardName lasts only until the matching getter
     * runs.
     */
    private String msCityName;
    private String msMetroName;
    private String msCardName;
    
    /**
     * Versions are kept as strings. "-1" marks an unset local or mini version and "" an unset
     * server version; every constructor sets these.
     */
    private String msLocalVersion;
    private String msServerVersion;
    private String msLocalMiniVersion;
        
    /**
     * The four rates stay 0 until set and are stored and returned as given.
     */
    private float msRateCard;
    private float msRateStudent;
    private float msRateConce;
    private float msRateCardConce;
    
    private int miPicResID;
    private int miCityID;
    /**
     * The download phase starts at -1 in every constructor. It is written by setDownloading and
     * read by getDownloadingPhase.
     */
    private int miDownloading;
    private int miDownloadProgess;
    /**
     * Only the first constructor and setSize fill mlSize; otherwise it stays 0.
     */
    private long mlSize;
    private boolean mbShowProgress;
    private int miPositioninList;
    /**
     * getPathName joins msUrl and msFileName with no separator, so msUrl must end with one. "dir/"
     * plus "a.zip" gives "dir/a.zip".
     */
    private String msUrl;
    private String msFileName;
    private boolean mbUpdated;
    private boolean mbIsDivider;
    
    private Bitmap mbiCityBitmap;
    private Bitmap mbiCityBitmapLine;
    private Bitmap mbiCityBitmapWhite;
    
    /**
     * The msCityName parameter goes into the simplified Chinese field. The msCityName field itself
     * stays null until getCityName runs. The URL and file name stay null, so getPathName gives
     * "nullnull".
     */
    public City(int cityID, String msCityName, int miPicResID, int miProgess, long mlSize, boolean showProgress, int position, boolean isDivider){
    	this.miCityID = cityID;
        this.msCityNameChs = msCityName;
        this.miPicResID = miPicResID;
        this.miDownloadProgess = miProgess;
        this.mlSize = mlSize;
        this.mbShowProgress = showProgress;
        this.miPositioninList = position;
        this.mbIsDivider = isDivider;
        
        miDownloading = -1;
        msLocalVersion = "-1";
        msLocalMiniVersion = "-1";
        msServerVersion = "";
    }
    
    /**
     * Fills the URL and file name that getPathName joins. The size and progress stay 0, and
     * showing progress and the divider flag stay false.
     */
    public City(int cityID, String cityName, int picResID, String url, String path, String filename, int position){
    
    	this.miCityID = cityID;
    	msCityNameChs = cityName;
		miPicResID = picResID;
		this.msUrl = url;
		this.msFileName = filename;
		miPositioninList = position;
		miDownloading = -1;
		msLocalVersion = "-1";
		msLocalMiniVersion = "-1";
		msServerVersion = "";
		
    }
    
    /**
     * Leaves every name, rate, URL and bitmap at its default, to be filled through the setters.
     */
    public City(){
    	miDownloading = -1;
    	msLocalVersion = "-1";
    	msLocalMiniVersion = "-1";
    	msServerVersion = "";
    }
    
    public int getCityID() {
        return miCityID;
    }
    
    public void setCityID(int miCityID) {
        this.miCityID = miCityID;
    }
    
    /**
     * Picks a name by comparing the locale with Locale.TRADITIONAL_CHINESE (zh_TW) and the language
     * of Locale.ENGLISH (en, so en_US too). Every other locale gets the simplified Chinese name.
     * The result is also stored in msCityName.
     */
    public String getCityName(Context context) { 
    	Resources rs = context.getResources(); 
    	Configuration config = rs.getConfiguration(); 
    	Locale locale = config.locale; 
    	if(Locale.TRADITIONAL_CHINESE.equals(locale)){
    		msCityName = getCityNameZht();
    	}else if(Locale.ENGLISH.getLanguage().equals(locale.getLanguage())){
    		msCityName = getCityNameEn();
    	}else{
    		msCityName = getCityNameChs();
    	}

        return msCityName;
    }
    
    public String getCityNameChs() {
        return msCityNameChs;
    }
    
    public void setCityNameChs(String msCityNameChs) {
        this.msCityNameChs = msCityNameChs;
    }
    
    public String getCityNameEn() {
        return msCityNameEn;
    }
    
    public void setCityNameEn(String msCityNameEn) {
        this.msCityNameEn = msCityNameEn;
    }
    
    public String getCityNameZht() {
        return msCityNameZht;
    }
    
    public void setCityNameZht(String msCityNameZht) {
        this.msCityNameZht = msCityNameZht;
    }
    
    /**
     * Uses the same locale rule as getCityName and stores the result in msMetroName. en_GB has
     * language "en" and gets the English name. zh_HK is not equal to zh_TW, so it gets the
     * simplified Chinese name.
     */
    public String getMetroName(Context context) {
    	Resources rs = context.getResources(); 
    	Configuration config = rs.getConfiguration(); 
    	Locale locale = config.locale; 
    	if(Locale.TRADITIONAL_CHINESE.equals(locale)){
    		msMetroName = getMetroNameZht();
    	}else if(Locale.ENGLISH.getLanguage().equals(locale.getLanguage())){
    		msMetroName = getMetroNameEn();
    	}else{
    		msMetroName = getMetroNameChs();
    	}

        return msMetroName;
    }
	
    public void setMetroName(String msMetroName) {
        this.msMetroName = msMetroName;
    }
    
    public String getMetroNameChs() {
        return msMetroNameChs;
    }
    
    public void setMetroNameChs(String msMetroNameChs) {
        this.msMetroNameChs = msMetroNameChs;
    }
    
    public String getMetroNameEn() {
        return msMetroNameEn;
    }
    
    public void setMetroNameEn(String msMetroNameEn) {
        this.msMetroNameEn = msMetroNameEn;
    }
    
    public String getMetroNameZht() {
        return msMetroNameZht;
    }
    
    public void setMetroNameZht(String msMetroNameZht) {
        this.msMetroNameZht = msMetroNameZht;
    }
    
    public String getFileName() {
        return msFileName;
    }
    
    public void setFileName(String msFileName) {
        this.msFileName = msFileName;
    }
    
    public String getCurrency() {
        return msCurrency;
    }
    
    public void setCurrency(String msCurrency) {
        this.msCurrency = msCurrency;
    }
    
    /**
     * Uses the same locale rule again, with the result stored in msCardName; a locale such as
     * fr_FR falls through to the simplified Chinese card name.
     */
    public String getCardName(Context context) {
    	Resources rs = context.getResources(); 
    	Configuration config = rs.getConfiguration(); 
    	Locale locale = config.locale; 
    	if(Locale.TRADITIONAL_CHINESE.equals(locale)){
    		msCardName = getCardNameZht();
    	}else if(Locale.ENGLISH.getLanguage().equals(locale.getLanguage())){
    		msCardName = getCardNameEn();
    	}else{
    		msCardName = getCardNameChs();
    	}

        return msCardName;
    }
    
    public void setCardName(String msCardName) {
        this.msCardName = msCardName;
    }
    
    public String getCardNameChs() {
        return msCardNameChs;
    }
    
    public void setCardNameChs(String msCardNameChs) {
        this.msCardNameChs = msCardNameChs;
    }
    
    public String getCardNameEn() {
        return msCardNameEn;
    }
    
    public void setCardNameEn(String msCardNameEn) {
        this.msCardNameEn = msCardNameEn;
    }
    
    public String getCardNameZht() {
        return msCardNameZht;
    }
    
    public void setCardNameZht(String msCardNameZht) {
        this.msCardNameZht = msCardNameZht;
    }
    
    public String getLocalVersion() {
        return msLocalVersion;
    }
    
    public void setLocalVersion(String msLocalVersion) {
        this.msLocalVersion = msLocalVersion;
    }
    
    public String getServerVersion() {
        return msServerVersion;
    }
    
    public void setServerVersion(String msServerVersion) {
        this.msServerVersion = msServerVersion;
    }
    
    public float getRateCard() {
        return msRateCard;
    }
    
    public void setRateCard(float msRateCard) {
        this.msRateCard = msRateCard;
    }
    
    public float getRateStudent() {
        return msRateStudent;
    }
    
    public void setRateStudent(float msRateStudent) {
        this.msRateStudent = msRateStudent;
    }
    
    public float getRateConce() {
        return msRateConce;
    }
    
    public void setRateConce(float msRateConce) {
        this.msRateConce = msRateConce;
    }
    
    public float getRateCardConce() {
        return msRateCardConce;
    }
    
    public void setRateCardConce(float msRateCardConce) {
        this.msRateCardConce = msRateCardConce;
    }
    
    public int getPicResID() {
        return miPicResID;
    }
    
    public void setPicResID(int miPicResID) {
        this.miPicResID = miPicResID;
    }
    
    public int getDownloadingPhase() {
        return miDownloading;
    }
    
    public void setDownloading(int miDownloading) {
        this.miDownloading = miDownloading;
    }
    
    public int getDownloadProgess() {
        return miDownloadProgess;
    }
    
    public void setDownloadProgess(int miDownloadProgess) {
        this.miDownloadProgess = miDownloadProgess;
    }
    
    public long getSize() {
        return mlSize;
    }
    
    public void setSize(long mlSize) {
        this.mlSize = mlSize;
    }
    
    /**
     * Plain string concatenation, so a null part is written as "null". The URL "dir/" with a null
     * file name gives "dir/null".
     */
    public String getPathName(){
    	return msUrl + msFileName;
    }
    
    public String getUrl() {
		return msUrl;
	}

	public void setUrl(String msUrl) {
		this.msUrl = msUrl;
	}

	public boolean isProgressVisible() {
        return mbShowProgress;
    }
    
    public void setProgressVisible(boolean mbShowProgress) {
        this.mbShowProgress = mbShowProgress;
    }
    
    public String getLocalMiniVersion() {
        return msLocalMiniVersion;
    }
    
    public void setLocalMiniVersion(String msLocalMiniVersion) {
        this.msLocalMiniVersion = msLocalMiniVersion;
    }
    
    public int getPositioninList() {
        return miPositioninList;
    }
    
    public void setPositioninList(int miPositioninList) {
        this.miPositioninList = miPositioninList;
    }
    
    /**
     * False until setUpdated is called; no constructor sets it.
     */
    public boolean isUpdated() {
        return mbUpdated;
    }
    
    public void setUpdated(boolean mbUpdated) {
        this.mbUpdated = mbUpdated;
    }
    
    public boolean isIsDivider() {
        return mbIsDivider;
    }
    
    public void setIsDivider(boolean mbIsDivider) {
        this.mbIsDivider = mbIsDivider;
    }
    
    /**
     * The three bitmaps are filled only through their setters and are null until then.
     */
    public Bitmap getCityBitmap() {
        return mbiCityBitmap;
    }
    
    public void setCityBitmap(Bitmap mbiCityBitmap) {
        this.mbiCityBitmap = mbiCityBitmap;
    }
    
    public Bitmap getCityBitmapLine() {
        return mbiCityBitmapLine;
    }
    
    public void setCityBitmapLine(Bitmap mbiCityBitmapLine) {
        this.mbiCityBitmapLine = mbiCityBitmapLine;
    }
    
    public Bitmap getCityBitmapWhite() {
        return mbiCityBitmapWhite;
    }
    
    public void setCityBitmapWhite(Bitmap mbiCityBitmapWhite) {
        this.mbiCityBitmapWhite = mbiCityBitmapWhite;
    }
}
