/*
 * Chooses the dark no-toolbar theme from "key_dark_theme" before creation, like CommonActivity,
 * and keeps the choice in darkTheme.
 */
package com.dorvinex.common.ui;

import app.chess.core.R;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;


/**
 * if you are not using toolbar use this
 */

public class CommonNoToolbarActivity extends AppCompatActivity {
    protected boolean darkTheme;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // the theme must be set before super.onCreate(), as in CommonActivity
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        darkTheme = sp.getBoolean("key_dark_theme", true);
        // When darkTheme is false no setTheme call is made here, so the theme declared for the
        // activity in the manifest stays.
        if(darkTheme) setTheme(R.style.Theme_MyThemeNoTool_Dark);
        super.onCreate(savedInstanceState);
    }
}
