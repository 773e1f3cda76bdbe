/*
 * Screen listing saved routes, where the user saves the current route under a name, loads one,
 * deletes one, or changes the sort order. onCreate reads the "startcode" extra to choose which of
 * the add, save-button and name-input layouts show, then builds the list: loadRouteList turns each
 * saved name into a map of name, distance and date strings, sortRoutes orders it by the order
 * stored in Files, and a SimpleAdapter binds it. The same routes list is later reordered by the
 * spinner and shortened by the context menu, each followed by notifyDataSetChanged. Saving goes
 * through routeExists, then either the overwrite dialog (id 2) or isSaveLimitReached, which saves
 * or opens PurchaseActivity.
 */
package ru.obmeto.mocklocations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obmeto.mocklocations.core2016.SettingsStore;

/**
 * Activity to save newly created route or load previous one
 * or delete previous one
 */
public class SaveActivity extends AppCompatActivity {
    private String logTag = "MyLog", routeName = "";
    /**
     * These keys are both the SimpleAdapter's "from" fields and the entries the comparators read,
     * so they must stay in step; "distanses" is the literal key.
     */
    private String nameKey = "names", distanceKey = "distanses", dateKey = "dates";

    private Files files;

    private ListView routesListView;
    /**
     * Stays null until onCreate sorts the loaded list, and stays null when no saved route names
     * are found.
     */
    private ArrayList<Map<String, Object>> routes = null;

    private SimpleAdapter routeAdapter;

    private View addLayout, saveButtonLayout, saveInputLayout;
    private EditText routeNameEditText;
    private Spinner sortSpinner;
    private CheckBox goToFirstPointCheckBox;

    /**
     * Captured at construction so the anonymous dialog listener can show toasts.
     */
    private Context context = this;

    private SettingsStore settings;

    /**
     * Spinner for sort order list routes
     */
    private void initSortSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.sort_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        // The stored order is applied before the listener is attached; the spinner position
        // doubles as the sort id, so R.array.sort_list must list name, date and distance in that
        // order to match sortRoutes.
        sortSpinner.setSelection(files.getSortOrder());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                files.setSortOrder(position);

                try {
                    // sortRoutes sorts in place and returns the same list, so the adapter, which
                    // holds this list, shows the new order after notifyDataSetChanged.
                    routes = sortRoutes(routes);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                routeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Returns true when a route may be saved: unlimited saving is available
     * or no routes are saved yet
     */
    private boolean isSaveLimitReached() {
        String routeNames[] = files.getSavedRouteNames();
        // A null name array counts as no saved routes.
        return files.getPurchaseState() == 1 || (routeNames == null || routeNames.length <= 0);
    }

    /*
     * Handles the buttons of the dialog shown when the route name already exists
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // routeName is the trimmed text set by onSaveButtonClick before showDialog(2),
                    // so the old route under that name is removed before saving again.
                    files.deleteRoute(routeName); // delete saved route
                    files.saveRoute(routeName); // save route
                    Toast.makeText(context, R.string.route_saved, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    // Cancel returns to the name input so another name can be typed.
                    showSaveInput();
                    break;
            }
        }
    };

    /**
     * Sorting list routes, 3 types of sorting
     *
     * @return list sorted routes
     * @throws ParseException
     */
    private ArrayList<Map<String, Object>> sortRoutes(
            ArrayList<Map<String, Object>> routeList) throws ParseException {
        int sortId = files.getSortOrder();
        // Any sort id other than 0, 1 or 2 returns the list unchanged; an exception thrown while
        // sorting is printed and the list is returned in whatever order it reached.
        switch (sortId) {
            case 0:
                // by name
                try {
                    // String.compareTo is case-sensitive, so "Zoo" sorts before "apple" because
                    // upper-case letters come first.
                    Collections.sort(routeList,new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByName((Map<String, Object>) o1, (Map<String, Object>) o2);
                        }

                        public int compareByName(Map<String, Object> o1, Map<String, Object> o2) {
                            return o1.get(nameKey).toString().compareTo(o2.get(nameKey).toString());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return routeList;
            case 1:
                // by date
                try {
                    Collections.sort(routeList,new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                            // Both dates are parsed with the same "dd/MM/yyyy" pattern that
                            // loadRouteList writes; a date that fails to parse counts as 0 and
                            // sorts first. Milliseconds are cut to whole days, so two routes
                            // modified two days apart compare as -2 and the oldest comes first.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            long date1 = 0;
                            long date2 = 0;
                            try {
                                date1 = sdf.parse(o1.get(dateKey).toString()).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                date2 = sdf.parse(o2.get(dateKey).toString()).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            return (int) ((date1 / 24 / 3600 / 1000) - (date2 / 24 / 3600 / 1000));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return routeList;
            case 2:
                // by distance
                try {
                    Collections.sort(routeList, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                            // The difference is multiplied by 1000 and truncated to int, so
                            // distances closer than 0.001 compare as equal: "1.2345" against
                            // "1.2340" gives 0.5, which becomes 0. Shorter routes sort first.
                            double result = Double.parseDouble((String) o1.get(distanceKey)) - Double.parseDouble((String) o2.get(distanceKey));

                            return (int) (1000 * result);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return routeList;

            default:
                return routeList;
        }

    }

    /**
     * Count a length of a route
     *
     * @param routeName
     * @return length
     */
    private double computeRouteLength(String routeName) {
        ArrayList<StepPoints> route = new ArrayList<StepPoints>();
        double routeLength = 0;

        route = readRoutePoints(routeName);

        for (StepPoints sp : route) {
            routeLength = routeLength + sp.distanceStep;
        }
        // Math.round works on the sum times 1000, and the long division by 1000L then drops the
        // fraction: a sum of 1234.567 gives 1234567 / 1000 = 1234, returned as 1234.0.
        return Math.round(routeLength * 1000) / 1000L;
    }

    /**
     * Get all saved geoposition from routeName
     *
     * @param routeName
     * @return all points
     */
    public ArrayList<StepPoints> readRoutePoints(String routeName) {
        JSONArray arrayJSONPoints = new JSONArray();
        ArrayList<StepPoints> route = new ArrayList<StepPoints>();
        StepPoints temp = new StepPoints();
        try {
            // The route's "path" value must be a JSON array whose elements are themselves JSON
            // object text; each is converted by parseStepPoint. On a JSONException the points read
            // so far are returned, so a broken path gives a shorter or empty list rather than an
            // error.
            arrayJSONPoints = new JSONArray(files.readRouteValue(routeName, "path"));
            for (int i = 0; i < arrayJSONPoints.length(); i++) {
                JSONObject jsonObject = new JSONObject(arrayJSONPoints.getString(i));
                temp = files.parseStepPoint(jsonObject);
                route.add(temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return route;
    }

    /**
     * Load all saved routes from phone memory
     *
     * @return list saved routes
     */
    private ArrayList<Map<String, Object>> loadRouteList() {
        // Route files are looked up under savedroutes in the app's external files directory;
        // computeRouteLength receives this full file path rather than the bare name.
        String path = getExternalFilesDir(null) + "/savedroutes";
        File routeFile = null;

        String routeNames[] = files.getSavedRouteNames();

        if (routeNames == null) {
            return null;
        }

        String date[] = new String[routeNames.length];
        String distances[] = new String[routeNames.length];

        ArrayList<Map<String, Object>> addList = new ArrayList<Map<String, Object>>(
                routeNames.length);

        for (int i = 0; i < routeNames.length; i++) {
            routeFile = new File(path + "/" + routeNames[i]);
            // File.lastModified returns 0 for a missing file, which formats as the date of time
            // zero.
            Date lastModDate = new Date(routeFile.lastModified());
            date[i] = new SimpleDateFormat("dd/MM/yyyy").format(lastModDate);
            // The length is divided by 1000 and stored as text, so 1234 becomes "1.234"; the
            // distance comparator parses this text back.
            distances[i] = "" + computeRouteLength(path + "/" + routeNames[i]) / 1000.0;

            Map<String, Object> routeMap = new HashMap<String, Object>();
            routeMap.put(nameKey, routeNames[i]);
            routeMap.put(distanceKey, distances[i]);
            routeMap.put(dateKey, date[i]);

            addList.add(routeMap);
        }

        return addList;
    }

    /**
     * Show only Add button.
     */
    private void showAddLayoutOnly() {
        addLayout.setVisibility(View.VISIBLE);
        saveButtonLayout.setVisibility(View.GONE);
        saveInputLayout.setVisibility(View.GONE);
    }

    /**
     * Show Add and Save buttons.
     */
    private void showAddAndSaveButtons() {
        addLayout.setVisibility(View.VISIBLE);
        saveButtonLayout.setVisibility(View.VISIBLE);
        saveInputLayout.setVisibility(View.GONE);
    }

    /**
     * Show input layout.
     */
    private void showSaveInput() {
        addLayout.setVisibility(View.GONE);
        // saveButtonLayout is left as it was, so the Save button keeps whatever visibility it
        // already had.
        saveInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Check the route exists.
     *
     * @return result
     */
    private boolean routeExists(String routeName) {
        String routeNames[];
        routeNames = files.getSavedRouteNames();
        if (routeNames == null) {
            return false;
        } else {
            for (String savedName : routeNames) {
                // The match ignores case, so "home" is reported as existing when "Home" is saved.
                if (savedName.compareToIgnoreCase(routeName) == 0) {
                    return true;
                }
            }
            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_win);

        addLayout = findViewById(R.id.add_layout);
        saveInputLayout = findViewById(R.id.save_input_layout);
        routesListView = findViewById(R.id.SavedRoutesListView);
        saveButtonLayout = findViewById(R.id.button_save_route_layout);
        routeNameEditText = findViewById(R.id.input_name_route_editText);
        sortSpinner = findViewById(R.id.sort_spinner);
        goToFirstPointCheckBox = findViewById(R.id.go_to_first_point_check_box);

        files = new Files(this);
        settings = new SettingsStore(this);
        initSortSpinner();

        // A row view moved to the scrap heap drops its focus, so it is not reused while still
        // focused.
        routesListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {

                if (view.hasFocus())
                    view.clearFocus();

            }
        });
        Intent intent = getIntent();
        // A missing startcode defaults to 2, showing both Add and Save; other values leave the
        // layouts as inflated.
        int startCode = intent.getIntExtra("startcode", 2);
        switch (startCode) {
            case 0:
                // Name input.
                showSaveInput();
                break;

            case 1:
                // Add layout.
                showAddLayoutOnly();
                break;

            case 2:
                // Add and Save buttons.
                showAddAndSaveButtons();
                break;

            default:
                break;

        }

        String routeNames[] = files.getSavedRouteNames();

        // The spinner is shown only with at least two routes and the check box with at least one.
        if (routeNames == null || routeNames.length == 0) {
            findViewById(R.id.noSavedRoutesLabel).setVisibility(View.VISIBLE);
        }
        if (routeNames != null) {
            if (routeNames.length > 1) {
                sortSpinner.setVisibility(View.VISIBLE);
            }

            if (routeNames.length > 0) {
                goToFirstPointCheckBox.setVisibility(View.VISIBLE);
            }
            // define field to adapter
            String from[] = {nameKey, distanceKey, dateKey};

            // define id of item's view to adapter
            int to[] = {
                    R.id.item_name_route, R.id.item_distance, R.id.item_data};

            ArrayList<Map<String, Object>> loadList = loadRouteList();
            try {
                routes = sortRoutes(loadList);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (routes != null) {
                routeAdapter = new SimpleAdapter(this, routes,
                        R.layout.item_saved, from, to);
                routesListView.setAdapter(routeAdapter);
                registerForContextMenu(routesListView);

            }

            routesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The map at this position comes from the sorted list, so it matches the row
                    // shown. Loading clears the buffer before reading the route, then sets status
                    // 3; the check box state goes back to the caller under
                    // "is_standup_to_start_point".
                    Map<String, Object> route = routes.get(position);
                    String routeName = route.get(nameKey).toString();

                    files.clearBuffer();
                    files.loadRoute(routeName);
                    files.setStatus(3);
                    Intent intent = new Intent();
                    intent.putExtra("is_standup_to_start_point", goToFirstPointCheckBox.isChecked());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                // Item id 1 is the only entry added by onCreateContextMenu. The route is deleted
                // from storage by the name in the row, then the same row is removed from routes,
                // which the adapter shares, and the spinner is hidden once fewer than two remain,
                // as in onCreate.
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // delete at position
                files.deleteRoute((String) routes.get(menuInfo.position).get(nameKey));
                routes.remove(menuInfo.position);
                if (routes.size() < 2) {
                    sortSpinner.setVisibility(View.GONE);
                }
                routeAdapter.notifyDataSetChanged();
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, R.string.delete_route);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        // Only id 2, the name-already-exists prompt shown by onSaveButtonClick, is built here;
        // both buttons share dialogClickListener.
        switch (id) {
            case 2:
                builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.already_exists)
                        .setPositiveButton(R.string.ok, dialogClickListener)
                        .setNeutralButton(R.string.dialog_cansel, dialogClickListener);

                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The check box state is kept in SettingsStore under "is_standup_to_first_point" and
        // restored in onResume, which runs after onCreate, so the last choice reappears on each
        // return.
        if (goToFirstPointCheckBox != null)
            settings.putBoolean("is_standup_to_first_point", goToFirstPointCheckBox.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (goToFirstPointCheckBox != null)
            goToFirstPointCheckBox.setChecked(settings.getBoolean("is_standup_to_first_point", false));
    }

    public void onCancelButtonClick(View v) {
        finish();
    }

    public void onSaveButtonClick(View v) {
        routeName = routeNameEditText.getText().toString()
                .trim();
        // Text made only of spaces trims to "" and is ignored without a message.
        if (!routeName.equals("")) {
            if (routeExists(routeName)) {
                showDialog(2);
            } else {
                // When isSaveLimitReached returns false, PurchaseActivity is started with
                // nameextra 1 and this screen stays open.
                if (isSaveLimitReached()) {
                    // Save route.
                    files.saveRoute(routeName);
                    Toast.makeText(context, R.string.route_saved, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    startActivity(new Intent(getApplicationContext(), PurchaseActivity.class).putExtra(
                            "nameextra", 1));

                }

            }

        }

    }

    public void onAddButtonClick(View v) {
        showSaveInput();
    }
}
