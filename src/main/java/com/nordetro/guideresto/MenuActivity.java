/*
 * Main menu: a four-entry list taken from the menu string array, leading to the section browser,
 * the current meal, the meal archive and tips. On the first start in a process, flagged by
 * ConstantCode.isFirstStart, the list appears only after a chronometer counts three seconds, with
 * a progress bar shown meanwhile; later starts show the list at once. The meal and archive entries
 * first check for content, in the shared selection and in the meals table. If there is none, they
 * show a toast and disable the row.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

public class MenuActivity extends Activity {

    Chronometer chrono = null;
    ListView listView = null;


    //////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        listView = (ListView)findViewById(R.id.listView1);


        if( ConstantCode.isFirstStart )
        {
            // The static flag is cleared at once, so recreating this screen later in the same
            // process skips the delay.
            ConstantCode.isFirstStart = false;

            // Load the chronometer
            chrono = (Chronometer) findViewById(R.id.chronometer1);

            chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Whole seconds since the base set below; the chronometer ticks about once a
                    // second, so the menu appears on the tick where delta first reaches 3.
                    long delta = (SystemClock.elapsedRealtime()-chronometer.getBase())/1000;
                    if(delta >= 3)
                    {
                        // Stopping first keeps later ticks from building the menu again.
                        chrono.stop();
                        showMainMenu();
                    }
                }
            });


            // The base is set to the current elapsed time right before starting, so delta counts
            // from here.
            chrono.setBase(SystemClock.elapsedRealtime()  );
            chrono.start();
        }
        else
        {
            showMainMenu();
        }


        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Positions follow the order in which showMainMenu adds the first four array
                // entries.
                if( position == 0 ) {
                    // Load section list
                    Intent intent = new Intent( MenuActivity.this, MenuSectionActivity.class );
                    startActivity(intent);
                }
                else
                if( position == 1 ){

                    int count = ConstantCode.mealsSelection.size();
                    // The shared selection is the meal being built, so an empty list means there
                    // is nothing to show.
                    if( count > 0 )
                    {
                        // Load current meal
                        Intent intent = new Intent( MenuActivity.this, MealActivity.class );
                        startActivity(intent);
                    }
                    else
                    {
                        String sT = getResources().getString(R.string.empty_meal_message);
                        showToast(sT);

                        // disable this button
                        view.setEnabled(false);
                    }

                }
                else
                if( position == 2 ) {

                    // Each click opens and closes its own handle, used only to test whether any
                    // meal has been saved.
                    SQLiteDatabase db = null;
                    try{

                        String sDbFile = Environment.getExternalStorageDirectory().getPath() +
                                ConstantCode.sPath +
                                ConstantCode.sDBFileName;

                        db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READWRITE);

                    }catch(SQLiteException e){
                        // show error
                        System.out.println("error:" + e.getMessage());
                        // If the open fails, no toast is shown and no screen opens.
                        return;
                    }

                    // query the database
                    Boolean gotArchived = false;
                    String[] filter= {"id"};
                    // Only whether a first row exists matters, so only the id column is asked for.
                    Cursor c = db.query("meals", filter, null, null, null, null, null);
                    if( c.moveToFirst() )
                    {
                        gotArchived = true;
                    }
                    c.close();
                    // The cursor and handle are closed before the next screen opens.
                    db.close();

                    // With no saved meal the row is disabled, as the meal row is above.
                    if( gotArchived )
                    {
                        // Load archived meals
                        Intent intent = new Intent(MenuActivity.this, ArchivedListActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        String sT = getResources().getString(R.string.empty_mealarchive_message);
                        showToast(sT);

                        // disable this button
                        view.setEnabled(false);
                    }
                }
                else
                if( position == 3 ) {
                    // Load tips
                    Intent intent = new Intent(MenuActivity.this, TipsActivity.class);
                    startActivity(intent);

                }
            }
        });

    }


    /////////////////////
    public void showToast(String toast)
    {
        Context context = getApplicationContext();
        CharSequence text = toast;
        int duration = Toast.LENGTH_SHORT;

        Toast mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }

    ////////////////////
    public void showMainMenu()
    {
        // Exactly the first four array entries are used, so the menu array must hold at least four
        // strings.
        ArrayList<String> menu_item = new ArrayList<String>();
        String[] menu_all = getResources().getStringArray(R.array.menu);
        menu_item.add(menu_all[0]);
        menu_item.add(menu_all[1]);
        menu_item.add(menu_all[2]);
        menu_item.add(menu_all[3]);

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.list_item, menu_item);
        listView.setAdapter(adapter);

        // Hide the progress bar
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        // On first start this runs from the tick handler, so the bar stays visible for the
        // three-second delay.
        pb.setVisibility(View.GONE);
    }


    ////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }

    ////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bret = true;

        switch (item.getItemId()) {

            // Action bar shortcut to the archive, opened without checking for saved meals.
            case R.id.archive: {
                Intent intent = new Intent(MenuActivity.this, ArchivedListActivity.class);
                startActivity(intent);
            } break;

            case R.id.about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            } break;

            default: {
                // Unhandled ids go to the Activity default.
                bret = super.onOptionsItemSelected(item);
            }

        }
        return bret;
    }

}
