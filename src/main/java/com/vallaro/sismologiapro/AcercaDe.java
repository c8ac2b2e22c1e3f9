/*
 * Shows the about screen in portrait with an Up button in the action bar that acts like Back.
 * Exceptions in each step are swallowed, so a failure leaves the screen partly set up rather than
 * crashing.
 */
package com.vallaro.sismologiapro;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

//---------------------------------------------------------------------------------------------------------
//------------------VENTANA  ACERCA DE = UNA CLASE EXTENDIDA DE APPCOMPAT ACTIVITY------------------
//---------------------------------------------------------------------------------------------------------

public class AcercaDe extends AppCompatActivity {
    //----------------------------------------------------------------------
    //----------------METODO ONCREATE-----------------------------------
    //----------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Orientation is requested before the layout is inflated.
            setOrientation();
            setContentView(R.layout.vista_acercade);
            // Enables the Up arrow whose press is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // The Up arrow reports android.R.id.home; treating it as Back closes this
                    // activity.
                    super.onBackPressed();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
        }

        // Reached only when the code above throws, reporting the item as not handled.
        return false;
    }

    //----------------------------------------------------------------------
    //-----------------------------METODO SETORIENTATION----------------------------------
    //----------------------------------------------------------------------
    //CON ESTE METODO SE FIJA LA ORIENTACION VERTICAL PARA LA VENTANA ACERCA DE

    public void setOrientation() {
        try {
            // Locks this activity to portrait for as long as it is shown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }
    }

}
