/*
 * Shows the user's position on a map, asks a backend for check-ins near that position and lets the
 * user post a check-in for the entry picked in a spinner. onCreateView builds the view, reads the
 * token, language and user ID from SaveSharedPreference, then calls initialize. initialize checks
 * Play services and the fine-location permission and asks the fused client for the last known
 * location, which places a marker and feeds loadSpinner. loadSpinner starts GetAvailableCheckins,
 * which fills checkinsJson and availableCheckins at matching indexes and reveals the check-in
 * button. A button click maps the spinner position back into checkinsJson and starts PostCheckin,
 * and failures are sent to the server through SendErrorReport.
 */
package com.jallatix.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jallatix.android.java.SaveSharedPreference;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreateView can hand the map to
 * onMapReady once it has loaded.
 */
public class CheckinFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; while it is null the location success listener does nothing, so
     * no marker is placed and the spinner is not loaded.
     */
    private GoogleMap mMap;
    private FusedLocationProviderClient client;
    private Location currentLocation;
    /**
     * Assigned only in loadSpinner, which is why the click handler checks it for null before
     * reading the selection.
     */
    private Spinner academiesSpinner;
    private View thisView;
    private String token;
    private String userLang;
    /**
     * Spinner labels. Before the fetch it holds one localized loading text. After a parsed
     * response, the label at index i describes checkinsJson entry i, so a spinner position can be
     * used directly as an index into checkinsJson.
     */
    private List<String> availableCheckins;
    /**
     * Raw array from the last successful fetch; the click handler reads the entry at the selected
     * spinner position from it.
     */
    private JSONArray checkinsJson;
    /**
     * Set to true only when the response parses to a non-empty array, and nothing shown here sets
     * it back to false.
     */
    private boolean showCheckinButton = false;
    private static final String TAG = "CheckinFragment";
    private String userId;
    /**
     * GetAvailableCheckins appends "lat/<latitude>/lon/<longitude>" to this base.
     */
    private static final String URL_GET_CHECKINS = "https://api.example/api/checkins/available/";
    /**
     * PostCheckin appends "<type>/<id>", where type is "academy" or "event".
     */
    private static final String URL_POST_CHECKIN = "https://api.example/api/checkins/checkin/";
    private static final String URL_GET_USER = "https://api.example/api/users/";
    private static final String URL_POST_ERROR = "https://api.example/api/utils/report/error";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {

            EmojiCompat.init(new BundledEmojiCompatConfig(getActivity()));

            view = inflater.inflate(R.layout.fragment_checkin, container, false);
            // Kept in a field so loadSpinner, the background tasks and the error handlers can look
            // up views after onCreateView has returned.
            thisView = view;

            client = LocationServices.getFusedLocationProviderClient(getActivity());
            Log.i(TAG, "Location services client initialized...");

            // The map is a child fragment declared in this layout; getMapAsync returns at once and
            // calls onMapReady later.
            SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);
            Log.i(TAG, "Map fragment ready...");

            // The token is sent as a Bearer header by all three network tasks, so it must be read
            // before any of them run.
            token = SaveSharedPreference.getToken(getActivity());
            userLang = SaveSharedPreference.getUserlang(getActivity());
            userId = SaveSharedPreference.getUserid(getActivity());

            TextView viewTitle = view.findViewById(R.id.viewTitle);

            // Starts with a single localized placeholder, which loadSpinner shows until the fetch
            // replaces the list.
            availableCheckins = new ArrayList<>();

            Log.i(TAG, "User language: " + userLang);

            // Only the exact codes "es", "fr" and "pt" are matched; any other value, including
            // null, falls through to English.
            if ("es".equals(userLang)) {
                availableCheckins.add("Buscando registros cercanos ...");
                viewTitle.setText("Elige una opci\u00f3n");
            } else if ("fr".equals(userLang)) {
                availableCheckins.add("Recherche d'enregistrements \u00e0 proximit\u00e9 ...");
                viewTitle.setText("Choisissez une option");
            } else if ("pt".equals(userLang)) {
                availableCheckins.add("Encontrando check-ins pr\u00f3ximos ...");
                viewTitle.setText("Escolha uma op\u00e7\u00e3o");
            } else {
                if (viewTitle == null) {
                    Log.i(TAG, "View title is null!!!");
                }

                availableCheckins.add("Loading nearby check-ins ...");
                viewTitle.setText("Pick an Option");
            }

            Button checkinButton = view.findViewById(R.id.checkinButton);
            // Hidden until GetAvailableCheckins finds at least one check-in and makes it visible.
            checkinButton.setVisibility(View.GONE);
            checkinButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (academiesSpinner != null) {

                        // The position indexes availableCheckins, whose entries line up with
                        // checkinsJson. When nothing is selected the spinner reports -1, so no
                        // loop index matches and nothing is posted.
                        int selectedIndex = academiesSpinner.getSelectedItemPosition();

                        Date rightNow = new Date();
                        // Uses the device's default time zone, with a 24-hour clock because of the
                        // HH pattern.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String now = dateFormat.format(rightNow);

                        Calendar c = Calendar.getInstance();
                        c.setTime(rightNow);
                        // Calendar's DAY_OF_WEEK constants run from SUNDAY = 1 to SATURDAY = 7;
                        // getWeekday turns them into lowercase English names.
                        String weekDay = getWeekday(c.get(Calendar.DAY_OF_WEEK));

                        if (checkinsJson != null) {
                            // The loop only looks for the entry at selectedIndex; the break after
                            // posting stops it once that entry has been sent.
                            for (int i = 0; i < checkinsJson.length(); i++) {

                                if (i == selectedIndex) {
                                    try {

                                        JSONObject jsonObject = checkinsJson.getJSONObject(i);

                                        JSONObject checkinJson = new JSONObject();
                                        String checkinId = null;
                                        // Stays "academy" unless the entry carries a non-null
                                        // eventId.
                                        String type = "academy";

                                        if(jsonObject.has("academyId") && !jsonObject.isNull("academyId")) {
                                            checkinId = jsonObject.getString("academyId");
                                            checkinJson.put("academyId", checkinId);
                                        }

                                        // Checked after academyId, so when an entry has both IDs
                                        // the event wins: checkinId becomes the event ID and type
                                        // becomes "event". The academyId is still kept in the
                                        // body.
                                        if(jsonObject.has("eventId") && !jsonObject.isNull("eventId")) {
                                            checkinId = jsonObject.getString("eventId");
                                            type = "event";
                                            checkinJson.put("eventId", checkinId);
                                        }

                                        if(jsonObject.has("startTime") && !jsonObject.isNull("startTime")) {
                                            // getInt throws JSONException when startTime is not
                                            // numeric; the catch below then reports the error, and
                                            // no check-in is posted.
                                            checkinJson.put("startTime", jsonObject.getInt("startTime"));
                                        }

                                        if(jsonObject.has("academyClassId") && !jsonObject.isNull("academyClassId")) {
                                            checkinJson.put("academyClassId", jsonObject.getString("academyClassId"));
                                        }

                                        // Two forms of the time are sent: the formatted local
                                        // string from rightNow and epoch milliseconds read a
                                        // moment later.
                                        checkinJson.put("date", now);
                                        checkinJson.put("checkinTime", System.currentTimeMillis());

                                        if(jsonObject.has("className") && !jsonObject.isNull("className")) {
                                            checkinJson.put("className", jsonObject.getString("className"));
                                        }

                                        // A lowercase English name such as "monday", or an empty
                                        // string if the day number is out of range.
                                        checkinJson.put("day", weekDay);

                                        // The argument order (id, type, body) must match how
                                        // PostCheckin reads params[0], params[1] and params[2].
                                        new PostCheckin().execute(checkinId, type, checkinJson.toString());

                                        break;
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Error posting checkin.", e);
                                        // The failing index is the only one that matches, so after
                                        // the report the loop ends without posting anything.
                                        new SendErrorReport().execute(e.toString(), "197");
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // The dark mode preference is read again in loadSpinner to give the spinner a white
            // background.
            if (SaveSharedPreference.getDarkMode(getActivity())) {
                view.setBackgroundColor(Color.BLACK);
            } else {
                view.setBackgroundColor(Color.WHITE);
            }

            // Called last, so the placeholder list, the fields read from preferences and the
            // button listener all exist before the location callback can use them.
            initialize();

        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment.", e);

            // Any failure while building the view lands here. Because onCreateView runs on the
            // main thread, runOnUiThread executes the Runnable immediately rather than queueing
            // it.
            new SendErrorReport().execute(e.getMessage(), "216");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thisView.findViewById(R.id.checkinButton).setVisibility(View.GONE);
                    displaySnackBarMessage("Error loading view. Contact Support.", true);
                }
            });
        }

        // Null if inflation itself failed, since view is assigned only after inflate returns.
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored for the location success listener, which adds the marker and moves the
        // camera.
        mMap = googleMap;
        Log.i(TAG, "Map is ready");
    }

    private void displaySnackBarMessage(String text, boolean error) {
        try {
            if (error) {
                Log.e(TAG, "Displaying snackbar for error: " + text);
            }

            // Anchored to the activity's content view. Any exception, for example when the
            // fragment is no longer attached and getActivity() returns null, is logged instead of
            // thrown.
            Snackbar.make(getActivity().findViewById(android.R.id.content), text,
                    Snackbar.LENGTH_LONG).show();
        } catch(Exception e) {
            Log.e(TAG, "Error trying to display snackbar: " + text, e);
        }
    }

    /**
     * Checks prerequisites and then starts the chain that ends in loadSpinner. If the location
     * permission is missing it shows a dialog and stops, so the spinner keeps its placeholder and
     * the button stays hidden.
     */
    private void initialize() {
        Log.i(TAG, "Initializing play services...");

        // The result only chooses which message is logged; the location steps below run whether or
        // not Play services are available.
        if (!checkPlayServices()) {
            Log.e(TAG, "Google services ready to go.");
        } else {
            Log.i(TAG, "Services enabled!");
        }

        if (client != null) {
            // The permission is checked but not requested here; the dialog only tells the user to
            // enable location.
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "NO permission to see maps!");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Activate Location Services! :(");
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                Log.i(TAG, "Getting ready to get Last location");
                // getLastLocation can succeed with a null location when no recent fix is cached.
                // Passing the activity ties the listener to its lifecycle.
                client.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null && mMap != null) {
                            Log.i(TAG, "Got location!" + location.getLatitude());

                            currentLocation = location;

                            // This local LatLng shadows the currentLocation field inside this
                            // block.
                            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            mMap.addMarker(new MarkerOptions().position(currentLocation).title("You Are Here!"));
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLocation));
                            // moveCamera centres the map on the user at once, then the camera
                            // animates to zoom level 14.
                            mMap.animateCamera( CameraUpdateFactory.zoomTo(14.0f) );
                            Log.i(TAG, "Marker should be placed!");

                            // The fetch starts only after both a non-null location and a ready map
                            // exist.
                            loadSpinner(location.getLatitude(), location.getLongitude());
                        }
                    }
                });
            }
        } else {
            Log.i(TAG, "CLIENT IS NULL!");
        }
    }

    /**
     * Shows the current list straight away, which before the fetch is the loading placeholder,
     * then starts the fetch. The coordinates travel to the task as strings, for example 40.5
     * becomes "40.5", and are parsed back to Double there.
     */
    private void loadSpinner(double latitude, double longitude) {

        Log.i(TAG, "Initializing spinner with available checkins...");

        academiesSpinner = thisView.findViewById(R.id.academiesSelect);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, availableCheckins);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        academiesSpinner.setAdapter(adapter);

        if (SaveSharedPreference.getDarkMode(getActivity())) {
            ColorDrawable back = new ColorDrawable(Color.WHITE);
            academiesSpinner.setBackground(back);
        }

        // AsyncTask.execute runs on a shared serial executor, so this task and the other tasks in
        // this class run one at a time in the order they were started.
        new GetAvailableCheckins().execute("" + latitude, "" + longitude);

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code shows a dialog, logs the code
     * and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Activate Google Play Services! :(");
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

            Log.e(TAG, "Error code when checking google services: " + resultCode);

            return false;
        }

        return true;
    }

    /**
     * Maps Calendar.SUNDAY through Calendar.SATURDAY to lowercase English names; any other number
     * returns an empty string.
     */
    private String getWeekday(int dayNumber) {

        String weekDay = "";

        switch (dayNumber) {
            case Calendar.SUNDAY:
                weekDay = "sunday";
                break;
            case Calendar.MONDAY:
                weekDay = "monday";
                break;
            case Calendar.TUESDAY:
                weekDay = "tuesday";
                break;
            case Calendar.WEDNESDAY:
                weekDay = "wednesday";
                break;
            case Calendar.THURSDAY:
                weekDay = "thursday";
                break;
            case Calendar.FRIDAY:
                weekDay = "friday";
                break;
            case Calendar.SATURDAY:
                weekDay = "saturday";
                break;
        }

        return weekDay;
    }

    /**
     * Async Task for calling API to post checkin
     */
    private class PostCheckin extends AsyncTask<String, Void, String> {

        // Taken when the check-in starts: getActivity() returns null once the user has left.
        private final FragmentActivity activity = getActivity();

        /**
         * params must be (id, type, JSON body) in that order, as passed by the click handler.
         */
        protected String doInBackground(String... params) {
            String checkinId = params[0];
            String checkinType = params[1];
            String jsonData = params[2];

            HttpURLConnection urlConnection = null;

            try {

                // For example, type "event" with id "e1" gives URL_POST_CHECKIN + "event/e1".
                String requestURL = URL_POST_CHECKIN + checkinType + "/" + checkinId;

                URL url = new URL(requestURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty("content-type", "application/json");
                urlConnection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                // Closing the writer flushes the UTF-8 body and ends the request body, which has
                // to happen before getInputStream reads the response.
                writer.write(jsonData);

                writer.close();
                wr.close();

                // For an HTTP status of 400 or above, getInputStream throws, so server rejections
                // take the catch branch and show the error snackbar.
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                // The response is appended to the posted JSON
                int data = isw.read();
                while (data != -1) {
                    char current = (char) data;
                    data = isw.read();
                    jsonData += current;
                }

                // doInBackground runs on a worker thread, so the snackbar is shown through
                // runOnUiThread on the activity captured when the task was created.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String message = "Checked in!";

                        if ("es".equals(userLang)) {
                            message = "Confirmado!";
                        } else if ("fr".equals(userLang)) {
                            message = "Confirm\u00e9!";
                        } else if ("pt".equals(userLang)) {
                            message = "Confirmado!";
                        }

                        displaySnackBarMessage(message, false);

                    }
                });

            } catch (Exception e) {

                Log.e(TAG, "Error parsing POST return");
                Log.e(TAG, e.getMessage());

                // The report task is started inside the Runnable, which means it is started from
                // the main thread. After any failure the button is hidden, and only a later
                // successful fetch shows it again.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        new SendErrorReport().execute(e.getMessage(), "550");

                        thisView.findViewById(R.id.checkinButton).setVisibility(View.GONE);
                        displaySnackBarMessage("Error parsing results. Please contact support.", true);
                    }
                });
            } finally {
                // Runs on both the success path and the failure path, so the connection is always
                // released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return jsonData;
        }
    }

    /**
     * Async Task for getting nearby available checkins
     */
    private class GetAvailableCheckins extends AsyncTask<String, Void, String> {

        /**
         * Works in two phases. First it fetches the raw text, where any failure leaves resultJson
         * null. Then it parses that text into labels and publishes them to the spinner on the main
         * thread.
         */
        protected String doInBackground(String... params) {
            String resultJson = null;
            HttpURLConnection urlConnection = null;

            try {

                Log.i(TAG, "Getting available checkins");

                // A coordinate string that cannot be parsed throws NumberFormatException; it is
                // caught below, and the no-checkins text is shown.
                Double latitude = new Double(params[0]);
                Double longitude = new Double(params[1]);
                // Cleared so that a failed fetch ends in the no-checkins branch instead of keeping
                // the loading placeholder.
                availableCheckins = null;

                // Double concatenation uses Double.toString, so 40.5 and -3.25 give
                // "lat/40.5/lon/-3.25".
                String requestURL = URL_GET_CHECKINS + "lat/" + latitude + "/lon/" + longitude;

                URL url = new URL(requestURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty("content-type", "application/json");
                // Sends the request; the status code is not checked because getInputStream throws
                // for error statuses anyway.
                urlConnection.getResponseCode();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops the line breaks. This does not change the meaning of JSON, which
                // allows no raw line break inside a string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                resultJson = response.toString();

            } catch (Exception e) {
                Log.e(TAG, "Error parsing GET return: ", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            try {

                if (resultJson != null && resultJson.length() > 0) {

                    try {

                        // The body must be a top-level JSON array; anything else throws
                        // JSONException and ends in the no-checkins text.
                        checkinsJson = new JSONArray(resultJson);

                        if (checkinsJson != null && checkinsJson.length() > 0) {
                            availableCheckins = new ArrayList<>();

                            for (int i=0;i < checkinsJson.length();i++){

                                try {
                                    JSONObject jsonObject = checkinsJson.getJSONObject(i);
                                    String classString = "";

                                    // An event entry is labelled with its title. Any other entry
                                    // gets the academy name plus its class, so academy "North"
                                    // with className "Judo" gives "North - Judo", and without a
                                    // class just "North".
                                    if(jsonObject.has("eventTitle") && !jsonObject.isNull("eventTitle")) {
                                        availableCheckins.add(jsonObject.getString("eventTitle"));
                                    } else {
                                        if(jsonObject.has("className") && !jsonObject.isNull("className")) {
                                            classString = " - " + jsonObject.getString("className");
                                        }
                                        // A missing "academy" gives an empty name, so every entry
                                        // keeps a label at its own index.
                                        availableCheckins.add(jsonObject.optString("academy") + classString);
                                    }

                                } catch (JSONException e) {
                                    Log.e(TAG, "Error looping academies json.", e);
                                }
                            }

                            showCheckinButton = true;
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Problem parsing some JSON.", e);
                    }
                }

                // Reached when the fetch failed, the response did not parse, or the array was
                // empty; the spinner then shows one localized no-checkins entry.
                if (availableCheckins == null || availableCheckins.size() == 0) {

                    String noCheckinsText = "No Checkins Available";

                    if (userLang != null) {
                        if (userLang.equals("es")) {
                            noCheckinsText = "No Hay Registros Disponibles";
                        } else if (userLang.equals("fr")) {
                            noCheckinsText = "Aucun enregistrement disponible";
                        } else if (userLang.equals("pt")) {
                            noCheckinsText = "N\u00e3o h\u00e1 checkins dispon\u00edveis";
                        }
                    }

                    availableCheckins = new ArrayList<String>();
                    availableCheckins.add(noCheckinsText);
                }

                // The spinner gets a new adapter over the final list; the views may only be
                // touched on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (showCheckinButton) {
                            thisView.findViewById(R.id.checkinButton).setVisibility(View.VISIBLE);
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_item, availableCheckins);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        academiesSpinner.setAdapter(adapter);
                    }
                });
            } catch(Exception e) {
                Log.e(TAG, "Oops: ", e);
            }

            return resultJson;
        }
    }

    /**
     * Async Task for sending error message
     */
    private class SendErrorReport extends AsyncTask<String, Void, String> {

        /**
         * params are (message, tag), where the tag text appears inside the Line[...] part of the
         * report.
         */
        protected String doInBackground(String... params) {
            String result = "Unknwon";

            String errorMessageParam = params[0];
            String lineNumber = params[1];

            JSONObject jsonObject = new JSONObject();

            HttpURLConnection urlConnection = null;

            try {
                // Builds one line that holds the tag, OS version, device, model and product, then
                // "Message: " and the error message.
                result =
                        "Line[" + lineNumber + "] " +
                        "OS[" + System.getProperty("os.version") + "] " +
                        "Device[" + android.os.Build.DEVICE + "] " +
                        "Model[" + android.os.Build.MODEL + "] " +
                        "Product[" + android.os.Build.PRODUCT + "]. " +
                        "Message: " + errorMessageParam;

                jsonObject.put("errorMessage", result);
                jsonObject.put("source", "CheckinFragment.java");

                URL url = new URL(URL_POST_ERROR);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty("content-type", "application/json");
                urlConnection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // The body is written straight as UTF-8 bytes, without a Writer in between.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                // The response is read and discarded
                int data = isw.read();
                while (data != -1) {
                    data = isw.read();
                }

            } catch (Exception e) {

                Log.e(TAG, "Error parsing POST return from ending message");
                Log.e(TAG, e.getMessage());

                displaySnackBarMessage("Error parsing returned message", true);

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Returns the composed report line, or "Unknwon" if an exception was thrown before it
            // was built.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
