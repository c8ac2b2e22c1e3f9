/*
 * Queues each published event until dispatchPendingEvents() is first called, and afterwards
 * delivers events straight to the handlers registered for their type. Each handler runs on the
 * executor it was registered with. Subscribe, unsubscribe and the handler lookup share the object
 * lock. Handlers are invoked outside that lock, so a handler may subscribe or publish without
 * blocking the bus. Events queued before dispatch are replayed in the order they were published.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {

    /**
     * Keyed by the exact event class, so a handler registered for a supertype is not found for a
     * subtype's events. The inner map holds one executor per handler.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType =
            new HashMap<>();

    // Events published before dispatchPendingEvents() are queued here; null once dispatched.
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    private final Executor executor;

    EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // While the queue still exists, delivery is deferred. The check and the enqueue sit
            // under the lock so they cannot interleave with the queue swap in
            // dispatchPendingEvents().
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        // Iterates a live ConcurrentHashMap entry view outside the lock; its weakly consistent
        // iteration tolerates subscribes and unsubscribes running at the same time.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
        }
    }

    /**
     * An unknown type yields an empty set, so publishing an event nobody listens for does nothing.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = handlersByType.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // Subscribing the same handler again for a type replaces its executor rather than adding a
        // second entry.
        if (!handlersByType.containsKey(type)) {
            handlersByType.put(type, new ConcurrentHashMap<>());
        }
        handlersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        // Uses the bus-wide executor given to the constructor.
        subscribe(type, executor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (!handlersByType.containsKey(type)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> classHandlers = handlersByType.get(type);
        classHandlers.remove(handler);
        // Dropping the emptied inner map lets getHandlers fall back to the empty set.
        if (classHandlers.isEmpty()) {
            handlersByType.remove(type);
        }
    }

    final void dispatchPendingEvents() {
        Queue<Event<?>> localPendingEvents = null;
        // Swapping the queue for null under the lock switches publish() to direct delivery, so a
        // second call finds null and returns.
        synchronized (this) {
            if (pendingEvents != null) {
                localPendingEvents = pendingEvents;
                pendingEvents = null;
            }
        }
        if (localPendingEvents == null) {
            return;
        }
        // Runs outside the lock; with the queue now null, each publish() delivers immediately.
        for (Event<?> event : localPendingEvents) {
            publish(event);
        }
    }
}
