/*
 * Lists dishes from the read-only item table and adds a dish to the shared meal in
 * ConstantCode.mealsSelection each time its row is tapped. A non-zero SelectedId extra lists one
 * subcategory, and 0 means a name search on the SearchQuery extra. onCreate reads every row once,
 * filling both the adapter's title/caption maps and the parallel dishes list, so a tapped position
 * indexes dishes directly. The database is closed before the list is shown, so taps never touch
 * it.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SectionListActivity extends Activity {

    // id, glu, lip, kcal of each listed dish
    ArrayList<int[]> dishes = new ArrayList<int[]>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal);

        ListView lv = (ListView) findViewById(R.id.listView1);
        // The language code picks the name column, such as name_en, so the item table must have a
        // name column for every device language.
        String lang = Locale.getDefault().getLanguage();

        SQLiteDatabase db;
        try {
            String sDbFile = Environment.getExternalStorageDirectory().getPath() + ConstantCode.sPath + ConstantCode.sDBFileName;
            db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException sqlexc)
        {
            System.out.println("error:" + sqlexc.getMessage());
            Toast.makeText(this, R.string.database_error_message, Toast.LENGTH_LONG).show();
            // Returning here leaves the list without an adapter, so the screen stays empty apart
            // from the toast.
            return;
        }

        Bundle extras = getIntent().getExtras();
        long selectedId = extras.getLong("SelectedId");
        String sWhere = "idsc = ?";
        String[] args = new String[] { String.valueOf(selectedId) };
        // The search screen sends SelectedId 0, which switches the filter from subcategory id to a
        // LIKE on the localized name; the % on both sides matches the text anywhere, so "salad"
        // also finds "Fruit salad".
        if (selectedId == 0) {
            sWhere = "name_" + lang + " LIKE ?";
            args = new String[] { "%" + extras.getString("SearchQuery") + "%" };
        }

        List<Map<String, ?>> items = new LinkedList<Map<String, ?>>();
        String format = getResources().getString(R.string.item_archived_format_list);
        // Column order matters: index 0 is id, 1 the name, and 2 to 4 glu, lip and kcal, which the
        // loop reads by position.
        Cursor cursor = db.query("item", new String[] { "id", "name_" + lang, "glu", "lip", "kcal" }, sWhere, args, null, null, null);
        while (cursor.moveToNext()) {
            int[] dish = new int[] { cursor.getInt(0), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4) };
            dishes.add(dish);
            Map<String, String> item = new HashMap<String, String>();
            item.put(MealActivity.ITEM_TITLE, cursor.getString(1));
            // With the app's format, Caesar salad (12, 22, 330) reads "Glu 12 g, Lip 22 g, 330
            // kcal".
            item.put(MealActivity.ITEM_CAPTION, String.format(format, dish[1], dish[2], dish[3]));
            items.add(item);
        }
        cursor.close();
        db.close();

        lv.setAdapter(new SimpleAdapter(this, items, R.layout.list_archive,
                new String[] { MealActivity.ITEM_TITLE, MealActivity.ITEM_CAPTION },
                new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up with dishes because the same loop appends to dishes and to the
                // adapter items.
                int[] dish = dishes.get(position);
                // A dish already in the meal gets one more unit instead of a second entry: tapping
                // green salad twice leaves one entry with Qty 2.
                for (MealItemObject obj : ConstantCode.mealsSelection) {
                    if (obj.GetitemId() == dish[0]) {
                        obj.AddOneItem();
                        return;
                    }
                }
                // The constructor takes glu, lip and kcal first, and the id last.
                ConstantCode.mealsSelection.add(new MealItemObject(dish[1], dish[2], dish[3], dish[0]));
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, finishing this screen and returning to whatever opened it.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
