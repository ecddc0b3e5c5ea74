/*
 * Builds a GPX track file on external storage from a tour's waypoints in the background and
 * reports the outcome to a TourUploadAdaptor. doInBackground walks the tour's pause and resume
 * statuses from TourDBController and writes one trkseg per interval between them. Within each
 * segment, writeWayPointHeader and writeWayPointFooter write every trkpt as an open/close pair.
 * The outcome is kept in uploadState and returned, and onPostExecute, on the UI thread, dismisses
 * any progress dialog and passes that result to the adaptor.
 */
package com.evriMex.DBServiceTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.BoundedRange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

public class TourGpxConstructingTask extends AsyncTask<Tour, Integer, Integer> {


	private static final String DEBUG = "TourUploaderDBTask";

	/**
	 * Starts as FAILED_STATE, so a null tour or a tour whose state is not 2 is reported as failed
	 * without anything being written.
	 */
	public int uploadState = 2;
	public String uploadStateMsg = "";
	private TourUploadAdaptor uploadNeeder = null;
	private ProgressDialog processDialog = null;
	private Context cx = null;

	private String ProgressMessage;

	public static final int max_chunk = 1024;

	Tour currentTour = null;

	private String tourPortalID = "";
	
	private boolean isTourPaused;

	public static final int SUCCESSFUL_STATE = 1;
	public static final int FAILED_STATE = 2;
	public static final int PORTAL_FAIL_STATE = 3;
	
	private String tempFilePath;

	public TourGpxConstructingTask(Context cx, TourUploadAdaptor uploadNeeder,
			ProgressDialog processDialog,boolean isPaused) {
		this.uploadNeeder = uploadNeeder;
		this.processDialog = processDialog;
		this.cx = cx;
		
		this.isTourPaused=isPaused;

		tempFilePath=Environment.getExternalStorageDirectory()+"/EvriMexLog/"+"tour.gpx";
		JalteVia.checkForDirectory(Environment.getExternalStorageDirectory()+"/EvriMexLog/");

	}

	@Override
	protected Integer doInBackground(Tour... params) {

		currentTour = params[0];

		// Only tours with state 2 are exported, and any earlier file at the path is removed first.
		if (currentTour != null && currentTour.getTourState() == 2) {
			deleteFile(tempFilePath);
			Writer out = null;
			try {
				
				JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "start constructing gpx file");
				out = new OutputStreamWriter(new FileOutputStream(tempFilePath),"UTF8");

				String temp = "<gpx version=\"1.1\" creator=\"ExampleCreator\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>";
				out.write(temp);
				
				TourDBController tourController = TourDBController
						.getInstance();
				BoundedRange wpBounds = tourController.getWayPointsMinMaxForTour(currentTour.getTourID());

				// no waypoint range available for this tour
				if (wpBounds == null) {
					// Returns before uploadState is set, but the finally block still closes the
					// partly written file.
					return FAILED_STATE;
				}

				long minTimeStamp = currentTour.getTourStartDate().getTime();
				long maxTimeStamp = currentTour.getTourStartDate().getTime();

				// Cursors for the segment walk: the waypoint indexes start at the lowest waypoint
				// and the timestamps at the tour start. Example: bounds 10..50, start 1000, a
				// pause (status 4) at waypoint 20 with time 5000, a resume at 22 with time 7000,
				// and a finish (status 2) at 50 with time 9000. Segment one covers 10..20, plus a
				// closing point at 5000. maxWpIndex then becomes 22, and segment two covers 22..50
				// with times of at least 7000.
				int wpStatusState = 4;
				int minWpIndex = wpBounds.getMinValue();
				int maxWpIndex = wpBounds.getMinValue();

				WayPoint lastwp =null;
				int TrackCount = 0;
				boolean isLastBatteryPause = false;
				boolean isAutoResume = false;
				// one track segment per pause/resume interval until the finish status is reached
				while (wpStatusState != 2) {
					TrackCount++;

					String temp1 = "<trkseg>";
					out.write(temp1);

					// The next pause after the current time window ends the segment; if there is
					// none, the else branch sets status 2, so this segment is the last.
					WayPointStatus wpStatusPaused = tourController
							.getFirstPausedInRange(minWpIndex,
									wpBounds.getMaxValue(), maxTimeStamp);
					WayPointStatus wpStatusResumed = null;
                     
					if (wpStatusPaused != null) {
						
						minWpIndex = maxWpIndex;
						maxWpIndex = wpStatusPaused.getWaypoint()
								.getWaypointID();
						minTimeStamp = maxTimeStamp;
						maxTimeStamp = wpStatusPaused.getTimestamp();
						wpStatusState = wpStatusPaused.getStatus();
						
						boolean isFinished=false;

						if (wpStatusState == 2) {
							isFinished = true;
							wpStatusResumed = null;
						} else {
							// Only an unfinished pause looks for a resume, and the resume
							// timestamp becomes the start time of the next segment.
							wpStatusResumed = tourController
									.getFirstResumedInRange(minWpIndex,
											wpBounds.getMaxValue(),
											wpStatusPaused.getTimestamp());

						}

						if (wpStatusResumed != null) {
							maxTimeStamp = wpStatusResumed.getTimestamp();
						}

						WayPoint wpTemp = null;
						Iterator<WayPoint> wpIterator=tourController
								.getWaypointIteratorInRange(minWpIndex,
										maxWpIndex);
						
						if (wpIterator != null) {
							int count=0;
							boolean hasNext=wpIterator.hasNext();
							
							while (hasNext) {
								wpTemp=wpIterator.next();					
								
								lastwp=wpTemp;
								
								
								if (wpStatusState == 5) {
									isLastBatteryPause=true;
								}else {
									isLastBatteryPause = false;
								}
								hasNext=wpIterator.hasNext();
								
								writeWayPointHeader(wpTemp, minTimeStamp,out,(wpStatusState == 5&&!hasNext &&count!=0 && isFinished),isAutoResume);
								
								isAutoResume=false;
								writeWayPointFooter(wpTemp, out);
								out.flush();
								count++;
								
							}
							
							// If a finished segment that follows an earlier one yields a single
							// point and the tour was not paused, that waypoint is written a second
							// time, so the segment holds two points.
							if (count==1 && isFinished && TrackCount >1 && !isTourPaused) {
								writeWayPointHeader(lastwp, minTimeStamp,out,isLastBatteryPause,isAutoResume);
								isAutoResume=false;
								writeWayPointFooter(lastwp, out);
								out.flush();
							}
						}

						// When the resume lies on a different waypoint than the pause, the next
						// segment starts at the resume waypoint and skips the points between them.
						if (wpStatusResumed!=null && wpStatusPaused.getWaypoint()
								.getWaypointID() != wpStatusResumed
								.getWaypoint().getWaypointID()) {
							maxWpIndex = wpStatusResumed.getWaypoint()
									.getWaypointID();
						}

						// An unfinished segment gets an extra closing point at the pause time. It
						// reuses the last waypoint read, which comes from an earlier segment if
						// this one yielded none.
						if (!isFinished) {
							
							if (wpTemp ==null) {
								wpTemp = lastwp;
							}
							
							writeWayPointHeader(wpTemp,
									wpStatusPaused.getTimestamp(), out,isLastBatteryPause,isAutoResume);
							
							isAutoResume = false;

							writeWayPointFooter(wpTemp, out);
							out.flush();
							
						}
					} else {
						wpStatusState = 2;
					}

					temp1 = "</trkseg>";
					out.write(temp1);
					out.flush();
					
					// A resume with status 6 sets isAutoResume. The flag goes with the first point
					// of the next segment and is then cleared.
					if (wpStatusResumed != null) {
						if (wpStatusResumed.getStatus() == 6) {
							isAutoResume = true;
							continue;
						}else {
							isAutoResume = false;
						}
					}
					
					
				}

				// This is the only path that sets SUCCESSFUL_STATE.
				String temp1 = "</trk></gpx>";
				out.write(temp1);

				out.close();
				uploadState = SUCCESSFUL_STATE;
				
			} catch (Exception e) {

				// Any write or database exception marks the export as failed; the writer is still
				// closed below.
				uploadState = FAILED_STATE;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}

		}

		return uploadState;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		// Shows a new dialog on the adaptor's context when none was supplied; otherwise it updates
		// the existing dialog with ProgressMessage.
		if (processDialog == null) {
			processDialog = ProgressDialog.show(uploadNeeder.getContext(), "",
					ProgressMessage);

		} else {
			processDialog.setMessage(ProgressMessage);

		}

	}



	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// Dismiss errors are ignored so that the adaptor callback below always runs.
		if (processDialog != null) {
			try {

				processDialog.dismiss();
			} catch (Exception e) {

			}
		}
		
		uploadNeeder.postTourFileUploading(result, tourPortalID);

	}
	
	/**
	 * Writes an opening trkpt with lat/lon, an ele line and a time line, and leaves the element
	 * open for writeWayPointFooter. The time is the later of the waypoint timestamp and timeLong;
	 * for example, 900 and 1000 give 1000. A null waypoint writes nothing, and I/O errors are
	 * swallowed.
	 */
	public void writeWayPointHeader(WayPoint wp , long timeLong, Writer writer,boolean isBatteryPause,boolean isAutoResume)
	{
		if (wp != null) {
			try {
				String temp = "<trkpt lat=\""+wp.getLocationLat()+"\" lon=\""+wp.getLocationLong()+"\">";
				writer.write(temp);
				temp = "\n";
				writer.write(temp);
				
				temp = "<ele>"+ wp .getLocationAltitude() +"</ele>";
				writer.write(temp);
				temp = "\n";
				writer.write(temp);
				
				long usedTime = wp.getTimeStamp();
				
				if (timeLong>usedTime) {
					usedTime=timeLong;
				}
				// GPX time needs a 'T' between date and time
				temp = "<time>"+ JalteVia.getUTCTimewithApiFormat(usedTime).replace(" ", "T") +"</time>";
				writer.write(temp);
				temp = "\n";
				writer.write(temp);
			}  catch (Exception e) {
			}

		}
	}

	/**
	 * Closes the trkpt opened by writeWayPointHeader. It also skips a null waypoint, so the header
	 * and footer stay paired.
	 */
	public void writeWayPointFooter(WayPoint wp,  Writer writer)
	{
		if (wp != null) {
			try {
				String temp = "</trkpt>";
				writer.write(temp);
				temp = "\n";
				writer.write(temp);
			}  catch (Exception e) {
			}

		}
	}
	private boolean deleteFile(String filePath){
		boolean state=false;

		try {
			File file = new File(filePath);
			state=file.delete();
		} catch (Exception e) {
		}
		
		return state;
	}
		
	}
