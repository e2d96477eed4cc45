package oracle.rat.tfa.index;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.FSDirectory;

/**
 * Background thread that, when indexRecoveryMode is "restore", copies the last
 * commit of each index to outputDir/backup/&lt;index&gt; once a day. The
 * &lt;index&gt;Redo.log written by TFAIndexerThread then restarts, so that
 * TFAIndexManager.restoreIndex() and TFAIndexer can rebuild an index from the
 * copy plus the records indexed after it.
 */
public class TFAIndexBackupThread extends Thread {

	private static final long BACKUP_INTERVAL_MS = 24L * 3600000L;
	// time the indexer gets to commit the records it logged before the redo log was rotated
	private static final long COMMIT_WAIT_MS = 60000L;
	private static final String[] INDEXES = { "index", "index_metadata", "complianceindex" };

	private boolean stopThread = false;

	public TFAIndexBackupThread() {
		super();
		HsJvmHeapDumper.installDumper(this);
	}

	// wakeup and let caller stop this thread
	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	public void run() {
		Thread.currentThread().setName("TFAIndexBackupThread");
		TFACLogger.indexlogger.info("Starting TFAIndexBackupThread...");
		try {
			while (!stopThread) {
				// Waits first, so the first backup comes a full interval after start. stopThread's
				// notifyAll ends the wait early.
				synchronized (this) { wait(BACKUP_INTERVAL_MS); }
				// The mode is read each cycle, so a change applies without a restart.
				if (stopThread || !"restore".equalsIgnoreCase(Global.indexRecoveryMode)) {
					continue;
				}
				for (String index : INDEXES) {
					if (!stopThread) {
						backup(index);
					}
				}
			}
		} catch (InterruptedException e) {
			TFACLogger.indexlogger.info("TFAIndexBackupThread thread interrupted");
		}
		TFACLogger.indexlogger.info("TFAIndexBackupThread run is over");
		TFACLogger.alertlogger.info("Thread Completed");
	}

	private void backup(String index) throws InterruptedException {
		Path source = Paths.get(Properties.outputDir, index);
		if (!Files.isDirectory(source)) {
			return;
		}
		Path backupDir = Paths.get(Properties.outputDir, "backup");
		Path target = backupDir.resolve(index);
		Path tmp = backupDir.resolve(index + ".tmp");
		Path redo = backupDir.resolve(index + "Redo.log");
		Path prevRedo = backupDir.resolve(index + "Redo.log.prev");
		try {
			Files.createDirectories(backupDir);
			// renamed, not deleted: what the indexer still writes to its open log lands in the .prev file
			if (Files.exists(redo)) {
				// a .prev log kept by a failed backup is not replaced: the current log is added to it
				Path rotated = Files.exists(prevRedo) ? backupDir.resolve(index + "Redo.log.cur") : prevRedo;
				// The indexer keeps writing to its open log, which now lives under the rotated
				// name.
				Files.move(redo, rotated, StandardCopyOption.REPLACE_EXISTING);
				synchronized (this) { wait(COMMIT_WAIT_MS); }
				if (rotated != prevRedo) {
					// The current log is appended to the kept .prev log, then the extra file is
					// removed.
					Files.write(prevRedo, Files.readAllBytes(rotated), StandardOpenOption.APPEND);
					Files.delete(rotated);
				}
				if (stopThread) {
					return;
				}
			}
			// Clears a temp copy left by a failed run.
			FileUtils.deleteDirectory(tmp.toFile());
			Files.createDirectories(tmp);
			try (FSDirectory dir = FSDirectory.open(source)) {
				// Copies only the files of the latest commit, including its segments file.
				for (String file : SegmentInfos.readLatestCommit(dir).files(true)) {
					Files.copy(source.resolve(file), tmp.resolve(file));
				}
			}
			FileUtils.deleteDirectory(target.toFile());
			Files.move(tmp, target);
			// The .prev log is deleted only after the new copy is in place.
			Files.deleteIfExists(prevRedo);
			TFACLogger.indexlogger.info("TFAIndexBackupThread: backed up " + source + " to " + target);
		} catch (InterruptedException e) {
			// Rethrown so run ends on interruption.
			throw e;
		} catch (Exception e) {
			// the records since the previous backup stay in the .prev redo log
			TFACLogger.indexlogger.error("TFAIndexBackupThread: failed to back up " + source + " : " + e.getMessage());
			FileUtils.deleteQuietly(tmp.toFile());
		}
	}
}
