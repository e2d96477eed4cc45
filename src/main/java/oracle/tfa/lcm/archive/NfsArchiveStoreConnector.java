/*
 * Implements the archive store on a mounted file system. Each relative remote path is resolved
 * under the policy's archive location, files are moved, copied, deleted or measured with java.nio
 * calls, and IOExceptions are wrapped in LCMException.
 */
package oracle.tfa.lcm.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

public class NfsArchiveStoreConnector extends ArchiveStoreConnector
{
	public NfsArchiveStoreConnector(LCMPolicy policy)
	{
		super(policy);
	}

	@Override
	public void put(Path localFile, Path remoteFile, boolean delete) throws LCMException
	{
		Path nfsPath = Paths.get(m_policy.archiveLocation(), remoteFile.toString());
		try
		{
			// Missing parent directories such as hostname/year/month/day are created on first use.
			// When delete is set the local file is moved, so the caller's copy is gone afterwards;
			// an existing remote file is replaced either way.
			Files.createDirectories(nfsPath.getParent());
			if (delete)
			{
				Files.move(localFile, nfsPath, StandardCopyOption.REPLACE_EXISTING);
			}
			else
			{
				Files.copy(localFile, nfsPath, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException e)
		{
			throw new LCMException("exception while storing " + localFile + " to " + nfsPath, e);
		}
	}

	@Override
	public boolean get(Path remoteFile, Path localFile) throws LCMException
	{
		// first check if the file exists or not
		Path nfsPath = Paths.get(m_policy.archiveLocation(), remoteFile.toString());
		try
		{
			// A missing remote file returns false and leaves any existing local file untouched.
			if (Files.notExists(nfsPath))
			{
				return false;
			}
			
			Files.copy(nfsPath, localFile, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new LCMException("exception while fetching " + nfsPath + " to " + localFile, e);
		}
		return true;
	}

	@Override
	public boolean delete(Path remoteFile) throws LCMException
	{
		Path nfsPath = Paths.get(m_policy.archiveLocation(), remoteFile.toString());
		if (Files.notExists(nfsPath))
		{
			return false;
		}
		try
		{
			Files.delete(nfsPath);
		}
		catch (IOException e)
		{
			throw new LCMException("Exception while deleting " + nfsPath, e);
		}

		return true;
	}

	@Override
	public long length(Path remoteFile) throws LCMException
	{
		// File.length returns 0 for a missing file, so a missing file gives 0 here rather than an
		// exception.
		return Paths.get(m_policy.archiveLocation(), remoteFile.toString()).toFile().length();
	}
}
