/*
 * Dispatches synchronously on the caller's thread; a listener's exception comes back wrapped in
 * IllegalStateException and ends the publish.
 */
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's Atlassian Event publisher: on the publishing thread, it calls each
 * registered listener's @EventListener methods whose parameter type takes the event.
 */
final class HostEventPublisher implements EventPublisher {
    private final Set<Object> listeners = ConcurrentHashMap.newKeySet();

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
