/*
 * Both services share the static keys map, so a key that any Generator makes is visible to every
 * Store instance until it is deleted. A Generator must be initialised with a KeyGenParameterSpec
 * before it generates, because the spec's alias becomes the map key. Only secret-key entries are
 * kept: certificate queries report none, and load and store do nothing, so no key outlives the
 * JVM.
 */
package welbemex.kurogo;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A software "AndroidKeyStore" for the JVM: its AES KeyGenerator makes a key under the
 * KeyGenParameterSpec's alias, and its KeyStore finds the keys made so far.
 */
public class SoftKeyStore extends Provider {
    /**
     * A ConcurrentHashMap rejects null aliases, and generating twice under one alias replaces the
     * earlier key.
     */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public SoftKeyStore() {
        // KeyStore.getInstance and KeyGenerator.getInstance look up providers by this name. The
        // entries map each service type to a nested class, which the JCA creates by class name, so
        // those classes are public and static with no-argument constructors.
        super("AndroidKeyStore", 1.0, "AES keys kept in memory");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
            // Initialising without a spec fails here, so the only working path sets an alias.
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter spec throws ClassCastException, and only the alias is read from
            // it.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key is always 32 random bytes (AES-256), whatever key size the spec asks for.
            // Calling this before initialising leaves the alias null, which the map rejects.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a key entry.
            return keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Removing an unknown alias does nothing.
            keys.remove(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password and chain are ignored, and an existing key under the alias is replaced.
            keys.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are kept, so certificate queries answer null or false.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
