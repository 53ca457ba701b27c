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
    public void keyPairIsCreatedReadAndReset() {
        Security.addProvider(new AndroidKeyStoreProvider());
        new torlemex(RuntimeEnvironment.getApplication());
        keystore_android keystore = new keystore_android();
        assertTrue(keystore.set_data("secret"));
        assertFalse(keystore.get_data().isEmpty());
        keystore.reset();
        assertEquals("", keystore.get_data());
    }
}
