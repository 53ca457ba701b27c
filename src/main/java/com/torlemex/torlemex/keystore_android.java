package com.torlemex.torlemex;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps a key pair in AndroidKeyStore under one fixed alias, and the data encrypted with its public
 * key in the app's preferences under the same name.
 */
public class keystore_android {

    private static final String LOG = "torlemex";

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Returns the data that set_data stored, or an empty string when the alias has no entry, no
     * data was stored or any keystore error occurs; errors are not reported.
     */
    public String get_data() {

        String data = "";
        Context ctx = torlemex.get_context();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
            keyStore.load(null);
            KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore.getEntry("ComMovencyPassword", null);
            String sealed = ctx.getSharedPreferences(LOG, Context.MODE_PRIVATE).getString("ComMovencyPassword", null);
            if (key != null && sealed != null) {

                // A key store's private key keeps its material inside, so it is no RSAPrivateKey.
                PrivateKey privKey =
                        key.getPrivateKey();
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privKey);
                data = new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)));
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {

        } catch (UnrecoverableEntryException e) {
        } catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
        }

        return data;
    }

    /**
     * Returns true only if generating the key pair and storing the data succeeded; any listed
     * exception gives false, as does empty data. Generating again under the same alias replaces
     * the earlier entry.
     */
    public boolean set_data(String data) {

        boolean res = false;
        Context ctx = torlemex.get_context();
        try {

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            byte[] keyValues = data.getBytes();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyValues, "AES");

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
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            String sealed = Base64.encodeToString(cipher.doFinal(secretKeySpec.getEncoded()), Base64.NO_WRAP);
            res = ctx.getSharedPreferences(LOG, Context.MODE_PRIVATE).edit().putString("ComMovencyPassword", sealed).commit();
        }
        catch (InvalidAlgorithmParameterException | NoSuchProviderException | IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | UnsupportedOperationException | IllegalArgumentException e) {
        }
        catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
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
