/*
 * Part of the host, not the app: lets android.widget.Filter run as on a phone, filtering on its own
 * thread and publishing on the thread that made the filter. Robolectric's own shadow would run it
 * all on the caller's thread, which for the app is a background thread.
 */
package standin;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

@Implements(Filter.class)
public class PhoneFilter {
}
