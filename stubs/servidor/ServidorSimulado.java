package servidor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sustituto, en este equipo (127.0.0.1), de los dos servidores externos que llama la aplicación:
 * - el del listado: sirve por GET el CSV que se le da, en la ruta que pide HeadlinesFragment;
 * - el de informes: toma los POST de la aplicación (Data-Type Token, CancelToken, Formulario e
 *   Imagen), guarda cada uno con sus cabeceras y su cuerpo y responde 200.
 * Cualquier otra petición recibe un estado de error. La aplicación se apunta a él con las
 * propiedades sismologia.servidor.listado y sismologia.servidor.informes.
 */
public class ServidorSimulado {

    public static final String RUTA_CSV = "/web/resources/sismologia/tproximos/APP_IGN_Sismologia/listado3.csv";
    private static final List<String> TIPOS = Arrays.asList("Token", "CancelToken", "Formulario", "Imagen");

    /** Un POST recibido. */
    public static class Peticion {
        public final Map<String, String> cabeceras = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] cuerpo;

        Peticion(Map<String, List<String>> cabeceras, byte[] cuerpo) {
            for (Map.Entry<String, List<String>> c : cabeceras.entrySet()) {
                this.cabeceras.put(c.getKey(), c.getValue().get(0));
            }
            this.cuerpo = cuerpo;
        }

        public String tipo() {
            return cabeceras.get("Data-Type");
        }

        // La aplicación escribe el texto con DataOutputStream.writeBytes: un byte por carácter
        public String texto() {
            return new String(cuerpo, StandardCharsets.ISO_8859_1);
        }
    }

    private final List<Peticion> peticiones = Collections.synchronizedList(new ArrayList<Peticion>());
    private volatile byte[] csv;
    private int puerto;
    private HttpServer servidor;

    /** Con puerto 0 se toma uno libre al iniciar, y se conserva al reiniciar. */
    public ServidorSimulado(int puerto) {
        this.puerto = puerto;
    }

    /** El CSV del listado; null hace que el GET responda 404. */
    public void servirCsv(byte[] csv) {
        this.csv = csv;
    }

    public synchronized void iniciar() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", intercambio -> {
            byte[] cuerpo = intercambio.getRequestBody().readAllBytes();
            String metodo = intercambio.getRequestMethod();
            byte[] respuesta = null;
            int estado;
            if (metodo.equals("GET") && intercambio.getRequestURI().getPath().equals(RUTA_CSV)) {
                respuesta = csv;
                estado = respuesta == null ? 404 : 200;
            } else if (metodo.equals("POST") && TIPOS.contains(intercambio.getRequestHeaders().getFirst("Data-Type"))) {
                peticiones.add(new Peticion(intercambio.getRequestHeaders(), cuerpo));
                estado = 200;
            } else {
                estado = metodo.equals("POST") ? 400 : 404;
            }
            intercambio.sendResponseHeaders(estado, respuesta == null ? -1 : respuesta.length);
            if (respuesta != null) {
                try (OutputStream salida = intercambio.getResponseBody()) {
                    salida.write(respuesta);
                }
            }
            intercambio.close();
        });
        servidor.start();
        puerto = servidor.getAddress().getPort();
    }

    public synchronized void detener() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    public int getPuerto() {
        return puerto;
    }

    /** Los POST recibidos, en orden de llegada. */
    public List<Peticion> peticiones() {
        return peticiones;
    }
}
