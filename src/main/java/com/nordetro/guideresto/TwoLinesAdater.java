/*
 * Flattens several section adapters into one list in which each section takes getCount()+1
 * positions, a header first and then its rows. locate turns a flat position into {section, row},
 * and the counting, item, view-type, enabled and view methods all go through it. headers and
 * sections are parallel lists that addSection and clearAll keep the same length. Rows are drawn by
 * their own adapters and headers are inflated from list_header. Section counts are read on every
 * call, so a changed section adapter shows up once the list refreshes.
 */
package com.nordetro.guideresto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// A list made of sections: each one a header row (not tappable) followed by the rows of its adapter.
public class TwoLinesAdater extends BaseAdapter {

    Context context = null;
    ArrayList<String> headers = new ArrayList<String>();
    ArrayList<Adapter> sections = new ArrayList<Adapter>();

    public TwoLinesAdater(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter rows) {
        headers.add(header);
        sections.add(rows);
    }

    public void clearAll() {
        headers.clear();
        sections.clear();
    }

    // {section, row} of a flat position; row -1 is the section's header
    protected int[] locate(int position) {
        for (int i = 0; i < sections.size(); i++) {
            // The +1 is the header slot: with sections of 2 and 3 rows, position 2 gives {0, 1},
            // position 3 gives {1, -1} and position 5 gives {1, 1}.
            int size = sections.get(i).getCount() + 1;
            if (position < size)
                return new int[] { i, position - 1 };
            position -= size;
        }
        // A position past the last section, or any position when there are no sections, throws.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter rows : sections)
            count += rows.getCount() + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? headers.get(at[0]) : sections.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is kept for headers, and each section's types are shifted by the sum of the
        // earlier sections' counts so no two sections share a type number.
        int count = 1;
        for (Adapter rows : sections)
            count += rows.getViewTypeCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        if (at[1] < 0)
            return 0;
        int type = 1;
        for (int i = 0; i < at[0]; i++)
            type += sections.get(i).getViewTypeCount();
        // Example: a first section with 1 type and a second with 2 types map the second's type 1
        // to 1 + 1 + 1 = 3.
        return type + sections.get(at[0]).getItemViewType(at[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers are disabled, so not every item is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] >= 0)
            return sections.get(at[0]).getView(at[1], convertView, parent);

        // Casting convertView is sound because only headers have type 0, so the list only hands a
        // recycled header back here.
        TextView header = (TextView) convertView;
        if (header == null)
            header = (TextView) LayoutInflater.from(context).inflate(R.layout.list_header, parent, false);
        header.setText(headers.get(at[0]));
        return header;
    }
}
