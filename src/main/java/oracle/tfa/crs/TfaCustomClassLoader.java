/*
 * Defines classes from bytes read out of a fixed jar list: one jar under the AHF home and three
 * under the given CRS home's jlib. findClass opens each jar in list order and defines a matching
 * entry in this loader. The list is static and each constructor call replaces it, so every
 * instance searches the newest list.
 */
package oracle.tfa.crs;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TfaCustomClassLoader extends ClassLoader {

    private String           m_crsHome = null;
    private static List<Path> m_crsJars = null;

    public TfaCustomClassLoader(String crsHome) {
        m_crsHome = crsHome;
        m_crsJars = new LinkedList<Path>();
        // List order is search order, so the AHF jar is tried first.
        m_crsJars.add(Paths.get(Properties.ahfHome, "common", "jlib", "tfa-crs-clients.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "srvm.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "clsce.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "cha-diag-msg.jar"));

        TFACLogger.logger.debug("TfaCustomClassLoader m_crsJars :");

        for (Path jar : m_crsJars) {
            TFACLogger.logger.debug("TfaCustomClassLoader jar = " + jar);
        }
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Binary name to jar entry path, e.g. a.b.C$D becomes a/b/C$D.class.
        String entrtName = name.replaceAll("\\.", "/") + ".class";
        byte[] buffer = null;
        JarFile crsJarFile = null;
        JarEntry ze = null;
        InputStream is = null;
        int s = 0;
        Class<?> retVal = null;

        TFACLogger.logger.debug("TfaCustomClassLoader findClass entrtName " + entrtName);

        for (Path jar : m_crsJars) {
            try {
                crsJarFile = new JarFile(jar.toFile());
                try {
                    ze = crsJarFile.getJarEntry(entrtName);
                    if (ze != null) {                        
                        // Such a size can't fit one array; the ClassCastException escapes
                        // findClass, as only IOException is caught below.
                        if (ze.getSize() > Integer.MAX_VALUE) {
                            throw new ClassCastException(jar + ":" + name + " to too large to load");
                        }
                        s = (int) ze.getSize();
                        buffer = new byte[s];
                        is = crsJarFile.getInputStream(ze);
                        int offset = 0;
                        // read may return fewer bytes than asked, so it repeats until all s bytes
                        // are in.
                        while(offset < s) {
                            offset += is.read(buffer, offset, s-offset);
                        }
                        retVal = this.defineClass(name, buffer, 0, s);
                        TFACLogger.logger.debug("TfaCustomClassLoader findClass completed ls = this.defineClass(name, buffer, 0, s)");
                    }
                } finally {
                    // Closes each jar after its lookup, whether or not the entry was there.
                    if (crsJarFile != null) {
                        crsJarFile.close();
                    }
                }
            } catch (IOException ioex) {
                // E.g. an absent jar lands here: its stack trace is logged at debug and the next
                // jar is tried.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ioex.printStackTrace(pw);
                TFACLogger.logger.debug("TfaCustomClassLoader findClass skipped " + jar + " : " + sw.toString());
            }
        }
        if (retVal != null) {
            return retVal;
        } else {
            // Reached when no jar holds the entry; the message lists every searched path.
            throw new ClassNotFoundException(name + " not found in " + Arrays.deepToString(m_crsJars.toArray()));
        }
    }

    @Override
    public String toString() {
        return "TfaCustomClassLoader";
    }
}
