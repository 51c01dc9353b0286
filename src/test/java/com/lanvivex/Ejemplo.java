package com.lanvivex;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the widget on a phone, with the station's stand-in on stubs/lecturas.txt. It
 * does the home screen's and the system's part, then prints what the widget shows and the
 * notifications. Run: mvn -q test -Dtest=Ejemplo
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

	@Test
	public void widgetEnElTelefono() throws Exception {
		HttpServer estacion = Escritorio.abrirEstacion(Paths.get("stubs/lecturas.txt"));

		Escritorio.colocarWidget(1, "20", "2", "12", true);
		Escritorio.ejecutarServicios();
		Escritorio.disparar(Escritorio.alarmas().peekNextScheduledAlarm());
		Escritorio.ejecutarServicios();

		View widget = Escritorio.widget(1);
		System.out.println("Widget: " + Escritorio.texto(widget, R.id.widget_fecha) + " | " + Escritorio.texto(widget, R.id.widget_media)
				+ (widget.findViewById(R.id.widget_alert).getVisibility() == View.VISIBLE ? " | viento fuerte" : ""));
		for (String aviso : Escritorio.avisos()) {
			System.out.println("Notificacion: " + aviso);
		}
		estacion.stop(0);
	}
}
