/*
 * Each test builds a fresh MainActivity after Host.start and calls CommonIdentification or
 * Encryption on it. The tests check that login finds nothing before regist. They check that regist
 * returns a Base64 SHA1withRSA signature of the name that verifies with the public key the
 * instance exposes. They also check that both encryptString forms round-trip, and that login
 * throws once ANDROID_ID changes after regist.
 */
package jp.co.jalmevik.android.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import examples.Host;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Device identification and local encryption, called on the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommonIdentificationTest {
    private MainActivity activity;

    @Before
    public void start() {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void registStoresTheKeyThatLoginSignsWith() throws Exception {
        // A fresh instance created before any regist finds no stored key, so login returns null.
        assertNull(new CommonIdentification(activity).login("n1"));
        CommonIdentification id = new CommonIdentification(activity);
        String signed = id.regist("n1");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(id.getBase64PublicKey(), Base64.DEFAULT)));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update("n1".getBytes("UTF-8"));
        assertTrue(sig.verify(Base64.decode(signed, Base64.DEFAULT)));
        // A separate instance reproduces the same signature, so the key made by regist is kept in
        // storage, not in the object. SHA1withRSA uses PKCS#1 v1.5 padding, which is
        // deterministic, so the two strings are expected to match exactly.
        assertEquals(signed, new CommonIdentification(activity).login("n1"));
    }

    @Test
    public void encryptStringRoundTripsUnderGetKey() {
        // Only the round trip and the fact that the output differs from the input are checked; the
        // ciphertext format is not.
        String data = Encryption.encryptString("uuid-1", "", Encryption.getKey(activity), false);
        assertNotEquals("uuid-1", data);
        assertEquals("uuid-1", Encryption.decryptString(data, "", Encryption.getKey(activity), false));
    }

    @Test
    public void decryptStringReadsWhatEncryptStringWroteWithAStringKey() {
        String data = Encryption.encryptString("uuid-1", "0123456789abcdef", null, true);
        assertEquals("uuid-1", Encryption.decryptString(data, "0123456789abcdef", null, true));
    }

    @Test(expected = JalmevikIdentificationException.class)
    public void loginAfterTheDeviceIdChangedThrowsItsException() throws Exception {
        new CommonIdentification(activity).regist("n1");
        // The only change between regist and login is the device ID, so this change alone must
        // make login throw.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        new CommonIdentification(activity).login("n1");
    }
}
