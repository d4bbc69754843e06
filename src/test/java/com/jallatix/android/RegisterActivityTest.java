/*
 * Robolectric tests of the sign-up screen. With a network it opens with belts and bound buttons;
 * without one it only shows a toast. Log-in opens LoginActivity and closes the screen. Register
 * checks its input in a fixed order with red toasts, and valid input signs up with the server
 * process, stores the session and opens MainActivity. Until drives the main looper while the
 * request runs in the background, and ShadowToast reads the latest toast back.
 */
package com.jallatix.android;

import static com.jallatix.android.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.jallatix.android.java.SaveSharedPreference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.start();
    }

    /**
     * Fills every field except the belt, which stays at the spinner's current entry; age is the
     * switch's checked state.
     */
    private static void fill(RegisterActivity activity, String email, String pass, String pass2, boolean age) {
        ((EditText) activity.findViewById(R.id.fNameInput)).setText("Ana");
        ((EditText) activity.findViewById(R.id.lNameInput)).setText("Lima");
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passInput)).setText(pass);
        ((EditText) activity.findViewById(R.id.pass2Input)).setText(pass2);
        ((Switch) activity.findViewById(R.id.ageInput)).setChecked(age);
    }

    private static void assertRedToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // A toast has a view here only through LegacyToastShadow's legacy text view, whose
        // background the app colours; the colours are compared as ARGB ints.
        assertEquals(Color.parseColor("#EC7063"),
                ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
    }

    private static void disconnect() {
        // Null active network info is how the shadowed ConnectivityManager reports that there is
        // no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void signUpScreenOpensWithBeltsAndBoundButtons() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        Spinner belts = activity.findViewById(R.id.beltInput);
        assertEquals(5, belts.getCount());
        assertEquals("White", belts.getItemAtPosition(0));
        assertNotNull(shadowOf((View) activity.findViewById(R.id.btnRegister)).getOnClickListener());
        assertNotNull(shadowOf((View) activity.findViewById(R.id.btnLogin)).getOnClickListener());
        // No toast at all means that the network check at creation passed quietly.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutNetworkOnlyTheToastShows() {
        disconnect();
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        // When offline at creation, the screen shows only this toast and leaves Register without a
        // click listener.
        assertEquals("Internet Disconnected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((View) activity.findViewById(R.id.btnRegister)).getOnClickListener());
    }

    @Test
    public void logInOpensLoginScreenAndClosesSignUp() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        activity.findViewById(R.id.btnLogin).performClick();
        // Only the started intent is checked, because Robolectric records the next activity
        // without launching it.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checksGiveRedToastsInOrder() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        View register = activity.findViewById(R.id.btnRegister);

        // Each fill fails the check under test first. An empty repeat password trips the fill
        // check before the mismatch. Next, the mismatch wins over the bad email and missing age.
        // Then the bad email wins over age, and last only age fails.
        fill(activity, "ana@example.org", "secret", "", true);
        register.performClick();
        assertRedToast("Please fill all the parameters");

        fill(activity, "not-an-email", "secret", "other", false);
        register.performClick();
        assertRedToast("Your passwords don't match!");

        fill(activity, "not-an-email", "secret", "secret", false);
        register.performClick();
        assertRedToast("Invalid email!");

        fill(activity, "ana@example.org", "secret", "secret", false);
        register.performClick();
        assertRedToast("You need to be at least 13 years old to join GRAPPLEHUB!");
        // None of the failed checks starts another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validInputSignsUpOnceAndOpensMainScreen() throws Exception {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        fill(activity, "new.member@example.org", "secret", "secret", true);
        activity.findViewById(R.id.btnRegister).performClick();

        // Sign-up runs in the background; until idles the main looper until a started intent
        // appears.
        Intent main = until(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The extras match what the screen stored: btokkn equals the saved token and tokkn the
        // saved reloadToken.
        assertEquals(main.getStringExtra("btokkn"), SaveSharedPreference.getToken(activity));
        assertEquals(main.getStringExtra("tokkn"),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("reloadToken", null));
        // The server's user id is 32 characters long, and the stored language is en although fill
        // sets none.
        assertEquals(32, SaveSharedPreference.getUserid(activity).length());
        assertEquals("en", SaveSharedPreference.getUserlang(activity));

        // A second sign-up with the same email is refused by the server, so a toast appears and no
        // activity starts.
        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        fill(again, "new.member@example.org", "secret", "secret", true);
        again.findViewById(R.id.btnRegister).performClick();
        assertEquals("Can't register you in. Try using your broswer.",
                until(() -> ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void noNetworkAtTheClickGivesToast() throws Exception {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        fill(activity, "offline@example.org", "secret", "secret", true);
        // Disconnecting after the screen opened means the toast comes from the check made at the
        // click, not the one at creation.
        disconnect();
        activity.findViewById(R.id.btnRegister).performClick();
        // Waits until the toast exists, since it appears only after the main looper has run the
        // click's work.
        until(() -> ShadowToast.getLatestToast());
        assertRedToast("No Internet Available!");
    }
}
