/*
 * Shows a map page from the app's assets in a WebView and saves the visible area as a region,
 * either for display or for notifications. The activity is exposed to the page's JavaScript as
 * "android"; the save action runs leerMapa, which evaluates seven javascript: URLs, each calling
 * back recoverParams with one value: a corner of the visible extent in longitude and latitude, the
 * centre or the zoom. recoverParams keeps each value in a field and, on the zoom call, which is
 * requested last, stores all seven through Configuration, choosing the target from the static
 * Configuration.regionVisualizacion. Choosing notifications also subscribes to the topic through
 * Notificaciones.
 */
package com.vallaro.sismologiapro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class SeleccionRegion extends AppCompatActivity {

    public SharedPreferences sharedPreferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.vista_configuracion_mapa);

            //habilitar el boton <- en la barra de titulo
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The map is loaded before the instructions dialog is shown over it.
            incluirMapa();
            mostrarInstrucciones();

        }catch(Exception e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try{
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.seleccion_region_actions, menu);
            return super.onCreateOptionsMenu(menu);

        }catch(Exception e){
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.action_guardar:
                    // Saving keeps the activity open; it closes when the user continues the
                    // confirmation dialog.
                    leerMapa();
                    return true;
                //  Action Up (<- en la barra de titulo)
                case android.R.id.home:
                    // Up closes the activity without calling leerMapa.
                    super.onBackPressed();
                    return true;
            }
            return super.onOptionsItemSelected(item);

        }
        catch(Exception e){
            return false;
        }
    }

    // ----------------- FUNCIONES GENERALES --------
    public void incluirMapa(){
        try{
            WebView webView = (WebView) SeleccionRegion.this.findViewById(R.id.MapConfigWebView);
            //Ajuste de tamaño
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(true);
            //Activar javascript
            webView.getSettings().setJavaScriptEnabled(true);
            //Añadir objeto java
            webView.addJavascriptInterface(this, "android");
            webView.loadUrl("file:///android_asset/visualizador_tproximos/sismologia/tproximos/prox.html");
        }catch(Exception e){

        }
    }

    /**
     * Hold the values from separate callbacks until the zoom callback saves them together;
     * latitudes and longitudes are in degrees after ol.proj.toLonLat.
     */
    double nelat,nelon,swlat,swlon,cenlat,cenlon,zoom;
    /**
     * WebView invokes this on its own background thread, not the main thread. tipo names the value
     * and info carries it as text; unknown names are ignored, and a number that fails to parse is
     * caught, leaving the field's previous value.
     */
    @JavascriptInterface
    public void recoverParams(String tipo, String info){
        try{
            switch(tipo){
                case "nelat":
                    nelat=Double.parseDouble(info);
                    break;
                case "nelon":
                    nelon=Double.parseDouble(info);
                    break;
                case "swlon":
                    swlon=Double.parseDouble(info);
                    break;
                case "swlat":
                    swlat=Double.parseDouble(info);
                    break;
                case "cenlon":
                    cenlon=Double.parseDouble(info);
                    break;
                case "cenlat":
                    cenlat=Double.parseDouble(info);
                    break;
                // Zoom is the trigger: when it arrives, the six coordinate fields hold this save's
                // values, provided the callbacks come in the order leerMapa issues them.
                case "zoom":
                    zoom=Double.parseDouble(info);

                    if(Configuration.regionVisualizacion){
                        // Arguments go longitude before latitude for each point: northeast,
                        // southwest, centre, then zoom.
                        Configuration.modificarConfiguracionRegionVisualizacion(nelon,nelat,swlon,swlat,cenlon,cenlat,zoom,getApplicationContext());
                    }else{
                        Configuration.modificarConfiguracionRegionNotificaciones(nelon,nelat,swlon,swlat,cenlon,cenlat,zoom,getApplicationContext());
                        // Only the notification region subscribes again; the display region
                        // involves no messaging.
                        registrarParaGCM();
                    }
                    break;
            }
        }catch (Exception e){

        }
    }

    public void leerMapa(){
        try{
            final WebView webView = (WebView) SeleccionRegion.this.findViewById(R.id.MapConfigWebView);

            // calculateExtent returns [minX, minY, maxX, maxY] in the view projection, so indexes
            // 2 and 3 are the northeast corner and 0 and 1 the southwest; toLonLat returns [lon,
            // lat], so [1] picks latitude and [0] longitude. The page must define the globals ol
            // and ol3map.
            webView.loadUrl("javascript:android.recoverParams( \"nelat\",  ol.proj.toLonLat([ol3map.getView().calculateExtent(ol3map.getSize())[2], ol3map.getView().calculateExtent(ol3map.getSize())[3] ],ol3map.getView().getProjection())[1] );");
            webView.loadUrl("javascript:android.recoverParams( \"nelon\",  ol.proj.toLonLat([ol3map.getView().calculateExtent(ol3map.getSize())[2], ol3map.getView().calculateExtent(ol3map.getSize())[3] ],ol3map.getView().getProjection())[0] );");
            webView.loadUrl("javascript:android.recoverParams( \"swlat\",  ol.proj.toLonLat([ol3map.getView().calculateExtent(ol3map.getSize())[0], ol3map.getView().calculateExtent(ol3map.getSize())[1] ],ol3map.getView().getProjection())[1] );");
            webView.loadUrl("javascript:android.recoverParams( \"swlon\",  ol.proj.toLonLat([ol3map.getView().calculateExtent(ol3map.getSize())[0], ol3map.getView().calculateExtent(ol3map.getSize())[1] ],ol3map.getView().getProjection())[0] );");
            // Centre of the view, converted the same way.
            webView.loadUrl("javascript:android.recoverParams( \"cenlat\", ol.proj.toLonLat(ol3map.getView().getCenter(),ol3map.getView().getProjection() )[1]);");
            webView.loadUrl("javascript:android.recoverParams( \"cenlon\", ol.proj.toLonLat(ol3map.getView().getCenter(),ol3map.getView().getProjection() )[0]);");
            // Requested last; its callback is the one that performs the save.
            webView.loadUrl("javascript:android.recoverParams( \"zoom\", ol3map.getView().getZoom());");
            // The dialog opens right after the scripts are queued, without waiting for their
            // callbacks.
            mostrarMensajeDatosGuardados();

        }catch (Exception e){

        }
    }
    /**
     * Builds a Notificaciones on the application context and marks it as working from
     * configuration; registerInBackground only subscribes to the topic, and that flag is read only
     * by EnviarDatos.
     */
    public void registrarParaGCM() {
        try{
            Notificaciones gcmCliente = new Notificaciones(getApplicationContext());

            /* Se indica que se trabaja desde configuracion para asi en caso de error en el registro
            recuperar la anterior configuracion fijada */
            gcmCliente.seTrabajaDesdeConfiguracion = true;
            // Se realiza la subscripcion al topic
            gcmCliente.registerInBackground();
        }catch(Exception e){

        }
    }


    public void mostrarInstrucciones() {
        try{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_region_instr_titulo)
                    .setMessage(R.string.mensaje_region_instr_subtitulo)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * The two dialogs differ only in their message, chosen by the same static flag as in
     * recoverParams; continuing finishes the activity.
     */
    public void mostrarMensajeDatosGuardados() {
        try{
            if(Configuration.regionVisualizacion){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.mensaje_region_guardada_titulo)
                        .setMessage(R.string.mensaje_region_guardada_subtitulo_visual)
                        .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Una vez el usuario pulse continuar se cierra la activity y se regresa a la pagina anterior
                                finish();
                            }
                        }).show();
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(R.string.mensaje_region_guardada_titulo)
                        .setMessage(R.string.mensaje_region_guardada_subtitulo_notif)
                        .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Una vez el usuario pulse continuar se cierra la activity y se regresa a la pagina anterior
                                finish();
                            }
                        }).show();
            }
        }
        catch(Exception e)
        {

        }
    }
}
