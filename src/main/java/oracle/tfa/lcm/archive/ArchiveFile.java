/*
 * Serializable pair of path strings recording where a file is and where its archived copy is; the
 * no-argument constructor leaves the file location empty and the archive location null.
 */
package oracle.tfa.lcm.archive;

import java.io.Serializable;
import java.nio.file.Path;

public class ArchiveFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private String m_fileLoc;
    private String m_archiveFileLoc;

    public ArchiveFile(Path fileLoc, Path archiveFileLoc) {
        m_fileLoc = fileLoc.toString();
        m_archiveFileLoc = archiveFileLoc.toString();
    }

    public ArchiveFile() {
        m_fileLoc = "";
    }

    public String fileLoc() { return m_fileLoc; }

    public String archiveFileLoc() { return m_archiveFileLoc; }

}
