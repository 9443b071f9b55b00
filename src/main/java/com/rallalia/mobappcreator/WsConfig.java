/*
 * Turns a parsed JSON object into two groups of settings, Config and LoginVCSection, each read by
 * key from its own nested object. MainConfig builds one from the shipped file at start and
 * AsyncConfRetrieve builds one from the server's answer; since every field is final, a built
 * WsConfig never changes, and a refresh swaps in a whole new one.
 */
package com.rallalia.mobappcreator;

import org.json.simple.JSONObject;

/**
 * The app's config, in the shape that the server's config call answers and res/raw/config.json
 * ships: {"config":{...},"loginVCSection":{...}}. Throws when either part is missing.
 */
public class WsConfig {
    private final Config config;
    private final LoginVCSection loginVCSection;

    public WsConfig(JSONObject json) {
        // The casts are checked only when they run: a part that isn't an object throws
        // ClassCastException, which AsyncConfRetrieve catches but MainConfig's onCreate, catching
        // only ParseException, lets through.
        config = new Config((JSONObject) json.get("config"));
        loginVCSection = new LoginVCSection((JSONObject) json.get("loginVCSection"));
    }

    public Config getConfig() {
        return config;
    }

    public LoginVCSection getLoginVCSection() {
        return loginVCSection;
    }

    public static class Config {
        private final String navigationBarColor;
        private final String icon;
        private final String token;

        Config(JSONObject json) {
            // A missing key leaves its field null instead of throwing, while a value that isn't a
            // string, such as a number, throws ClassCastException here.
            navigationBarColor = (String) json.get("navigationBarColor");
            icon = (String) json.get("icon");
            token = (String) json.get("token");
        }

        public String getNavigationBarColor() {
            return navigationBarColor;
        }

        public String getIcon() {
            return icon;
        }

        public String getToken() {
            return token;
        }
    }

    public static class LoginVCSection {
        private final String sectionID;
        private final String waitingMessage;

        LoginVCSection(JSONObject json) {
            sectionID = (String) json.get("sectionID");
            waitingMessage = (String) json.get("waitingMessage");
        }

        public String getSectionID() {
            return sectionID;
        }

        public String getWaitingMessage() {
            return waitingMessage;
        }
    }
}
