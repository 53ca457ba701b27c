/*
 * Checks keystore_android against a test AndroidKeyStore provider. A string can be stored and read
 * back, an empty string is refused, and after reset get_data returns an empty string. A torlemex
 * instance is built with the application context before the keystore is used.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlemex.torlemex.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {

    @Test
    public void dataIsStoredReadAndReset() {
        Security.addProvider(new AndroidKeyStoreProvider());
        new torlemex(RuntimeEnvironment.getApplication());
        keystore_android keystore = new keystore_android();
        assertTrue(keystore.set_data("secret"));
        assertEquals("secret", keystore.get_data());
        assertFalse(keystore.set_data(""));
        keystore.reset();
        assertEquals("", keystore.get_data());
    }
}
