/*
 * Drives AppLauncherActivity's static bridge methods under Robolectric, with a plain activity set
 * as UnityPlayer.currentActivity, and checks two results of each call: the intent it started, read
 * back from the shadow activity, and the message it sent to the game, read from log entries under
 * the "Unity" tag. Helpers install fake apps through the shadow package manager before a call so
 * that the launch can resolve. messages() clears the log after reading, so each assertion sees
 * only the messages sent since the previous read. The contact tests check the batch of content
 * provider operations the bridge applied instead of an intent.
 */
package com.lannevel.applauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.lannevel.applauncher.AppLauncherActivity.GalleryContent;
import com.lannevel.applauncher.AppLauncherActivity.SettingsOption;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {
    /**
     * Game object name passed to every call. It comes back as the prefix of each message, as in
     * "Launcher.OnSuccess: App Launched.".
     */
    private static final String GAME_OBJECT = "Launcher";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge methods are static and reach the activity only through this field, so it has
        // to be set before any call. Each test gets a fresh activity.
        UnityPlayer.currentActivity = activity;
    }

    private void install(String packageName, IntentFilter filter) {
        // Registers <package>.MainActivity with the shadow package manager and attaches the
        // filter, so intent queries that match the filter resolve to this component.
        // addActivityIfNotPresent prevents a second install of the same package from adding a
        // duplicate.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void installLaunchable(String packageName) {
        // A MAIN action with the LAUNCHER category is what makes the package launchable. The
        // launch tests then expect the started intent to name <package>.MainActivity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        install(packageName, filter);
    }

    private Intent started() {
        // Removes and returns the oldest started intent not yet read, or null if there is none. A
        // call that starts nothing therefore leaves null for the next read.
        return shadowOf(activity).getNextStartedActivity();
    }

    private List<String> messages() {
        // Collects the messages the bridge sent to the game and then clears the log, so the next
        // call's messages are not mixed with earlier ones. The loops over options rely on this to
        // check exactly one message per option.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    private void assertMessage(String expected) {
        // Expects exactly one message since the last read: the game object, a dot, then the
        // expected text.
        assertEquals(List.of(GAME_OBJECT + "." + expected), messages());
    }

    @Test
    public void launchWhatsAppOpensItsLauncherActivity() {
        installLaunchable("com.whatsapp");

        assertTrue(AppLauncherActivity.LaunchWhatsApp(GAME_OBJECT));
        Intent intent = started();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertMessage("OnSuccess: WhatsApp Launched.");
    }

    @Test
    public void launchWhatsAppWithTextSharesItWithoutAPackage() {
        installLaunchable("com.whatsapp");

        // With text, the call shares it as plain text and sets no package, so the system picks the
        // receiver. It still requires the app to be installed: in
        // appsThatAreNotInstalledAreReported the same call returns false.
        assertTrue(AppLauncherActivity.LaunchWhatsApp("hello", GAME_OBJECT));
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(intent.getPackage());
        assertMessage("OnSuccess: WhatsApp Launched.");
    }

    @Test
    public void launchTwitterViewsTheProfile() {
        installLaunchable("com.twitter.android");

        assertTrue(AppLauncherActivity.LaunchTwitter("someone", GAME_OBJECT));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("twitter://user?screen_name=someone"), intent.getData());
        // The mask only checks that NEW_TASK is among the flags, so other flags may also be set.
        // The gallery test, by contrast, compares the flags exactly.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertMessage("OnSuccess: Twitter Launched.");
    }

    @Test
    public void appsThatAreNotInstalledAreReported() {
        // Nothing is installed, so each call returns false and sends one error. LaunchApp and
        // LaunchAppWithParams share the "App not found." text, and the LinkedIn call reports "not
        // launched" rather than "not installed".
        assertFalse(AppLauncherActivity.LaunchWhatsApp(GAME_OBJECT));
        assertFalse(AppLauncherActivity.LaunchWhatsApp("hello", GAME_OBJECT));
        assertFalse(AppLauncherActivity.LaunchTwitter("someone", GAME_OBJECT));
        assertFalse(AppLauncherActivity.LaunchApp("com.example.missing", GAME_OBJECT));
        assertFalse(AppLauncherActivity.LaunchAppWithParams("com.example.missing", "a:1", GAME_OBJECT));
        assertFalse(AppLauncherActivity.LaunchLinkedInApp("someone", 0, GAME_OBJECT));

        // Null shows that none of the six calls started an activity.
        assertNull(started());
        assertEquals(List.of(
                GAME_OBJECT + ".OnError: WhatsApp not installed.",
                GAME_OBJECT + ".OnError: WhatsApp not installed.",
                GAME_OBJECT + ".OnError: Twitter not installed.",
                GAME_OBJECT + ".OnError: App not found.",
                GAME_OBJECT + ".OnError: App not found.",
                GAME_OBJECT + ".OnError: LinkedIn App not launched."), messages());
    }

    @Test
    public void launchSmsWritesToTheRecipientWithTheDefaultSmsApp() {
        // The bridge targets whichever package the system reports as the default SMS app, so the
        // test sets one and expects it as the intent's package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");

        assertTrue(AppLauncherActivity.LaunchSMS("5550100", "hi there", GAME_OBJECT));
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The recipient travels in an smsto: URI and the message body as EXTRA_TEXT.
        assertEquals(Uri.parse("smsto:5550100"), intent.getData());
        assertEquals("hi there", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.sms", intent.getPackage());
        assertMessage("OnSuccess: SMS Launched.");
    }

    @Test
    public void launchAppStartsItsLaunchIntentInANewTask() {
        installLaunchable("com.example.notes");

        assertTrue(AppLauncherActivity.LaunchApp("com.example.notes", GAME_OBJECT));
        Intent intent = started();
        // The component comes from the launcher filter installed above.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"), intent.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertMessage("OnSuccess: App Launched.");
    }

    @Test
    public void launchAppWithParamsPutsEachKeyValuePairAsAnExtra() {
        installLaunchable("com.example.notes");

        // Entries are split on ';' and each entry at its first ':'. So the url value keeps its own
        // colons, and the entry with no colon adds nothing: four entries give three extras.
        assertTrue(AppLauncherActivity.LaunchAppWithParams("com.example.notes", "level:3;name:Ada;url:https://example.com:8080/a;nocolon", GAME_OBJECT));
        Intent intent = started();
        assertEquals("com.example.notes", intent.getPackage());
        assertEquals("3", intent.getStringExtra("level"));
        assertEquals("Ada", intent.getStringExtra("name"));
        assertEquals("https://example.com:8080/a", intent.getStringExtra("url"));
        // A count of exactly three proves that no extra came from the colon-less entry or from
        // anything else.
        assertEquals(3, intent.getExtras().size());
        assertMessage("OnSuccess: App Launched.");
    }

    @Test
    public void openSettingsOpensTheScreenOfEachOption() {
        // Rows are indexed by ordinal, so they must follow the declaration order of
        // SettingsOption. Each row holds the action of the screen that opens, then the success
        // text.
        String[][] expected = {
                {Settings.ACTION_SETTINGS, "Settings Launched."},
                {Settings.ACTION_SOUND_SETTINGS, "Sound Settings Launched."},
                {Settings.ACTION_ACCESSIBILITY_SETTINGS, "Accessibility Settings Launched."},
                {Settings.ACTION_AIRPLANE_MODE_SETTINGS, "Airplane Settings Launched."},
                {Settings.ACTION_DATE_SETTINGS, "Date Settings Launched."},
                {Settings.ACTION_BLUETOOTH_SETTINGS, "Bluetooth Settings Launched."},
                {Settings.ACTION_WIFI_SETTINGS, "WIFI Settings Launched."},
                {Settings.ACTION_INPUT_METHOD_SETTINGS, "Keyboard Settings Launched."},
        };
        for (SettingsOption option : SettingsOption.values()) {
            // OpenSettings takes the option as its ordinal int, as a game caller would pass it.
            assertTrue(AppLauncherActivity.OpenSettings(option.ordinal(), GAME_OBJECT));
            assertEquals(expected[option.ordinal()][0], started().getAction());
            assertMessage("OnSuccess: " + expected[option.ordinal()][1]);
        }
    }

    @Test
    public void openSettingsOutsideTheOptionsDoesNothing() {
        // values().length is the first index past the last option. It returns false, starts no
        // intent and, unlike a missing app, sends no message at all.
        assertFalse(AppLauncherActivity.OpenSettings(SettingsOption.values().length, GAME_OBJECT));
        assertNull(started());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void launchLinkedInOpensAPersonOrACompanyInItsApp() {
        installLaunchable("com.linkedin.android");

        // Type 0 opens a person under /in/ and type 1 a company under /company/. Both are web
        // URIs, restricted to the installed package.
        assertTrue(AppLauncherActivity.LaunchLinkedInApp("ada", 0, GAME_OBJECT));
        Intent person = started();
        assertEquals(Intent.ACTION_VIEW, person.getAction());
        assertEquals(Uri.parse("https://www.linkedin.com/in/ada"), person.getData());
        assertEquals("com.linkedin.android", person.getPackage());
        assertMessage("OnSuccess: LinkedIn App Launched.");

        assertTrue(AppLauncherActivity.LaunchLinkedInApp("acme", 1, GAME_OBJECT));
        assertEquals(Uri.parse("https://www.linkedin.com/company/acme"), started().getData());
    }

    @Test
    public void launchFacebookOpensAProfileAPageOrAGroup() {
        String[] paths = {"profile", "page", "group"};
        for (int type = 0; type < paths.length; type++) {
            // No app is installed in this test, yet each call returns true. The type 0, 1 or 2
            // picks the profile, page or group path.
            assertTrue(AppLauncherActivity.LaunchFacebookApp("42", type, GAME_OBJECT));
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse("fb://" + paths[type] + "/42"), intent.getData());
            assertMessage("OnSuccess: Facebook App Launched.");
        }
    }

    @Test
    public void launchEmailWritesToTheRecipientWhenAnEmailAppIsInstalled() throws Exception {
        // The bridge sends ACTION_SEND with type "plain/text", so the fake mail app must declare
        // that type and CATEGORY_DEFAULT for the intent to resolve. Without it, the call returns
        // false, as the next test shows.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "plain/text");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        install("com.example.mail", filter);

        assertTrue(AppLauncherActivity.LaunchEmailApp("ada@example.com", "Hi", "Body", GAME_OBJECT));
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("plain/text", intent.getType());
        // The recipient goes in as a one-element array, as EXTRA_EMAIL takes it.
        assertArrayEquals(new String[]{"ada@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertMessage("OnSuccess: Email App Launched.");
    }

    @Test
    public void launchEmailWithoutAnEmailAppReportsIt() {
        assertFalse(AppLauncherActivity.LaunchEmailApp("ada@example.com", "Hi", "Body", GAME_OBJECT));
        assertNull(started());
        assertMessage("OnError: Email App not found on device.");
    }

    private List<ContentProviderOperation> contactOperations() {
        // The shadow resolver keeps, in order, every operation applied in a batch to the contacts
        // authority.
        return shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
    }

    /** The values of a data row once its back reference reads raw contact 7 from the first insert. */
    private static ContentValues valuesForRawContact7(ContentProviderOperation operation, int index) {
        // Result 0 belongs to the raw contact insert, which each data row's RAW_CONTACT_ID refers
        // back to. The id is parsed from the last segment of this URI, so the reference resolves
        // to 7.
        ContentProviderResult rawContact = new ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7"));
        // index counts the earlier results the row may refer to; the row's reference only reaches
        // result 0.
        ContentValues values = operation.resolveValueBackReferences(new ContentProviderResult[]{rawContact}, index);
        assertEquals(ContactsContract.Data.CONTENT_URI, operation.getUri());
        assertEquals(7L, (long) values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        return values;
    }

    @Test
    public void addContactSavesEveryGivenRowAgainstOneRawContact() {
        // With all five fields given, the batch holds one raw contact insert plus one data row per
        // field: six operations.
        assertTrue(AppLauncherActivity.AddContact("Ada", "111", "222", "333", "ada@example.com", GAME_OBJECT));
        assertMessage("OnSuccess: Contact saved.");

        List<ContentProviderOperation> operations = contactOperations();
        assertEquals(6, operations.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, operations.get(0).getUri());
        // Each row holds the MIME type, the column that holds the value, the expected value and
        // the expected type. Phone.TYPE names the shared data2 column, so it also reads the email
        // row's type, and the name row must leave it unset (null). The three phones are typed
        // mobile, home and work in argument order.
        String[][] rows = {
                {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Ada", null},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, "111", "" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, "222", "" + ContactsContract.CommonDataKinds.Phone.TYPE_HOME},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, "333", "" + ContactsContract.CommonDataKinds.Phone.TYPE_WORK},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.DATA, "ada@example.com", "" + ContactsContract.CommonDataKinds.Email.TYPE_WORK},
        };
        for (int i = 0; i < rows.length; i++) {
            // Operation i + 1 is data row i, because operation 0 is the raw contact insert.
            ContentValues values = valuesForRawContact7(operations.get(i + 1), i + 1);
            assertEquals(rows[i][0], values.getAsString(ContactsContract.Data.MIMETYPE));
            assertEquals(rows[i][2], values.getAsString(rows[i][1]));
            assertEquals(rows[i][3], values.getAsString(ContactsContract.CommonDataKinds.Phone.TYPE));
        }
    }

    @Test
    public void addContactSkipsTheRowsOfNullFields() {
        // Null fields add no row, so only the raw contact insert and the phone row remain, and the
        // call still reports success.
        assertTrue(AppLauncherActivity.AddContact(null, "111", null, null, null, GAME_OBJECT));
        assertMessage("OnSuccess: Contact saved.");

        List<ContentProviderOperation> operations = contactOperations();
        assertEquals(2, operations.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, operations.get(0).getUri());
        ContentValues phone = valuesForRawContact7(operations.get(1), 1);
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone.getAsString(ContactsContract.Data.MIMETYPE));
        assertEquals("111", phone.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }

    @Test
    public void launchGalleryViewsTheChosenContentWithoutAMessage() {
        String[] types = {null, "image/*", "video/*"};
        for (GalleryContent content : GalleryContent.values()) {
            assertTrue(AppLauncherActivity.LaunchGallery(content.ordinal(), GAME_OBJECT));
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(types[content.ordinal()], intent.getType());
            // The flags are compared exactly here: NEW_TASK and nothing else.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        }
        // Gallery launches send the game no message, even when they succeed.
        assertTrue(messages().isEmpty());
    }
}
