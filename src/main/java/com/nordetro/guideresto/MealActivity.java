/*
 * Shows the meal being built, read from the shared ConstantCode.mealsSelection list, as one list
 * section: its header carries the summed glu, lip and kcal values, and each row pairs an item's
 * localized name from the database with that item's own totals and time. onCreate must open the
 * read-only database before buildListView runs, because every row name comes from a query on it.
 * Saving writes a meals row, then one mealitems row per selection entry, then the meal totals. It
 * then empties the selection and rebuilds the list. Deleting from a row removes one unit and also
 * rebuilds the list.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MealActivity extends Activity {

    /**
     * These keys are shared by createItem and the SimpleAdapter mapping in buildListView, so a
     * change to one must be made in both.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";


    ListView listView = null;
    /**
     * This is the outer sectioned adapter, and buildListView clears it and adds exactly one
     * section on every call.
     */
    TwoLinesAdater adapter = null;
    /**
     * Row maps for the current meal, emptied and refilled on each rebuild.
     */
    List<Map<String, ?>> items = null;
    /**
     * Language code taken from the device locale; it picks the item name column, so a code of fr
     * reads name_fr.
     */
    String lang = null;
    /**
     * Read-only handle opened in onCreate, used by every buildListView call and closed in
     * onDestroy; saveMealToDb opens a second, writable handle.
     */
    SQLiteDatabase db = null;

    //////////////////////////
    public Map<String, ?> createItem(String title, String caption) {
        // Each row is a map holding the two keys that SimpleAdapter copies into the title and
        // caption views.
        Map<String, String> item = new HashMap<String, String>();
        item.put( ITEM_TITLE, title );
        item.put( ITEM_CAPTION, caption );
        return item;
    }


    /////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal);

        lang = Locale.getDefault().getLanguage();

        listView = (ListView) findViewById(R.id.listView1);

        try{

            // The same storage path that MenuSectionActivity copies the bundled database to.
            String sDbFile = Environment.getExternalStorageDirectory().getPath() +
                    ConstantCode.sPath +
                    ConstantCode.sDBFileName;

            db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch(SQLiteException e){
            // show error, and leave: this screen can't work without the database
            System.out.println("error:" + e.getMessage());
            Toast.makeText(this, R.string.database_error_message, Toast.LENGTH_LONG).show();
            finish();
            return;

        }

        // Adapter and list are created only after the open succeeded, since buildListView needs
        // db.
        adapter = new TwoLinesAdater( this );
        items = new LinkedList<Map<String, ?>>();
        buildListView();

    }

    /////////////////////////
    protected void buildListView()
    {
        // Clearing both first makes every call a full rebuild, so calling it again after a change
        // never duplicates rows.
        items.clear();
        adapter.clearAll();

        int totalGlu = 0, totalLip = 0, totalKcal = 0;

        int count = ConstantCode.mealsSelection.size();
        for( int i=0 ; i<count ; i++ )
        {
            MealItemObject obj = ConstantCode.mealsSelection.get(i);
            long id = obj.GetitemId();

            // These getters already multiply by quantity, so an item with a unit glu of 20 and Qty
            // 3 gives 60 here and in the totals.
            int glu = obj.getGlu();
            int lip = obj.getLip();
            int kcal = obj.getKcal();
            String time = obj.getTime();

            // Selects the single item row by id, for example id = 42.
            String sWhere = String.format("id = %d", id);
            String[] from = {"name_" + lang };

            Cursor c = db.query("item", from, sWhere, null, null, null, null);
            // The name is read from the first column of the first row returned.
            c.moveToFirst();
            String itemName = c.getString(0);
            c.close();
            // The suffix appears only above one unit, so a quantity of 2 shows as the name
            // followed by (2x).
            if( obj.Qty > 1 )
            {
                itemName = String.format("%s (%dx)", itemName, obj.Qty);
            }

            //  format string
            String format = getResources().getString(R.string.meal_format_list);
            // meal_format_list receives glu, lip, kcal and the HH:MM time, in that order.
            items.add( createItem( itemName,
                    String.format(format, glu, lip, kcal, time)));

            totalGlu += glu;
            totalLip += lip;
            totalKcal += kcal;

        }

        // A single inner adapter holds all rows and maps the title and caption keys onto the two
        // text views of list_twoline.
        SimpleAdapter adapter_simple = new SimpleAdapter( this, items, R.layout.list_twoline,
                new String[] {ITEM_TITLE, ITEM_CAPTION },
                new int[] {R.id.list_complex_title, R.id.list_complex_caption });

        String headerFormat = getResources().getString(R.string.mean_format_list_header);
        String mealTotal = String.format(headerFormat, totalGlu, totalLip, totalKcal);

        // The totals string becomes the header of the only section, so list position 0 is the
        // header and onClickDeleteItem subtracts one from positions.
        adapter.addSection( mealTotal, adapter_simple );

        listView.setAdapter(adapter);

    }

    //////////////////
    @Override
    protected void onStart() {
        super.onStart();

        // In case we not in the main activity...
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }


    //////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_meal, menu);
        return true;
    }


    //////////////////////////////
    public void clearCurrentSelection()
    {
        ConstantCode.mealsSelection.clear();
    }



    /////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Home and clear both leave through the back handling rather than starting a new
                // activity.
                super.onBackPressed();
                break;

            case R.id.save: {
                // The meal is stored before leaving; MenuActivity is reached with CLEAR_TOP, which
                // drops any activities above it from the back stack.
                saveMealToDb();
                Intent intent = new Intent(this, MenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } break;

            case R.id.archive: {
                Intent intent = new Intent(this, ArchivedListActivity.class);
                startActivity(intent);
            } break;

            case R.id.clear:{
                // The shared selection is emptied first, so the menu screen finds no current meal
                // afterwards.
                clearCurrentSelection();
                super.onBackPressed();
            }break;

            case R.id.lexique: {
                Intent intent = new Intent(this, LexiqueActivity.class);
                startActivity(intent);
            } break;

            case R.id.about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            } break;

            default: {
                // Ids not handled here go to the Activity default, whose result is returned.
                bret = super.onOptionsItemSelected(item);
            }
        }

        return bret;
    }

    ////////////////////
    public void saveMealToDb()
    {

        // Save value to Archive DB
        Time ltime = new Time();
        // The meal date is stored as milliseconds from this moment.
        ltime.setToNow();


        String sDbFile = Environment.getExternalStorageDirectory().getPath() +
                ConstantCode.sPath +
                ConstantCode.sDBFileName;

        // A separate writable handle, because the field db was opened read-only.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READWRITE);

        // Firstly insert value in Meals db
        {
            // The meal row is inserted with zero totals, since the sums are known only after the
            // item loop and are written by the update at the end.
            ContentValues values = new ContentValues();

            values.put("mdate", ltime.toMillis(false));
            values.put("glu", 0);
            values.put("lip", 0);
            values.put("kcal", 0);
            db.insert("meals", null, values);
        }

        // The highest id is taken as the row just inserted, which holds while ids grow with each
        // insert.
        String mid = "SELECT id from meals order by id DESC limit 1";
        Cursor c = db.rawQuery(mid, null);
        // Stays -1 if no meal row could be read.
        long ids = -1;
        if( c != null && c.moveToFirst() ){
            ids = c.getLong(0); //The 0 is the column index, we only have 1 column, so the index is 0
        }
        c.close();

        int glu=0, lip=0, kcal=0;

        // add all items to table
        int count = ConstantCode.mealsSelection.size();
        for( int i=0 ; i<count ; i++ )
        {
            MealItemObject obj = ConstantCode.mealsSelection.get(i);

            ContentValues values = new ContentValues();

            values.clear();
            values.put("mid",ids);
            values.put("qty", obj.Qty);
            // Item rows keep the unit values together with qty, while the running totals below use
            // the quantity-multiplied getters.
            values.put("glu", obj.Glu);
            values.put("lip", obj.Lip);
            values.put("kcal", obj.Kcal);
            values.put("itemid", obj.ItemId);
            // Each item keeps the time it was added to the meal, in milliseconds.
            values.put("mtime", obj.time.toMillis(false));

            db.insert("mealitems",null,values);

            glu += obj.getGlu();
            lip += obj.getLip();
            kcal += obj.getKcal();
        }

        // Clear all items from current selection
        clearCurrentSelection();

        // Update the Total DB
        String sWhere = String.format("id = %d", ids);
        // The meal row found above receives the summed totals.
        ContentValues values = new ContentValues();
        values.clear();
        values.put("glu", glu);
        values.put("lip", lip);
        values.put("kcal", kcal);

        db.update("meals", values, sWhere, null);

        // Only the writable handle is closed; the rebuild below still reads names through the
        // read-only field db.
        db.close();

        String toast = getResources().getString(R.string.saved_meal_message);
        Context context = getApplicationContext();
        CharSequence text = toast;
        int duration = Toast.LENGTH_LONG;

        Toast mToast = Toast.makeText(context, text, duration);
        mToast.show();

        buildListView();
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

    }

    //////////////////////////
    public void onClickDeleteItem(View v){

        //  find the current position of button in the listView
        int position = listView.getPositionForView((View) v.getParent());

        // Remove one unit of the clicked item from the current selection
        int count = ConstantCode.mealsSelection.size();
        // Position counts the section header, so list row 1 is selection entry 0.
        if( count >= position-1 && count > 0 )
        {
            MealItemObject obj = ConstantCode.mealsSelection.get(position-1);
            if( obj != null )
            {
                // Removing the last unit drops the entry; otherwise DeleteOneItem lowers its
                // quantity by one.
                if( obj.Qty == 1 )
                {
                    ConstantCode.mealsSelection.remove(position-1);
                }
                else
                {
                    obj.DeleteOneItem();
                }

            }
        }
        // The rebuild recomputes row texts and the header totals from the changed selection.
        buildListView();
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }


    //////////////////////////
    @Override
    public void onDestroy()
    {
        // db stays null when onCreate failed to open it and finished early, so the close is
        // skipped then.
        if( db != null )
        {
            db.close();
        }
        super.onDestroy();
    }


}
