/*
 * Concrete subclass of the abstract ChmdataLogger; each getLogger call returns a new instance,
 * which reuses the file handler already attached to the shared logger named dirName/name.
 */
package oracle.chmdatautils.common;

public class ChmdataLogFactory extends ChmdataLogger {

    public ChmdataLogFactory(String name, String dirName) {
        super(name, dirName);
    }
    public static ChmdataLogger getLogger(String name, String dirName) {
        return new ChmdataLogFactory(name, dirName);
    }

}
