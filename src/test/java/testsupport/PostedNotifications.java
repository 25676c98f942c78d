package testsupport;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's notification manager, also keeping each notification that a later one with its id replaced. */
@Implements(NotificationManager.class)
public class PostedNotifications extends ShadowNotificationManager {
    public static final List<Notification> ALL = new ArrayList<>();

    @Override
    @Implementation
    protected void notify(String tag, int id, Notification notification) {
        ALL.add(notification);
        super.notify(tag, id, notification);
    }
}
