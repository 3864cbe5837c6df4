/*
 * Immutable wrapper that carries one payload object to EventBus subscribers.
 */
package events;

public class EventMessage {
    public final Object data;

    public EventMessage(Object data) {
        this.data = data;
    }
}
