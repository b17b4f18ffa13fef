package com.calvetra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.time.Duration;

import org.robolectric.shadows.ShadowAlertDialog;

/** Taps through the menu pane and the settings screens for the radio and shell tests. */
public abstract class ScreenHarness extends AppHarness {

    /** Taps an entry of one of the menu pane's lists, as a user does. */
    protected void openMenuEntry(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Lets the fragment transactions and the pane's slide run to their end, drawing frames as the host does. */
    protected void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    protected Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** Opens Settings from the menu, then the entry with this key (null: none). */
    protected void openSettings(String entry) {
        openMenuEntry(R.id.list2, 0);
        if (entry != null) {
            tapPreference(entry);
        }
    }

    /** Taps the preference with this key in the shown settings list. */
    protected void tapPreference(String key) {
        ListView list = ((PreferenceFragment) content()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Opens a list preference and picks the entry at this index in its dialog. */
    protected void choose(String key, int index) {
        tapPreference(key);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        settle();
    }

    protected String summary(String key) {
        return String.valueOf(((PreferenceFragment) content()).findPreference(key).getSummary());
    }
}
