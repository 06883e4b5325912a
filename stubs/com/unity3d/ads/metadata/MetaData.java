// Stand-in for Unity Ads' metadata (privacy settings): keeps the values in the SDK's own preferences file.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

public class MetaData {

    private final SharedPreferences.Editor editor;

    public MetaData(Context context) {
        editor = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
    }

    public void set(String key, Object value) {
        // Stores every value in its string form.
        editor.putString(key, String.valueOf(value));
    }

    public void commit() {
        editor.apply();
    }
}
