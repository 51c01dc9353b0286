package com.lanvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanviVexDAOServiceTest {

	private static final int ID = 7;
	/**
	 * Speed 15.0 lies above the wind limit of 12 that the alarm tests set, so this reading
	 * triggers an alert.
	 */
	private static final String VIENTO_FUERTE = "16-12-2026 12:00:00 15.0 0 14.0";

	private Path lecturas;
	private HttpServer estacion;

	@Before
	public void setUp() throws Exception {
		Escritorio.reiniciar();
		lecturas = Files.createTempFile("lecturas", ".txt");
		estacion = Escritorio.abrirEstacion(lecturas);
	}

	@After
	public void tearDown() throws Exception {
		// System properties are JVM-wide, so left set they would send later tests' HTTP to this
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		estacion.stop(0);
		Files.delete(lecturas);
	}

	/** Adds readings to the station, taps refresh and runs the fetch that it starts. */
	private void consultar(String... nuevas) throws Exception {
		// Appending keeps earlier lines, so the station's averages cover every reading of the
		// test; with no arguments the newest reading stays the same.
		Files.write(lecturas, Arrays.asList(nuevas), StandardOpenOption.APPEND);
		Escritorio.entregar(new Intent(Meteo.ACTION_WIDGET_REFRESCO_MANUAL).setClass(Escritorio.app(), Meteo.class));
		Escritorio.ejecutarServicios();
	}

	private static boolean alarmaActivada() {
		return Escritorio.app().getSharedPreferences("MeteoWidgetPrefs", 0).getBoolean("AlarmaActivada", false);
	}

	private static void ultimaAlarmaHaceMinutos(int minutos) throws Exception {
		Escritorio.campo("horaUltimaAlarma").set(null, new Date(System.currentTimeMillis() - minutos * 60000L));
	}

	@Test
	public void laConsultaGuardaLaLecturaYElWidgetLaMuestraConElAvisoDeViento() throws Exception {
		Escritorio.colocarWidget(ID, "20", "2", "12", false);
		// The newest reading, 12:20, comes second, so the date is chosen by time, not line order.
		// Speed averages (10+14+12)/3 = 12.0, directions 350, 10 and 0 average through sines and
		// cosines to 0, and the gust is the top speed, 14.0.
		consultar("16-12-2026 12:00:00 10.0 350 14.0", "16-12-2026 12:20:00 14.0 10 16.0", "16-12-2026 12:10:00 12.0 0 15.0");

		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse("16-12-2026 12:20:00"), Meteo.datos.getFecha());
		assertEquals(12.0, Meteo.datos.getVelocidadMedia(), 0);
		assertEquals("0", Meteo.datos.getSdireccionMedia());
		assertEquals(14.0, Meteo.datos.getRacha(), 0);

		Escritorio.disparar(Escritorio.alarmas().peekNextScheduledAlarm());
		View widget = Escritorio.widget(ID);
		assertEquals("12.0Kn|0|R:14.0", Escritorio.texto(widget, R.id.widget_media));
		// An average of 12.0 equal to the limit 12 shows the alert; a limit of 13 hides it once
		// the update alarm redraws.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_alert).getVisibility());

		Escritorio.configurar(ID, "20", "2", "13", false);
		Escritorio.disparar(Escritorio.alarmas().peekNextScheduledAlarm());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_alert).getVisibility());
	}

	@Test
	public void laAlarmaAvisaAlMomentoEsperaLosMinutosYSeApagaConLaUltima() throws Exception {
		Escritorio.colocarWidget(ID, "20", "2", "12", true);

		consultar(VIENTO_FUERTE);
		assertEquals(Arrays.asList("Alerta: Media:15.0|0"), Escritorio.avisos());

		// Five minutes is under the 20 configured between alerts, so no second notice is posted.
		ultimaAlarmaHaceMinutos(5);
		consultar("16-12-2026 12:10:00 15.0 0 14.0");
		assertEquals(1, Escritorio.avisos().size());

		ultimaAlarmaHaceMinutos(21);
		// After 21 minutes the second of the two configured alerts is posted and switches the
		// alarm off.
		consultar("16-12-2026 12:20:00 15.0 0 14.0");
		assertTrue(Escritorio.avisos().contains("Alerta:Alarma desactivada Media:15.0|0"));
		assertEquals(2, Escritorio.avisos().size());
		assertFalse(alarmaActivada());
	}

	@Test
	public void unaLecturaQueYaAvisoNoVuelveAAvisar() throws Exception {
		Escritorio.colocarWidget(ID, "20", "2", "12", true);
		consultar(VIENTO_FUERTE);
		ultimaAlarmaHaceMinutos(21);

		// With no new reading the newest is the one already alerted, so nothing is posted and the
		// alarm stays on.
		consultar();

		assertEquals(1, Escritorio.avisos().size());
		assertTrue(alarmaActivada());
	}

	@Test
	public void conUnaSolaAlarmaPendienteAvisaUltimaAlarmaYLaApaga() throws Exception {
		Escritorio.colocarWidget(ID, "20", "1", "12", true);

		consultar(VIENTO_FUERTE);

		assertEquals(Arrays.asList("Alerta:Ultima alarma Media:15.0|0"), Escritorio.avisos());
		assertFalse(alarmaActivada());
	}
}
