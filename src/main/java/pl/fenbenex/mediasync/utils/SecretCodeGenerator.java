package pl.fenbenex.mediasync.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks the god mode PIN: eight digits derived one way (SHA-256) from the seed, which is the
 * device id, or the generated secret code when there is no device id.
 */
public class SecretCodeGenerator {

    private final String seed;

    public SecretCodeGenerator(String seed) {
        this.seed = seed;
    }

    public boolean verifyPin(String pin) {
        if (pin == null || pin.isEmpty() || seed == null || seed.isEmpty()) {
            return false;
        }
        return pin.equals(code());
    }

    private String code() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return String.format("%08d", new BigInteger(1, digest).mod(BigInteger.valueOf(100_000_000)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
