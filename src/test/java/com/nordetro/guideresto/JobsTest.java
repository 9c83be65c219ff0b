/*
 * Drives every screen of the app through Robolectric as a user would, starting from MenuActivity,
 * and checks what each screen shows, the shared meal selection and the copied database. Before
 * each test the static selection is emptied and the first-start delay is switched off, then a
 * fresh menu is built. Helpers chain the navigation: openSalads goes through openGuide, chooseMeal
 * through openSalads, and next() builds each screen from the intent the previous one started, so
 * extras arrive as they would on a device. Positions and texts depend on the bundled database and
 * strings.
 */
package com.nordetro.guideresto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

// Each job of the app, driven from MenuActivity as a user reaches it.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    MenuActivity menu;

    @Before
    public void startApp() {
        // mealsSelection is static and outlives a single test, so it is emptied to start every
        // test with no dishes.
        ConstantCode.mealsSelection.clear();
        // Set to false so the menu shows its list at once; the first-start test sets it to true
        // itself before building the menu.
        ConstantCode.isFirstStart = false;
        menu = Robolectric.setupActivity(MenuActivity.class);
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the next recorded intent off the queue, so each started
        // screen can be checked only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from that same intent so that extras such as SelectedId reach it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView1);
    }

    static void click(ListView lv, int position) {
        // The id comes from the adapter, so a SectionedAdapter's database id reaches the listener:
        // clicking Fish at position 5 sends SelectedId 4.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(ListView lv, int position, int id) {
        View row = lv.getAdapter().getView(position, null, lv);
        // id 0 means the row itself is the TextView, as for header rows and single-line menu
        // items.
        return text(id == 0 ? row : row.findViewById(id));
    }

    // taps the delete button of a row, as its android:onClick does
    static void delete(ListView lv, int position) {
        // Measuring and laying out makes the list create child views; the 4000-pixel height fits
        // every row, so child index equals adapter position while nothing is scrolled.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 4000);
        ((ViewGroup) lv.getChildAt(position)).getChildAt(1).performClick();
    }

    MenuSectionActivity openGuide() {
        // Menu position 0 is the guide, 1 the current meal, 2 the archive and 3 the tips.
        click(list(menu), 0);
        return next(menu, MenuSectionActivity.class);
    }

    SectionListActivity openSalads() {
        MenuSectionActivity guide = openGuide();
        // Position 1 in the guide is the Salads subcategory, just after the Starters header.
        click(list(guide), 1);
        return next(guide, SectionListActivity.class);
    }

    // green salad twice, Caesar salad once
    void chooseMeal() {
        ListView dishes = list(openSalads());
        click(dishes, 0);
        click(dishes, 0);
        click(dishes, 1);
    }

    MealActivity openMeal() {
        click(list(menu), 1);
        return next(menu, MealActivity.class);
    }

    int count(String sql) {
        // Opens the database file that the guide copies to external storage, read-write, only to
        // run count queries.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().getPath() + "/com.nordetro/data.sql", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery(sql, null);
        // A count query always returns exactly one row, so moving to the first row cannot fail.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void firstStartShowsProgressThenMenuAfterThreeSeconds() {
        ConstantCode.isFirstStart = true;
        MenuActivity a = Robolectric.setupActivity(MenuActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar1).getVisibility());
        assertNull(list(a).getAdapter());

        // Making the window visible and then idling the looper 4 seconds passes the menu's delay,
        // after which the progress bar goes and the list appears.
        a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
        // The list holds four entries, from "Browse the guide" at position 0 to "Tips" at position
        // 3.
        assertEquals(4, list(a).getAdapter().getCount());
        assertEquals("Browse the guide", list(a).getAdapter().getItem(0));
        assertEquals("Tips", list(a).getAdapter().getItem(3));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.archive));
        assertEquals(ArchivedListActivity.class.getName(), started(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        assertEquals(AboutActivity.class.getName(), started(a));
    }

    @Test
    public void guideCopiesDatabaseAndListsCategoriesOverSubcategories() {
        MenuSectionActivity guide = openGuide();
        // Opening the guide is what copies the database out to external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "com.nordetro/data.sql").exists());

        ListView lv = list(guide);
        assertEquals("Starters", text(lv, 0, 0));
        assertEquals("Salads", text(lv, 1, 0));
        assertEquals("Soups", text(lv, 2, 0));
        assertEquals("Main dishes", text(lv, 3, 0));
        // "Main dishes" at position 3 is a disabled header and position 4 its first row; Starters
        // at 0 heads Salads and Soups.
        assertFalse(lv.getAdapter().isEnabled(3));
        assertTrue(lv.getAdapter().isEnabled(4));

        click(lv, 5); // Fish
        Intent intent = shadowOf(guide).getNextStartedActivity();
        assertEquals(SectionListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4L, intent.getLongExtra("SelectedId", -1));
    }

    @Test
    public void searchOpensDishListOnlyForNonEmptyText() {
        MenuSectionActivity guide = openGuide();
        SearchView search = (SearchView) guide.findViewById(R.id.searchView1);

        // Submitting an empty query starts no screen.
        search.setQuery("", true);
        assertNull(shadowOf(guide).getNextStartedActivity());

        search.setQuery("salad", true);
        SectionListActivity found = next(guide, SectionListActivity.class);
        // The search sends SelectedId 0, which SectionListActivity reads as a name search.
        assertEquals(0L, found.getIntent().getLongExtra("SelectedId", -1));
        ListView lv = list(found);
        assertEquals(4, lv.getAdapter().getCount()); // three salads and the fruit salad
        assertEquals("Green salad", text(lv, 0, R.id.list_complex_title));
    }

    @Test
    public void dishListShowsValuesAndTapsFillTheMeal() {
        ListView lv = list(openSalads());
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Caesar salad", text(lv, 1, R.id.list_complex_title));
        assertEquals("Glu 12 g, Lip 22 g, 330 kcal", text(lv, 1, R.id.list_complex_caption));

        click(lv, 0);
        click(lv, 0);
        click(lv, 1);
        assertEquals(2, ConstantCode.mealsSelection.size());
        // The first entry is green salad with Qty 2, and Caesar salad, tapped once, has item id 2.
        assertEquals(2, ConstantCode.mealsSelection.get(0).Qty);
        assertEquals(1, ConstantCode.mealsSelection.get(1).Qty);
        assertEquals(2L, ConstantCode.mealsSelection.get(1).GetitemId());
    }

    @Test
    public void currentMealShowsTotalsAndDeleteTakesOneUnitOff() {
        // With no dishes chosen the meal screen is not opened; a toast asks the user to choose
        // dishes instead.
        click(list(menu), 1);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("Your current meal is empty: choose dishes in the guide first.", ShadowToast.getTextOfLatestToast());

        chooseMeal();
        MealActivity meal = openMeal();
        ListView lv = list(meal);
        // Green salad is 3/8/90 per unit, so 2 units give 6/16/180; adding Caesar salad's
        // 12/22/330 gives 18/38/510.
        assertEquals("Total: Glu 18 g, Lip 38 g, 510 kcal", text(lv, 0, 0));
        assertEquals("Green salad (2x)", text(lv, 1, R.id.list_complex_title));
        assertTrue(text(lv, 1, R.id.list_complex_caption).startsWith("Glu 6 g, Lip 16 g, 180 kcal at "));
        assertEquals("Caesar salad", text(lv, 2, R.id.list_complex_title));

        // Deleting green salad takes Qty 2 down to 1, and deleting Caesar salad at Qty 1 drops its
        // entry, leaving 3/8/90.
        delete(lv, 1);
        assertEquals(1, ConstantCode.mealsSelection.get(0).Qty);
        delete(lv, 2);
        assertEquals(1, ConstantCode.mealsSelection.size());
        assertEquals("Total: Glu 3 g, Lip 8 g, 90 kcal", text(list(meal), 0, 0));
    }

    @Test
    public void saveWritesMealAndItemsThenReturnsToMenu() {
        chooseMeal();
        MealActivity meal = openMeal();
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.save));

        assertTrue(ConstantCode.mealsSelection.isEmpty());
        assertEquals("Your meal has been saved in the archive.", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class.getName(), started(meal));
        assertEquals(1, count("SELECT count(*) FROM meals WHERE glu = 18 AND lip = 38 AND kcal = 510"));
        assertEquals(2, count("SELECT count(*) FROM mealitems WHERE mid = (SELECT id FROM meals)"));
        // The green salad row keeps qty 2 with kcal 90, the value for a single unit.
        assertEquals(1, count("SELECT count(*) FROM mealitems WHERE itemid = 1 AND qty = 2 AND kcal = 90"));
    }

    @Test
    public void clearEmptiesTheMeal() {
        chooseMeal();
        MealActivity meal = openMeal();
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
        assertTrue(ConstantCode.mealsSelection.isEmpty());
        assertTrue(meal.isFinishing());
    }

    ArchivedListActivity saveTwoMealsAndOpenArchive() {
        for (int i = 0; i < 2; i++) {
            chooseMeal();
            openMeal().onOptionsItemSelected(new RoboMenuItem(R.id.save));
        }
        click(list(menu), 2);
        return next(menu, ArchivedListActivity.class);
    }

    @Test
    public void archiveListsSavedMealsAndDeleteRemovesOne() {
        // The guide is opened first so the database file exists by the time the archive entry is
        // tapped.
        openGuide();
        click(list(menu), 2);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("No meal has been saved yet.", ShadowToast.getTextOfLatestToast());

        ArchivedListActivity archive = saveTwoMealsAndOpenArchive();
        ListView lv = list(archive);
        // The list holds one header and the two saved meals.
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Saved meals", text(lv, 0, 0));
        assertEquals("Glu 18 g, Lip 38 g, 510 kcal", text(lv, 2, R.id.list_complex_title));

        delete(lv, 1);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(1, count("SELECT count(*) FROM meals"));
        // Deleting a meal also leaves no mealitems rows pointing at a missing meal.
        assertEquals(0, count("SELECT count(*) FROM mealitems WHERE mid NOT IN (SELECT id FROM meals)"));
    }

    @Test
    public void archivedMealShowsItsDishesAndTotal() {
        ArchivedListActivity archive = saveTwoMealsAndOpenArchive();
        click(list(archive), 2);
        ArchivedMealActivity detail = next(archive, ArchivedMealActivity.class);
        ListView items = list(detail);
        // The header row of an archived meal is its date, in year-month-day form.
        assertTrue(text(items, 0, 0).matches("\\d{4}-\\d\\d-\\d\\d"));
        // Archived dishes show the quantity in parentheses, without the x used on the current
        // meal.
        assertEquals("Green salad (2)", text(items, 1, R.id.list_complex_title));
        assertEquals("Glu 6 g, Lip 16 g, 180 kcal", text(items, 1, R.id.list_complex_caption));
        assertEquals("Caesar salad (1)", text(items, 2, R.id.list_complex_title));
        assertEquals("Total: Glu 18 g, Lip 38 g, 510 kcal", text(items, 3, 0));
    }

    @Test
    public void sendStartsChooserListingEveryMeal() {
        ArchivedListActivity archive = saveTwoMealsAndOpenArchive();
        // Resetting the close guard makes the check below cover only what the send action opens.
        ShadowCloseGuard.reset();
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        assertTrue(ShadowCloseGuard.getErrors().isEmpty()); // every cursor that it opened is closed
        Intent chooser = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My archived meals", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts matches:
        // one per saved meal, two in all.
        assertEquals(2, body.split("Total: Glu 18 g, Lip 38 g, 510 kcal", -1).length - 1);
        assertEquals(2, body.split("Caesar salad \\(1\\)", -1).length - 1);
    }

    @Test
    public void lexiqueListsEveryGlossaryRow() {
        chooseMeal();
        MealActivity meal = openMeal();
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.lexique));
        ListView lv = list(next(meal, LexiqueActivity.class));
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Glu = carbohydrates (sugars and starches), in grams", lv.getAdapter().getItem(0));
    }

    @Test
    public void tipsShowsTheTipsText() {
        click(list(menu), 3);
        TipsActivity tips = next(menu, TipsActivity.class);
        // The content view's first child is the layout root, and the root's first child is the
        // text checked.
        View page = ((ViewGroup) tips.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text(((ViewGroup) page).getChildAt(0)).startsWith("Tips for eating out"));
    }

    @Test
    public void aboutShowsWhatTheAppDoes() {
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        AboutActivity about = next(menu, AboutActivity.class);
        View page = ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text(((ViewGroup) page).getChildAt(0)).startsWith("Guide Resto"));
    }

    static void up(Activity screen) {
        // android.R.id.home is the item the action bar sends for the up arrow.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void upLeavesEachScreen() {
        MenuSectionActivity guide = openGuide();
        up(guide);
        // The guide, archive list and archived meal go up by starting their parent screen, while
        // the dish list, meal and plain pages just finish.
        assertEquals(MenuActivity.class.getName(), started(guide));
        SectionListActivity dishes = openSalads();
        up(dishes);
        assertTrue(dishes.isFinishing());

        chooseMeal();
        MealActivity meal = openMeal();
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.archive));
        assertEquals(ArchivedListActivity.class.getName(), started(meal));
        up(meal);
        assertTrue(meal.isFinishing());

        // The finishing meal screen can still save because the selection is static and chooseMeal
        // filled it.
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        click(list(menu), 2);
        ArchivedListActivity archive = next(menu, ArchivedListActivity.class);
        click(list(archive), 1);
        ArchivedMealActivity detail = next(archive, ArchivedMealActivity.class);
        up(detail);
        assertEquals(ArchivedListActivity.class.getName(), started(detail));
        up(archive);
        assertEquals(MenuActivity.class.getName(), started(archive));

        // The plain pages are built directly, without intents, since only their up behaviour is
        // checked.
        for (Class<? extends Activity> plain : new Class[] { LexiqueActivity.class, TipsActivity.class, AboutActivity.class }) {
            Activity screen = Robolectric.setupActivity(plain);
            up(screen);
            assertTrue(screen.isFinishing());
        }
    }
}
