/*
 * Checks the detail of the first listed event, the Granada one, in two layouts. In the phone
 * layout the detail replaces the list on the back stack; in the large landscape layout it updates
 * beside the list. One shared helper reads every detail field and the map address built from the
 * event's coordinates. The phone test also follows share, more information and the up arrow back
 * to the list, where the reload item is visible again.
 */
package com.vallaro.sismologiapro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Detalle de un terremoto en el móvil (pila de atrás) y en dos paneles. */
@RunWith(RobolectricTestRunner.class)
public class DetalleTest {

    @Before
    public void preparar() throws Exception {
        Pruebas.preparar();
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /**
     * The expected values come from the data set up by Pruebas.preparar; the map address carries
     * lat=37.18 and lon=-3.60.
     */
    private static void compruebaDetalleDeGranada(MainActivity actividad) {
        assertEquals("GRANADA", texto(actividad, R.id.texto_localizacion_detalle));
        assertEquals("3.4", texto(actividad, R.id.texto_magnitud_detalle));
        assertEquals("2026/12/12 19:41:10 UTC", texto(actividad, R.id.texto_hora_detalle));
        assertEquals("Profundidad: 8km\nIntensidad: III", texto(actividad, R.id.texto_profundidad_detalle));
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.texto_compartir).getVisibility());
        assertEquals("file:///android_asset/visualizador_tproximos/sismologia/tproximos/prox.html?lat=37.18&lon=-3.60",
                shadowOf((WebView) actividad.findViewById(R.id.mapa_detalle)).getLastLoadedUrl());
    }

    @Test
    public void enElMovilElDetalleSeApilaSobreLaListaYSeVuelveConLaFlecha() {
        MainActivity actividad = Pruebas.arrancar().get();
        ShadowActivity sombra = shadowOf(actividad);
        // Reload is visible on the list and hidden once the detail is stacked on top.
        assertTrue(sombra.getOptionsMenu().findItem(R.id.action_recargar).isVisible());

        Pruebas.pulsarFila(actividad, 0);
        compruebaDetalleDeGranada(actividad);
        assertEquals(0, MainActivity.posicion);
        assertFalse(sombra.getOptionsMenu().findItem(R.id.action_recargar).isVisible());
        // Sin localización no se sabe la distancia ni se pregunta si se sintió
        assertEquals("", texto(actividad, R.id.texto_distancia_detalle));

        // Compartir: lugar, magnitud y hora UTC
        actividad.findViewById(R.id.texto_compartir).performClick();
        // The share click starts a chooser, and the actual send intent is nested in its
        // EXTRA_INTENT.
        Intent elegir = sombra.getNextStartedActivity();
        Intent compartir = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals("Terremoto: GRANADA, magnitud 3.4, 2026/12/12 19:41:10 UTC", compartir.getStringExtra(Intent.EXTRA_TEXT));

        actividad.findViewById(R.id.texto_masinfo_detalle).performClick();
        assertEquals(Information.class.getName(), sombra.getNextStartedActivity().getComponent().getClassName());

        // La flecha atrás vuelve a la lista, donde reaparece la recarga
        sombra.clickMenuItem(android.R.id.home);
        // Runs the fragment transaction that pops the back stack before the container is checked.
        Pruebas.idle();
        assertTrue(actividad.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HeadlinesFragment);
        assertTrue(sombra.getOptionsMenu().findItem(R.id.action_recargar).isVisible());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void enDosPanelesElDetalleSeActualizaJuntoALaLista() {
        MainActivity actividad = Pruebas.arrancar().get();
        // The large-land qualifiers select the two-pane layout, which has no fragment_container.
        assertTrue(MainActivity.isTablet);

        Pruebas.pulsarFila(actividad, 0);
        compruebaDetalleDeGranada(actividad);
        // With two panes the list stays on screen, still holding all three events.
        assertEquals(3, Pruebas.lista(actividad).getAdapter().getCount());

        Pruebas.pulsarFila(actividad, 2);
        assertEquals("GOLFO DE CADIZ", texto(actividad, R.id.texto_localizacion_detalle));
        // Choosing another row updates posicion and the same detail fragment in place.
        assertEquals(2, MainActivity.posicion);
    }
}
