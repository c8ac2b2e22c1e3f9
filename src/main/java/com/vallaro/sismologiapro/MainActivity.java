/*
 * Hosts the earthquake list and its detail. With two panes the detail fragment updates beside the
 * list; with a single fragment container the detail replaces the list and goes onto the back
 * stack. Static fields hold state that the fragments and other screens share: the downloaded
 * events, the selected position, the location manager and the last location, and flags for the
 * reload button and the "felt it?" question. onCreate sets the location manager before the layout
 * creates the list fragment, then asks for location permission, creates the notification channel
 * and requests push registration when the user has enabled it. The menu either reloads the list or
 * opens the settings, information and about screens.
 */
package com.vallaro.sismologiapro;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

//---------------------------------------------------------------------------------------------------------
//------------------ACTIVIDAD PRINCIPAL: LISTADO DE TERREMOTOS Y SU DETALLE------------------
//---------------------------------------------------------------------------------------------------------

public class MainActivity extends AppCompatActivity
        implements HeadlinesFragment.OnHeadlineSelectedListener, ArticleFragment.ArticleFragmentListener {

    // Eventos descargados (y filtrados) que muestra la lista
    public static ArrayList<Map<String, String>> eventos;
    // Posición del evento seleccionado
    public static int posicion;

    // Localización del usuario
    public static LocationManager locationManager;
    public static Location localizacion;
    public static boolean reiniciarLocalizacion = false;

    // Pantalla con dos paneles (lista y detalle)
    public static boolean isTablet;
    // El botón de recarga se oculta mientras se ve el detalle en un móvil
    public static boolean botonRecargaAnulado = false;
    // Se pregunta si se sintió el terremoto al mostrar su detalle
    public static boolean mostrarAlertaSentido = true;

    /**
     * Matched in onRequestPermissionsResult; a result that arrives with any other request code is
     * ignored.
     */
    private static final int REQUEST_LOCALIZACION = 1;
    /**
     * The settings screen passes this same id when it opens the system channel settings to choose
     * the tone.
     */
    public static final String CANAL_EVENTOS = "sismoPRO_Eventos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // El gestor de localización debe existir antes de crear el fragmento de la lista
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        setContentView(R.layout.vista_principal);
        // The single-pane layout has fragment_container and the two-pane layout does not, so its
        // absence marks a tablet. For example, the large-land configuration gives isTablet true.
        isTablet = findViewById(R.id.fragment_container) == null;

        // Only on a fresh start. After a recreation the fragment manager restores the list
        // fragment itself, and adding it again would put a second copy on top.
        if (!isTablet && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new HeadlinesFragment()).commit();
        }

        // Only fine location is checked; when it is missing, fine and coarse are requested
        // together and the answer comes back through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCALIZACION);
        }

        // La pantalla de notificaciones lee el tono de este canal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating a channel again with an existing id
            // updates that channel, so it is safe to repeat this on every onCreate.
            NotificationChannel canal = new NotificationChannel(CANAL_EVENTOS,
                    getString(R.string.canal_eventos), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(canal);
        }

        // Registration is requested on every creation while the setting is on; when it is off,
        // nothing is registered here.
        if (Configuration.leerConfiguracionRecibirNotificaciones(this)) {
            new Notificaciones(this).registerInBackground();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request counts as granted only when the first entry, fine location, is granted. A
        // denied request, or a cancelled one with empty results, leaves the flag unchanged.
        if (requestCode == REQUEST_LOCALIZACION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // La lista vuelve a registrar la localización en onResume
            reiniciarLocalizacion = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Al volver (p. ej. del formulario) no se pregunta otra vez por el mismo terremoto
        mostrarAlertaSentido = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls the list fragment's static helper when the activity is destroyed, so that location
        // work does not outlive the activity.
        HeadlinesFragment.detenerLocalizacion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // The reload item follows botonRecargaAnulado, which is set while a phone shows the
        // detail. invalidateOptionsMenu runs this method again so the menu is rebuilt.
        menu.findItem(R.id.action_recargar).setVisible(!botonRecargaAnulado);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like back; on a phone that pops the detail off the back stack.
                onBackPressed();
                return true;
            case R.id.action_recargar:
                // The list sits in headlines_fragment with two panes and in fragment_container on
                // a phone. While a phone shows the detail, the container holds the detail
                // fragment, so the instanceof check skips the reload.
                Fragment lista = getSupportFragmentManager().findFragmentById(isTablet ? R.id.headlines_fragment : R.id.fragment_container);
                if (lista instanceof HeadlinesFragment) {
                    ((HeadlinesFragment) lista).obtenerDatos();
                }
                return true;
            case R.id.action_configuracion:
                startActivity(new Intent(this, Configuration.class));
                return true;
            case R.id.action_informacion:
                startActivity(new Intent(this, Information.class));
                return true;
            case R.id.action_acercade:
                startActivity(new Intent(this, AcercaDe.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Selección de un terremoto en la lista
    public void onArticleSelected(int position) {
        // posicion is stored before the detail is shown, so compartir uses the newly chosen event.
        // The felt question is switched back on for this selection even if onStop had turned it
        // off.
        posicion = position;
        mostrarAlertaSentido = true;
        ArticleFragment articleFrag = (ArticleFragment) getSupportFragmentManager().findFragmentById(R.id.article_fragment);

        // article_fragment exists only in the two-pane layout, so finding it decides which path to
        // take.
        if (articleFrag != null) {
            // Dos paneles: se actualiza el detalle
            articleFrag.updateArticleView(position);
            incluirMapa(position);
        } else {
            // Móvil: el detalle sustituye a la lista y se vuelve con atrás
            ArticleFragment newFragment = new ArticleFragment();
            Bundle args = new Bundle();
            // The position goes in the fragment arguments so the new fragment can read it after it
            // is created and again after a recreation.
            args.putInt(ArticleFragment.ARG_POSITION, position);
            newFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, newFragment)
                    .addToBackStack(null)
                    .commit();
            // Hides reload while the detail is shown; enableReloadButton shows it again.
            botonRecargaAnulado = true;
            invalidateOptionsMenu();
        }
    }

    public void enableReloadButton() {
        botonRecargaAnulado = false;
        invalidateOptionsMenu();
    }

    public void enableHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void disableHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    // Mapa del terremoto en el detalle
    public void incluirMapa(int position_mapa) {
        WebView mapa = (WebView) findViewById(R.id.mapa_detalle);
        // Returns without loading when the layout has no map, no events have been downloaded, or
        // the position is past the end of the list.
        if (mapa == null || eventos == null || position_mapa >= eventos.size()) {
            return;
        }
        mapa.getSettings().setJavaScriptEnabled(true);
        // The page gets the event's stored latitude and longitude strings as query values; an
        // event with Latitud 37.18 and Longitud -3.60 gives a query ending in lat=37.18&lon=-3.60.
        mapa.loadUrl("file:///android_asset/visualizador_tproximos/sismologia/tproximos/prox.html?lat="
                + eventos.get(position_mapa).get("Latitud") + "&lon=" + eventos.get(position_mapa).get("Longitud"));
    }

    // Botón compartir del detalle
    public void compartir(View v) {
        // Reads the selected position, so eventos must already be loaded and posicion must be
        // inside it.
        Map<String, String> evento = eventos.get(posicion);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Fills the string resource with place, magnitude and UTC time; for the Granada event the
        // text starts "Terremoto: GRANADA, magnitud 3.4," followed by its time.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.texto_compartir_evento,
                evento.get("Localizacion"), evento.get("Magnitud"), evento.get("Hora_GMT")));
        startActivity(Intent.createChooser(intent, getString(R.string.texto_compartir)));
    }

    // Botón más información del detalle
    public void masInformacion(View v) {
        startActivity(new Intent(this, Information.class));
    }
}
