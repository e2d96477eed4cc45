/*
 * Restores archived files whose time range falls between two instants into a fresh local directory
 * under the LCM home. The store returned by ArchiveStore.instance for the policy finds the
 * candidate archives. Each archive is copied into that directory under its own file name. The list
 * of local paths is returned in the order the store found them.
 */
package oracle.tfa.lcm.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

public class RestoreFilesManager {
	public RestoreFilesManager() throws LCMException {
		// Uses the shared policy instance, whose lookup can fail with LCMException.
		m_policy = LCMPolicy.instance();
	}

	public RestoreFilesManager(LCMPolicy policy) {
		m_policy = policy;
	}

	/**
	 * Restore archived files found between start and end
	 * 
	 * @param start start time
	 * @param end end time
	 * @return List of local paths of the restored files
	 * @throws LCMException If there are problems in restore
	 */
	public List<Path> restore(LocalDateTime start, LocalDateTime end) throws LCMException {
		ArchiveStore s = ArchiveStore.instance(m_policy);

		// The directory name encodes the start time with pattern yyyyMMdd-HHmmss, so calls with
		// the same start reuse one directory.
		Path restoreDestinationDir = Paths.get(m_policy.lcmHome(), 
				"ArchiveDest" + '_' + start.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
				);
		try {
			Files.createDirectories(restoreDestinationDir);
		} catch (IOException e) {
			Output.printTrace("could not create restore destination " + restoreDestinationDir, 3);
			throw new LCMException("could not create restore destination", e);
		}

		List<Path> restoredFiles = new LinkedList<Path>();

		List<Path> possibleFiles = s.findArchives(start, end);
		for (Path remotePath : possibleFiles) {
			Path destinationPath = Paths.get(restoreDestinationDir.toString(), remotePath.getFileName().toString());
			Output.printTrace("restoring remotePath" + remotePath + " to " + destinationPath, 3);
			// A failure from the store propagates immediately; files already restored stay on disk
			// but no list is returned.
			s.restore(remotePath, destinationPath);
			restoredFiles.add(destinationPath);
		}

		return restoredFiles;
	}

	private LCMPolicy m_policy = null;
}
