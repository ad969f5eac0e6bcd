/*
 * Tests two widgets. ColumnGridLayoutManager raises a grid's span count on large landscape screens
 * only, and keeps the same count when its list is attached again. CustomCheckboxPreference keeps
 * its title on several lines, also after the row is bound again. Layout happens only when the main
 * looper is idled after content is set, so each test idles it before reading results.
 */
package com.daldetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private RecyclerView list;

    /**
     * Sets the device qualifiers before building the activity so they apply to it. It lays out a
     * RecyclerView whose ColumnGridLayoutManager asks for 3 spans and returns the span count after
     * layout, keeping the list for the reattach test.
     */
    private int spanCountAfterLayout(final String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        final GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void largeLandscapeScreenGetsMoreColumnsAgainOnReattach() {
        // A large landscape screen must get more than the 3 columns asked for.
        final int spans = spanCountAfterLayout("w1280dp-h800dp-xlarge-land");
        assertTrue(spans > 3);

        final Activity activity = (Activity) list.getContext();
        // Detaching the list and attaching it again runs layout anew; the span count must again
        // equal the one from the first layout.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spans, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void portraitAndPhoneScreensKeepDefaultColumns() {
        // Large portrait and a normal-size landscape screen both stay at 3.
        assertEquals(3, spanCountAfterLayout("w800dp-h1280dp-xlarge-port"));
        assertEquals(3, spanCountAfterLayout("w891dp-h411dp-normal-land"));
    }

    /**
     * Smallest preference fragment holding one CustomCheckboxPreference with a title too long for
     * one line.
     */
    public static class Settings extends PreferenceFragmentCompat {
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            preference.setKey("long");
            preference.setTitle("A checkbox whose title is much too long to fit on one line of a phone's settings screen");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }

        /**
         * Title view of the first row in the preference list; it exists only once the list has
         * been laid out.
         */
        TextView title() {
            return getListView().getChildAt(0).findViewById(android.R.id.title);
        }
    }

    @Test
    public void checkboxTitleRunsOverSeveralLines() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final Settings settings = new Settings();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.title().isSingleLine());

        // Changing the title binds the row again; the title must still wrap and show the new text.
        settings.preference.setTitle("Another title, just as long as the first one, and bound again to the same row");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.title().isSingleLine());
        assertEquals(settings.preference.getTitle(), settings.title().getText());
    }
}
