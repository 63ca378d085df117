/*
 * Reads, by reflection on private fields of the default NfcAdapter, the activities its internal
 * NFC activity manager tracks, and returns each one's toString() text. The path runs from the
 * adapter to mNfcActivityManager, then to its mActivities list, then to the activity field of each
 * list entry.
 */
package android.nfc;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

public class GetNFCInfo {
    public static String[] getReadModeActivities(final Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        Class nfcAdapterCls = nfcAdapter.getClass();
        try {
            Field mNfcActivityManager = nfcAdapterCls.getDeclaredField("mNfcActivityManager");
            mNfcActivityManager.setAccessible(true);
            Object nfcActivityManager = mNfcActivityManager.get(nfcAdapter);

            Class nfcActivityManagerCls = nfcActivityManager.getClass();
            Field mActivities = nfcActivityManagerCls.getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            List activities = (List) mActivities.get(nfcActivityManager);
            // The result array has one slot per tracked entry, so it comes back empty when no
            // activity is registered.
            String[] readActivities = new String[activities.size()];

            for (int i = 0; i < readActivities.length; i++) {
                Object activityState = activities.get(i);
                Field activityField = activityState.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                // Each list element is an inner state object, not the Activity itself, so its own
                // activity field has to be read.
                Activity activity = (Activity) activityField.get(activityState);
                readActivities[i] = activity.toString();
            }
            return  readActivities;
        }catch (NoSuchFieldException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when a field lookup or access fails; the stack trace has been printed and
        // null is returned instead of an array.
        return null;
    }
}
