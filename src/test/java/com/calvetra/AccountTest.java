/*
 * Robolectric tests that drive the account features of the main activity as a user would, against
 * the test server: login and its links, auto login, logout, buying a voucher, registration and the
 * payments article. Further tests check the rules directly: which login replies give a user, when
 * auto login runs, md5, which login changes reach the content, and when the registration button is
 * enabled. The helpers find shown dialog fragments by their class name tag, press their positive
 * button, type into fields and write the stored login. The server's users, the preferences and the
 * cookie store carry state between steps, so order within a test matters.
 */
package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.api.Calvetra;
import com.calvetra.api.User;
import com.calvetra.content.ChannelsAdapter;
import com.calvetra.dialogs.CalvetraDialogFragment;
import com.calvetra.dialogs.EmailDialogFragment;
import com.calvetra.dialogs.LoginDialogFragment;
import com.calvetra.dialogs.PaymentsDialogFragment;
import com.calvetra.dialogs.RegistrationDialogFragment;
import com.calvetra.dialogs.UserAgreementDialogFragment;
import com.calvetra.dialogs.VoucherDialogFragment;
import com.calvetra.dialogs.VouchersDialogFragment;
import com.calvetra.stubserver.Balances;
import com.calvetra.utils.OnLoginChangeListener;
import com.calvetra.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs as a user runs them from the menu pane. */
public class AccountTest extends AppHarness {

    @Test
    public void loginDialogSignsInStoresLoginAndReloadsChannels() throws Exception {
        launch();
        channelSections();

        // The links: recovery opens a chooser on the site, registration opens its dialog.
        click(R.id.user_login);
        // dialog() waits until the fragment is showing before the click is made.
        click(dialog(LoginDialogFragment.class), R.id.recover_account);
        // Recovery starts a chooser whose wrapped intent carries the site's recovery page as its
        // data.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://content.example/users/remind",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        click(R.id.user_login);
        click(dialog(LoginDialogFragment.class), R.id.log_up);
        // Dismissed and idled, so that fragment's removal completes before the next login dialog
        // opens.
        dialog(RegistrationDialogFragment.class).dismiss();
        idle();

        click(R.id.user_login);
        CalvetraDialogFragment login = dialog(LoginDialogFragment.class);
        View sign = button(login);
        // The sign-in button turns on only once both login and password are non-empty, as the
        // three checks show.
        assertFalse(sign.isEnabled());
        type(login, R.id.login, "viewer");
        assertFalse(sign.isEnabled());
        type(login, R.id.password, "wrong");
        assertTrue(sign.isEnabled());
        sign.performClick();
        // The request runs in the background, so the test polls until the refusal toast appears.
        waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        // After a refusal the form is left enabled for another try.
        assertTrue(view(login, R.id.password).isEnabled() && sign.isEnabled());

        // Kept so the reload after login can be detected by the first channel being a different
        // object.
        Object channel = firstChannel();
        type(login, R.id.password, "viewer123");
        ((CheckBox) view(login, R.id.login_auto)).setChecked(true);
        sign.performClick();
        waitUntil("login", () -> !login.isShowing());
        assertEquals("viewer", text(R.id.user_name));
        assertEquals("1", text(R.id.user_id));
        // The test server's viewer account has id 1 and a zero balance.
        assertEquals("0", text(R.id.user_balance));
        assertTrue(activity.findViewById(R.id.user_logged).isShown());
        assertFalse(activity.findViewById(R.id.user_not_logged).isShown());
        SharedPreferences storage = activity.getSharedPreferences("storage", 0);
        assertEquals("viewer", storage.getString("username", null));
        assertEquals(Utils.md5("viewer123"), storage.getString("password_hash", null));
        // The check compares identity: a reload builds new channel objects, so a different first
        // item proves the grid was rebuilt.
        waitUntil("channels reloaded", () -> firstChannel() != null && firstChannel() != channel);
    }

    @Test
    public void resumeLogsInAutomaticallyThenKeepsTheSession() throws Exception {
        // Auto login on, with the name and hash the login dialog would store.
        storeLogin(true, "viewer", Utils.md5("viewer123"));
        launch();
        assertEquals("viewer", text(R.id.user_name));
        assertTrue(activity.isLogged());

        // Without the stored login, the next resume finds the session by its cookie.
        activity.getSharedPreferences("storage", 0).edit().clear().commit();
        // The stored login is gone, so this check can only succeed through the session cookie left
        // by the launch's login.
        resume();
        assertTrue(activity.isLogged());
        assertEquals("viewer", text(R.id.user_name));
        assertTrue(activity.findViewById(R.id.user_logged).isShown());
    }

    @Test
    public void logoutForgetsLoginAndSessionAndBringsAdsBack() throws Exception {
        storeLogin(true, "viewer", Utils.md5("viewer123"));
        launch();
        CalvetraApplication application = (CalvetraApplication) activity.getApplication();
        // Ads are turned off by hand so the test can see logout turn them back on.
        application.setShowAds(false);

        click(R.id.user_button);
        click(R.id.logout);
        assertFalse(activity.isLogged());
        assertTrue(application.isShowAds());
        assertTrue(activity.findViewById(R.id.user_not_logged).isShown());
        assertFalse(activity.findViewById(R.id.user_logged).isShown());
        // Logout empties the whole "storage" file and the HTTP client's cookies, leaving nothing
        // for the next check.
        assertTrue(activity.getSharedPreferences("storage", 0).getAll().isEmpty());
        assertTrue(Calvetra.getHttpClient().getDelegate().getCookieStore().getCookies().isEmpty());

        // Nothing is left to log in with: the next check finds neither a session nor a login.
        resume();
        assertFalse(activity.isLogged());
    }

    @Test
    public void voucherBoughtWithABalanceTurnsAdsOffAndFreesPaidChannels() throws Exception {
        // A fresh user per run, so its balance and vouchers start empty.
        String name = newUser();
        storeLogin(true, name, Utils.md5("secret1"));
        launch();
        click(R.id.user_button);
        click(R.id.vouchers);
        CalvetraDialogFragment vouchers = dialog(VouchersDialogFragment.class);
        waitUntil("no vouchers", () -> view(vouchers, android.R.id.empty).isShown());

        button(vouchers).performClick();
        CalvetraDialogFragment buy = dialog(VoucherDialogFragment.class);
        ListView list = (ListView) view(buy, android.R.id.list);
        // The server offers three vouchers; a row shows name, days and price together.
        waitUntil("vouchers to buy", () -> list.getAdapter().getCount() == 3);
        assertEquals("Week (7 days)\nPrice: 2.50", row(list, 0, android.R.id.text1));
        // The buy button stays off until a row is chosen.
        assertFalse(button(buy).isEnabled());
        list.performItemClick(null, 0, 0);
        assertTrue(button(buy).isEnabled());

        // Refused: a new user has no balance.
        button(buy).performClick();
        // The refusal re-enables the button and shows the server's message as a toast.
        waitUntil("refusal", () -> button(buy).isEnabled());
        assertEquals("Not enough money on the balance", ShadowToast.getTextOfLatestToast());

        // Gives the user 10; the week costs 2.50, so the balance after the purchase is 7.50.
        Balances.give(server, name, "10");
        button(buy).performClick();
        waitUntil("purchase", () -> !buy.isShowing());
        waitUntil("login checked", () -> "7.50".equals(text(R.id.user_balance)));
        assertFalse(((CalvetraApplication) activity.getApplication()).isShowAds());
        // With the voucher, every channel, paid ones included, lands in a single section.
        waitUntil("paid channels free", () -> channelSections().equals(Collections.singletonList(
                "Channels: Sport One, News 24, Kids Club, Cinema HD, Music Box, Discovery World")));

        click(R.id.vouchers);
        CalvetraDialogFragment mine = dialog(VouchersDialogFragment.class);
        ListView own = (ListView) view(mine, android.R.id.list);
        waitUntil("own voucher", () -> own.getAdapter().getCount() == 1);
        assertEquals("Week", row(own, 0, android.R.id.text1));
        // The bought voucher is listed by name with an expiry line; the date itself is not
        // checked.
        assertTrue(row(own, 0, android.R.id.text2).startsWith("Expires: "));
    }

    @Test
    public void registrationShowsAgreementRefusesMismatchAndServerErrorsThenConfirms() throws Exception {
        launch();
        click(R.id.user_registration);
        CalvetraDialogFragment form = dialog(RegistrationDialogFragment.class);
        click(form, R.id.user_agreement);
        CalvetraDialogFragment agreement = dialog(UserAgreementDialogFragment.class);
        // The agreement text loads in the background, so the test waits for it to be non-empty.
        waitUntil("article 3", () -> ((TextView) view(agreement, android.R.id.text1)).length() > 0);
        assertTrue(((TextView) view(agreement, android.R.id.text1)).getText().toString()
                .startsWith("User agreement"));
        agreement.dismiss();

        // A name from nanoTime modulo 10^9, so repeated runs do not meet a name already taken.
        String name = "r" + System.nanoTime() % 1000000000L;
        type(form, R.id.username, name);
        type(form, R.id.password, "secret1");
        type(form, R.id.confirm_password, "secret2");
        type(form, R.id.email, name + "@mail.example");
        ((CheckBox) view(form, R.id.accept)).setChecked(true);
        button(form).performClick();
        // The mismatch is refused in the app before any request, so the toast is there at once
        // with no wait.
        assertEquals(activity.getString(R.string.error_passwords), ShadowToast.getTextOfLatestToast());

        type(form, R.id.confirm_password, "secret1");
        // "viewer" already exists on the server, so this request goes out and comes back with an
        // error.
        type(form, R.id.username, "viewer");
        button(form).performClick();
        waitUntil("server errors", () -> "Username is already taken".equals(ShadowToast.getTextOfLatestToast()));
        // The form is locked while the request runs; it unlocks after the server's errors arrive.
        waitUntil("form unlocked", () -> button(form).isEnabled());

        // The refused mismatch sent nothing, so the name is still free.
        type(form, R.id.username, name);
        button(form).performClick();
        CalvetraDialogFragment email = dialog(EmailDialogFragment.class);
        assertFalse(form.isShowing());
        // Success closes the form and opens a dialog naming the new user and the email the link
        // went to.
        assertEquals("User " + name + " is registered. A confirmation link has been sent to " + name
                + "@mail.example.", ((TextView) view(email, android.R.id.message)).getText().toString());
    }

    @Test
    public void balanceOpensThePaymentsArticle() throws Exception {
        storeLogin(true, "viewer", Utils.md5("viewer123"));
        launch();
        click(R.id.user_button);
        click(R.id.user_balance_view);
        CalvetraDialogFragment payments = dialog(PaymentsDialogFragment.class);
        TextView text = (TextView) view(payments, android.R.id.text1);
        // The article loads in the background; once it has text the empty view is hidden.
        waitUntil("article 96", () -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("Payments\n\nTop up the balance"));
        assertFalse(view(payments, android.R.id.empty).isShown());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void loginReplyGivesAUserOnlyWithOkAndKeepsItDespiteABadId() throws Exception {
        launch();
        // Without an "ok" message no user is built, even when an id and a name are present.
        assertNull(checkedUser("<user><message>Not logged in</message><id>1</id></user>"));
        assertNull(checkedUser("<user><id>1</id><username>viewer</username></user>"));
        User user = checkedUser("<user><message>ok</message><id>x1</id><username>ann</username>"
                + "<balance> 1.50 </balance></user>");
        // A non-numeric id still yields a user, with id 0; the balance comes back trimmed.
        assertEquals(0, user.getId());
        assertEquals("ann", user.getName());
        assertEquals("1.50", user.getBalance());
        // A reply that says nothing about ads leaves them on.
        assertTrue(user.isShowAds());
    }

    @Test
    public void autoLoginNeedsTheSettingAndBothStoredValues() throws Exception {
        String hash = Utils.md5("viewer123");
        // Auto login off: the stored values alone do not log in.
        storeLogin(false, "viewer", hash);
        launch();
        assertFalse(activity.isLogged());

        // A null hash or, below, an empty name each keeps auto login from running.
        storeLogin(true, "viewer", null);
        resume();
        assertFalse(activity.isLogged());

        storeLogin(true, "", hash);
        resume();
        assertFalse(activity.isLogged());
    }

    @Test
    public void md5IsThirtyTwoLowerHexDigitsOrNullForNothing() {
        assertEquals("49e5e739ea41d635246cd9cd21af17c4", Utils.md5("viewer123"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
        // Empty and null input both give null rather than a digest.
        assertNull(Utils.md5(""));
        assertNull(Utils.md5((String) null));
    }

    @Test
    public void contentHearsOfLoginChangesAndForcedChecksOnly() throws Exception {
        launch();
        Listener content = new Listener();
        // Installed as the content fragment so the activity's login notifications reach it.
        activity.switchContent(content);
        idle();
        User user = new User();

        activity.loginSuccessful(user, false);
        activity.loginSuccessful(user, false);
        // The second identical success changes nothing and is not passed on; a forced one always
        // is.
        assertEquals(1, content.heard);
        activity.loginSuccessful(user, true);
        assertEquals(2, content.heard);
        activity.loginFailed(false);
        activity.loginFailed(false);
        // The first failure after a success is a change and counts; the repeat does not, while a
        // forced failure again does.
        assertEquals(3, content.heard);
        activity.loginFailed(true);
        assertEquals(4, content.heard);
    }

    @Test
    public void registrationOkNeedsAllFourFieldsAndTheAgreement() throws Exception {
        launch();
        click(R.id.user_registration);
        CalvetraDialogFragment form = dialog(RegistrationDialogFragment.class);
        CheckBox accept = (CheckBox) view(form, R.id.accept);
        View ok = button(form);
        type(form, R.id.username, "someone");
        type(form, R.id.password, "secret1");
        type(form, R.id.confirm_password, "secret1");
        accept.setChecked(true);
        // Every field but the email is filled and the agreement ticked, and the button is still
        // off.
        assertFalse(ok.isEnabled());
        type(form, R.id.email, "someone@mail.example");
        assertTrue(ok.isEnabled());
        accept.setChecked(false);
        assertFalse(ok.isEnabled());
        accept.setChecked(true);
        assertTrue(ok.isEnabled());
        type(form, R.id.password, "");
        // Unticking the agreement or clearing any field turns the button off again.
        assertFalse(ok.isEnabled());
    }

    /** Content that counts the login changes it hears of. */
    public static class Listener extends Fragment implements OnLoginChangeListener {
        int heard;

        @Override
        public void onLoginChange() {
            // One increment per notification the activity sends.
            heard++;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The user the session check builds from a users/login.xml reply. */
    private User checkedUser(String reply) throws Exception {
        // CheckLogin is a private inner class, reached by its binary name; being non-static, its
        // constructor takes the activity first, then the flag.
        Class<?> type = Class.forName(CalvetraActivity.class.getName() + "$CheckLogin");
        Constructor<?> constructor = type.getDeclaredConstructor(CalvetraActivity.class, boolean.class);
        constructor.setAccessible(true);
        Method successful = type.getDeclaredMethod("successful", String.class);
        successful.setAccessible(true);
        // successful() gets the raw reply text directly, so no request is made.
        return (User) successful.invoke(constructor.newInstance(activity, false), reply);
    }

    /** Registers a user of its own with the server (password "secret1") and returns the name. */
    private static String newUser() throws Exception {
        String name = "u" + System.nanoTime() % 1000000000L;
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.content.example/users/register.xml")
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Registers through a direct form POST to the test server, bypassing the app's dialogs.
        c.getOutputStream().write(("username=" + name + "&password=secret1&confirmPassword=secret1&email="
                + name + "@mail.example&approved=true").getBytes(StandardCharsets.UTF_8));
        // The \A delimiter makes the scanner read the whole reply as one token; the ok message
        // must be in it.
        assertTrue(new Scanner(c.getInputStream()).useDelimiter("\\A").next().contains("<message>ok</message>"));
        return name;
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row from the adapter, so rows not laid out on screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the login dialog leaves behind: the auto login setting and the stored login. */
    private static void storeLogin(boolean auto, String username, String hash) {
        Context context = RuntimeEnvironment.getApplication();
        // The auto-login setting lives in the default preferences, the name and hash in "storage".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("login_auto", auto).commit();
        context.getSharedPreferences("storage", 0).edit().putString("username", username)
                .putString("password_hash", hash).commit();
    }

    /** Pauses and resumes the activity, and waits for the login check that the resume starts. */
    private void resume() throws Exception {
        // The resume starts a new check task, so the wait is for a different object that has
        // finished.
        Object before = field(activity, "mCheckLogin");
        controller.pause().resume();
        waitUntil("login check", () -> field(activity, "mCheckLogin") != before
                && ((AsyncTask<?, ?, ?>) field(activity, "mCheckLogin")).getStatus() == AsyncTask.Status.FINISHED);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() lets the work posted by the click run, such as a dialog being shown.
        idle();
    }

    private static void click(CalvetraDialogFragment dialog, int id) {
        view(dialog, id).performClick();
        idle();
    }

    /** The dialog fragment of that class the app has shown. */
    private CalvetraDialogFragment dialog(Class<? extends CalvetraDialogFragment> type) throws Exception {
        waitUntil(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(type.getName());
            return f != null && ((CalvetraDialogFragment) f).isShowing();
        });
        // Found by its class name tag, the same lookup the wait above used.
        return (CalvetraDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static View view(CalvetraDialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    private static View button(CalvetraDialogFragment dialog) {
        // The dialog's positive action button, used by each form as its submit.
        return ((MaterialDialog) dialog.getDialog()).getActionButton(DialogAction.POSITIVE);
    }

    private static void type(CalvetraDialogFragment dialog, int id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    /** The channel grid's first channel: a reload builds new ones. */
    private Object firstChannel() throws Exception {
        // Reads the content fragment's private adapter by reflection; null when the grid is empty.
        ChannelsAdapter adapter = (ChannelsAdapter) field(content(), "mAdapter");
        return adapter.getCount() > 0 ? adapter.getItem(0) : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
