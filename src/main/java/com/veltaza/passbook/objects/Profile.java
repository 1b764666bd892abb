package com.veltaza.passbook.objects;

public class Profile {
	/**
	 * The app keeps a single profile row, so every profile has the same pk: the inserted row and
	 * the later updates by "pk = " + pk agree without reading it back.
	 */
	public int pk = 1;
	public String name = "";
	public String password;
	public String encriptedPassword;
	public String hint;
	public int dbVersion;

	public Profile(String password, String encriptedPassword, String hint, int dbVersion) {
		this.password = password;
		this.encriptedPassword = encriptedPassword;
		this.hint = hint;
		this.dbVersion = dbVersion;
	}
}
