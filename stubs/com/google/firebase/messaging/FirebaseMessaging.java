package com.google.firebase.messaging;

import android.util.Log;

/**
 * Sustituto (stand-in) del servicio de mensajes push de Firebase, que ningún registro sirve aquí:
 * no se conecta a nada; sólo deja en el log cada suscripción y baja de un tema.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instancia;

    public static synchronized FirebaseMessaging getInstance() {
        if (instancia == null) {
            instancia = new FirebaseMessaging();
        }
        return instancia;
    }

    /**
     * Only logs; the Firebase method returns a Task.
     */
    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic " + topic);
    }
}
