package com.torlemex.torlemex;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps a key pair in AndroidKeyStore under one fixed alias.
 */
public class keystore_android {

    private static final String LOG = "torlemex";

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Returns an empty string when the alias has no entry or any keystore error occurs; errors are
     * not reported.
     */
    public String get_data() {

        String data = "";
        Context ctx = torlemex.get_context();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
            keyStore.load(null);
            KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore.getEntry("ComMovencyPassword", null);
            if (key != null) {

                RSAPublicKey publicKey = (RSAPublicKey) key.getCertificate().getPublicKey();
                RSAPrivateKey privKey =
                        (RSAPrivateKey) key.getPrivateKey();
                data = privKey.toString();
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {

        } catch (UnrecoverableEntryException e) {
        }

        return data;
    }

    /**
     * Returns true only if generating the key pair succeeded; any listed exception gives false.
     * Generating again under the same alias replaces the earlier entry.
     */
    public boolean set_data(String data) {

        boolean res = false;
        Context ctx = torlemex.get_context();
        try {

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            byte[] keyValues = data.getBytes();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyValues, "AES");
            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKeySpec);

            // The self-signed certificate is valid from now until the same moment one year later.
            Calendar notBefore = Calendar.getInstance();
            Calendar notAfter = Calendar.getInstance();
            notAfter.add(Calendar.YEAR, 1);

            KeyPairGeneratorSpec spec =
                    new KeyPairGeneratorSpec.Builder(ctx)
                            .setAlias("ComMovencyPassword")
                            .setSubject(new X500Principal(String.format("CN=%s, OU=%s", "ComMovencyPassword", ctx.getPackageName())))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(notBefore.getTime())
                            .setEndDate(notAfter.getTime())
                            .build();
            KeyPairGenerator kpGenerator =
                    KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpGenerator.initialize(spec);
            KeyPair kp = kpGenerator.generateKeyPair();
            res = true;
        }
        catch (InvalidAlgorithmParameterException | NoSuchProviderException | IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | UnsupportedOperationException e) {
        }

        return res;
    }

    public void reset() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ComMovencyPassword");
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
        }

    }
}
