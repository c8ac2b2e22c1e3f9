/*
 * Shows the details of the earthquake at a given position in MainActivity.eventos, including the
 * distance from the device's last known location. When the magnitude and that distance pass fixed
 * thresholds, it asks whether the user felt the quake. A yes leads through a notice dialog, then a
 * date picker and a time picker, which build the static fechaUsuario string "d/m/y;h:m". Next it
 * either asks whether the user is near the epicentre or goes straight to PreFormulario, and either
 * form activity receives that string. State passes between the fragment, its static dialog
 * fragments and other screens through static fields here and in MainActivity. The host activity
 * must implement ArticleFragmentListener.
 */
package com.vallaro.sismologiapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

//---------------------------------------------------------------------------------------------------------
//------------------FRAGMENTO EL CUAL MUESTRA LA INFORMACION DEL TERREMOTO SELECCIONADO = FRAGMENT------------------
//---------------------------------------------------------------------------------------------------------

public class ArticleFragment extends Fragment {
    //----------------------------------------------------------------------
    //----------------VARIABLES-----------------------------------
    //----------------------------------------------------------------------
    public static String FECHA_USUARIO_KEY = "FECHA_USUARIO";
    //VARIABLE BANDERA QUE INDICA SI EL USUARIO SE ENCUENTRA O NO CERCA DEL EPICENTRO
    public static Boolean seEncuentraCerca = false;
    /*BANDERA QUE INDICA SI DEBO SIEMPRE QUE SE REALICE UNA CONSULTA SOLICITAR UNA CONFIRMACION AL
    USUARIO QUE LE ADVIERTA QUE LA HORA DEL SISMO ES IMPORTANTE*/
    private boolean MostrarSiempreAvisoDeImportanciaHora = true;
    /**
     * When true, the felt prompt appears for any event whose magnitude parses and whose distance
     * is known; the unknown-distance check runs first.
     */
    private boolean DEBUG = false;
    //VARIABLES USADO PARA COMPARTIR Y GUARDAR LA FECHA DEL USUARIO
    public static String fechaUsuario = "";
    /**
     * Key used both for the fragment arguments and for the saved instance state.
     */
    static final String ARG_POSITION = "position";
    /**
     * Distance in whole kilometres, -1 while unknown. It is static so the static
     * cargarPreguntaCercaniaAlEpicentro can read it. Outside its initializer it is only assigned
     * in updateArticleView, so it keeps the last computed value when no location is available.
     */
    private static int distanciaUsuarioAEvento = -1;

    //----------------------------------------------------------------------
    //----------------LINK CON EL MAIN ACTIVITY-----------------------------------
    //----------------------------------------------------------------------
    ArticleFragmentListener mCallback;

    //----------------------------------------------------------------------
    //----------------POSICION DEL TERREMOTO SELECCIONADO--------------------------------------
    //----------------------------------------------------------------------
    int mCurrentPosition = -1;

    /**
     * mCallback must already be set by onAttach, because enableHomeButton is called first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mCallback.enableHomeButton();
            if (savedInstanceState != null) {
                mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
            }
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.article_view, container, false);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Arguments take precedence over a position restored from saved state.
            Bundle args = getArguments();
            if (args != null) {
                // updateArticleView must run before debeMostrarseAlertaFormulario, because it
                // computes the distance that the threshold check reads.
                updateArticleView(args.getInt(ARG_POSITION));
                mCallback.incluirMapa(args.getInt(ARG_POSITION));

                //Si el terremoto pudo ser sentido por el usuario pide confirmacion de ello
                if (debeMostrarseAlertaFormulario(MainActivity.eventos.get(args.getInt(ARG_POSITION)).get("Magnitud"))) {
                    mostrarAlertaFormulario();
                }

            } else if (mCurrentPosition != -1) {
                // SI NO: ACTUALIZA LA VISTA DEL ARTICULO CON LA POSICION GUARDADA
                updateArticleView(mCurrentPosition);
                // Same sequence as above, for the restored position when no arguments were given.
                mCallback.incluirMapa(mCurrentPosition);

                //Si el terremoto pudo ser sentido por el usuario pide confirmacion de ello
                if (debeMostrarseAlertaFormulario(MainActivity.eventos.get(mCurrentPosition).get("Magnitud"))) {
                    mostrarAlertaFormulario();
                }
            }
        } catch (Exception e) {
        }
    }


    //----------------------------------------------------------------------------------
    //-------------AL DESTRUIR LA VISTA RESETEO LA BANDERA DE LA ALERTA SENTIDO---------------------
    //----------------------------------------------------------------------------------

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Re-arms the felt prompt so the next detail view can show it again.
            MainActivity.mostrarAlertaSentido = true;
        } catch (Exception e) {
        }
    }

    //GUARDA EL LINK A MAIN ACTIVITY
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            mCallback = (ArticleFragmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown so a host that does not implement the listener fails at attach time rather
            // than later.
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saves the last displayed position, which onCreateView reads back.
            outState.putInt(ARG_POSITION, mCurrentPosition);
        } catch (Exception e) {
        }

    }

    /*
    ACTUALIZA LOS ELEMENTOS DE LA VISTA SEGUN EL TERREMOTO SELECCIONADO
     */

    public void updateArticleView(int position) {
        // Only number-format and location-permission exceptions are caught here; anything else
        // propagates to the caller's catch in onStart.
        try {

            // With no events loaded, only mCurrentPosition is updated.
            if (MainActivity.eventos != null && MainActivity.eventos.size() != 0) {
                //------------BOTONES MAS INFO Y COMPARTIR-------------
                Button mas_info_detalle = (Button) getActivity().findViewById
                        (R.id.texto_masinfo_detalle);

                // Views are looked up through the activity, so article_view must already be in the
                // activity's hierarchy.
                ImageButton btn_compartir = (ImageButton) getActivity().findViewById(R.id.texto_compartir);

                mas_info_detalle.setVisibility(View.VISIBLE);
                btn_compartir.setVisibility(View.VISIBLE);
                //--------------------------

                TextView localizacion_detalle = (TextView) getActivity().findViewById(R.id
                        .texto_localizacion_detalle);
                TextView magnitud_detalle = (TextView) getActivity().findViewById(R.id
                        .texto_magnitud_detalle);
				
				TextView distancia_detalle = (TextView) getActivity().findViewById(R.id
                        .texto_distancia_detalle);

                TextView hora_detalle = (TextView) getActivity().findViewById(R.id.texto_hora_detalle);

                TextView hace_detalle = (TextView) getActivity().findViewById(R.id.texto_hace_detalle);

                TextView profundidad_detalle = (TextView) getActivity().findViewById(R.id.texto_profundidad_detalle);

                localizacion_detalle.setText(MainActivity.eventos.get(position).get("Localizacion"));
                magnitud_detalle.setText(MainActivity.eventos.get(position).get("Magnitud"));
				 // Distance is computed only when MainActivity has a location manager. The last
				 // known network location is cached into MainActivity.localizacion on first use.
				 if(MainActivity.locationManager != null)
				 {
                if(MainActivity.localizacion==null){ MainActivity.localizacion = MainActivity.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);}
                float[] resultado = new float[3];
                if(MainActivity.localizacion!=null){ 
                    // Latitude and longitude are stored as strings and parsed here; a malformed
                    // value throws NumberFormatException, caught below. distanceBetween writes
                    // metres into resultado[0].
                    Location.distanceBetween(MainActivity.localizacion.getLatitude(), MainActivity.localizacion.getLongitude(), Double.valueOf(MainActivity.eventos.get(position).get("Latitud")), Double.valueOf(MainActivity.eventos.get(position).get("Longitud")), resultado);
                    if(resultado[0]>=0){
						// The cast binds before the division, so metres are truncated and then
						// integer-divided. For example, 45678.9 m gives 45678 / 1000 = 45 km.
						distancia_detalle.setText(((int)resultado[0]/1000) + "km");
                        distanciaUsuarioAEvento = ((int)resultado[0]/1000);}
                    
                }
				 }
				
				// The event's GMT time string is shown with a UTC suffix.
				hora_detalle.setText(MainActivity.eventos.get(position).get("Hora_GMT") + " UTC");
                // Herramientas.parseHace formats the relative time from the event's Hora value.
                hace_detalle.setText(Herramientas.parseHace(MainActivity.eventos.get(position).get("Hora")));

                String intensidad = "";
                // A null or empty intensity is shown as blank after the label.
                if (MainActivity.eventos.get(position).get("Intensidad") != null && !MainActivity.eventos.get(position).get("Intensidad").equals(""))
                    intensidad = MainActivity.eventos.get(position).get("Intensidad");

                profundidad_detalle.setText("Profundidad: " + MainActivity.eventos.get(position).get("Profundidad") + "km" + "\nIntensidad: " + intensidad);


                // Colours by magnitude: 2.5 turns orange, 3.4 is first set orange and then red by
                // the next check, and anything below 2.0 keeps the layout's colour.
                if (Double.parseDouble(MainActivity.eventos.get(position).get("Magnitud")) >= 2.0)
                    magnitud_detalle.setTextColor(Color.rgb(255, 165, 0));
                if (Double.parseDouble(MainActivity.eventos.get(position).get("Magnitud")) >= 3.0)
                    magnitud_detalle.setTextColor(Color.rgb(255, 0, 0));


            }
            // Also reached with an empty event list, but skipped if a caught exception interrupts
            // the steps above.
            mCurrentPosition = position;
        } catch (SecurityException e) {
        } catch (NumberFormatException e) {
        }

    }

    //-----------------------------------------------------------------------------------
    //-------------------INDICA SI CORRESPONDE MOSTRAR LA ALERTA SENTIDO------------------
    //-----------------------------------------------------------------------------------

    private boolean debeMostrarseAlertaFormulario(String magnitudStr) {
        try {
            // Magnitude is truncated to a whole number, so "4.9" counts as 4.
            int mag = (int) Double.parseDouble(magnitudStr);

            // Without a distance the prompt is never suggested, even in debug mode.
            if (distanciaUsuarioAEvento == -1) return false;

            // Each magnitude step widens the radius. Magnitude 3.7 truncates to 3 and passes at
            // 150 km but not at 250 km. Magnitude 4.2 passes at up to 1000 km.
            if (DEBUG ||
                    (mag >= 1 && distanciaUsuarioAEvento <= 30) || (mag >= 2 && distanciaUsuarioAEvento <= 50)
                    || (mag >= 3 && distanciaUsuarioAEvento <= 200) || (mag >= 4 && distanciaUsuarioAEvento <= 1000)
                    || (mag >= 5 && distanciaUsuarioAEvento <= 2000)) {

                return true;

            } else return false;

        } catch (NumberFormatException e) {
            return false;
        }
    }

    //-----------------------------------------------------------------------------------
    //-------------------MUESTRA AL USUARIO LA ALERTA SENTIDO-----------------------------
    //-----------------------------------------------------------------------------------
    public void mostrarAlertaFormulario() {
        try {

            // mostrarAlertaSentido is reset to true in onDestroyView and on each new selection in
            // MainActivity, which clears it when it stops; this method only reads it.
            if (MainActivity.eventos != null && MainActivity.eventos.size() != 0 && MainActivity.mostrarAlertaSentido) {
                // A known distance goes into the dialog title; otherwise a generic title is used.
                // Both dialogs ask about the event's Hora and offer the same yes and no actions.
                if (distanciaUsuarioAEvento != -1) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.texto_sentido_a) + " " + String.valueOf(distanciaUsuarioAEvento) + getString(R.string.texto_sentido_b))
                            .setMessage(Html.fromHtml(getString(R.string.texto_sentido_c) + " <b>" + MainActivity.eventos.get(mCurrentPosition).get("Hora") + "</b>?"))
                            .setPositiveButton(R.string.texto_si, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is private, set to true and never changed in this
                                    // class, so yes always goes through the time-importance notice
                                    // first.
                                    if (MostrarSiempreAvisoDeImportanciaHora)
                                        cargarAvisoImportanciaHora(getActivity());
                                    else cargarSeleccionHora();
                                }
                            })
                            .setNegativeButton(R.string.texto_no, new DialogInterface.OnClickListener() {
                                // No just dismisses the dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.texto_sentido_d)
                            .setMessage(Html.fromHtml(getString(R.string.texto_sentido_c) + " <b>" + MainActivity.eventos.get(mCurrentPosition).get("Hora") + "</b>?"))
                            .setPositiveButton(R.string.texto_si, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (MostrarSiempreAvisoDeImportanciaHora)
                                        cargarAvisoImportanciaHora(getActivity());
                                    else cargarSeleccionHora();
                                }
                            })
                            .setNegativeButton(R.string.texto_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();


            }
        } catch (Exception e) {

        }
    }

	
	/**
	 * Static and takes a Context because it is called from TimePickerFragment, which holds no
	 * reference to this fragment.
	 */
	public static void cargarPreguntaCercaniaAlEpicentro(final Context contexto){
        try{

			//SI SE CONOCE LA DISTANCIA AL EPICENTRO SE PREGUNTA AL USUARIO SI SE ENCUENTRA CERCA
			if (distanciaUsuarioAEvento != -1) {
				
				// Positive goes to Formulario, marking the user as near the epicentre. Negative
				// goes to PreFormulario.
				new AlertDialog.Builder(contexto)
					.setTitle(R.string.texto_cabecera_preformulario0)
					.setPositiveButton(R.string.texto_boton_aceptar_preformulario0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cargarFormulario(contexto);
						}
					})
					.setNegativeButton(R.string.texto_boton_cancelar_preformulario0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cargarPreFormulario(contexto);
						}
					})		
					.show();	
			}
			else
			{
				// With an unknown distance, nearness cannot be asked about, so the flow goes
				// straight to PreFormulario.
				cargarPreFormulario(contexto);
			}

		}
		catch(Exception e){}
	}
	
	
    //-----------------------------------------------------------------------------------
    //--------------------------METODO AVISO IMPORTANCIA DE HORA-----------------------------
    //-----------------------------------------------------------------------------------
    public void cargarAvisoImportanciaHora(final Context contexto) {
        try {

            // Single-button notice; continuing opens the date picker and then the time picker.
            new AlertDialog.Builder(contexto)
                    .setTitle(R.string.avisoImportanciaHora_titulo)
                    .setMessage(Html.fromHtml("<b>" + getString(R.string.avisoImportanciaHora_mensaje) + "</b>"))
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cargarSeleccionHora();
                        }
                    })
                    .show();
        } catch (Exception e) {
        }
    }


    //-----------------------------------------------------------------------------------
    //------------------CARGA DE LA ACTIVIDAD FORMULARIO----------------------------------
    //-----------------------------------------------------------------------------------

    public static void cargarFormulario(Context contexto) {
        try {
            // Marks the user as near the epicentre before Formulario starts.
            seEncuentraCerca = true;
            Intent i = new Intent(contexto, Formulario.class);
            // Passes the date and time string assembled by the two pickers.
            i.putExtra(FECHA_USUARIO_KEY, fechaUsuario);
            contexto.startActivity(i);
        } catch (Exception e) {
        }
    }

    //-----------------------------------------------------------------------------------
    //------------------CARGA DE LA ACTIVIDAD PREFORMULARIO------------------------------
    //-----------------------------------------------------------------------------------

    public static void cargarPreFormulario(Context contexto) {
        try {
            seEncuentraCerca = false;
            // PreFormulario.tipo is reset to the province value only when it already holds a
            // value.
            if (PreFormulario.tipo != null) PreFormulario.tipo = PreFormulario.NOMBRE_PROVINCIA;
            Intent i = new Intent(contexto, PreFormulario.class);
            i.putExtra(FECHA_USUARIO_KEY, fechaUsuario);
            contexto.startActivity(i);
        } catch (Exception e) {
        }

    }


    //-----------------------------------------------------------------------------------
    //-------------------METODO PARA LA ELECCION DE LA FECHA-----------------------------
    //-----------------------------------------------------------------------------------
    private void cargarSeleccionHora() {
        try {
            showDatePickerDialog();
        } catch (Exception e) {
        }
    }

    public void showDatePickerDialog() {
        try {
            // Only the date picker is shown here; its onDateSet opens the time picker in turn.
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getFragmentManager(), "datePicker");
        } catch (Exception e) {
        }

    }

    //-----------------------------------------------------------------------------------
    //-------------------ARCHIVO ELECCION HORA---------------------------------------
    //-----------------------------------------------------------------------------------

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        public Context context;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                // Use the current time as the default values for the picker
                final Calendar c = Calendar.getInstance();
                // Defaults to the device's current local hour and minute.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // Create a new instance of TimePickerDialog and return it
                return new TimePickerDialog(getActivity(), this, hour, minute,
                        DateFormat.is24HourFormat(getActivity()));
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Appends the chosen time to the date from DatePickerFragment. For example, "5/3/Y" with
         * 14:07 becomes "5/3/Y;14:7", since minutes are not zero-padded. It then continues to the
         * nearness question.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try {
                // Do something with the time chosen by the user

                fechaUsuario = fechaUsuario + ";" + hourOfDay + ":" + minute;

                // Uses the hosting activity as the context for the next dialog or activity.
                cargarPreguntaCercaniaAlEpicentro(getActivity());


            } catch (Exception e) {
            }
        }


    }

    //-----------------------------------------------------------------------------------
    //-------------------ARCHIVO ELECCION FECHA------------------------------------------
    //-----------------------------------------------------------------------------------

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                // Use the current date as the default date in the picker
                final Calendar c = Calendar.getInstance();
                // Defaults to today's local date.
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);


                // Create a new instance of DatePickerDialog and return it
                return new DatePickerDialog(getActivity(), this, year, month, day);
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * DatePicker months are zero-based. Day 5 with month index 2 becomes "5/3/" followed by
         * the year, which replaces any earlier value of fechaUsuario.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                // Do something with the date chosen by the user

                // El mes del DatePicker empieza en 0
                fechaUsuario = day + "/" + (month + 1) + "/" + year;
                // Chains straight into the time picker, which completes the string.
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "timePicker");
            } catch (Exception e) {
            }

        }


    }

    //----------------------------------------------------------------------
    //--------------------------INTERFACES-----------------------------------
    //----------------------------------------------------------------------
    public static interface ArticleFragmentListener {
        /**
         * Called when the detail view is created, so the host can show its Up button.
         */
        public void enableHomeButton();

        /**
         * Asks the host to show the map for the event at the given position.
         */
        public void incluirMapa(int position_mapa);
    }

}
