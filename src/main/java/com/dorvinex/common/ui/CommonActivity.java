/*
 * Base activity that reads "key_dark_theme" before creation, sets the dark or light theme from it
 * and keeps the choice in darkTheme for subclasses.
 */
package com.dorvinex.common.ui;

import app.chess.core.R;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;


/**
 * Base activity that applies the light or dark theme from the preferences.
 */
public class CommonActivity extends AppCompatActivity {
    protected boolean darkTheme;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();// the theme must be set before super.onCreate()
        super.onCreate(savedInstanceState);
    }
    private void applyTheme(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the dark theme is used when the preference has never been set.
        darkTheme = sp.getBoolean("key_dark_theme", true);
        if(darkTheme) setTheme(R.style.Theme_MyTheme_Dark);
        else setTheme(R.style.Theme_MyTheme);
    }
}
