/*
 * Shows a bundled HTML help page in a WebView, with an action-bar up arrow that acts as the back
 * button. onCreate sets the layout, enables the arrow and calls setup, which configures scaling
 * and zoom before loading the asset.
 */
package com.vallaro.sismologiapro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

@SuppressWarnings("deprecation")
public class Information extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.vista_info);

            // Mostrar botón atrás en barra de acciones
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setup();
        } catch (Exception e) {
        }
    }

    // Botón atrás en barra de acción
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // The up arrow behaves like Back, returning to the previous screen.
                    super.onBackPressed();
                    return true;
                default:
                    return (super.onOptionsItemSelected(item));
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Configurar el WebView y cargar la página de información
    private void setup() {
        try {
            WebView wv = (WebView) findViewById(R.id.webView);
            // A wide viewport with overview mode scales the page to the screen width when it
            // loads.
            wv.getSettings().setUseWideViewPort(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.loadUrl("file:///android_asset/qhacer.html");
        } catch (Exception e) {
        }
    }

}
