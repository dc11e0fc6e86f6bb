/*
 * Encrypts and decrypts byte arrays with an AES key kept in the Android keystore under a
 * caller-chosen alias. The key is created with this object's authentication settings the first
 * time an alias is used. encrypt packs a version byte 1, the IV length, the IV and the ciphertext
 * into one array, and decrypt reads that layout back to rebuild the cipher. Keystore failures
 * whose cause reports a missing user authentication are rethrown as UserNotAuthenticatedException
 * so callers can prompt the user and retry.
 */
package com.pelrara.noteslib;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A class that stores a key in a keystore and provides
 * encryption and decryption services through {@link #encrypt(String, byte[])} and
 * {@link #decrypt(String, byte[])}.
 */
final class KeyStoreCipher
{
	/**
	 * These four settings apply only when createKey generates a new key; a key already stored
	 * under an alias keeps the settings it was made with.
	 */
	private final boolean requireAuth;
	private final int validitySeconds;
	private final boolean useValidityDuration;
	private final boolean invalidateOnEnrollment;
	
	KeyStoreCipher(boolean requireAuth, int validitySeconds, boolean useValidityDuration, boolean invalidateOnEnrollment)
	{
		this.requireAuth = requireAuth;
		this.validitySeconds = validitySeconds;
		this.useValidityDuration = useValidityDuration;
		this.invalidateOnEnrollment = invalidateOnEnrollment;
	}
	/**
	 * Matches on the cause's message text; with any other cause, or none, it returns normally and
	 * the caller rethrows the original exception.
	 */
	private static void checkAuthException(Throwable ex) throws UserNotAuthenticatedException
	{
		Throwable cause = ex.getCause();
		if (cause != null)
		{
			Trace.finestIfEnabled("BiometricCrypto::checkUserAuthenticationExceptions", "Cause: " + cause);
			String message = cause.getMessage();
			if ("Key user not authenticated".equals(message))
			{
				throw new UserNotAuthenticatedException("Key user not authenticated", ex);
			}
			else if ("Invalid user authentication validity duration".equals(message))
			{
				throw new IllegalArgumentException("Invalid user authentication validity duration", ex);
			}
		}
	}
	/**
	 * Throws an UserNotAuthenticatedException when the key
	 * requires user authentication.
	 */
	public static byte[] doFinalRange(Cipher cipher, byte[] text, int start, int len)
	throws UserNotAuthenticatedException, BadPaddingException, IllegalBlockSizeException
	{
		try
		{
			// Only IllegalBlockSizeException is checked for an authentication cause; a
			// BadPaddingException, as from wrong key material or corrupted data, passes straight
			// through.
			return cipher.doFinal(text, start, len);
		}
		catch(IllegalBlockSizeException exception)
		{	
			checkAuthException(exception);
			throw exception;
		}
		
	}
	/**
	 * Throws a UserNotAuthenticated exception when the key
	 * requires user authentication.
	 */
	public static byte[] doFinal(Cipher cipher, byte[] text)
	throws UserNotAuthenticatedException, BadPaddingException, IllegalBlockSizeException
	{
		try
		{
			return cipher.doFinal(text);
		}
		catch(IllegalBlockSizeException exception)
		{	
			checkAuthException(exception);
			throw exception;
		}
		
	}
	
	private static SecretKey generateKey(KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException
	{	
		try
		{
			// The AndroidKeyStore provider generates the key inside the keystore and stores it
			// under the alias given in the spec, so later loadKey calls find it.
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(spec);
			return keyGenerator.generateKey();
		}
		catch (NoSuchProviderException | NoSuchAlgorithmException e)
		{
			//Thrown by getInstance
			throw new IllegalArgumentException(e);
		}
	}

	private SecretKey createKey(String alias) throws InvalidAlgorithmParameterException
	{
		//Capable of encrypting and decrypting data
		int purposes = KeyProperties.PURPOSE_DECRYPT|KeyProperties.PURPOSE_ENCRYPT;
		// The block mode and padding here must match the transformation built in createCipher, or
		// the keystore refuses to use the key with that cipher.
		KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(alias, purposes)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.setKeySize(256)
				.setUserAuthenticationRequired(requireAuth);
		
		specBuilder.setInvalidatedByBiometricEnrollment(invalidateOnEnrollment);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			// From Android R on, a strong biometric is allowed next to the device credential only
			// when useValidityDuration is set; otherwise only the device credential can authorize
			// the key.
			int authTypes = (useValidityDuration) ? KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL
					: KeyProperties.AUTH_DEVICE_CREDENTIAL;
			specBuilder.setUserAuthenticationParameters(validitySeconds, authTypes);
		}
		else if (useValidityDuration)
		{
			specBuilder.setUserAuthenticationValidityDurationSeconds(validitySeconds);
		}
		else
		{
			// On older releases -1 means the user must authenticate for every use of the key
			// rather than for a time window.
			specBuilder.setUserAuthenticationValidityDurationSeconds(-1);
		}

		return generateKey(specBuilder.build());
	}

	private static Cipher createCipher()
	{
		String cipherAlgorithm = KeyProperties.KEY_ALGORITHM_AES + "/" +
				KeyProperties.BLOCK_MODE_CBC + "/" +
				KeyProperties.ENCRYPTION_PADDING_PKCS7;

		try
		{
			return Cipher.getInstance(cipherAlgorithm);
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException e)
		{
			//Thrown by getInstance
			throw new IllegalArgumentException(e);
		}
	}
	private SecretKey getOrCreateKey(String alias) throws InvalidAlgorithmParameterException
	{
		SecretKey key = loadKey(alias);
		return key != null ? key : createKey(alias);
	}
	private static SecretKey loadKey(String alias)
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The keystore must be loaded before entries can be read; the AndroidKeyStore takes no
			// stream, so null is passed.
			keyStore.load(null);
			// Null when the alias has no entry, so getOrCreateKey then generates a key; keystore
			// errors are logged and thrown, so that no new key replaces one that is there.
			return (SecretKey) keyStore.getKey(alias, null);
		}
		catch (CertificateException
				| IOException
				| KeyStoreException
				| NoSuchAlgorithmException
				| UnrecoverableKeyException e)
		{
			Trace.logThrowable(e);
			throw new IllegalStateException(e);
		}
	}
	public static void deleteKey(String alias)
	throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// A null alias does nothing.
		if (alias != null)
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry(alias);
		}
	}
	/**
	 * Generates a key and decrypts {@code inputText}.
	 * 
	 * 
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidAlgorithmParameterException
	 */
	public byte[] decrypt(String alias, byte[] encryptedText)
	throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		// Layout read here: byte 0 is the version 1, byte 1 the IV length n, bytes 2 to n+1 the
		// IV, and the rest the ciphertext. For a 16-byte AES IV and 32 bytes of ciphertext, total
		// is 50, datastart is 18 and dataLen is 32.
		int total = encryptedText.length;
		// Empty input is returned as it is, without a header check or any keystore access.
		if (total == 0)
		{
			return encryptedText;
		}
		if (encryptedText[0] != 1 || total < 2)
		{
			throw new IllegalArgumentException("text was not encrypted with this function");
		}
		int datastart = 2 + encryptedText[1];
		if (total < datastart)
		{
			throw new IllegalArgumentException("text was not encrypted with this function");
		}
		int dataLen = total - datastart;
		// A header with no ciphertext yields an empty array without loading or creating the key.
		if ( dataLen <= 0)
		{
			return new byte[0];
		}
		// Bytes 2 up to datastart hold the IV that encrypt stored, which CBC needs to decrypt the
		// first block.
		Cipher cipher = initDecryptCipher(alias, Arrays.copyOfRange(encryptedText, 2, datastart));
		return KeyStoreCipher.doFinalRange(cipher, encryptedText,
				datastart, dataLen);
	}

	/**
	 * Generates a key and encrypts {@code inputText}.
	 * 
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidAlgorithmParameterException
	 */
	public byte[] encrypt(String alias, byte[] utf8Text) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		// The cipher picks a fresh random IV when initialised, which getIV returns. Example: 5
		// bytes of text pad to one 16-byte block, so the result is 2 + 16 + 16 = 34 bytes; even
		// empty text gives a full padding block.
		Cipher inCipher = initEncryptCipher(alias);
		byte[] cipherText = KeyStoreCipher.doFinal(inCipher, utf8Text);
		byte[] iv = inCipher.getIV();
		byte[] result = new byte[2 + iv.length + cipherText.length];
		result[0] = 1; //version
		// The length is stored as one byte so decrypt can find where the ciphertext begins.
		result[1] = (byte)iv.length;
		System.arraycopy(iv, 0, result, 2, iv.length);
		System.arraycopy(cipherText, 0,result, 2 + iv.length, cipherText.length);
		return result;
	}
	/**
	 * Creates a cipher that can be used for decryption.
	 * The iv passed to this function must be generated by
	 * a previous call to {@link #initEncryptCipher(String)}.
	 */
	public Cipher initDecryptCipher(String alias, byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		try
		{
			Cipher cipher = createCipher();
			SecretKey key = getOrCreateKey(alias);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher;
		}
		catch (InvalidKeyException ex)
		{
			// A key that needs authentication can already fail here at init, so the same
			// authentication check runs as in doFinal.
			checkAuthException(ex);
			throw ex;
		}
	}

	/**
	 * A caller using this directly must keep cipher.getIV() to pass it to initDecryptCipher later.
	 */
	public Cipher initEncryptCipher(String alias)
			throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		try
		{
			Cipher cipher = createCipher();
			SecretKey key = getOrCreateKey(alias);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher;
		}
		catch (InvalidKeyException ex)
		{
			checkAuthException(ex);
			throw ex;
		}
	}
}
