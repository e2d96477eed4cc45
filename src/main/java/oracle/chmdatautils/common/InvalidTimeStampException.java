/*
 * Package-private ChmdataException subtype, created either without arguments or from a message.
 */
package oracle.chmdatautils.common;

class InvalidTimeStampException extends ChmdataException {
    InvalidTimeStampException() {
    }

    public InvalidTimeStampException(String message) {
        super(message);
    }
}
