/*
 * Tests the Notificaciones calls that send the registration id to the report server and cancel it,
 * reading the type and body of each request from the simulated server in Pruebas. The id is fixed
 * before each test so that request bodies can be compared exactly. The tests also check that a
 * failed send started from the settings screen puts the notifications preference back, and that a
 * stored id is returned only while the stored app version matches the build.
 */
package com.vallaro.sismologiapro;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Llamadas públicas de Notificaciones contra el servidor de informes. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    private Notificaciones notificaciones;

    @Before
    public void preparar() throws Exception {
        Pruebas.preparar();
        notificaciones = new Notificaciones(Pruebas.contexto());
        // Setting the id directly skips any lookup, so every request body starts with "abc".
        notificaciones.regid = "abc";
    }

    @Test
    public void elTokenConFiltrosYLaRenunciaLleganAlServidor() {
        Pruebas.preferencia(Configuration.PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, true);
        Pruebas.preferencia(Configuration.PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES, "4.5");
        Pruebas.preferencia(Configuration.PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, true);
        // North-east corner at longitude 4, latitude 44; south-west corner at longitude -10,
        // latitude 36.
        Configuration.modificarConfiguracionRegionNotificaciones(4, 44, -10, 36, -3, 40, 5, Pruebas.contexto());

        notificaciones.sendRegistrationIdToBackend();
        Pruebas.idle();
        notificaciones.sendCancelRegistrationIdToBackend();
        Pruebas.idle();

        assertEquals("Token", Pruebas.servidor.peticiones().get(0).tipo());
        // The token is the id, then ';', the minimum magnitude, then ':', then north-east latitude
        // and longitude followed by south-west latitude and longitude, all as doubles.
        assertEquals("abc;4.5:44.0,4.0,36.0,-10.0", Pruebas.servidor.peticiones().get(0).texto());
        assertEquals("CancelToken", Pruebas.servidor.peticiones().get(1).tipo());
        assertEquals("abc", Pruebas.servidor.peticiones().get(1).texto());

        // Sin filtros el token sólo lleva el identificador
        Pruebas.preferencia(Configuration.PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, false);
        Pruebas.preferencia(Configuration.PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, false);
        // With both filters off, the parts after ';' and after ':' are empty, which leaves
        // "abc;:".
        assertEquals("abc;:", notificaciones.crearTokenConFiltros());
    }

    @Test
    public void unEnvioRechazadoDesdeLaConfiguracionDeshaceElCambio() {
        Configuration configuracion = Robolectric.buildActivity(Configuration.class).setup().get();
        Pruebas.servidor.detener();
        // A settings activity exists so there is a screen to close, and with the server stopped
        // every send fails.
        notificaciones.seTrabajaDesdeConfiguracion = true;

        // Falla el alta: las notificaciones vuelven a quedar desactivadas
        Configuration.modificarConfiguracionRecibirNotificaciones(true, configuracion);
        notificaciones.sendRegistrationIdToBackend();
        Pruebas.idle();
        assertFalse(Configuration.leerConfiguracionRecibirNotificaciones(configuracion));
        assertEquals(Pruebas.texto(R.string.mensaje_enviar_error_titulo), Pruebas.titulo(Pruebas.alerta()));
        Pruebas.responder(BUTTON_POSITIVE);
        // Confirming the error alert finishes the settings activity.
        assertTrue(configuracion.isFinishing());

        // Falla la baja: vuelven a quedar activadas
        notificaciones.sendCancelRegistrationIdToBackend();
        Pruebas.idle();
        assertTrue(Configuration.leerConfiguracionRecibirNotificaciones(configuracion));

        // Fuera de la configuración un fallo no toca nada
        notificaciones.seTrabajaDesdeConfiguracion = false;
        notificaciones.sendRegistrationIdToBackend();
        Pruebas.idle();
        assertTrue(Configuration.leerConfiguracionRecibirNotificaciones(configuracion));
    }

    @Test
    public void elIdentificadorGuardadoSoloValeParaLaMismaVersion() {
        // The id comes back only while the saved appVersion equals BuildConfig.VERSION_CODE;
        // storing one version lower makes the same call return an empty string.
        PreferenceManager.getDefaultSharedPreferences(Pruebas.contexto()).edit()
                .putString(Notificaciones.PROPERTY_REG_ID, "abc").putInt("appVersion", BuildConfig.VERSION_CODE).commit();
        assertEquals("abc", notificaciones.getRegistrationId(Pruebas.contexto()));

        PreferenceManager.getDefaultSharedPreferences(Pruebas.contexto()).edit()
                .putInt("appVersion", BuildConfig.VERSION_CODE - 1).commit();
        assertEquals("", notificaciones.getRegistrationId(Pruebas.contexto()));
    }
}
