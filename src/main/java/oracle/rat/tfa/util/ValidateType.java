package oracle.rat.tfa.util;

/**
 * Enum of possible types which can be acceptable by Security validate function
 */
public enum ValidateType {
    /**
     * Selects which check Security.validate applies; run passes ARGUMENT for the proxy and the
     * URL.
     */
    EXECUTABLE,
    ARGUMENT,
    INTEGER,
    STRING,
    STRINGWITHCOMMONCHARS,
    FILE,
    DIRECTORY,
    DIRECTORY_ALLOW_EMPTY,
    TFA_HOME,
    USER,
    USEREXISTS,
    HOSTNAME;
}
