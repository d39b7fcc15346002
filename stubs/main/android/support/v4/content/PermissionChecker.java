package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the Android support library's PermissionChecker (no served version has it):
 * answers from the context's own permission check.
 */
public final class PermissionChecker {
    /**
     * Skips the app-op check the real one adds.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
