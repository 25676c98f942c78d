/*
 * Receives broadcasts and keeps each one in the order it arrives, so tests can read the list of
 * actions or the newest intent for one action. listen registers a new recorder with the
 * application. A caller may instead register it through another route, such as
 * LocalBroadcastManager.
 */
package testsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Keeps the broadcasts that reach it. */
public class Recorder extends BroadcastReceiver {
    /**
     * Never cleared, so it holds every intent since the recorder was registered.
     */
    public final List<Intent> intents = new ArrayList<>();

    public static Recorder listen(IntentFilter filter) {
        Recorder recorder = new Recorder();
        RuntimeEnvironment.getApplication().registerReceiver(recorder, filter);
        return recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    public List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The newest broadcast of the action, or null. */
    public Intent last(String action) {
        // The loop keeps overwriting found, so the match latest in the list wins. The action must
        // not be null, since equals is called on it.
        Intent found = null;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
