/*
 * Exercises SecurityLib's RSA, AES, HMAC, signature, PKCS#7, JSON Web Token and JSON Web Key
 * helpers with round trips and failure cases. Most tests share one RSA pair from keys(); the JWK
 * test instead makes its key in the key store that DeviceKeyStore installs. Next to each success,
 * the tests check that bad input gives null or false rather than an exception.
 */
package com.norrelio.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.norrelio.device.DeviceKeyStore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityLibTest {

    /**
     * Base64url without padding or line breaks, the form of JWT segments and JWK numbers; decoding
     * with these flags also checks that the encoder used the same alphabet.
     */
    private static final int URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static KeyPair keys;

    /**
     * The pair is generated on the first call at DEF_RSA_KEY_SIZE and kept in the static field, so
     * later calls reuse the same pair.
     */
    private static KeyPair keys() {
        if (keys == null)
            keys = SecurityLib.genKeypair(SecurityLib.DEF_RSA_KEY_SIZE);
        return keys;
    }

    private static String hex(byte[] b) {
        // BigInteger drops leading zero bytes, and the width b.length * 2 pads them back: a
        // 32-byte MAC gives the format %064x and always 64 digits.
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    @Test
    public void rsaRoundTripWithKeysFromBase64() {
        // The keys are encoded with Base64.DEFAULT, which wraps lines, so the parsers must accept
        // wrapped text.
        PublicKey pub = SecurityLib.publicKeyFromBase64(Base64.encodeToString(keys().getPublic().getEncoded(), Base64.DEFAULT));
        PrivateKey priv = SecurityLib.privateKeyFromBase64(Base64.encodeToString(keys().getPrivate().getEncoded(), Base64.DEFAULT));

        byte[] secret = SecurityLib.encrypt("secret".getBytes(UTF_8), pub, "RSA/ECB/PKCS1Padding");
        assertEquals("secret", new String(SecurityLib.decrypt(secret, priv, "RSA/ECB/PKCS1Padding"), UTF_8));
        // Input that is not a key, and bytes that are not ciphertext for this key, give null
        // instead of an exception.
        assertNull(SecurityLib.publicKeyFromBase64("bm90IGEga2V5"));
        assertNull(SecurityLib.decrypt("junk".getBytes(UTF_8), priv, "RSA/ECB/PKCS1Padding"));
    }

    @Test
    public void aesRoundTripAndHmacVector() {
        // A 16-byte key, so AES-128.
        byte[] key = "0123456789abcdef".getBytes(UTF_8);
        byte[] cipher = SecurityLib.encryptAES(key, "payload".getBytes(UTF_8));
        assertEquals("payload", new String(SecurityLib.decryptAES(key, cipher), UTF_8));
        // A 5-byte key is not an AES key length, so null is expected. Below, hmac takes the data
        // first and the key as a String, and hex() renders its 32 bytes as 64 digits.
        assertNull(SecurityLib.decryptAES("short".getBytes(UTF_8), cipher));

        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                hex(SecurityLib.hmac("what do ya want for nothing?".getBytes(UTF_8), "Jefe", "HmacSHA256")));
    }

    @Test
    public void signatureVerifiesOnlyForTheSignedData() {
        byte[] data = "heartbeat".getBytes(UTF_8);
        // One signature is checked against the signed data, against a copy with one letter
        // changed, and as a 3-byte signature; the last two must give false, not throw.
        byte[] sig = SecurityLib.sign(data, keys().getPrivate(), "SHA256withRSA");

        assertTrue(SecurityLib.verify(data, sig, keys().getPublic(), "SHA256withRSA"));
        assertFalse(SecurityLib.verify("heartbeaT".getBytes(UTF_8), sig, keys().getPublic(), "SHA256withRSA"));
        assertFalse(SecurityLib.verify(data, new byte[3], keys().getPublic(), "SHA256withRSA"));
    }

    @Test
    public void pkcs7EnvelopeOpensWithTheRecipientKey() throws Exception {
        X500Name name = new X500Name("CN=player");
        // A self-signed certificate for the shared pair: the issuer equals the subject, the serial
        // is 1, and it is valid from now for 86400000 ms, that is 24 hours.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys().getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys().getPrivate())));

        // The envelope is encrypted for the certificate's public key, so only the matching private
        // key opens it.
        byte[] envelope = SecurityLib.pkcs7Encrypt("admin-password".getBytes(UTF_8), cert);
        // as usersSettings does: Base64 text from the cloud, opened with the player's key
        byte[] fromCloud = Base64.decode(Base64.encodeToString(envelope, Base64.DEFAULT), Base64.DEFAULT);

        assertEquals("admin-password", new String(SecurityLib.pkcs7Decrypt(fromCloud, keys().getPrivate()), UTF_8));
        assertNull(SecurityLib.pkcs7Decrypt("junk".getBytes(UTF_8), keys().getPrivate()));
    }

    @Test
    public void jsonWebTokensAreSignedByAlg() throws Exception {
        JSONObject payload = new JSONObject().put("sub", "player");
        JSONObject hs = new JSONObject().put("alg", "HS256").put("typ", "JWT");
        // The three dot-separated segments are header, payload and signature; split takes a regex,
        // hence the escaped dot.
        String[] jwt = SecurityLib.generateJsonWebToken(hs, payload, "secret").split("\\.");

        // Header and payload are the base64url of their exact toString() text, so the key order in
        // the objects carries into the token.
        assertEquals(hs.toString(), new String(Base64.decode(jwt[0], URL), UTF_8));
        assertEquals(payload.toString(), new String(Base64.decode(jwt[1], URL), UTF_8));
        // For HS256, the signature is HMAC-SHA256, keyed with the secret string, over the bytes of
        // the first two segments joined by a dot.
        assertArrayEquals(SecurityLib.hmac((jwt[0] + "." + jwt[1]).getBytes(UTF_8), "secret", "HmacSHA256"),
                Base64.decode(jwt[2], URL));

        // RS256 takes the PrivateKey and signs the same joined segments with SHA256withRSA.
        String[] rs = SecurityLib.generateJsonWebToken(new JSONObject().put("alg", "RS256"), payload, keys().getPrivate()).split("\\.");
        assertTrue(SecurityLib.verify((rs[0] + "." + rs[1]).getBytes(UTF_8), Base64.decode(rs[2], URL),
                keys().getPublic(), "SHA256withRSA"));

        // alg none given a secret gives null, unlike none with a null key in the next test; an
        // unknown alg also gives null.
        assertNull(SecurityLib.generateJsonWebToken(new JSONObject().put("alg", "none"), payload, "secret"));
        assertNull(SecurityLib.generateJsonWebToken(new JSONObject().put("alg", "XY256"), payload, "secret"));
    }

    @Test
    public void jsonWebTokensWithEcdsaOrNoSignatureTakeTheJwsForm() throws Exception {
        JSONObject payload = new JSONObject().put("sub", "player");
        // A P-256 pair made with the JDK's EC generator rather than through SecurityLib.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = gen.generateKeyPair();

        String[] es = SecurityLib.generateJsonWebToken(new JSONObject().put("alg", "ES256"), payload, ec.getPrivate()).split("\\.");
        byte[] rs = Base64.decode(es[2], URL);
        // 64 bytes are r and s at 32 bytes each in the fixed-width form that JWS uses, not a DER
        // sequence; the P1363 verifier below reads that form.
        assertEquals(64, rs.length);
        assertTrue(SecurityLib.verify((es[0] + "." + es[1]).getBytes(UTF_8), rs, ec.getPublic(), "SHA256withECDSAinP1363Format"));

        String unsigned = SecurityLib.generateJsonWebToken(new JSONObject().put("alg", "none"), payload, null);
        // alg none with a null key leaves the signature segment empty, so the token ends in the
        // dot.
        assertTrue(unsigned.endsWith("."));
    }

    @Test
    public void publicJsonWebKeyOfAKeyStoreKey() throws Exception {
        DeviceKeyStore.install(); // the player's AndroidKeyStore
        // This needs the key store installed above; the alias names the key and later appears as
        // the JWK kid.
        assertTrue(SecurityLib.GenRSAKeypairInKeyStore("jwk", RuntimeEnvironment.getApplication()));
        RSAPublicKey pub = (RSAPublicKey) SecurityLib.getPublicKey("jwk");

        JSONObject jwk = SecurityLib.generatePublicJsonWebKey("jwk", "RS256");
        assertEquals("jwk RSA sig RS256", jwk.getString("kid") + " " + jwk.getString("kty") + " "
                + jwk.getString("use") + " " + jwk.getString("alg"));
        // n and e are unsigned big-endian bytes in base64url, so BigInteger(1, ...) reads them
        // back as positive numbers.
        assertEquals(pub.getModulus(), new BigInteger(1, Base64.decode(jwk.getString("n"), URL)));
        assertEquals(256, Base64.decode(jwk.getString("n"), URL).length); // no sign octet before a 2048-bit modulus
        assertEquals(pub.getPublicExponent(), new BigInteger(1, Base64.decode(jwk.getString("e"), URL)));
        // x5c holds the certificate's DER bytes in standard Base64, not base64url, hence the
        // different decode flags.
        assertArrayEquals(SecurityLib.getCertificate("jwk").getEncoded(),
                Base64.decode(jwk.getJSONArray("x5c").getString(0), Base64.NO_WRAP));
        // An alias with no key gives null.
        assertNull(SecurityLib.generatePublicJsonWebKey("unknown", null));
    }
}
