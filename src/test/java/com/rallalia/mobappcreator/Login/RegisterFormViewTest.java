/*
 * Exercises RegisterFormView's two pages: page one's checks and flip, page two's checks and date
 * picker, and the sign-up post with its success, duplicate and error outcomes. Each test gets a
 * fresh form from a field initializer, fills it with WithStandIn's next and signUp, and reads
 * toast text and the flipper's shown page.
 */
package com.rallalia.mobappcreator.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.WithStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterFormViewTest extends WithStandIn {
    private final RegisterFormView form = Robolectric.buildActivity(RegisterFormView.class).setup().get();

    @Test
    public void pageOneChecksEmailPasswordAndNameInOrderThenFlips() {
        // Each call fixes the field the previous toast named, so the toasts show the order the
        // checks run in: email, then password, then name.
        next(form, "ann@example", "abc", "");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        next(form, "ann@example.com", "abc", "");
        assertEquals("The password must have 4 to 20 characters", ShadowToast.getTextOfLatestToast());
        next(form, "ann@example.com", "abcd", " ");
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page());

        next(form, "ann@example.com", "abcd", "Ann");
        assertEquals(1, page());
        // Back on page two returns to page one instead of leaving, and the values typed before are
        // still in their fields.
        form.onBackPressed();
        assertEquals(0, page());
        assertFalse(form.isFinishing());
        assertEquals("ann@example.com", text(R.id.login_pass_cnt));
        assertEquals("Ann", text(R.id.confirm_button));
    }

    @Test
    public void pageTwoChecksCitySchoolAndBirthdate() {
        next(form, "ann@example.com", "abcd", "Ann");
        String[] messages = {"Please enter your city", "Please enter your school", "Please enter your birthdate"};
        int[] fields = {R.id.forgot_pass, R.id.login_city_cnt, R.id.login_school_cnt};
        // Each turn clicks confirm with one more field filled, so the next missing field's message
        // shows; the loop ends with all three filled and no fourth click.
        for (int i = 0; i < fields.length; i++) {
            form.findViewById(R.id.viewflipper).performClick();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            type(form, fields[i], "x");
        }
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void birthdateFieldOpensThePickerOnFocusAndOnClick() {
        next(form, "ann@example.com", "abcd", "Ann");
        EditText date = (EditText) form.findViewById(R.id.login_school_cnt);
        // Focus alone must open the picker, and it must start on today's date.
        date.requestFocus();
        DatePickerDialog picker = shownPicker();
        DatePicker shown = picker.getDatePicker();
        Calendar today = Calendar.getInstance();
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(shown.getYear(), shown.getMonth(), shown.getDayOfMonth()));
        // Months count from zero here, so month 2 is written as 03 and month 11 as 12, with day
        // and month padded to two digits.
        choose(picker, 2001, 2, 5);
        assertEquals("2001-03-05", date.getText().toString());

        // The field still has focus, so only the click can open the picker this time.
        date.performClick();
        choose(shownPicker(), 1999, 11, 31);
        assertEquals("1999-12-31", date.getText().toString());
    }

    @Test
    public void signUpPostsAndOpensThePhoneStep() throws InterruptedException {
        // On success the form sets RESULT_OK, finishes, and starts PhoneRegisterFormView with the
        // email, password and name it was given.
        RegisterFormView done = signUp("bob@example.com", "secret", "Bob");
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertTrue(done.isFinishing());
        Intent phoneStep = shadowOf(done).getNextStartedActivity();
        assertEquals(PhoneRegisterFormView.class.getName(), phoneStep.getComponent().getClassName());
        assertEquals("bob@example.com", phoneStep.getStringExtra("email"));
        assertEquals("secret", phoneStep.getStringExtra("pass"));
        assertEquals("Bob", phoneStep.getStringExtra("name"));
    }

    @Test
    public void signUpShowsTheWaitingMessageThenTheServersDescription() throws InterruptedException {
        // The first sign-up registers the email, so the second, with the same email, gets the
        // server's duplicate error while the progress dialog showed the waiting message.
        signUp("carol@example.com", "secret", "Carol");
        RegisterFormView again = signUp("carol@example.com", "other", "Carol");
        assertEquals("Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void signUpWithoutAnAnswerOrItsDescriptionShowsTheGenericError() throws Exception {
        // With the bare server the answer lacks a description; after it stops, the post can't
        // connect. Neither finishes the form, both toast, and the last toast is the generic
        // message.
        HttpServer bare = errWithoutDescription();
        assertFalse(signUp("dan@example.com", "secret", "Dan").isFinishing());
        bare.stop(0);
        assertFalse(signUp("dan@example.com", "secret", "Dan").isFinishing());
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private int page() {
        return ((ViewFlipper) form.findViewById(R.id.login_user_cnt)).getDisplayedChild();
    }

    private String text(int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper so pending work has run, then fails unless the latest dialog is a
     * showing picker.
     */
    private static DatePickerDialog shownPicker() {
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker;
    }

    /**
     * Presses the positive button after setting the date, then idles so the chosen date reaches
     * the field.
     */
    private static void choose(DatePickerDialog picker, int year, int month, int day) {
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
