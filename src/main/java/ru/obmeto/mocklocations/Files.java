/*
 * Every call reads or writes storage directly and nothing is cached beyond the two
 * SharedPreferences objects, so separate Files instances see the same values. Small values go
 * through SharedPreferences with apply, which updates memory at once and writes to disk later. The
 * route buffer is a "steps" JSON list, and each entry names a segment file that holds that leg's
 * points. Saving a route folds those points into each step, and loading a route splits them back
 * out into buffer files. File reads turn any failure into empty text or empty lists, and write
 * errors are printed, not thrown.
 */
package ru.obmeto.mocklocations;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ru.obmeto.mocklocations.models.FavoritePoint;

/**
 * The settings and storage store shared by the screens and services: the values of the settings
 * screen (default SharedPreferences), the app's own state ("files" SharedPreferences), the route
 * buffer (files/buffer: segment files "B&lt;n&gt;" and the steps), and the saved routes, favourite
 * points and search history under the external files dir.
 */
public class Files {
    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences state;

    public Files(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        state = context.getSharedPreferences("files", Context.MODE_PRIVATE);
    }

    /** Counts this launch (MainActivity's start). */
    public void init() {
        // Read, then write: because apply updates the in-memory values first, getLaunchCount sees
        // the new count at once.
        state.edit().putInt("launch_count", getLaunchCount() + 1).apply();
    }

    public int getLaunchCount() {
        // Returns 0 until init has run once.
        return state.getInt("launch_count", 0);
    }

    // ---- mock status and progress of the running route

    /** -1..5: 2 and 4 playing, 3 route changed or loaded, 5 finished. */
    public int getStatus() {
        return state.getInt("status", 0);
    }

    public void setStatus(int status) {
        state.edit().putInt("status", status).apply();
    }

    public int getRouteIndex() {
        return state.getInt("route_index", 0);
    }

    public void setRouteIndex(int index) {
        state.edit().putInt("route_index", index).apply();
    }

    public int getPointIndex() {
        return state.getInt("point_index", 0);
    }

    public void setPointIndex(int index) {
        state.edit().putInt("point_index", index).apply();
    }

    public double getPassedDistance() {
        // SharedPreferences has no double type, so the value is kept as its raw IEEE bits in a
        // long; a missing key gives bits 0, which is 0.0 metres.
        return Double.longBitsToDouble(state.getLong("passed_distance", 0));
    }

    public void setPassedDistance(double metres) {
        state.edit().putLong("passed_distance", Double.doubleToLongBits(metres)).apply();
    }

    public void setCurrentPoint(LatLng point) {
        // Stored as "lat,lng" text, e.g. "1.5,2.25". Passing null writes a null string, which
        // SharedPreferences treats as removing the key.
        state.edit().putString("current_point", point == null ? null : point.latitude + "," + point.longitude).apply();
    }

    public void setNextPoint(LatLng point) {
        state.edit().putString("next_point", point == null ? null : point.latitude + "," + point.longitude).apply();
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list; a service matches when its component's class
        // name equals the fully qualified name of serviceClass.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    // ---- purchase, trial and first-run state

    /** 1 full version, 0 not bought, -1 being checked again. */
    public int getPurchaseState() {
        return state.getInt("purchase_state", 0);
    }

    /** Also keeps a copy on external storage, which AppInfo reads back. */
    public void setPurchaseState(int purchaseState) {
        // The preference is written first, then the same number as text into "appinfo" in the
        // external files dir, e.g. 1 becomes "1".
        state.edit().putInt("purchase_state", purchaseState).apply();
        writeText(new File(context.getExternalFilesDir(null), "appinfo"), String.valueOf(purchaseState));
    }

    public boolean isAdsEnabled() {
        // Only state 1 turns ads off; 0, -1 or any other value keeps them on.
        return getPurchaseState() != 1;
    }

    /** True while the first day since the first start lasts, as MainActivity's trial clock sets it. */
    public boolean isTrial() {
        return state.getBoolean("first_day", false);
    }

    public void setFirstDay(boolean firstDay) {
        state.edit().putBoolean("first_day", firstDay).apply();
    }

    public long getFirstStartTime() {
        return state.getLong("first_start_time", 0);
    }

    public void setFirstStartTime(long millis) {
        state.edit().putLong("first_start_time", millis).apply();
    }

    public boolean isTimeLimited() {
        return state.getBoolean("time_limited", false);
    }

    public long getLimitStartTime() {
        return state.getLong("limit_start_time", 0);
    }

    public long getLastRunTime() {
        return state.getLong("last_run_time", 0);
    }

    public void setLastRunTime(long millis) {
        state.edit().putLong("last_run_time", millis).apply();
    }

    /** The Xposed installer is on the device. */
    public boolean isXposed() {
        try {
            // getPackageInfo throws NameNotFoundException when that package is not installed,
            // which gives false; flags 0 ask for no extra details.
            context.getPackageManager().getPackageInfo("de.robv.android.xposed.installer", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app runs under another package name than its own. */
    public boolean isRepack() {
        return !"ru.obmeto.mocklocations".equals(context.getPackageName());
    }

    public boolean isRenamed() {
        return state.getBoolean("renamed", false);
    }

    public int getRenamedState() {
        return state.getInt("renamed_state", 0);
    }

    public void setMockAccuracy(float accuracy) {
        state.edit().putFloat("mock_accuracy", accuracy).apply();
    }

    public void setSystemApp(boolean systemApp) {
        state.edit().putBoolean("system_app", systemApp).apply();
    }

    public boolean isExperementalMode() {
        return state.getBoolean("experemental_mode", false);
    }

    public void setExperementalMode(boolean enabled) {
        state.edit().putBoolean("experemental_mode", enabled).apply();
    }

    public long getExperementalModeStartTime() {
        return state.getLong("experemental_mode_start_time", 0);
    }

    public void setExperementalModeStartTime(long millis) {
        state.edit().putLong("experemental_mode_start_time", millis).apply();
    }

    /** The copy of the purchase state kept on external storage. */
    public class AppInfo {
        private int isFulVersion;

        public void getFromSD() {
            try {
                // A missing or empty file reads as "", which parseInt rejects, so the value falls
                // back to 0. Whitespace is trimmed first, so a 1 followed by a newline gives 1.
                isFulVersion = Integer.parseInt(readText(new File(context.getExternalFilesDir(null), "appinfo")).trim());
            } catch (NumberFormatException e) {
                isFulVersion = 0;
            }
        }

        public int getIsFulVersion() {
            return isFulVersion;
        }
    }

    // ---- values of the settings screen (PrefActivity) in the default SharedPreferences

    private float getPrefFloat(String key, String defaultText) {
        // The settings screen keeps numbers as text, so each getter parses the stored string. When
        // the key is absent, the default text is parsed instead, e.g. "10" gives 10.0.
        return Float.parseFloat(prefs.getString(key, defaultText));
    }

    private void setPref(String key, Object value) {
        // Writes String.valueOf, so 12.5f becomes "12.5" and 10f becomes "10.0", and getPrefFloat
        // parses both back to the same number.
        prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    public float getGpsAccuracy() {
        return getPrefFloat("GpsAccuracy", "10");
    }

    public void setGpsAccuracy(float metres) {
        setPref("GpsAccuracy", metres);
    }

    public float getNetworkAccuracy() {
        return getPrefFloat("NetworkAccuracy", "10");
    }

    public void setNetworkAccuracy(float metres) {
        setPref("NetworkAccuracy", metres);
    }

    /** Kept as typed, like the other limits of the settings screen (0.1 .. 100). */
    public float getPositionInaccuracy() {
        return getPrefFloat("InaccuracyOfPositioning", "50");
    }

    public void setPositionInaccuracy(float value) {
        setPref("InaccuracyOfPositioning", value);
    }

    /** Decimal places of the mocked coordinates. */
    public float getRoundsLocation() {
        return getPrefFloat("RoundsLocation", "8");
    }

    public void setRoundsLocation(float places) {
        setPref("RoundsLocation", places);
    }

    public float getStandingRadius() {
        return getPrefFloat("StandingRadius", "0");
    }

    public void setStandingRadius(float metres) {
        setPref("StandingRadius", metres);
    }

    /** Seconds between two mocked locations. */
    public double getUpdateInterval() {
        // Uses the same text form as getPrefFloat but parses a double; the default "1" gives 1.0
        // second.
        return Double.parseDouble(prefs.getString("TimeSleep", "1"));
    }

    public void setUpdateInterval(double seconds) {
        setPref("TimeSleep", seconds);
    }

    public float getNoiseRange() {
        return getPrefFloat("Deviation", "0");
    }

    public void setNoiseRange(float deviation) {
        setPref("Deviation", deviation);
    }

    /** "RealLocation": keep sending the last location after a route. */
    public boolean isSendLastLocation() {
        return prefs.getBoolean("RealLocation", false);
    }

    public void setSendLastLocation(boolean enabled) {
        prefs.edit().putBoolean("RealLocation", enabled).apply();
    }

    public boolean isHideIconEnabled() {
        return prefs.getBoolean("HideIcon", false);
    }

    public void setHideIconEnabled(boolean enabled) {
        prefs.edit().putBoolean("HideIcon", enabled).apply();
    }

    public boolean isNotificationSoundEnabled() {
        return prefs.getBoolean("NotificationSound", false);
    }

    public void setNotificationSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("NotificationSound", enabled).apply();
    }

    public boolean isRouteRepeat() {
        return prefs.getBoolean("RouteRepeat", false);
    }

    public boolean isSpeedRandomMode() {
        return prefs.getBoolean("SpeedRandomMode", false);
    }

    public boolean getStoredFlag() {
        return prefs.getBoolean("StoredFlag", false);
    }

    public boolean isExternalSpeedEnabled() {
        return prefs.getBoolean("ExternalSpeed", false);
    }

    public boolean isGpsEnabled() {
        // Defaults to true, while the other switches here default to false.
        return prefs.getBoolean("GpsEnabled", true);
    }

    public boolean isSmoothMode() {
        return prefs.getBoolean("SmoothMode", false);
    }

    public boolean isRootAccessEnabled() {
        return prefs.getBoolean("RootAccess", false);
    }

    public boolean isLocationBroadcastEnabled() {
        return prefs.getBoolean("LocationBroadcast", false);
    }

    public boolean isUseGeoid() {
        return prefs.getBoolean("UseGeoid", false);
    }

    /** The osmdroid map is used when Google Play services cannot show the Google one. */
    public boolean isOsmdroidForced() {
        // Any result other than SUCCESS, such as services missing, disabled or needing an update,
        // counts as forced.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
    }

    /** GoogleMap map type, 1 = normal. */
    public int getMapType() {
        return state.getInt("map_type", 1);
    }

    public boolean isFollowMyLocation() {
        // Like rotation_allowed, this defaults to true when it was never set.
        return state.getBoolean("follow_my_location", true);
    }

    public boolean isRotationAllowed() {
        return state.getBoolean("rotation_allowed", true);
    }

    public int getSortOrder() {
        return state.getInt("sort_order", 0);
    }

    public void setSortOrder(int order) {
        state.edit().putInt("sort_order", order).apply();
    }

    public int getFavoriteSortType() {
        return state.getInt("favorite_sort_type", 0);
    }

    public void setFavoriteSortType(int type) {
        state.edit().putInt("favorite_sort_type", type).apply();
    }

    // ---- route buffer: segment files "B<n>" and the steps of the route to play

    private File bufferDir() {
        File dir = new File(context.getFilesDir(), "buffer");
        // mkdirs runs on every call and recreates the folder after clearBuffer removed it, so
        // later writes into it do not fail for a missing parent.
        dir.mkdirs();
        return dir;
    }

    /** Writes the points of one buffer segment, e.g. "B0". */
    public void saveRoute(String name, ArrayList<LatLng> points) {
        // The file holds [[lat, lng], ...] from pointsToJson and is overwritten as a whole.
        writeText(new File(bufferDir(), name), pointsToJson(points).toString());
    }

    public ArrayList<LatLng> loadPoints(String name) {
        ArrayList<LatLng> points = new ArrayList<>();
        String text = readText(new File(bufferDir(), name));
        // A missing or empty segment reads as "" and yields an empty list without parsing.
        if (text.isEmpty()) return points;
        // Points are appended as they parse, so with malformed JSON the points before the bad
        // entry are still returned.
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                points.add(new LatLng(array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return points;
    }

    public void clearBuffer() {
        // Also deletes the folder itself; bufferDir recreates it on next use.
        deleteRecursively(bufferDir());
    }

    public ArrayList<StepPoints> loadBufferRoutes() {
        ArrayList<StepPoints> steps = new ArrayList<>();
        String text = readText(new File(bufferDir(), "steps"));
        // A missing steps file gives an empty list; on malformed JSON the steps parsed before the
        // error are returned.
        if (text.isEmpty()) return steps;
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                steps.add(parseStepPoint(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return steps;
    }

    /**
     * Rewrites "steps" in full from the list, in list order.
     */
    private void saveSteps(ArrayList<StepPoints> steps) {
        JSONArray array = new JSONArray();
        for (StepPoints step : steps) array.put(stepToJson(step));
        writeText(new File(bufferDir(), "steps"), array.toString());
    }

    public int getStepCount() {
        // Parses the whole steps file just to count the entries.
        return loadBufferRoutes().size();
    }

    public void setFirstStep(StepPoints step) {
        // Replaces all steps with this one; segment files of earlier steps stay in the folder.
        ArrayList<StepPoints> steps = new ArrayList<>();
        steps.add(step);
        saveSteps(steps);
    }

    public void addStep(StepPoints step) {
        // Read-modify-write of the whole list, with the step added at the end.
        ArrayList<StepPoints> steps = loadBufferRoutes();
        steps.add(step);
        saveSteps(steps);
    }

    public void replaceLastStep(StepPoints step) {
        ArrayList<StepPoints> steps = loadBufferRoutes();
        // On an empty list nothing is removed, so the step becomes the only one.
        if (!steps.isEmpty()) steps.remove(steps.size() - 1);
        steps.add(step);
        saveSteps(steps);
    }

    // ---- saved routes: JSON {"path": [step, ...]}, each step with the points of its segment

    public String getSavedRoutesPath() {
        // Built by string concatenation on the external files dir; saveRoute(String) creates the
        // folder when it writes.
        return context.getExternalFilesDir(null) + "/savedroutes";
    }

    /** Null when nothing was ever saved. */
    public String[] getSavedRouteNames() {
        return new File(getSavedRoutesPath()).list();
    }

    /** Saves the buffer under a name. */
    public void saveRoute(String name) {
        JSONArray path = new JSONArray();
        // Steps are saved in buffer order. Each is the step's JSON plus, under pathPointsKey, the
        // points read from its segment file nameFilePoints, so the saved file holds everything
        // needed to rebuild the buffer. A step whose put throws is left out.
        for (StepPoints step : loadBufferRoutes()) {
            try {
                path.put(stepToJson(step).put(step.pathPointsKey, pointsToJson(loadPoints(step.nameFilePoints))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The folder is made before writing, since writeText cannot create parent folders.
        new File(getSavedRoutesPath()).mkdirs();
        try {
            // A route with the same name is overwritten.
            writeText(new File(getSavedRoutesPath(), name), new JSONObject().put("path", path).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Replaces the buffer with the named route. */
    public void loadRoute(String name) {
        // The buffer is cleared first, so old segment files cannot mix with the loaded route's
        // files.
        clearBuffer();
        ArrayList<StepPoints> steps = new ArrayList<>();
        try {
            // An unreadable file gives "" from readRouteValue, which JSONArray rejects. The loop
            // is then skipped and saveSteps writes an empty list, which leaves an empty buffer.
            JSONArray path = new JSONArray(readRouteValue(getSavedRoutesPath() + "/" + name, "path"));
            for (int i = 0; i < path.length(); i++) {
                StepPoints step = parseStepPoint(path.getJSONObject(i));
                // Each step's points go back into their own buffer file under the step's
                // nameFilePoints; bufferDir recreates the folder that was emptied above.
                writeText(new File(bufferDir(), step.nameFilePoints), path.getJSONObject(i).getJSONArray(step.pathPointsKey).toString());
                steps.add(step);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the loop even on error, so steps parsed before a bad entry are kept along
        // with their segment files.
        saveSteps(steps);
    }

    public void deleteRoute(String name) {
        // If the file is missing, delete returns false, and the result is ignored.
        new File(getSavedRoutesPath(), name).delete();
    }

    /** The value under key in the route file at path, as JSON text; "" when unreadable. */
    public String readRouteValue(String path, String key) {
        try {
            // get throws for a missing key, and new JSONObject throws for text that is not an
            // object. For an array, toString gives its JSON text, e.g. the "path" array that
            // loadRoute parses again.
            return new JSONObject(readText(new File(path))).get(key).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public StepPoints parseStepPoint(JSONObject json) {
        StepPoints sp = new StepPoints();
        // Every field starts at the StepPoints default, and each opt call keeps that default when
        // the key is absent or not a number, so files missing some keys still load.
        sp.minSpeed = json.optDouble(sp.minSpeedKey, sp.minSpeed);
        sp.maxSpeed = json.optDouble(sp.maxSpeedKey, sp.maxSpeed);
        sp.beginStopTime = json.optDouble(sp.beginStopTimeKey, sp.beginStopTime);
        sp.endStopTime = json.optDouble(sp.endStopTimeKey, sp.endStopTime);
        sp.nameFilePoints = json.optString(sp.nameFilePointsKey, sp.nameFilePoints);
        // The accuracies are floats in StepPoints, so the double read from JSON is narrowed.
        sp.minGpsAccuracy = (float) json.optDouble(sp.minGpsAccuracyKey, sp.minGpsAccuracy);
        sp.maxGpsAccuracy = (float) json.optDouble(sp.maxGpsAccuracyKey, sp.maxGpsAccuracy);
        sp.minNetworkAccuracy = (float) json.optDouble(sp.minNetworkAccuracyKey, sp.minNetworkAccuracy);
        sp.maxNetworkAccuracy = (float) json.optDouble(sp.maxNetworkAccuracyKey, sp.maxNetworkAccuracy);
        sp.minAltitude = json.optDouble(sp.minAltitudeKey, sp.minAltitude);
        sp.maxAltitude = json.optDouble(sp.maxAltitudeKey, sp.maxAltitude);
        JSONArray begin = json.optJSONArray(sp.beginPointKey);
        // Begin and end points are set only when their [lat, lng] arrays exist; a missing element
        // reads as NaN.
        if (begin != null) sp.beginPoint = new LatLng(begin.optDouble(0), begin.optDouble(1));
        JSONArray end = json.optJSONArray(sp.endPointKey);
        if (end != null) sp.endPoint = new LatLng(end.optDouble(0), end.optDouble(1));
        sp.distanceStep = json.optDouble(sp.distanceStepKey, sp.distanceStep);
        sp.timeStep = json.optLong(sp.timeStepKey, sp.timeStep);
        return sp;
    }

    private JSONObject stepToJson(StepPoints sp) {
        JSONObject json = new JSONObject();
        try {
            // Writes the same keys that parseStepPoint reads, with the points as two-element [lat,
            // lng] arrays.
            json.put(sp.minSpeedKey, sp.minSpeed).put(sp.maxSpeedKey, sp.maxSpeed)
                    .put(sp.beginStopTimeKey, sp.beginStopTime).put(sp.endStopTimeKey, sp.endStopTime)
                    .put(sp.nameFilePointsKey, sp.nameFilePoints)
                    .put(sp.minGpsAccuracyKey, sp.minGpsAccuracy).put(sp.maxGpsAccuracyKey, sp.maxGpsAccuracy)
                    .put(sp.minNetworkAccuracyKey, sp.minNetworkAccuracy).put(sp.maxNetworkAccuracyKey, sp.maxNetworkAccuracy)
                    .put(sp.minAltitudeKey, sp.minAltitude).put(sp.maxAltitudeKey, sp.maxAltitude)
                    .put(sp.beginPointKey, new JSONArray().put(sp.beginPoint.latitude).put(sp.beginPoint.longitude))
                    .put(sp.endPointKey, new JSONArray().put(sp.endPoint.latitude).put(sp.endPoint.longitude))
                    .put(sp.distanceStepKey, sp.distanceStep).put(sp.timeStepKey, sp.timeStep);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static JSONArray pointsToJson(ArrayList<LatLng> points) {
        JSONArray array = new JSONArray();
        try {
            // Writes one [lat, lng] array per point, in list order. A non-finite coordinate makes
            // put throw, which stops the loop and returns the points before it.
            for (LatLng p : points) array.put(new JSONArray().put(p.latitude).put(p.longitude));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    // ---- favourite points: one file per point, named by the point, holding its JSON

    public String getFavoritePointsFolder() {
        return context.getExternalFilesDir(null) + "/favoritepoints";
    }

    public ArrayList<FavoritePoint> getFavoritePoints() {
        ArrayList<FavoritePoint> points = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, and the result is then an empty
        // list.
        File[] list = new File(getFavoritePointsFolder()).listFiles();
        if (list != null) {
            // The file name becomes the point's name, and the file's text is passed along with it.
            for (File f : list) points.add(new FavoritePoint(f.getName(), readText(f)));
        }
        return points;
    }

    public void saveFavoritePoint(FavoritePoint point) {
        new File(getFavoritePointsFolder()).mkdirs();
        // mkdirs comes first because writeText needs the folder; a point with an existing name
        // overwrites that file.
        writeText(new File(getFavoritePointsFolder(), point.getName()), point.toJSON());
    }

    public void deleteFavoritePoint(String name) {
        new File(getFavoritePointsFolder(), name).delete();
    }

    // ---- search history: a JSON list in historyfolder/history

    public String getSearchHistoryFolder() {
        return context.getExternalFilesDir(null) + "/historyfolder";
    }

    public ArrayList<SearchActivity.SearchHistoryItem> getSearchHistory() {
        return getSearchHistory(new File(getSearchHistoryFolder(), "history"));
    }

    public ArrayList<SearchActivity.SearchHistoryItem> getSearchHistory(File file) {
        // An absent or empty file reads as "", for which Gson returns null; that null becomes a
        // fresh empty list below.
        ArrayList<SearchActivity.SearchHistoryItem> items = new Gson().fromJson(readText(file),
                new TypeToken<ArrayList<SearchActivity.SearchHistoryItem>>() {}.getType());
        return items == null ? new ArrayList<SearchActivity.SearchHistoryItem>() : items;
    }

    public void saveSearchHistory(ArrayList<SearchActivity.SearchHistoryItem> items) {
        new File(getSearchHistoryFolder()).mkdirs();
        // The whole list is rewritten on each save.
        writeText(new File(getSearchHistoryFolder(), "history"), new Gson().toJson(items));
    }

    // ---- file helpers

    private static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from file.length(), and the loop is needed because read may
            // return fewer bytes than asked.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // A file that shrank during reading ends early, and only the bytes read are
                // decoded as UTF-8.
                if (n < 0) break;
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException, including one for a missing file, yields "", which callers treat as
            // empty.
            return "";
        }
    }

    private static void writeText(File file, String text) {
        // FileOutputStream creates or truncates the file but cannot create missing parent folders,
        // so callers make those first.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read signals the end of the stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }

    public static void copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copies a folder with its contents (or a single file). */
    public static void copyDirectory(String from, String to) {
        File source = new File(from);
        // list returns null for a plain file or a missing path, so that path is copied as a single
        // file.
        String[] names = source.list();
        if (names == null) {
            copyFile(from, to);
            return;
        }
        new File(to).mkdirs();
        // Recurses per entry, e.g. from/a.txt goes to to/a.txt and from/sub to to/sub.
        for (String name : names) copyDirectory(new File(source, name).getPath(), new File(to, name).getPath());
    }

    public void copyUriToFile(Uri uri, File file) {
        // Reads through the content resolver, so both content and file URIs can be copied.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteRecursively(File file) {
        // Deletes children first, because File.delete fails on a folder that is not empty; for a
        // plain file listFiles is null and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
