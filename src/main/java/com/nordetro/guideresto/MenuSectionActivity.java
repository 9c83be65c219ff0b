/*
 * Lists menu categories as sections with their subcategories as rows, and opens
 * SectionListActivity either for a tapped subcategory or for a submitted search. Before reading,
 * copyAssets makes sure the database file exists on external storage, copying it from the app
 * assets on first use; the other screens open that same path. Each row carries its subcategory id
 * through the adapter, so a click passes it as SelectedId with SearchQuery empty. A search sends
 * SelectedId 0 and the query text instead.
 */
package com.nordetro.guideresto;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MenuSectionActivity extends Activity
{

    //////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menusection);

        ListView listview = (ListView)findViewById(R.id.listView1);
        SectionedAdapter adapter = new SectionedAdapter( this );

        String lang = Locale.getDefault().getLanguage();

        SearchView search = (SearchView) findViewById(R.id.searchView1);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty query returns false, leaving the submit to the SearchView default
                // handling.
                if (query.length() != 0)
                {
                    Bundle bundle = new Bundle();
                    // SelectedId 0 together with a non-empty SearchQuery marks a search request.
                    bundle.putLong("SelectedId", 0);
                    bundle.putString("SearchQuery", query);

                    // Load section list
                    Intent intent = new Intent(MenuSectionActivity.this, SectionListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        // If the copy fails, the list stays empty and no click listener is set; the search box
        // still works.
        if( copyAssets() )
        {

            SQLiteDatabase db = null;
            try{

                String sDbFile = Environment.getExternalStorageDirectory().getPath() +
                        ConstantCode.sPath +
                        ConstantCode.sDBFileName;

                db = SQLiteDatabase.openDatabase(sDbFile, null, SQLiteDatabase.OPEN_READONLY);

            }catch(SQLiteException e){
                // show error
                System.out.println("error:" + e.getMessage());
                Toast.makeText(this, R.string.database_error_message, Toast.LENGTH_LONG).show();
                return;

            }


            String[] from = {"id","name_" + lang };
            // An empty selection returns every category.
            Cursor c = db.query("category", from, "", null, null, null, null);
            // The do-while reads the first row without checking, so the category table is expected
            // to hold at least one row.
            c.moveToFirst();
            do{

                // The Category
                int catId = c.getInt(0);
                String catName = c.getString(1);

                System.out.println("catName:" + catName);


                // Sub Category
                ArrayList<String> subCatNames = new ArrayList<String>();
                ArrayList<Integer> iDs = new ArrayList<Integer>();
                // The id list starts with 0 for the section header, one entry ahead of the names,
                // so a category with subcategories 7 and 9 gets ids 0, 7, 9 and two names.
                iDs.add(0);             // unamed header..


                String sWhere = String.format("idc = %d", catId);
                System.out.println("sWhere:" + sWhere);

                // Only subcategories whose idc equals this category's id are read.
                Cursor s = db.query("subcategory", new String[] {"id", "idc", "name_" + lang }, sWhere, null, null, null, null);
                if(s.moveToFirst())
                {
                    do
                    {
                        Integer id = s.getInt(0);
                        String menuName = s.getString(2);

                        System.out.println("subCatName:" + menuName);

                        subCatNames.add(menuName);
                        iDs.add(id);

                    }while(s.moveToNext());
                }
                s.close();

                adapter.addSection( catName, new ArrayAdapter(this, R.layout.list_item, subCatNames), iDs);

            } while(c.moveToNext());
            c.close();


            listview.setAdapter(adapter);

            listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    SectionedAdapter actualAdapter = (SectionedAdapter)parent.getAdapter();

                    // The id comes from the adapter, which holds the iDs list given for each
                    // section.
                    long lSelectedId = actualAdapter.getItemId(position);

                    System.out.println("select:" + position + ", " + actualAdapter.getItemId(position));

                    Bundle bundle = new Bundle();
                    bundle.putLong("SelectedId", lSelectedId);
                    bundle.putString("SearchQuery", "");

                    // Load section list
                    Intent intent = new Intent(MenuSectionActivity.this, SectionListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });


            // The click handler only reads ids from the adapter, so the handle can be closed once
            // the list is built.
            db.close();

        }


    }


    private Boolean copyAssets() {

        Boolean bret = false;

        String sDir = Environment.getExternalStorageDirectory().getPath() +
                ConstantCode.sPath;

        System.out.println("Path :" + sDir);

        File dir = new File(sDir);
        // Missing folders are created; if they already exist nothing changes.
        dir.mkdirs();

        String sDbFile = sDir + ConstantCode.sDBFileName;

        System.out.println("Test :" + sDbFile);

        File f = new File(sDbFile);
        // An existing file is kept as it is, so the asset is copied only when the file is absent.
        if( f.exists() )
        {
            // the db is already there
            bret = true;
        }
        else
        {

            InputStream in = null;
            OutputStream out = null;
            try {
                try {

                    //copy the db from assets to the storage folder
                    AssetManager assetManager = getBaseContext().getAssets();

                    in = assetManager.open(ConstantCode.sDBFileName);
                } catch (FileNotFoundException noFile) {
                    System.out.println("Erreur :" + noFile.getMessage());
                    // Without the asset there is nothing to copy, so the database cannot be used.
                    return false;
                }

                out = new FileOutputStream(sDbFile);
                copyFile(in, out);
                // Streams are nulled after closing so the error path does not close them a second
                // time.
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + e.getMessage());
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                } catch (IOException closeError) {
                    // the copy has failed already
                }
                // drop the partial copy, so that the next start copies again
                f.delete();
                // False stops onCreate from opening the database.
                return false;
            }
            bret = true;
        }
        return bret;
    }



    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, writing only the bytes read so a short
        // last chunk is not padded.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Shows the up arrow, whose press is handled as android.R.id.home below.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }


    ////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
            {
                // Load main activity, then fall through to the default handling
                Intent intent = new Intent(this, MenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            default: {
                bret = super.onOptionsItemSelected(item);
            }
            break;

            // A case placed after default still matches its own id; about opens its screen and
            // returns true directly.
            case R.id.about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            }
            return true;
        }
        return bret;
    }
}
