/*
 * An app widget that shows the latest wind reading and can raise repeated notifications when the
 * wind is strong. onUpdate wires the refresh, full-info and settings touch targets on one shared
 * static RemoteViews, then renders it. onReceive starts the nested service on a manual refresh or
 * an update broadcast. For system update broadcasts, it also schedules a repeating 10-minute
 * update alarm for each widget. The service downloads two pages, cuts values out of them into the
 * shared MeteoDTO and pushes the rebuilt view to every widget of this provider. It then decides
 * whether to notify, using the wind threshold, the enabled flag, the remaining count and the
 * minutes since the last notification.
 */
package com.lanvivex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Meteo extends AppWidgetProvider {
	
	public static String ACTION_WIDGET_COMPLETA="ActionReceiverWidgetCompleta";
	public static String ACTION_WIDGET_REFRESCO_MANUAL="ActionReceiverWidgetResfrescoManual";
	public static String ACTION_WIDGET_ACTIVA_ALARMA="ActionReceiverWidgetActivaAlarma";
	public static final String URI_SCHEME = "meteo_widget";
	private static Meteo sInstance;
	
    /**
     * Creates the single instance on first call; synchronized so two concurrent first calls cannot
     * create two.
     */
    static synchronized Meteo getInstance(){
        if(sInstance == null){
            sInstance = new Meteo();
        }
        return sInstance;
    }
    
	/**
	 * One view object shared by the provider and the service; every update mutates and pushes this
	 * same instance, so settings made on it persist until overwritten.
	 */
	private static RemoteViews wpantalla = new RemoteViews("com.lanvivex", R.layout.wwidget);
	/**
	 * Time of the last notification; null means none has been sent in this sequence, which selects
	 * the first-alarm branch.
	 */
	private static Date horaUltimaAlarma= null;
	/**
	 * Timestamp of the reading that last produced a notification, used so the same reading cannot
	 * trigger twice.
	 */
	private static Date ultimaConsulta= null;
	/**
	 * Holds the most recently scheduled update intent; each widget id in a loop overwrites it.
	 */
	private PendingIntent pendingIntentAlarma=null;
	
	public static String ACTION_WIDGET_CONFIGURE="ConfigureWidget";
	public static final String PREFS_NAME = "MeteoWidgetPrefs";
        
    public static final String PREFS_TIEMPO_ENTRE_ALARMAS_FIELD_PATTERN  = "TiempoEntreAlarmas";
    public static final String PREFS_ALARMA_ACTIVADA_FIELD_PATTERN = "AlarmaActivada";
    public static final String PREFS_VIENTO_FIELD_PATTERN  = "Viento";
    public static final String PREFS_NUMERO_DE_ALARMAS_FIELD_PATTERN  = "NumeroDeAlarmas";
    
    /**
     * Notifications left in the current sequence; Configuracion sets it on save and the service
     * decrements it after each notification it sends.
     */
    public static int alarmasPendientesDisparar;
    
	/**
	 * The current reading; the service overwrites its fields in place. Until then it shows zero
	 * speed and the creation time.
	 */
	public static MeteoDTO datos=new MeteoDTO();
	 
	public Meteo(){
		super();
	}
	
	/**
	 * Se construye el interfaz grafico.
	 *
	 */

	private static RemoteViews buildUpdate(Context context) {
		// Any exception is swallowed, and the view is returned in whatever state it had reached.
		try{
			Log.v("Meteo", "BUILUPDATE");
			
			if (datos != null)
			{
				final SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
				
				// Alert icon is shown at or above the threshold: with the default 12, an average
				// of 12.0 shows it and 11.9 hides it.
				if (((datos.getVelocidadMedia().doubleValue() )>= config.getInt(PREFS_VIENTO_FIELD_PATTERN, Configuracion.VIENTO)))
				{
					wpantalla.setViewVisibility(R.id.widget_alert, View.VISIBLE);
				}
				else
				{
					wpantalla.setViewVisibility(R.id.widget_alert, View.INVISIBLE);
				}
				
				String fechaAux =datos.getFecha().toLocaleString();
				if (config.getBoolean(PREFS_ALARMA_ACTIVADA_FIELD_PATTERN,false))
				{
					// When alarms are enabled, the remaining count is appended to the date, e.g. "
					// [2]".
					fechaAux+=" ["+alarmasPendientesDisparar+"]";
				}
				
				wpantalla.setTextViewText(R.id.widget_fecha, fechaAux);
				// Second line reads speed, direction and gust, e.g. "14.2Kn|NW|R:20.1".
				wpantalla.setTextViewText(R.id.widget_media, datos.getVelocidadMedia().toString() + "Kn" + "|" +   datos.getSdireccionMedia() +"|R:"+datos.getRacha());
			}
			else
			{
				wpantalla.setTextViewText(R.id.widget_fecha, "Error obteniendo datos" );
				wpantalla.setTextViewText(R.id.widget_media, "");
			}
		}catch (Exception e) {
		}
		return wpantalla;
	}
	

	/**
	 * Returns whole minutes. For example, 150000 ms gives 2. The long division
	 * truncates toward zero before floor is applied, so -90000 ms gives -1. A null date gives 0.
	 */
	public static int fechasDiferenciaEnMinutos(Date fechaInicial, Date fechaFinal) 
	{
		int diferenciaEn_Minutos=0;
		
		try{

		long diferenciaEn_ms = 0;

		long fechaInicial_ms = fechaInicial.getTime();

		long fechaFinal_ms = fechaFinal.getTime();

		diferenciaEn_ms = fechaFinal_ms - fechaInicial_ms;

		diferenciaEn_Minutos = (int) (Math.floor(diferenciaEn_ms / (1000 * 60)));

		}catch(Exception e){

		}

		return (diferenciaEn_Minutos);

	}
	
	/**
	 * The text is the given message plus the average speed and direction; nothing is shown when no
	 * reading exists, and failures are swallowed.
	 */
	private static void notificar(Context context,String mensaje)
	{
		try{
			
		 NotificationManager notificationManager = 
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    if (!(datos==null))
			    {
			    	CharSequence tickerText=mensaje+ " Media:"+datos.getVelocidadMedia() +"|"+datos.getSdireccionMedia();
		            
			    PendingIntent contentIntent; // declares an Intent for click events
		        Intent intent;
		        intent = new Intent();
		        // The click target wraps an Intent with no component or action.
		        contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		        Notification noty = new Notification(
		                R.drawable.icon, tickerText,
		                System.currentTimeMillis());
		        // Values alternate wait and vibrate durations in milliseconds, starting with a 100
		        // ms wait.
		        long[] pattern = {100, 100, 200, 300};
		        noty.vibrate = pattern;
		        noty.defaults |= Notification.DEFAULT_SOUND;
		        noty.setLatestEventInfo(context, "Alerta:", tickerText, contentIntent);
		        // A random id below 30000 makes each notification usually get its own entry rather
		        // than replacing the previous one.
		        notificationManager.notify((int)(Math.random()*30000), noty);
			    }
		}catch (Exception e) {
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Intent active;
		
		try{
		//Intent para el boton de refresco
		active = new Intent(context, Meteo.class);
        active.setAction(ACTION_WIDGET_REFRESCO_MANUAL);
        // Both broadcasts use request code 0 but different actions, so they remain separate
        // PendingIntents.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
        wpantalla.setOnClickPendingIntent(R.id.widget_refresh, actionPendingIntent);
 
        //Intent para la info completa
        active = new Intent(context, Meteo.class);
        active.setAction(ACTION_WIDGET_COMPLETA);
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
        wpantalla.setOnClickPendingIntent(R.id.widget_action, actionPendingIntent);
        
        //Intent para cuando se pulsa sobre los datos
    	Intent configIntent = new Intent(context, Configuracion.class);
        configIntent.setAction(ACTION_WIDGET_CONFIGURE);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        wpantalla.setOnClickPendingIntent(R.id.widget_stats, configPendingIntent);

       
        // Rebuilt after the handlers are set, so the pushed view carries both the click wiring and
        // the current data.
        wpantalla=buildUpdate(context);
        
        appWidgetManager.updateAppWidget(appWidgetIds, wpantalla);
        
		}catch (Exception e) {
		}
	}
	

	/**
	 * Rebuilds the update PendingIntent with the same action and data URI that onReceive
	 * scheduled; extras are ignored when intents are matched, so cancel finds the scheduled alarm.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try{
		for (int appWidgetId : appWidgetIds) {
		        Intent widgetUpdate = new Intent();
                widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME+ "://widget/id/"), String.valueOf(appWidgetId)));
                PendingIntent newPending = PendingIntent.getBroadcast(context, 0,	widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarms = (AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
                alarms.cancel(newPending);
		}
		super.onDeleted(context, appWidgetIds);
		
		}catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			
		Log.v("Meteo", "ONRECEIVE ");
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) 
		{
			// An invalid or missing id skips the cleanup.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID); 
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
			{
			        this.onDeleted(context, new int[] { appWidgetId });
			}
		}
		
		if (ACTION_WIDGET_REFRESCO_MANUAL.equals(intent.getAction())) {
			// This only changes the shared view object; the text reaches the screen when the next
			// updateAppWidget pushes it.
			wpantalla.setTextViewText(R.id.widget_fecha, "Actualizando ..." );
			context.startService(new Intent(context, LanviVexDAOService.class));	 
		}
		
		if (ACTION_WIDGET_COMPLETA.equals(intent.getAction()))
		{
			// Reuses the incoming intent, redirected to Completa; NEW_TASK is needed because a
			// receiver has no activity task to start into.
			intent.setClass(context.getApplicationContext(), Completa.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
		 if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) 
         {
			 Log.v("Meteo", "UPDATE ");
				int[] appWidgetIds;
		   	 	context.startService(new Intent(context, LanviVexDAOService.class));	 
		   	 	// Alarm broadcasts carry the meteo_widget data URI, so this check stops an
		   	 	// alarm-triggered update from rescheduling itself; only update broadcasts without
		   	 	// that scheme reset the schedule.
		   	 	if (!URI_SCHEME.equals(intent.getScheme()))
		   	 	{
		   	 		appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		
		   	 		
		   	 		for (int appWidgetId : appWidgetIds) 
		   	 		{
		   	 			int updateRateMinutes = 10;
		
		   	 			if (updateRateMinutes != -1)
		   	 			{
		   	 				Intent widgetUpdate = new Intent();
		   	 				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		   	 				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		   	 				widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		   	 				pendingIntentAlarma = PendingIntent.getBroadcast(context, 0, widgetUpdate,PendingIntent.FLAG_UPDATE_CURRENT);
		   	 				AlarmManager alarms = (AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
		   	 				// Cancelling first restarts the schedule from now. The first firing is
		   	 				// immediate, then every 10 × 60 × 1000 = 600000 ms. ELAPSED_REALTIME
		   	 				// does not wake a sleeping device.
		   	 				alarms.cancel(pendingIntentAlarma);
		   	 				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, 
		   	 						            SystemClock.elapsedRealtime(), 
		   	 						            (updateRateMinutes*1000)*60, 
		   	 						            pendingIntentAlarma);
		   	 			}
		   	 		}
		   	 	}
         }
		 // The base class then dispatches the standard widget actions, including the update
		 // broadcast, to onUpdate and the other callbacks.
		 super.onReceive(context, intent);
		}
		catch (Exception e) {
		 System.out.print(e.getMessage());
		}
	}
	
	
	
/**
 * A short-lived service started for each refresh. Each start runs a fetch, a redraw and an alarm
 * check in onStart, then the service stops itself.
 */
public static class LanviVexDAOService extends Service 
	{
		
		private URL url;
		private BufferedReader in;
		private String inputLine="";
		private String inputText="";
		private MeteoDTO resultado;
		private Context context;
		private int posIni;
		private int posFin;
		ComponentName cn;
		SharedPreferences config;
		int viento;
		
		
		/**
		 * Pattern for day-month-year with 24-hour hours, minutes and seconds.
		 */
		SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		@Override
		public IBinder onBind(Intent intent) 
		{
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) 
		{

			try
			{
				// This is an alias, not a copy, so each setter changes the shared reading at once;
				// a failure partway leaves some fields updated and others old.
				resultado = Meteo.datos;
				
				//Parseo de datos meteorologicos
				url = new URL("http://www.wind-data.example/ajax_meteo.php");
				in = new BufferedReader( new InputStreamReader( url.openStream()));
				inputLine="";
				inputText="";
				while ((inputLine = in.readLine()) != null) 
				{
					inputText+=inputLine;
				}
				in.close();
				
				// The date lies between "date=" (5 characters skipped) and "&velocidad="; a
				// missing marker gives -1 and the substring or parse throws, which the catch
				// absorbs.
				posIni=inputText.indexOf("date=");
				posIni+=5;
				posFin=inputText.indexOf("&velocidad=");
				resultado.setFecha(formatoDelTexto.parse(inputText.substring(posIni,posFin )));
				
				//Parseo de datos medias
				url = new URL("http://www.wind-data.example/ajax_medias.php");
				in = new BufferedReader( new InputStreamReader( url.openStream()));
				inputLine="";
				inputText="";
				while ((inputLine = in.readLine()) != null) 
				{
					inputText+=inputLine;
				}
				posIni=inputText.indexOf("avg_velocidad=");
				// 14 is the length of "avg_velocidad=", so the substring starts at the number
				// itself.
				posIni+=14;
				posFin=inputText.indexOf("&avg_direccion=");
				resultado.setVelocidadMedia(new Double(inputText.substring(posIni,posFin )));
				
				//Obtencion de la direccion media
				posIni=inputText.indexOf("&avg_direccion=");
				// 15 is the length of "&avg_direccion=".
				posIni+=15;
				posFin=inputText.indexOf("&avg_temperatura=");
				resultado.setSdireccionMedia(inputText.substring(posIni,posFin));
				
				//Obtencion de la racha
				posIni=inputText.indexOf("&racha=");
				posIni+=7;
				// The gust runs from its marker to one before the end, dropping the text's final
				// character: "...&racha=18.3X" gives "18.3".
				posFin=inputText.length()-1;
				resultado.setRacha(new Double(inputText.substring(posIni,posFin )));
				
				//Paso a variable global de clase
				Meteo.datos = resultado;
				in.close();
			}
			catch (Exception e) {
			}
			
			if (Meteo.datos != null)
			{
				// The base context supplies the preferences and the component name used for
				// pushing to all widgets.
				context = getBaseContext();

			    config = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
				
				cn = new ComponentName(context, Meteo.class);
				
				// Pushes the current view first, then buildUpdate refreshes the same object with
				// the new values.
				AppWidgetManager.getInstance(context).updateAppWidget(cn, wpantalla);
				wpantalla = buildUpdate(context);
				
				if (((Meteo.datos.getVelocidadMedia().doubleValue())>=config.getInt(PREFS_VIENTO_FIELD_PATTERN, Configuracion.VIENTO)))
				{
					wpantalla.setViewVisibility(R.id.widget_alert, View.VISIBLE);
				}
				else
				{
					wpantalla.setViewVisibility(R.id.widget_alert, View.INVISIBLE);
				}				
			}
			else
			{
				wpantalla.setTextViewText(R.id.widget_fecha, "Error obteniendo datos" );
				wpantalla.setTextViewText(R.id.widget_media, "");
			}
			
			// Pushes the view to every widget instance of this provider, not just one id.
			AppWidgetManager.getInstance(context).updateAppWidget(cn, wpantalla);
			
			//Analisis de las alarmas activas
			boolean esConsultaNueva= true;
			
			// A reading with the same timestamp as the last notified one is not a new measurement,
			// so it cannot fire again.
			if (ultimaConsulta != null && ultimaConsulta.equals(Meteo.datos.getFecha()))
			{
				esConsultaNueva=false;
			}
			
			// Fires only when the wind is at or above the threshold, the reading is new, and
			// alarms are enabled in preferences.
			if (((Meteo.datos.getVelocidadMedia().doubleValue())>=config.getInt(PREFS_VIENTO_FIELD_PATTERN, Configuracion.VIENTO))&& esConsultaNueva &&config.getBoolean(PREFS_ALARMA_ACTIVADA_FIELD_PATTERN,false))
			{

				Log.v("Meteo", "AlarmaActivada" );
				if (alarmasPendientesDisparar>0)
				{
				
					Log.v("Meteo", "Alarmas Pendientes" + alarmasPendientesDisparar );
					
					if (horaUltimaAlarma==null)
					{
					 // If the whole sequence has a single alarm, it notifies once and disables
					 // alarms; otherwise it records the time to space the rest. Both paths consume
					 // one from the count.
					 if (alarmasPendientesDisparar==1)
					 {
						 Log.v("Meteo", "Ultima alarma unica" );
						 notificar(context, "Ultima alarma");
						 
						 //Se desactiva la alarma
						 final SharedPreferences.Editor configEditor = config.edit();
						 configEditor.putBoolean(PREFS_ALARMA_ACTIVADA_FIELD_PATTERN, false);
						 configEditor.commit();
					 }
					 else
					 {
						 Log.v("Meteo", "Primera Alarma" );
						 horaUltimaAlarma= new Date();
						 notificar(context,"");
					 }  	
					  ultimaConsulta=Meteo.datos.getFecha();
					  alarmasPendientesDisparar--;
					}
					else
					{
						// Later notifications wait for the configured gap: with the default 20, a
						// gap of 19 minutes skips and 20 fires.
						int diferenciaMinutos= fechasDiferenciaEnMinutos(horaUltimaAlarma, new Date()); 
						Log.v("Meteo", "Diferemcia entre horas:" + diferenciaMinutos );
						
						if (diferenciaMinutos>= config.getInt(PREFS_TIEMPO_ENTRE_ALARMAS_FIELD_PATTERN, Configuracion.TIEMPO_ENTRE_ALARMAS)){
							 // The last one in the sequence disables alarms in preferences before
							 // notifying, so the service will not fire again until re-enabled.
							 if (alarmasPendientesDisparar == 1)
							 {
								 Log.v("Meteo", "Ultima alarma varias" );
								 //Se desactiva la alarma
								 final SharedPreferences.Editor configEditor = config.edit();
								 configEditor.putBoolean(PREFS_ALARMA_ACTIVADA_FIELD_PATTERN, false);
								 configEditor.commit();
								 notificar(context, "Alarma desactivada");	
							 }
							 else
							 {
								 Log.v("Meteo", "alarma y quedan mas" );
								 notificar(context, "");
							 }
							 
							 ultimaConsulta= Meteo.datos.getFecha();
							 alarmasPendientesDisparar--;
							 // Restarting the clock here measures each gap from the latest
							 // notification.
							 horaUltimaAlarma= new Date();
						}
					}
				}
			}
			// Stops after each run; the next refresh or alarm starts the service again.
			this.stopSelf();
		}
	}
}
