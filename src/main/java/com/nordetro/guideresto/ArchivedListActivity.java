/*
 * Shows every archived meal from the SQLite file on external storage as one list section, and lets
 * the user open a meal, delete it or email the archive. onCreate opens the database read-write and
 * keeps it open until onDestroy, because buildListView, onClickDeleteItem and sendMealArchive all
 * query it later. buildListView refills idItems and items in row order, so a list position maps
 * back to a meal id. Deleting a meal removes its meals and mealitems rows and then rebuilds the
 * list.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ArchivedListActivity extends Activity {
	
	public final static String ITEM_TITLE = "title";

    public final static String ITEM_CAPTION = "caption";
    
    ListView lv = null;
    String lang = null;
    SQLiteDatabase db = null;
    /**
     * Meal ids in the same order as the rows in items, so the row at list position i+1 has its id
     * at index i.
     */
    ArrayList<Integer> idItems = null;
    TwoLinesAdater adapter = null;
    List<Map<String, ?>> items = null;

    
    /**
     * Builds one row map for SimpleAdapter; the title and caption become the two text lines of a
     * row.
     */
    public Map<String, ?> createItem(String title, String caption) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archivedlist);

        lang = Locale.getDefault().getLanguage();
        lv = (ListView) findViewById(R.id.listView1);


        try {
            // The database file sits under the external storage root, in the folder and file named
            // by ConstantCode, and is opened read-write so rows can be deleted.
            String sDbFile = Environment.getExternalStorageDirectory().getPath() + ConstantCode.sPath + ConstantCode.sDBFileName;
            db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READWRITE);

        }
        catch (SQLiteException sqlexc)
        {
            // On failure the method returns before the lists, the adapter and the click listener
            // are set up, so the screen stays empty and db stays null.
            System.out.println("error:" + sqlexc.getMessage());
            return;
        }
        idItems =  new ArrayList<Integer>();
        items = new LinkedList<Map<String, ?>>();
        adapter = new TwoLinesAdater (this);
        buildListView ();

        lv.setAdapter(adapter); //Apply the adapter to the ListView
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the section header
				System.out.println ( String.format("position: %d", position - 1));
				// idItems is filled in row order, so the shifted position gives the meal id of the
				// tapped row.
				Integer idSelected = idItems.get(position - 1);

				Bundle bundle = new Bundle();
		        bundle.putInt("SelectedId", idSelected );			
				System.out.println ( String.format("SelectedId: %d", idSelected));
				
				Intent intent = new Intent(ArchivedListActivity.this, ArchivedMealActivity.class);
		        intent.putExtras(bundle);
		        startActivity(intent);
			}
		});
	}
	
	/**
	 * Rebuilds the single list section from scratch; it runs on create and after each delete, so
	 * all three containers are cleared first to avoid doubled rows.
	 */
	private void buildListView ()
	{
        idItems.clear();
		adapter.clearAll();
        items.clear();

        Time time = new Time();
        // No selection or order is given, so every meal is read in whatever order SQLite returns
        // them; when moveToFirst returns false the section holds only its header.
        Cursor cursor = db.query("meals", new String[] { "id", "mdate", "glu", "lip", "kcal" }, null, null, null, null, null);
        if (cursor.moveToFirst())
        {
            do {

                int id = cursor.getInt(0);
                idItems.add(id);
                long mdate = cursor.getLong(1);
                time.set(mdate);
                int glu = cursor.getInt(2);
                int lip = cursor.getInt(3);
                int kcal = cursor.getInt(4);

                String format = getResources().getString(R.string.meal_format_archivelist);
                // The title shows the meal's stored totals through the localised format, and the
                // caption shows its year-month-day hour:minute.
                items.add(createItem(String.format(format, glu, lip, kcal), time.format("%Y-%m-%d %H:%M")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        String[] from = new String[] {"title", "caption"};
        
        // ids of views in the row layout
        int[] to = new int[] { R.id.list_complex_title, R.id.list_complex_caption };
        SimpleAdapter sa= new SimpleAdapter(this, items, R.layout.list_twoline_archive, from, to);
        
        String sheader = getResources().getString(R.string.archive_list_header);
        // The whole list becomes one section headed by the localised archive title.
        adapter.addSection(sheader, sa);
	}
	
    /**
     * The tapped view sits inside a list row, so its parent is the row view whose position
     * getPositionForView can find.
     */
    public void onClickDeleteItem(View v){
        System.out.println ( String.format("onClickDeleteItem"));
    	
        int position = lv.getPositionForView((View) v.getParent());
        // Subtracting one skips the section header, the same offset the click listener uses.
        int id = idItems.get(position - 1);

    	String sWhere;
    	sWhere = String.format("id = %d", id);
        // Removes the meal row, then every mealitems row whose mid is that meal id; the id is an
        // int read from the database and formatted into the where clause.
        db.delete("meals", sWhere, null);

    	sWhere = String.format("mid = %d", id);
        db.delete("mealitems", sWhere, null);        
        
        // Rebuilding refills the shared lists and the section, and notifyDataSetChanged makes the
        // ListView redraw from them.
        buildListView ();
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
    	
    }

	@Override
	protected void onStart()
	{
	    super.onStart();
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_meal_archive, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            Intent intent = new Intent(this, MenuActivity.class);
	            // CLEAR_TOP brings an existing MenuActivity to the front and finishes the
	            // activities above it, this one included.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            b = super.onOptionsItemSelected(item);
	            break;
	        case R.id.about:
	            Intent intentAbout = new Intent(this, AboutActivity.class);
	            startActivity(intentAbout);
	            break;
	        case R.id.send:
	        	sendMealArchive();
	        	break;
	        default:
	        	b = super.onOptionsItemSelected(item);
	        	break;
	    }
	    return b;
	}

	/**
	 * Builds a plain-text report of all meals and offers it through an email chooser. For each
	 * meal it writes the date, then every item with its per-unit values multiplied by quantity,
	 * then the meal's stored totals.
	 */
	public void sendMealArchive() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
		
		String sBody = getResources().getString(R.string.email_title);
		sBody += "\n";
		
        Time time = new Time();
        
        Cursor cursor = db.query("meals", new String[] { "id", "mdate", "glu", "lip", "kcal" }, null, null, null, null, null);
        if (cursor.moveToFirst())
        {
        	
            do {
            	
                int id = cursor.getInt(0);
                idItems.add(id);
                long mdate = cursor.getLong(1);
                time.set(mdate);
                int totalGlu = cursor.getInt(2);
                int totalLip = cursor.getInt(3);
                int totalKcal = cursor.getInt(4);
                
                String format = getResources().getString(R.string.meal_format_archivelist);
                sBody += "\n______________________________________\n\n";
    			sBody += time.format("%Y-%m-%d %H:%M");
                sBody += "\n\n";
                
                String sWhere = String.format("mid = %d", id);
                System.out.println ( String.format("sWhere: %s", sWhere));
    			Cursor mealItemsCursor = db.query("mealitems", new String[] { "itemid", "qty", "glu", "lip", "kcal" }, sWhere, null, null, null, null);
    			if (mealItemsCursor.moveToFirst())
    			{
    				do 
    				{
    					Integer itemid = mealItemsCursor.getInt(0);
    					Integer qty = mealItemsCursor.getInt(1);
    					// Stored values are per unit, so the quantity scales them: glu 12 with qty
    					// 3 gives 36.
    					Integer glu = mealItemsCursor.getInt(2) * qty;
    					Integer lip = mealItemsCursor.getInt(3) * qty;
    					Integer kcal = mealItemsCursor.getInt(4) * qty;
    					
        				sWhere = String.format("id = %d", itemid);
        				System.out.println ( String.format("sWhere: %s", sWhere));
    					// The name column depends on the device language, for example name_fr when
    					// the language is fr.
    					Cursor item = db.query("item", new String[] {"name_" + ConstantCode.lang},  sWhere, null, null, null, null);
    					item.moveToFirst();			
    					String itemName = item.getString(0);
    					item.close();
    					
    					// A positive quantity is appended to the name, so Rice with qty 3 becomes
    					// Rice (3).
    					if (qty > 0)
    						itemName = String.format("%s (%d)", itemName, qty);
    					
    					sBody += itemName;
                        sBody += "\n    ";
                        
                        format = getResources().getString(R.string.item_archived_format_list);
                        sBody += String.format(format, glu, lip, kcal);
                        sBody += "\n\n";
    					
    				} while (mealItemsCursor.moveToNext());
    			}
    			mealItemsCursor.close();
                
				format = getResources().getString(R.string.meal_format_total_archivelist);
				// The totals line uses the values stored on the meal row, not a sum of the item
				// lines above.
				sBody += String.format(format, totalGlu, totalLip, totalKcal);
                sBody += "\n______________________________________\n";
                sBody += "\n\n";
            } while (cursor.moveToNext());
        }
        cursor.close();
		

		
		i.putExtra(Intent.EXTRA_TEXT,   sBody);
		try {
			// If no app can handle the send intent, startActivity throws ActivityNotFoundException
			// and a short toast is shown instead.
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(),
					"There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}  

	/**
	 * The database opened in onCreate stays open for the life of the activity and is closed here;
	 * db is null if opening failed.
	 */
	@Override
	public void onDestroy()
	{
	    // Close the DB
        if (db != null)
            db.close();
	    super.onDestroy();
	}
	
}
