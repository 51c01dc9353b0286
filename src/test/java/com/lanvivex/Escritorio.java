package com.lanvivex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.EstacionMeteo;

/**
 * The home screen's and the system's part for the widget under Robolectric, and the wind station's
 * stand-in, shared by the tests and Ejemplo.
 */
final class Escritorio {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Meteo's static fields outlive a test in Robolectric's sandbox: they start again as in a new process. */
	static void reiniciar() throws Exception {
		Meteo.datos = new MeteoDTO();
		Meteo.alarmasPendientesDisparar = 0;
		campo("wpantalla").set(null, new RemoteViews("com.lanvivex", R.layout.wwidget));
		campo("horaUltimaAlarma").set(null, null);
		campo("ultimaConsulta").set(null, null);
	}

	/** One of Meteo's private static fields. */
	static Field campo(String nombre) throws Exception {
		Field f = Meteo.class.getDeclaredField(nombre);
		f.setAccessible(true);
		return f;
	}

	/** Starts the wind station's stand-in on the readings file; the app's requests reach it through the proxy settings. */
	static HttpServer abrirEstacion(Path lecturas) throws IOException {
		HttpServer estacion = EstacionMeteo.iniciar(lecturas, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(estacion.getAddress().getPort()));
		return estacion;
	}

	/** Opens the settings form for the widget, types the values and taps save. */
	static Configuracion configurar(int id, String tiempo, String numero, String viento, boolean activada) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Configuracion form = Robolectric.buildActivity(Configuracion.class, intent).setup().get();
		((EditText) form.findViewById(R.id.tiempo_alarmas)).setText(tiempo);
		((EditText) form.findViewById(R.id.numero_alarmas)).setText(numero);
		((EditText) form.findViewById(R.id.viento)).setText(viento);
		((CheckBox) form.findViewById(R.id.activarAlarma)).setChecked(activada);
		form.findViewById(R.id.save_button).performClick();
		return form;
	}

	/** Binds a widget id to Meteo, runs its configure activity, then sends it APPWIDGET_UPDATE. */
	static Configuracion colocarWidget(int id, String tiempo, String numero, String viento, boolean activada) {
		AppWidgetManager.getInstance(app()).bindAppWidgetIdIfAllowed(id, new ComponentName(app(), Meteo.class));
		Configuracion form = configurar(id, tiempo, numero, viento, activada);
		entregar(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), Meteo.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return form;
	}

	static void entregar(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service that the app started, as Android would. */
	static void ejecutarServicios() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(Meteo.LanviVexDAOService.class, intent).create().startCommand(0, 1);
		}
	}

	/** The view that the home screen shows for the widget. */
	static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	/** The notifications posted, each as its title and ticker text. */
	static List<String> avisos() {
		NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> avisos = new ArrayList<>();
		for (Notification aviso : shadowOf(notificationManager).getAllNotifications()) {
			avisos.add(aviso.extras.getString(Notification.EXTRA_TITLE) + aviso.tickerText);
		}
		return avisos;
	}

	static ShadowAlarmManager alarmas() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Delivers an alarm's broadcast to the receiver that the manifest's filters give it. */
	static void disparar(ShadowAlarmManager.ScheduledAlarm alarma) {
		Intent intent = new Intent(shadowOf(alarma.operation).getSavedIntent());
		ActivityInfo receptor = app().getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo;
		entregar(intent.setClassName(receptor.packageName, receptor.name));
	}
}
