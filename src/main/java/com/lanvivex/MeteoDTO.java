/*
 * A mutable holder for one reading: its time, average direction text, average speed and gust. The
 * constructor fills in the current time, an empty direction and zero speeds, so the widget can
 * render and compare values before any download succeeds.
 */
package com.lanvivex;

import java.util.Date;

public class MeteoDTO {
		
	private Date fecha;
	private String sdireccionMedia;
	private Double velocidadMedia;
	private Double racha;
	
	public MeteoDTO()
	{
		this.fecha= new Date();
		this.sdireccionMedia="";
		this.velocidadMedia= new Double(0);
		this.racha= new Double(0);
	}

	public Double getRacha() {
		return racha;
	}

	public void setRacha(Double racha) {
		this.racha = racha;
	}

	public String getSdireccionMedia() {
		return sdireccionMedia;
	}

	public void setSdireccionMedia(String sdireccionMedia) {
		this.sdireccionMedia = sdireccionMedia;
	}

	public Double getVelocidadMedia() {
		return velocidadMedia;
	}

	public void setVelocidadMedia(Double velocidadMedia) {
		this.velocidadMedia = velocidadMedia;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
}
