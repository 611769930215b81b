package messaging;

import outcomes.Outcome;

import java.util.ArrayList;
import java.util.List;

/** Keeps what is delivered to its owner in arrival order. */
public class MessageQueue {
    public final List<Message> messages = new ArrayList<>();
    public final List<Outcome> outcomes = new ArrayList<>();

    /**
     * Appends under this object's lock, so concurrent deliveries keep arrival order.
     */
    public synchronized void deliverMessage(Message message) {
        messages.add(message);
    }

    public synchronized void deliverOutcome(Outcome outcome) {
        outcomes.add(outcome);
    }
}
