/*
 * Drives Meteo as a widget provider under Robolectric with no station: placing the widget, the
 * periodic update alarm, taps on the refresh, info and settings buttons, the settings form and
 * removal. Services that Meteo starts are only checked by class name, never run, so the readings
 * shown are set straight into Meteo.datos. Setup resets Meteo's static state, which the sandbox
 * would otherwise carry between tests.
 */
package com.lanvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RemoteViews;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MeteoTest {

	private static final int ID = 7;

	@Before
	public void setUp() throws Exception {
		Escritorio.reiniciar();
	}

	/**
	 * Takes the next started service off Robolectric's queue; if none was started, getComponent
	 * throws on null.
	 */
	private static String servicioArrancado() {
		return shadowOf(Escritorio.app()).getNextStartedService().getComponent().getClassName();
	}

	/** The form's fields as they show: minutes, alarms, wind, alarm on. */
	private static String ajustes(Configuracion form) {
		View vista = form.getWindow().getDecorView();
		return Escritorio.texto(vista, R.id.tiempo_alarmas) + " " + Escritorio.texto(vista, R.id.numero_alarmas)
				+ " " + Escritorio.texto(vista, R.id.viento) + " " + ((CheckBox) form.findViewById(R.id.activarAlarma)).isChecked();
	}

	/**
	 * Clicks a button of the widget's view, lets the main looper deliver what the click sends, and
	 * returns the next activity started, or null when none.
	 */
	private static Intent pulsar(int id) {
		Escritorio.widget(ID).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(Escritorio.app()).getNextStartedActivity();
	}

	@Test
	public void colocarElWidgetMuestraLaLecturaProgramaSuActualizacionYArrancaLaConsulta() {
		// Set before placing so the first update draws it; direction empty and gust 0.0 come from
		// the fresh MeteoDTO, and with 2 alarms configured the date line ends in [2].
		Meteo.datos.setVelocidadMedia(9.5);
		Escritorio.colocarWidget(ID, "20", "2", "12", true);

		assertEquals(Meteo.datos.getFecha().toLocaleString() + " [2]", Escritorio.texto(Escritorio.widget(ID), R.id.widget_fecha));
		assertEquals("9.5Kn||R:0.0", Escritorio.texto(Escritorio.widget(ID), R.id.widget_media));
		List<ScheduledAlarm> alarmas = Escritorio.alarmas().getScheduledAlarms();
		assertEquals(1, alarmas.size());
		// One update every ten minutes; the widget id in the data URI keeps each widget's pending
		// intent distinct, which extras alone would not.
		assertEquals(10 * 60 * 1000, alarmas.get(0).interval);
		assertEquals("meteo_widget://widget/id/7", shadowOf(alarmas.get(0).operation).getSavedIntent().getDataString());
		assertEquals(Meteo.LanviVexDAOService.class.getName(), servicioArrancado());
	}

	@Test
	public void laActualizacionPeriodicaLlegaAMeteoRefrescaYNoProgramaOtra() {
		Escritorio.colocarWidget(ID, "20", "2", "12", false);
		// getNextScheduledAlarm removes the alarm from the shadow's list and the started services
		// are cleared, so later checks see only what firing did.
		ScheduledAlarm alarma = Escritorio.alarmas().getNextScheduledAlarm();
		shadowOf(Escritorio.app()).clearStartedServices();
		Meteo.datos.setVelocidadMedia(15.0);

		Escritorio.disparar(alarma);

		assertEquals("15.0Kn||R:0.0", Escritorio.texto(Escritorio.widget(ID), R.id.widget_media));
		assertEquals(Meteo.LanviVexDAOService.class.getName(), servicioArrancado());
		assertNull(Escritorio.alarmas().peekNextScheduledAlarm());
	}

	@Test
	public void pulsarRefrescoMuestraActualizandoYArrancaLaConsulta() throws Exception {
		Escritorio.colocarWidget(ID, "20", "2", "12", false);
		shadowOf(Escritorio.app()).clearStartedServices();

		pulsar(R.id.widget_refresh);

		// The service sends these views to the widget by ComponentName, which Robolectric drops.
		RemoteViews vistas = (RemoteViews) Escritorio.campo("wpantalla").get(null);
		// apply inflates the views so their text can be read.
		assertEquals("Actualizando ...", Escritorio.texto(vistas.apply(Escritorio.app(), null), R.id.widget_fecha));
		assertEquals(Meteo.LanviVexDAOService.class.getName(), servicioArrancado());
	}

	@Test
	public void pulsarInfoAbreCompletaConLaPaginaDeLaEstacion() {
		Escritorio.colocarWidget(ID, "20", "2", "12", false);

		Intent abierta = pulsar(R.id.widget_action);
		assertEquals(Completa.class.getName(), abierta.getComponent().getClassName());
		Completa completa = Robolectric.buildActivity(Completa.class, abierta).setup().get();

		WebView pagina = (WebView) completa.findViewById(R.id.webview);
		assertEquals("http://www.wind-data.example/", shadowOf(pagina).getLastLoadedUrl());
	}

	@Test
	public void elFormularioMuestraYGuardaLosAjustesYSeAbreDesdeLosDatos() {
		// No action, only the widget id; with empty preferences the form shows the defaults.
		Intent abrir = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		Configuracion form = Robolectric.buildActivity(Configuracion.class, abrir).setup().get();
		assertEquals("20 2 12 false", ajustes(form));

		SharedPreferences config = Escritorio.app().getSharedPreferences("MeteoWidgetPrefs", 0);
		// An empty wind field blocks saving: the form stays open and nothing is written.
		assertFalse(Escritorio.configurar(ID, "30", "3", "", true).isFinishing());
		assertTrue(config.getAll().isEmpty());

		form = Escritorio.colocarWidget(ID, "30", "3", "15", true);

		// A valid save stores all four settings, sets the pending alarm count to the number of
		// alarms, and finishes with RESULT_OK and the widget id, as the home screen expects from a
		// configure activity.
		assertEquals(30, config.getInt("TiempoEntreAlarmas", 0));
		assertEquals(3, config.getInt("NumeroDeAlarmas", 0));
		assertEquals(15, config.getInt("Viento", 0));
		assertTrue(config.getBoolean("AlarmaActivada", false));
		assertEquals(3, Meteo.alarmasPendientesDisparar);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(ID, shadowOf(form).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(form.isFinishing());

		// Reopening the form shows the saved values instead of the defaults.
		assertEquals("30 3 15 true", ajustes(Robolectric.buildActivity(Configuracion.class, abrir).setup().get()));

		assertEquals(Configuracion.class.getName(), pulsar(R.id.widget_stats).getComponent().getClassName());
	}

	@Test
	public void quitarElWidgetCancelaSuActualizacion() {
		Escritorio.colocarWidget(ID, "20", "2", "12", false);

		Escritorio.entregar(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(Escritorio.app(), Meteo.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));

		// Removal must cancel the update alarm scheduled when the widget was placed.
		assertNull(Escritorio.alarmas().peekNextScheduledAlarm());
	}
}
