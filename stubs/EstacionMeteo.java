/*
 * Stand-in for the wind station's web server, which can't be had here. It answers the two pages that
 * Meteo.LanviVexDAOService reads, computed from the readings of a text file that it reads again on
 * every request: one reading a line, "dd-MM-yyyy HH:mm:ss speed direction temperature" (knots,
 * degrees, degrees Celsius). The app reaches it through Java's http.proxyHost and http.proxyPort.
 * Run alone: java stubs/EstacionMeteo.java stubs/lecturas.txt 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EstacionMeteo {

	public static HttpServer iniciar(Path lecturas, int puerto) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", intercambio -> {
			String respuesta;
			try {
				respuesta = responder(intercambio.getRequestURI().getPath(), lecturas);
			} catch (Exception e) {
				respuesta = null;
			}
			byte[] cuerpo = respuesta == null ? new byte[0] : respuesta.getBytes(StandardCharsets.UTF_8);
			intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, cuerpo.length == 0 ? -1 : cuerpo.length);
			try (OutputStream salida = intercambio.getResponseBody()) {
				salida.write(cuerpo);
			}
		});
		servidor.start();
		return servidor;
	}

	static String responder(String pagina, Path lecturas) throws Exception {
		SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date fecha = null;
		String velocidad = null;
		double suma = 0, seno = 0, coseno = 0, temperatura = 0, racha = 0;
		int n = 0;
		for (String linea : Files.readAllLines(lecturas)) {
			String[] campos = linea.trim().split("\\s+");
			if (campos.length < 5) {
				continue;
			}
			Date fechaLectura = formato.parse(campos[0] + " " + campos[1]);
			double v = Double.parseDouble(campos[2]);
			double direccion = Math.toRadians(Double.parseDouble(campos[3]));
			if (fecha == null || fechaLectura.after(fecha)) {
				fecha = fechaLectura;
				velocidad = campos[2];
			}
			suma += v;
			seno += Math.sin(direccion);
			coseno += Math.cos(direccion);
			temperatura += Double.parseDouble(campos[4]);
			racha = Math.max(racha, v);
			n++;
		}
		if (n == 0) {
			return null;
		}
		if (pagina.equals("/ajax_meteo.php")) {
			return "date=" + formato.format(fecha) + "&velocidad=" + velocidad;
		}
		if (pagina.equals("/ajax_medias.php")) {
			long direccionMedia = Math.round((Math.toDegrees(Math.atan2(seno, coseno)) + 360) % 360) % 360;
			return String.format(Locale.ROOT, "avg_velocidad=%.1f&avg_direccion=%d&avg_temperatura=%.1f&racha=%.1f;",
					suma / n, direccionMedia, temperatura / n, racha);
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		iniciar(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("EstacionMeteo en el puerto " + args[1] + " con " + args[0]);
	}
}
