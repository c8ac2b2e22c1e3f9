/*
 * Checks that the event bus holds back events published before dispatchPendingEvents, then
 * delivers them to each subscriber through that subscriber's executor, in publication order, and
 * only to handlers for the event's type. One handler runs on the bus's immediate default executor
 * and the other on a deferred executor whose tasks wait in enCola until they are run. The tests
 * also cover unsubscribing and the rejection of a null event.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Publicación y suscripción del bus de eventos. */
public class EventBusTest {

    private final List<String> recibidos = new ArrayList<>();
    private final List<Runnable> enCola = new ArrayList<>();
    // Ejecutor que guarda las tareas hasta vaciarlo
    private final Executor diferido = enCola::add;

    private EventHandler<String> manejador(String nombre) {
        // Records "name:payload", so the order of recibidos shows both which handler ran and for
        // which event.
        return evento -> recibidos.add(nombre + ":" + evento.getPayload());
    }

    @Test
    public void losEventosEsperanAlDespachoYLlegaEnOrdenPorSuEjecutor() {
        EventBus bus = new EventBus(Runnable::run);
        EventHandler<String> a = manejador("a");
        bus.subscribe(String.class, a);
        bus.subscribe(String.class, diferido, manejador("b"));
        // Subscribed to Integer, so it must not fire for the String events; its mark never appears
        // in recibidos.
        bus.subscribe(Integer.class, evento -> recibidos.add("entero"));

        bus.publish(new Event<>(String.class, "uno"));
        bus.publish(new Event<>(String.class, "dos"));
        assertTrue(recibidos.isEmpty());

        bus.dispatchPendingEvents();
        assertEquals(Arrays.asList("a:uno", "a:dos"), recibidos);
        enCola.forEach(Runnable::run);
        assertEquals(Arrays.asList("a:uno", "a:dos", "b:uno", "b:dos"), recibidos);

        // Ya despachado, publicar entrega al momento; tras darse de baja, no
        recibidos.clear();
        bus.unsubscribe(String.class, a);
        bus.publish(new Event<>(String.class, "tres"));
        assertTrue(recibidos.isEmpty());
        // Running only the last queued task delivers "tres" to b. This shows that publishing after
        // dispatch went straight to b's executor, while the removed handler a received nothing.
        enCola.get(enCola.size() - 1).run();
        assertEquals(Arrays.asList("b:tres"), recibidos);
    }

    @Test(expected = NullPointerException.class)
    public void publicarNadaSeRechaza() {
        new EventBus(Runnable::run).publish(null);
    }
}
