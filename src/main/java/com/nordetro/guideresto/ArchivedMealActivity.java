/*
 * Shows one archived meal, chosen by the SelectedId extra, as a list of its items with their
 * scaled values, followed by a totals header. onCreate opens the database read-only and reads the
 * meal's date, then each mealitems row and its localised item name, and builds a section headed by
 * the date. It sums the scaled values into running totals and adds a second section whose header
 * is the totals line and whose list is empty. All data is copied into maps, so the database is
 * closed before onCreate ends.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ArchivedMealActivity extends Activity{
	
	public final static String ITEM_TITLE = "title";

    public final static String ITEM_CAPTION = "caption";
    
    ListView lv = null;
    String lang = null;
    List<Map<String, ?>> items = null;
    TwoLinesAdater adapter = null;
    SQLiteDatabase db = null;
    
    public Map<String, ?> createItem(String title, String caption) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal);

        lang = Locale.getDefault().getLanguage();
        lv = (ListView) findViewById(R.id.listView1);
        

        try {
        	String sDbFile = Environment.getExternalStorageDirectory().getPath() + ConstantCode.sPath + ConstantCode.sDBFileName;
            db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READONLY);


        }
        catch (SQLiteException sqlexc)
        {
            System.out.println("error:" + sqlexc.getMessage());
            // On failure onCreate returns before the adapter is set, so the list stays empty.
            return;
        }
        
        adapter = new TwoLinesAdater (this);
        items = new LinkedList<Map<String, ?>>();
        
        Time time = new Time();
        Integer totalGlu = 0;
        Integer totalLip = 0;
        Integer totalKcal = 0;
        
        // Expects the extra that ArchivedListActivity puts; Bundle.getInt yields 0 when the key is
        // absent.
        Integer selectedId = this.getIntent().getExtras().getInt("SelectedId");
		String sWhere = String.format("id = %d", selectedId);
        System.out.println ( String.format("sWhere: %s", sWhere));
        Cursor cursor = db.query("meals", new String[] { "id", "mdate" }, sWhere, null, null, null, null);
        // If no meal has that id, no date section is added and the totals section shows zeros.
        if (cursor.moveToFirst())
        {
        		int sId = cursor.getInt(0);
                long mdate = cursor.getLong(1);
                time.set(mdate);
                
                // This local list shadows the field items and holds the rows of the date section.
                List<Map<String, ?>> items = new LinkedList<Map<String, ?>>();
                
                sWhere = String.format("mid = %d", sId);
                System.out.println ( String.format("sWhere: %s", sWhere));
    			Cursor mealItemsCursor = db.query("mealitems", new String[] { "itemid", "qty", "glu", "lip", "kcal" }, sWhere, null, null, null, null);
    			if (mealItemsCursor.moveToFirst())
    			{
    				do 
    				{
    					Integer itemid = mealItemsCursor.getInt(0);
    					Integer qty = mealItemsCursor.getInt(1);
    					// Per-unit values are multiplied by quantity: glu 10 with qty 2 gives 20,
    					// and a second item with glu 5 and qty 1 brings totalGlu to 25.
    					Integer glu = mealItemsCursor.getInt(2) * qty;
    					Integer lip = mealItemsCursor.getInt(3) * qty;
    					Integer kcal = mealItemsCursor.getInt(4) * qty;

    					totalGlu += glu;
    					totalLip += lip;
    					totalKcal += kcal;
    					
        				sWhere = String.format("id = %d", itemid);
        				System.out.println ( String.format("sWhere: %s", sWhere));
    					Cursor item = db.query("item", new String[] {"name_" + ConstantCode.lang},  sWhere, null, null, null, null);
    					item.moveToFirst();			
    					String itemName = item.getString(0);
    					item.close();
    					
    					if (qty > 0)
    						itemName = String.format("%s (%d)", itemName, qty);				

    					String format = getResources().getString(R.string.item_archived_format_list);
    					String itemDetails = String.format(format, glu, lip, kcal);
    					
    					items.add(createItem(itemName, itemDetails));
    				} while (mealItemsCursor.moveToNext());
    			}
    			mealItemsCursor.close();
                String[] from = new String[] {"title", "caption"};

                int[] to = new int[] { R.id.list_complex_title, R.id.list_complex_caption };


                SimpleAdapter sa= new SimpleAdapter(this, items, R.layout.list_archive, from, to);					

                // The section header is the meal date as year-month-day.
                adapter.addSection(time.format("%Y-%m-%d"), sa);
        }
        cursor.close();
        // This clears the field list, not the local one, so the totals section built next has no
        // rows and only its header.
        items.clear();
        
		SimpleAdapter sa= new SimpleAdapter(this, items, R.layout.list_archive, new String[] {"title", "caption"}, new int[] { R.id.list_complex_title, R.id.list_complex_caption });
		String format = getResources().getString(R.string.meal_format_total_archivelist);
		String sTotal = String.format(format, totalGlu, totalLip, totalKcal);
		adapter.addSection(sTotal, sa);
        
        
        
        
        
        lv.setAdapter(adapter); //Apply the adapter to the ListView
        // Every value is already held in the maps, so the read-only database can close here.
        db.close();
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // CLEAR_TOP brings an existing ArchivedListActivity to the front and finishes the
	            // activities above it.
	            Intent intent = new Intent(this, ArchivedListActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            break;
	    }
	    // The superclass result is returned for every item, the Up case included.
	    return super.onOptionsItemSelected(item);
	}
	

}
