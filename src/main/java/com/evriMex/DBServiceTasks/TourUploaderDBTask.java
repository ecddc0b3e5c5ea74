/*
 * Extends the superclass's GPX step with the upload itself: the GPX is deleted-and-rezipped, the
 * tour's statistics are filled in, and a key=value POST body is streamed out before the JSON reply
 * is read. Progress text travels through the ProgressMessage field, which must be written before
 * each publishProgress because onProgressUpdate only copies that field to the shared dialog. The
 * portal id parsed from the reply is kept in tourPortalID until onPostExecute hands it, with the
 * state code, to the upload adaptor on the UI thread.
 */
package com.evriMex.DBServiceTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourStatisticsDataRetrieverAdaptor;
import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.Entities.Tour;
import com.evriMex.R;
import com.evriMex.serviceModel.TourStatisticsDataModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uploads a finished tour to the portal: TourGpxConstructingTask writes the GPX, which is zipped
 * and posted as upper-case hex with the tour's data and native statistics to /api/save-tour. The
 * reply's message is the portal tour id, handed on through postTourFileUploading.
 */
public class TourUploaderDBTask extends TourGpxConstructingTask implements TourStatisticsDataRetrieverAdaptor {

	private static final String DEBUG = "TourUploaderDBTask";

	private TourUploadAdaptor uploadNeeder = null;
	private ProgressDialog processDialog = null;
	private Context cx = null;

	/**
	 * The published integer itself is ignored; only this field, written in the background and read
	 * on the UI thread, reaches the dialog.
	 */
	private String ProgressMessage;

	/**
	 * Stays empty unless the reply's status contains created, so every other outcome passes an
	 * empty id to postTourFileUploading.
	 */
	private String tourPortalID = "";

	private String gpxFilePath;
	private String zipFilePath;

	public TourUploaderDBTask(Context cx, TourUploadAdaptor uploadNeeder,
			ProgressDialog processDialog,boolean isPaused) {
		super(cx, uploadNeeder, processDialog, isPaused);
		this.uploadNeeder = uploadNeeder;
		this.processDialog = processDialog;
		this.cx = cx;

		// the file TourGpxConstructingTask writes
		gpxFilePath=Environment.getExternalStorageDirectory()+"/EvriMexLog/"+"tour.gpx";
		// The zip sits next to the GPX in EvriMexLog and is deleted and rebuilt on every upload.
		zipFilePath=Environment.getExternalStorageDirectory()+"/EvriMexLog/"+"tour.zip";
	}

	/**
	 * Returns SUCCESSFUL_STATE with the portal id, PORTAL_FAIL_STATE when the portal answers
	 * without "created" (its message kept in uploadStateMsg), FAILED_STATE otherwise.
	 */
	@Override
	protected Integer doInBackground(Tour... params) {

		Tour tour = params[0];
		// Any result other than SUCCESSFUL_STATE from the GPX step stops here, before anything is
		// zipped or sent.
		if (super.doInBackground(params) != SUCCESSFUL_STATE) {
			JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "couldn't construct gpx file");
			return FAILED_STATE;
		}

		ProgressMessage = cx.getString(R.string.uploading_compressing_text);
		publishProgress(0);
		JalteVia.deleteFile(zipFilePath);
		JalteVia.compress(gpxFilePath, zipFilePath);

		ProgressMessage = cx.getString(R.string.uploading_file_text);
		publishProgress(1);
		// fills the tour's native statistics (motion time, distance, altitude, speed in metres)
		new TourStatisticsDBTask(this, cx).getStatisticsData(tour.getTourID(), true, tour);
		try {
			// getString returns null when no token is stored, and calling getBytes on null throws,
			// which the catch turns into FAILED_STATE.
			String access_token = new String(cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).getString("CMTAuthenticationToken", null).getBytes(), "UTF8");

			String link = cx.getString(R.string.application_api_url)+"/api/save-tour";
			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());

			// The token opens the body without a leading ampersand; every later field comes from
			// param, which prefixes one.
			os.write("access_token="+URLEncoder.encode(access_token, "UTF-8"));
			os.write(param("tour_name", tour.getTourName()));
			os.write(param("tour_category", tour.getTourCategory()));
			os.write(param("tour_privacy", tour.getTourPrivacy()));
			// Start and end dates are sent as UTC in the API's format, built from their epoch
			// milliseconds.
			os.write(param("start_date", JalteVia.getUTCTimewithApiFormat(tour.getTourStartDate().getTime())));
			os.write(param("end_date", JalteVia.getUTCTimewithApiFormat(tour.getTourEndDate().getTime())));
			os.write(param("start_comment", tour.getTourStartComment()));
			os.write(param("end_comment", tour.getTourEndComment()));
			os.write(param("tour_rate", tour.getTourRate()));
			// The four sharing and visibility flags are sent as ints rather than true or false.
			os.write(param("is_portal_shared", JalteVia.convertBooleanToInt(tour.isPortalShared())));
			os.write(param("is_fb_shared", JalteVia.convertBooleanToInt(tour.isFBShared())));
			os.write(param("is_tw_shared", JalteVia.convertBooleanToInt(tour.isTWShared())));
			os.write(param("is_home_hidden", JalteVia.convertBooleanToInt(tour.isHomeHidden())));
			os.write(param("guid", tour.getGUID()));
			os.write(param("motion_time", tour.getInMotionTime()));
			os.write(param("total_distance", tour.getTotalDistanceNative()));
			os.write(param("distance_unit", tour.getTotalDistanceUnitNative()));
			os.write(param("avg_altitude", tour.getAvgAltitude()));
			os.write(param("altitude_unit", tour.getAvgAltitudeUnit()));
			os.write(param("avg_speed", tour.getAvgSpeed()));
			os.write(param("speed_unit", tour.getSpeedUnit()));

			// the zipped GPX as upper-case hex, read in max_chunk blocks
			os.write("&tour_data=");
			// Each byte becomes two hex digits, high nibble first. For byte 0x5A, (0x5A & 0xF0) >>
			// 4 = 5 gives '5' and 0x5A & 0x0F = 10 gives 'A'. The masks also keep negative bytes
			// in range: byte -1 gives (0xFF & 0xF0) >> 4 = 15, i.e. "FF".
			final String HEXES = "0123456789ABCDEF";
			FileInputStream in = new FileInputStream(zipFilePath);
			// max_chunk is inherited; each read fills at most that many bytes, and only count of
			// them are encoded, so a short last block adds no padding.
			byte[] buffer = new byte[max_chunk];
			int count;
			while ((count = in.read(buffer)) != -1) {
				StringBuilder hex = new StringBuilder();
				for (int k = 0; k < count; k++) {
					hex.append(HEXES.charAt((buffer[k] & 0xF0) >> 4)).append(HEXES.charAt(buffer[k] & 0x0F));
				}
				os.write(hex.toString());
			}
			in.close();
			os.flush();

			String results = "";
			// Reading the input stream is what completes the request; an error status makes it
			// throw, which ends in FAILED_STATE. Reply lines are joined without line breaks.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				results += line;
			}
			os.close();
			reader.close();

			// The reply must be a JSON object with string fields message and status; anything else
			// throws and ends in FAILED_STATE.
			JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
			String message = globalScope.getString("message");
			String statusStr = globalScope.getString("status");
			// This is a case-insensitive substring test, so both "Created" and "201 CREATED" count
			// as success.
			if (statusStr.toLowerCase().contains("created")) {
				tourPortalID = message;
				JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "tour uploaded, portal id : " + tourPortalID);
				return SUCCESSFUL_STATE;
			}
			uploadStateMsg = message;
			JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "portal refused the tour : " + message);
			return PORTAL_FAIL_STATE;
		}
		catch (Exception e) {
			// no token, no connection or an unreadable reply
			JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "failed to upload the tour");
			return FAILED_STATE;
		}
	}

	private String param(String key, Object value) throws Exception {
		// For example, param("tour_name", "My tour") gives "&tour_name=My+tour", and a null value
		// gives "&tour_name=". Numbers and booleans pass through String.valueOf first.
		return "&" + key + "=" + URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Whatever value is published, the dialog shows the text last stored in ProgressMessage.
		processDialog.setMessage(ProgressMessage);
	}

	/**
	 * The dialog stays up: the caller goes on with the pictures and the log.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		uploadNeeder.postTourFileUploading(result, tourPortalID);
	}

	/**
	 * getStatisticsData writes the native values into the tour; the model itself is not needed.
	 */
	@Override
	public void setREtrievedData(TourStatisticsDataModel statisticsData) {

	}
}
