/*
 * Checks that the three older sign-picking screens fill a reused grid cell with the sign of its
 * new position. Each activity is built through Robolectric from an intent with the extras shown.
 * Its grid, name array and image array then go to one shared helper, which asks the grid's adapter
 * for cells directly instead of scrolling.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A cell the grid hands back for another position shows that position's sign. */
    private void assertRecycledCellShowsItsSign(GridView grid, String[] names, Integer[] images) {
        ListAdapter adapter = grid.getAdapter();
        // Position 0's cell is built fresh and then passed back as the convertView for position 5,
        // as a scrolling grid would. An adapter that reused it without rebinding would still show
        // the first sign.
        View cell = adapter.getView(5, adapter.getView(0, null, grid), grid);
        assertEquals(names[5], ((TextView) cell.findViewById(R.id.icon_text)).getText().toString());
        // The image is matched by the resource id Robolectric records for the drawable, so
        // images[5] must be the sixth sign's drawable resource id.
        assertEquals((int) images[5], shadowOf(((ImageView) cell.findViewById(R.id.icon_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recycledGridCellsShowTheSignOfTheirPosition() {
        Intent widget = new Intent(app, ChooseSign.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        ChooseSign chooseSign = Robolectric.buildActivity(ChooseSign.class, widget).setup().get();
        assertRecycledCellShowsItsSign((GridView) chooseSign.findViewById(R.id.GridView02), chooseSign.zodiacName, chooseSign.imageID);

        ChooseSign2 chooseSign2 = Robolectric.buildActivity(ChooseSign2.class, widget.setClass(app, ChooseSign2.class)).setup().get();
        assertRecycledCellShowsItsSign((GridView) chooseSign2.findViewById(R.id.GridView02), chooseSign2.zodiacName, chooseSign2.imageID);

        // Both sign extras are -1, and the screen must still build the grid the helper reads.
        Intent noPair = new Intent(app, SignCompatibility.class).putExtra("signID1", -1).putExtra("signID2", -1);
        SignCompatibility compatibility = Robolectric.buildActivity(SignCompatibility.class, noPair).setup().get();
        assertRecycledCellShowsItsSign((GridView) compatibility.findViewById(R.id.GridView02), compatibility.zodiacName, compatibility.imageID);
    }
}
