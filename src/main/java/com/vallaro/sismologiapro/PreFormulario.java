/*
 * Lets the user pick a province, then a municipality, then an entity from lists read from asset
 * text files, with one instance of this activity per level. The static field tipo holds the
 * current level and is shared by all instances: a row click stores the chosen code in a static
 * field, advances tipo and starts the next instance for a result, while the entity level opens
 * Formulario instead. onCreate reads tipo to decide which file to load and how to filter it by the
 * codes chosen above. Back and Up step tipo back and return RESULT_NO_CERRAR; any other result
 * makes each level finish in turn. The fechaUsuario extra travels to every level.
 */
package com.vallaro.sismologiapro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PreFormulario extends AppCompatActivity {
    /**
     * Names and codes sit in parallel lists, so a clicked position indexes both; each pair is
     * recreated in onCreate when its level is shown.
     */
    public static List<String> provincias;
    public static List<String> municipios;
    public static List<String> entidades;
    public static List<String> codigo_provincias;
    public static List<String> codigo_municipios;
    public static List<String> codigo_entidades;
    /**
     * Codes chosen at earlier levels; being static, they are still set when the next instance
     * reads its file.
     */
    public static String provincia_sel;
    public static String municipio_sel;
    public static String entidad_sel;
	
	// Nivel de seleccion actual
    public static final String NOMBRE_PROVINCIA = "PROVINCIA";
    public static final String NOMBRE_MUNICIPIO = "MUNICIPIO";
    public static final String NOMBRE_ENTIDAD = "ENTIDAD";
    /**
     * Static, so it outlives each instance and decides both what onCreate loads and what a click
     * does.
     */
    public static String tipo = NOMBRE_PROVINCIA;

    /**
     * 101 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell a step
     * back from any other return.
     */
    private static final int RESULT_NO_CERRAR = 101;
    /**
     * Every child is started with this code, and onActivityResult does not check it.
     */
    private static final int REQUEST = 100;

    // LISTA
    ListView listView;
    public String fechaUsuario = "";


    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        try{
            super.onCreate(pSavedInstanceState);
            setOrientation();
            setContentView(R.layout.vista_preformulario);
            listView = (ListView) findViewById(R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    listView.setItemChecked(position,true);

                    // Dispatches on the static level, not on a value saved by this instance.
                    if (tipo.equals(NOMBRE_PROVINCIA)) {
                        // Guarda el código de la provincia seleccionada para poder seleccionar sus municipios
                        provincia_sel = codigo_provincias.get(position);
                        // tipo changes before startActivityForResult so the new instance's
                        // onCreate loads municipalities.
                        tipo = NOMBRE_MUNICIPIO;
                        Intent intento = new Intent(PreFormulario.this, PreFormulario.class);
                        intento.putExtra(ArticleFragment.FECHA_USUARIO_KEY, fechaUsuario);
                        PreFormulario.this.startActivityForResult(intento, REQUEST);
                    } else if(tipo.equals(NOMBRE_MUNICIPIO)){
                        municipio_sel = codigo_municipios.get(position);
                        tipo = NOMBRE_ENTIDAD;
                        Intent intento = new Intent(PreFormulario.this, PreFormulario.class);
                        intento.putExtra(ArticleFragment.FECHA_USUARIO_KEY, fechaUsuario);
                        PreFormulario.this.startActivityForResult(intento, REQUEST);
                    } else if (tipo.equals(NOMBRE_ENTIDAD)){
                        // The last level leaves tipo as it is and opens Formulario with the date.
                        entidad_sel = codigo_entidades.get(position);

                        Intent intento = new Intent(PreFormulario.this, Formulario.class);
                        intento.putExtra(ArticleFragment.FECHA_USUARIO_KEY, fechaUsuario);
                        PreFormulario.this.startActivityForResult(intento, REQUEST);
                    }
                }
            });

            // getStringExtra gives null when the extra is absent, and that null is forwarded; the
            // click listener reads the field at click time, so setting it after the listener is
            // enough.
            fechaUsuario = getIntent().getStringExtra(ArticleFragment.FECHA_USUARIO_KEY);

            //habilitar el boton <- en la barra de titulo
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// Only the province level needs no earlier code, and it alone shows the instructions
			// dialog.
			if(tipo.equals(NOMBRE_PROVINCIA)){
                provincias = new ArrayList<String>();
                codigo_provincias = new ArrayList<String>();
				leerProvincias();
                mostrarDatosProvincia();
                mostrarAlertaInstrucciones();
            }
            else if(tipo.equals(NOMBRE_MUNICIPIO)){
                setTitle(R.string.preformulario2_name);
                // Fresh lists, so rows from an earlier visit to this level are not kept.
                municipios = new ArrayList<String>();
                codigo_municipios = new ArrayList<String>();
                leerMunicipios();
                mostrarDatosMunicipio();

            } else if(tipo.equals(NOMBRE_ENTIDAD)){
                setTitle(R.string.preformulario3_name);
                entidades = new ArrayList<String>();
                codigo_entidades = new ArrayList<String>();
                leerEntidades();
                mostrarDatosEntidad();

            }

        }
        catch(Exception e)
        {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // Handle item selection
            switch (item.getItemId()) {
                // Action Up
                case android.R.id.home:
                    // Al regresar se retrocede un nivel (modifica la variable static)
                    onBackPressed();
                    return true;

            }
            return super.onOptionsItemSelected(item);
        }
        catch(Exception e)
        {
            return false;
        }

    }

    // El botón atrás del dispositivo y el botón Up retroceden un nivel
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the parent
        // receives 101 and stays open.
        setResult(RESULT_NO_CERRAR);
        // == works here because tipo is only ever assigned these constants. Going back one level
        // undoes the advance made on selection.
        if(tipo == NOMBRE_ENTIDAD){
            PreFormulario.tipo = NOMBRE_MUNICIPIO;
        } else if (tipo == NOMBRE_MUNICIPIO){
            PreFormulario.tipo = NOMBRE_PROVINCIA;
        }
        super.onBackPressed();
    }

    /**
     * Binds the static list to the view, with rows in file order; the other two levels follow the
     * same pattern.
     */
    private void mostrarDatosProvincia(){
        try{
            // Unimos la lista de datos con la lista View
            ArrayAdapter adaptador = new ArrayAdapter(
                    this,
                    R.layout.tabla_prov_mun_ent_layout,
                    R.id.texto_prov_mun_ent, provincias);
            listView.setAdapter(adaptador);
        }
        catch(Exception e)
        {

        }
    }

    private void mostrarDatosMunicipio(){
        try{
            // Unimos la lista de datos con la lista View
            ArrayAdapter adaptador = new ArrayAdapter(
                    this,
                    R.layout.tabla_prov_mun_ent_layout,
                    R.id.texto_prov_mun_ent, municipios);
            listView.setAdapter(adaptador);
        }
        catch(Exception e)
        {

        }
    }
	
	private void mostrarDatosEntidad(){
        try{
            // Unimos la lista de datos con la lista View
            ArrayAdapter adaptador = new ArrayAdapter(
                    this,
                    R.layout.tabla_prov_mun_ent_layout,
                    R.id.texto_prov_mun_ent, entidades);
            listView.setAdapter(adaptador);
        }
        catch(Exception e)
        {

        }
    }
	
	/**
	 * Each line of provincias.txt is "code;name", e.g. "P1;Alpha" adds code P1 and name Alpha at
	 * the same index. A line without a second field throws, and the catch ends reading with the
	 * rows gathered so far.
	 */
	private void leerProvincias() {
        try{
            String linea;
            AssetManager am = this.getAssets();
            BufferedReader in = new BufferedReader(new InputStreamReader(am.open("provincias.txt")));
            while ((linea = in.readLine()) != null) {
                String[] campos = linea.split(";");
                codigo_provincias.add(campos[0]);
                provincias.add(campos[1]);
            }
            in.close();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Lines are "province;municipality;name"; only those whose first field equals provincia_sel
     * are kept, so with provincia_sel "P1" the line "P1;M5;Beta" adds M5 and Beta while
     * "P2;M5;Beta" is skipped.
     */
    private void leerMunicipios() {
        try{
            String linea;
            AssetManager am = this.getAssets();
            BufferedReader in = new BufferedReader(new InputStreamReader(am.open("municipios.txt")));
            while ((linea = in.readLine()) != null) {
                String[] campos = linea.split(";");
                if(campos[0].equals(provincia_sel)) {
                    codigo_municipios.add(campos[1]);
                    municipios.add(campos[2]);
                }
            }
            in.close();
        }
        catch(Exception e)
        {

        }
    }
	
	/**
	 * Reads one file per province, e.g. entidades_P1.txt for provincia_sel "P1"; field 1 is the
	 * municipality, 2 the entity code and 3 the name, and field 0 is not compared.
	 */
	private void leerEntidades() {
        try{
            String linea;
            AssetManager am = this.getAssets();
            BufferedReader in = new BufferedReader(new InputStreamReader(am.open("entidades_"+provincia_sel+".txt")));
            while ((linea = in.readLine()) != null) {
                String[] campos = linea.split(";");
                if(campos[1].equals(municipio_sel)) {
                    codigo_entidades.add(campos[2]);
                    entidades.add(campos[3]);
                }
            }
            in.close();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Its single button only dismisses the dialog.
     */
    public void mostrarAlertaInstrucciones()
    {
        try{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mensaje_preformulario_instr_titulo)
                    .setMessage(R.string.mensaje_preformulario_instr_subtitulo)
                    .setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
        }
        catch(Exception e)
        {
        }

    }

    /**
     * A child that finishes without setting a result returns RESULT_CANCELED, which is not 101, so
     * this level finishes too and hands RESULT_CANCELED to its own parent; any result other than
     * 101 from Formulario thus unwinds all three levels. The decision rests on resultCode alone.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_NO_CERRAR)
        {
            // Se ha regresado con el boton Up: esta vista sigue abierta
        }
        else
        {
            try{
                finish();
            }
            catch(Exception e){

            }

        }
    }

    // ORIENTACION
    public void setOrientation()
    {
        // Called before setContentView in onCreate; MainActivity.isTablet selects landscape,
        // otherwise portrait.
        try{
            if(MainActivity.isTablet) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        catch(Exception e){
        }
    }
	
	
}
