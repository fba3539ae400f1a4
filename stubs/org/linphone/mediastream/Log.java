// Stand-in for the Linphone engine's logger (see org.linphone.core.Factory): joins its arguments
// and hands them to android.util.Log, the first as the tag when there are several.
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    public static void i(Object... objects) {
        android.util.Log.i(tag(objects), message(objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e(tag(objects), message(objects));
    }

    private static String tag(Object[] objects) {
        return objects.length > 1 ? String.valueOf(objects[0]) : TAG;
    }

    private static String message(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = objects.length > 1 ? 1 : 0; i < objects.length; i++) {
            sb.append(i > 1 ? " " : "").append(objects[i]);
        }
        return sb.toString();
    }
}
