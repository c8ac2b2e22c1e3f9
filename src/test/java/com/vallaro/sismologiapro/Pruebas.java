/*
 * Shared setup and helpers for the Robolectric tests. One simulated server starts when the class
 * loads, and its port is published through system properties for the listing and report addresses.
 * The helpers serve CSV listings, set preferences and the last known location, launch MainActivity
 * and its settings, and drive lists, menus and alert dialogs. preparar must run before each test:
 * it restarts the server, serves the default three events and resets static fields of the app
 * classes that would otherwise carry over between tests. Several UI helpers end by idling the main
 * looper so posted work is done before the test checks anything.
 */
package com.vallaro.sismologiapro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import servidor.ServidorSimulado;

import static org.robolectric.Shadows.shadowOf;

/** Lo común a las pruebas: el servidor simulado, el estado inicial y los diálogos. */
class Pruebas {

    /**
     * A served listing carries this header after a "Listado" line; servir always adds both, and
     * ListadoTest shows that a body without them is treated as a failure.
     */
    static final String CABECERA = "eventID;local time;origin time;latitude;longitude;depth;magnitude;region description;int";
    // Tres terremotos: Granada (3.4), Pamplona (2.1) y golfo de Cádiz (1.6)
    static final String[] EVENTOS = {
            "es01;2026/12/12 20:41:10;2026/12/12 19:41:10;37.18;-3.60;8;3.4;GRANADA;III",
            "es02;2026/12/12 18:02:45;2026/12/12 17:02:45;42.81;-1.70;12;2.1;PAMPLONA.NA",
            "es03;2026/12/11 23:30:00;2026/12/11 22:30:00;36.30;-9.84;21;1.6;GOLFO DE CADIZ"};

    /**
     * The port actually in use is read back with getPuerto, which the system properties and the
     * silent-socket test depend on.
     */
    static final ServidorSimulado servidor = new ServidorSimulado(0);

    static {
        try {
            // Starting in the static initializer means the port is known before the system
            // properties are set; an IOException is rethrown unchecked because a static
            // initializer cannot throw a checked exception.
            servidor.iniciar();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("sismologia.servidor.listado", "127.0.0.1:" + servidor.getPuerto());
        System.setProperty("sismologia.servidor.informes", "http://127.0.0.1:" + servidor.getPuerto());
    }

    /** Estado de un arranque nuevo: las tareas en segundo plano corren en el hilo principal. */
    static void preparar() throws IOException {
        // Running AsyncTasks inline makes each download finish within the call that started it, so
        // idling the looper is enough to see results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stopping and then starting gives a running server even after a test left it stopped;
        // clearing the request log lets NotificacionesTest index requests from 0.
        servidor.detener();
        servidor.iniciar();
        servidor.peticiones().clear();
        servir(EVENTOS);
        // These statics keep their values across tests in the same JVM, so each one is set back to
        // its starting value here.
        MainActivity.eventos = null;
        MainActivity.posicion = 0;
        MainActivity.localizacion = null;
        MainActivity.botonRecargaAnulado = false;
        MainActivity.mostrarAlertaSentido = true;
        ArticleFragment.seEncuentraCerca = false;
        PreFormulario.tipo = PreFormulario.NOMBRE_PROVINCIA;
        PreFormulario.provincia_sel = null;
        PreFormulario.municipio_sel = null;
        PreFormulario.entidad_sel = null;
    }

    static void servir(String... filas) {
        // The body is a "Listado" line, the header, then one line per row, each ending in '\n' and
        // encoded as ISO-8859-1; with no rows only the two leading lines are served.
        StringBuilder csv = new StringBuilder("Listado\n" + CABECERA + "\n");
        for (String fila : filas) {
            csv.append(fila).append('\n');
        }
        servidor.servirCsv(csv.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    static void preferencia(String clave, Object valor) {
        // Booleans are stored as booleans and any other value is cast to String, so passing
        // another type throws ClassCastException; commit writes synchronously, so the next read
        // already sees the value.
        if (valor instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(contexto()).edit().putBoolean(clave, (Boolean) valor).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(contexto()).edit().putString(clave, (String) valor).commit();
        }
    }

    /** El usuario está en (lat, lon) según la red. */
    static void localizacion(double lat, double lon) {
        // Only the network provider's last known location is set.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf((LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    static ActivityController<MainActivity> arrancar() {
        // setup takes the activity to the resumed, visible state; the idle that follows lets the
        // start-up download post its result.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static ListView lista(MainActivity actividad) {
        // The list lives in its own fragment on tablets and in the shared container otherwise, so
        // the id depends on MainActivity.isTablet.
        return ((HeadlinesFragment) actividad.getSupportFragmentManager()
                .findFragmentById(MainActivity.isTablet ? R.id.headlines_fragment : R.id.fragment_container)).getListView();
    }

    /** Pulsa la fila como lo hace la lista. */
    static void pulsarFila(MainActivity actividad, int fila) {
        ListView lista = lista(actividad);
        // Clicks with a freshly built row view and an id of 0.
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, 0);
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog alerta() {
        // The latest alert shown; tests compare its identity to tell a new alert from an earlier
        // one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String titulo(AlertDialog alerta) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(shadowOf(alerta).getTitle());
    }

    /** Pulsa un botón de la última alerta (AlertDialog.BUTTON_POSITIVE o BUTTON_NEGATIVE). */
    static void responder(int boton) {
        alerta().getButton(boton).performClick();
        idle();
    }

    static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent desdeElMenu(MainActivity actividad, int opcion) {
        shadowOf(actividad).clickMenuItem(opcion);
        // Returns the intent the menu item started, which callers use to build the next activity.
        return shadowOf(actividad).getNextStartedActivity();
    }

    /** Abre la configuración desde el menú; con un fragmento, directamente en él. */
    static Configuration abrirConfiguracion(MainActivity actividad, Class<?> fragmento) {
        Intent intent = desdeElMenu(actividad, R.id.action_configuracion);
        if (fragmento != null) {
            // EXTRA_SHOW_FRAGMENT takes the class name, so the settings open directly on that
            // fragment.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmento.getName());
        }
        Configuration configuracion = Robolectric.buildActivity(Configuration.class, intent).setup().get();
        idle();
        return configuracion;
    }

    static PreferenceFragment fragmento(Configuration configuracion) {
        // The first fragment in the settings activity's fragment manager, which is the one
        // requested through abrirConfiguracion.
        return (PreferenceFragment) configuracion.getFragmentManager().getFragments().get(0);
    }

    /** Pulsa la preferencia en su lista, como el usuario. */
    static void pulsar(PreferenceFragment fragmento, String clave) {
        // The preference's row is found by identity among the adapter items and clicked with both
        // position and id set to i; a key that has no row clicks nothing.
        ListView lista = (ListView) fragmento.getView().findViewById(android.R.id.list);
        Preference preferencia = fragmento.findPreference(clave);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i) == preferencia) {
                lista.performItemClick(lista, i, i);
            }
        }
        idle();
    }
}
