/*
 * Gives each header and row of the sectioned list an id from a per-section list instead of its
 * flat position, so click listeners receive database ids.
 */
package com.nordetro.guideresto;

import android.content.Context;
import android.widget.Adapter;

import java.util.ArrayList;

// Sections whose header and rows each carry an id: ids.get(0) is the header's, ids.get(i) the i-th row's.
public class SectionedAdapter extends TwoLinesAdater {

    ArrayList<ArrayList<Integer>> sectionIds = new ArrayList<ArrayList<Integer>>();

    public SectionedAdapter(Context context) {
        super(context);
    }

    public void addSection(String caption, Adapter rows, ArrayList<Integer> ids) {
        addSection(caption, rows);
        sectionIds.add(ids);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        // The row index is shifted by one past the header's slot: position 0 gives {0, -1} and
        // reads ids.get(0), and the first row reads ids.get(1).
        return sectionIds.get(at[0]).get(at[1] + 1);
    }
}
