/*
 * Fans each message out to every subscriber, in the order they subscribed.
 */
package events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import subscribers.EventSubscriber;

public class EventBus {
    /**
     * The list is copy-on-write, so subscribing during a dispatch does not change the pass already
     * under way.
     */
    private final List<EventSubscriber> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(EventSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void dispatch(EventMessage message) {
        for (EventSubscriber subscriber : subscribers) {
            // An exception from one subscriber stops delivery to the subscribers after it.
            subscriber.onEvent(message);
        }
    }
}
