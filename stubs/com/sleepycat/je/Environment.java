/*
 * Stand-in for com.sleepycat.je.Environment (Berkeley DB JE, not used here): opens an
 * existing home directory and holds its je.lck file lock, so that a second process
 * opening the same home gets EnvironmentLockedException. Handles opened on the same
 * home inside one process share the lock.
 */
package com.sleepycat.je;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class Environment {

	/** home -> lock held for it and the number of open handles using it */
	private static final Map<File, Object[]> LOCKS = new HashMap<File, Object[]>();

	private final File home;
	private volatile boolean valid;

	public Environment(File envHome, EnvironmentConfig config) {
		if (envHome == null || !envHome.isDirectory()) {
			throw new IllegalArgumentException("Environment home " + envHome + " doesn't exist");
		}
		try {
			home = envHome.getCanonicalFile();
			synchronized (LOCKS) {
				Object[] lock = LOCKS.get(home);
				if (lock == null) {
					FileChannel ch = FileChannel.open(new File(home, "je.lck").toPath(),
							StandardOpenOption.CREATE, StandardOpenOption.WRITE);
					FileLock fl = ch.tryLock();
					if (fl == null) {
						ch.close();
						throw new EnvironmentLockedException("Environment " + home
								+ " is locked by another process (je.lck)");
					}
					lock = new Object[] { ch, 0 };
					LOCKS.put(home, lock);
				}
				lock[1] = (Integer) lock[1] + 1;
			}
		} catch (IOException e) {
			throw new DatabaseException("Cannot open environment " + envHome + ": " + e, e);
		}
		valid = true;
	}

	public File getHome() {
		return home;
	}

	public boolean isValid() {
		return valid;
	}

	public Transaction beginTransaction(Transaction parent, Object txnConfig) {
		if (!valid) {
			throw new IllegalStateException("Environment is closed");
		}
		return new Transaction();
	}

	public void close() {
		if (!valid) {
			return;
		}
		valid = false;
		synchronized (LOCKS) {
			Object[] lock = LOCKS.get(home);
			lock[1] = (Integer) lock[1] - 1;
			if ((Integer) lock[1] == 0) {
				LOCKS.remove(home);
				try {
					((FileChannel) lock[0]).close();
				} catch (IOException e) {
					// the lock goes away with the channel in any case
				}
			}
		}
	}
}
