package com.lanvivex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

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

		View widget = shadowOf(AppWidgetManager.getInstance(Escritorio.app())).getViewFor(1);
		System.out.println("Widget: " + ((TextView) widget.findViewById(R.id.widget_fecha)).getText()
				+ " | " + ((TextView) widget.findViewById(R.id.widget_media)).getText()
				+ (widget.findViewById(R.id.widget_alert).getVisibility() == View.VISIBLE ? " | viento fuerte" : ""));
		NotificationManager notificationManager = (NotificationManager) Escritorio.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification aviso : shadowOf(notificationManager).getAllNotifications()) {
			System.out.println("Notificacion: " + aviso.extras.getString(Notification.EXTRA_TITLE) + " " + aviso.tickerText);
		}
		estacion.stop(0);
	}
}
