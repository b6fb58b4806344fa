/*
 * Background worker that keeps asking DownloadManager for the next City, downloads its archive to
 * <dataPath>/<cityID>.zip, extracts it and reports to the manager's city handler through Messages.
 * Each City moves through phases set here: 1 when taken, 2 after a successful extraction and -2 on
 * cancel or failure. On success the server version becomes the local version and is written
 * through DBAdapter. With nothing pending, the thread clears its task, marks the manager idle and
 * polls every 500 ms; the loop never exits.
 */
package info.britenix.rguidemetro.util;

import android.content.Context;
import android.os.Message;

import info.britenix.rguidemetro.models.City;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class CityDataDownloadThread extends Thread {
    DownloadManager mDM;
    private City mCityDownloading;

    private Context context;

    public CityDataDownloadThread(DownloadManager dm, Context con) {
        this.mDM = dm;
        this.context = con;
    }

    public void run() {
        while (true) {
            // The current task is passed in; a null result sends the thread to the idle branch.
            City next = mDM.getNextEntry(mCityDownloading);
            if (next != null) {
                setTask(next);
            } else {
                mDM.setDownloading(false);
                setTask(null);
                try {
                    // An interrupt only ends this sleep early and the loop goes on, so
                    // interrupting never stops the thread.
                    sleep(500);
                } catch (InterruptedException e1) {
                    continue;
                }
                continue;
            }

            // Stays true unless a malformed URL, an I/O error or a RuntimeException other than
            // "stop" occurs; the finally block then hides the progress and sets phase -2.
            boolean noerror = true;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL myURL = new URL(mCityDownloading.getPathName());
                URLConnection conn = myURL.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();
                is = conn.getInputStream();

                int fileSize = conn.getContentLength();// 根据响应获取文件大小

                // getContentLength returns -1 when the size is unknown; failing here keeps the
                // percentage below from dividing by zero, and the exception becomes message 99.
                if (fileSize <= 0)
                    throw new RuntimeException("unable to get file size");
                if (is == null)
                    throw new RuntimeException("stream is null");
                File f = new File(CommonUtil.getDataPath(context) + "/" + mCityDownloading.getCityID());
                if (f.exists() == false) {
                    f.mkdir();
                }
                fos = new FileOutputStream(CommonUtil.getDataPath(context)
                        + "/" + mCityDownloading.getCityID() + ".zip");
                byte buf[] = new byte[1024];
                int downLoadFileSize = 0;
                do {
                    // Phase -2 set from outside ends the loop quietly without extracting; the
                    // manager's cancel flag instead sets -2 and throws "stop", which the catch
                    // treats as silent.
                    if (mCityDownloading.getDownloadingPhase() == -2) {
                        break;
                    }
                    if (mDM.isMbIsCancelDownloadingCitys()) {
                        mCityDownloading.setDownloading(-2);
                        throw new RuntimeException("stop");
                    }
                    int numread = is.read(buf);
                    if (numread == -1) {
                        // At end of stream the archive is complete, and the extraction result
                        // selects phase 2 or -2.
                        int result = extractZip(mCityDownloading);
                        if (result > 0) {
                            mCityDownloading.setDownloading(2);
                        } else {
                            mCityDownloading.setDownloading(-2);
                        }
                        break;
                    }
                    fos.write(buf, 0, numread);
                    downLoadFileSize += numread;
                    // Percentage of bytes written so far: 20480 of 204800 bytes gives 10.0,
                    // truncated to a progress value of 10.
                    double ratio = (double) downLoadFileSize / fileSize * 100;
                    int iProgress = (int) ratio;
                    mCityDownloading.setDownloadProgess(iProgress);
                    if (mDM.isMbIsInMainActivity()) {
                        // Throttles progress messages: in the main activity one goes out whenever
                        // the fractional part is below 0.5, otherwise only near multiples of ten;
                        // 10.0 % 10 = 0 sends, and 10.5 % 10 = 0.5 does not.
                        if (ratio % 1 < 0.5) {
                            Message msg = mDM.getCityHandler().obtainMessage();
                            msg.what = 1;
                            msg.sendToTarget();
                        }
                    } else if (ratio % 10 < 0.5) {
                        Message msg = mDM.getCityHandler().obtainMessage();
                        msg.what = 1;
                        msg.sendToTarget();
                    }
                } while (true);

                if (mCityDownloading.getDownloadingPhase() == 2) {
                    mCityDownloading.setLocalVersion(mCityDownloading.getServerVersion());
                    upDateCityVer(mCityDownloading);
                    Message msg = mDM.getCityHandler().obtainMessage();
                    msg.what = 2;
                    msg.sendToTarget();
                } else if (mCityDownloading.getDownloadingPhase() == -2) {

                }
            } catch (MalformedURLException e) {
                // Handler codes used here: 1 progress, 2 finished, 99 bad URL or other failure,
                // 101 I/O error.
                Message msg = mDM.getCityHandler().obtainMessage();
                msg.what = 99;
                msg.sendToTarget();
                noerror = false;
            } catch (IOException e) {
                Message msg = mDM.getCityHandler().obtainMessage();
                msg.what = 101;
                msg.sendToTarget();
                noerror = false;
            } catch (NullPointerException e) {
            } catch (RuntimeException re) {
                if (re.getMessage().equals("stop")) {

                } else {
                    Message msg = mDM.getCityHandler().obtainMessage();
                    msg.what = 99;
                    msg.sendToTarget();
                    noerror = false;
                }
            } finally {
                // Closed on every path: success, cancel and errors alike.
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
                // Cancel ("stop") and a swallowed NullPointerException leave noerror true, so only
                // the listed failures reset visibility and phase here.
                if (noerror == false) {
                    mCityDownloading.setProgressVisible(false);
                    mCityDownloading.setDownloading(-2);
                }
            }
        }
    }

    /**
     * Clears the cache directory and extracts <cityID>.zip from the data path. Only if that
     * returns a positive value does it extract <cityID>/<cityID>_b.zip with the last flag true. It
     * returns the second result, with any value that is not positive mapped to -1.
     */
    private int extractZip(City req) {
        int cityID = req.getCityID();
        CommonUtil.deleteDir(new File(CommonUtil.getCacheDir_path()));
        CommonUtil.deleteDir(new File(CommonUtil.getCacheDir_path() + "/" + cityID));
        int resultCityID = CommonUtil.extractZipFile(CommonUtil.getDataPath(context) + "/"
                + cityID + ".zip", cityID, null, false);
        int resultCityID_b = 0;
        if (resultCityID > 0) {
            resultCityID_b = CommonUtil.extractZipFile(CommonUtil.getDataPath(context) + "/"
                    + cityID + "/" + cityID + "_b.zip", cityID, null, true);
        }
        resultCityID_b = resultCityID_b > 0 ? resultCityID_b : -1;

        return resultCityID_b;
    }


    /**
     * Marks a non-null city as phase 1 before making it current; null clears the current task.
     */
    public void setTask(City city) {
        if (city != null) {
            city.setDownloading(1);
        }
        mCityDownloading = city;
    }

    private void upDateCityVer(City city) {
        DBAdapter db = DBAdapter.getSingleton(context);
        db.open("city");
        db.upDateCityVerInfo(city.getCityID(), Float.valueOf(city.getLocalVersion()));
        db.close();
    }
}
