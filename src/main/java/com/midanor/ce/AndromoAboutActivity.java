package com.midanor.ce;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * An optional toolbar
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate has to run before setContentView and the action bar setup below.
        super.onCreate(savedInstanceState);

        ActionBar actionBar;
        TextView textView;

        // The about activity layout
        setContentView(R.layout.about_layout);

        // Replace the system action bar with the app toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Installing the toolbar first means the configuration below targets it; without it,
            // getSupportActionBar may return null and that whole block is skipped.
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure the action bar
        if ((actionBar = getSupportActionBar()) != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // Showing the Up arrow is what sends android.R.id.home to onOptionsItemSelected, which
            // finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string whose single argument is the app name.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Configure app version
        if ((textView = (TextView) findViewById(R.id.app_version)) != null) {
            // Html.fromHtml renders any markup in the formatted version string, whose argument
            // comes from VersionInfo.getVersionName.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        // Configure developer name
        if ((textView = (TextView) findViewById(R.id.app_developer)) != null) {
            // The developer name is passed wrapped in bold tags, so it renders bold through
            // fromHtml; the view is then made visible explicitly.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio" + "</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        // Configure build version
        if ((textView = (TextView) findViewById(R.id.build_version)) != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }

        // Configure copyright
        if ((textView = (TextView) findViewById(R.id.copyright)) != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View view;

        // Configure analytics notice
        if ((view = findViewById(R.id.analytics_notice)) != null) {
            // GONE removes the notice from the layout entirely when AnalyticsManager reports
            // analytics disabled, rather than leaving blank space.
            view.setVisibility(AnalyticsManager.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // Show the separator, hide the about Andromo section
        if ((view = findViewById(R.id.about_separator)) != null) {
            view.setVisibility(View.VISIBLE);
        }

        if ((view = findViewById(R.id.about_andromo)) != null) {
            view.setVisibility(View.GONE);
        }

        // Hide the Andromo logo and banner
        if ((view = findViewById(R.id.andromo_logo)) != null) {
            view.setVisibility(View.GONE);
        }

        if ((view = findViewById(R.id.andromo_banner)) != null) {
            view.setVisibility(View.GONE);
        }

        // Hide the custom text
        if ((textView = (TextView) findViewById(R.id.custom_text)) != null) {
            textView.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled; even after finish() the call falls through to super,
        // whose result is returned, so other items keep their default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

}
