/*
 * Serializable holder of a live class's short slogan, so it can travel as an intent extra.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/**
 * A live class.
 */
public class LivePlayInfo implements Serializable {
	private String shortSlogan;

	public String getShortSlogan() {
		return shortSlogan;
	}

	public void setShortSlogan(String shortSlogan) {
		this.shortSlogan = shortSlogan;
	}
}
