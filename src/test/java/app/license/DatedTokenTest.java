/*
 * Checks that DatedToken refuses malformed raw text given with a secret. A refused token keeps a
 * null payload and both dates at epoch zero. It counts as invalid and as expiring before any later
 * date, while toString still returns the raw text unchanged.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DatedTokenTest {

    @Test
    public void refusesTokenWhosePayloadCannotBeDecrypted() {
        // dates that would be valid now, around a ciphertext that no key can decrypt (not a whole block)
        String raw = "0000000000000001" + "00112233445566778899aabbccddee" + "7fffffffffffffff";
        // This token fails at decryption and the next one fails on length, yet both must end in
        // the same refused state.
        DatedToken token = new DatedToken(raw, "some secret");
        assertNull(token.getPayload());
        assertEquals(0L, token.getValidFrom().getTime());
        assertEquals(0L, token.getValidUntil().getTime());
        assertFalse(token.isValid());
        assertTrue(token.expiresBefore(new Date()));
        assertEquals(raw, token.toString());
    }

    @Test
    public void refusesTokenTooShortForItsTwoDates() {
        DatedToken token = new DatedToken("0000000000000001ff", "some secret");
        assertNull(token.getPayload());
        // Dates 2 and 1 are milliseconds after the epoch: the refused token is not valid even at 2
        // ms, and its end lies before 1 ms.
        assertFalse(token.isValidAt(new Date(2)));
        assertTrue(token.expiresBefore(new Date(1)));
    }
}
