/*
 * Runs the optional phone-number step of registration. It reads the email, password and name
 * passed in by the starting activity and themes the action bar from the app config. When the user
 * confirms, it validates the area code and number. A background task then posts them with those
 * credentials and waits behind a modal dialog. The click handler writes area and phone,
 * doInBackground reads them and writes post_ok and desc, and onPostExecute reads those to either
 * close the screen or show a toast.
 */
package com.rallalia.mobappcreator.Login;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.HelperClasses.FormValidation;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PhoneRegisterFormView extends ActionBarActivity {
    private Drawable mDrawable;
    private ProgressDialog progressDialog;
    private EditText mAreaText;
    private EditText mPhoneText;
    private WebService webService;
    /**
     * Set to true only when the server answers with status "ok"; onPostExecute reads it to choose
     * between finishing and showing an error toast.
     */
    private Boolean post_ok = false;
    /**
     * Server error text; doInBackground resets it to "" on each run, so an empty value after the
     * task means the generic error message is shown.
     */
    private String desc;
    private ColorFilter cfIcons;
    private MainConfig appState;

    private String email;
    private String pass;
    private String name;
    private String area;
    private String phone;
    private String section_id;
    private String progress_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appState supplies the section data, theme, credentials for the request and the
        // background-transition timer used in onResume and onPause.
        appState = Utils.getAppConfig(PhoneRegisterFormView.this);
        webService = new WebService("https://service.example/api/v3/");

        Bundle extras = getIntent().getExtras();

        // The caller must put these three extras in the intent; they are sent unchanged in the
        // request, with the typed phone number.
        email = extras.getString("email");
        pass = extras.getString("pass");
        name = extras.getString("name");

        section_id = appState.getWs().getLoginVCSection().getSectionID();
        progress_text = appState.getWs().getLoginVCSection().getWaitingMessage();

        //Get Theme Design Data
        String navBarColor;
        Drawable iconDraw;
        // The config colour is stored without a leading "#", which Color.parseColor needs, so
        // "1a2b3c" becomes "#1a2b3c".
        navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));

        //Design Navbar with Theme Data
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(R.string.phone_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(iconDraw);

        setContentView(R.layout.login_phone_register_view);

        Button btnLogin = (Button) findViewById(R.id.viewflipper);
        TextView txtSkipStep = (TextView) findViewById(R.id.register_btn);

        TextView txtHello = (TextView) findViewById(R.id.prize);
        txtHello.setText(getResources().getString(R.string.hello) + " " + name);

        mAreaText = (EditText) findViewById(R.id.phone_edit);
        mPhoneText = (EditText) findViewById(R.id.enter_phone);

        // Set AreaPhone Drawable Icons
        cfIcons = new PorterDuffColorFilter(Color.parseColor("#c8c7cc"), PorterDuff.Mode.SRC_ATOP);

        ImageView ivPhone = (ImageView) findViewById(R.id.area_edit);
        mDrawable = getResources().getDrawable( R.drawable.ic_login_phone );
        // mutate() gives this drawable its own state, so the grey tint does not spread to other
        // uses of the same resource.
        mDrawable.mutate().setColorFilter(cfIcons);
        ivPhone.setImageDrawable(mDrawable);

        txtSkipStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping closes the screen without sending anything, leaving the account without
                // a phone number.
                PhoneRegisterFormView.this.finish();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                area = mAreaText.getText().toString();
                phone = mPhoneText.getText().toString();

                // The area code must be 2 to 4 characters and the number 5 to 15, and both must
                // pass isPhoneNumber; either failure shows the same invalid_phone toast and no
                // request is sent.
                if(!FormValidation.textLimit(area, 2, 4) || !FormValidation.isPhoneNumber(area, true))
                    Toast.makeText(PhoneRegisterFormView.this, R.string.invalid_phone, Toast.LENGTH_LONG).show();
                else if(!FormValidation.textLimit(phone, 5, 15) || !FormValidation.isPhoneNumber(phone, true))
                    Toast.makeText(PhoneRegisterFormView.this, R.string.invalid_phone, Toast.LENGTH_LONG).show();
                else
                    new postTask().execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The home arrow is routed through onBackPressed, and true is returned for every item, so no
     * item falls through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Press Back Icon
                onBackPressed();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the app returns from the background, config is reloaded; the timer started in
        // onPause is then stopped so moving between activities is not counted as going to the
        // background.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(PhoneRegisterFormView.this).execute();
        }

        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
    }



    private class postTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the user cannot act on the form until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(PhoneRegisterFormView.this);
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

                params.put("m", "loginModule_registerPhone");
                params.put("email", email);
                params.put("password", pass);
                // Area code and number are joined with no separator, e.g. "11" and "5551234" give
                // "115551234".
                params.put("phone", (area + phone));
                params.put("user", appState.getAppUser());
                params.put("hash", appState.getHash());
                params.put("token", appState.getWs().getConfig().getToken());
                params.put("secID", section_id);

                // A null response skips parsing, leaving post_ok false and desc "", which ends in
                // the generic error toast.
                String response = webService.webPost("", params);

                if (response != null) {
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject = null;
                    String api_res = "";

                    try {
                        // Any parse failure, or a missing status that makes toString throw, is
                        // swallowed; api_res then stays "" and neither branch below matches.
                        jsonObject = (JSONObject) parser.parse(response);
                        api_res = (jsonObject.get("status")).toString();
                    } catch (Exception e) {
                    }

                    // Only status "ok" counts as success; "err" with a description shows that
                    // text, and any other reply falls back to the generic error.
                    if (jsonObject != null && api_res.equals("ok")) {
                        post_ok = true;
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
            // On success the activity just closes and returns to whatever screen lies below it.
            if (post_ok) {
                finish();
            } else {
                if (!desc.equals(""))
                    Toast.makeText(PhoneRegisterFormView.this, desc, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(PhoneRegisterFormView.this, R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
