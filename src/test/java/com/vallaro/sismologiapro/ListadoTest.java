/*
 * Robolectric tests that start MainActivity through Pruebas, serve a fixed CSV of three events
 * from the simulated server, and read what the list adapter renders for each row. Reloads go
 * through the reload menu item, and results are read only after the main looper idles. The tests
 * cover row contents and magnitude colours, the start-up permission request, the notification
 * channel and the topic subscription, downloads that fail or hang until the error alert appears,
 * display filtering by minimum magnitude and by region, and the relative time from
 * Herramientas.parseHace. Tests change static fields of MainActivity, so each test relies on
 * preparar resetting them first.
 */
package com.vallaro.sismologiapro;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arranque, lista, descarga fallida, recarga y filtro de visualización. */
@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    @Before
    public void preparar() throws Exception {
        // Runs before every test, so the static activity state, the served CSV and the AsyncTask
        // executor start from the same point whatever the previous test left behind.
        Pruebas.preparar();
    }

    private static String celda(View fila, int id) {
        // The cast fails on a view that is not a TextView, and a missing id throws, so the test
        // fails instead of comparing wrong text.
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * Joins each row's location text with a trailing ';', building a fresh row view from the
     * adapter at each position; three rows give "GRANADA;PAMPLONA.NA;GOLFO DE CADIZ;" and an empty
     * list gives an empty string.
     */
    private static String lugares(MainActivity actividad) {
        ListView lista = Pruebas.lista(actividad);
        StringBuilder lugares = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            lugares.append(celda(lista.getAdapter().getView(i, null, lista), R.id.texto_localizacion)).append(';');
        }
        return lugares.toString();
    }

    @Test
    public void alArrancarListaLosTerremotosDescargados() {
        // El usuario está en Granada
        Pruebas.localizacion(37.18, -3.70);
        // The location is set before launch so the distance column has a position to measure from:
        // from (37.18, -3.70) to Granada's event at (37.18, -3.60) is 0.1 degree of longitude,
        // about 8.9 km at that latitude, shown as 8km.
        MainActivity actividad = Pruebas.arrancar().get();
        ListView lista = Pruebas.lista(actividad);

        // One row per served event, in the order the CSV lists them.
        assertEquals(3, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("GRANADA", celda(fila, R.id.texto_localizacion));
        assertEquals("3.4", celda(fila, R.id.texto_magnitud));
        assertEquals("8km", celda(fila, R.id.texto_distancia));
        assertEquals("2026/12/12 20:41:10", celda(fila, R.id.texto_hora));
        // The elapsed-time text depends on the current clock, so it is compared with parseHace's
        // own output instead of a fixed string.
        assertEquals(Herramientas.parseHace("2026/12/12 20:41:10"), celda(fila, R.id.texto_hace));

        // Colores de la magnitud: rojo desde 3, naranja desde 2 y el de siempre por debajo
        View naranja = lista.getAdapter().getView(1, null, lista);
        View normal = lista.getAdapter().getView(2, null, lista);
        // Rows 0, 1 and 2 hold magnitudes 3.4, 2.1 and 1.6, so they hit the red, orange and
        // default cases in turn; no fixed value is asserted for the default, so it is compared
        // with the colour of the time cell in the same row.
        assertEquals(Color.rgb(255, 0, 0), ((TextView) fila.findViewById(R.id.texto_magnitud)).getCurrentTextColor());
        assertEquals(Color.rgb(255, 165, 0), ((TextView) naranja.findViewById(R.id.texto_magnitud)).getCurrentTextColor());
        assertEquals(((TextView) normal.findViewById(R.id.texto_hora)).getCurrentTextColor(),
                ((TextView) normal.findViewById(R.id.texto_magnitud)).getCurrentTextColor());
    }

    @Test
    public void alArrancarPideLaLocalizacionCreaElCanalYSeSuscribe() {
        // Fine location is denied before launch so the activity has to request it, and the
        // notifications preference is turned on before start-up; the subscription is checked
        // through the first FirebaseMessaging log line.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Pruebas.preferencia(Configuration.PROPERTY_RECIBIR_NOTIFICACIONES, true);
        ActivityController<MainActivity> controlador = Pruebas.arrancar();
        MainActivity actividad = controlador.get();
        ShadowActivity.PermissionsRequest peticion = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, peticion.requestedPermissions[0]);
        assertNotNull(((NotificationManager) actividad.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(MainActivity.CANAL_EVENTOS));
        assertEquals("subscribeToTopic /topics/eventos_android", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);

        // The GPS request count is read before the grant, so the later check measures only the
        // registration added by resuming after the grant.
        int registros = shadowOf(MainActivity.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        // Concedido el permiso, la lista se registra para recibir la localización al volver
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        actividad.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The pause and resume cycle is what makes the activity register; after it,
        // reiniciarLocalizacion is false and there is exactly one more GPS request.
        controlador.pause().resume();
        assertFalse(MainActivity.reiniciarLocalizacion);
        assertEquals(registros + 1, shadowOf(MainActivity.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void unaDescargaFallidaAvisaYLaRecargaVuelveADescargar() throws Exception {
        // With the server stopped before launch, the start-up download fails, so an error alert
        // already exists and the list is empty.
        Pruebas.servidor.detener();
        MainActivity actividad = Pruebas.arrancar().get();
        android.app.AlertDialog primera = Pruebas.alerta();
        assertEquals("No se ha podido acceder a los datos.", Pruebas.titulo(primera));
        assertEquals(0, Pruebas.lista(actividad).getAdapter().getCount());

        // Un listado sin la línea de cabecera también es un fallo
        Pruebas.servidor.iniciar();
        // Raw bytes skip Pruebas.servir, so the body is a single event row with no "Listado" line
        // and no header.
        Pruebas.servidor.servirCsv((Pruebas.EVENTOS[0] + "\n").getBytes());
        shadowOf(actividad).clickMenuItem(R.id.action_recargar);
        Pruebas.idle();
        // assertNotSame shows that the reload raised a new alert rather than leaving the first one
        // as the latest.
        assertNotSame(primera, Pruebas.alerta());
        assertEquals("No se ha podido acceder a los datos.", Pruebas.titulo(Pruebas.alerta()));
        assertEquals(0, Pruebas.lista(actividad).getAdapter().getCount());

        // With a proper CSV, the same reload fills all three rows in the order served.
        Pruebas.servir(Pruebas.EVENTOS);
        shadowOf(actividad).clickMenuItem(R.id.action_recargar);
        Pruebas.idle();
        assertEquals("GRANADA;PAMPLONA.NA;GOLFO DE CADIZ;", lugares(actividad));
    }

    @Test
    public void laRecargaEnSegundoPlanNoTocaLaListaMostrada() throws Exception {
        MainActivity actividad = Pruebas.arrancar().get();
        ListView lista = Pruebas.lista(actividad);
        List<Runnable> tareas = new ArrayList<>();
        // Capturing tasks in a list holds back the reload's background job, which would otherwise
        // run inline under the executor preparar installs.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        Pruebas.servir(Pruebas.EVENTOS[0]);
        shadowOf(actividad).clickMenuItem(R.id.action_recargar);
        // The captured job runs on a real thread and is joined, so the download finishes off the
        // main looper while its posted result is still waiting.
        Thread descarga = new Thread(tareas.get(0));
        descarga.start();
        descarga.join();
        // Descargado, pero aún sin pasar a la tabla: el adaptador cuenta las filas que la lista muestra
        assertEquals(lista.getCount(), lista.getAdapter().getCount());
        // Only once the main looper runs does the list show the single served event.
        Pruebas.idle();
        assertEquals("GRANADA;", lugares(actividad));
    }

    @Test
    public void unServidorQueNoRespondeAcabaEnElAvisoDeError() throws Exception {
        MainActivity actividad = Pruebas.arrancar().get();
        Pruebas.servidor.detener();
        // Acepta la conexión y no contesta; al cerrarse, a los 30 s, la corta
        try (ServerSocket mudo = new ServerSocket(Pruebas.servidor.getPuerto(), 50, InetAddress.getLoopbackAddress())) {
            // A daemon timer cannot keep the JVM alive; it closes the silent socket after 30 s,
            // which also ends the wait if the client never gives up.
            new Timer(true).schedule(new TimerTask() {
                public void run() {
                    try {
                        mudo.close();
                    } catch (Exception e) {
                    }
                }
            }, 30000);
            long inicio = System.currentTimeMillis();
            shadowOf(actividad).clickMenuItem(R.id.action_recargar);
            Pruebas.idle();
            // The error must arrive in under 20 s, while the socket is still open and silent, well
            // before the timer closes it at 30 s.
            assertTrue(System.currentTimeMillis() - inicio < 20000);
            assertEquals("No se ha podido acceder a los datos.", Pruebas.titulo(Pruebas.alerta()));
        }
    }

    @Test
    public void elFiltroDeLaConfiguracionDejaSoloLosTerremotosQueCumplen() {
        MainActivity actividad = Pruebas.arrancar().get();
        // Opens the general preferences fragment from the menu, so the clicks below go through its
        // real preference list.
        Configuration configuracion = Pruebas.abrirConfiguracion(actividad, Configuration.GeneralPreferenceFragment.class);
        PreferenceFragment general = Pruebas.fragmento(configuracion);
        // These three clicks turn on the display filter, turn on the minimum magnitude switch, and
        // open the minimum magnitude chooser.
        Pruebas.pulsar(general, Configuration.PROPERTY_FILTRO_VISUALIZACION);
        Pruebas.pulsar(general, Configuration.PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION);
        Pruebas.pulsar(general, Configuration.PROPERTY_MAGNITUD_MINIMA_VISUALIZACION);
        // Chooser item 4 must be a threshold that keeps only Granada among 3.4, 2.1 and 1.6, so it
        // lies above 2.1 and at or below 3.4.
        shadowOf(Pruebas.alerta()).clickOnItem(4);
        Pruebas.idle();
        shadowOf(actividad).clickMenuItem(R.id.action_recargar);
        Pruebas.idle();
        assertEquals("GRANADA;", lugares(actividad));

        // Sólo la región elegida en el mapa: la página devuelve NE 40,0 y SW 36,-10
        Pruebas.pulsar(general, Configuration.PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION);
        Pruebas.pulsar(general, Configuration.PROPERTY_ACTIVAR_REGION_VISUALIZACION);
        // The region picker is built from the intent the settings screen started, then fed through
        // recoverParams the same keys and values its page would send.
        SeleccionRegion region = Robolectric.buildActivity(SeleccionRegion.class,
                shadowOf(configuracion).getNextStartedActivity()).setup().get();
        for (String[] p : new String[][]{{"nelat", "40"}, {"nelon", "0"}, {"swlat", "36"}, {"swlon", "-10"}, {"cenlat", "38"}, {"cenlon", "-5"}, {"zoom", "6"}}) {
            region.recoverParams(p[0], p[1]);
        }
        shadowOf(actividad).clickMenuItem(R.id.action_recargar);
        Pruebas.idle();
        // Granada (37.18, -3.60) and Cádiz (36.30, -9.84) fall inside latitude 36 to 40 and
        // longitude -10 to 0; Pamplona at latitude 42.81 is north of the box.
        assertEquals("GRANADA;GOLFO DE CADIZ;", lugares(actividad));

        // Sin el filtro vuelven todos
        Pruebas.pulsar(general, Configuration.PROPERTY_FILTRO_VISUALIZACION);
        shadowOf(actividad).clickMenuItem(R.id.action_recargar);
        Pruebas.idle();
        assertEquals("GRANADA;PAMPLONA.NA;GOLFO DE CADIZ;", lugares(actividad));
    }

    @Test
    public void losLimitesDeLaRegionEntranYElRestoSale() {
        MainActivity actividad = Pruebas.arrancar().get();
        HeadlinesFragment lista = (HeadlinesFragment) actividad.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Pruebas.preferencia(Configuration.PROPERTY_FILTRO_VISUALIZACION, true);
        Pruebas.preferencia(Configuration.PROPERTY_ACTIVAR_REGION_VISUALIZACION, true);
        // Given the token order checked in NotificacionesTest, these arguments put the north-east
        // corner at longitude 0, latitude 40 and the south-west corner at longitude -10, latitude
        // 36.
        Configuration.modificarConfiguracionRegionVisualizacion(0, 40, -10, 36, 0, 0, 5, actividad);
        MainActivity.eventos = new java.util.ArrayList<>();
        // The first two points sit exactly on two corners; each of the other four lies 0.5 past
        // the north, south, east or west edge.
        String[][] puntos = {{"40", "0"}, {"36", "-10"}, {"40.5", "-5"}, {"35.5", "-5"}, {"38", "0.5"}, {"38", "-10.5"}};
        for (String[] p : puntos) {
            java.util.Map<String, String> e = new java.util.HashMap<>();
            e.put("Latitud", p[0]);
            e.put("Longitud", p[1]);
            e.put("Magnitud", "1.0");
            MainActivity.eventos.add(e);
        }
        // Filters MainActivity.eventos in place, the list the test has just replaced with the six
        // points.
        lista.ajustarDatosAConfiguracion();
        // Las esquinas quedan dentro; fuera por el norte, el sur, el este y el oeste
        assertEquals(2, MainActivity.eventos.size());
        assertEquals("40", MainActivity.eventos.get(0).get("Latitud"));
        assertEquals("36", MainActivity.eventos.get(1).get("Latitud"));
    }

    @Test
    public void haceCuentaMinutosHorasYDias() {
        // Uses the same date pattern as the times in the served CSV, which is the form parseHace
        // reads.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss", Locale.ENGLISH);
        long ahora = System.currentTimeMillis();
        // Each offset sits a little past a whole unit so the count holds while the test runs: 5
        // min 1 s gives 5 min, 90 min gives 1 hour, 5 h 1 min gives 5 hours, 30 h gives 1 day, and
        // 3 days 1 min gives 3 days.
        assertEquals("Hace 5 min.", Herramientas.parseHace(formato.format(new Date(ahora - 5 * 60000L - 1000))));
        assertEquals("Hace 1 hora", Herramientas.parseHace(formato.format(new Date(ahora - 90 * 60000L))));
        assertEquals("Hace 5 horas", Herramientas.parseHace(formato.format(new Date(ahora - 5 * 3600000L - 60000))));
        assertEquals("Hace 1 día", Herramientas.parseHace(formato.format(new Date(ahora - 30 * 3600000L))));
        assertEquals("Hace 3 días", Herramientas.parseHace(formato.format(new Date(ahora - 3 * 86400000L - 60000))));
        // Text that does not match the pattern yields "?".
        assertEquals("?", Herramientas.parseHace("12-12-2026"));
    }
}
