package com.rallalia.mobappcreator;

import android.app.Activity;
import android.os.AsyncTask;

import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Fetches the app's config from the server and puts it into MainConfig, so that screens created
 * afterwards use it. Without an answer that holds a config, the config stays as it was.
 */
public class AsyncConfRetrieve extends AsyncTask<Void, Void, WsConfig> {
    /**
     * The Application object that receives the fetched config; the same object gives the user and
     * hash the call sends.
     */
    private final MainConfig appState;

    public AsyncConfRetrieve(Activity activity) {
        // The cast needs an Activity whose Application is MainConfig.
        appState = Utils.getAppConfig(activity);
    }

    @Override
    protected WsConfig doInBackground(Void... theparams) {
        Map<String, String> params = new HashMap<String, String>();
        // An empty method below means the post goes to API_URL itself, with "m" naming the call.
        params.put("m", "appConfig");
        params.put("user", appState.getAppUser());
        params.put("hash", appState.getHash());

        String response = new WebService(WebService.API_URL).webPost("", params);
        // Any exception here yields null: a failed call's null answer, text that isn't a JSON
        // object, or an answer lacking "config" or "loginVCSection".
        try {
            return new WsConfig((JSONObject) new JSONParser().parse(response));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the main thread. A null result leaves the current config in place.
     */
    @Override
    protected void onPostExecute(WsConfig ws) {
        if (ws != null)
            appState.setWs(ws);
    }
}
