/*
 * Stand-in for the player's AndroidKeyStore: the device provides that JCA provider and
 * Robolectric lacks it. A provider named "AndroidKeyStore" whose key store keeps its entries in
 * memory and whose RSA key pair generator takes a KeyGenParameterSpec, makes the key pair and a
 * self-signed certificate for it (BouncyCastle) and stores both under the spec's alias.
 * DeviceHost installs it.
 */
package com.norrelio.device;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The device's key store: alias -> key entry (private key and certificate chain). */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES =
            Collections.synchronizedMap(new LinkedHashMap<String, KeyStore.PrivateKeyEntry>());

    public DeviceKeyStore() {
        super(NAME, "1.0", "AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Registers the provider, replacing one of another class loader. */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == DeviceKeyStore.class) return;
        if (installed != null) Security.removeProvider(NAME);
        Security.addProvider(new DeviceKeyStore());
    }

    public static void clearEntries() {
        ENTRIES.clear();
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            // The key handed back is an ordinary in-memory private key whose getEncoded() gives
            // its bytes, whereas Android key store private keys never expose their material and
            // give null there.
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This gives the time of the call on every query, while Android's key store reports
            // when the entry was stored.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Android's key store does keep trusted certificate entries set this way; here they
            // are refused, and engineIsCertificateEntry always answers false.
            throw new UnsupportedOperationException("certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet())
                    if (e.getValue().getCertificate().equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store is not exported");
        }

        /**
         * The stream and password are ignored, while Android's key store rejects a non-null stream
         * with an IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the entries live in memory; there is nothing to read
        }
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                // Of the spec only the key size, certificate subject, serial, validity and alias
                // are used; unlike on a device, purposes, digests, paddings and
                // user-authentication settings put no limits on later use of the key.
                rsa.initialize(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                BigInteger serial = mSpec.getCertificateSerialNumber();
                Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(mSpec.getCertificateSubject(), serial,
                                mSpec.getCertificateNotBefore(), mSpec.getCertificateNotAfter(),
                                mSpec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(mSpec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key pair generation failed", e);
            }
        }
    }
}
