/*
 * Collects sign-up details from a form, checks them on the main thread and then posts them to a
 * signup endpoint from a background AsyncTask. onCreate binds the views and listeners only when a
 * network is available. The register button calls registerUser, which reads the inputs into fields
 * and, once every check passes, starts RegisterUser. The task writes the server's tokens, message,
 * user id and language into the activity's fields, and its onPostExecute reads them back to open
 * MainActivity and store them with SaveSharedPreference. FBRegister follows the same path for a
 * Facebook sign-up, building its request from the fb* fields and the spinner's belt.
 */
package com.jallatix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jallatix.android.java.SaveSharedPreference;
import com.jallatix.android.utils.HttpHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own spinner listener, so the chosen belt reaches the belt field through
 * onItemSelected rather than being read in registerUser.
 */
public class RegisterActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener  {


    private FrameLayout progressBarHolder;
    private static final String TAG = "RegisterActivity";

    /**
     * deviceLanguage holds the display name of the device language, while userLang ends up holding
     * the server's language code.
     */
    String message, fName, lName, belt, email, pass, pass2,deviceLanguage;
    /**
     * These fields are shared across threads: the background tasks assign the server values in
     * doInBackground, and onPostExecute reads them on the main thread afterwards. The fb* fields
     * supply FBRegister's request body.
     */
    String userLang,userId, appReloadToken, token, fbToken, fbId, fbEmail, fbFirstName, fbLastName, fbImage;
    private static final String EMAIL_REGEX = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
    boolean clicked = false;
    /**
     * Each task overwrites this from the network state it sees just before deciding whether to
     * send the request.
     */
    boolean connected;
    Spinner beltSpinner;
    Button btnLogin, btnRegister;
    EditText fNameInput, lNameInput, emailInput, passInput, pass2Input;
    Switch ageInput;
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);




        // With no network none of the views below are bound. The buttons then have no listeners
        // and registerUser cannot be reached, so only the toast in the else branch appears.
        if (isNetworkAvailable()){
            deviceLanguage = Locale.getDefault().getDisplayLanguage();
            Log.i(TAG, "We got a language: " + deviceLanguage);
            // userLang is still null on the first onCreate, so it starts as "en" until a signup
            // response replaces it with the server's code.
            if (userLang == null || userLang.equals("")){userLang = "en";}

            btnLogin = findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Go to the login screen
                    Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(i);
                    // finish removes this screen from the back stack, so going back from
                    // LoginActivity does not return here.
                    finish();
                }
            });


            btnRegister = findViewById(R.id.btnRegister);
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    registerUser();
                }
            });


            progressBarHolder = findViewById(R.id.progressBarHolder);
            //Prepare Spinner
            beltSpinner = findViewById(R.id.beltInput);
            // The labels in R.array.belts become the belt value sent to the server, lower-cased by
            // onItemSelected.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.belts, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Apply the adapter to the spinner
            beltSpinner.setAdapter(adapter);
            beltSpinner.setOnItemSelectedListener(this);

            //Prepare inputs
            fNameInput = findViewById(R.id.fNameInput);
            lNameInput = findViewById(R.id.lNameInput);
            emailInput = findViewById(R.id.emailInput);
            passInput = findViewById(R.id.passInput);
            pass2Input = findViewById(R.id.pass2Input);
            ageInput = findViewById(R.id.ageInput);



        }else {
            Toast.makeText(this,"Internet Disconnected",Toast.LENGTH_LONG).show();}
    }


    public void registerUser(){

        Log.i(TAG,"Registering user...");

        // The inputs are copied into fields here because RegisterUser reads them later from its
        // worker thread.
        fName = fNameInput.getText().toString();
        lName = lNameInput.getText().toString();
        email = emailInput.getText().toString();
        pass = passInput.getText().toString();
        pass2 = pass2Input.getText().toString();
        boolean agree = ageInput.isChecked();

        //Validate parameters are filled in
        if (belt == null || belt.equals("") ||
                fName == null || fName.equals("") ||
                lName == null || lName.equals("") ||
                email == null || email.equals("") ||
                pass == null || pass.equals("")  ||
                pass2 == null || pass2.equals("")  ||
                belt == null || belt.equals("") ){

            // Any empty field, or a belt the spinner has not yet reported, ends the method with
            // only this toast. registerUser runs from a click on the UI thread, so runOnUiThread
            // runs the toast immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(RegisterActivity.this, "Please fill all the parameters", Toast.LENGTH_LONG);
                    // Every error toast in this class uses this same background colour so failures
                    // look alike.
                    toast.getView().setBackgroundColor(Color.parseColor("#EC7063"));
                    toast.show();
                }
            });

        }
        else{

            Pattern pattern = Pattern.compile(EMAIL_REGEX);
            Matcher matcher = pattern.matcher(email);
            // The checks run in a fixed order: matching passwords, then a valid email, then the
            // age switch. Each failure shows one toast and returns, so the user sees only the
            // first problem.
            if (!pass2.equals(pass)){
                Toast toast = Toast.makeText(RegisterActivity.this, "Your passwords don't match!", Toast.LENGTH_LONG);
                toast.getView().setBackgroundColor(Color.parseColor("#EC7063"));
                toast.show();
                return;
            }

            if (!matcher.matches()){
                Toast toast = Toast.makeText(RegisterActivity.this, "Invalid email!", Toast.LENGTH_LONG);
                toast.getView().setBackgroundColor(Color.parseColor("#EC7063"));
                toast.show();
                return;
            }

            // The switch is the only age confirmation. Leaving it unchecked blocks the request,
            // and this is why RegisterUser can send ageMin as "true".
            if (!agree) {
                Toast toast = Toast.makeText(RegisterActivity.this,"You need to be at least 13 years old to join GRAPPLEHUB!", Toast.LENGTH_LONG);
                toast.getView().setBackgroundColor(Color.parseColor("#EC7063"));
                toast.show();
                return;
            }
            Log.i(TAG,"Proceed to register...");
            // A fresh task is created for each click because an AsyncTask instance can be executed
            // only once.
            new RegisterUser().execute();

        }




}


    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device counts as online only when an active network exists and reports itself
        // connected. A missing network gives false.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Fades the progress overlay in or out over 200 ms by toggling between VISIBLE and GONE.
     */
    private void displaySpinner(boolean value) {
        if(value) {
            inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(200);
            progressBarHolder.setAnimation(inAnimation);
            progressBarHolder.setVisibility(View.VISIBLE);
        }
        else {
            Log.i(TAG,"Removing spinner...");
            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            progressBarHolder.setAnimation(outAnimation);
            progressBarHolder.setVisibility(View.GONE);
        }
    }


    /**
     * The item text is lower-cased before it is stored. A label such as "Blue" is sent as "blue".
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected; remember it as the belt
        belt = parent.getItemAtPosition(pos).toString().toLowerCase();

    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }


    /**
     * Runs the email sign-up off the main thread, then navigates on success from onPostExecute,
     * which runs on the main thread after doInBackground returns.
     */
    private class RegisterUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

    }

        @Override
        protected Void doInBackground(Void... arg0) {

            Log.i(TAG, "Executing user registration...");
            HttpHandler sh = new HttpHandler();

            HashMap<String, String> params = new HashMap<>();

            // Making a request to url and getting response
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                connected = true;
            } else {
                connected = false;
            }

            if (connected) {

                // nationality and lang are fixed values in this request, and only the form fields
                // and the belt come from the user.
                String url = "https://app.example/api/users/signup";
                String ageMin = "true";
                params.put("password",pass);
                params.put("email",email);
                params.put("fName",fName);
                params.put("lName",lName);
                params.put("nationality","US");
                params.put("belt",belt);
                params.put("ageMin",ageMin);
                params.put("lang","en");
                Log.i(TAG, "Proceeding to register user: " + email);


                // A null or empty reply is treated as a failed signup and shows a toast. A
                // non-empty reply is parsed as JSON.
                String jsonStr = sh.sendPostRequest(url,params);
                if (jsonStr != null && !jsonStr.equals("")) {

                    Log.i(TAG,"Processing valid string for json");

                    try {
                        // The keys are read in order, so a missing key throws and every later
                        // field keeps its earlier value. A reply without "message" leaves message
                        // null, and onPostExecute then does not navigate.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        appReloadToken = jsonObj.getString("appReloadToken");
                        token = jsonObj.getString("token");
                        message = jsonObj.getString("message");

                        JSONObject userData = jsonObj.getJSONObject("user");

                        userId = userData.getString("_id");
                        userLang = userData.getString("lang");

                    } catch (final JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());

                    }

                } else {
                    Log.e(TAG, "Couldn't get json from server or login error.");

                    // doInBackground runs on a worker thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this,
                                    "Can't register you in. Try using your broswer.",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {
                Log.i(TAG, "Network not connected");
                // Toasts must be created on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(RegisterActivity.this, "No Internet Available!", Toast.LENGTH_LONG);
                        toast.getView().setBackgroundColor(Color.parseColor("#EC7063"));
                        toast.show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {

                super.onPostExecute(result);

                // Only this exact server message counts as success. Any other message, or none,
                // falls through to the log in the else branch.
                if (message != null && message.equals("Auth Successful") ) {


                    Intent i = new Intent(RegisterActivity.this, MainActivity.class);
                    // MainActivity receives the reload token under "tokkn" and the session token
                    // under "btokkn".
                    i.putExtra("tokkn", appReloadToken);
                    i.putExtra("btokkn", token);
                    startActivity(i);
                    // finish does not end this method, so the preference writes below still run
                    // after MainActivity has been started.
                    finish();

                    // The token, reload token, user id and the server's language code are stored
                    // together.
                    SaveSharedPreference.setToken(RegisterActivity.this, token);
                    SaveSharedPreference.setReloadToken(RegisterActivity.this, appReloadToken);
                    SaveSharedPreference.setUserid(RegisterActivity.this, userId);
                    SaveSharedPreference.setUserlang(RegisterActivity.this, userLang);
                    Log.i(TAG, "User registered and logged in!");

                } else {
                    Log.e(TAG, "Whats wrong?");
                }

            } catch (Exception e) {
                // Any exception during navigation or saving is only logged, and the user stays on
                // this screen.
                Log.e(TAG, "Error posting:" + e.getMessage());
            }
        }
    }


    /**
     * Sends a Facebook sign-up and follows the same parse-then-navigate path as RegisterUser, but
     * also hides the progress overlay whenever the request fails.
     */
    private class FBRegister extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {

            Log.i(TAG, "Logging FB user...");
            HttpHandler sh = new HttpHandler();

            HashMap<String, String> params = new HashMap<>();

            // Making a request to url and getting response
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                connected = true;
            } else {
                connected = false;

            }
            if (connected) {

                String url = "https://app.example/api/fbconnect/signup";

                String ageMin = "true";

                // The request body comes from the fb* fields, and lang uses the current userLang,
                // which is "en" unless an earlier response replaced it.
                params.put("email",fbEmail);
                params.put("token",fbToken);
                params.put("fbId",fbId);
                params.put("image",fbImage);
                params.put("fName",fbFirstName);
                params.put("lName",fbLastName);
                params.put("nationality","US");
                params.put("belt",belt);
                params.put("ageMin",ageMin);
                params.put("lang",userLang);


                Log.i(TAG, "Proceeding to log in FB user: " + fbEmail);
                String jsonStr = sh.sendPostRequest(url,params);


                if (jsonStr != null && !jsonStr.equals("")) {

                    Log.i(TAG,"Processing valid string for json");

                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        appReloadToken = jsonObj.getString("appReloadToken");
                        token = jsonObj.getString("token");
                        message = jsonObj.getString("message");


                        JSONObject userData = jsonObj.getJSONObject("user");

                        userId = userData.getString("_id");
                        userLang = userData.getString("lang");
                        Log.i(TAG,"USER ID: " + userId);

                    } catch (final JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());

                        // A reply that is not valid JSON hides the overlay and shows a generic
                        // error toast on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displaySpinner(false);
                                Toast.makeText(RegisterActivity.this,
                                        "Error :(",
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });

                    }

                } else {
                    Log.e(TAG, "Couldn't get json from server or login error.");

                    // An empty reply is reported to the user as an email or Facebook account that
                    // already exists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displaySpinner(false);
                             Toast.makeText(RegisterActivity.this,
                                     "Email in use or facebook user already exists!",
                                    Toast.LENGTH_LONG)
                                    .show();

                        }
                    });

                }

            } else {
                Log.i(TAG, "Network not connected");
                // Without a network the overlay is hidden and no toast is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displaySpinner(false);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {

                super.onPostExecute(result);

                // Success is judged the same way as in RegisterUser.
                if (message != null && message.equals("Auth Successful") ) {


                    Intent i = new Intent(RegisterActivity.this, MainActivity.class);
                    i.putExtra("tokkn", appReloadToken);
                    i.putExtra("btokkn", token);
                    startActivity(i);
                    finish();

                    SaveSharedPreference.setToken(RegisterActivity.this, token);
                    SaveSharedPreference.setReloadToken(RegisterActivity.this, appReloadToken);
                    SaveSharedPreference.setUserid(RegisterActivity.this, userId);
                    SaveSharedPreference.setUserlang(RegisterActivity.this, userLang);
                    // In addition to the values RegisterUser stores, the Facebook token is saved.
                    SaveSharedPreference.setFBToken(RegisterActivity.this,fbToken);
                    Log.i(TAG, "User logged in!");

                } else {
                    Log.e(TAG, "Whats wrong?");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error posting:" + e.getMessage());
            }
        }
    }


}
