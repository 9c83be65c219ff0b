/*
 * Lists every lexicon entry as a single line of text. onCreate opens the database read-only and
 * reads the name and description columns for the device language. It formats each row as name =
 * desc into an ArrayAdapter and closes the cursor and the database as soon as the last row is
 * read.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class LexiqueActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lexique);

        ListView lv = (ListView) findViewById(R.id.listView1);
        
        SQLiteDatabase db;
        try {
            String sDbFile = Environment.getExternalStorageDirectory().getPath() + ConstantCode.sPath + ConstantCode.sDBFileName;
            db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READONLY);


        }
        catch (SQLiteException sqlexc)
        {
            System.out.println("error:" + sqlexc.getMessage());
            return;
        }
        
        
        String query = "";
    	Cursor cursor;
		String sName, sDesc; 
		// Column names are built from ConstantCode.lang, so the language en reads name_en and
		// desc_en.
		cursor = db.query("lexique", new String[] {
                "name_" + ConstantCode.lang,
                "desc_" + ConstantCode.lang,
                },  query, null, null, null, null);
		cursor.moveToFirst();
        
        ArrayList<String> Items = new ArrayList<String>();
        
    	do {
    		sName = cursor.getString(0);
            sDesc = cursor.getString(1);
            Items.add(String.format("%s = %s", sName, sDesc));
            
            // The loop ends only here: once moveToNext finds no further row, the cursor and the
            // local database are closed before leaving, since nothing else holds them.
            if (!cursor.moveToNext()) {
            	cursor.close();
            	db.close();
            	break;
            }

        } while (true);        
        // Each string fills one lexique_item row, which ArrayAdapter with this constructor expects
        // to be a single TextView.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.lexique_item, Items);

        lv.setAdapter(aa);

	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // Up acts as Back and returns to whichever screen opened this one, not to a fixed
	            // parent.
	            super.onBackPressed();
	            break;
	        case R.id.about:
	            Intent intent = new Intent(this, AboutActivity.class);
	            startActivity(intent);
	            break;
	        default:
	        	b = super.onOptionsItemSelected(item);
	        	break;
	    }
	    return b;
	}

}
