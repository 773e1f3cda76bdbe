/*
 * Shows the help text from resources as a scrollable screen whose layout is built in code rather
 * than inflated from an XML file.
 */
package ru.obmeto.mocklocations;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * How to use the map screen; MainActivity opens it on the first run and from its menu.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // setPadding takes pixels, so the margin is 32 px at every screen density.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.help_text);
        // The ScrollView lets a help text longer than the screen be scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
