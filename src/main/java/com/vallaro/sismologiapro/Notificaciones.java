/*
 * Sets up push notifications: it subscribes or unsubscribes the device to one Firebase messaging
 * topic on an AsyncTask, and sends or withdraws a filter token through the inner EnviarDatos task,
 * which calls Herramientas on a worker thread. A registration id can be cached in default
 * SharedPreferences with the app version code, and getRegistrationId treats a version change as no
 * registration. The token from crearTokenConFiltros joins the regid field with the optional
 * minimum magnitude and region bounds held by Configuration. When seTrabajaDesdeConfiguracion is
 * true, a failed send makes EnviarDatos ask Configuration to undo the change.
 */
package com.vallaro.sismologiapro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicInteger;

public class Notificaciones {
        Context context;
        TextView mDisplay;
        String SENDER_ID = "YOUR_SENDER_ID";
        String regid;
        AtomicInteger msgId = new AtomicInteger();
        public static final String EXTRA_MESSAGE = "message";
        public static final String PROPERTY_REG_ID = "registration_id";
        /**
         * Preference key for the version code saved with the id, so a stored id stops counting
         * once versionCode changes.
         */
        private static final String PROPERTY_APP_VERSION = "appVersion";
        /**
         * Both registerInBackground and CancelRegistrationToTopic use this same topic.
         */
        private static final String TOPIC = "/topics/eventos_android";
        /**
         * Only EnviarDatos.onPostExecute reads this; while it is false a failed send is not rolled
         * back.
         */
        public boolean seTrabajaDesdeConfiguracion = false;

        public Notificaciones(Context context) {
            this.context = context;
        }

        /**
         * Returns the cached id only when one is stored and its saved version code equals the
         * installed one, e.g. saved 12 with installed 13 gives "". Any exception, including the
         * RuntimeException from getAppVersion, also yields "". The parameter shadows the context
         * field.
         */
        public String getRegistrationId(Context context) {
            try{
                String registrationId = PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID,"");
                if (registrationId.isEmpty()) {
                    return "";
                }
                // With Integer.MIN_VALUE as default, an id stored without a version counts as a
                // mismatch against a normal versionCode.
                int registeredVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                int currentVersion = getAppVersion(context);
                if (registeredVersion != currentVersion) {
                    Log.i("NOTIFDEV", "App version changed.");
                    return "";
                }
                return registrationId;
            }catch(Exception e){
                return("");
            }
        }

        /**
         * Reads the versionCode of this package; the checked NameNotFoundException is rethrown
         * unchecked, so callers here meet it through their general Exception handlers.
         */
        private static int getAppVersion(Context context) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }

        public void registerInBackground() {
            // doInBackground runs off the main thread and onPostExecute does nothing, so the
            // caller gets no result and no failure signal.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
                    } catch (Exception ex) {
                        Log.e("SismoPRO",ex.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String msg) {
                }

            }.execute(null, null, null);

        }

        /**
         * Saves the id and the current version code in one editor; commit writes synchronously on
         * the calling thread. If getAppVersion throws, no editor is created, nothing is stored and
         * the error is swallowed.
         */
        private void storeRegistrationId(Context context, String regid) {
            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int appVersion = getAppVersion(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PROPERTY_REG_ID, regid);
                editor.putInt(PROPERTY_APP_VERSION, appVersion);
                editor.commit();
            }catch(Exception e){

            }
        }

        /**
         * Starts EnviarDatos in send mode, which posts the token from crearTokenConFiltros.
         */
        public void sendRegistrationIdToBackend() {
            try {
                new EnviarDatos().execute();
            }catch(Exception e){
            }
        }

        public void CancelRegistrationToTopic() {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC);
                    } catch (Exception ex) {
                        Log.e("SismoPRO",ex.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String msg) {
                }

            }.execute(null, null, null);
        }

        public void sendCancelRegistrationIdToBackend() {
            try {
                EnviarDatos ed = new EnviarDatos();
                // The flag must be set before execute, since doInBackground reads it on the worker
                // thread.
                ed.enviarRenuncia = true;
                ed.execute();
                
            }catch(Exception e){
            }
        }

        /**
         * Non-static inner class, so it reads regid, context and seTrabajaDesdeConfiguracion from
         * the enclosing Notificaciones instance.
         */
        class EnviarDatos extends AsyncTask<String, Void, Void> {
            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
             * thread's writes visible to onPostExecute.
             */
            private boolean errorEnEnvio = false;
            public boolean enviarRenuncia = false;


            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(String... params)
            {
                try {
                    // If a call throws, the send counts as failed and onPostExecute rolls back.
                    if (enviarRenuncia) {
                        // A withdrawal sends only the bare regid, without the filter part.
                        if (Herramientas.enviarRenunciaToken(regid)) {
                            errorEnEnvio = false;
                        } else {
                            errorEnEnvio = true;
                        }
                    } else {
                        // A token of "" returned by crearTokenConFiltros after an internal error
                        // is still sent; the outcome then rests on Herramientas.
                        if (Herramientas.enviarTokenPush(crearTokenConFiltros())) {
                            errorEnEnvio = false;
                        } else {
                            errorEnEnvio = true;
                        }
                    }
                } catch (Exception e) {
                    errorEnEnvio = true;
                }
                return null;
            }

            // Cuando acaba el envio
            @Override
            protected void onPostExecute(Void response) {
                try {
                    // Solo nos interesa avisar si se ha trabajado desde la configuracion
                    if (errorEnEnvio && seTrabajaDesdeConfiguracion) {
                        // enviarRenuncia is passed on so Configuration learns whether a withdrawal
                        // or a filter send failed.
                        if (enviarRenuncia) {
                            // Hay que deshacer los cambios realizados en Configuration
                            Configuration.deshacerCambiosPorError(true, context);
                        } else {
                            Configuration.deshacerCambiosPorError(false, context);
                        }
                    }
                } catch (Exception ex) {
                }

            }
        }
       
        /**
         * Builds "regid;magmin:region", leaving a part empty when its filter is off. With regid
         * "abc", magnitude 3.5 and region off the result is "abc;3.5:"; with region on and bounds
         * 43.8, 4.3, 36.1, -9.3 it becomes "abc;3.5:43.8,4.3,36.1,-9.3".
         */
        public String crearTokenConFiltros() {
            try{
                // Si no existen los codifica como cadena vacia
                String magmin = "";
                if (Configuration.leerConfiguracionActivarMagnitudMinimaNotificaciones(context) == true) {
                    magmin = String.valueOf(Configuration.leerConfiguracionMagnitudMinimaNotificaciones(context));
                }
                String regionparam = "";
                if (Configuration.leerConfiguracionActivarRegionNotificaciones(context) == true) {
                    // The return value is discarded; the bounds come from Configuration's static
                    // fields in the order northeast lat, northeast lon, southwest lat, southwest
                    // lon.
                    Configuration.leerConfiguracionRegionNotificaciones(context);
                    regionparam = String.valueOf(Configuration.nelat_not) + "," + String.valueOf(Configuration.nelon_not) + "," + String.valueOf(Configuration.swlat_not) + "," + String.valueOf(Configuration.swlon_not);
                }
                return regid + ";" + magmin + ":" + regionparam;

            }catch(Exception e){
                return "";
            }

        }
        
    }
