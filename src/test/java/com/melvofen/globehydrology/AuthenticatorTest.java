/*
 * Robolectric tests of login, registration and the credentials check, run against running stub
 * servers. Each test starts the app or Authenticator, types into its fields, clicks, and then
 * checks the toast, dialog or stored preference that results. Field checks that need no server are
 * asserted right after the click, while answers that cross the network go through waitFor. Every
 * run makes fresh addresses, so repeated runs against the same stub don't collide with users
 * registered earlier.
 */
package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.melvofen.globehydrology.activity.Authenticator;
import com.melvofen.globehydrology.activity.Melvofen;
import com.melvofen.globehydrology.task.CheckCredentialsTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Needs the stub servers (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    static String newEmail() {
        return "user" + System.nanoTime() + "@example.org";
    }

    static void type(Authenticator a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void waitForToast(String text) {
        waitFor("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String menuTitle(Melvofen activity) {
        // A fresh menu filled by onPrepareOptionsMenu shows the title the activity would show now;
        // item 0 reads Login or Logout depending on the login state.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu.getItem(0).getTitle().toString();
    }

    static Authenticator openLogin(Melvofen activity) {
        shadowOf(activity).clickMenuItem(menuTitle(activity).equals("Login") ? 1 : 0);
        // The menu click only records an intent; launchNext builds the Authenticator that the
        // intent resolves to.
        return (Authenticator) launchNext(activity).get();
    }

    /** Registers a user with the auth stub, as another device would. */
    static void register(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.hydrology-app.example/request/android_auth.php").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("requestType=registerUser&email=" + email + "&password=" + password).getBytes("UTF-8"));
        out.close();
        // A 200 only shows that the stub answered; the tests below rely on the user then existing.
        assertEquals(200, c.getResponseCode());
        // Closing the response stream without reading it completes the exchange.
        c.getInputStream().close();
    }

    @Test
    public void registrationChecksItsFieldsThenRegistersAndLogsIn() {
        Melvofen activity = startMelvofen().get();
        clickInDialog("Freshwater");
        // Dismissing the subject dialog leaves the chooser with no experience chosen, which is
        // enough for this test.
        ShadowAlertDialog.getLatestDialog().dismiss();
        assertEquals("Login", menuTitle(activity));
        Authenticator login = openLogin(activity);
        login.findViewById(R.id.b_launch_register).performClick();
        // Child 1 of the animator is the registration page; child 0 is the login page.
        assertEquals(1, ((ViewAnimator) login.findViewById(R.id.view_animator)).getDisplayedChild());

        String email = newEmail();
        // Each row holds the email, the password, the confirmation and the expected toast; each
        // row passes the checks the rows above failed, so the checks are met in order: email,
        // digit, upper case, match, terms.
        String[][] cases = {
                { "not-an-email", "Secret12", "Secret12", "Please enter a valid email." },
                { email, "Secretly", "Secretly", "Password must contain one number" },
                { email, "secret12", "secret12", "Password must contain one upper case letter" },
                { email, "Secret12", "Secret13", "Passwords do not match." },
                { email, "Secret12", "Secret12", "You must accept the terms and conditions before registering." } };
        for (String[] c : cases) {
            type(login, R.id.et_email, c[0]);
            type(login, R.id.et_password, c[1]);
            type(login, R.id.et_password_confirm, c[2]);
            login.findViewById(R.id.b_register).performClick();
            // Read at once with no wait, because these checks answer before any request is made.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }

        // None of those was sent: the email is still free.
        ((CheckBox) login.findViewById(R.id.cb_terms_and_conditions)).setChecked(true);
        // Now every check passes and the registration goes to the server.
        login.findViewById(R.id.b_register).performClick();
        waitFor("the Email sent dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Email sent".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog logs the new user in and closes the Authenticator.
        waitFor("the login", () -> login.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals(email, prefs.getString("email", ""));
        // Only the email is stored; the password is not kept.
        assertFalse(prefs.contains("password"));

        // Logged in, the menu offers Logout, which logs out.
        assertEquals("Logout", menuTitle(activity));
        // While logged in, item 0 is Logout, and clicking it logs out at once, since the test
        // reads the preference with no wait.
        shadowOf(activity).clickMenuItem(0);
        assertFalse(prefs.getBoolean("isLoggedIn", true));
        assertEquals("Login", menuTitle(activity));

        // The same email can't register twice.
        Authenticator again = openLogin(activity);
        again.findViewById(R.id.b_launch_register).performClick();
        type(again, R.id.et_email, email);
        type(again, R.id.et_password, "Secret12");
        type(again, R.id.et_password_confirm, "Secret12");
        ((CheckBox) again.findViewById(R.id.cb_terms_and_conditions)).setChecked(true);
        again.findViewById(R.id.b_register).performClick();
        // The server's refusal arrives over the network, so this waits for its toast.
        waitForToast("User already exists.");
    }

    @Test
    public void loginTellsAWrongPasswordAndAnUnknownEmailApart() throws Exception {
        Melvofen activity = startMelvofen().get();
        String email = newEmail();
        register(email, "Secret12");
        Authenticator login = openLogin(activity);

        // An address without @ is turned away before any request, so the toast is read at once.
        type(login, R.id.email, "nobody");
        login.findViewById(R.id.b_login).performClick();
        assertEquals("Please enter a valid email.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.email, email);
        type(login, R.id.password, "Wrong123");
        login.findViewById(R.id.b_login).performClick();
        waitForToast("Invalid login");

        type(login, R.id.email, newEmail());
        login.findViewById(R.id.b_login).performClick();
        waitForToast("Invalid login - User not found.");
        // A known email with the wrong password and an unknown email get different toasts, and
        // neither one finishes the activity.
        assertFalse(login.isFinishing());

        // Back on the registration page returns to the login page; Skip leaves.
        login.findViewById(R.id.b_launch_register).performClick();
        // The back key on the registration page is handled by the activity itself, which returns
        // to child 0.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, ((ViewAnimator) login.findViewById(R.id.view_animator)).getDisplayedChild());
        login.findViewById(R.id.b_skip_login).performClick();
        assertTrue(login.isFinishing());
        // Skipping leaves without logging in.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isLoggedIn", false));
    }

    @Test
    public void onlyALoginAskedToOpenTheListOpensItOnClose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Authenticator.class)
                .putExtra("launchEncounterViewOnClose", true);
        Authenticator first = Robolectric.buildActivity(Authenticator.class, intent).setup().get();
        first.findViewById(R.id.b_skip_login).performClick();
        assertEquals(Melvofen.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        Authenticator plain = Robolectric.buildActivity(Authenticator.class).setup().get();
        plain.findViewById(R.id.b_skip_login).performClick();
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    static int check(String email, String password) {
        // -1 marks that no answer has come yet; AtomicInteger lets the listener set the value from
        // whichever thread reports, and lets the test thread see it.
        AtomicInteger result = new AtomicInteger(-1);
        CheckCredentialsTask task = new CheckCredentialsTask(org.robolectric.RuntimeEnvironment.getApplication());
        task.setValidationListener(credentials -> result.set(credentials));
        task.authenticateUser(email, password);
        waitFor("the credentials check", () -> result.get() != -1);
        return result.get();
    }

    @Test
    public void theCredentialsCheckReportsEachAnswerOfTheServer() throws Exception {
        String email = newEmail();
        register(email, "Secret12");
        assertEquals(CheckCredentialsTask.VALID, check(email, "Secret12"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .getBoolean("isLoggedIn", false));
        assertEquals(CheckCredentialsTask.INVALID, check(email, "Wrong123"));
        assertEquals(CheckCredentialsTask.USER_NOT_FOUND, check(newEmail(), "Secret12"));
    }

    @Test
    public void theCredentialsCheckReportsNoResponseWhenTheServerIsDown() throws Exception {
        // Stopping the stubs makes every request fail to connect.
        StubServers.stop();
        try {
            assertEquals(CheckCredentialsTask.NO_RESPONSE, check(newEmail(), "Secret12"));
            Authenticator login = Robolectric.buildActivity(Authenticator.class).setup().get();
            type(login, R.id.email, newEmail());
            // No password is typed, yet the email check passes and the click still sends a
            // request, which is what fails here.
            login.findViewById(R.id.b_login).performClick();
            waitForToast("Unable to connect to the server.");
        } finally {
            // Restarting in finally keeps the servers up for the tests that follow, even when an
            // assertion fails here.
            StubServers.start();
        }
    }
}
