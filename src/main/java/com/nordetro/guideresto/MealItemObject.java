/*
 * Holds one chosen menu item with per-unit glu, lip and kcal values and a quantity; the getters
 * return unit value times quantity, so Glu 15 with Qty 2 gives 30, and getTime shows the creation
 * time as HH:MM.
 */
package com.nordetro.guideresto;

import android.text.format.Time;

public class MealItemObject {

    int Qty = 0;
    int Glu = 0;
    int Lip = 0;
    int Kcal = 0;
    long ItemId = 0;
    Time time = null;

    public MealItemObject( int glu, int lip, int kcal, long itemId )
    {
        InitItem(glu, lip, kcal, itemId);
    }


    public void InitItem(int glu, int lip, int kcal, long itemId )
    {
        // Every item starts at one unit, stamped with the current time.
        Qty = 1;
        Glu = glu;
        Lip = lip;
        Kcal = kcal;
        ItemId = itemId;

        time = new Time();
        time.setToNow();
    }

    public long GetitemId()
    {
        return ItemId;
    }


    public void AddOneItem()
    {
        Qty++;
    }

    public int DeleteOneItem()
    {
        Qty--;
        return Qty;
    }

    public int getGlu()
    {
        return Qty*Glu;
    }

    public int getLip()
    {
        return Qty*Lip;
    }

    public int getKcal()
    {
        return Qty*Kcal;
    }

    public String getTime()
    {
        return time.format("%H:%M");
    }

}
