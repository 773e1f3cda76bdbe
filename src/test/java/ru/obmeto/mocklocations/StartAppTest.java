/*
 * Boots the app from its launcher the way the system does and follows up to five in-app screens,
 * recording any requests made to the system. It then prints the texts, toolbar menu and drawer of
 * the last screen still open and saves a PNG of it. The start.activity property is read both to
 * store start_activity before booting and by expectedScreen to pick the screen that must follow
 * the launcher. A separate test checks the launcher's own timeout path.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.core2025.routewin.RouteWinActivity;

/**
 * The start: boots the app as Android does (the Application, then the launcher that the manifest
 * names), runs the main looper for a bounded time per screen, follows the screens each one opens,
 * prints the screen that stays open and writes a PNG of it beside the build's test classes.
 * -Dstart.activity=N saves start_activity N first (2 opens ManualControlActivity).
 * README: mvn -B -q test -Dtest=StartAppTest [-Dstart.activity=2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    /** Main-looper time per screen: PreloadActivity gives up waiting after 10 s. */
    private static final Duration SCREEN_TIME = Duration.ofSeconds(12);

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no network here: the map's tile loader then asks no outside server
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // An empty property leaves start_activity alone, so RouteWinActivity is expected; a value
        // that is not a number makes parseInt throw.
        String saved = System.getProperty("start.activity", "");
        if (!saved.isEmpty()) {
            new SettingsStore(app).putInt("start_activity", Integer.parseInt(saved));
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no launcher", intent);
        // The launcher class is kept so that the final check can tell it apart from the screens it
        // opens.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        List<Class<?>> open = new ArrayList<>();
        Activity shown = null;
        List<String> outside = new ArrayList<>();
        // At most five screens are followed, so screens that keep opening each other cannot loop
        // forever; the loop also stops when a screen opens no in-app screen.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // 12 s of looper time outlasts the launcher's 10 s wait, so any timed transition has
            // happened before the screen is checked.
            shadowOf(Looper.getMainLooper()).idleFor(SCREEN_TIME);
            // Only screens still open after their time are listed, and the last such screen is the
            // one printed.
            if (!activity.isFinishing()) {
                open.add(screen);
                shown = activity;
            }
            intent = null;
            // Drains the activities this screen started. One inside this package becomes the next
            // screen, and a second one fails the test. Activities with no component or from
            // another package are only recorded by their action.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                    assertNull("a screen opened more than one next screen", intent);
                    intent = started;
                } else {
                    outside.add(started.getAction()); // the system's part (a permission request)
                }
            }
        }
        // Without a shown screen, open would be empty and the check at the end could not read its
        // first entry.
        assertNotNull("no screen stays open", shown);

        // Everything printed below is read from the shown screen's window.
        View root = shown.getWindow().getDecorView().getRootView();
        System.out.println("Open screens: " + open.stream().map(Class::getSimpleName).collect(Collectors.joining(" > ")));
        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : texts(root, new ArrayList<>())) System.out.println("  text: " + text);
        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null) System.out.println("  menu: " + titles(toolbar.getMenu()));
        NavigationView drawer = find(root, NavigationView.class);
        if (drawer != null) System.out.println("  drawer: " + titles(drawer.getMenu()));
        for (String action : outside) System.out.println("  asks the system: " + action);
        System.out.println("  picture: " + picture(root));

        // the screen after the launcher (which finishes once it opens it); a screen that this one
        // opens on its first run (a recommendation) comes on top of it
        List<Class<?>> started = open.subList(open.get(0) == launcher ? 1 : 0, open.size());
        // Only the first screen after the launcher is compared; recommendation screens opened on
        // top of it are allowed.
        assertEquals(expectedScreen(saved), started.get(0));
    }

    @Test
    public void theLauncherFinishesWhenItStopsWaiting() {
        // Builds the launcher directly, with no intent from the package manager.
        Activity preload = Robolectric.buildActivity(ru.obmeto.mocklocations.ui.PreloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(SCREEN_TIME);
        // After 12 s the launcher should have started RouteWinActivity and be finishing.
        assertEquals(RouteWinActivity.class.getName(), shadowOf(preload).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preload.isFinishing());
    }

    /** RouteWinActivity's rule for the saved start screen. */
    private static Class<?> expectedScreen(String saved) {
        // Maps start.activity values 1, 2 and 3 to their screens; empty text or any other value
        // expects RouteWinActivity.
        switch (saved) {
            case "1": return MainActivity.class;
            case "2": return ManualControlActivity.class;
            case "3": return PlaybackActivity.class;
            default: return RouteWinActivity.class;
        }
    }

    /**
     * Walks the views depth first. A view that is not VISIBLE hides its whole subtree. Each
     * TextView (buttons included) with non-empty text adds that text in layout order.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first view of the type in depth-first order, checking the view before its
     * children, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lists only visible items, in menu order; String.valueOf turns a null title into the text
     * "null".
     */
    private static List<String> titles(Menu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) out.add(String.valueOf(item.getTitle()));
        }
        return out;
    }

    /** The screen as drawn, in the build directory (the parent of test-classes). */
    private static File picture(View root) throws Exception {
        // The bitmap takes the root's laid-out size; a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The properties file sits at <root>/com/android/tools on the classpath. Five
        // getParentFile calls climb through tools, android, com and the root itself to the root's
        // parent, the directory the picture goes into.
        File config = new File(StartAppTest.class.getClassLoader().getResource("com/android/tools/test_config.properties").toURI());
        File png = new File(config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
