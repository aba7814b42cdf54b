/*
 * Launcher activity that shows the titles from ENTRY_TITLES in a plain ListView and, on a tap,
 * maps the tapped position back to its title to choose which activity to start or which store
 * entry to run.
 */
package com.midanor.ce;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the two audio screens and the two store links, and opens the one tapped.
 * It is the parent that the audio screens go Up to.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /** Titles of the entries, in list order. */
    static final int[] ENTRY_TITLES = {
            R.string.Audio259393_activity_title,
            R.string.Audio259406_activity_title,
            R.string.Market215548_title,
            R.string.Market215549_title,
    };

    @Override
    protected void setContentView() {
        // Called by the base activity in place of the usual setContentView in onCreate.
        setContentView(R.layout.main_layout);
        String[] titles = new String[ENTRY_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(ENTRY_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /**
     * The launcher is the top screen, so it offers no Up navigation.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes ENTRY_TITLES, so list order and the cases here must stay in step; a
        // title without its own case falls through to the default branch.
        switch (ENTRY_TITLES[position]) {
            case R.string.Audio259393_activity_title:
                startActivity(new Intent(this, Audio259393.class));
                break;
            case R.string.Audio259406_activity_title:
                startActivity(new Intent(this, Audio259406.class));
                break;
            case R.string.Market215548_title:
                new Market215548().runIntent(this);
                break;
            default:
                new Market215549().runIntent(this);
                break;
        }
    }
}
