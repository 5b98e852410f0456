package fenverio.matchstars.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;
import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.Activities.LoginWithPhoneActivity;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.Fragments.CheckSMSFragment;
import fenverio.matchstars.Fragments.InputPhoneNumberFragment;
import fenverio.matchstars.Fragments.RegisterAddPhotoFragment;
import fenverio.matchstars.Fragments.RegisterFormFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.UserMatch;

/** Jobs 4-6: e-mail sign-in, phone registration, e-mail sign-up with the first photo. */
public class EmailPhoneJobsTest extends AppTest {

    /**
     * Seeded from nanoTime modulo 1,000,000 so separate runs start at different values. Each
     * helper that uses it increments it, keeping generated e-mails, phone numbers and ids
     * distinct.
     */
    private static long unique = System.nanoTime() % 1000000;

    /**
     * Set by openPhoneLogin. Every other helper reads views and fragments from it, so
     * openPhoneLogin must run first.
     */
    private LoginWithPhoneActivity activity;

    private String phone() {
        // Always ten digits: 650253 followed by unique modulo 10000, zero-padded. For example,
        // unique 123456 gives 6502533456. The app registers it with a +1 prefix.
        return String.format("650253%04d", unique++ % 10000);
    }

    private long putUser(String email, String password) {
        // For example, unique 42 gives id 7000000042. The ids are beyond the int range, so they
        // are longs. The user is put straight into the backend, not through the app.
        long id = 7_000_000_000L + unique++;
        synchronized (backend) {
            BackendStandIn.User u = new BackendStandIn.User(id);
            u.name = "Ana";
            u.email = email;
            u.password = password;
            u.date_birth = "1990-03-07";
            u.gender = "f";
            u.stature = 1.7;
            backend.users.put(id, u);
        }
        return id;
    }

    private void openPhoneLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The 18-years checkbox is ticked before the phone-login button. The button's started
        // intent is then reused to build LoginWithPhoneActivity, so its extras carry over.
        login.findViewById(R.id.checkbox_18_years).performClick();
        login.findViewById(R.id.phone_login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginWithPhoneActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(LoginWithPhoneActivity.class, next).setup().get();
    }

    private Fragment shown() {
        // Idling first commits pending fragment transactions, so the lookup sees the fragment now
        // in the frame.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_for_fragment);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main looper, such as a
        // fragment change, before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    private void sendPhone(String number) {
        // The input fragment may appear only after a transaction, so both the fragment and its
        // button are awaited. After typing, the button must be enabled, which means a typed number
        // enables it.
        waitFor(() -> shown() instanceof InputPhoneNumberFragment && activity.findViewById(R.id.btn_next) != null);
        type(R.id.editText_phone, number);
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
        click(R.id.btn_next);
    }

    private void typeCode(String code) {
        // The code fills six single-character boxes in order. A code shorter than six characters
        // makes substring throw.
        int[] ids = {R.id.editTextone, R.id.editTexttwo, R.id.editTextthree, R.id.editTextfour, R.id.editTextfive, R.id.editTextSix};
        for (int i = 0; i < 6; i++)
            type(ids[i], code.substring(i, i + 1));
        click(R.id.btn_continue);
    }

    /** From the login screen to the code check for this number; the registration the server made. */
    private BackendStandIn.PhoneRegistration reachCodeScreen(String number) {
        // tx_signup is the route to the phone-number input used by these tests.
        openPhoneLogin();
        click(R.id.tx_signup);
        sendPhone(number);
        waitFor(() -> shown() instanceof CheckSMSFragment);
        // Returns the backend's own registration object for +1 plus the number, or null if there
        // is none. Tests read its code and verified fields later to see what the server changed.
        synchronized (backend) {
            for (BackendStandIn.PhoneRegistration r : backend.phoneRegistrations.values())
                if (r.phone.equals("+1" + number))
                    return r;
        }
        return null;
    }

    /** A verified phone registration in the session, then sign-up opens the form. */
    private long openRegisterForm() {
        // A verified registration is placed on the server. The session's id and phoneVerified keys
        // are set before tx_signup, so the sign-up click must go straight to RegisterFormFragment.
        long id = 8_000_000_000L + unique++;
        synchronized (backend) {
            BackendStandIn.PhoneRegistration r = new BackendStandIn.PhoneRegistration();
            r.id = id;
            r.phone = "+1" + phone();
            r.verified = true;
            backend.phoneRegistrations.put(id, r);
        }
        openPhoneLogin();
        new SessionManager().putKey("id", String.valueOf(id));
        new SessionManager().putKey("phoneVerified", "verified");
        click(R.id.tx_signup);
        assertTrue(shown() instanceof RegisterFormFragment);
        return id;
    }

    private void fillForm(String name, String email, String password, String confirm, int birthYear, String height) {
        type(R.id.et_first_name, name);
        type(R.id.et_email, email);
        type(R.id.et_password, password);
        type(R.id.et_password_confirm, confirm);
        click(R.id.et_birthday);
        // The birthday picker is the latest popup. Its year NumberPicker is child 0 of the
        // content's second child, and the view clicked afterwards is child 2 of the first child.
        // These fixed positions break this helper if the popup's layout changes.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout content = (LinearLayout) picker.getContentView();
        ((NumberPicker) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).setValue(birthYear);
        ((ViewGroup) content.getChildAt(0)).getChildAt(2).performClick();
        type(R.id.et_height, height);
        // tg_female is sent to the server as gender "f", which the sign-up test asserts.
        click(R.id.tg_female);
    }

    @Test
    public void emailSignInStoresSessionUserAndMatchesAndOpensMain() {
        String email = "ana" + unique + "@mail.example";
        long id = putUser(email, "secret12");
        long other = putUser("bia" + unique + "@mail.example", "secret12");
        // A server-side match between the two users must be stored locally after sign-in, as
        // checked through UserMatch at the end.
        synchronized (backend) {
            BackendStandIn.Match m = new BackendStandIn.Match();
            m.userOne = id;
            m.userTwo = other;
            backend.matches.add(m);
        }
        openPhoneLogin();
        type(R.id.et_email, email);
        type(R.id.et_password, "secret12");
        click(R.id.btn_signin);
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it
        // with getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = new SessionManager();
        assertTrue(session.isLoggedIn());
        assertEquals(String.valueOf(id), session.getUserInfo("id"));
        synchronized (backend) {
            // The token in the session must be the key under which the backend mapped its session
            // to this user's id.
            assertEquals(Long.valueOf(id), backend.sessions.get(SessionManager.getToken()));
        }
        assertEquals("Ana", BaseUser.find(String.valueOf(id)).getName());
        assertNotNull(UserMatch.findUniqueMatch(id, other));
    }

    @Test
    public void emailSignInEmptyFieldAndWrongPassword() {
        String email = "caio" + unique + "@mail.example";
        putUser(email, "secret12");
        openPhoneLogin();
        type(R.id.et_email, email);
        // With the password empty, the click must set the field's required error and open no
        // alert, meaning no sign-in reply arrived.
        click(R.id.btn_signin);
        String required = activity.getString(R.string.this_field_requires);
        assertEquals(required, ((EditText) activity.findViewById(R.id.et_password)).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(R.id.et_password, "wrong123");
        click(R.id.btn_signin);
        String wrong = activity.getString(R.string.email_passoword_incorrect);
        // The wrong password must bring an alert whose message is the incorrect-credentials
        // string, start no activity and leave the session logged out.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && wrong.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!new SessionManager().isLoggedIn());
    }

    @Test
    public void phoneRegistrationWithResendChecksTheCodeAndOpensTheForm() {
        String number = phone();
        BackendStandIn.PhoneRegistration reg = reachCodeScreen(number);
        String firstCode = reg.code;

        // Resend returns to the number input with the button relabelled to the send-again text.
        // Sending the same number again must reuse the same registration, since the session id
        // equals reg.id.
        click(R.id.tx_resend);
        assertTrue(shown() instanceof InputPhoneNumberFragment);
        assertEquals(activity.getString(R.string.send_sms_again), ((TextView) activity.findViewById(R.id.btn_next)).getText().toString());
        sendPhone(number);
        waitFor(() -> shown() instanceof CheckSMSFragment);
        assertEquals(String.valueOf(reg.id), new SessionManager().getUserInfo("id"));
        assertEquals("+1" + number, new SessionManager().getUserInfo("phoneNumber"));
        assertTrue(reg.code != null && firstCode != null);

        // reg.code is read now, after the resend, because it is the live server object. The right
        // code must verify the registration and open the form.
        typeCode(reg.code);
        waitFor(() -> shown() instanceof RegisterFormFragment);
        assertTrue(reg.verified);
        assertEquals("verified", new SessionManager().getUserInfo("phoneVerified"));
    }

    @Test
    public void phoneRegistrationWrongCodeAndNumberAlreadyUsedShowMessages() {
        String number = phone();
        BackendStandIn.PhoneRegistration reg = reachCodeScreen(number);
        // The typed code always differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        typeCode(reg.code.equals("000000") ? "111111" : "000000");
        String invalid = activity.getString(R.string.invalid_code);
        waitFor(() -> shows(activity.getWindow().getDecorView(), invalid));
        assertTrue(shown() instanceof CheckSMSFragment);
        assertTrue(!reg.verified);

        // A number that already belongs to a user: the server's 409 message is shown.
        String used = phone();
        // This registration already has a userId. The app must show the server's 409 text and stay
        // on the number input.
        long owner = putUser("dora" + unique + "@mail.example", "secret12");
        synchronized (backend) {
            BackendStandIn.PhoneRegistration r = new BackendStandIn.PhoneRegistration();
            r.id = owner;
            r.phone = "+1" + used;
            r.userId = owner;
            backend.phoneRegistrations.put(owner, r);
        }
        click(R.id.tx_resend);
        sendPhone(used);
        waitFor(() -> shows(activity.getWindow().getDecorView(), "This phone number is already registered"));
        assertTrue(shown() instanceof InputPhoneNumberFragment);

        // Back while a code is checked (the server answers later): the answer finds no screen.
        BackendStandIn.PhoneRegistration left = reachCodeScreen(phone());
        // The wrong code is typed and the dialog and then the screen are backed out, all while
        // this thread holds the backend's monitor. Once requests are idle, the screen must no
        // longer be the code check.
        synchronized (backend) {
            typeCode(left.code.equals("000000") ? "111111" : "000000");
            ShadowDialog.getLatestDialog().onBackPressed();
            activity.onBackPressed();
        }
        waitFor(AppTest::requestsIdle);
        assertTrue(!(shown() instanceof CheckSMSFragment));
    }

    @Test
    public void emailSignUpWithGalleryPhotoCreatesUserSessionAndPhotoThenMain() throws Exception {
        long id = openRegisterForm();
        String email = "eva" + unique + "@mail.example";
        // The height is typed as "175" and must reach the server as stature 1.75. The birth year
        // 1992 must begin the stored date_birth.
        fillForm("Eva", email, "abcdefg1", "abcdefg1", 1992, "175");
        click(R.id.btn_next);
        waitFor(() -> shown() instanceof RegisterAddPhotoFragment);
        synchronized (backend) {
            BackendStandIn.User u = backend.users.get(id);
            assertEquals(email, u.email);
            assertEquals("1992", u.date_birth.substring(0, 4));
            assertEquals("f", u.gender);
            assertEquals(1.75, u.stature, 0.001);
        }
        SessionManager session = new SessionManager();
        assertEquals(String.valueOf(id), session.getUserInfo("id"));
        // After the form step, the session already holds the registration's id and counts as
        // logged in, before any photo exists.
        assertTrue(session.isLoggedIn());

        // The gallery (the host's part) is there and hands back a picked image.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.example";
        gallery.activityInfo.name = "Gallery";
        // ACTION_PICK on external images is given a resolvable activity, so the add-image button
        // can start its chooser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        click(R.id.btn_addImage);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40 by 30 JPEG in the cache dir serves as the picked image. Its file URI is
            // returned with RESULT_OK against the chooser intent the button started.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
        click(R.id.btn_next);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        synchronized (backend) {
            // The uploaded photo must sit at position 0 with non-empty bytes, and its url must
            // become the session's profilePhotoLink.
            BackendStandIn.Photo photo = backend.photos.stream().filter(p -> p.userId == id).findFirst().get();
            assertEquals(0, photo.position);
            assertTrue(photo.file.length > 0);
            assertEquals(photo.url, session.getUserInfo("profilePhotoLink"));
        }
    }

    @Test
    public void emailSignUpFieldChecksAndEmailTaken() {
        openRegisterForm();
        // With an empty form, the click must mark the first name, height and gender as required.
        click(R.id.btn_next);
        assertEquals(activity.getString(R.string.this_field_requires), error(R.id.txInput_first_name).toString());
        assertEquals(activity.getString(R.string.this_field_requires), error(R.id.txInput_heigh).toString());
        assertEquals(activity.getString(R.string.inform_genfer), ((TextView) activity.findViewById(R.id.tv_genero)).getError().toString());

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Ten years before the current year fails the 18-years check. "0.5" fails the stature
        // check, "not-an-email" fails the e-mail check, and the two passwords differ.
        fillForm("Eva", "not-an-email", "abcdefgh", "abcdefgx", year - 10, "0.5");
        click(R.id.btn_next);
        assertEquals(activity.getString(R.string.invalid_value), error(R.id.txInput_email).toString());
        assertEquals(activity.getString(R.string.password_error), error(R.id.txInput_password).toString());
        assertEquals(activity.getString(R.string.password_not_match), error(R.id.txInput_password_confirm).toString());
        assertEquals(activity.getString(R.string.you_must_be_18_years_old), error(R.id.txInput_birthday).toString());
        assertEquals(activity.getString(R.string.value_stature_error), error(R.id.txInput_heigh).toString());

        String taken = "taken" + unique + "@mail.example";
        putUser(taken, "secret12");
        fillForm("Eva", taken, "abcdefg1", "abcdefg1", 1990, "180");
        click(R.id.btn_next);
        String message = activity.getString(R.string.email_taken);
        // A taken e-mail is only known after the server replies, so the e-mail error is awaited.
        // The form must stay shown and the session logged out.
        waitFor(() -> error(R.id.txInput_email) != null && message.equals(error(R.id.txInput_email).toString()));
        assertTrue(shown() instanceof RegisterFormFragment);
        assertTrue(!new SessionManager().isLoggedIn());
    }
}
