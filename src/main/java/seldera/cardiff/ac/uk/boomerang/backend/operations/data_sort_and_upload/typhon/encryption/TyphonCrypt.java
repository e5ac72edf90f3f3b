package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.typhon.encryption;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.util.encoders.Base64;

import seldera.cardiff.ac.uk.boomerang.R;

/**
 *
 * This is a class for encrypting and generating keys so that data sent to Typhon is comparatively
 * secure.
 *
 * It is worth noting that this uses the elliptic curve algorithm to create a shared secret between
 * the server and the client.
 *
 * AES is used to encrypt the upload.
 *
 */

public class TyphonCrypt
{
    /**
     * Every getInstance call here names this provider explicitly, so the static block below has to
     * register SpongyCastle under "SC" before any key work happens.
     */
    private static final String SECURITY_PROVIDER = "SC";

    private static final String SERVER_PUBLIC_KEY_NAME = "serverPublicKey";
    private static final String CLIENT_PRIVATE_KEY_NAME = "clientPrivateKey";

    private static final String CLIENT_PUBLIC_KEY_NAME = "clientPublicKey";

    private static final String KEY_ALGORITHM = "ECDH";
    /**
     * These are upper-case digits. A nibble value from 0 to 15 indexes straight into this string.
     */
    private static final String DIGITS = "0123456789ABCDEF";

    static String TYPHON_PUBLIC_KEY;

    /**
     * This runs once, on class load. Inserting the provider at position 1 gives it top preference,
     * and the null check stops a second registration.
     */
    static
    {
        //register the SpongyCastle provider if it isn't there yet
        if (Security.getProvider(SECURITY_PROVIDER) == null)
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * This key comes from the server public key and the client private key, and encrypt and decrypt
     * use it. By ECDH the server builds the same secret from the client public key and its own
     * private key, which never leaves the server.
     */
    private final SecretKey secretKey;

    private final String clientPublicKey;

    /**
     *
     * This Turns a bunch of bytes into a hex string
     *
     * @param bytes : The bytes to convert
     * @return  A string representing the bytes
     */
    private static String _bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        // The output is always twice the input length, and an empty array gives "". For example,
        // {0x0A, (byte) 0xFF} gives "0AFF".
        for (int i = 0; i != bytes.length; i++)
        {
            // The mask undoes sign extension. Without it, byte -1 shifted right gives -1 and
            // charAt throws.
            int v = bytes[i]&0xff;
            sb.append(DIGITS.charAt(v>>4));
            sb.append(DIGITS.charAt(v&0xf));
        }
        return sb.toString();
    }

    /**
     *
     * This Turns a hex string into a series of bytes
     *
     * @param s : The string to convert
     * @return  The converted string
     */
    private static byte[] _hexToBytes(String s) {

        // The input must have an even length, because each byte reads the characters at i and i+1.
        final int len = s.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2)
        {
            // For example, "FF" gives (15 << 4) + 15 = 255, which casts to byte -1.
            // Character.digit also accepts lower-case hex.
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     *
     * Builds a shared secret from a public key and a private key
     *
     * @param existingPublicKey : The Base64 encoded X.509 public key
     * @param existingPrivateKey: The Base64 encoded PKCS#8 private key
     * @return  A SecretKey that we can use to encrypt some data
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidKeySpecException
     */
    private SecretKey buildSharedSecret(String existingPublicKey, String existingPrivateKey) throws
            NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {

        // The public key must be Base64 X.509 and the private key Base64 PKCS#8. These are the
        // getEncoded() forms that Builder stores.
        KeyFactory keyFact = KeyFactory.getInstance(KEY_ALGORITHM, SECURITY_PROVIDER);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decode(existingPublicKey));
        PublicKey x509PublicKey = keyFact.generatePublic(x509KeySpec);

        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(Base64.decode(existingPrivateKey));
        PrivateKey pkcs8PrivateKey = keyFact.generatePrivate(pkcs8KeySpec);

        KeyAgreement keyAgreement = KeyAgreement.getInstance(X9ObjectIdentifiers.dhSinglePass_stdDH_sha1kdf_scheme.getId(), SECURITY_PROVIDER);
        // The agreement must be initialised with the private key before doPhase. A single phase
        // with lastPhase true completes a two-party agreement.
        keyAgreement.init(pkcs8PrivateKey);
        keyAgreement.doPhase(x509PublicKey, true);

        SecretKey key = keyAgreement.generateSecret(NISTObjectIdentifiers.id_aes128_CBC.getId());
        return key;
    }

    /**
     *
     * This is constructor that sets up the essential encryption information
     * (So far as creating a shared secret is concerned..)
     *
     * @param sharedPreferences : The shared preferences that we'll be reading keys from
     * @throws InvalidKeyException : if the server public key or the client private key is missing
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     */
    TyphonCrypt(SharedPreferences sharedPreferences) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException {

        String serverPublicKey = sharedPreferences.getString(SERVER_PUBLIC_KEY_NAME, null);
        String clientPrivateKey = sharedPreferences.getString(CLIENT_PRIVATE_KEY_NAME, null);

        // Only these two keys are checked here. The client public key is read later with no check.
        if (serverPublicKey == null || clientPrivateKey == null)
            throw new InvalidKeyException("Public or private key is null");

        // This secret is built before the client public key is read.
        this.secretKey = buildSharedSecret(serverPublicKey, clientPrivateKey);

        //the client public key goes with each upload, so the server can build the same secret
        this.clientPublicKey = sharedPreferences.getString(CLIENT_PUBLIC_KEY_NAME, null);
    }

    /**
     *
     * This method checks if a TyphonCrypt object can be created, i.e. there exists a set of keys for
     * that uses the given store name
     *
     * @param context : The context we're brewing it from
     * @param keyStoreName : The name of the share preferences that hold the objects
     * @return A boolean about weather an object can be created or not
     */
    public static boolean doesCryptExist(Context context, String keyStoreName) {
        // True here means only that the server public key and the client private key are present.
        // The constructor also reads the client public key.
        try {
            fetchSharedPreferenceThatStoresKeys(context, keyStoreName);
            return true;
        }
        catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     *
     * This method checks if a TyphonCrypt object can be created, i.e. there exists a set of keys for
     * that uses the DEFAULT store name
     *
     * @param context : The context we're brewing it from
     * @return A boolean about weather an object can be created or not
     */
    public static boolean doesCryptExist(Context context) {
        return doesCryptExist(context, TyphonCrypt.Builder.DEFAULT_KEYSTORE_NAME);
    }

    /**
     *
     * A method to bypass the builder and create a TyphonCrypt object from a set of existing keys
     * stored under the DEFAULT store name
     *
     * @param context : The context we're doing the loading from
     * @return A TyphonCrypt object
     * @throws NoSuchFieldException : we couldn't find a set of keys stored there
     */
    public static TyphonCrypt fetchExistingCrypt(Context context) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchFieldException {
        return fetchExistingCrypt(context, TyphonCrypt.Builder.DEFAULT_KEYSTORE_NAME);
    }

    /**
     *
     * A method to bypass the builder and create a TyphonCrypt object from a set of existing keys
     *
     * @param context : The context we're doing the loading from
     * @param keyStoreName : The name of the shared preferences that hold the keys
     * @return A TyphonCrypt object
     * @throws NoSuchFieldException : we couldn't find a set of keys stored there
     */
    public static TyphonCrypt fetchExistingCrypt(Context context, String keyStoreName) throws NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, NoSuchFieldException, InvalidKeySpecException {

        SharedPreferences sharedPreferences = fetchSharedPreferenceThatStoresKeys(context, keyStoreName);

        return new TyphonCrypt(sharedPreferences);
    }

    /**
     *
     * Fetches the shared preferences with the given name, provided they hold the keys
     *
     * @param context : see above
     * @param keyStoreName : see above
     * @return : The shared preference that has what we want in it
     * @throws NoSuchFieldException : if something is missing!
     */
    private static SharedPreferences fetchSharedPreferenceThatStoresKeys(Context context, String keyStoreName) throws
            NoSuchFieldException {
        // If nothing was saved under this name, this returns an empty store, so the contains
        // checks below are what detect missing keys.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                keyStoreName,
                Context.MODE_PRIVATE
        );

        // These are the same two keys the constructor tests for null.
        if (!sharedPreferences.contains(SERVER_PUBLIC_KEY_NAME) || !sharedPreferences.contains(CLIENT_PRIVATE_KEY_NAME))
            throw new NoSuchFieldException("Shared preferences don't contain keys");
        return sharedPreferences;
    }

    /**
     *
     * A method to generate a secure random array of bytes in an IV.
     *
     * @return  A string containing the randomly generated IV that we will use in the cipher
     */
    private String generateIv() {
        SecureRandom random = new SecureRandom();
        // The 16 random bytes become 32 hex characters. A new IV is made on every encrypt call,
        // since GCM must never reuse an IV with the same key.
        byte[] randomBytes = random.generateSeed(16);
        return _bytesToHex(randomBytes);
    }

    /**
     *
     * A method to decrypt a string encrypted with this class
     *
     * @param cipherText : The string we want to decrypt
     * @param iv : The initialisation vector used to encrypt the string
     * @return : The decrypted string, or null if decryption failed
     */
    public String decrypt(String cipherText, String iv) {
        byte[] encryptedKey;
        Cipher keyCipher;
        IvParameterSpec ivParams;
        String result;
        try {
            SecretKey key = new SecretKeySpec(secretKey.getEncoded(), secretKey.getAlgorithm());
            ivParams = new IvParameterSpec(_hexToBytes(iv));

            // The transformation must match the one in encrypt.
            keyCipher = Cipher.getInstance("AES/GCM/NoPadding", SECURITY_PROVIDER);
            encryptedKey = _hexToBytes(cipherText);


            // The IV must be the same hex string that encrypt returned beside this ciphertext.
            keyCipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            byte[] keyBytes = new byte[keyCipher.getOutputSize(encryptedKey.length)];

            int ctLength = keyCipher.update(encryptedKey, 0, encryptedKey.length, keyBytes, 0);
            // GCM checks the tag in doFinal. Altered ciphertext or a wrong IV throws
            // AEADBadTagException, which is a BadPaddingException, so the method returns null.
            ctLength += keyCipher.doFinal(keyBytes, ctLength);

            result = new String(keyBytes, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException |
                ShortBufferException | UnsupportedEncodingException e) {
            // Every failure collapses into a null result, so callers must check for null.
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     *
     * A method to encrypt some data with this instance
     *
     * @param dataToEncrypt : The string we want to encrypt
     * @return A string array that represents the encrypted data and the iv used to encrypt
     */
    public String[] encrypt(String dataToEncrypt) {
        byte[] encryptedKey;
        String iv;
        IvParameterSpec ivParams;
        Cipher keyCipher;
        try {
            iv = generateIv();
            ivParams = new IvParameterSpec(_hexToBytes(iv));


            keyCipher = Cipher.getInstance("AES/GCM/NoPadding", SECURITY_PROVIDER);
            // The UTF-8 encoding must match the decoding in decrypt.
            encryptedKey = dataToEncrypt.getBytes("UTF-8");
            keyCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            // GCM output includes the authentication tag. With the provider's default 16-byte tag,
            // a 5-byte input gives 21 bytes, which is 42 hex characters.
            byte[] cipherText = new byte[keyCipher.getOutputSize(encryptedKey.length)];

            int ctLength = keyCipher.update(encryptedKey, 0, encryptedKey.length, cipherText, 0);
            ctLength += keyCipher.doFinal(cipherText, ctLength);

            // Index 0 holds the ciphertext hex and index 1 holds the IV hex. This is the same
            // argument order that decrypt takes.
            return new String[]{_bytesToHex(cipherText), iv};
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | ShortBufferException | IllegalBlockSizeException | BadPaddingException
                | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This is reached only when an exception was caught.
        return null;
    }

    /**
     *
     * A getter for the client's public key
     *
     * @return The public key that we use as the client
     */
    public String getClientPublicKey() {
        // The Base64 X.509 key value, or null if the key was never stored.
        return this.clientPublicKey;
    }

    /**
     *
     * This is the builder class for the TyphonCrypt object. It allows for assurance that a shared
     * secret is built
     *
     */
    public static class Builder {

        /**
         * Both key pairs use this curve, and key agreement needs both keys on the same curve.
         */
        private static final String ELLIPTIC_CURVE = "P-384";
        /**
         * build, doesCryptExist and fetchExistingCrypt share this name, so keys built with the
         * default are found by the default lookups.
         */
        private static final String DEFAULT_KEYSTORE_NAME = "typhon-crypt-store";

        /**
         *
         * This method generates a key pair on the named elliptic curve
         *
         * @return A key pair using the elliptic curve algorithm and provider
         * @throws NoSuchProviderException
         * @throws NoSuchAlgorithmException
         * @throws InvalidAlgorithmParameterException
         */
        private static KeyPair generateSetOfKeys() throws NoSuchProviderException, NoSuchAlgorithmException,
                InvalidAlgorithmParameterException {

            ECNamedCurveParameterSpec namedCurveParameterSpec = ECNamedCurveTable.getParameterSpec(ELLIPTIC_CURVE);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM, SECURITY_PROVIDER);
            keyPairGenerator.initialize(namedCurveParameterSpec);

            //returns the public and private key pair
            return keyPairGenerator.generateKeyPair();
        }

        /**
         *
         * This is the method 'do the building' in the class.
         * It stores the server public key and the client's public and private keys onto a shared
         * preference with the given name, and then returns a TyphonCrypt object.
         *
         * @param context : this is used to get the shared preferences
         * @param keyStoreName : The name of the shared preferences that we create for the key store
         * @return A shiny new TyphonCrypt instance created with all that's needed to build a shared
         *         secret
         * @throws NoSuchProviderException
         * @throws NoSuchAlgorithmException
         * @throws InvalidAlgorithmParameterException
         * @throws InvalidKeySpecException
         * @throws InvalidKeyException
         */
        public static TyphonCrypt build(Context context, String keyStoreName) throws NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeySpecException {

            // Only the server's public key is on the device, the one the app is built with; the
            // server keeps its private key.
            TYPHON_PUBLIC_KEY = context.getString(R.string.upload_server_public_key);

            SharedPreferences preferences = context.getSharedPreferences(keyStoreName, Context.MODE_PRIVATE);

            // The client pair is generated on the device.
            KeyPair clientsKeyPair = generateSetOfKeys();
            //save the server public key and both keys of the client
            preferences.edit()
                    .putString(SERVER_PUBLIC_KEY_NAME, TYPHON_PUBLIC_KEY)
                    .putString(CLIENT_PUBLIC_KEY_NAME, Base64.toBase64String(clientsKeyPair.getPublic().getEncoded()))
                    .putString(CLIENT_PRIVATE_KEY_NAME, Base64.toBase64String(clientsKeyPair.getPrivate().getEncoded()))
                    .commit();

            return new TyphonCrypt(preferences);
        }

        /**
         *
         * A method for building a TyphonCrypt object with the default shared preference name for
         * the key store
         *
         * @param context : for creating a keystore
         * @return A shiny new TyphonCrypt object
         * @throws NoSuchProviderException
         * @throws NoSuchAlgorithmException
         * @throws InvalidAlgorithmParameterException
         * @throws InvalidKeySpecException
         * @throws InvalidKeyException
         */
        public static TyphonCrypt build(Context context) throws NoSuchProviderException, NoSuchAlgorithmException,
                InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException {
            //build using the default key store name
            return TyphonCrypt.Builder.build(context, TyphonCrypt.Builder.DEFAULT_KEYSTORE_NAME);
        }
    }
}
