/*
 * Runs a two-page sign-up form held in a ViewFlipper. Page one takes email, password and name.
 * Page two takes city, school and a birth date chosen in a date picker. Each page is validated
 * before moving on. The confirm button starts a background task that posts all fields with the app
 * credentials. On success it sets RESULT_OK for the caller, opens PhoneRegisterFormView with the
 * email, password and name, and closes itself. second_page records which page is showing, so back
 * steps between pages before leaving the activity.
 */
package com.rallalia.mobappcreator.Login;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.HelperClasses.FormValidation;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RegisterFormView extends ActionBarActivity implements DatePickerDialog.OnDateSetListener {
    private DialogFragment dateFragment;
    private Drawable mDrawable;
    private ProgressDialog progressDialog;
    private EditText mUserText;
    private EditText mPassText;
    private EditText mNameText;
    private EditText mDateText;
    private EditText mCityText;
    private EditText mSchoolText;
    private WebService webService;
    /**
     * Set to true only on a status "ok" reply; onPostExecute uses it to choose between moving on
     * to the phone step and showing an error.
     */
    private Boolean loggedin = false;
    private String desc;
    private ColorFilter cfIcons;
    /**
     * True while page two is visible; set by the next button and cleared by onBackPressed.
     */
    private Boolean second_page = false;
    private MainConfig appState;

    private String email;
    private String pass;
    private String name;
    private String birthdate;
    private String city;
    private String school;
    private String section_id;
    private String progress_text;

    private ViewFlipper viewFlipper;
    private Animation slide_in_left,slide_out_right;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState = Utils.getAppConfig(RegisterFormView.this);
        webService = new WebService("https://service.example/api/v3/");

        section_id = appState.getWs().getLoginVCSection().getSectionID();
        progress_text = appState.getWs().getLoginVCSection().getWaitingMessage();

        //Get Theme Design Data
        String navBarColor;
        Drawable iconDraw;
        navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));

        //Design Navbar with Theme Data
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(R.string.register_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(iconDraw);

        setContentView(R.layout.login_form_register_view);

        viewFlipper = (ViewFlipper) findViewById(R.id.login_user_cnt);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        // The same pair of animations is used for both showNext and showPrevious.
        viewFlipper.setInAnimation(slide_out_right);
        viewFlipper.setOutAnimation(slide_in_left);

        Button btnNext = (Button) findViewById(R.id.logo_b);
        Button btnConfirm = (Button) findViewById(R.id.viewflipper);

        mUserText = (EditText) findViewById(R.id.login_pass_cnt);
        mPassText = (EditText) findViewById(R.id.next_button);
        mNameText = (EditText) findViewById(R.id.confirm_button);
        mDateText = (EditText) findViewById(R.id.login_school_cnt);
        mSchoolText = (EditText) findViewById(R.id.login_city_cnt);
        mCityText = (EditText) findViewById(R.id.forgot_pass);

        // Set Icons Drawable
        cfIcons = new PorterDuffColorFilter(Color.parseColor("#c8c7cc"), PorterDuff.Mode.SRC_ATOP);

        ImageView ivLogo = (ImageView) findViewById(R.id.logo);
        // The app icon loaded for the action bar also heads both pages of the flipper.
        ivLogo.setImageDrawable(iconDraw);

        ImageView ivLogoB = (ImageView) findViewById(R.id.login_calendar_cnt);
        ivLogoB.setImageDrawable(iconDraw);

        ImageView ivMail = (ImageView) findViewById(R.id.username_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_mail );
        mDrawable.mutate().setColorFilter(cfIcons);
        ivMail.setImageDrawable(mDrawable);

        ImageView ivUser = (ImageView) findViewById(R.id.email_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_user );
        mDrawable.mutate().setColorFilter(cfIcons);
        ivUser.setImageDrawable(mDrawable);

        ImageView ivPass = (ImageView) findViewById(R.id.password_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_pass );
        mDrawable.mutate().setColorFilter(cfIcons);
        ivPass.setImageDrawable(mDrawable);

        ImageView ivCalendar = (ImageView) findViewById(R.id.date_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_calendar );
        mDrawable.mutate().setColorFilter(cfIcons);
        ivCalendar.setImageDrawable(mDrawable);

        ImageView ivSchool = (ImageView) findViewById(R.id.school_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_school );
        mDrawable.mutate().setColorFilter(cfIcons);
        ivSchool.setImageDrawable(mDrawable);

        ImageView ivCity = (ImageView) findViewById(R.id.city_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_city );
        mDrawable.mutate().setColorFilter(cfIcons);
        ivCity.setImageDrawable(mDrawable);

        // A single fragment instance serves both the focus and click listeners below.
        dateFragment = new DatePickerFragment();

        // Create OnFocusChange Listeners
        mDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dateFragment.show(getSupportFragmentManager(), "datePicker");
                }
            }
        });

        mDateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dateFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Page one is checked in order: email format, then password length 4 to 20, then a
                // non-empty name; only the first failure is reported.
                email = mUserText.getText().toString();
                pass = mPassText.getText().toString();
                name = mNameText.getText().toString();

                if(!FormValidation.IsValidEmail(email))
                    Toast.makeText(RegisterFormView.this, R.string.invalid_email, Toast.LENGTH_LONG).show();
                else if(!FormValidation.textLimit(pass, 4, 20))
                    Toast.makeText(RegisterFormView.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                else if(!FormValidation.hasText(name))
                    Toast.makeText(RegisterFormView.this, R.string.empty_name, Toast.LENGTH_LONG).show();
                else {
                    // The flag is set before flipping, so a back press from page two returns to
                    // page one.
                    second_page = true;
                    viewFlipper.showNext();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Page two checks city, school and birth date for text in that order; the date is
                // only filled by onDateSet, so an untouched picker fails here.
                city = mCityText.getText().toString();
                school = mSchoolText.getText().toString();
                birthdate = mDateText.getText().toString();

                if(!FormValidation.hasText(city))
                    Toast.makeText(RegisterFormView.this, R.string.empty_city, Toast.LENGTH_LONG).show();
                else if(!FormValidation.hasText(school))
                    Toast.makeText(RegisterFormView.this, R.string.empty_school, Toast.LENGTH_LONG).show();
                else if(!FormValidation.hasText(birthdate))
                    Toast.makeText(RegisterFormView.this, R.string.empty_birthdate, Toast.LENGTH_LONG).show();
                else
                    new postTask().execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On page two, back flips to page one and clears the flag; only from page one does it
        // close the activity.
        if(second_page) {
            second_page = false;
            viewFlipper.showPrevious();
        }
        else
            super.onBackPressed();
    }

    /**
     * The home arrow follows the same two-step back behaviour.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Press Back Icon
                onBackPressed();
        }

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After the app returns from the background, config is reloaded, and the timer started in
        // onPause is stopped.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(RegisterFormView.this).execute();
        }

        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        appState.startActivityTransitionTimer();
    }

    /**
     * The dialog reports the date to its host through a cast to RegisterFormView, so the fragment
     * can only be shown from this activity.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on today's date; Calendar.MONTH is zero-based, as DatePickerDialog
            // expects.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), (RegisterFormView)getActivity(), year, month, day);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Produces year-MM-DD: the zero-based month gets 1 added, and month and day are
        // zero-padded, so month index 2 and day 5 give "-03-05" after the year.
        mDateText.setText(year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
    }

    private class postTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the form stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(RegisterFormView.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
        }

        @Override
        protected Void doInBackground(Void... theparams) {
            synchronized (this) {
                Map<String, String> params = new HashMap<String, String>();
                desc = "";

                // The sign-up request carries every form field plus a fixed platform value and the
                // app user, hash, token and section from config.
                params.put("m", "loginModule_signup");
                params.put("email", email);
                params.put("password", pass);
                params.put("name", name);
                params.put("birthday", birthdate);
                params.put("city", city);
                params.put("school", school);
                params.put("platform", "Android");
                params.put("user", appState.getAppUser());
                params.put("hash", appState.getHash());
                params.put("token", appState.getWs().getConfig().getToken());
                params.put("secID", section_id);

                // A null response skips parsing, so loggedin stays false and desc stays "", which
                // ends in the generic error toast.
                String response = webService.webPost("", params);

                if (response != null) {
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject = null;
                    String api_res = "";

                    try {
                        // A parse failure, or a missing status that makes toString throw, is
                        // swallowed and leaves api_res "", so neither branch below matches.
                        jsonObject = (JSONObject) parser.parse(response);
                        api_res = (jsonObject.get("status")).toString();
                    } catch (Exception e) {
                    }

                    // Only status "ok" counts as success; "err" with a description shows that
                    // text, and anything else shows the generic error.
                    if (jsonObject != null && api_res.equals("ok")) {
                        loggedin = true;
                    } else if (jsonObject != null && api_res.equals("err") && jsonObject.get("description") != null) {
                        desc = (jsonObject.get("description")).toString();
                    }
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (loggedin) {
                // Return to Login Section
                Intent returnIntent = new Intent();
                // RESULT_OK tells the starting activity that sign-up succeeded, even though the
                // phone step opens next as its own activity.
                setResult(RESULT_OK, returnIntent);

                // The phone step gets the same email, password and name; it sends the email and
                // password with its own request and greets the user by name.
                Intent i = new Intent(RegisterFormView.this, PhoneRegisterFormView.class);
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                bundle.putString("pass", pass);
                bundle.putString("name", name);
                i.putExtras(bundle);
                startActivity(i);

                // Finishing here means back from the phone step does not return to this completed
                // form.
                finish();
            } else {
                if (!desc.equals(""))
                    Toast.makeText(RegisterFormView.this, desc, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(RegisterFormView.this, R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
