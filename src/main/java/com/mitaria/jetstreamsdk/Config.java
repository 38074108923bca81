/*
 * Holds three strings that the constructor sets once and the getters return unchanged; the fields
 * are never reassigned, and nothing here checks them for null or empty.
 */
package com.mitaria.jetstreamsdk;

/**
 * The key, secret and package name that AuthAync posts to the licence server.
 */
public class Config {

	private String key;
	private String secret;
	private String package_name;

	public Config(String key, String secret, String package_name) {
		this.key = key;
		this.secret = secret;
		this.package_name = package_name;
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}

	public String getPackage_name() {
		return package_name;
	}
}
