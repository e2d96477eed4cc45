/*
 * Package-only ChmdataException subtype, built either empty or with a message.
 */
package oracle.chmdatautils.common;

class InvalidDirectoryException extends ChmdataException {
    InvalidDirectoryException() {
    }

    public InvalidDirectoryException(String message) {
        super(message);
    }
}
