package com.vallaro.sismologiapro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import servidor.ServidorSimulado;

/**
 * Arranque de la aplicación en este equipo, con Robolectric como anfitrión Android: sirve el CSV
 * indicado (-Dcsv=fichero) con el servidor simulado de stubs/, abre MainActivity, imprime las
 * filas que muestra la lista y guarda la pantalla en PNG (-Dpng=fichero, por defecto
 * target/pantalla.png).
 *
 *   mvn -q test -Dtest=Arranque -Dcsv=ejemplo/eventos.csv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // The port is passed as 0, so both addresses below are built from getPuerto only after
        // iniciar has run.
        ServidorSimulado servidor = new ServidorSimulado(0);
        // Paths.get throws NullPointerException when -Dcsv is not given, so the run stops before
        // anything starts.
        servidor.servirCsv(Files.readAllBytes(Paths.get(System.getProperty("csv"))));
        servidor.iniciar();
        // The listing address is host:port with no scheme, while the reports address carries one.
        // Both must be set before the activity is built.
        System.setProperty("sismologia.servidor.listado", "127.0.0.1:" + servidor.getPuerto());
        System.setProperty("sismologia.servidor.informes", "http://127.0.0.1:" + servidor.getPuerto());

        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lista = (ListView) actividad.findViewById(android.R.id.list);
        // La descarga corre en segundo plano; el hilo principal avanza hasta que llena la lista
        for (int i = 0; i < 300 && lista.getAdapter() == null; i++) {
            // This waits up to 300 × 50 ms = 15 s. Real time lets the background download finish,
            // and idling runs the main-thread callback that sets the adapter.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs work that was posted after the adapter appeared.
        ShadowLooper.idleMainLooper();

        ListAdapter adaptador = lista.getAdapter();
        // If the wait times out there is no adapter, and the run prints 0 rows instead of failing.
        int filas = adaptador == null ? 0 : adaptador.getCount();
        System.out.println("Terremotos en la lista: " + filas);
        int[] columnas = {R.id.texto_localizacion, R.id.texto_magnitud, R.id.texto_distancia, R.id.texto_hora, R.id.texto_hace};
        for (int i = 0; i < filas; i++) {
            // Passing a null convertView inflates a fresh row every time. The rows are only read,
            // never attached to the list.
            View fila = adaptador.getView(i, null, lista);
            StringBuilder texto = new StringBuilder();
            for (int id : columnas) {
                texto.append(texto.length() == 0 ? "" : " | ").append(((TextView) fila.findViewById(id)).getText());
            }
            System.out.println(texto);
        }

        View pantalla = actividad.getWindow().getDecorView();
        // The decor view must already be laid out by setup, because createBitmap rejects a zero
        // width or height.
        Bitmap captura = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(captura));
        String png = System.getProperty("png", "target/pantalla.png");
        try (FileOutputStream salida = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            captura.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla guardada en " + png);
        servidor.detener();
    }
}
