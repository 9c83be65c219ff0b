/*
 * Shows a static page from layoutId with an up arrow that acts as back. A subclass sets layoutId
 * in its constructor, which runs before onCreate reads the field.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class TipsActivity extends Activity {

    // AboutActivity shows its own page the same way
    int layoutId = R.layout.activity_tips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(layoutId);
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    // The action bar gets its up arrow in onStart, so it is shown each time the screen becomes
	    // visible.
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
	        // Up behaves like back, finishing this screen rather than starting a new one.
	        super.onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
