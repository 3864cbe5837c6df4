/*
 * Single-method receiver of EventMessage objects, usable as a lambda.
 */
package subscribers;

import events.EventMessage;

public interface EventSubscriber {
    void onEvent(EventMessage message);
}
