package com.calvetra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.content.ChannelsAdapter;
import com.calvetra.dialogs.ChannelDialogFragment;
import com.calvetra.dialogs.LoginDialogFragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TvOnlineTest extends AppHarness {

    /** The grid cell (channel.xml's root) that shows this channel name. */
    private View channelCell(String name) throws Exception {
        List<View> found = new ArrayList<>();
        waitUntil("cell " + name, () -> {
            found.clear();
            collect(activity.findViewById(R.id.channels_grid), name, found);
            return !found.isEmpty();
        });
        return (View) found.get(0).getParent();
    }

    private static void collect(View view, String name, List<View> found) {
        if (view.getId() == R.id.channel_name && name.contentEquals(((TextView) view).getText())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    /** The grid's sections once the channel list has finished loading. */
    private List<String> sections() throws Exception {
        waitUntil("channel list loaded", () -> field(content(), "mParser") == null
                && ((ChannelsAdapter) field(content(), "mAdapter")).getCount() > 0);
        return channelSections();
    }

    private void favorites(String ids) {
        activity.getSharedPreferences("favorite_channels_tv", 0).edit().putString("favorite_channels", ids).commit();
    }

    /** Signs in through the menu's login dialog. */
    private void login(String name, String password) throws Exception {
        activity.findViewById(R.id.user_login).performClick();
        idle();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LoginDialogFragment.class.getName());
        Dialog dialog = login.getDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(name);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("logged in", () -> activity.isLogged());
        sections();
    }

    @Test
    public void channelGrid() throws Exception {
        launch();
        assertEquals(Arrays.asList("Channels: Sport One, News 24, Kids Club, Discovery World",
                "Paid: Cinema HD, Music Box"), sections());
        View cell = channelCell("News 24");
        ImageView logo = cell.findViewById(R.id.channel_logo);
        ImageView flag = cell.findViewById(R.id.channel_flag);
        waitUntil("logo and flag", () -> logo.getDrawable() != null && flag.getDrawable() != null);
        assertEquals(View.VISIBLE, flag.getVisibility());

        channelCell("Cinema HD").performClick();
        assertEquals(activity.getString(R.string.error_1), ShadowToast.getTextOfLatestToast());

        // The menu's refresh and a pull both load the list again, here with a stored favorite.
        favorites("2");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("Favorites: News 24", "Channels: Sport One, Kids Club, Discovery World",
                "Paid: Cinema HD, Music Box"), sections());
        favorites("");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_widget);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        assertEquals(2, sections().size());

        login("viewer", "viewer123");
        channelCell("Cinema HD").performClick();
        assertEquals(activity.getString(R.string.error_2), ShadowToast.getTextOfLatestToast());
    }

    /** Taps a free channel and waits until its dialog shows the guide. */
    private ChannelDialogFragment openChannel(String name) throws Exception {
        channelCell(name).performClick();
        idle();
        ChannelDialogFragment dialog = (ChannelDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ChannelDialogFragment.class.getName());
        ListView guide = (ListView) dialog.getDialog().findViewById(R.id.channel_list);
        waitUntil("guide", () -> guide.getAdapter() != null);
        return dialog;
    }

    /** The labels of the dialog's visible quality buttons. */
    private static List<String> qualities(Dialog dialog) {
        List<String> labels = new ArrayList<>();
        ViewGroup bar = (ViewGroup) dialog.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
                labels.add(((TextView) ((ViewGroup) button).getChildAt(0)).getText().toString());
            }
        }
        return labels;
    }

    /** A guide row as "start name alarm". */
    private static String guideRow(ListView guide, int position) {
        View row = guide.getAdapter().getView(position, null, guide);
        TextView alarm = (TextView) row.findViewById(R.id.tv_program_alarm);
        return ((TextView) row.findViewById(R.id.tv_program_start)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_program_name)).getText()
                + (alarm.getVisibility() == View.VISIBLE ? " " + alarm.getText() : "");
    }

    private static long today(int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void channelDialog() throws Exception {
        launch();
        sections();
        activity.getSharedPreferences("alarm", 0).edit().putLong("3002", today(1, 20)).commit();

        Dialog dialog = openChannel("Kids Club").getDialog();
        assertEquals("Kids Club", ((TextView) ((MaterialDialog) dialog).getCustomView().findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Medium", "SD"), qualities(dialog));
        ListView guide = (ListView) dialog.findViewById(R.id.channel_list);
        assertEquals("00:00 Cartoons", guideRow(guide, 0));
        assertEquals("01:00 Fairy tales", guideRow(guide, 1));
        assertEquals("01:30 Kids quiz 01:20", guideRow(guide, 2));
    }
}
