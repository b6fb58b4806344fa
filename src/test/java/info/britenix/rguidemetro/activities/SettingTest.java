package info.britenix.rguidemetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.models.City;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.DBAdapter;
import info.britenix.rguidemetro.util.DownloadManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private Setting open(int cityID) throws Exception {
		TestApp.installCity(cityID);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	private static City city3() {
		return DownloadManager.getSingleton().getCityByID(3);
	}

	private static void waitToast(Setting a, int res) throws Exception {
		TestApp.waitFor(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void waitIntent(Setting a, String url) throws Exception {
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	// update check while the city data is current
	@Test
	public void checkWithCurrentDataSaysLatest() throws Exception {
		Setting a = open(3);
		a.findViewById(R.id.updatepackage).performClick();
		waitToast(a, R.string.latestzip);
	}

	/** A new process: the loading screen reads city.db, then Settings open. */
	private static Setting restart() throws Exception {
		TestApp.reset();
		Robolectric.buildActivity(BriteNixLoading.class).setup();
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	// newer data on the server is downloaded (the dialog fills) and installed, and
	// its version is kept: the next check says the data is current, and so does one after a restart
	@Test
	public void newerDataIsDownloadedAndInstalled() throws Exception {
		open(3);
		DBAdapter db = DBAdapter.getSingleton(RuntimeEnvironment.getApplication());
		db.open("city");
		db.upDateCityVerInfo(3, 0.9f);
		db.close();
		Setting a = restart();
		File map = new File(CommonUtil.getDataPath(a), "3/3_b/route_map_0.png");
		assertTrue(map.delete());
		a.findViewById(R.id.updatepackage).performClick();
		waitToast(a, R.string.loadingzipcomplete);
		assertTrue(map.exists());
		assertTrue(new File(CommonUtil.getDataPath(a), "3/3.db").exists());
		boolean filled = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			filled |= d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 100
					&& ((ProgressDialog) d).getProgress() == 100;
		assertTrue(filled);
		a.findViewById(R.id.updatepackage).performClick();
		waitToast(a, R.string.latestzip);
		ShadowToast.reset();
		a = restart();
		a.findViewById(R.id.updatepackage).performClick();
		waitToast(a, R.string.latestzip);
	}

	// Cancel stops a running download
	@Test
	public void cancelStopsTheDownload() throws Exception {
		Setting a = open(3);
		city3().setLocalVersion("0.9");
		a.findViewById(R.id.updatepackage).performClick();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().equals("GetLatestZipThread"))
				t.join(15000); // the check's answer is queued
		// holding the main queue's lock stalls the download thread at its first message, so Cancel comes first
		synchronized (Looper.getMainLooper().getQueue()) {
			shadowOf(Looper.getMainLooper()).idle();
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitToast(a, R.string.canceldownzip);
	}

	// the app is too old for the city's data: the server's comment, Download opens the .apk
	@Test
	@Config(qualifiers = "en")
	public void tooOldAppOffersTheApk() throws Exception {
		offersTheApk();
	}

	// an English locale with a region gets the English comment too
	@Test
	@Config(qualifiers = "en-rUS")
	public void tooOldAppOffersTheApkInRegionalEnglish() throws Exception {
		offersTheApk();
	}

	private void offersTheApk() throws Exception {
		Setting a = open(101);
		a.findViewById(R.id.updatepackage).performClick();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please download the new version of the app for the latest Taipei data.",
				shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitIntent(a, "http://api.updates.example/android/apk/rguidemetro.apk");
	}

	// the download-page row opens the address the server gives
	@Test
	public void downloadPageRowOpensServerAddress() throws Exception {
		Setting a = open(3);
		a.findViewById(R.id.apkdownload).performClick();
		waitIntent(a, "http://api.updates.example/android/apk/");
	}

	// rule: getLatestZipUrl compares the server's ver "1.0" with the local version
	@Test
	public void latestZipUrlComparesVersions() throws Exception {
		Setting a = open(3);
		String zip = "http://api.transitapp.example/data/3.zip";
		String[][] cases = { { "0.9", zip }, { "0.95", zip }, { "1.0", "" }, { "1.00", "" }, { "1.05", "" },
				{ "1.5", "" }, { "2.0", "" } };
		for (String[] c : cases) {
			city3().setLocalVersion(c[0]);
			assertEquals(c[0], c[1], a.getLatestZipUrl());
		}
	}
}
