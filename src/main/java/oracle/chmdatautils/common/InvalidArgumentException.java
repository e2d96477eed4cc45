/*
 * ChmdataException subtype visible only in this package, created bare or with a message.
 */
package oracle.chmdatautils.common;

class InvalidArgumentException extends ChmdataException {
    InvalidArgumentException() {
    }

    public InvalidArgumentException(String message) {
        super(message);
    }
}
