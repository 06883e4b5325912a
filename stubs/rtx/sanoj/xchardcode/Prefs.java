// Stand-in for the rtx.sanoj.xchardcode library (not served by any registry): reads the app's
// default SharedPreferences, found through the running application.
package rtx.sanoj.xchardcode;

import android.app.Application;
import android.preference.PreferenceManager;

public class Prefs {

    public static String getString(String key, String defValue) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return PreferenceManager.getDefaultSharedPreferences(app).getString(key, defValue);
        } catch (ReflectiveOperationException e) {
            return defValue;
        }
    }
}
