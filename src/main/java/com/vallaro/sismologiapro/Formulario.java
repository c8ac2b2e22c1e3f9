/*
 * An Android form walks the user through six pages of four animated images each and collects their
 * choices in a shared static list, numbered 1 to 24 across pages. Tapping an image toggles it,
 * following per-page rules on which choices exclude each other, and the previous and next buttons
 * redraw the page. Sending asks about an optional comment, then enviarResultado builds a text
 * report from this list and from static state in MainActivity, ArticleFragment and PreFormulario.
 * After a confirmation, EnviarDatos sends the report off the UI thread and may then offer to send
 * a camera or gallery photo as JPEG bytes through a second EnviarDatos run. Nearly every method
 * swallows its exceptions, so a failure usually shows as nothing happening.
 */
package com.vallaro.sismologiapro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Formulario extends AppCompatActivity {

    /**
     * Folder directly under the external storage root where getFile places camera photos.
     */
    private String PICTURES_DIR = "IGN";
    /**
     * Request codes: enviarImagen passes the first two to startActivityForResult and
     * onActivityResult switches on them; onRequestPermissionsResult matches the third.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int GALERIA_REQUEST = 2;
    private static final int REQUEST_EXTERNAL_STORAGE = 3;
    /**
     * Both permissions are requested together, and verificarPermisosAlmacenamiento needs both
     * granted before it skips the request.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set in onCreate so the inner EnviarDatos task can build its ProgressDialog on this activity.
     */
    private Context context;
    /**
     * Written by getFile just before the camera is launched, and read back in onActivityResult to
     * load the captured file.
     */
    private String mCurrentPhotoPath;

    /**
     * Date from the launching intent, sent as the F: field of the report.
     */
    public String fechaUsuario = "";
    /**
     * Current page, 1 to 6; it selects which assets are drawn, offsets the selection numbers by 4
     * per page and sets the button states.
     */
    public int pagina = 1;
    /**
     * Static and reset in onCreate; holds global image numbers as decimal strings, computed as tag
     * + 4 * (pagina - 1), so position 3 on page 2 is "7". Insertion order is the order of the S:
     * field.
     */
    public static List<String> imagenes_seleccionadas;
    /**
     * With DEBUG_1 true, enviarResultado ignores missing data and the task skips the event lookup;
     * with DEBUG_2 true, send errors are ignored. Both start false.
     */
    private boolean DEBUG_1=false, DEBUG_2 = false;

    /**
     * JPEG bytes produced in onActivityResult and read by EnviarDatos when it sends a photo.
     */
    public byte[] imagen;
    /**
     * datos is the report built by enviarResultado; comentario stays empty unless the comment
     * dialog saves text, and keeps that text for later sends.
     */
    public String datos, comentario="";

    /**
     * Rebuilt on every page change and kept as fields so the next redraw can remove them and
     * iluminarImagenesSeleccionadas can flag them.
     */
    GifMovieView view_imagen01, view_imagen02, view_imagen03, view_imagen04;
    /**
     * Asset streams for the current page, passed to the GifMovieView constructors.
     */
    InputStream imagen01, imagen02, imagen03, imagen04;
    /**
     * Shared with EnviarDatos so that onPostExecute can dismiss the dialog that onPreExecute
     * showed.
     */
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // imagen is cleared and orientation requested before the layout is set; the list must
            // exist before dibujarImagenes and the highlight pass. Any exception here leaves the
            // screen half set up with no message.
            super.onCreate(savedInstanceState);
            imagen = null;
            setOrientation();
            setContentView(R.layout.vista_formulario);
            Intent i = getIntent();
            // If the extra is absent this is null, and string concatenation then puts "null" in
            // the F: field.
            fechaUsuario = i.getStringExtra(ArticleFragment.FECHA_USUARIO_KEY);
            context = this;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Replacing the static list drops choices left by an earlier instance of the form.
            imagenes_seleccionadas = new ArrayList<String>();
            dibujarImagenes();
            setupPagina();
            // The instructions dialog appears on every creation, including a recreation of the
            // activity.
            mostrarAlertaInstrucciones();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.formulario_activity_actions, menu);

            return super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The send action takes the same comment-prompt path as the next button on page 6.
            switch (item.getItemId()) {
                case R.id.action_send:
                    mostrarAlertaComentarios();
                    return true;
                case android.R.id.home:
                    // Up navigation closes the form as the back button would, discarding the
                    // choices.
                    super.onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the four GIF assets for the current page, named "icono" + a two-part code + "_" + the
     * escala string resource + ".gif"; with escala "2", the first image of page 1 would be
     * icono01_2.gif. Selection numbers follow screen position, not the icon number in the asset
     * name.
     */
    public void dibujarImagenes() {
        try {
            TextView textviewImagen01 = (TextView) findViewById(R.id.textview_imagen01);
            TextView textviewImagen02 = (TextView) findViewById(R.id.textview_imagen02);
            TextView textviewImagen03 = (TextView) findViewById(R.id.textview_imagen03);
            TextView textviewImagen04 = (TextView) findViewById(R.id.textview_imagen04);
            TextView barra_progreso = (TextView) findViewById(R.id.progreso);
            // A page outside 1 to 6 falls to default, which changes no texts and reuses the
            // previous stream fields.
            switch (pagina) {
                case 1:
                    imagen01 = getAssets().open("icono01_" + getString(R.string.escala) + ".gif");
                    imagen02 = getAssets().open("icono02_" + getString(R.string.escala) + ".gif");
                    imagen03 = getAssets().open("icono18_" + getString(R.string.escala) + ".gif");
                    imagen04 = getAssets().open("icono19_" + getString(R.string.escala) + ".gif");
                    textviewImagen01.setText(R.string.texto_imagen01);
                    textviewImagen02.setText(R.string.texto_imagen02);
                    textviewImagen03.setText(R.string.texto_imagen03);
                    textviewImagen04.setText(R.string.texto_imagen04);
                    // The filled dot marks the current page among the six.
                    barra_progreso.setText("●○○○○○");
                    break;
                case 2:
                    imagen01 = getAssets().open("icono06_" + getString(R.string.escala) + ".gif");
                    imagen02 = getAssets().open("icono07_" + getString(R.string.escala) + ".gif");
                    imagen03 = getAssets().open("icono04_" + getString(R.string.escala) + ".gif");
                    imagen04 = getAssets().open("icono05_" + getString(R.string.escala) + ".gif");
                    textviewImagen01.setText(R.string.texto_imagen05);
                    textviewImagen02.setText(R.string.texto_imagen06);
                    textviewImagen03.setText(R.string.texto_imagen07);
                    textviewImagen04.setText(R.string.texto_imagen08);
                    barra_progreso.setText("○●○○○○");
                    break;
                case 3:
                    imagen01 = getAssets().open("icono13_" + getString(R.string.escala) + ".gif");
                    imagen02 = getAssets().open("icono14_" + getString(R.string.escala) + ".gif");
                    imagen03 = getAssets().open("icono17_" + getString(R.string.escala) + ".gif");
                    imagen04 = getAssets().open("icono15_" + getString(R.string.escala) + ".gif");
                    textviewImagen01.setText(R.string.texto_imagen09);
                    textviewImagen02.setText(R.string.texto_imagen10);
                    textviewImagen03.setText(R.string.texto_imagen11);
                    textviewImagen04.setText(R.string.texto_imagen12);
                    barra_progreso.setText("○○●○○○");
                    break;
                case 4:
                    imagen01 = getAssets().open("icono21_" + getString(R.string.escala) + ".gif");
                    imagen02 = getAssets().open("icono22_" + getString(R.string.escala) + ".gif");
                    imagen03 = getAssets().open("icono23_" + getString(R.string.escala) + ".gif");
                    imagen04 = getAssets().open("icono24_" + getString(R.string.escala) + ".gif");
                    textviewImagen01.setText(R.string.texto_imagen13);
                    textviewImagen02.setText(R.string.texto_imagen14);
                    textviewImagen03.setText(R.string.texto_imagen15);
                    textviewImagen04.setText(R.string.texto_imagen16);
                    barra_progreso.setText("○○○●○○");
                    break;
                case 5:
                    imagen01 = getAssets().open("icono08_" + getString(R.string.escala) + ".gif");
                    imagen02 = getAssets().open("icono10a_" + getString(R.string.escala) + ".gif");
                    imagen03 = getAssets().open("icono10b_" + getString(R.string.escala) + ".gif");
                    imagen04 = getAssets().open("icono20_" + getString(R.string.escala) + ".gif");
                    textviewImagen01.setText(R.string.texto_imagen17);
                    textviewImagen02.setText(R.string.texto_imagen18);
                    textviewImagen03.setText(R.string.texto_imagen19);
                    textviewImagen04.setText(R.string.texto_imagen20);
                    barra_progreso.setText("○○○○●○");
                    break;
                case 6:
                    imagen01 = getAssets().open("icono25_" + getString(R.string.escala) + ".gif");
                    imagen02 = getAssets().open("icono16_" + getString(R.string.escala) + ".gif");
                    imagen03 = getAssets().open("icono26_" + getString(R.string.escala) + ".gif");
                    imagen04 = getAssets().open("icono27_" + getString(R.string.escala) + ".gif");
                    textviewImagen01.setText(R.string.texto_imagen21);
                    textviewImagen02.setText(R.string.texto_imagen22);
                    textviewImagen03.setText(R.string.texto_imagen23);
                    textviewImagen04.setText(R.string.texto_imagen24);
                    barra_progreso.setText("○○○○○●");
                    break;
                default:
                    break;
            }

            FrameLayout layout1 = (FrameLayout) findViewById(R.id.imagen01);
            FrameLayout layout2 = (FrameLayout) findViewById(R.id.imagen02);
            FrameLayout layout3 = (FrameLayout) findViewById(R.id.imagen03);
            FrameLayout layout4 = (FrameLayout) findViewById(R.id.imagen04);

            // The previous page's views are removed first so each frame holds one image; on the
            // first call the fields are still null.
            layout1.removeView(view_imagen01);
            layout2.removeView(view_imagen02);
            layout3.removeView(view_imagen03);
            layout4.removeView(view_imagen04);

            // escala is also parsed as an int here; a NumberFormatException is not caught by the
            // IOException handler below and reaches the caller's catch.
            view_imagen01 = new GifMovieView(this, imagen01, Integer.parseInt(getString(R.string.escala)));
            view_imagen02 = new GifMovieView(this, imagen02, Integer.parseInt(getString(R.string.escala)));
            view_imagen03 = new GifMovieView(this, imagen03, Integer.parseInt(getString(R.string.escala)));
            view_imagen04 = new GifMovieView(this, imagen04, Integer.parseInt(getString(R.string.escala)));

            layout1.addView(view_imagen01);
            layout2.addView(view_imagen02);
            layout3.addView(view_imagen03);
            layout4.addView(view_imagen04);
        } catch (IOException e) {

        }
    }

    /**
     * Back is disabled only on page 1. On page 6 the next button shows the send icon, and
     * paginaSiguiente then opens the comment prompt instead of advancing.
     */
    public void setupPagina() {
        try {
            Button boton_anterior = (Button) findViewById(R.id.boton_anterior);
            Button boton_siguiente = (Button) findViewById(R.id.boton_siguiente);
            if (pagina == 1) {
                boton_anterior.setEnabled(false);
            } else {
                boton_anterior.setEnabled(true);
            }
            if (pagina == 6) {
                boton_siguiente.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.social_send_now, 0);
            } else {
                boton_siguiente.setEnabled(true);
                boton_siguiente.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_forward, 0);
            }
        } catch (Exception e) {

        }
    }

    public void seleccionadaImagen(View v) {
        try {
            // The view tag holds the position "1" to "4"; a null or non-numeric tag throws
            // NumberFormatException and the tap is ignored. Example: tag "2" on page 3 gives 2 + 8
            // = 10.
            int imagenseleccionada = Integer.parseInt((String) v.getTag()) + 4 * (pagina - 1);
            String numimagen = Integer.toString(imagenseleccionada);
            if (imagenes_seleccionadas.contains(numimagen)) {
                imagenes_seleccionadas.remove(numimagen);
            } else {
                // Conflicting choices are cleared before adding, so a page-wide clear cannot
                // remove the new number; tapping a number already present just removes it.
                desactivarImagenPara(imagenseleccionada);
                imagenes_seleccionadas.add(Integer.toString(imagenseleccionada));
            }
            // Updates the highlight flags of all four visible views after any change.
            iluminarImagenesSeleccionadas();
        } catch (NumberFormatException	e) {

        }
    }

    public void desactivarImagenPara(int imagenSeleccion) {
        try {
           // Pages 1, 4 and 6 (pagina - 1 equal to 0, 3 or 5) allow a single choice: all four
           // numbers of the page are cleared, e.g. 13 to 16 on page 4.
           if (pagina - 1 == 0 || pagina - 1 == 3 || pagina - 1 == 5) {
                for (int i = 4 * (pagina - 1) + 1; i <= 4 * pagina; i++){
                    if (imagenes_seleccionadas.contains(Integer.toString(i))) {
                        imagenes_seleccionadas.remove(Integer.toString(i));
                    }
                }
            } else if (pagina - 1 == 4) {

            } else {
                // Pages 2 and 3 pair numbers as (5,6), (7,8), (9,10) and (11,12). Comparing the
                // exact half with the integer division detects parity: 8 gives 4.0 == 4, so 7 is
                // removed; 9 gives 4.5 != 4, so 10 is removed.
                double a = imagenSeleccion / 2.0;
                try {
                    if (a == imagenSeleccion / 2) {
                        if (imagenes_seleccionadas.contains(Integer.toString(imagenSeleccion - 1))) {
                            imagenes_seleccionadas.remove(Integer.toString(imagenSeleccion - 1));
                        }
                    } else {
                        if (imagenes_seleccionadas.contains(Integer.toString(imagenSeleccion + 1))) {
                            imagenes_seleccionadas.remove(Integer.toString(imagenSeleccion + 1));
                        }
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception ex) {

        }
    }

    public void iluminarImagenesSeleccionadas() {
        for (int i=1;i<=4;i++) {
            try{
                boolean iluminar;
                // Maps screen position i to its global number, e.g. i = 2 on page 4 gives 14, and
                // lights it when that number is in the list.
                if (imagenes_seleccionadas.contains(Integer.toString(i+(4*(pagina-1))))) {
                    iluminar = true;
                } else {
                    iluminar = false;
                }

                switch (i) {
                    case 1:
                        view_imagen01.iluminar = iluminar;
                        break;
                    case 2:
                        view_imagen02.iluminar = iluminar;
                        break;
                    case 3:
                        view_imagen03.iluminar = iluminar;
                        break;
                    case 4:
                        view_imagen04.iluminar = iluminar;
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                // An exception, such as a view missing after a failed redraw, stops the loop and
                // leaves later flags unchanged.
                break;
            }
        }
    }

    public void paginaSiguiente(View v) {
        try {
            // Page 6 never advances; it opens the comment prompt instead.
            if (pagina == 6) {
                mostrarAlertaComentarios();
            } else {
                pagina ++;
                // The order matters: dibujarImagenes creates new views, and the highlight pass
                // must run after it, because flags set on the old views would be lost.
                dibujarImagenes();
                setupPagina();
                iluminarImagenesSeleccionadas();
            }
        } catch (Exception e) {
        }
    }

    public void paginaAnterior(View v) {
        try {
            // Mirrors the back button being disabled on page 1.
            if (pagina != 1) {
                pagina --;
                dibujarImagenes();
                setupPagina();
                iluminarImagenesSeleccionadas();
            }
        } catch (Exception e) {
        }
    }

    public void enviarResultado() {
        try {
            Boolean flag = false;
            String numimagenessel = "";
            // Repeats the empty check from mostrarAlertaComentarios, since this method is also
            // reached straight from the dialog buttons.
            if(imagenes_seleccionadas.size() == 0) {
                mostrarAlertaErrorSeleccion();
            } else {

                for (int i=0; i<imagenes_seleccionadas.size(); i++) {
                    // The == test works while numimagenessel is still the initial "" literal;
                    // after that, items are joined with commas in list order, so ["3","7","10"]
                    // gives "3,7,10".
                    if (numimagenessel == "") {
                        numimagenessel = imagenes_seleccionadas.get(i);
                    } else {
                        numimagenessel = numimagenessel + "," + imagenes_seleccionadas.get(i);
                    }
                }

                // Calculo el numero de evento
                String evento = "0";
                // The event id is read from the map at MainActivity.posicion under key "Evento";
                // with no event list, flag marks the report as unsendable unless DEBUG_1 is set.
                if (MainActivity.eventos != null) {
                    evento = MainActivity.eventos.get(MainActivity.posicion).get("Evento");
                } else {
                    if (!DEBUG_1) {
                        flag = true;
                    }
                }

                // This placeholder survives only when the province, municipality or entity choice
                // is missing, a case that flag blocks unless DEBUG_1 is set.
                datos = "E:DEBUG";
                if (!ArticleFragment.seEncuentraCerca) {
                    if (PreFormulario.provincia_sel == null || PreFormulario.municipio_sel == null || PreFormulario.entidad_sel == null) {
                        if (!DEBUG_1) {
                            flag = true;
                        }
                    } else {
                        // Address form: "E:123 L:B:prov,mun,ent S:1,6 F:date C:text", built from
                        // the static choices in PreFormulario.
                        datos = "E:" + evento + " L:" + "B:" + PreFormulario.provincia_sel + "," + PreFormulario.municipio_sel + "," + PreFormulario.entidad_sel + " S:" + numimagenessel + " F:" + fechaUsuario + " C:" + comentario;
                    }
                } else {
                    // Coordinate form used when ArticleFragment.seEncuentraCerca is true; with no
                    // location the coordinates stay empty and flag is set.
                    String latitud = "";
                    String longitud = "";
                    if (MainActivity.localizacion != null) {
                        longitud = Double.toString(MainActivity.localizacion.getLongitude());
                        latitud = Double.toString(MainActivity.localizacion.getLatitude());
                    } else {
                        if (!DEBUG_1) {
                            flag = true;
                        }
                    }
                    // Example with event "123", latitude 40.4, longitude -3.7 and selections 1 and
                    // 6: "E:123 L:A:40.4,-3.7 S:1,6 F:date C:".
                    datos = "E:" + evento + " L:" + "A:" + latitud + "," + longitud + " S:" + numimagenessel + " F:" + fechaUsuario + " C:" + comentario;
                }

                // Missing data only shows the send error; nothing is sent and the form stays open.
                if (flag) {
                    mostrarAlertaErrorAlEnviar();
                } else {
                    mostrarAlertaEnviarDatos();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * valor doubles as the request code that onActivityResult receives.
     */
    public void enviarImagen(int valor) throws IOException {
        try {
            // The camera is launched only if some activity handles ACTION_IMAGE_CAPTURE; the file
            // Uri passed as EXTRA_OUTPUT makes the camera write the full image to the path that
            // onActivityResult reads.
            if (valor == CAMERA_REQUEST) {
                if(isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    // If getFile returns null, Uri.fromFile throws, the catch below swallows it
                    // and no dialog appears.
                    File imagefile = getFile(this);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagefile));
                    startActivityForResult(intent, valor);
                } else {
                    mostrarAlertaErrorImagen();
                }
            } else if (valor == GALERIA_REQUEST) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), valor);
            }
        } catch (Exception e) {
        }
    }

    private File getFile(Context context) {
        try {
            // mkdir creates a single folder level, and its result is not checked.
            File file = new File(Environment.getExternalStorageDirectory(), PICTURES_DIR);
            if(!file.exists()) {
                file.mkdir();
            }
            // Random suffix from 0 to 99999, e.g. "Image-4821.jpg", so a name can repeat across
            // calls.
            String name = "Image-" + new Random().nextInt(100000) + ".jpg";
            File image = new File(file, name);
            // Side effect that onActivityResult depends on to find the captured photo.
            mCurrentPhotoPath = image.getAbsolutePath();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {
        boolean disponible = false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = new Intent(action);
            // True when at least one activity resolves the bare action intent; any exception
            // yields false.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if(list.size() > 0)
                disponible = true;
        } catch (Exception e) {
        }
        return disponible;
    }

    /**
     * Called after the report is sent; it leads to the offer to send a photo.
     */
    public void datosEnviados() {
        try {
            mostrarAlertaEnviarFoto();
        } catch (Exception e) {
        }
    }

    /**
     * Called after a photo is sent; the final dialog then closes the form.
     */
    public void imagenEnviada() {
        try {
            mostrarAlertaFotoEnviada();
        } catch (Exception e) {
        }
    }

    public void mostrarAlertaInstrucciones() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_formulario_instr_titulo)
                    .setMessage(R.string.mensaje_formulario_instr_subtitulo)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                        // The empty listener only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    public void mostrarAlertaComentarios() {
        try {
            // No selection blocks sending before the comment question is even asked.
            if(imagenes_seleccionadas.size() == 0) {
                mostrarAlertaErrorSeleccion();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.mensaje_comentarios_titulo)
                        .setMessage(R.string.mensaje_comentarios_subtitulo)
                        .setPositiveButton(R.string.texto_si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes opens the text input, which then calls enviarResultado
                                // itself.
                                comentarios();
                            }})
                        .setNegativeButton(R.string.texto_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // No sends with the current comentario, which may still hold text
                                // saved by an earlier prompt.
                                enviarResultado();
                            }
                        })
                        .show();
            }
        } catch (Exception ex) {

        }
    }

    public void comentarios() {
        try {
            // The only button is save, so leaving the dialog in any other way sends nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.mensaje_comentarios_titulo);
            final EditText input = new EditText(this);
            builder.setView(input);
            builder.setPositiveButton(R.string.action_guardar_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button
                    comentario= input.getText().toString();
                    enviarResultado();
                }
            });
            AlertDialog dialog = builder.create();
            // The window exists once the dialog is created, so the visible keyboard is requested
            // here before show.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        } catch (Exception e) {

        }
    }

    public void mostrarAlertaEnviarDatos() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_enviardatos_titulo)
                    .setMessage(R.string.mensaje_enviardatos_subtitulo)
                    .setPositiveButton(R.string.texto_si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs the task with enviarImagen false, so the text in datos is sent.
                            new EnviarDatos().execute();
                        }})
                    .setNegativeButton(R.string.texto_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the form and drops the prepared report.
                            finish();
                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    public void mostrarAlertaEnviarFoto() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_enviarimagen_titulo)
                    .setMessage(R.string.mensaje_enviarimagen_subtitulo)
                    .setPositiveButton(R.string.texto_si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Storage permission is checked before the camera or gallery choice
                            // appears.
                            verificarPermisosAlmacenamiento();
                        }})
                    .setNegativeButton(R.string.texto_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the photo still closes the form, since the report is
                            // already sent.
                            finish();
                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    public void seleccionCamaraCarrete() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_seleccionimagencamaracarrete_titulo)
                    .setMessage(R.string.mensaje_seleccionimagencamaracarrete_subtitulo)
                    .setPositiveButton(R.string.texto_camara, new DialogInterface.OnClickListener() {
                        // The positive button opens the camera, the negative one the gallery; each
                        // passes its request code to enviarImagen.
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                enviarImagen(CAMERA_REQUEST);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }})
                    .setNegativeButton(R.string.texto_galeria, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                enviarImagen(GALERIA_REQUEST);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    public void mostrarAlertaFotoEnviada() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.mensaje_enviarimagen_correcto)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Continuing closes the form, which ends the whole flow.
                            finish();
                        }})
                    .show();
        } catch (Exception ex) {

        }
    }

    /**
     * Shown both for missing report data and for failed uploads; the form stays open so the user
     * can try again.
     */
    public void mostrarAlertaErrorAlEnviar() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_enviar_error_titulo)
                    .setMessage(R.string.mensaje_enviar_error_subtitulo)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    /**
     * Shown when no camera app exists, the capture or pick is cancelled, or no image data is
     * returned.
     */
    public void mostrarAlertaErrorImagen() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_imagen_error_titulo)
                    .setMessage(R.string.mensaje_imagen_error_subtitulo)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    /**
     * Shown when the selection list is empty at send time.
     */
    public void mostrarAlertaErrorSeleccion() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_errorsel_titulo)
                    .setMessage(R.string.mensaje_errorsel_subtitulo)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    /**
     * Shown when the storage permission request is refused or interrupted.
     */
    public void mostrarAlertaErrorPermisos() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.errorAlmacenamiento_titulo)
                    .setMessage(R.string.errorAlmacenamiento_mensaje)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } catch (Exception ex) {

        }
    }

    // Tarea asincrona para llamar al web service
    class EnviarDatos extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread after the background work ends.
         */
        private boolean errorEnEnvio = false;
        /**
         * Must be set before execute: false sends datos, true sends the imagen bytes.
         */
        public boolean enviarImagen = false;
        /**
         * Stays "0" only when DEBUG_1 skips the lookup below.
         */
        private String evento = "0";

        @Override
        protected void onPreExecute() {
            try {
                // The dialog is not cancelable, so the user must wait for the send to finish.
                pd = new ProgressDialog(context);
                pd.setTitle("Enviando datos");
                pd.setMessage("Por favor, espere...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);

                // show it
                pd.show();
            } catch (Exception ex) {

            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try{
                if (enviarImagen) {
                    if (!DEBUG_1) {
                        // There is no null check on MainActivity.eventos; if the list is null, the
                        // exception handled below marks the send as failed.
                        evento = MainActivity.eventos.get(MainActivity.posicion).get("Evento");
                    }
                    // Herramientas returns whether the upload succeeded, and that result is stored
                    // as the error flag.
                    if (Herramientas.enviarImagen(imagen, evento)) {
                        errorEnEnvio = false;
                    } else {
                        errorEnEnvio = true;
                    }
                } else {
                    if (Herramientas.enviarDatos(datos)) {
                        errorEnEnvio = false;
                    } else {
                        errorEnEnvio = true;
                    }
                }
            } catch (Exception ex) {
                // Any exception during sending counts as a failed send.
                errorEnEnvio = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try{
                if(pd != null) {
                    // The progress dialog is dismissed before the follow-up dialog is shown.
                    pd.dismiss();
                }
                // On failure, DEBUG_2 decides whether the error is hidden; otherwise a report send
                // leads to the photo offer and a photo send leads to the final message.
                if (errorEnEnvio && !DEBUG_2) {
                    mostrarAlertaErrorAlEnviar();
                } else if (!enviarImagen) {
                    datosEnviados();
                } else {
                    imagenEnviada();
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch(requestCode) {
                case CAMERA_REQUEST:
                    if (resultCode == RESULT_OK) {
                        // Loads the full-size file written by the camera at mCurrentPhotoPath, not
                        // a thumbnail from data.
                        Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(mCurrentPhotoPath)));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The image is re-encoded as JPEG at quality 80 before sending, whatever
                        // the source format.
                        photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        imagen = stream.toByteArray();
                        if (imagen == null) {
                            mostrarAlertaErrorImagen();
                        } else {
                            // A new task is needed for each send, since an AsyncTask instance can
                            // run only once.
                            EnviarDatos sd = new EnviarDatos();
                            sd.enviarImagen = true;
                            sd.execute();
                        }
                    } else {
                        mostrarAlertaErrorImagen();
                    }
                    break;
                case GALERIA_REQUEST:
                    // A pick needs both RESULT_OK and a content Uri; a decode failure in getBitmap
                    // is swallowed with no message.
                    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        imagen = stream.toByteArray();

                        if (imagen == null) {
                            mostrarAlertaErrorImagen();
                        } else {
                            EnviarDatos sd = new EnviarDatos();
                            sd.enviarImagen = true;
                            sd.execute();
                        }
                    } else {
                        mostrarAlertaErrorImagen();
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }

    public void verificarPermisosAlmacenamiento() {
        // Both permissions must be granted to go straight to the chooser; otherwise the system
        // asks and the answer arrives in onRequestPermissionsResult.
        int permissionLectura = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionEscritura = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionLectura == PackageManager.PERMISSION_GRANTED && permissionEscritura == PackageManager.PERMISSION_GRANTED) {
            seleccionCamaraCarrete();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                try {
                    // Only grantResults[0], the first entry of PERMISSIONS_STORAGE
                    // (READ_EXTERNAL_STORAGE), is checked; an empty array, from an interrupted
                    // request, shows the error.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        seleccionCamaraCarrete();
                    } else {
                        mostrarAlertaErrorPermisos();
                    }
                } catch (Resources.NotFoundException e) {

                }
    
                break;
        }
    }

    public void setOrientation() {
        try {
            // MainActivity.isTablet locks the form to landscape on tablets and to portrait
            // otherwise; onCreate calls this before setting the layout.
            if (MainActivity.isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {

        }
    }

}
