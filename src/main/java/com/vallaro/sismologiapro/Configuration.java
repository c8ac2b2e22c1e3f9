/*
 * Settings screen together with static helpers that read and write the settings in the default
 * SharedPreferences. The activity builds its header list from pref_headers and hosts two
 * preference fragments: one for display filters and one for notifications. Each fragment wires
 * change listeners that enable or disable dependent entries, and the notifications one also
 * re-registers or cancels the device through Notificaciones. A shared listener keeps the summary
 * of text, list and ringtone entries in step with their values. The leer/modificar helpers take a
 * Context argument, while the alerts, the registration helpers and both fragments read the static
 * context field, which onCreate sets to the running activity.
 */
package com.vallaro.sismologiapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import java.util.List;

/**
 * The parent provides getSupportActionBar, used below. The header list, the multi-pane choice and
 * the allowed fragments come from the PreferenceActivity callbacks overridden here.
 */
public class Configuration extends AppCompatPreferenceActivity {

    /**
     * Each key serves both the default SharedPreferences and findPreference in the fragments, so
     * the string must match the key in the preference XML. Renaming one also leaves any value
     * stored under the old key unread.
     */
    public static final String PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION = "activarMagnitudMinimaVisualizacion";
    public static final String PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES = "activarMagnitudMinimaNotificaciones";
    public static final String PROPERTY_ACTIVAR_REGION_VISUALIZACION = "activarRegionVisualizacion";
    public static final String PROPERTY_ACTIVAR_REGION_NOTIFICACIONES = "activarRegionNotificaciones";
    public static final String PROPERTY_FILTRO_VISUALIZACION = "filtroVisualizacion";
    public static final String PROPERTY_RECIBIR_NOTIFICACIONES = "recibirNotificaciones";
    public static final String PROPERTY_MAGNITUD_MINIMA_VISUALIZACION = "magnitudMinimaVisualizacion";
    public static final String PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES = "magnitudMinimaNotificaciones";
    public static final String PROPERTY_TONO = "tonoNotificaciones";
    /**
     * Region keys hold floats written by the modificarConfiguracionRegion methods: north-east
     * corner, south-west corner, centre and zoom, one set for display and one for notifications.
     */
    public static final String PROPERTY_REGION_VISUALIZACION_NELAT = "RegionVisualizacionNELAT";
    public static final String PROPERTY_REGION_VISUALIZACION_NELON = "RegionVisualizacionNELON";
    public static final String PROPERTY_REGION_VISUALIZACION_SWLAT = "RegionVisualizacionSWLAT";
    public static final String PROPERTY_REGION_VISUALIZACION_SWLON = "RegionVisualizacionSWLON";
    public static final String PROPERTY_REGION_VISUALIZACION_CENLAT = "RegionVisualizacionCENLAT";
    public static final String PROPERTY_REGION_VISUALIZACION_CENLON = "RegionVisualizacionCENLON";
    public static final String PROPERTY_REGION_VISUALIZACION_ZOOM = "RegionVisualizacionZOOM";
    public static final String PROPERTY_REGION_NOTIFICACIONES_NELAT = "RegionNotificacionesNELAT";
    public static final String PROPERTY_REGION_NOTIFICACIONES_NELON = "RegionNotificacionesNELON";
    public static final String PROPERTY_REGION_NOTIFICACIONES_SWLAT = "RegionNotificacionesSWLAT";
    public static final String PROPERTY_REGION_NOTIFICACIONES_SWLON = "RegionNotificacionesSWLON";
    public static final String PROPERTY_REGION_NOTIFICACIONES_CENLAT = "RegionNotificacionesCENLAT";
    public static final String PROPERTY_REGION_NOTIFICACIONES_CENLON = "RegionNotificacionesCENLON";
    public static final String PROPERTY_REGION_NOTIFICACIONES_ZOOM = "RegionNotificacionesZOOM";

    /**
     * Filled by leerConfiguracionRegionVisualizacion and leerConfiguracionRegionNotificaciones, so
     * the values are only as current as the last such call. They were read from floats, so they
     * carry float precision even though typed double.
     */
    public static double nelat_vis, nelon_vis, swlat_vis, swlon_vis, cenlat_vis, cenlon_vis, zoom_vis;
    public static double nelat_not, nelon_not, swlat_not, swlon_not, cenlat_not, cenlon_not, zoom_not;
    /**
     * The general screen sets this true and the notifications screen sets it false right before
     * starting SeleccionRegion. It is the only thing that differs between the two launches.
     */
    public static boolean regionVisualizacion;

    /**
     * The running Configuration activity, assigned in onCreate. The static alerts, the
     * registration helpers and both fragments read it, and mostrarAlertaVolverAMenuInicial casts
     * it to Activity.
     */
    public static Context context;

    //Método para detectar si la pantalla es extra grande
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits out of screenLayout and compares them. SCREENLAYOUT_SIZE_XLARGE is 4
        // and LARGE is 3, so a large screen gives false and only an extra-large one gives true;
        // any exception also gives false.
        try {
            return (context.getResources().getConfiguration().screenLayout
                    & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
        } catch (Exception e) {
        }
        return false;
    }

    //Método que enlaza el resumen de la preferencia con su valor
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        try {
            // The shared listener is registered first and then called by hand with the stored
            // string. This makes the summary right on first display, before the user changes
            // anything; a key never stored is passed as the empty string.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The superclass call comes first, as the activity lifecycle requires. The orientation
            // request and the action bar setup follow, and the static context is assigned only
            // after them.
            super.onCreate(savedInstanceState);

            //Definir que orientación de la pantalla
            setOrientation();

            //Rellenar la parte superior de la pantalla
            setupActionBar();
            //Logo de IGN y Botón para volver atrás
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The logo replaces the home icon only because setDisplayUseLogoEnabled is also
            // called. setDisplayShowHomeEnabled makes the home area visible at all.
            getSupportActionBar().setLogo(R.drawable.logo_ign);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            // Assigned last: if any earlier step throws, the catch skips this line and context
            // keeps whatever it held before, which is null on the first launch.
            context = this;
        } catch (Exception e) {
        }
    }

    private void setupActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar, so the Up button
            // is only set when one exists.
            if (actionBar != null) {
                // Show the Up button in the action bar.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    //Método para manejar la selección del botón para volver atrás
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            int id = item.getItemId();

            // For the Up button, the superclass gets the first chance. If it does not consume the
            // item, NavUtils.navigateUpFromSameTask returns to the parent activity, and the item
            // counts as handled either way. Any other item goes to the superclass, and an
            // exception reports false.
            if (id == android.R.id.home) {

                if (!super.onMenuItemSelected(featureId, item)) {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            }
            return super.onMenuItemSelected(featureId, item);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onIsMultiPane() {
        try {
            // Headers and the selected fragment appear side by side only on extra-large screens.
            // Smaller screens show the header list first and open each fragment on its own.
            return isXLargeTablet(this);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        try {
            // Each header in pref_headers that names a fragment is checked by isValidFragment
            // before it is loaded.
            loadHeadersFromResource(R.xml.pref_headers, target);
        } catch (Exception e) {
        }
    }

    //Método que indica qué fragmentos puede cargar la actividad de la configuración
    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            // Only these three exact class names are accepted, and PreferenceActivity refuses to
            // load any other fragment name. A null name never matches, because equals(null) is
            // false.
            if (PreferenceFragment.class.getName().equals(fragmentName)
                    || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                    || NotificationsPreferenceFragment.class.getName().equals(fragmentName)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    //Método para mostrar un mensaje al usuario
    public static void mostrarAlerta(String titulo, String texto) {
        try {
            // Built on the static context, so that field must hold a live activity when this runs.
            // Continue only dismisses the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(titulo);
            alert.setMessage(texto);
            alert.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {
        }
    }

    //Método para mostrar un mensaje al usuario. Al pulsar en continuar vuelve al inicio.
    public static void mostrarAlertaVolverAMenuInicial(String titulo, String texto) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(titulo);
            alert.setMessage(texto);
            // Continue dismisses the dialog and then finishes the activity held in context,
            // leaving the settings screen.
            alert.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    ((Activity) context).finish();
                }
            });
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * onPause and onStop only delegate to the superclass inside a try; onResume below delegates
     * without one.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Registrar el terminal para las notificaciones
    //Es necesario registrar el terminal si se modifica la región o la magnitud mínima
    public static void registrarParaGCM() {
        try {
            // Each call builds a fresh Notificaciones on the static context and asks it to
            // registerInBackground, so nothing is kept between calls. In this file it follows a
            // change of the notification magnitude value, the magnitude switch, the region switch
            // turned off, or the receive switch turned on.
            Notificaciones registro = new Notificaciones(context);
            registro.registerInBackground();
        } catch (Exception e) {
        }
    }

    //Cancelar el registro del terminal para las notificaciones
    public static void cancelarGCM() {
        try {
            // Same pattern as registrarParaGCM, but it calls CancelRegistrationToTopic instead.
            // The receive switch calls it when turned off.
            Notificaciones registro = new Notificaciones(context);
            registro.CancelRegistrationToTopic();
        } catch (Exception e) {
        }
    }

    //Modificar la configuración para indicar al usuario si quiere recibir las notificaciones
    public static void modificarConfiguracionRecibirNotificaciones(boolean valor, Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PROPERTY_RECIBIR_NOTIFICACIONES, valor);
            // commit writes to storage before returning, unlike apply, so the value is stored by
            // the time this method ends.
            editor.commit();
        } catch (Exception e) {
        }
    }

    //Leer la configuración para indicar al usuario si quiere recibir las notificaciones
    public static boolean leerConfiguracionRecibirNotificaciones(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // An absent key reads as false in this and the other leer readers, while the fragments
            // read the same keys with a true default. Any exception also returns false.
            Boolean recibirNotificaciones = sharedPref.getBoolean(PROPERTY_RECIBIR_NOTIFICACIONES, false);

            if (recibirNotificaciones == null) {
                return false;
            } else {
                return recibirNotificaciones;
            }
        } catch (Exception e) {
            return false;
        }
    }

    //Leer la configuración para indicar al usuario si quiere aplicar filtros en la visualización
    public static boolean leerConfiguracionActivarFiltroVisualizacion(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The display filter switch, read with the same false default and the same
            // false-on-failure rule.
            Boolean filtro = sharedPref.getBoolean(PROPERTY_FILTRO_VISUALIZACION, false);

            if (filtro == null) {
                return false;
            } else {
                return filtro;
            }
        } catch (Exception e) {
            return false;
        }
    }

    //Leer la configuración para saber si el usuario quiere recibir la notificaciones por magnitud
    public static boolean leerConfiguracionActivarMagnitudMinimaNotificaciones(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // This is the notification magnitude switch; the notifications screen toggles it and
            // calls registrarParaGCM in both directions.
            Boolean magnitudNotificaciones = sharedPref.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, false);

            if (magnitudNotificaciones == null) {
                return false;
            } else {
                return magnitudNotificaciones;
            }
        } catch (Exception e) {
            return false;
        }
    }

    //Leer la configuración para saber si el usuario quiere ver solamente los eventos de una cierta magnitud
    public static boolean leerConfiguracionActivarMagnitudMinimaVisualizacion(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // This is the display magnitude switch; the general screen enables or disables the
            // magnitude value entry from it.
            Boolean magnitudVisualizacion = sharedPref.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION, false);

            if (magnitudVisualizacion == null) {
                return false;
            } else {
                return magnitudVisualizacion;
            }
        } catch (Exception e) {
            return false;
        }
    }

    //Leer la configuración para saber si el usuario quiere recibir notificaciones en una región
    public static boolean leerConfiguracionActivarRegionNotificaciones(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // This is the notification region switch. Turning it on in the notifications screen
            // opens SeleccionRegion with the static flag false.
            Boolean regionNotificaciones = sharedPref.getBoolean(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, false);

            if (regionNotificaciones == null) {
                return false;
            } else {
                return regionNotificaciones;
            }
        } catch (Exception e) {
            return false;
        }
    }

    //Leer la configuración para saber si el usuario quiere ver los eventos en una región concreta
    public static boolean leerConfiguracionActivarRegionVisualizacion(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // This is the display region switch. Turning it on in the general screen opens
            // SeleccionRegion with the static flag true.
            Boolean regionVisualizacion = sharedPref.getBoolean(PROPERTY_ACTIVAR_REGION_VISUALIZACION, false);

            if (regionVisualizacion == null) {
                return false;
            } else {
                return regionVisualizacion;
            }
        } catch (Exception e) {
            return false;
        }
    }

    //Leer la configuración de la magnitud mínima para recibir las notificaciones
    public static double leerConfiguracionMagnitudMinimaNotificaciones(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The magnitude is stored as a string, so it is parsed here: "4.5" gives 4.5. An
            // absent key gives "", and parseDouble throws NumberFormatException, so the method
            // returns 0. Only that exception is caught; any other reaches the caller.
            String magnitud = sharedPref.getString(PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES, "");
            return Double.parseDouble(magnitud);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    //Leer la configuración de la magnitud mínima para ver los eventos
    public static double leerConfiguracionMagnitudMinimaVisualizacion(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String magnitud = sharedPref.getString(PROPERTY_MAGNITUD_MINIMA_VISUALIZACION, "");
            // Same parsing as the notification magnitude: text that is not a number, or an absent
            // key, gives 0.
            return Double.parseDouble(magnitud);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    //Leer el tono de las notificaciones
    public static String leerConfiguracionTono(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the stored ringtone Uri string, or the empty string when none is stored. On
        // Android O and later, the notifications screen's onResume overwrites this key from the
        // channel sound.
        return sharedPref.getString(PROPERTY_TONO, "");
    }

    //Modificar la configuración de la región para recibir las notificaciones
    public static void modificarConfiguracionRegionNotificaciones(double nelon, double nelat, double swlon, double swlat, double cenlon, double cenlat, double zoom, Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The parameters come longitude first, but each value goes to its own key, so only the
            // call order matters: nelon, nelat, swlon, swlat, cenlon, cenlat, zoom. Narrowing to
            // float leaves a step of about 3.8e-6 for values between 32 and 64, so a latitude
            // keeps roughly five decimals.
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_NELAT, (float) nelat);
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_NELON, (float) nelon);
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_SWLAT, (float) swlat);
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_SWLON, (float) swlon);
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_CENLAT, (float) cenlat);
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_CENLON, (float) cenlon);
            editor.putFloat(PROPERTY_REGION_NOTIFICACIONES_ZOOM, (float) zoom);
            // All seven edits sit in one editor and are committed together, so the stored region
            // changes as a whole.
            editor.commit();
        } catch (Exception e) {
        }
    }

    //Leer la configuración de la región para recibir las notificaciones
    public static void leerConfiguracionRegionNotificaciones(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Fills the static notification fields instead of returning values; callers read those
            // fields after this call. Absent keys read as 0, so a region never saved comes back as
            // all zeros.
            nelat_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_NELAT, 0);
            nelon_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_NELON, 0);
            swlat_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_SWLAT, 0);
            swlon_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_SWLON, 0);
            cenlat_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_CENLAT, 0);
            cenlon_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_CENLON, 0);
            zoom_not = sharedPref.getFloat(PROPERTY_REGION_NOTIFICACIONES_ZOOM, 0);
        } catch (Exception e) {
        }
    }

    //Modificar la configuración de la región para ver los eventos
    public static void modificarConfiguracionRegionVisualizacion(double nelon, double nelat, double swlon, double swlat, double cenlon, double cenlat, double zoom, Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Same layout and float narrowing as the notification region, under the display keys.
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_NELAT, (float) nelat);
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_NELON, (float) nelon);
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_SWLAT, (float) swlat);
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_SWLON, (float) swlon);
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_CENLAT, (float) cenlat);
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_CENLON, (float) cenlon);
            editor.putFloat(PROPERTY_REGION_VISUALIZACION_ZOOM, (float) zoom);
            editor.commit();
        } catch (Exception e) {
        }
    }

    //Leer la configuración de la región para ver los eventos
    public static void leerConfiguracionRegionVisualizacion(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Fills the static display fields; a never-saved display region reads as all zeros, as
            // in the notifications case.
            nelat_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_NELAT, 0);
            nelon_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_NELON, 0);
            swlat_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_SWLAT, 0);
            swlon_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_SWLON, 0);
            cenlat_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_CENLAT, 0);
            cenlon_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_CENLON, 0);
            zoom_vis = sharedPref.getFloat(PROPERTY_REGION_VISUALIZACION_ZOOM, 0);
        } catch (Exception e) {
        }
    }

    //Método para deshacer los cambios realizados en la configuración
    public static void deshacerCambiosPorError(boolean recibir, Context context) {

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Both branches write the recibir argument back as the receive setting, so the switch
            // ends up holding exactly what the caller passes in.
            if (recibir) {
                //Deshacer los cambios
                modificarConfiguracionRecibirNotificaciones(true, context);

            } else {
                modificarConfiguracionRecibirNotificaciones(false, context);
            }

            // The alert is built on the static context, not on the context argument, so the
            // settings activity must be alive even when another context is passed. Pressing
            // Continue then finishes that activity.
            mostrarAlertaVolverAMenuInicial(context.getString(R.string.mensaje_enviar_error_titulo),
                    context.getString(R.string.mensaje_enviar_error_subtitulo));

        } catch (Exception e) {
        }
    }


    public void setOrientation() {
        try {
            //Forzar apaisado en tablets
            if (MainActivity.isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            //Forzar orientación vertical en móviles
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }
    }

    //Método que escucha los cambios en las preferencias (active o desactive o se cambie su valor)
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        // The framework calls this before the new value is stored, so reading the preference here
        // gives the old value. Comparing that old value with value detects a real change.
        // Returning true lets the framework store value, and the false after the catch rejects the
        // change.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            try {
                // value is an Object; for the text, list and ringtone entries bound here it
                // carries a string, and toString gives the form used for the summary.
                String stringValue = value.toString();

                // Reads through the static context, so this listener only works once the activity
                // has set that field.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                //Si se modifica el filtro de la visualización
                if (preference.getKey().equals(Configuration.PROPERTY_MAGNITUD_MINIMA_VISUALIZACION)) {
                    preferences.getString(Configuration.PROPERTY_MAGNITUD_MINIMA_VISUALIZACION, "").equals(value);
                }

                //Si se modifica el filtro de las notificaciones
                if (preference.getKey().equals(Configuration.PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES)) {
                    // When the stored string equals the new one, nothing changed. One case is the
                    // first call from bindPreferenceSummaryToValue, which passes the stored value
                    // itself. A change from "3" to "4" differs and re-registers the device. A
                    // non-String value never equals the stored string.
                    if (preferences.getString(Configuration.PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES, "").equals(value)) {
                        //No hace nada. La configuración es la misma.
                    } else {
                        //La configuración ha cambiado. Hay que registrar el dispositivo para las notificaciones.
                        registrarParaGCM();
                    }
                }

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 when the string is not among the entry values,
                    // for example the "" of a never-saved key, and the summary is then cleared.
                    // Otherwise the label at the same index in entries is shown: a value at index
                    // 2 shows getEntries()[2].
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            index >= 0 ? listPreference.getEntries()[index] : null);

                    //Si la preferencia modificada es el tono de notificaciones
                } else if (preference.getKey().equals(PROPERTY_TONO)) {
                    // An empty stored Uri is what a ringtone preference keeps for silent, so the
                    // summary reads Ninguno.
                    if (stringValue.isEmpty()) {
                        // Mostrar ninguno
                        preference.setSummary("Ninguno");
                    } else {
                        // Tono a partir de su Uri
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(stringValue));

                        // getRingtone gives null when the Uri cannot be resolved to a sound, and
                        // the summary is then cleared.
                        if (ringtone == null) {
                            //Borrar
                            preference.setSummary(null);
                        } else {
                            // Obtener nombre del tono
                            String name = ringtone.getTitle(preference.getContext());
                            // The title comes from the ringtone itself, so the screen shows a
                            // readable name rather than the Uri string.
                            preference.setSummary(name);
                        }
                    }
                }
                // For all other preferences, set the summary to the value's
                // simple string representation.
                else {
                    // Any other entry, such as an edit-text one, shows its raw value as the
                    // summary.
                    preference.setSummary(stringValue);
                }
                return true;
            } catch (Exception e) {
            }
            return false;
        }
    };

    /**
     * Display filter screen with three groups: a master filter switch, a magnitude switch with its
     * value entry, and a region switch with an entry that opens SeleccionRegion. Its listeners
     * only change which entries are enabled, plus the static region flag; none of them registers
     * the device.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // This must come before any findPreference, which returns null until the XML has
                // been added.
                addPreferencesFromResource(R.xml.pref_general);
                setHasOptionsMenu(true);

                // Reads through the static context rather than getActivity(), so it depends on the
                // activity having set that field.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                final Preference filtroCheck = findPreference(PROPERTY_FILTRO_VISUALIZACION);
                final Preference magnitudCheck = findPreference(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION);
                final Preference magnitudPref = findPreference(PROPERTY_MAGNITUD_MINIMA_VISUALIZACION);
                final Preference regionCheck = findPreference(PROPERTY_ACTIVAR_REGION_VISUALIZACION);
                final Preference regionPref = findPreference("region_visualizacion");

                // Bind the summaries of EditText/List/Dialog/Ringtone preferences
                // to their values. When their values change, their summaries are
                // updated to reflect the new value, per the Android Design
                // guidelines.
                bindPreferenceSummaryToValue(findPreference(PROPERTY_MAGNITUD_MINIMA_VISUALIZACION));

                // Comportamiento preferencia magnitudCheck
                magnitudCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Preference magnitudMinVis = findPreference(PROPERTY_MAGNITUD_MINIMA_VISUALIZACION);

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // The stored value is still the old one here, so the value entry is
                        // toggled only when the switch really changes. The true default applies
                        // only if the key was never stored.
                        boolean valor = preferences.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION, true);

                        if (valor != (boolean) newValue) {
                            if ((boolean) newValue) {
                                magnitudMinVis.setEnabled(true);
                            } else {
                                magnitudMinVis.setEnabled(false);
                            }
                        }

                        // Returning true lets the framework store the new switch value.
                        return true;
                    }
                });

                // Indicar correctamente el valor de magnitudPref
                if (sharedPref.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION, true)) {
                    magnitudPref.setEnabled(true);
                } else {
                    magnitudPref.setEnabled(false);
                }

                //Comportamiento preferencia regionCheck
                regionCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // This local Preference named regionVisualizacion shadows the static flag,
                        // hence the explicit Configuration prefix a few lines down.
                        Preference regionVisualizacion = findPreference("region_visualizacion");

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean valor = preferences.getBoolean(PROPERTY_ACTIVAR_REGION_VISUALIZACION, true);

                        if (valor != (boolean) newValue) {
                            if ((boolean) newValue) {
                                regionVisualizacion.setEnabled(true);
                                Configuration.regionVisualizacion = true;
                                // Turning the switch on opens region selection straight away, so a
                                // region gets picked. Turning it off only disables the entry; the
                                // saved region values are not touched.
                                Intent region = new Intent(context, SeleccionRegion.class);
                                startActivity(region);

                            } else {
                                regionVisualizacion.setEnabled(false);

                            }
                        }

                        // True is returned whether or not the state changed, so the framework
                        // always stores the new switch value.
                        return true;
                    }
                });

                // Indicar correctamente el valor de regionPref
                if (sharedPref.getBoolean(PROPERTY_ACTIVAR_REGION_VISUALIZACION, true)) {
                    regionPref.setEnabled(true);
                } else {
                    regionPref.setEnabled(false);
                }

                //Comportamiento preferencia regionPref
                regionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // No local shadows the name here, so this sets the static flag to mark a
                        // display-region selection.
                        regionVisualizacion = true;

                        Intent region = new Intent(context, SeleccionRegion.class);
                        startActivity(region);

                        // Returning false reports the click as not handled, so any default click
                        // handling for the entry still runs.
                        return false;
                    }
                });

                //Comportamiento preferencia filtroCheck
                filtroCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        Preference magnitudCon = findPreference(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION);
                        Preference magnitudMin = findPreference(PROPERTY_MAGNITUD_MINIMA_VISUALIZACION);
                        Preference regionCon = findPreference(PROPERTY_ACTIVAR_REGION_VISUALIZACION);
                        Preference regionRegion = findPreference("region_visualizacion");

                        // Turning the master filter on restores each dependent entry from its own
                        // stored switch, and turning it off disables all four. Example: filter off
                        // to on, with the magnitude switch stored false and the region switch
                        // stored true. This enables the magnitude switch but not its value, and
                        // enables both region entries.
                        boolean valor = preferences.getBoolean(PROPERTY_FILTRO_VISUALIZACION, true);

                        if (valor != (boolean) newValue) {
                            if ((boolean) newValue) {
                                magnitudCon.setEnabled(true);

                                boolean magnitudMinimaVisualizacion = preferences.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION, true);
                                if (magnitudMinimaVisualizacion) {
                                    magnitudMin.setEnabled(true);
                                } else {
                                    magnitudMin.setEnabled(false);
                                }

                                regionCon.setEnabled(true);
                                boolean regionVisualizacion = preferences.getBoolean(PROPERTY_ACTIVAR_REGION_VISUALIZACION, true);
                                if (regionVisualizacion) {
                                    regionRegion.setEnabled(true);
                                } else {
                                    regionRegion.setEnabled(false);
                                }
                            } else {
                                magnitudCon.setEnabled(false);
                                magnitudMin.setEnabled(false);
                                regionCon.setEnabled(false);
                                regionRegion.setEnabled(false);
                            }
                        }

                        // Returning true lets the framework store the master switch.
                        return true;
                    }
                });

                // Indicar correctamente el valor de filtroCheck
                if (sharedPref.getBoolean(PROPERTY_FILTRO_VISUALIZACION, true)) {

                    magnitudCheck.setEnabled(true);
                    magnitudPref.setEnabled(sharedPref.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_VISUALIZACION, true));

                    regionCheck.setEnabled(true);

                    regionPref.setEnabled(sharedPref.getBoolean(PROPERTY_ACTIVAR_REGION_VISUALIZACION, true));
                } else {
                    magnitudCheck.setEnabled(false);
                    magnitudPref.setEnabled(false);
                    regionCheck.setEnabled(false);

                    regionPref.setEnabled(false);
                }
            } catch (Exception e) {
            }
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            try {
                int id = item.getItemId();
                if (id == android.R.id.home) {
                    // Up from this fragment starts Configuration with a plain Intent; any other
                    // item goes to the superclass, and an exception reports false.
                    startActivity(new Intent(getActivity(), Configuration.class));
                    return true;
                }
                return super.onOptionsItemSelected(item);
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Notifications screen with a receive switch, a magnitude switch and value, a region switch
     * and entry, and the tone. Unlike the display screen, its changes also re-register the device
     * or cancel its registration.
     */
    public static class NotificationsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);

                // Android O and later load a separate XML, since there the tone belongs to the
                // notification channel and is edited in system settings through the click listener
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addPreferencesFromResource(R.xml.pref_notifications_oreo);
                } else {
                    addPreferencesFromResource(R.xml.pref_notifications);
                }
                setHasOptionsMenu(true);

                // Reads through the static context, like the general screen.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                final Preference recibirCheck = findPreference(PROPERTY_RECIBIR_NOTIFICACIONES);
                final Preference magnitudCheck = findPreference(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES);
                final Preference magnitudPref = findPreference(PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES);
                final Preference regionCheck = findPreference(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES);
                final Preference regionPref = findPreference("region_notificaciones");
                final Preference tonoNotificaciones = findPreference(PROPERTY_TONO);

                // Bind the summaries of EditText/List/Dialog/Ringtone preferences
                // to their values. When their values change, their summaries are
                // updated to reflect the new value, per the Android Design
                // guidelines.
                bindPreferenceSummaryToValue(findPreference(PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES));
                // The tone summary is filled through the shared listener's ringtone branch from
                // the stored Uri string.
                bindPreferenceSummaryToValue(findPreference(PROPERTY_TONO));

                // Comportamiento preferencia magnitudCheck
                magnitudCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Preference magnitudMinNot = findPreference(PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES);

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // The stored value is the old one, so nothing happens unless the switch
                        // really changes. A change in either direction toggles the value entry and
                        // then calls registrarParaGCM.
                        boolean valor = preferences.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, true);

                        if (valor != (boolean) newValue) {
                            if ((boolean) newValue) {
                                magnitudMinNot.setEnabled(true);

                                //La configuración ha modificado. Hay que registrar el dispositivo.
                                registrarParaGCM();
                            } else {
                                magnitudMinNot.setEnabled(false);
                                registrarParaGCM();
                            }
                        }

                        // Returning true lets the framework store the new switch value.
                        return true;
                    }
                });

                // Indicar correctamente el valor de magnitudPref
                if (sharedPref.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, true)) {
                    magnitudPref.setEnabled(true);
                } else {
                    magnitudPref.setEnabled(false);
                }

                //Comportamiento preferencia regionCheck
                regionCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Preference regionNotificaciones = findPreference("region_notificaciones");

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean valor = preferences.getBoolean(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, true);

                        // Enabling sets the static flag false, marking a notification-region
                        // selection, and opens SeleccionRegion without registering here. Disabling
                        // registers at once, since no region has to be picked.
                        if (valor != (boolean) newValue) {
                            if ((boolean) newValue) {
                                regionNotificaciones.setEnabled(true);
                                regionVisualizacion = false;
                                Intent region = new Intent(context, SeleccionRegion.class);
                                startActivity(region);

                            } else {
                                regionNotificaciones.setEnabled(false);

                                //La configuración ha modificado. Hay que registrar el dispositivo.
                                registrarParaGCM();
                            }
                        }

                        return true;
                    }
                });

                // Indicar correctamente el valor de regionPref
                if (sharedPref.getBoolean(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, true)) {
                    regionPref.setEnabled(true);
                } else {
                    regionPref.setEnabled(false);
                }

                //Comportamiento preferencia regionPref
                regionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // This marks the selection as a notification region before the same
                        // SeleccionRegion activity is started.
                        regionVisualizacion = false;

                        Intent region = new Intent(context, SeleccionRegion.class);
                        startActivity(region);

                        return false;
                    }
                });

                //Comportamiento para las versiones de Android Oreo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later the sound belongs to the channel MainActivity.CANAL_EVENTOS.
                    // A click therefore opens that channel's system settings page for this package
                    // instead of a ringtone picker.
                    tonoNotificaciones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, MainActivity.CANAL_EVENTOS);
                            startActivity(intent);
                            // Returning false reports the click as not handled, so any default
                            // click handling for the entry still runs.
                            return false;
                        }
                    });
                }

                //Comportamiento preferencia recibirCheck
                recibirCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        Preference magnitudCon = findPreference(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES);
                        Preference magnitudMin = findPreference(PROPERTY_MAGNITUD_MINIMA_NOTIFICACIONES);
                        Preference regionCon = findPreference(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES);
                        Preference regionRegion = findPreference("region_notificaciones");
                        Preference tonoNot = findPreference(PROPERTY_TONO);

                        // Compared with the stored old value, so a repeated event changes nothing.
                        boolean valor = preferences.getBoolean(PROPERTY_RECIBIR_NOTIFICACIONES, true);

                        if (valor != (boolean) newValue) {
                            // Turning the switch on enables the tone and restores each dependent
                            // entry from its own stored switch, then registers. Turning it off
                            // disables all five entries and cancels the registration.
                            if ((boolean) newValue) {
                                tonoNot.setEnabled(true);
                                magnitudCon.setEnabled(true);

                                boolean magnitudMinimaNotificaciones = preferences.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, true);
                                if (magnitudMinimaNotificaciones) {
                                    magnitudMin.setEnabled(true);
                                } else {
                                    magnitudMin.setEnabled(false);
                                }

                                regionCon.setEnabled(true);
                                boolean regionNotificaciones = preferences.getBoolean(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, true);
                                if (regionNotificaciones) {
                                    regionRegion.setEnabled(true);
                                } else {
                                    regionRegion.setEnabled(false);
                                }

                                //La configuración ha cambiado. Hay que registrar el dispositivo.
                                registrarParaGCM();

                            } else {
                                tonoNot.setEnabled(false);
                                magnitudCon.setEnabled(false);
                                magnitudMin.setEnabled(false);
                                regionCon.setEnabled(false);
                                regionRegion.setEnabled(false);

                                //La configuración ha cambiado. Hay que eliminar el dispositivo.
                                cancelarGCM();
                            }
                        }

                        // Returning true lets the framework store the receive switch.
                        return true;
                    }
                });

                // Indicar correctamente el valor de recibirCheck
                if (sharedPref.getBoolean(PROPERTY_RECIBIR_NOTIFICACIONES, true)) {

                    magnitudCheck.setEnabled(true);
                    magnitudPref.setEnabled(sharedPref.getBoolean(PROPERTY_ACTIVAR_MAGNITUD_MINIMA_NOTIFICACIONES, true));

                    regionCheck.setEnabled(true);
                    regionPref.setEnabled(sharedPref.getBoolean(PROPERTY_ACTIVAR_REGION_NOTIFICACIONES, true));
                } else {
                    magnitudCheck.setEnabled(false);
                    magnitudPref.setEnabled(false);
                    regionCheck.setEnabled(false);
                    regionPref.setEnabled(false);
                }

            } catch (Exception e) {
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // On O and later, the channel's sound is what actually plays. So each time the screen
            // resumes, it is copied into PROPERTY_TONO and the summary, picking up changes made in
            // system settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel nchannel;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is looked up by MainActivity.CANAL_EVENTOS, the same id the tone
                // click passes to system settings.
                nchannel = notificationManager.getNotificationChannel(MainActivity.CANAL_EVENTOS);

                final Preference tonoNotificaciones = findPreference(PROPERTY_TONO);

                Uri sonidoNotificacion = nchannel.getSound();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                String title = "ninguno";

                SharedPreferences.Editor editor = preferences.edit();

                // With no channel sound, "ninguno" is both stored and shown. Otherwise the Uri
                // string is stored.
                if (sonidoNotificacion == null) {
                    editor.putString(PROPERTY_TONO, title);
                } else {
                    editor.putString(PROPERTY_TONO, sonidoNotificacion.toString());

                    title = sonidoNotificacion.getQueryParameter("title");
                    if (title == null) title = sonidoNotificacion.getLastPathSegment();

                }

                // apply updates the in-memory preferences at once and writes to storage in the
                // background.
                editor.apply();
                tonoNotificaciones.setSummary(title);
            }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            try {
                int id = item.getItemId();
                if (id == android.R.id.home) {
                    // Same as in the general screen: Up starts Configuration with a plain Intent,
                    // other items go to the superclass, and an exception reports false.
                    startActivity(new Intent(getActivity(), Configuration.class));
                    return true;
                }
                return super.onOptionsItemSelected(item);
            } catch (Exception e) {
            }
            return false;
        }
    }
}
