/*
 * Sets whether the given notification channel may show its notifications as bubbles.
 */
package app.data;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {
    public static void setBubblesAllowed(NotificationChannel channel, boolean allowed) {
        channel.setAllowBubbles(allowed);
    }
}
