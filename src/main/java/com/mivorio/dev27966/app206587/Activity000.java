/*
 * Shows a list of titles from one string array and, when a row is tapped, opens the entry at the
 * same position in a second array of class names. The entry naming Market212780 is run through its
 * own runIntent instead of being started as an activity. The two arrays must keep the same length
 * and order, because the tapped position indexes both.
 */
package com.mivorio.dev27966.app206587;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens and the store link, and opens the one tapped. */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled in onCreate before the click listener is attached, so onItemClick never sees it null.
     * Entry i belongs to row i of the titles array.
     */
    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_entries);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = classNames[position];
        if (name.equals(Market212780.class.getName())) {
            new Market212780().runIntent(this);
        } else {
            // Any other entry is started by class name within this app's package. A name with no
            // declared activity makes startActivity throw ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, name));
        }
    }
}
