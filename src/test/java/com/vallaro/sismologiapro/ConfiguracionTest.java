/*
 * Drives the settings screens starting from a running MainActivity under Robolectric. It covers
 * the settings headers and the up arrow, turning push notifications on and off together with the
 * minimum magnitude, region and tone options, saving a notification region from the map page, and
 * the information and about screens. Push subscriptions are observed as log lines under the
 * FirebaseMessaging tag. The small private helpers pass straight through to Pruebas so the test
 * bodies read in this file's terms.
 */
package com.vallaro.sismologiapro;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configuración, avisos push, selección de región y pantallas de información. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    /**
     * Rebuilt before each test; the menu intents and the settings screen are started from it.
     */
    private MainActivity principal;

    @Before
    public void preparar() throws Exception {
        Pruebas.preparar();
        principal = Pruebas.arrancar().get();
    }

    private Intent desdeElMenu(int opcion) {
        return Pruebas.desdeElMenu(principal, opcion);
    }

    private Configuration abrirConfiguracion(Class<?> fragmento) {
        return Pruebas.abrirConfiguracion(principal, fragmento);
    }

    private static PreferenceFragment fragmento(Configuration configuracion) {
        return Pruebas.fragmento(configuracion);
    }

    private static void pulsar(PreferenceFragment fragmento, String clave) {
        Pruebas.pulsar(fragmento, clave);
    }

    /**
     * Collects every message logged under the tag, in order. Tests compare the first or last
     * subscription call, or count how many registrations have happened.
     */
    private static List<String> avisosPush() {
        List<String> avisos = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            avisos.add(item.msg);
        }
        return avisos;
    }

    @Test
    public void laConfiguracionAbreDesdeElMenuConSusCabecerasYLaFlechaVuelve() {
        Configuration configuracion = abrirConfiguracion(null);
        // The settings list shows two headers.
        assertEquals(2, configuracion.getListAdapter().getCount());
        ActionBar barra = configuracion.getSupportActionBar();
        // Masks the display options so only the up and logo bits are compared; other bits the
        // theme sets do not affect the check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO,
                barra.getDisplayOptions() & (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO));

        // La flecha sube a MainActivity, su actividad padre
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(configuracion).getComponent().getClassName());
        shadowOf(configuracion).clickMenuItem(android.R.id.home);
        // The up arrow finishes the settings activity instead of starting a new parent.
        assertTrue(configuracion.isFinishing());
    }

    @Test
    public void lasNotificacionesSeActivanSeAjustanYSeDesactivan() {
        Configuration configuracion = abrirConfiguracion(Configuration.NotificationsPreferenceFragment.class);
        PreferenceFragment notificaciones = fragmento(configuracion);
        // El tono es el del canal de MainActivity
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.getLastPathSegment(),
                notificaciones.findPreference(Configuration.PROPERTY_TONO).getSummary());

        // Turning notifications on enables the options that depend on it and logs one subscription
        // to the event topic.
        pulsar(notificaciones, Configuration.PROPERTY_RECIBIR_NOTIFICACIONES);
        assertTrue(Configuration.leerConfiguracionRecibirNotificaciones(configuracion));
        assertTrue(notificaciones.findPreference(Configuration.PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES).isEnabled());
        assertEquals("subscribeToTopic /topics/eventos_android", avisosPush().get(0));

        // Activar la magnitud mínima y cambiarla vuelve a registrar cada vez
        pulsar(notificaciones, Configuration.PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES);
        // The count goes from one to two, because enabling the minimum magnitude registers again.
        assertEquals(2, avisosPush().size());
        pulsar(notificaciones, Configuration.PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES);
        // Picks the entry at index 7 of the magnitude list. The checks below expect it stored as
        // 4.5, shown as the summary, and followed by a third registration.
        shadowOf(Pruebas.alerta()).clickOnItem(7);
        Pruebas.idle();
        assertEquals(4.5, Configuration.leerConfiguracionMagnitudMinimaNotificaciones(configuracion), 0);
        assertEquals("4.5", notificaciones.findPreference(Configuration.PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES).getSummary());
        assertEquals(3, avisosPush().size());

        // La región abre el mapa para la región de las notificaciones
        pulsar(notificaciones, Configuration.PROPERTY_ACTIVAR_REGION_NOTIFICACIONES);
        // regionVisualizacion false is the mode in which the map screen saves the notifications
        // region, as the next test sets up directly.
        assertFalse(Configuration.regionVisualizacion);
        assertEquals(SeleccionRegion.class.getName(), shadowOf(configuracion).getNextStartedActivity().getComponent().getClassName());

        // El tono se elige en los ajustes del canal
        pulsar(notificaciones, Configuration.PROPERTY_TONO);
        Intent canal = shadowOf(configuracion).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, canal.getAction());
        // The tone is not kept in the app's settings; the system settings screen opens for
        // MainActivity's channel id.
        assertEquals(MainActivity.CANAL_EVENTOS, canal.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        pulsar(notificaciones, Configuration.PROPERTY_RECIBIR_NOTIFICACIONES);
        assertFalse(Configuration.leerConfiguracionRecibirNotificaciones(configuracion));
        // Turning notifications off disables the region option, and the last logged call is the
        // unsubscribe.
        assertFalse(notificaciones.findPreference(Configuration.PROPERTY_ACTIVAR_REGION_NOTIFICACIONES).isEnabled());
        assertEquals("unsubscribeFromTopic /topics/eventos_android", avisosPush().get(avisosPush().size() - 1));
    }

    @Test
    public void laRegionDeLasNotificacionesSeGuardaYVuelveARegistrar() {
        // Set before the activity is built, so the map opens in notifications mode and the saved
        // bounds go into the *_not fields.
        Configuration.regionVisualizacion = false;
        SeleccionRegion region = Robolectric.buildActivity(SeleccionRegion.class).setup().get();
        WebView mapa = (WebView) region.findViewById(R.id.MapConfigWebView);
        assertEquals("file:///android_asset/visualizador_tproximos/sismologia/tproximos/prox.html", shadowOf(mapa).getLastLoadedUrl());

        // Guardar pide al mapa su extensión; la página la devuelve por recoverParams
        Pruebas.responder(BUTTON_POSITIVE);
        shadowOf(region).clickMenuItem(R.id.action_guardar);
        assertTrue(shadowOf(mapa).getLastLoadedUrl().contains("android.recoverParams( \"zoom\""));
        // These are the seven values the page would send back, one recoverParams call each; the
        // saved bounds then read 44, 4, 36 and -10.
        String[][] extension = {{"nelat", "44"}, {"nelon", "4"}, {"swlat", "36"}, {"swlon", "-10"}, {"cenlat", "40"}, {"cenlon", "-3"}, {"zoom", "5"}};
        for (String[] p : extension) {
            region.recoverParams(p[0], p[1]);
        }
        // Lets posted work run before the stored values are read back.
        Pruebas.idle();
        // Reloads the static *_not fields from stored settings, so the checks see what was saved
        // rather than what was left in memory.
        Configuration.leerConfiguracionRegionNotificaciones(region);
        assertEquals(44.0, Configuration.nelat_not, 0);
        assertEquals(4.0, Configuration.nelon_not, 0);
        assertEquals(36.0, Configuration.swlat_not, 0);
        assertEquals(-10.0, Configuration.swlon_not, 0);
        assertEquals("subscribeToTopic /topics/eventos_android", avisosPush().get(0));

        assertEquals(Pruebas.texto(R.string.mensaje_region_guardada_subtitulo_notif), String.valueOf(shadowOf(Pruebas.alerta()).getMessage()));
        Pruebas.responder(BUTTON_POSITIVE);
        assertTrue(region.isFinishing());
    }

    @Test
    public void informacionYAcercaDeMuestranSuContenido() {
        Information informacion = Robolectric.buildActivity(Information.class, desdeElMenu(R.id.action_informacion)).setup().get();
        assertEquals("file:///android_asset/qhacer.html", shadowOf((WebView) informacion.findViewById(R.id.webView)).getLastLoadedUrl());
        shadowOf(informacion).clickMenuItem(android.R.id.home);
        assertTrue(informacion.isFinishing());

        AcercaDe acercaDe = Robolectric.buildActivity(AcercaDe.class, desdeElMenu(R.id.action_acercade)).setup().get();
        List<String> textos = new ArrayList<>();
        // Gathers the text of every TextView under the content root, depth first, because the
        // about screen's texts are checked by content rather than by id.
        textos(acercaDe.findViewById(android.R.id.content), textos);
        assertTrue(textos.contains(Pruebas.texto(R.string.app_name)));
        assertTrue(textos.contains("Versión " + BuildConfig.VERSION_NAME));
    }

    /**
     * Recurses through ViewGroups; a view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private static void textos(android.view.View vista, List<String> textos) {
        if (vista instanceof TextView) {
            textos.add(((TextView) vista).getText().toString());
        } else if (vista instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) vista).getChildCount(); i++) {
                textos(((android.view.ViewGroup) vista).getChildAt(i), textos);
            }
        }
    }
}
