/*
 * Static bridge methods, called from a Unity game, that open other apps, system settings screens,
 * the gallery, an email composer and an SMS composer, and that insert a device contact. Each
 * method reads UnityPlayer.currentActivity and builds an Intent, or a batch of contact-provider
 * operations, from its arguments. It then starts it, returns whether it was started, and usually
 * also calls UnitySendMessage on the named game object with "OnSuccess" or "OnError" and a text.
 * Integer options from Unity are matched against the ordinals of the two nested enums, so both
 * sides must keep the same ordering.
 */
package com.lannevel.applauncher;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Although this class extends Activity, every method is static and works through
 * UnityPlayer.currentActivity, never through an instance of this class.
 */
public class AppLauncherActivity extends Activity {
    /**
     * The ordinal of each constant is the integer OpenSettings accepts: DEFAULT is 0 and KEYBOARD
     * is 7, with WIFI at 6. Reordering or inserting constants silently changes which screen a
     * given number opens.
     */
    public enum SettingsOption{
        DEFAULT,
        SOUND_SETTING,
        ACCESSBILITY_SETTING,
        AIRPLANE_MODE_SETTING,
        DATE_SETTING,
        BLUETOOTH_SETTING,
        WIFI,
        KEYBOARD
    }

    /**
     * LaunchGallery accepts these ordinals: IMAGE is 1 and VIDEO is 2. DEFAULT (0), or any other
     * number, leaves the gallery intent with no MIME type.
     */
    public enum GalleryContent{
        DEFAULT,
        IMAGE,
        VIDEO
    }

    /**
     * The package manager's launch intent serves both as the install check and as the intent
     * started. A null result means the package has no launchable activity and is reported as not
     * installed. Failures from startActivity are reported as "not launched" instead.
     */
    public static boolean LaunchWhatsApp(String gameObject){
        Activity currentActivity = UnityPlayer.currentActivity;

        boolean result = false;
        try {
            Intent intent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage("com.whatsapp");
            if (intent != null)
            {
                currentActivity.startActivity(intent);
                result = true;
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","WhatsApp Launched.");
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject,"OnError","WhatsApp not installed.");
            }
        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","WhatsApp not launched.");
        }
        return result;
    }

    /**
     * The launch intent only checks that the package is present. It is then replaced by a plain
     * ACTION_SEND intent that names no package, so Android resolves it among every app that
     * accepts text/plain sharing.
     */
    public static boolean LaunchWhatsApp(String Text,String gameObject){
        Activity currentActivity = UnityPlayer.currentActivity;

        boolean result = false;
        try {
            Intent intent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage("com.whatsapp");

            if (intent != null)
            {
                intent =  new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, Text);
                currentActivity.startActivity(intent);
                result = true;
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","WhatsApp Launched.");
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject,"OnError","WhatsApp not installed.");
            }
        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","WhatsApp not launched.");
        }
        return result;
    }

    public static boolean LaunchTwitter(String profile,String gameObject){
        Activity currentActivity = UnityPlayer.currentActivity;
        boolean result = false;
        try {
            Intent intent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage("com.twitter.android");

            if (intent != null)
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+profile));
                // This starts the target in its own task, apart from the Unity activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                currentActivity.startActivity(intent);
                result = true;
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Twitter Launched.");
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject,"OnError","Twitter not installed.");
            }

        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","Twitter not launched.");
        }
        return result;
    }

    /**
     * No install check is made here. Success is reported as soon as startActivity returns without
     * throwing, and a missing handler surfaces as an exception caught below.
     */
    public static boolean LaunchSMS(String to,String body,String gameObject) {
        Activity currentActivity = UnityPlayer.currentActivity;
        boolean result = false;
        try {
            Intent sendIntent = null;

            // At least KitKat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This may return null when no default SMS app is set. The null check below then
                // leaves the intent open to any matching app.
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(currentActivity);
               sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setType("text/plain");
               // Intent.setData resets any type set earlier, so this intent is matched by its
               // smsto: data alone. The recipient travels in that URI.
               sendIntent.setData(Uri.parse("smsto:" + to));
               sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                if (defaultSmsPackageName != null) {// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
                   sendIntent.setPackage(defaultSmsPackageName);
                }
            }
            else {
                // On releases before KitKat, the SMS app is found by the vnd.android-dir/mms-sms
                // MIME type, with the recipient and text in the "address" and "sms_body" extras.
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", to);
                sendIntent.putExtra("sms_body", body);
            }
            currentActivity.startActivity(sendIntent);
            result = true;
            UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","SMS Launched.");
        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","SMS not launched.");
        }
        return  result;
    }

    /**
     * This starts any installed app by package name. A null launch intent means nothing launchable
     * is installed under that name and is reported as "App not found"; an exception while starting
     * is reported as "App not launched".
     */
    public static boolean LaunchApp(String packagename,String gameObject) {
        Activity currentActivity = UnityPlayer.currentActivity;
        boolean result = false;
        try {
            Intent intent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage(packagename);

            if (intent != null)
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                currentActivity.startActivity(intent);
                result = true;
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","App Launched.");
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject,"OnError","App not found.");
            }
        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","App not launched.");
        }
        return  result;
    }

    /**
     * Params is a list of key:value pairs separated by semicolons, each put on the launch intent
     * as a string extra. For example, "level:3;mode:hard:x;flag" gives level="3" and
     * mode="hard:x", because the split limit of 2 keeps later colons in the value. The colon-less
     * "flag" is skipped. A repeated key keeps its last value. A null Params throws inside the try
     * and is reported as "App not launched".
     */
    public static boolean LaunchAppWithParams(String packagename,String Params,String gameObject) {
        Activity currentActivity = UnityPlayer.currentActivity;
        boolean result = false;
        try {
            Intent intent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage(packagename);

            if (intent != null)
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // get parameter and its values as Key-Value pair
                String[] params = Params.split(";");
                for (String parameter:params){
                    // The limit of 2 splits only at the first colon, so values may themselves
                    // contain colons.
                    String[] data = parameter.split(":", 2);
                    if(data.length > 1){
                        intent.putExtra(data[0],data[1]);
                    }
                }
                currentActivity.startActivity(intent);
                result = true;
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","App Launched.");
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject,"OnError","App not found.");
            }
        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","App not launched.");
        }
        return  result;
    }

    /**
     * The setting number is compared with each SettingsOption ordinal in turn, and the matching
     * branch starts its screen and returns true at once. A number outside 0..7 matches no branch,
     * sends no message and returns false. A failure to start reports the exception message.
     */
    public static boolean OpenSettings(int setting,String gameObject)
    {
        boolean result = false;
        Activity currentActivity = UnityPlayer.currentActivity;
        try
        {
            Intent intent = null;
            if(setting == SettingsOption.DEFAULT.ordinal()){
                intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.SOUND_SETTING.ordinal()){
                intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Sound Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.ACCESSBILITY_SETTING.ordinal()){
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Accessibility Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.AIRPLANE_MODE_SETTING.ordinal()){
                intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Airplane Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.DATE_SETTING.ordinal()){
                intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Date Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.BLUETOOTH_SETTING.ordinal()){
                intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Bluetooth Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.WIFI.ordinal()){
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","WIFI Settings Launched.");
                return true;
            }
            else if(setting == SettingsOption.KEYBOARD.ordinal()){
                intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Keyboard Settings Launched.");
                return true;
            }
        }
        catch (Exception ex) {
            UnityPlayer.UnitySendMessage(gameObject,"OnError","Setting could not be launched. Error : "+ex.getMessage());
        }
        return result;
    }

    public static boolean LaunchLinkedInApp(String profileid,int profiletype,String gameObject) {
        Activity currentActivity = UnityPlayer.currentActivity;
        boolean result = false;

        String profile ="in";
        if(profiletype == 0){
            profile = "in";
        }
        else if (profiletype == 1)
        {
            profile = "company";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/"+profile+"/"+profileid));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // getPackageInfo throws when the LinkedIn package is absent. That jumps to the catch
            // before setPackage, so the absence is reported as an error.
            currentActivity.getPackageManager().getPackageInfo("com.linkedin.android", 0);
            // Restricting the intent to the LinkedIn package keeps a browser from handling the
            // https link.
            intent.setPackage("com.linkedin.android");
            currentActivity.startActivity(intent);
            result = true;
            UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","LinkedIn App Launched.");
        } catch (Exception ex) {
            result = false;
            UnityPlayer.UnitySendMessage(gameObject,"OnError","LinkedIn App not launched.");
        }
        return result;
    }

    public static boolean LaunchFacebookApp(String input_id,int profiletype,String gameObject){
        Activity currentActivity = UnityPlayer.currentActivity;
        boolean result = false;

        String profile ="";
        if(profiletype == 0){
            profile = "profile";
        }
        else if (profiletype == 1)
        {
            profile = "page";
        }

        else if (profiletype == 2)
        {
            profile = "group";
        }

        try {
            currentActivity.startActivity( new Intent(Intent.ACTION_VIEW,Uri.parse("fb://"+profile+"/"+input_id)));
            result = true;
            UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Facebook App Launched.");
        } catch (Exception ex) {
            UnityPlayer.UnitySendMessage(gameObject,"OnError","Facebook App Not Launched.\n"+ex.getMessage());
        }
        return result;
    }


    /**
     * Unlike most methods here, this one has no try block, so an exception from startActivity
     * propagates to the Java caller rather than becoming an OnError message.
     */
    public static boolean LaunchEmailApp(String to, String subject, String body,String gameObject) {
        Activity currentActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Intent.ACTION_SEND);
        boolean result = false;
        intent.setType("plain/text");
        // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // Check whether the device has email app to send email
        final PackageManager packageManager = currentActivity.getPackageManager();
        // This asks for matching activities before starting. An empty list is reported as an error
        // instead of letting startActivity fail.
        final List<ResolveInfo> list = packageManager.
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.isEmpty()) {
            UnityPlayer.UnitySendMessage(gameObject,"OnError","Email App not found on device.");
        } else {
            currentActivity.startActivity(intent);
            result = true;
            UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Email App Launched.");
        }

        return result;
    }

    /**
     * Every row added here is applied together in one applyBatch call. A null argument skips its
     * row, while an empty string is still inserted. phone1 is stored as mobile, phone2 as home and
     * phone3 as work, and the email is stored as work. A missing contacts permission or a provider
     * failure arrives as an exception and is reported with its message.
     */
    public static boolean AddContact(String name,String phone1,String phone2,String phone3,String email,String gameObject) {
        Activity currentActivity = UnityPlayer.currentActivity;

        boolean result = false;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This raw-contact insert must stay at index 0, because every later row takes its
        // RAW_CONTACT_ID from back-reference 0. The null account type and name make it a contact
        // on the device rather than in any account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // The back-reference fills RAW_CONTACT_ID with the id produced by operation 0 when the
        // batch runs.
        if (name != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
        }

        if (phone1 != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone1)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        if (phone2 != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone2)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        if (phone3 != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone3)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }

        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }

        // Asking the Contact provider to create a new contact
        try {
            // applyBatch sends the whole list to the contacts provider in one call. Only after it
            // returns is success reported.
            currentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            result = true;
            UnityPlayer.UnitySendMessage(gameObject,"OnSuccess","Contact saved.");
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage(gameObject,"OnError","Contact not saved.\n"+e.getMessage());
        }
        return result;
    }

    /**
     * This opens a viewer for images or videos chosen by the GalleryContent ordinal. It sends no
     * Unity message on success, only on failure.
     */
    public static boolean LaunchGallery(int type,String gameObject){
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            boolean result = false;
            Intent intent =  new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // A type that is neither 1 nor 2 leaves the intent with only the VIEW action, without
            // type or data.
            if(type == GalleryContent.IMAGE.ordinal()){
                intent.setType("image/*");
            }
            else if(type == GalleryContent.VIDEO.ordinal()) {
                intent.setType("video/*");
            }
            // setFlags replaces any flags already on the intent, unlike the addFlags calls
            // elsewhere. The intent has none at this point, so the result is the same here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentActivity.startActivity(intent);
            result = true;
            return result;
        }
        catch (Exception ex){
            UnityPlayer.UnitySendMessage(gameObject,"OnError","Gallery nnot launched.\n"+ex.getMessage());
        }
        return false;
    }
}
