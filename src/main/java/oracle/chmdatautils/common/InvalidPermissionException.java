/*
 * ChmdataException subclass limited to this package, constructed with or without a message.
 */
package oracle.chmdatautils.common;

class InvalidPermissionException extends ChmdataException {
    InvalidPermissionException() {
    }

    public InvalidPermissionException(String message) {
        super(message);
    }
}
