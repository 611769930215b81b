package app.measurement.tasks;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import measurement.EventInterceptor;
import measurement.EventManager;
import measurement.MeasurementCore;
import measurement.Prefs;
import measurement.TriggerUri;

/** Either a messenger for an IPC connection, or the result handler of one trigger registration. */
public class SharedHandler implements EventInterceptor {
    public Messenger messenger;
    public EventManager events;
    public TriggerUri trigger;

    public SharedHandler(IBinder binder) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        // Checked before wrapping, so a binder of another interface fails here with
        // RemoteException rather than on the first send.
        if (!"android.os.IMessenger".equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        messenger = new Messenger(binder);
    }

    public SharedHandler(EventManager events, TriggerUri trigger) {
        this.events = events;
        this.trigger = trigger;
    }

    /**
     * Only for the binder form; messenger is null when this is built from a trigger.
     */
    public void send(Message message) throws RemoteException {
        messenger.send(message);
    }

    /** Records the trigger's time as the newest for its source. */
    public void complete() {
        Prefs prefs = ((MeasurementCore) events.core).prefs;
        SparseArray<Long> timestamps = prefs.triggerTimestamps();
        timestamps.put(trigger.source, trigger.timestamp);
        prefs.saveTriggerTimestamps(timestamps);
    }

    /** Puts the trigger back at the head and retries after a doubling backoff (at most 64 s). */
    public void onFailure(Throwable error) {
        ((MeasurementCore) events.core).logger.warn.logValue(error, "registerTrigger failed");
        // Cleared so the next processTriggers run can poll again.
        events.fetchingTriggers = false;
        events.pendingTriggers().addFirst(trigger);
        // Schedules with the current backoff before doubling it: 1, 2, 4, 8 and so on up to 64
        // seconds, then it stays at 64.
        events.triggerTask.schedule(events.triggerBackoff * 1000L);
        events.triggerBackoff = Math.min(events.triggerBackoff * 2, 64);
    }
}
