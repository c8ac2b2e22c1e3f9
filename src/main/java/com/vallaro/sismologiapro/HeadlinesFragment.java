/*
 * Shows a list of earthquake events downloaded as a semicolon-separated listing, with each row's
 * distance from the device and a colored magnitude. On first start it runs the ObtenerDatos task,
 * which parses the listing off the main thread. Its onPostExecute stores the result in the shared
 * MainActivity.eventos list and calls datosDescargados, which filters that list and installs an
 * adapter that reads rows straight from it. Location updates registered in obtenerLocalizacion
 * store the latest position in MainActivity.localizacion and redraw the table. The hosting
 * activity must implement OnHeadlineSelectedListener, which receives row clicks and reload and
 * home button requests.
 */
package com.vallaro.sismologiapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HeadlinesFragment extends ListFragment {

    // Cadena que contiene el csv de eventos
    private static final String SERVER_IP = System.getProperty("sismologia.servidor.listado", "www.ign.es");
    private static final String SERVER_FILE = "/web/resources/sismologia/tproximos/APP_IGN_Sismologia/listado3.csv";

    // Escuchador de localización
    public static LocationListener locationListener;

    // Propiedades para el adaptador de la tabla
    public Boolean firstTimeForReloadData = true;

    // Propiedades para el color del texto de la tabla
    private Boolean firstTimeForColors = true;
    /**
     * Magnitude color of the row layout as inflated, captured from the first drawn row so
     * magnitudes under 2 can be set back to it on recycled rows that were recolored earlier.
     */
    private int defaultTextColor;

    // Diálogo que aparece cada vez que se recarga la tabla
    private ProgressDialog pd;

    /**
     * Location listening starts here, before any download, so a location update may call
     * datosDescargados first; that method handles a null event list by installing an empty
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            obtenerLocalizacion();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Sólo se lee la bandera; si no está inicializada no se crea la vista
            if (MainActivity.reiniciarLocalizacion) {
            }
            return inflater.inflate(R.layout.list_view, container, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The download runs only on the first onStart; later starts keep the current
     * MainActivity.eventos, and new data comes only from further obtenerDatos calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Single-choice mode is set only when the layout also holds the article fragment, so
            // setItemChecked in onListItemClick keeps the clicked row highlighted beside it.
            if (getFragmentManager().findFragmentById(R.id.article_fragment) != null) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            // Cargando la vista la primera vez
            if (firstTimeForReloadData) {
                obtenerDatos();
                // obtenerDatos only starts the task, so the table is still empty when the flag is
                // cleared; rows appear when onPostExecute runs.
                firstTimeForReloadData = false;
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // MainActivity raises this flag to ask for a new listener; it is cleared before
            // obtenerLocalizacion re-registers updates.
            if (MainActivity.reiniciarLocalizacion) {
                MainActivity.reiniciarLocalizacion = false;
                obtenerLocalizacion();
            }
            if (MainActivity.botonRecargaAnulado) {
                // Turns the activity's reload button back on when MainActivity reports it as
                // disabled.
                mCallback.enableReloadButton();
            }

            // The home button is disabled each time this list becomes visible again.
            mCallback.disableHomeButton();
        } catch (Exception e) {
        }
    }

    // Requerido por la actividad para recibir mensajes de la lista del fragment
    public interface OnHeadlineSelectedListener {

        // Callbacks que recibe la actividad cuando se seleciona un artículo
        public void onArticleSelected(int position);

        public void enableReloadButton();

        public void disableHomeButton();
    }

    /**
     * Assigned in onAttach; used for row clicks and button state, and null until the fragment is
     * attached.
     */
    OnHeadlineSelectedListener mCallback;

    // Llamado cuando el fragment es ligado a la actividad
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Intentar hacer un cast de la actividad a la interfaz de mensajes
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            // Si no funciona, la actividad no implementa los callbacks de mensajes
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * position indexes the filtered MainActivity.eventos list, because the adapter serves rows
     * straight from it.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Mandar el mensaje a la actividad
            mCallback.onArticleSelected(position);
            // Fijar el item como seleccionado
            getListView().setItemChecked(position, true);
        } catch (Exception e) {
        }
    }

    // Obtener los datos desde servidor
    public void obtenerDatos() {
        try {
            // Each call starts a new task; if a redraw is running at that moment, the task skips
            // the download but still redraws when it completes.
            new ObtenerDatos().execute();
        } catch (Exception e) {
        }
    }

    // Rellenar la tabla con los datos obtenidos desde internet
    private static Boolean dibujandoTabla = false;

    /**
     * Runs on the main thread, from onPostExecute and from location updates. With events present
     * it first replaces MainActivity.eventos with its filtered version, then installs an adapter
     * whose count, items and rows read that list live; with an empty or null list it installs an
     * adapter reporting zero rows.
     */
    private void datosDescargados() {
        try {
            // Static flag checked by ObtenerDatos.doInBackground; while it is true, a task started
            // in parallel returns without downloading.
            dibujandoTabla = true;

            // Si hay información de eventos
            if (MainActivity.eventos != null) {
                // Si hay algún evento
                if (MainActivity.eventos.size() != 0) {

                    // Filtrar los eventos según la configuración
                    ajustarDatosAConfiguracion();
                    // Cargar información del adaptador
                    try {
                        // The adapter is built with no backing array; the overrides make
                        // MainActivity.eventos its data. super.getView inflates or reuses an
                        // ign_table_layout row and writes getItem's map text into
                        // texto_localizacion, which the code below overwrites.
                        setListAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.ign_table_layout, R.id.texto_localizacion) {

                            @Override
                            public int getCount() {
                                try {
                                    if (MainActivity.eventos != null) {
                                        return MainActivity.eventos.size();
                                    } else {
                                        return 0;
                                    }
                                } catch (Exception e) {
                                    return 0;
                                }
                            }

                            @Override
                            public Object getItem(int pos) {
                                try {
                                    if (MainActivity.eventos != null && MainActivity.eventos.size() != 0) {
                                        return MainActivity.eventos.get(pos);
                                    } else {
                                        return null;
                                    }
                                } catch (Exception e) {
                                    return null;
                                }
                            }

                            @Override
                            public long getItemId(int pos) {
                                return 0;
                            }

                            @Override
                            public View getView(int pos, View convertView, ViewGroup parent) {
                                try {
                                    if (MainActivity.eventos != null) {
                                        if (MainActivity.eventos.size() != 0) {
                                            View itemView = super.getView(pos, convertView, parent);

                                            TextView tLocalizacion = (TextView) itemView.findViewById(R.id.texto_localizacion);
                                            TextView tMagnitud = (TextView) itemView.findViewById(R.id.texto_magnitud);
                                            TextView tDistancia = (TextView) itemView.findViewById(R.id.texto_distancia);
                                            TextView tHora = (TextView) itemView.findViewById(R.id.texto_hora);
                                            TextView tHace = (TextView) itemView.findViewById(R.id.texto_hace);

                                            // Rows are filled only when the layout provides all
                                            // five fields; otherwise the base row is returned as
                                            // is.
                                            if (tLocalizacion != null && tMagnitud != null && tDistancia != null && tHora != null && tHace != null) {
                                                tLocalizacion.setText(MainActivity.eventos.get(pos).get("Localizacion"));

                                                tMagnitud.setText(MainActivity.eventos.get(pos).get("Magnitud"));

                                                // When no position has been stored yet, the network
                                                // provider's last known location is used; without
                                                // location permission this throws SecurityException,
                                                // caught below, and the base row is returned.
                                                if (MainActivity.locationManager != null) {
                                                    if (MainActivity.localizacion == null) {
                                                        MainActivity.localizacion = MainActivity.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                                    }
                                                    // distanceBetween writes metres into distancia[0];
                                                    // the -1 start value remains only if nothing was
                                                    // written, and then the distance text is not set.
                                                    // Example: 12345.6 m becomes (int) 12.3456, shown as
                                                    // 12km.
                                                    float distancia[] = {-1f, -1f, -1f};
                                                    if (MainActivity.localizacion != null) {
                                                        // Latitud and Longitud are parsed for each row;
                                                        // non-numeric text throws, and the catch below
                                                        // returns the base row.
                                                        Location.distanceBetween(MainActivity.localizacion.getLatitude(), MainActivity.localizacion.getLongitude(), Double.valueOf(MainActivity.eventos.get(pos).get("Latitud")), Double.valueOf(MainActivity.eventos.get(pos).get("Longitud")), distancia);
                                                        if (distancia[0] >= 0) {
                                                            tDistancia.setText((int)(distancia[0]/1000) + "km");
                                                        }
                                                    }
                                                }

                                                tHora.setText(MainActivity.eventos.get(pos).get("Hora"));

                                                // parseHace turns the Hora text into an elapsed-time
                                                // label, or "?" when the text does not match its
                                                // date pattern.
                                                tHace.setText(Herramientas.parseHace(MainActivity.eventos.get(pos).get("Hora")));

                                                // Read once per fragment instance, from the first
                                                // filled row before any row has been recolored.
                                                if (firstTimeForColors) {
                                                    defaultTextColor = tMagnitud.getTextColors().getDefaultColor();
                                                    firstTimeForColors = false;
                                                }

                                                // Under 2 keeps the default color, 2 or more sets
                                                // orange, 3 or more then overrides with red: 3.4 is
                                                // set orange and then red, 1.5 gets the default.
                                                // Every magnitude gets a color because recycled rows
                                                // keep the last one applied.
                                                if (Double.parseDouble(MainActivity.eventos.get(pos).get("Magnitud")) < 2)
                                                    tMagnitud.setTextColor(defaultTextColor);
                                                else if (Double.parseDouble(MainActivity.eventos.get(pos).get("Magnitud")) >= 2)
                                                    tMagnitud.setTextColor(Color.rgb(255, 165, 0));
                                                if (Double.parseDouble(MainActivity.eventos.get(pos).get("Magnitud")) >= 3)
                                                    tMagnitud.setTextColor(Color.rgb(255, 0, 0));

                                                return itemView;
                                            }
                                            return super.getView(pos, convertView, parent);
                                        } else {
                                            return super.getView(pos, convertView, parent);
                                        }
                                    } else {
                                        return super.getView(pos, convertView, parent);
                                    }
                                } catch (SecurityException se) {
                                    return super.getView(pos, convertView, parent);
                                } catch (Exception e) {
                                    return super.getView(pos, convertView, parent);
                                }
                            }

                        });
                    } catch (Exception e) {

                    }
                    // Si no hay eventos que mostrar, dejar el adaptador vacío
                } else {
                    // A zero-row adapter replaces any earlier one, so rows from a previous list
                    // disappear.
                    try {
                        setListAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.ign_table_layout, R.id.texto_localizacion) {

                            @Override
                            public int getCount() {
                                return 0;
                            }

                            @Override
                            public Object getItem(int pos) {
                                return null;
                            }

                            @Override
                            public long getItemId(int pos) {
                                return 0;
                            }

                            @Override
                            public View getView(int pos, View convertView, ViewGroup parent) {
                                return super.getView(pos, convertView, parent);
                            }

                        });
                    } catch (Exception e) {

                    }
                }
                // Si no hay información de eventos, limpiar la tabla
            } else {
                try {
                    // Same zero-row adapter as the empty-list case, used when no event list has
                    // been stored.
                    setListAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.ign_table_layout, R.id.texto_localizacion) {

                        @Override
                        public int getCount() {
                            return 0;
                        }

                        @Override
                        public Object getItem(int pos) {
                            return null;
                        }

                        @Override
                        public long getItemId(int pos) {
                            return 0;
                        }

                        @Override
                        public View getView(int pos, View convertView, ViewGroup parent) {
                            return super.getView(pos, convertView, parent);
                        }

                    });
                } catch (Exception e) {

                }
            }

            // Cleared so later ObtenerDatos tasks download again.
            dibujandoTabla = false;
        } catch (Exception e) {
        }
    }

    // Obtener la localización
    private void obtenerLocalizacion() {
        // Does nothing until MainActivity has created locationManager. Otherwise it builds a new
        // listener and registers it with each enabled provider.
        try {
            // Si ya se inicializó la clase manejador de posición, crear el gestor de localización
            if (MainActivity.locationManager != null) {
                // Definir de nuevo el escuchador
                locationListener = new LocationListener() {
                    // Each update replaces the shared position and redraws the whole table, which
                    // also runs the configuration filter again.
                    public void onLocationChanged(Location location) {
                        MainActivity.localizacion = location;
                        datosDescargados();
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
                // Registrar los eventos de localización
                if (MainActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Minimum time 0 ms and minimum distance 500 m; GPS and network may both feed
                    // the same listener, so whichever reports last sets localizacion.
                    MainActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 500, locationListener);
                }

                if (MainActivity.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    MainActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 500, locationListener);
                }
                MainActivity.reiniciarLocalizacion = false;
            }
        } catch (Exception e) {
        }
    }

    // Detener el seguimiento de localización
    public static void detenerLocalizacion() {
        // removeUpdates unregisters the listener held in the static field from every provider it
        // was registered with.
        try {
            if (MainActivity.locationManager != null) {
                MainActivity.locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
        }
    }

    // Lanzar alerta si hubo un error de descarga
    public void mostrarAlertaErrorDescarga() {
        try {
            // Called from onPostExecute after a failed download; its single button only closes the
            // dialog.
            new AlertDialog.Builder(this.getActivity())
                    .setTitle("No se ha podido acceder a los datos.")
                    .setMessage("Comprueba tu conexión a internet (Wifi ó 3G) y recarga la tabla")
                    .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // El botón sólo cierra el diálogo
                        }
                    })
                    .show();
        } catch (Exception e) {
        }
    }

    // Ajustar la descarga de datos a la configuración especificada
    public void ajustarDatosAConfiguracion() {
        // Builds a new list of the events that pass the filters and stores it back in
        // MainActivity.eventos, so dropped events stay gone until the next download even if the
        // settings are relaxed. With the display filter turned off, every event passes.
        ArrayList<Map<String, String>> eventosFiltrados = new ArrayList<Map<String, String>>();
        if (MainActivity.eventos != null) {
            boolean eventoValido;
            double magnitudEvento, latitudEvento, longitudEvento;
            for (int i = 0; i < MainActivity.eventos.size(); i++) {
                eventoValido = true;
                try {
                    // Settings are read again from Configuration for every event.
                    if (Configuration.leerConfiguracionActivarFiltroVisualizacion(getActivity())) {
                        if (Configuration.leerConfiguracionActivarMagnitudMinimaVisualizacion(getActivity())) {
                            magnitudEvento = Double.parseDouble(MainActivity.eventos.get(i).get("Magnitud"));
                            // Example: with a minimum of 2.5, magnitude 2.4 is dropped and 2.5 is
                            // kept.
                            if (magnitudEvento < Configuration.leerConfiguracionMagnitudMinimaVisualizacion(getActivity())) {
                                eventoValido = false;
                            }
                        }
                        if (Configuration.leerConfiguracionActivarRegionVisualizacion(getActivity())) {
                            longitudEvento = Double.parseDouble(MainActivity.eventos.get(i).get("Longitud"));
                            latitudEvento = Double.parseDouble(MainActivity.eventos.get(i).get("Latitud"));
                            // Fills the static nelat_vis, nelon_vis, swlat_vis and swlon_vis
                            // fields, so it must run before they are read below.
                            Configuration.leerConfiguracionRegionVisualizacion(getActivity());
                            double nelat = Configuration.nelat_vis;
                            double nelon = Configuration.nelon_vis;
                            double swlat = Configuration.swlat_vis;
                            double swlon = Configuration.swlon_vis;
                            // Si el evento está fuera de la región especificada, no se muestra
                            if (!(latitudEvento <= nelat && latitudEvento >= swlat && longitudEvento <= nelon && longitudEvento >= swlon)) {
                                // The region is inclusive on all four edges: with swlat 36 and
                                // nelat 44, an event at latitude 44 is kept.
                                eventoValido = false;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // Un evento con magnitud o coordenadas no numéricas no pasa el filtro
                    eventoValido = false;
                }
                if (eventoValido) {
                    eventosFiltrados.add(MainActivity.eventos.get(i));
                }

            }
        }
        // An empty result also replaces the list, and the table then shows no rows.
        MainActivity.eventos = eventosFiltrados;
    }

    // Descargar datos en segundo plano
    class ObtenerDatos extends AsyncTask<String, Void, Void> {

        /**
         * Used for both connect and read, in milliseconds, so each stalled phase fails after 10 s.
         */
        private static final int TIMEOUT = 10000;
        /**
         * Set by doInBackground and read in onPostExecute; each execute needs a new task, so it
         * starts false.
         */
        private boolean errorEnDescarga = false;
        // Eventos leídos en segundo plano; pasan a MainActivity.eventos en onPostExecute
        private ArrayList<Map<String, String>> eventosDescargados;

        /**
         * Shows a non-cancelable spinner, kept in the fragment's pd field so onPostExecute can
         * dismiss it.
         */
        @Override
        protected void onPreExecute() {
            try {
                // Diálogo durante la espera
                pd = new ProgressDialog(getActivity());
                pd.setTitle("Cargando datos");
                pd.setMessage("Por favor, espere...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            } catch (Exception e) {
            }
        }

        /**
         * Runs off the main thread and only fills eventosDescargados; the shared list is changed
         * later, in onPostExecute.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                // Si todavía se están rellenando los datos, no hacer nada
                if (dibujandoTabla) {
                    // Returns before the list is created, so onPostExecute keeps the current
                    // events and only redraws.
                    return null;
                }

                // Empezar una lista vacía y descargar el listado
                try {
                    // The list exists before connecting, so after a failure partway through
                    // reading onPostExecute still publishes the rows parsed so far, possibly none,
                    // along with the error alert.
                    eventosDescargados = new ArrayList<Map<String, String>>();
                    URL urlLista = new URL("http://" + SERVER_IP + SERVER_FILE);
                    HttpURLConnection conn = (HttpURLConnection) urlLista.openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    try {
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                        // Lines are discarded until one equals the column header exactly; only the
                        // lines after it are read as events.
                        String linea = "";
                        // Saltar líneas hasta la cabecera
                        while (!linea.equals("eventID;local time;origin time;latitude;longitude;depth;magnitude;region description;int")) {
                            linea = br.readLine();
                        }
                        // Parsear líneas con información de eventos
                        while ((linea = br.readLine()) != null) {
                            // A line needs at least eight fields; only a length of exactly nine
                            // adds Intensidad. Example: eight fields or ten fields give no
                            // Intensidad key, and a ten-field line also drops its tenth.
                            String[] valores = linea.split(";");
                            // Las líneas en blanco o cortas no son eventos
                            if (valores.length < 8) {
                                continue;
                            }
                            Map<String, String> evento = new HashMap<String, String>();
                            evento.put("Evento", valores[0]);
                            // Hora takes the local-time column, the value shown in the row and
                            // given to parseHace.
                            evento.put("Hora", valores[1]);
                            evento.put("Hora_GMT", valores[2]);
                            evento.put("Latitud", valores[3]);
                            evento.put("Longitud", valores[4]);
                            evento.put("Profundidad", valores[5]);
                            evento.put("Magnitud", valores[6]);
                            evento.put("Localizacion", valores[7]);
                            if (valores.length == 9) {
                                evento.put("Intensidad", valores[8]);
                            }
                            eventosDescargados.add(evento);
                        }
                    } finally {
                        // Runs whether parsing ends normally or throws.
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure while building the URL, connecting or reading marks the download
                    // as failed.
                    errorEnDescarga = true;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * On the main thread: dismisses the dialog, shows the alert on error, publishes the
         * downloaded list and redraws. The redraw runs even after an error.
         */
        @Override
        protected void onPostExecute(Void v) {
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Si se capturó error en descarga
                if (errorEnDescarga) {
                    // Mostrar error
                    mostrarAlertaErrorDescarga();
                }
                // La tabla toma los eventos descargados en el hilo principal
                if (eventosDescargados != null) {
                    MainActivity.eventos = eventosDescargados;
                }
                // Rellenar la tabla
                datosDescargados();
            } catch (Exception e) {
            }
        }

    }

}
