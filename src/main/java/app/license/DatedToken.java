/*
 * Token whose validity window is read as plain hex from its own text, while the whole text,
 * decrypted with the secret, yields the payload. The first and last 16 hex characters give the
 * start and end as epoch milliseconds, and the same bytes serve as the IV halves in AesDecryptor.
 * If decryption fails, both dates become zero, so the token is never valid.
 */
package app.license;

import java.util.Date;

public class DatedToken {

    private final String payload;
    private final Date validFrom;
    private final Date validUntil;
    private final String token;

    public DatedToken(String token, String secret) {
        Long validFrom;
        if (token.length() > 16) {
            validFrom = Long.decode("0x" + token.substring(0, 16));
        } else {
            validFrom = (long)0;
        }

        Long validUntil;
        // Requiring more than 32 characters keeps the end field from overlapping the start field.
        // Tokens of 17 to 32 characters get a start time but an end time of zero.
        if (token.length() > 32) {
            validUntil = Long.decode("0x" + token.substring(token.length()-16));
        } else {
            validUntil = (long)0;
        }

        AesDecryptor descifrador = new AesDecryptor(secret);
        this.payload = descifrador.decrypt(token);

        if (this.payload!=null) {
            this.validFrom = new Date(validFrom);
            this.validUntil = new Date(validUntil);
        } else {
            this.validFrom = new Date((long)0);
            this.validUntil = new Date((long)0);
        }

        this.token = token;
    }

    public String getPayload() {
        return this.payload;
    }

    public Date getValidUntil() {
        return this.validUntil;
    }

    public Date getValidFrom() {
        return this.validFrom;
    }

    public boolean expiresBefore( Date when) {
        return this.validUntil.before(when);
    }

    public boolean isValid() {
        return this.isValidAt( new Date() );
    }

    public boolean isValidAt( Date when ) {
        // Both bounds are exclusive, so an instant equal to validFrom or validUntil is not valid.
        return this.validFrom.before(when) && this.validUntil.after(when);
    }

    @Override
    public String toString() {
        return this.token;
    }
}
