package com.veltaza.passbook;

import android.content.Context;

import com.veltaza.passbook.sync.LogicDropbox;

import java.security.SecureRandom;

public class MasterPasswordLogic {

	static final String DROPBOX_EMAIL_PREFIX_FOR_SALT = "(JkE,8v&:-cl}SN2*f^sL";

	public static boolean isPasswordValid(String password){
		boolean validPassword = false;

		if (data.profile.dbVersion == 1){
			String sourcePassword = CryptoDesMaster.decrypt(data.profile.encriptedPassword, password);
			if (sourcePassword.equals("password"))
				validPassword = true;
		}
		else if (data.profile.dbVersion < 8)
		{
			String sourcePassword = CryptoAesMasterV1.decrypt(data.profile.encriptedPassword, password);
			if (sourcePassword.equals("password"))
				validPassword = true;
		}
		else
		{
			String[] parts = data.profile.encriptedPassword.split("\\.");
			String savedSalt = parts[0];
			String savedQuickHash = parts[1];

			String fastHash = Util.sha1Hash(savedSalt + password);

			if (savedQuickHash.equals(fastHash)) {
				validPassword = true;
			}
		}
		return validPassword;
	}

	public static boolean arePasswordsEquals(String password1, int password1Version, String password2, int password2Version){
		String expectedPassword, actualPassword ;
		int actualVersion, expectedVersion;

		//"actual" is the password of the lower version, "expected" the one of the higher version
		if (password1Version > password2Version){
			actualPassword = password2;
			actualVersion = password2Version;
			expectedPassword = password1;
			expectedVersion = password1Version;
		}
		else{
			actualPassword = password1;
			actualVersion = password1Version;
			expectedPassword = password2;
			expectedVersion = password2Version;
		}

		if (expectedVersion < 8)
			return actualPassword.equals(expectedPassword); //just compare in old encryption (sha1 wasn't used)

		if (expectedVersion != actualVersion) {

			String[] expectedParts = expectedPassword.split("\\."); //salt = parts[0]; quickHash = parts[1]; strongHash = parts[2];

			if (expectedParts.length < 3)
				return false; //no strongHash saved

			String salt = expectedParts[0];
			String strongHashExpected = expectedParts[2];

			//compare by the strong hash of the older encrypted password
			String strongHashActual = Util.sha1Hash(salt + actualPassword);

			return strongHashExpected.equals(strongHashActual);

		} else {
			return password1.equals(password2);
		}
	}


	/**
	 * Encrypt password for saving in settings
	 * @param context context used to read the saved dropbox email
	 * @param password master password
	 * @param wantedEncryptedPasswordVersion db version the encrypted password is made for
	 * @return the encrypted password
	 */
	public static String encryptPassword(Context context, String password, int wantedEncryptedPasswordVersion){
		String encriptedPassword;
		//db version 1: DES
		if (wantedEncryptedPasswordVersion == 1) {
			encriptedPassword = CryptoDesMaster.encrypt("password", password);
			return encriptedPassword;
		}

		//db versions 2-7: AES
		if (wantedEncryptedPasswordVersion < 8) {
			encriptedPassword = CryptoAesMasterV1.encrypt("password", password);
			return encriptedPassword;
		}

		//db version 8+: salt and hashes
		String dropboxEmail = LogicDropbox.getSavedDropboxEmail(context);
		String theSaltStr;
		if (dropboxEmail != null && !dropboxEmail.equals("")) {
			String saltSource = DROPBOX_EMAIL_PREFIX_FOR_SALT + dropboxEmail; //salt derived from the email is the same on every installation
			theSaltStr = Util.sha1Hash(saltSource);
		}
		else {
			//without email a random salt is generated
			byte[] theSalt = genSecureRandomBytes(20); //get random salt
			theSaltStr = Util.bytesToHex(theSalt);
		}
		String quickHash = Util.sha1Hash(theSaltStr + password);	//used for quick comparing of password

		if (dropboxEmail != null && !dropboxEmail.equals("")) {
			String strongHash = Util.sha1Hash(theSaltStr + CryptoAesMasterV1.encrypt("password", password)); // used for comparing passwords of different versions
			encriptedPassword = theSaltStr + "." + quickHash + "." + strongHash;
		}
		else {
			encriptedPassword = theSaltStr + "." + quickHash; // just salt + quickHash
		}
		return encriptedPassword;
	}

	public static void reencryptPasswordIfNeed(Context context, String password){
		if (data.profile == null)
			return;

		if (data.profile.dbVersion < 8) //older encryption has no salt to update
			return;

		String dropboxEmail = LogicDropbox.getSavedDropboxEmail(context);

		if (dropboxEmail != null){
			String encriptedPassword = MasterPasswordLogic.encryptPassword(context, password, data.profile.dbVersion);
			if (encriptedPassword.equals(data.profile.encriptedPassword))
				return; //nothing to update

			data.profile.encriptedPassword = encriptedPassword; //re-encrypt

			Logic.editProfilePassword(data.profile);
		}
	}

	private static byte[] genSecureRandomBytes(int length) {
		byte[] value = new byte[length];
		new SecureRandom().nextBytes(value);

		return value;
	}
}
