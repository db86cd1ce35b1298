package com.melvarex.events;

/**
 * Carries a new push token, to be registered with the server.
 */
public class PushTokenRefreshedEvent {

	private final String token;

	public PushTokenRefreshedEvent(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
