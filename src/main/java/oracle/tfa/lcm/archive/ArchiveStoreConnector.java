/*
 * Abstract transport between local files and a remote archive store addressed by relative paths.
 * build picks the NFS or object-store implementation from the policy's archive store type and
 * throws LCMException for any other value.
 */
package oracle.tfa.lcm.archive;

import java.nio.file.Path;

import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

public abstract class ArchiveStoreConnector
{
	public abstract void put(Path localFile, Path remoteFile, boolean delete) throws LCMException;
	
	public abstract boolean get(Path remoteFile, Path localFile) throws LCMException;
	
	public abstract boolean delete(Path remoteFile) throws LCMException;

	public abstract long length(Path remoteFile) throws LCMException;
	
	/**
	 * Subclasses read their store settings from this policy.
	 */
	protected LCMPolicy           m_policy = null;
	
	public static ArchiveStoreConnector build(LCMPolicy policy) throws LCMException
	{
		if ("nfs".equals(policy.archiveStoreType()))
		{
			return new NfsArchiveStoreConnector(policy); 
		}
		else if("obstore".equals(policy.archiveStoreType()))
		{
			return new ObsArchiveStoreConnector(policy);
		}
		else
		{
			throw new LCMException("Unknown Archive Store Type");
		}
	}
	public ArchiveStoreConnector(LCMPolicy policy)
	{
		m_policy = policy;
	}
}
