/*
 * Holds app-wide statics: the database folder and file under external storage, a shared meal
 * selection, the language code that picks localised columns, and a first-start flag.
 */
package com.nordetro.guideresto;

import java.util.ArrayList;
import java.util.Locale;

public class ConstantCode {
	   public static String sPath = "/com.nordetro/";
	   public static String sDBFileName = "data.sql";
	   public static ArrayList<MealItemObject> mealsSelection = new ArrayList<MealItemObject>();
	   static String lang = Locale.getDefault().getLanguage();
	   static Boolean isFirstStart = true;
}
