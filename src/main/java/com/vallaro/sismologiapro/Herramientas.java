/*
 * Helpers for the app: one formats the time elapsed since an event's timestamp, and four send POST
 * requests to the reports server. Each sender opens a new connection to the same URL, marks the
 * kind of body with a Data-Type header, writes the body and returns true only for HTTP 200. Any
 * exception makes a sender return false. They block the calling thread until the response arrives
 * or a timeout expires.
 */
package com.vallaro.sismologiapro;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Herramientas {

    /**
     * Can be replaced through the sismologia.servidor.informes system property; read once when the
     * class loads.
     */
    private static final String URLString = System.getProperty("sismologia.servidor.informes", "http://203.0.113.10:7879");
    private static final int TIMEOUT = 10000;
    /**
     * Image uploads get 20 s for connect and read; the other requests get TIMEOUT, 10 s.
     */
    private static final int TIMEOUT_IMG = 20000;

    // Parsear tiempo transcurrido desde el evento
    public static String parseHace(String fechaEvento) {
        // Stays "?" when the text does not match the date pattern.
        String hace = "?";
        // The pattern has no zone, so the text is read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss", Locale.ENGLISH);
        try {
            Date fechaEv = format.parse(fechaEvento);
            Date ahora = new Date();
            long segundos = (ahora.getTime() - fechaEv.getTime()) / 1000;
            // The divisions are on longs, so counts are truncated before Math.round: 200000 s
            // gives "Hace 2 días", 5400 s "Hace 1 hora", 3000 s "Hace 50 min.". Exactly 86400 s
            // falls into the hours branch as 24 horas, and a future time gives negative minutes.
            if (segundos > 24 * 3600) {
                if (Math.round(segundos / (24 * 3600)) == 1) {
                    hace = "Hace 1 día";
                } else {
                    hace = "Hace " + Math.round(segundos / (24 * 3600)) + " días";
                }
            } else if (segundos > 3600) {
                if (Math.round(segundos / 3600) == 1) {
                    hace = "Hace 1 hora";
                } else {
                    hace = "Hace " + Math.round(segundos / 3600) + " horas";
                }
            } else {
                hace = "Hace " + Math.round(segundos / 60) + " min.";
            }
        } catch (ParseException ex) {
        }
        return hace;
    }

    /**
     * The body is the token written with writeBytes, which sends only the low byte of each char;
     * Data-Type Token tells the server what the body holds.
     */
    public static boolean enviarTokenPush(String token) {
        try {
            URL myURL = new URL(URLString);
            HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
            myURLConnection.setConnectTimeout(TIMEOUT);
            myURLConnection.setReadTimeout(TIMEOUT);
            myURLConnection.setDoOutput(true);
            // Chunked streaming with the default chunk size sends the body without buffering it
            // first.
            myURLConnection.setChunkedStreamingMode(0);
            myURLConnection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply returns false.
            myURLConnection.setInstanceFollowRedirects(false);
            myURLConnection.setRequestMethod("POST");
            myURLConnection.setRequestProperty("Content-Length", "" + token.length());
            myURLConnection.setRequestProperty("Data-Type", "Token");
            myURLConnection.setRequestProperty("System-Id", "Android");
            myURLConnection.setUseCaches(false);
            DataOutputStream ps = new DataOutputStream(myURLConnection.getOutputStream());
            ps.writeBytes(token);
            ps.flush();
            ps.close();
            // Both branches disconnect before returning.
            if (myURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                myURLConnection.disconnect();
                return false;
            } else {
                myURLConnection.disconnect();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same request as enviarTokenPush except for Data-Type CancelToken.
     */
    public static boolean enviarRenunciaToken(String token) {
        try {
            URL myURL = new URL(URLString);
            HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
            myURLConnection.setConnectTimeout(TIMEOUT);
            myURLConnection.setReadTimeout(TIMEOUT);
            myURLConnection.setDoOutput(true);
            myURLConnection.setChunkedStreamingMode(0);
            myURLConnection.setDoInput(true);
            myURLConnection.setInstanceFollowRedirects(false);
            myURLConnection.setRequestMethod("POST");
            myURLConnection.setRequestProperty("Content-Length", "" + token.length());
            myURLConnection.setRequestProperty("Data-Type", "CancelToken");
            myURLConnection.setRequestProperty("System-Id", "Android");
            myURLConnection.setUseCaches(false);
            DataOutputStream ps = new DataOutputStream(myURLConnection.getOutputStream());
            ps.writeBytes(token);
            ps.flush();
            ps.close();
            if (myURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                myURLConnection.disconnect();
                return false;
            } else {
                myURLConnection.disconnect();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Enviar información sobre los datos del evento
    public static boolean enviarDatos(String idEvento) {
        // Same request shape with Data-Type Formulario; the body is the event id.
        try {
            URL myURL = new URL(URLString);
            HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
            myURLConnection.setConnectTimeout(TIMEOUT);
            myURLConnection.setReadTimeout(TIMEOUT);
            myURLConnection.setDoOutput(true);
            myURLConnection.setChunkedStreamingMode(0);
            myURLConnection.setDoInput(true);
            myURLConnection.setInstanceFollowRedirects(false);
            myURLConnection.setRequestMethod("POST");
            myURLConnection.setRequestProperty("Content-Length", "" + idEvento.length());
            myURLConnection.setRequestProperty("Data-Type", "Formulario");
            myURLConnection.setRequestProperty("System-Id", "Android");
            myURLConnection.setUseCaches(false);
            DataOutputStream ps = new DataOutputStream(myURLConnection.getOutputStream());
            ps.writeBytes(idEvento);
            ps.flush();
            ps.close();
            if (myURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                myURLConnection.disconnect();
                return false;
            } else {
                myURLConnection.disconnect();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the raw image bytes without chunking and with the longer timeout; the event id goes in
     * the Event-Id header, not the body.
     */
    public static boolean enviarImagen(byte[] bytesImagen, String idEvento) {
        try {
            URL myURL = new URL(URLString);
            HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
            myURLConnection.setConnectTimeout(TIMEOUT_IMG);
            myURLConnection.setReadTimeout(TIMEOUT_IMG);
            myURLConnection.setDoOutput(true);
            myURLConnection.setDoInput(true);
            myURLConnection.setInstanceFollowRedirects(false);
            myURLConnection.setRequestMethod("POST");
            myURLConnection.setRequestProperty("Content-Length", "" + bytesImagen.length);
            myURLConnection.setRequestProperty("Data-Type", "Imagen");
            myURLConnection.setRequestProperty("Event-Id", idEvento);
            myURLConnection.setRequestProperty("System-Id", "Android");
            myURLConnection.setUseCaches(false);
            DataOutputStream ps = new DataOutputStream(myURLConnection.getOutputStream());
            ps.write(bytesImagen);
            ps.flush();
            ps.close();
            if (myURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                myURLConnection.disconnect();
                return false;
            } else {
                myURLConnection.disconnect();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

}
