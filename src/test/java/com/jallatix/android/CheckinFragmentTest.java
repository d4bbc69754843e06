/*
 * Robolectric tests of the check-in screen that MainActivity shows, run against the server process
 * that ServerProcess starts. Each test signs a fresh user up over HTTP, stores the token and
 * language the way sign-up does, and fakes a GPS fix through the shadowed LocationManager. It then
 * opens MainActivity and uses Until to drive the main looper until the background load settles.
 * The checks cover the title, map marker and camera, spinner labels and check-in button. Check-in
 * tests read the server's printed lines from ServerProcess.lines to see which entry was posted and
 * with what body.
 */
package com.jallatix.android;

import static com.jallatix.android.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallatix.android.java.SaveSharedPreference;
import com.jallatix.android.utils.HttpHandler;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CheckinFragmentTest {

    /**
     * A point where the server's answer holds the four entries asserted in the first test. Other
     * tests use (0, 0), which gets none, and a third point that lists an academy entry.
     */
    private static final double NEAR_LAT = 40.4168, NEAR_LON = -3.7038;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns at once while the process is alive, so each test class can call it.
        ServerProcess.start();
    }

    /** Signs a new user up with the server and keeps the session as the sign-up screen does. */
    private void signUp(String lang) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        for (String field : new String[]{"password", "fName", "lName", "nationality", "belt", "ageMin"}) {
            form.put(field, "x");
        }
        // A random address keeps every sign-up new. RegisterActivityTest shows that the server
        // refuses an address it already knows.
        form.put("email", UUID.randomUUID() + "@example.org");
        form.put("lang", lang);
        // A failed request returns an empty string, and new JSONObject("") throws, so a server
        // problem fails the test at this point.
        JSONObject reply = new JSONObject(new HttpHandler().sendPostRequest("https://app.example/api/users/signup", form));
        SaveSharedPreference.setToken(app, reply.getString("token"));
        // Only the token and language are stored. The screen's texts follow this language, so es
        // gives Spanish and fr a French confirmation.
        SaveSharedPreference.setUserlang(app, reply.getJSONObject("user").getString("lang"));
    }

    private void locate(double lat, double lon) {
        // The permission has to be granted before the activity starts; without it the screen shows
        // only the location dialog, as the second test checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The current time makes this the newest fix, and the fused location client picks the fix
        // with the latest time across all providers.
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Opens the check-in screen and waits until the spinner holds the server's answer. */
    private static MainActivity openAndLoad() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Spinner spinner = activity.findViewById(R.id.academiesSelect);
        // The predicate treats a first item ending in "..." as still loading, so the wait ends
        // once an adapter exists and its first label has changed.
        until(() -> spinner.getAdapter() != null && !spinner.getItemAtPosition(0).toString().endsWith("..."));
        return activity;
    }

    private static GoogleMap map(MainActivity activity) {
        // A one-element array lets the lambda store the map. Idling the main looper runs any
        // callback posted there before map[0] is read, which otherwise could still be null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(activity.getMainLooper()).idle();
        return map[0];
    }

    private static String snackbar(MainActivity activity) throws Exception {
        return until(() -> {
            // The snackbar's text view exists only while a snackbar is shown; returning null keeps
            // until polling.
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return text == null ? null : text.getText().toString();
        });
    }

    private static String serverLine(String start) throws Exception {
        return until(() -> {
            synchronized (ServerProcess.lines) {
                // Keeps the last matching line, so the newest check-in wins. The list is locked
                // because iterating a synchronized list needs its lock while the reader thread
                // keeps adding.
                return ServerProcess.lines.stream().filter(l -> l.startsWith(start)).reduce((a, b) -> b).orElse(null);
            }
        });
    }

    private static String[] items(Spinner spinner) {
        // Labels come from each position's toString, in display order.
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = spinner.getItemAtPosition(i).toString();
        }
        return items;
    }

    @Test
    public void screenMarksLocationAndListsNearbyCheckins() throws Exception {
        signUp("en");
        locate(NEAR_LAT, NEAR_LON);
        MainActivity activity = openAndLoad();

        assertEquals("Pick an Option", ((TextView) activity.findViewById(R.id.viewTitle)).getText().toString());
        GoogleMap map = map(activity);
        // The first marker is the user's own fix. The camera centres there at zoom 14, whereas the
        // map stays at 2 until it is moved.
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals("You Are Here!", marker.getTitle());
        assertEquals(NEAR_LAT, marker.getPosition().latitude, 0);
        assertEquals(NEAR_LON, map.getCameraTarget().longitude, 0);
        assertEquals(14.0f, map.getZoom(), 0);
        // Position 2, Spring Seminar, is the entry that the check-in test posts as event evt-1.
        assertEquals("Riverside Grappling - Fundamentals, Riverside Grappling - Open Mat, Spring Seminar, "
                + "Hillside Jiu-Jitsu - Kids", String.join(", ", items(activity.findViewById(R.id.academiesSelect))));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkinButton).getVisibility());
    }

    @Test
    public void withoutLocationPermissionOnlyTheDialogShows() throws Exception {
        signUp("en");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the posted work that opens the dialog. Without a fix, no marker is added and
        // the spinner never gets an adapter.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Activate Location Services! :(",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(map(activity).getMarkers().isEmpty());
        assertNull(((Spinner) activity.findViewById(R.id.academiesSelect)).getAdapter());
    }

    @Test
    public void localizedPlaceholderWhenNothingNearOrRefused() throws Exception {
        signUp("es");
        // Dark mode is switched on directly under its key; the expected result is a black parent
        // behind a white spinner.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("darkMode", true).commit();
        locate(0, 0);
        MainActivity activity = openAndLoad();
        // With language es and nothing near (0, 0), the title and the single placeholder are
        // Spanish and the button is hidden.
        assertEquals("Elige una opci\u00f3n", ((TextView) activity.findViewById(R.id.viewTitle)).getText().toString());
        Spinner spinner = activity.findViewById(R.id.academiesSelect);
        assertEquals(Color.BLACK, ((ColorDrawable) ((View) spinner.getParent()).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) spinner.getBackground()).getColor());
        assertEquals("No Hay Registros Disponibles", String.join(", ", items(spinner)));
        assertEquals(View.GONE, activity.findViewById(R.id.checkinButton).getVisibility());

        // The server never issued this token, so it refuses the list, even at the near point. The
        // screen then shows the English placeholder and hides the button, as it does for an empty
        // list.
        SaveSharedPreference.setToken(app, "not-issued");
        SaveSharedPreference.setUserlang(app, "en");
        locate(NEAR_LAT, NEAR_LON);
        MainActivity refused = openAndLoad();
        assertEquals("No Checkins Available", String.join(", ", items(refused.findViewById(R.id.academiesSelect))));
        assertEquals(View.GONE, refused.findViewById(R.id.checkinButton).getVisibility());
    }

    @Test
    public void checkInPostsTheChosenEntry() throws Exception {
        signUp("fr");
        locate(NEAR_LAT, NEAR_LON);
        MainActivity activity = openAndLoad();
        ((Spinner) activity.findViewById(R.id.academiesSelect)).setSelection(2);
        activity.findViewById(R.id.checkinButton).performClick();

        // The user signed up with fr, so the confirmation snackbar is in French.
        assertEquals("Confirm\u00e9!", snackbar(activity));
        String line = serverLine("[server] checkin");
        assertTrue(line, line.contains("type=event id=evt-1 body="));
        // Everything after body=, skipped as 5 characters, is the JSON that the app sent.
        JSONObject body = new JSONObject(line.substring(line.indexOf("body=") + 5));
        assertEquals("evt-1", body.getString("eventId"));
        assertEquals("acd-101", body.getString("academyId"));
        assertEquals(1100, body.getInt("startTime"));
    }

    @Test
    public void checkInReachesTheChosenPlaceAfterAnUnnamedEntryAndWhenTheUserLeaves() throws Exception {
        signUp("en");
        locate(38.7230, -9.1400);
        MainActivity activity = openAndLoad();
        Spinner spinner = activity.findViewById(R.id.academiesSelect);
        // The entry is found by label, not position, because its index depends on what the server
        // lists at this point.
        spinner.setSelection(Arrays.asList(items(spinner)).indexOf("Harbour Combat Club - No-Gi"));
        List<Runnable> inFlight = new ArrayList<>();
        // Background tasks are queued instead of run, so the check-in started by the click waits
        // in inFlight.
        ShadowPausedAsyncTask.overrideExecutor(inFlight::add);
        activity.findViewById(R.id.checkinButton).performClick();
        // The fragment is removed synchronously before the task runs; the post must still name the
        // chosen academy after the user has left the screen.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        // Clearing first makes serverLine find this task's check-in and not one printed by an
        // earlier test.
        ServerProcess.lines.clear();
        // Runs the queued check-in on the test thread; index 0 is the task that the click started.
        inFlight.get(0).run();

        // An academy entry is posted with type=academy and the academy's id.
        assertTrue(serverLine("[server] checkin").contains("type=academy id=acd-201 body="));
    }

    @Test
    public void refusedCheckInReportsTheError() throws Exception {
        signUp("en");
        locate(NEAR_LAT, NEAR_LON);
        MainActivity activity = openAndLoad();
        // The restarted server has forgotten the user, so the token that loaded the list is
        // refused at check-in.
        ServerProcess.restart();
        activity.findViewById(R.id.checkinButton).performClick();

        assertEquals("Error parsing results. Please contact support.", snackbar(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.checkinButton).getVisibility());
        // The server prints the error report as JSON after this prefix; only the report's source
        // and the start of its message are checked.
        JSONObject report = new JSONObject(serverLine("[server] error report").substring("[server] error report ".length()));
        assertTrue(report.getString("errorMessage").startsWith("Line[550] OS["));
        assertEquals("CheckinFragment.java", report.getString("source"));
    }
}
