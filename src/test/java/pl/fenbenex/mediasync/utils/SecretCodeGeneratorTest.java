package pl.fenbenex.mediasync.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecretCodeGeneratorTest {

    @Test
    public void pinIsTheSeedsCodeInEightDigitsAndAnEmptySeedOrPinNeverMatches() {
        // SHA-256("10000002") mod 10^8 = 1326658
        assertTrue(new SecretCodeGenerator("10000002").verifyPin("01326658"));
        assertFalse(new SecretCodeGenerator("10000002").verifyPin("1326658"));
        // 65086549 is the code of "", so no device id and no generated code open nothing
        assertFalse(new SecretCodeGenerator("").verifyPin("65086549"));
    }
}
