/*
 * Wraps Java and Android crypto APIs for RSA key pairs, RSA and AES encryption, HMAC, signatures,
 * CMS enveloped data and JSON Web Keys and Tokens. Key pairs can be created in software or in the
 * AndroidKeyStore under an alias, and most alias-based methods reopen that keystore on every call
 * rather than caching it. Alias helpers look up the key or certificate and pass it to the
 * overloads that take key objects. Almost every method catches any exception, prints its stack
 * trace and returns null, false or 0, so callers must check results instead of catching errors.
 * generateJsonWebToken routes its signing through hmac, sign and rawECDSA according to the
 * header's alg.
 */
package com.norrelio.utility;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Collection;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no state between calls except the shared BASE64_MODE.
 */
public class SecurityLib {
    /**
     * A compile-time false, so Logd never writes anything.
     */
    private static final boolean DEBUG = false;

    private static final String TAG = "SecurityLib";

    /**
     * Public and mutable, and read only by publicKeyFromBase64 and privateKeyFromBase64, so
     * changing it alters how every later caller's key strings are decoded.
     */
    public static int BASE64_MODE = Base64.DEFAULT;

    /**
     * Used as the key size when GenRSAKeypairInKeyStore is called without one.
     */
    public static final int DEF_RSA_KEY_SIZE = 2048;

    /**
     * Makes a software RSA pair with the default provider, not in the AndroidKeyStore. It returns
     * null when the generator rejects the size.
     */
    public static KeyPair genKeypair(int size) {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(size);
            keyPair = keyGen.genKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * Re-initialises the caller's cipher on every call, so one Cipher must not be shared across
     * threads. For RSA the input is limited by key size and padding: a 2048-bit key with PKCS#1
     * v1.5 padding takes at most 256 - 11 = 245 bytes, and doFinal throws for longer input, giving
     * null.
     */
    public static byte[] encrypt(byte[] input, PublicKey key, Cipher cipher) {
        byte[] cipherText = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherText = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherText;
    }


    /**
     * Creates a new Cipher for each call from a transformation string. An unknown transformation
     * yields null.
     */
    public static byte[] encrypt(byte[] input, PublicKey pubkey, String algo) {
        byte[] ret = null;
        try {
            Cipher cipher = Cipher.getInstance(algo);
            ret = encrypt(input, pubkey, cipher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Takes the public key from the alias's certificate. A missing alias makes getCertificate
     * return null, the dereference throws, and the result is null.
     */
    public static byte[] encrypt(byte[] input, String alias, String algo) {
        byte[] ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Encrypting only needs the public half, so it can be read from the certificate.
            PublicKey pubkey = keyStore.getCertificate(alias).getPublicKey();

            ret = encrypt(input, pubkey, algo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * The mirror of the public-key encrypt. Padding failures, such as a wrong key or corrupted
     * ciphertext, are caught and reported as null.
     */
    public static byte[] decrypt(byte[] input, PrivateKey key, Cipher cipher) {
        byte[] plain = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            plain = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plain;
    }


    public static byte[] decrypt(byte[] input, PrivateKey privkey, String algo) {
        byte[] plain = null;

        try {
            Cipher cipher = Cipher.getInstance(algo);
            plain = decrypt(input, privkey, cipher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return plain;
    }

    /**
     * Loads the private key for the alias and decrypts with a fresh cipher for the given
     * transformation. It returns null if the alias is missing or the key's allowed paddings do not
     * include the one requested.
     */
    public static byte[] decrypt(byte[] input, String alias, String algo) {
        byte[] plain = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            PrivateKey privateKey;
            // From Android P, getKey returns the private key directly. Older versions go through
            // getEntry, whose null for a missing alias leads to an exception that is caught.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            }
            else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                privateKey = privateKeyEntry.getPrivateKey();
            }
            plain = decrypt(input, privateKey, algo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return plain;
    }

    /**
     * encryptAES and decryptAES both build the cipher from the bare "AES" name, so they share the
     * provider's default mode and padding and must be used as a pair. A key that is not 16, 24 or
     * 32 bytes is rejected at init, and null is returned.
     */
    public static byte[] encryptAES(byte[] key, byte[] input) {
        byte[] ret = null;

        try {
            SecretKey sk = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            ret = cipher.doFinal(input);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Returns null when the key differs from the one used to encrypt or the padding does not check
     * out.
     */
    public static byte[] decryptAES(byte[] key, byte[] input) {
        byte[] ret = null;

        try {
            SecretKey sk = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sk);
            ret = cipher.doFinal(input);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the raw MAC bytes. A null key string throws inside the try and yields null.
     */
    public static byte[] hmac(byte[] data, String key, String algo) {
        byte[] ret = null;
        try {
            Mac mac = Mac.getInstance(algo);
            // The key is the UTF-8 encoding of the string, so non-ASCII characters add bytes: "é"
            // gives two key bytes.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algo));
            mac.update(data);
            ret = mac.doFinal();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the signature in the provider's encoding, which for ECDSA is DER and not the
     * fixed-length R||S form. A fresh SecureRandom is passed for schemes that use randomness.
     */
    public static byte[] sign(byte[] data, PrivateKey prikey, String algo) {
        byte[] ret = null;
        try {
            Signature signer = Signature.getInstance(algo);
            signer.initSign(prikey, new SecureRandom());
            signer.update(data);
            ret = signer.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Any failure, such as a malformed signature or an unknown algorithm, is reported as false,
     * not null, so it cannot be told apart from a signature that does not match.
     */
    public static Boolean verify(byte[] data, byte[] signature, PublicKey pubkey, String algo) {
        Boolean verified = false;

        try {
            Signature verifier = Signature.getInstance(algo);
            verifier.initVerify(pubkey);
            verifier.update(data);
            verified = verifier.verify(signature);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return verified;
    }


    /**
     * Parses DER X.509 SubjectPublicKeyInfo bytes. Unlike the Base64 parsers it throws instead of
     * returning null.
     */
    private static RSAPublicKey getPublicKey(byte[] publicKey) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) kf.generatePublic(keySpec);
    }

    private static PrivateKey getPrivateKey(byte[] privateKey) throws Exception {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(keySpec);
    }

    /**
     * Expects Base64 of X.509 SubjectPublicKeyInfo DER, decoded with BASE64_MODE. A null input
     * returns null without trying, and a PKCS#1-only RSA key fails the spec and also gives null.
     */
    public static PublicKey publicKeyFromBase64(String base64) {
        PublicKey key = null;
        if(base64 != null) {
            try {
                byte[] keyBytes = Base64.decode(base64, BASE64_MODE);

                X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                key = kf.generatePublic(spec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return key;
    }

    /**
     * Expects Base64 of PKCS#8 DER and returns null on null input or when parsing fails.
     */
    public static PrivateKey privateKeyFromBase64(String base64) {
        PrivateKey key = null;
        if(base64 != null) {
            try {
                byte[] keyBytes = Base64.decode(base64, BASE64_MODE);

                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                key = kf.generatePrivate(spec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return key;
    }

    /**
     * Uses DEF_RSA_KEY_SIZE, which is 2048.
     */
    public static boolean GenRSAKeypairInKeyStore(String alias, Context context) {
        return GenRSAKeypairInKeyStore(alias, DEF_RSA_KEY_SIZE , context);
    }

    /**
     * Returns false both when the alias is absent and when the keystore cannot be opened.
     */
    public static boolean keyExisted(String alias) {
        boolean ret = false;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias(alias)) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A result of 0 may mean an empty keystore or a failure to open it.
     */
    public static int keyStoreSize() {
        int ret = 0;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            ret = keyStore.size();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Creates an RSA pair inside the AndroidKeyStore with a self-signed certificate, returning
     * true when the alias already exists or generation succeeds. The keystore holds the key, and
     * the KeyPair returned by the generator is used only to detect success.
     */
    public static boolean GenRSAKeypairInKeyStore(String alias, int keySize, final Context context) {
        boolean ret = true;

        // certificate is valid for ten years from now
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

        KeyPair keyPair = null;
        try {
            // An existing alias is kept as is, without checking its size or allowed purposes, so
            // asking for 4096 bits on an alias already holding 2048 bits still returns true.
            if (keyExisted(alias)) {
                Logi("alias: " + alias +  " already exists in AndroidKeyStore");
                return true;
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // From Android M the spec lists allowed purposes, digests and paddings, and the
            // keystore will reject operations outside them, so any algorithm used later with this
            // key must match one of these.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The certificate serial is a random non-negative integer below 2^256.
                AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_MD5, KeyProperties.DIGEST_SHA1,
                                KeyProperties.DIGEST_SHA224, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                        .setCertificateSubject(new X500Principal("C=TW, ST=Taiwan, L=Taipei, O=Example Vendor, OU=Example Vendor, CN=ExampleService"))
                        .setCertificateSerialNumber(new BigInteger(/*serialNumberBits=*/256, new Random()))
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime())
                        .setKeySize(keySize)
                        .build();

                generator.initialize(spec);
                keyPair = generator.generateKeyPair();
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AlgorithmParameterSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=ExampleService, O=Android Authority"))
                        .setSerialNumber(new BigInteger(/*serialNumberBits=*/256, new Random()))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                generator.initialize(spec);
                keyPair = generator.generateKeyPair();
            }
            else {
                Loge("Current sdk version is < 19(Kitkat)");
            }

            // Below KitKat no generator runs and keyPair stays null, so the method reports false.
            if(keyPair == null) {
                ret = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Returns false only when an exception is thrown.
     */
    public static boolean deleteEntry(String alias) {
        boolean ret = true;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            keyStore.deleteEntry(alias);
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Returns the alias's certificate in PEM text, or null if the alias is missing or the keystore
     * fails.
     */
    public static String getPEMCertificate(String alias) {
        String ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate cert = keyStore.getCertificate(alias);

            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, which is why
            // END needs no newline before it. A 1000-byte DER certificate encodes to 1336
            // characters across 18 lines.
            byte[] certBytes = Base64.encode(cert.getEncoded(), Base64.DEFAULT);
            StringBuilder certStr = new StringBuilder();
            certStr.append("-----BEGIN CERTIFICATE-----\n")
                    .append(new String(certBytes))
                    .append("-----END CERTIFICATE-----");
            ret = certStr.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null for a missing alias, since getCertificate returns null then.
     */
    public static Certificate getCertificate(String alias){
        Certificate ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.getCertificate(alias);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the public key from the alias's certificate. A missing alias throws on the dereference
     * and yields null.
     */
    public static PublicKey getPublicKey(String alias) {
        PublicKey ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.Entry entry = keyStore.getEntry(alias,null);
            ret = keyStore.getCertificate(alias).getPublicKey();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Same branching as the alias-based decrypt. Returns null for a missing alias or on error.
     */
    public static PrivateKey getPrivateKey(String alias) {
        PrivateKey ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ret = (PrivateKey) keyStore.getKey(alias, null);
            }
            else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                ret = privateKeyEntry.getPrivateKey();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    /**
     * Builds CMS EnvelopedData: a fresh AES-256-CBC content key encrypts the cleartext, and the
     * certificate's public key wraps that content key. It needs a provider registered as "BC" that
     * supplies AES-256-CBC, or build throws and null is returned.
     */
    public static byte[] pkcs7Encrypt(byte[] cleartext, X509Certificate cert) {
        byte[] ret = null;
        try {
            CMSEnvelopedDataGenerator cmsgen = new CMSEnvelopedDataGenerator();
            cmsgen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
            CMSEnvelopedData ced = cmsgen.generate(
                    new CMSProcessableByteArray(cleartext),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build());

            ret = ced.getEncoded();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Parses DER EnvelopedData, unwraps the content key with the private key and returns the
     * decrypted content. A key that does not match the recipient makes getContent throw, which
     * gives null.
     */
    public static byte[] pkcs7Decrypt(byte[] envelopedData, PrivateKey privateKey) {
        byte[] message = null;
        try {
            CMSEnvelopedData ced = new CMSEnvelopedData(envelopedData);
            Collection recipients = ced.getRecipientInfos().getRecipients();

            // Only the first recipient is tried, and it must be key-transport. An empty list or
            // another recipient type throws and yields null.
            KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();

            JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(privateKey);
            message = recipientInfo.getContent(recipient);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Logs the alias's PEM certificate, then decrypts a fixed embedded envelope with the alias's
     * private key and logs the text. Both logs go through Logd, so nothing is written while DEBUG
     * is false.
     */
    public static void verifypkcs7Procedure(String alias) {
        try {
            Logd("ceritifcate: \n" + getPEMCertificate(alias));

            String pkcs7b64 = "MIIB2QYJKoZIhvcNAQcDoIIByjCCAcYCAQAxggFxMIIBbQIBADBVMDAxGjAYBgNV\n" +
                    "BAoTEUFuZHJvaWQgQXV0aG9yaXR5MRIwEAYDVQQDEwlJQWRlYUNhcmUCIQCWM2tC\n" +
                    "P4bOhlck7eRaWunkh5ynm8CpfgvorTQHwACTcjANBgkqhkiG9w0BAQEFAASCAQAv\n" +
                    "10Vz9Sg44PAe+TwxO2Io9SO9z9DMY2s3ATGSzJZOcodgzxTmBXTsp89FHp7/Wf2m\n" +
                    "w19Uzb7vGz1QpnNGLpaDBpYoDjZxHRPLVaIDK/UUVBT3NNwPPTmMysJGEM3P+Lua\n" +
                    "NDWuBGcxm7ADq6X1TUuVlmi8uTfAhb7EPgY1Gf25rKVyjV3EvFYp6m/bJnL0r4ev\n" +
                    "cjVZBJ+xx3BsresoC/o28oCvBpOKpB2NbNn+B44cekW6owjKLI8omdtulOqGVANO\n" +
                    "EdjPY2BaUcubEWC/6zCTnx5pc+KyFy0u7htfUgZcmO4RdHBljnzzEBznrL2tr1IK\n" +
                    "8JmLhKBhR1hV0Soph2uvMEwGCSqGSIb3DQEHATAdBglghkgBZQMEASoEEObUtlBi\n" +
                    "eY2xzx8Vlo+TwX2AIJttiHxa73oHXop5msn/mv6IfEyZWVk29uUgKHi47kwp";
            // A failed decrypt returns null, new String then throws, and the catch absorbs it.
            byte[] plain = pkcs7Decrypt(Base64.decode(pkcs7b64, Base64.DEFAULT), getPrivateKey(alias));
            Logd("decrypt pkcs7envelopedData outside:\n" + new String(plain));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an RSA JWK whose kid doubles as the keystore alias. A missing alias or a non-RSA key
     * throws inside the try and yields null.
     */
    public static JSONObject generatePublicJsonWebKey(String kid, String alg) {
        JSONObject ret = null;
        try {
            Certificate certificate = getCertificate(kid);
            RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();

            // JWK n and e use base64url without padding or line breaks. asUnsignedByteArray drops
            // the sign byte, so a 2048-bit modulus gives 256 bytes, not 257, and exponent 65537
            // (bytes 01 00 01) encodes as "AQAB". x5c instead uses standard Base64 of the DER
            // certificate.
            int flag = (Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            ret = new JSONObject()
                    .put("kid", kid)
                    .put("kty", "RSA")
                    .put("use", "sig")
                    .putOpt("alg", alg) // add alg if not null
                    .put("n", Base64.encodeToString(BigIntegers.asUnsignedByteArray(rsaPublicKey.getModulus()), flag))          // base64url
                    .put("e", Base64.encodeToString(BigIntegers.asUnsignedByteArray(rsaPublicKey.getPublicExponent()), flag))   // base64url
                    .put("x5c", new JSONArray().put(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP))); // base64
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds a compact JWS: base64url header and payload joined by a dot, then a dot and the
     * base64url signature over the ASCII bytes of that text. signingKey must be a String for HS
     * algorithms and a PrivateKey otherwise, or the cast throws and null is returned.
     */
    public static String generateJsonWebToken(JSONObject header, JSONObject payload, Object signingKey) {
        String ret = null;
        try {
            String headerAndPayload = String.format("%s.%s",
                    Base64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE),
                    Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));

            byte[] bytesToSign = headerAndPayload.getBytes(StandardCharsets.US_ASCII);
            byte[] signature;
            // A header without alg is treated as "none". Each ES case passes the coordinate length
            // for its curve (32, 48 and 66 bytes, since 521 bits round up to 66), so ES256 yields
            // a 64-byte signature of 86 base64url characters.
            switch (header.optString("alg", "none")) {
                case "HS256":
                    signature = hmac(bytesToSign, (String)signingKey, "HmacSHA256");
                    break;
                case "HS384":
                    signature = hmac(bytesToSign, (String)signingKey, "HmacSHA384");
                    break;
                case "HS512":
                    signature = hmac(bytesToSign, (String)signingKey, "HmacSHA512");
                    break;
                case "RS256":
                    signature = sign(bytesToSign, (PrivateKey) signingKey, "SHA256withRSA");
                    break;
                case "RS384":
                    signature = sign(bytesToSign, (PrivateKey) signingKey, "SHA384withRSA");
                    break;
                case "RS512":
                    signature = sign(bytesToSign, (PrivateKey) signingKey, "SHA512withRSA");
                    break;
                case "ES256":
                    signature = rawECDSA(sign(bytesToSign, (PrivateKey) signingKey, "SHA256withECDSA"), 32);
                    break;
                case "ES384":
                    signature = rawECDSA(sign(bytesToSign, (PrivateKey) signingKey, "SHA384withECDSA"), 48);
                    break;
                case "ES512":
                    signature = rawECDSA(sign(bytesToSign, (PrivateKey) signingKey, "SHA512withECDSA"), 66);
                    break;
                case "PS256":
                    signature = sign(bytesToSign, (PrivateKey) signingKey, "SHA256withRSA/PSS");
                    break;
                case "PS384":
                    signature = sign(bytesToSign, (PrivateKey) signingKey, "SHA384withRSA/PSS");
                    break;
                case "PS512":
                    signature = sign(bytesToSign, (PrivateKey) signingKey, "SHA512withRSA/PSS");
                    break;
                // An unsigned token is returned only when no key was given, and it ends in a bare
                // dot with an empty signature part.
                case "none":
                    if (signingKey != null) {
                        throw new IllegalArgumentException();
                    } else {
                        return headerAndPayload + ".";
                    }
                default:
                    throw new IllegalArgumentException();
            }
            // If hmac or sign returned null, encodeToString throws and the method returns null
            // rather than a token.
            ret = String.format("%s.%s", headerAndPayload,
                    Base64.encodeToString(signature, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * JWS wants an ECDSA signature as R and S, each unsigned and padded to size bytes, not DER.
     */
    private static byte[] rawECDSA(byte[] der, int size) {
        // The DER signature is a SEQUENCE of two INTEGERs, R then S. asUnsignedByteArray left-pads
        // each with zeros, so a 31-byte R becomes 32 bytes for ES256, and it throws if a value is
        // longer than size, which the caller's catch turns into null.
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(size, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(size, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
    }


    private static void Logi(String info) {
        Log.i(TAG, info);
    }

    private static void Loge(String info) {
        Log.e(TAG, info);
    }

    /**
     * Debug output depends only on the compile-time DEBUG flag.
     */
    private static void Logd(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
