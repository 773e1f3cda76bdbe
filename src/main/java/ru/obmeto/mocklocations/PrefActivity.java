/*
 * Settings screen built from R.xml.pref that checks each edited value as it changes. onCreate
 * creates the Files helper f and only afterwards registers the activity as a listener on the
 * default shared preferences, so onSharedPreferenceChanged can rely on f; onDestroy removes the
 * listener. For numeric keys the listener either passes a limited value into f or rewrites the
 * preference text itself, and shows a toast when the entry is out of range. Two keys trigger
 * actions instead: turning RealLocation off sends a broadcast, and choosing google_directions_api
 * opens GoogleApiKeyActivity.
 */
package ru.obmeto.mocklocations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ru.obmeto.mocklocations.ui.GoogleApiKeyActivity;

/**
 * Preference Activity for configure settings
 */
public class PrefActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	private Files f;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		f = new Files(this);
		// Each value read from f is handed straight back to its setter before the preference
		// screen is loaded.
		f.setNetworkAccuracy(f.getNetworkAccuracy());
		f.setPositionInaccuracy(f.getPositionInaccuracy());

		addPreferencesFromResource(R.xml.pref);

		// Listen for preference changes
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		PreferenceCategory motionCategory = (PreferenceCategory) findPreference("prefMotion");
		int mode = f.getStatus();
		// Both comparisons are evaluated with the plain | operator; a status of 2 or 4 disables
		// the whole prefMotion category.
		if (mode == 4 | mode == 2) {
			motionCategory.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Write the current settings back to storage
		Files f = new Files(this);
		// A local Files instance shadows the field, and every setting read from it is passed back
		// to its own setter before the listener is removed.
		f.setGpsAccuracy(f.getGpsAccuracy());
		f.setNetworkAccuracy(f.getNetworkAccuracy());
		f.setPositionInaccuracy(f.getPositionInaccuracy());
		f.setUpdateInterval(f.getUpdateInterval());
		f.setNoiseRange(f.getNoiseRange());
		f.setSendLastLocation(f.isSendLastLocation());
		f.setStandingRadius(f.getStandingRadius());
		f.setHideIconEnabled(f.isHideIconEnabled());
		f.setRoundsLocation(f.getRoundsLocation());
		f.setNotificationSoundEnabled(f.isNotificationSoundEnabled());

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Returns true only when Double.parseDouble throws, so "NaN" and "Infinity" count as numbers
	 * and skip the empty-text branches below; a null text would throw NullPointerException, which
	 * is not caught here.
	 */
	private static boolean notANumber(String text) {
		try {
			Double.parseDouble(text);
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false reports the click as not handled.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The listener fires for every changed key, so each block checks its own key. Text that is
		// not a number, such as "" or "-", takes the same branch as empty text.
		if (key.equals("GpsAccuracy")) {

			// The default text is "10", since Math.round(10.0F) is 10. Values of 5000 or less are
			// not passed to f here; only empty or non-numeric text (stored as 10) and values above
			// 5000 (stored as 5000) are, and the preference text keeps what was typed.
			String text = sharedPreferences.getString("GpsAccuracy", ""
					+ (Math.round(10.0F)));
			if (notANumber(text))
			{
				f.setGpsAccuracy(10.0F);
				Toast.makeText(this, R.string.accuracy_should_be,Toast.LENGTH_LONG).show();

            }
			else if (Double.parseDouble(text) > 5000.0F)
				{
					f.setGpsAccuracy(5000.0F);
				Toast.makeText(this, R.string.accuracy_should_be,Toast.LENGTH_LONG).show();
            }

        }
		if (key.equals("NetworkAccuracy")) {

			String text = sharedPreferences.getString("NetworkAccuracy", ""
					+ (Math.round(10.0F)));
			if (notANumber(text)) {
				f.setNetworkAccuracy(10.0F);
				Toast.makeText(this, R.string.accuracy_should_be,Toast.LENGTH_LONG).show();

			} else if (Double.parseDouble(text) > 5000.0F) {
				f.setNetworkAccuracy(5000.0F);

				Toast.makeText(this, R.string.accuracy_should_be,Toast.LENGTH_LONG).show();
			}

		}
		if (key.equals("InaccuracyOfPositioning")) {

			// Empty text stores 0.1 and anything above 100 stores the limit 100; the preference
			// text itself is not rewritten.
			String text = sharedPreferences.getString("InaccuracyOfPositioning", "" + (Math.round(50.0F)));
			if (notANumber(text)) {

				f.setPositionInaccuracy(0.1F);
				Toast.makeText(this, R.string.instability_should_be,Toast.LENGTH_LONG).show();

			}
			else
				if (Double.parseDouble(text) > 100.0F)
				{
					f.setPositionInaccuracy(100.0F);
					Toast.makeText(this, R.string.instability_should_be,Toast.LENGTH_LONG).show();
				}

		}

		if (key.equals("RoundsLocation")) {


			// Unlike the keys above, this block rewrites the preference text. The commit fires
			// this listener again for RoundsLocation, but the new text "8" or "16" lies within 0
			// to 16, so the second pass changes nothing.
			String text = sharedPreferences.getString("RoundsLocation", ""+ (Math.round(8.0F)));
			if (notANumber(text)) {
				f.setRoundsLocation(8.0F);

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// set the value for the key and commit
				editor.putString("RoundsLocation", ""+ (Math.round(8.0F)));
				editor.commit();
				Toast.makeText(this, R.string.rounds_location_title,Toast.LENGTH_LONG).show();

			}

			else if (Float.parseFloat(text) < 0)
			{
				// Math.abs(8.0F) is just 8, so a negative entry such as "-3" resets both f and the
				// text to 8.
				f.setRoundsLocation(Math.abs(8.0F));
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// set the value for the key and commit
				editor.putString("RoundsLocation", ""+ (Math.round(8.0F)));
				editor.commit();
				Toast.makeText(this, R.string.rounds_location_title,Toast.LENGTH_LONG).show();
	        }
			else if (Float.parseFloat(text) > 16.0F) {
				f.setRoundsLocation(16.0F);


				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// set the value for the key and commit
				editor.putString("RoundsLocation", "16");
				editor.commit();
				Toast.makeText(this, R.string.rounds_location_title, Toast.LENGTH_LONG).show();


            }
	    }
		
		if (key.equals("TimeSleep")) 
		{

			// Only the text is corrected here; f is not touched. Example: "0.005" is rewritten to
			// "0.01", and the listener's second pass sees 0.01, which is not below 0.01, so it
			// stops.
			String text = sharedPreferences.getString("TimeSleep", "1");

			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (notANumber(text)) {
				SharedPreferences.Editor edd = myPrefs.edit();
				edd.putString("TimeSleep", "1");
				edd.commit();
				Toast.makeText(this, R.string.minimum_value_01,Toast.LENGTH_LONG).show();
			}


			else if (Double.parseDouble(text) < 0.01) {
				SharedPreferences.Editor edd = myPrefs.edit();
				edd.putString("TimeSleep", "0.01");
				edd.commit();
				Toast.makeText(this, R.string.minimum_value_01,Toast.LENGTH_LONG).show();
			}

		}

		if (key.equals("Deviation"))
		{


			// Negative or non-numeric text is replaced by "0"; the rewrite fires the listener
			// again, and "0" passes both checks.
			String text = sharedPreferences.getString("Deviation", "0");
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (notANumber(text)) {
				SharedPreferences.Editor edd = myPrefs.edit();
				edd.putString("Deviation", "0");
				edd.commit();
				Toast.makeText(this, R.string.deviation_should_be,Toast.LENGTH_LONG).show();
			}

			else if (Double.parseDouble(text) < 0)
			{
				SharedPreferences.Editor edd = myPrefs.edit();
				edd.putString("Deviation", "0");
				edd.commit();
				Toast.makeText(this, R.string.deviation_should_be,Toast.LENGTH_LONG).show();
			}


			}
		
		if (key.equals("RealLocation"))
		{
			
			boolean realLocation = sharedPreferences.getBoolean("RealLocation", false);
			// Sent on each change that leaves RealLocation false; switching it on sends nothing.
			if (!realLocation) 
			{
				Intent intent = new Intent(
						"com.example.fakegpsrouteandlocation.ServSE")
						.putExtra("semsg", 1);
				sendBroadcast(intent);

			}

		}

	    // Key = "RouteProvider"
		if (key.equals("RouteProvider")) {
			String provider = sharedPreferences.getString("RouteProvider", "default_directions_api");
			if (provider.equals("google_directions_api")) {
				startActivity(new Intent(this, GoogleApiKeyActivity.class));
			}
		}

		if (key.equals("StandingRadius")) {
			// The default text is "0" because Math.round(0.1F) is 0. Text above 1000 is rewritten
			// to "1000"; the commit runs this block again, and since 1000 is not above 1000 the
			// second pass stores 1000 through f. Any other number, negatives included, goes
			// straight to f.
			String str = sharedPreferences.getString("StandingRadius", ""	+ (Math.round(0.1F)));
			if (notANumber(str)) {
				f.setStandingRadius(0.1F);
				Toast.makeText(this, R.string.radius_should_be,Toast.LENGTH_LONG).show();
			} else {
				float value = Float.parseFloat(str);
				if (value > 1000.0F) {
					SharedPreferences.Editor edd = sharedPreferences.edit();
					edd.putString("StandingRadius", "1000");
					edd.commit();
					Toast.makeText(this, R.string.radius_should_be,Toast.LENGTH_LONG).show();
				} else {
						f.setStandingRadius(value);
				}
			}
		}
	}

}
