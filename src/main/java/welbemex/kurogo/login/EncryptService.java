package welbemex.kurogo.login;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import welbemex.kurogo.browser.OptInDialogFragment;

/**
 * Stores the login-token API URL of an authority, encrypted, in the default preferences: the
 * ciphertext under OptInDialogFragment.appendServerHost(authority), its IV under KEY_PREFIX plus
 * that name. The AES key is made once and kept in this service's private preferences. Used below
 * API 23; EncryptServiceV23 keeps its key in the Android keystore.
 */
public class EncryptService extends IntentService {

    public static final String TAG = EncryptService.class.getSimpleName();

    public static final String KEY_PREFIX = "iv_";

    static final String EXTRA_SERVER = "server";
    static final String EXTRA_TOKEN_API = "loginTokenAPI";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_NAME = "key";

    public EncryptService() {
        super(TAG);
    }

    public static Intent createIntent(Context context, String server, String loginTokenAPI) {
        Intent intent = new Intent(context, EncryptService.class);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_TOKEN_API, loginTokenAPI);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(this));
            store(this, intent, KEY_PREFIX, cipher);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "token API not stored: " + e.getMessage());
        }
    }

    /**
     * Returns the stored login-token API URL in URL-encoded form, or "" when none is stored or it
     * cannot be decrypted.
     */
    public static String getReturnApi(Context context, String authority) {
        String name = OptInDialogFragment.appendServerHost(authority);
        byte[] iv = readValue(context, KEY_PREFIX + name);
        try {
            if (iv != null) {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(iv));
                return decrypt(context, name, cipher);
            }
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Log.e(TAG, "token API not read: " + e.getMessage());
        }
        return "";
    }

    private static synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
        return key;
    }

    /**
     * Encrypts the intent's token API with the initialised cipher and stores it with its IV.
     */
    static void store(Context context, Intent intent, String prefix, Cipher cipher) throws GeneralSecurityException {
        String name = OptInDialogFragment.appendServerHost(intent.getStringExtra(EXTRA_SERVER));
        byte[] data = cipher.doFinal(intent.getStringExtra(EXTRA_TOKEN_API).getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(name, Base64.encodeToString(data, Base64.NO_WRAP))
                .putString(prefix + name, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
        Log.d(TAG, "token API stored for " + name);
    }

    static byte[] readValue(Context context, String name) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(name, null);
        return value != null ? Base64.decode(value, Base64.NO_WRAP) : null;
    }

    /**
     * Decrypts the value stored under name with the initialised cipher and URL-encodes it.
     */
    static String decrypt(Context context, String name, Cipher cipher)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] data = readValue(context, name);
        if (data == null) {
            return "";
        }
        return URLEncoder.encode(new String(cipher.doFinal(data), StandardCharsets.UTF_8), "utf-8");
    }
}
