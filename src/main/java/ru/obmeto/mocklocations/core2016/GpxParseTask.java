/*
 * Loads a GPX file off the main thread and hands the resulting point track back to the calling
 * activity. The constructor binds the activity as listener, doInBackground imports the file and
 * extracts its track points, and onPostExecute delivers the finished PointTrack on the main
 * thread.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Activity;
import android.os.AsyncTask;

import app.track.PointTrack;

import io.ticofab.androidgpxparser.parser.domain.Point;

import java.io.File;
import java.util.ArrayList;

public class GpxParseTask extends AsyncTask<File, Void, PointTrack> {

    public interface OnGpxLoadedListener {
        void onGpxLoaded(PointTrack pointTrack);
    }

    private OnGpxLoadedListener listener;

    public GpxParseTask(Activity activity) {
        try {
            // The activity must implement OnGpxLoadedListener, or construction fails with a
            // ClassCastException naming the activity.
            listener = (OnGpxLoadedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDownloadGPXListerner");
        }
    }

    @Override
    protected PointTrack doInBackground(File... paths) {
        // Only the first file passed to execute is read; any further arguments are ignored.
        ArrayList<Point> pointList = GpxHelper.extractTrackPoints(GpxHelper.importFile(paths[0]));
        return new PointTrack(pointList);
    }

    @Override
    protected void onPostExecute(PointTrack result) {
        super.onPostExecute(result);
        listener.onGpxLoaded(result);
    }
}
