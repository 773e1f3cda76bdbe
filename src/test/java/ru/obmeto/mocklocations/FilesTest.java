/*
 * Checks the Files store's saved-route cycle on the Robolectric file system. addSegment builds the
 * working buffer the way the app does: it saves a segment's points under a name, then records a
 * StepPoints step with its distance and end points. The first step goes through setFirstStep,
 * later ones through addStep. The tests save the buffer as a named route, read the route file
 * back, load it over a different buffer, and delete it. They also show that a route file holding
 * unreadable text loads as an empty route.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Files files = new Files(RuntimeEnvironment.getApplication());

    private void addSegment(String name, double distance, LatLng... points) {
        files.saveRoute(name, new ArrayList<>(Arrays.asList(points)));
        StepPoints step = new StepPoints();
        step.nameFilePoints = name;
        step.distanceStep = distance;
        step.beginPoint = points[0];
        // Begin and end are taken from the first and last points, so at least one point must be
        // passed.
        step.endPoint = points[points.length - 1];
        // The first step must go through setFirstStep; later ones are appended.
        if (files.getStepCount() == 0) files.setFirstStep(step); else files.addStep(step);
    }

    @Test
    public void savedRouteIsListedReadLoadedAndDeleted() throws Exception {
        LatLng a = new LatLng(55.75, 37.61), b = new LatLng(55.76, 37.62), c = new LatLng(55.77, 37.60);
        addSegment("B0", 1200, a, b);
        addSegment("B1", 800, b, c);
        // Before any route is saved the list is null, not empty; after the last one is deleted it
        // becomes an empty array.
        assertNull(files.getSavedRouteNames());

        files.saveRoute("Walk");
        assertArrayEquals(new String[]{"Walk"}, files.getSavedRouteNames());

        // SaveActivity reads the length of a listed route this way
        JSONArray path = new JSONArray(files.readRouteValue(files.getSavedRoutesPath() + "/Walk", "path"));
        double length = 0;
        for (int i = 0; i < path.length(); i++) length += files.parseStepPoint(path.getJSONObject(i)).distanceStep;
        // The step distances 1200 and 800 add up to 2000, read back from the route file's "path"
        // array.
        assertEquals(2000, length, 1e-9);

        // another route in the buffer; loading "Walk" replaces all of it
        files.clearBuffer();
        addSegment("B0", 10, c, a);
        addSegment("B1", 10, a, b);
        addSegment("B2", 10, b, c);
        // The buffer held three segments; after loading "Walk" only its two steps remain.
        files.loadRoute("Walk");
        ArrayList<StepPoints> steps = files.loadBufferRoutes();
        assertEquals(2, steps.size());
        assertEquals(b, steps.get(1).beginPoint);
        assertEquals(Arrays.asList(b, c), files.loadPoints(steps.get(1).nameFilePoints));
        // The third segment's points from the replaced buffer are gone, so its name yields an
        // empty list.
        assertEquals(0, files.loadPoints("B2").size());

        files.deleteRoute("Walk");
        assertEquals(0, files.getSavedRouteNames().length);
    }

    @Test
    public void unreadableRouteFileGivesAnEmptyRoute() throws Exception {
        addSegment("B0", 100, new LatLng(1, 1), new LatLng(1, 2));
        // The folder is created by hand, because no route has been saved yet in this test.
        new File(files.getSavedRoutesPath()).mkdirs();
        FileWriter writer = new FileWriter(new File(files.getSavedRoutesPath(), "Broken"));
        writer.write("not json");
        writer.close();

        assertArrayEquals(new String[]{"Broken"}, files.getSavedRouteNames());
        // A file that is not JSON yields an empty string rather than an exception.
        assertEquals("", files.readRouteValue(files.getSavedRoutesPath() + "/Broken", "path"));
        files.loadRoute("Broken");
        // Loading the broken route drops the buffer's existing step too, leaving zero steps.
        assertEquals(0, files.getStepCount());
    }
}
