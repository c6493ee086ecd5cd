// Stands in for android.support.v4.view.g (a menu item helper of the app's shrunk support library build), an obfuscated support-library name no registry serves.
package android.support.v4.view;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * Shows a busy state on a menu item: while busy the item is disabled and its icon dimmed.
 */
public final class g {

    /** The icon's alpha while busy, about 30%. */
    private static final int BUSY_ALPHA = 77;

    private g() {
    }

    /** Starts the busy state. */
    public static void b(MenuItem item) {
        setBusy(item, true);
    }

    /** Stops the busy state. */
    public static void a(MenuItem item) {
        setBusy(item, false);
    }

    private static void setBusy(MenuItem item, boolean busy) {
        item.setEnabled(!busy);
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate().setAlpha(busy ? BUSY_ALPHA : 255);
            item.setIcon(icon);
        }
    }
}
