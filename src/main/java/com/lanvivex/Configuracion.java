/*
 * An activity that shows and saves the widget's wind-alarm settings. It fills three number fields
 * and a checkbox from the shared preference file, using the class defaults for keys never saved.
 * The save button parses the fields, writes all four values and resets Meteo's in-memory alarm
 * countdown. It then returns RESULT_OK with the widget id and closes. Any other exit leaves the
 * canceled result set in onCreate.
 */
package com.lanvivex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class Configuracion extends Activity {
	
	/**
	 * Starts invalid and is replaced by the launch extra when present; every result intent carries
	 * this value back.
	 */
	private int appWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
	public static final String URI_SCHEME = "configuracion_widget";
	/**
	 * Must match Meteo.PREFS_NAME and the same key strings, since Meteo and its service read these
	 * values from that file.
	 */
	public static final String PREFS_NAME = "MeteoWidgetPrefs";
	
    public static final String PREFS_TIEMPO_ENTRE_ALARMAS_FIELD_PATTERN  = "TiempoEntreAlarmas";
    public static final String PREFS_ALARMA_ACTIVADA_FIELD_PATTERN = "AlarmaActivada";
    public static final String PREFS_VIENTO_FIELD_PATTERN  = "Viento";
    public static final String PREFS_NUMERO_DE_ALARMAS_FIELD_PATTERN  = "NumeroDeAlarmas";
    
    /**
     * Default minimum gap in minutes between repeated notifications; Meteo compares it with
     * fechasDiferenciaEnMinutos. Package-private because Meteo reads it as a fallback.
     */
    static final int TIEMPO_ENTRE_ALARMAS= 20;
    private static final boolean ALARMA_ACTIVADA= false;
    /**
     * Default wind threshold; readings whose average speed is at or above it trigger the alert
     * icon and alarms.
     */
    static final int VIENTO= 12;
    private static final int NUMERO_DE_ALARMAS= 2;
    
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		Intent launchIntent = getIntent();
		
		Bundle extras = launchIntent.getExtras();
		if (extras != null)
		{
			// A missing extra leaves the id invalid.
			appWidgetId=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
								  AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// Return the configuration result
			Intent cancelResultValue = new Intent();
			cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Setting a canceled result first means backing out of the form tells the host the
			// configuration was not accepted.
			setResult(RESULT_CANCELED, cancelResultValue);
		}
		
		setContentView(R.layout.wconfiguracion);
		
		final SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
		final EditText tiempoEntreAlarmasEntry = (EditText) findViewById(R.id.tiempo_alarmas);
		final EditText numeroDeAlarmasEntry = (EditText) findViewById(R.id.numero_alarmas);
		final EditText vientoEntry = (EditText) findViewById(R.id.viento);
		final CheckBox alarmaActivadaEntry = (CheckBox) findViewById(R.id.activarAlarma);

		
		//Carga de muestreos desde las shared preferences
		tiempoEntreAlarmasEntry.setText(String.valueOf(config.getInt(PREFS_TIEMPO_ENTRE_ALARMAS_FIELD_PATTERN, TIEMPO_ENTRE_ALARMAS)));
		// Each field shows the stored value or its default, e.g. "2" when NumeroDeAlarmas was
		// never saved.
		numeroDeAlarmasEntry.setText(String.valueOf(config.getInt(PREFS_NUMERO_DE_ALARMAS_FIELD_PATTERN, NUMERO_DE_ALARMAS)));
		vientoEntry.setText(String.valueOf(config.getInt(PREFS_VIENTO_FIELD_PATTERN, VIENTO)));
		alarmaActivadaEntry.setChecked(config.getBoolean(PREFS_ALARMA_ACTIVADA_FIELD_PATTERN,ALARMA_ACTIVADA));
		
		// Bind the action for the save
		Button saveButton = (Button) findViewById(R.id.save_button);
		
	    final Intent resultValue = new Intent();
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Repeats the canceled result; when the launch had no extras this is the only result set,
		// and it carries the invalid id.
		setResult(RESULT_CANCELED, resultValue);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//Datos de los textbox a unas variables
				int tiempoEntreAlarmas;
				int numeroDeAlarmas;
				int viento;
				boolean alarmaActivada;
				
				// Empty or non-numeric text saves nothing and leaves the form open.
				try {
					// parseInt accepts a leading sign, so text like "-5" is stored as -5; only
					// text that is not an integer stops the save.
					tiempoEntreAlarmas = Integer.parseInt(tiempoEntreAlarmasEntry.getText().toString());
					numeroDeAlarmas = Integer.parseInt(numeroDeAlarmasEntry.getText().toString());
					viento = Integer.parseInt(vientoEntry.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				alarmaActivada = alarmaActivadaEntry.isChecked();
				
				SharedPreferences.Editor configEditor = config.edit();
				
				configEditor.putInt(PREFS_TIEMPO_ENTRE_ALARMAS_FIELD_PATTERN, tiempoEntreAlarmas);
				configEditor.putInt(PREFS_NUMERO_DE_ALARMAS_FIELD_PATTERN, numeroDeAlarmas);
				configEditor.putInt(PREFS_VIENTO_FIELD_PATTERN, viento);
				configEditor.putBoolean(PREFS_ALARMA_ACTIVADA_FIELD_PATTERN, alarmaActivada);
				// Restarts the sequence the service counts down on each notification, so saving
				// always begins again at the new count.
				Meteo.alarmasPendientesDisparar = numeroDeAlarmas;
				// commit writes synchronously, so the values are on disk before the activity
				// finishes.
				configEditor.commit();
				
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				
				finish();
			}
		});
	}
}
