/*
 * Covers the felt-earthquake report from start to end under Robolectric with native graphics. It
 * starts at the detail's "felt it?" dialogs and goes through the date and time pickers. From there
 * it goes either straight to the form, when the user is near the epicentre, or through the
 * province, municipality and entity lists. Then the report text and a photo are sent to the
 * simulated server. Other tests check each page's selection rule, drawing a one-frame animated
 * image through a custom Movie shadow, and the error dialogs shown when sending cannot go ahead.
 * Requests are read back from Pruebas.servidor in the order they arrived.
 */
package com.vallaro.sismologiapro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import servidor.ServidorSimulado;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Informe de terremoto sentido: cerca del epicentro, por lugar, reglas de las páginas y errores. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormularioTest {

    @Before
    public void preparar() throws Exception {
        Pruebas.preparar();
        // Storage permissions are granted up front so that picking or writing a photo file does
        // not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Del detalle de Granada a la pregunta de cercanía, sentido el 12/12/2026 a las 20:41. */
    private static MainActivity hastaLaPreguntaDeCercania() {
        MainActivity actividad = Pruebas.arrancar().get();
        Pruebas.pulsarFila(actividad, 0);
        assertTrue(Pruebas.titulo(Pruebas.alerta()).startsWith(Pruebas.texto(R.string.texto_sentido_a)));
        Pruebas.responder(BUTTON_POSITIVE);
        assertEquals(Pruebas.texto(R.string.avisoImportanciaHora_titulo), Pruebas.titulo(Pruebas.alerta()));
        Pruebas.responder(BUTTON_POSITIVE);
        ((DatePickerDialog) Pruebas.alerta()).updateDate(2026, 11, 12);
        Pruebas.responder(BUTTON_POSITIVE);
        ((TimePickerDialog) Pruebas.alerta()).updateTime(20, 41);
        Pruebas.responder(BUTTON_POSITIVE);
        // The flow stops at the proximity question, so each test answers it yes or no.
        assertEquals(Pruebas.texto(R.string.texto_cabecera_preformulario0), Pruebas.titulo(Pruebas.alerta()));
        return actividad;
    }

    private static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        // Runs the work posted during setup so the first checks see a settled screen.
        Pruebas.idle();
        return actividad;
    }

    private static void pulsar(Activity actividad, int id) {
        actividad.findViewById(id).performClick();
        Pruebas.idle();
    }

    private static void elegir(Activity actividad, int posicion) {
        ListView lista = (ListView) actividad.findViewById(R.id.list);
        // performItemClick needs a row view; a fresh one from the adapter is enough to fire the
        // list's click listener with that position.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, 0);
        Pruebas.idle();
    }

    private static Formulario formulario() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Formulario.class);
        // Opens the form directly with a user time extra in the day;hour:minute form, so the test
        // does not have to go through the detail.
        return abrir(Formulario.class, intent.putExtra(ArticleFragment.FECHA_USUARIO_KEY, "1/1/2026;10:0"));
    }

    private static ServidorSimulado.Peticion peticion(int i) {
        // Requests are counted in arrival order: 0 is the report and 1 the image.
        return Pruebas.servidor.peticiones().get(i);
    }

    @Test
    public void cercaDelEpicentroEnviaElLugarActualYUnaFotoDeLaGaleria() throws Exception {
        // About 2 km from the Granada event at 37.18, -3.60; the report sends this position as
        // A:37.2,-3.6.
        Pruebas.localizacion(37.20, -3.60);
        MainActivity actividad = hastaLaPreguntaDeCercania();
        Pruebas.responder(BUTTON_POSITIVE);

        Formulario formulario = abrir(Formulario.class, shadowOf(actividad).getNextStartedActivity());
        // Image 2 on page 1 and image 1 on page 2 become the codes 2 and 5 that follow S: in the
        // report.
        pulsar(formulario, R.id.imagen02);
        pulsar(formulario, R.id.boton_siguiente);
        pulsar(formulario, R.id.imagen01);
        // The first four presses reach page 6, and the fifth, on the last page, starts sending.
        for (int pagina = 2; pagina <= 6; pagina++) {
            pulsar(formulario, R.id.boton_siguiente);
        }
        // En la última página "siguiente" envía: con comentario
        assertEquals(Pruebas.texto(R.string.mensaje_comentarios_subtitulo), String.valueOf(shadowOf(Pruebas.alerta()).getMessage()));
        Pruebas.responder(BUTTON_POSITIVE);
        ((EditText) shadowOf(Pruebas.alerta()).getView()).setText("Se movió la lámpara");
        // Two more confirmations are needed before the report request reaches the server.
        Pruebas.responder(BUTTON_POSITIVE);
        Pruebas.responder(BUTTON_POSITIVE);

        assertEquals("Formulario", peticion(0).tipo());
        // The fields are the event id, the place (A: with coordinates when near), the selected
        // codes, the felt time and the comment.
        assertEquals("E:es01 L:A:37.2,-3.6 S:2,5 F:12/12/2026;20:41 C:Se movió la lámpara", peticion(0).texto());

        // La foto, de la galería
        assertEquals(Pruebas.texto(R.string.mensaje_enviarimagen_titulo), Pruebas.titulo(Pruebas.alerta()));
        Pruebas.responder(BUTTON_POSITIVE);
        // Choosing the negative answer goes to the gallery, whose chooser wraps an
        // ACTION_GET_CONTENT intent.
        Pruebas.responder(BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult galeria = shadowOf(formulario).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) galeria.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri foto = Uri.parse("content://galeria/foto1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves a small PNG for the chosen URI. The upload below starts with
        // the JPEG marker bytes FF D8, so the image is re-encoded before it is sent.
        shadowOf(formulario.getContentResolver()).registerInputStream(foto, new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(formulario).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(foto));
        Pruebas.idle();

        assertEquals("Imagen", peticion(1).tipo());
        // The image request carries the report's event id in its Event-Id header.
        assertEquals("es01", peticion(1).cabeceras.get("Event-Id"));
        assertEquals((byte) 0xFF, peticion(1).cuerpo[0]);
        assertEquals((byte) 0xD8, peticion(1).cuerpo[1]);
        assertEquals(Pruebas.texto(R.string.mensaje_enviarimagen_correcto), String.valueOf(shadowOf(Pruebas.alerta()).getMessage()));
        Pruebas.responder(BUTTON_POSITIVE);
        assertTrue(formulario.isFinishing());
    }

    @Test
    public void porLugarEligeProvinciaMunicipioYEntidadYEnviaUnaFotoDeLaCamara() throws Exception {
        // En Jaén, a unos 66 km del terremoto de Granada
        Pruebas.localizacion(37.77, -3.79);
        MainActivity actividad = hastaLaPreguntaDeCercania();
        Pruebas.responder(BUTTON_NEGATIVE);

        PreFormulario provincia = abrir(PreFormulario.class, shadowOf(actividad).getNextStartedActivity());
        // The first list has 52 provinces, and row 17 leads to a municipality list whose first
        // entry is Granada.
        assertEquals(52, ((ListView) provincia.findViewById(R.id.list)).getAdapter().getCount());
        elegir(provincia, 17);
        Intent aMunicipio = shadowOf(provincia).getNextStartedActivityForResult().intent;
        PreFormulario municipio = abrir(PreFormulario.class, aMunicipio);
        assertEquals("Granada", ((ListView) municipio.findViewById(R.id.list)).getAdapter().getItem(0));

        // La flecha vuelve a las provincias, que siguen abiertas
        shadowOf(municipio).clickMenuItem(android.R.id.home);
        assertTrue(municipio.isFinishing());
        // Robolectric does not pass results back on its own, so the child's result code is handed
        // over by hand; a back from the municipalities must leave the provinces open.
        shadowOf(provincia).receiveResult(aMunicipio, shadowOf(municipio).getResultCode(), null);
        assertFalse(provincia.isFinishing());
        elegir(provincia, 17);
        municipio = abrir(PreFormulario.class, shadowOf(provincia).getNextStartedActivityForResult().intent);
        elegir(municipio, 0);
        Intent aEntidad = shadowOf(municipio).getNextStartedActivityForResult().intent;
        PreFormulario entidad = abrir(PreFormulario.class, aEntidad);

        // El botón atrás también vuelve sólo un nivel, a los municipios
        entidad.onBackPressed();
        assertTrue(entidad.isFinishing());
        shadowOf(municipio).receiveResult(aEntidad, shadowOf(entidad).getResultCode(), null);
        assertFalse(municipio.isFinishing());
        elegir(municipio, 0);
        aEntidad = shadowOf(municipio).getNextStartedActivityForResult().intent;
        entidad = abrir(PreFormulario.class, aEntidad);
        assertEquals(Pruebas.texto(R.string.preformulario3_name), String.valueOf(entidad.getTitle()));
        elegir(entidad, 0);
        Intent aFormulario = shadowOf(entidad).getNextStartedActivityForResult().intent;
        Formulario formulario = abrir(Formulario.class, aFormulario);

        pulsar(formulario, R.id.imagen01);
        // Sends from the menu after one choice on page 1, so the codes read S:1 and the place is
        // B: with the province, municipality and entity codes.
        shadowOf(formulario).clickMenuItem(R.id.action_send);
        // The negative answer declines the comment and the positive one confirms, so nothing
        // follows C:.
        Pruebas.responder(BUTTON_NEGATIVE);
        Pruebas.responder(BUTTON_POSITIVE);
        assertEquals("E:es01 L:B:18,087,000100 S:1 F:12/12/2026;20:41 C:", peticion(0).texto());

        // La foto, de la cámara: escribe el fichero que se le indica
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "camara";
        camara.activityInfo.name = "Camara";
        // Registers an app for ACTION_IMAGE_CAPTURE so the camera option has an activity to
        // resolve to.
        shadowOf(formulario.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        Pruebas.responder(BUTTON_POSITIVE);
        Pruebas.responder(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult foto = shadowOf(formulario).getNextStartedActivityForResult();
        // The camera intent names its output file in EXTRA_OUTPUT, and a PNG is written there the
        // way a camera app would.
        File fichero = new File(((Uri) foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream salida = new FileOutputStream(fichero)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        shadowOf(formulario).receiveResult(foto.intent, Activity.RESULT_OK, null);
        Pruebas.idle();
        assertEquals("Imagen", peticion(1).tipo());
        assertEquals((byte) 0xFF, peticion(1).cuerpo[0]);
        Pruebas.responder(BUTTON_POSITIVE);
        assertTrue(formulario.isFinishing());

        // Al cerrarse el formulario se cierra toda la cadena de lugares
        shadowOf(entidad).receiveResult(aFormulario, Activity.RESULT_CANCELED, null);
        shadowOf(municipio).receiveResult(aEntidad, Activity.RESULT_CANCELED, null);
        assertTrue(entidad.isFinishing());
        assertTrue(municipio.isFinishing());
    }

    @Test
    public void laAlertaSoloSeOfreceSiLaMagnitudAlcanzaLaDistancia() {
        // Pamplona, magnitud 2.1: se pregunta hasta 50 km del epicentro
        Pruebas.localizacion(43.41, -1.70);
        MainActivity actividad = Pruebas.arrancar().get();
        Pruebas.pulsarFila(actividad, 1);
        // At 66 km this magnitude's limit is exceeded, so no dialog opens.
        assertEquals("66km", ((android.widget.TextView) actividad.findViewById(R.id.texto_distancia_detalle)).getText().toString());
        assertFalse(Pruebas.alerta().isShowing());

        shadowOf(actividad).clickMenuItem(android.R.id.home);
        Pruebas.idle();
        // Cleared before the new position so the next detail measures distance from 43.21, -1.70
        // instead of the earlier fix.
        MainActivity.localizacion = null;
        Pruebas.localizacion(43.21, -1.70);
        Pruebas.pulsarFila(actividad, 1);
        // At 44 km, inside the limit, the question opens with the distance in its title.
        assertEquals("¿Lo has sentido? Estás a 44 km del epicentro", Pruebas.titulo(Pruebas.alerta()));
    }

    @Test
    public void cadaTipoDePaginaAplicaSuReglaDeExclusion() {
        Formulario formulario = formulario();
        // Páginas 1, 4 y 6: una sola imagen; pulsarla otra vez la quita
        pulsar(formulario, R.id.imagen01);
        pulsar(formulario, R.id.imagen03);
        assertEquals(Arrays.asList("3"), Formulario.imagenes_seleccionadas);
        assertTrue(formulario.view_imagen03.iluminar);
        assertFalse(formulario.view_imagen01.iluminar);
        pulsar(formulario, R.id.imagen03);
        pulsar(formulario, R.id.imagen04);

        // Páginas 2 y 3: una imagen de cada pareja (5/6, 7/8)
        pulsar(formulario, R.id.boton_siguiente);
        pulsar(formulario, R.id.imagen01);
        pulsar(formulario, R.id.imagen03);
        pulsar(formulario, R.id.imagen02);
        pulsar(formulario, R.id.imagen04);
        // Tracing page 2: imagen01 adds 5 and imagen03 adds 7, then imagen02 swaps 5 for 6 and
        // imagen04 swaps 7 for 8, leaving 4, 6, 8.
        assertEquals(Arrays.asList("4", "6", "8"), Formulario.imagenes_seleccionadas);

        // Página 5: cualquier combinación
        for (int pagina = 2; pagina < 5; pagina++) {
            // Three presses go from page 2 to page 5, where images 1 to 3 add 17, 18 and 19
            // without replacing one another.
            pulsar(formulario, R.id.boton_siguiente);
        }
        pulsar(formulario, R.id.imagen01);
        pulsar(formulario, R.id.imagen02);
        pulsar(formulario, R.id.imagen03);
        assertEquals(Arrays.asList("4", "6", "8", "17", "18", "19"), Formulario.imagenes_seleccionadas);

        // Al volver, la página muestra lo elegido en ella
        pulsar(formulario, R.id.boton_anterior);
        pulsar(formulario, R.id.boton_anterior);
        pulsar(formulario, R.id.boton_anterior);
        assertTrue(formulario.view_imagen02.iluminar);
        assertFalse(formulario.view_imagen01.iluminar);
    }

    /** Movie de un GIF de un solo fotograma: su duración es 0. Cuenta las veces que se dibuja. */
    @Implements(Movie.class)
    public static class MovieDeUnFotograma {
        /**
         * A static counter, reset by the test before drawing, that counts draw calls on any Movie.
         */
        static int dibujado;

        @Implementation
        protected static Movie decodeStream(InputStream stream) {
            // Returns a Movie made through its single long constructor by reflection, so any
            // stream decodes without real GIF data.
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }

        @Implementation
        protected int duration() {
            // Zero duration is the case under test: the view must still draw the single frame.
            return 0;
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
            dibujado++;
        }
    }

    @Test
    @Config(shadows = MovieDeUnFotograma.class)
    public void unaImagenDeUnSoloFotogramaSeDibuja() {
        Formulario formulario = formulario();
        MovieDeUnFotograma.dibujado = 0;
        // Exactly one draw call on the Movie shows that a zero-duration image is drawn rather than
        // skipped.
        formulario.view_imagen01.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        assertEquals(1, MovieDeUnFotograma.dibujado);
    }

    @Test
    public void losErroresDeEnvioSeAvisanSinEnviar() {
        Formulario formulario = formulario();
        shadowOf(formulario).clickMenuItem(R.id.action_send);
        // With nothing selected, sending shows the selection error.
        assertEquals(Pruebas.texto(R.string.mensaje_errorsel_titulo), Pruebas.titulo(Pruebas.alerta()));

        // Sin lugar elegido no se envía
        MainActivity.eventos = new java.util.ArrayList<>();
        // A single event that has only its id; with no place chosen, enviarResultado shows an
        // error and makes no request.
        MainActivity.eventos.add(java.util.Collections.singletonMap("Evento", "es09"));
        pulsar(formulario, R.id.imagen01);
        formulario.enviarResultado();
        assertEquals(Pruebas.texto(R.string.mensaje_enviar_error_titulo), Pruebas.titulo(Pruebas.alerta()));
        assertTrue(Pruebas.servidor.peticiones().isEmpty());

        // Con lugar, pero el servidor no responde
        PreFormulario.provincia_sel = "18";
        PreFormulario.municipio_sel = "087";
        PreFormulario.entidad_sel = "000100";
        // With the server stopped, the send fails after it has been confirmed.
        Pruebas.servidor.detener();
        formulario.enviarResultado();
        AlertDialog confirmar = Pruebas.alerta();
        Pruebas.responder(BUTTON_POSITIVE);
        // The error dialog replaced the confirmation, and the form stays open so the user can try
        // again.
        assertTrue(confirmar != Pruebas.alerta());
        assertEquals(Pruebas.texto(R.string.mensaje_enviar_error_titulo), Pruebas.titulo(Pruebas.alerta()));
        assertFalse(formulario.isFinishing());
    }
}
