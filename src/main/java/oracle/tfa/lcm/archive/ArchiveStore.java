/*
 * Keeps zip archives for one host on a remote store, laid out as hostname/year/month/day/zip, with
 * a metadata.json index at each level. The host index maps each source path to years and also
 * keeps a running byte total under a reserved key. The year index maps paths to months, the month
 * index maps them to days, and the day index links each source path and zip name in both
 * directions. archive adds to this tree and first trims the oldest archives when a configured size
 * limit would be passed; findArchives walks it forward to select zips by time, and restore copies
 * one back. Every index is fetched to a local file, loaded, changed, stored and put back.
 */
package oracle.tfa.lcm.archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

public class ArchiveStore
{
	/**
	 * Reserved host-level key whose single value is the total bytes recorded for the store; it is
	 * skipped wherever the host index is read as a list of years.
	 */
	private static final String STORAGE_SIZE_KEY = "_storage_size";

	private static ArchiveStore s_instance = null;

	private LCMPolicy             m_policy = null;
	private ArchiveStoreConnector m_connector = null;
	
	private ArchiveStore(LCMPolicy policy) throws LCMException
	{
		m_policy = policy;
		m_connector = ArchiveStoreConnector.build(m_policy);
	}
	
	/**
	 * Only the first call builds the instance; the policy passed to any later call is not used.
	 */
	public static synchronized ArchiveStore instance(LCMPolicy  policy) throws LCMException
	{
		if (s_instance == null)
		{
			s_instance = new ArchiveStore(policy);
		}
		return s_instance;
	}
	
	/**
	 * Archives a zip file to the Archive Store
	 * the remote path is created as hostname/YYYY/M/D/hostname_yyyymmdd-hhmiss.nnnn.zip
	 * @param startTime time used for the remote location and name of the zip
	 * @param srcFile source path recorded in the metadata
	 * @param archivePath zip file to archive
	 * @throws LCMException
	 */
	public void archive(LocalDateTime startTime, Path srcFile, Path archivePath) throws LCMException
	{
		Output.printTrace("archiving zip file " + archivePath, 3);

		String year = Integer.toString(startTime.getYear());
		String month = Integer.toString(startTime.getMonthValue());
		String date = Integer.toString(startTime.getDayOfMonth());

		ArchiveMetadata meta = new ArchiveMetadata();

		// Remote paths are relative and the connector resolves them against its own store
		// location. At this point the host index is read only to get the current byte total.
		Path remotemetaPath = Paths.get(m_policy.hostname(), "metadata.json");
		Path localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_host_" + m_policy.hostname() + ".json");

		m_connector.get(remotemetaPath, localmetaPath);
		// Errors are ignored, so the first archive for a host, with no index yet, starts from an
		// empty map and a size of 0.
		meta.load(localmetaPath, true);

		long size = 0;
		{
			String[] values = meta.getAll(STORAGE_SIZE_KEY);
			if (values.length > 0)
			{
				try
				{
					size = Long.parseLong(values[0]);
				}
				catch(NumberFormatException nfe)
				{
					// default size to 0, value set earlier
				}
			}
		}
		// The zip size is read before the put below, which is asked to remove the local file.
		size += archivePath.toFile().length();
		// A limit of 0 or less disables the check. Example: limit 1000, recorded 900 and a zip of
		// 200 give 1100, so 100 bytes must be freed. If deletion frees 150, the new total is 950
		// and archiving goes on; if it frees only 50, the total of 1050 is still over and this
		// throws.
		if (m_policy.archiveStoreSize() > 0)
		{
			if (size > m_policy.archiveStoreSize())
			{
				// delete old archives
				Output.printTrace("Deleting old archives. storageSize=" + size, 2);
				size -= deleteOldArchives(size - m_policy.archiveStoreSize());
			}
			if (size > m_policy.archiveStoreSize())
			{
				throw new LCMException("No space left on archive store");
			}
		}

		// The last field is nanoseconds divided by 100000, i.e. tenths of a millisecond in four
		// digits; e.g. 123456789 ns gives 1234. Month and day are zero-padded in the name but not
		// in the directory names built above.
		String strTime = String.format("_%4d%02d%02d-%02d%02d%02d.%04d", startTime.getYear(), 
											startTime.getMonthValue(), startTime.getDayOfMonth(), 
											startTime.getHour(), startTime.getMinute(), startTime.getSecond(), startTime.getNano()/100000);

		String zipfileName = m_policy.hostname() + strTime + ".zip";
		Path remoteZipPath = Paths.get(m_policy.hostname(), year, month, date, zipfileName);

		m_connector.put(archivePath, remoteZipPath, true);

		// The host index is fetched and loaded again because deleteOldArchives may have rewritten
		// it on the store. The recorded size is removed before the new total is added, so the key
		// never holds two values.
		remotemetaPath = Paths.get(m_policy.hostname(), "metadata.json");
		localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_host_" + m_policy.hostname() + ".json");
		m_connector.get(remotemetaPath, localmetaPath);
		meta.load(localmetaPath, true);
		meta.add(srcFile.toString(), year);
		meta.remove(STORAGE_SIZE_KEY);
		meta.add(STORAGE_SIZE_KEY, String.valueOf(size));
		meta.store(localmetaPath);
		m_connector.put(localmetaPath, remotemetaPath, true);

		// Each lower level records the next date part under the source path, so a lookup can
		// descend from year to month to day.
		remotemetaPath = Paths.get(m_policy.hostname(), year, "metadata.json");
		localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_yy_" + year + ".json");
		m_connector.get(remotemetaPath, localmetaPath);
		meta.load(localmetaPath, true);
		meta.add(srcFile.toString(), month);
		meta.store(localmetaPath);
		m_connector.put(localmetaPath, remotemetaPath, true);

		remotemetaPath = Paths.get(m_policy.hostname(), year, month, "metadata.json");
		localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_mm_" + month + ".json");
		m_connector.get(remotemetaPath, localmetaPath);
		meta.load(localmetaPath, true);
		meta.add(srcFile.toString(), date);
		meta.store(localmetaPath);
		m_connector.put(localmetaPath, remotemetaPath, true);

		// The day index holds the link both ways, source path to zip name and zip name to source
		// path; deleteOldArchives uses the second direction to unwind the upper levels.
		remotemetaPath = Paths.get(m_policy.hostname(), year, month, date, "metadata.json");
		localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_dd_" + date + ".json");
		m_connector.get(remotemetaPath, localmetaPath);
		meta.load(localmetaPath, true);
		meta.add(srcFile.toString(), zipfileName);
		meta.add(zipfileName, srcFile.toString());
		meta.store(localmetaPath);
		m_connector.put(localmetaPath, remotemetaPath,  true);
	}
	
	/**
	 * fetch the archive from the Archive Store. the path is in format hostname/YYYY/M/D/hostname_yyyymmdd-hhmiss.nnnn.zip
	 * @param srcPath specifies the source zip file on the store
	 * @param destPath specifies the destination path where the zip has to be copied
	 * @throws LCMException
	 */
	public void restore(Path srcPath, Path destPath) throws LCMException
	{
		// srcPath is a relative store path in the same form that findArchives returns.
		m_connector.get(srcPath, destPath);
	}
	
	
	/**
	 * finds all the archives between start and end date
	 * @param startTime start date and time
	 * @param endTime end date and time
	 * @return list of archive paths after the filter is applied
	 * @throws LCMException 
	 */
	public List<Path>  findArchives(LocalDateTime startTime, LocalDateTime endTime) throws LCMException
	{
		try
		{
			List<Path> srcPaths = new ArrayList<Path>();

			// first find out if we have data till 'start'
			int star_yyyy = startTime.getYear();
			int star_mm = startTime.getMonthValue();
			int star_dd = startTime.getDayOfMonth();
			// Phase one locates the first year, month and day at or after startTime; phase two
			// walks forward from there to endTime. Indexes are loaded strictly here, so an
			// unreadable local copy throws LCMException.
			Path remotemetaPath = Paths.get(m_policy.hostname(), "metadata.json");
			Path localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_host.json");
			m_connector.get(remotemetaPath, localmetaPath);
			ArchiveMetadata meta = new ArchiveMetadata();
			meta.load(localmetaPath, false);
			String[] values = meta.getAllExcludeKeys(new String[] { STORAGE_SIZE_KEY });
			if (values.length == 0)
			{
				// host has no entries
				return srcPaths;
			}
			// Host values are the years recorded for all source paths; the size key's value was
			// already excluded above.
			int[] avialableYYYY = Arrays.stream(values).filter(e->!STORAGE_SIZE_KEY.equals(e)).mapToInt(Integer::valueOf).toArray();
			
			Arrays.sort(avialableYYYY);
			int yyyyIndex = 0;
			// Finds the first listed year equal to or after the start year. A later year means
			// every month and day in it counts from its beginning.
			for (yyyyIndex = 0; yyyyIndex < avialableYYYY.length; yyyyIndex++)
			{
				if (avialableYYYY[yyyyIndex] == star_yyyy)
				{
					break;
				}
				if (avialableYYYY[yyyyIndex] > star_yyyy)
				{
					// we are past the required year. so set the mm,dd to 1st month and day
					star_mm = 1;
					star_dd = 1;
					break;
				}
			}
			// Every listed year is before the start year, so nothing can match.
			if (avialableYYYY.length == yyyyIndex)
			{
				// yyyy check failed
				return srcPaths;
			}
			
			Output.printTrace("After checking year from date = " + avialableYYYY[yyyyIndex] + "/" + star_mm + "/" + star_dd , 3);
				
			int[] avialabeMM = null;

			int mmIndex = 0;
			int ddIndex = 0;
			String strYY = String.valueOf(avialableYYYY[yyyyIndex]);
			remotemetaPath = Paths.get(m_policy.hostname(), strYY, "metadata.json");
			localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_yy_" + strYY + ".json");
			m_connector.get(remotemetaPath, localmetaPath);
			meta.load(localmetaPath, false);

			avialabeMM = Arrays.stream(meta.getAll()).mapToInt(Integer::valueOf).toArray();
			Arrays.sort(avialabeMM);
			for (mmIndex = 0; mmIndex < avialabeMM.length; mmIndex++)
			{
				if (avialabeMM[mmIndex] == star_mm)
				{
					break;
				}
				if (avialabeMM[mmIndex] > star_mm)
				{
					// we are past the required month. so set the dd to 1st
					star_dd = 1;
					break;
				}
			}
			// With no months listed for the year the search ends. Otherwise every month is earlier
			// than the start month, and the last one is used so that the walk still continues into
			// later years.
			if (avialabeMM.length == mmIndex)
			{
				// mm check failed
				if (mmIndex == 0)
				{
					return srcPaths;
				}
				// continue from the last month, earlier entries are filtered by time
				mmIndex--;
			}

			Output.printTrace("After checking month from date = " + avialableYYYY[yyyyIndex] + "/" + avialabeMM[mmIndex] + "/" + star_dd , 3);

			int[] avialableDD = null;
			String strMM = String.valueOf(avialabeMM[mmIndex]);
			remotemetaPath = Paths.get(m_policy.hostname(), String.valueOf(avialableYYYY[yyyyIndex]), strMM, "metadata.json");
			localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_mm_" + strMM + ".json");
			m_connector.get(remotemetaPath, localmetaPath);
			meta.load(localmetaPath, false);

			avialableDD = Arrays.stream(meta.getAll()).mapToInt(Integer::valueOf).toArray();
			Arrays.sort(avialableDD);
			for (ddIndex = 0; ddIndex < avialableDD.length; ddIndex++)
			{
				if (avialableDD[ddIndex] == star_dd)
				{
					break;
				}
				if (avialableDD[ddIndex] > star_dd)
				{
					// we are past the required day. 
					break;
				}
			}
			// If every day is earlier, ddIndex equals the length, so the first month contributes
			// nothing and the walk moves on to the next month with ddIndex reset.
			if (avialableDD.length == ddIndex)
			{
				// dd check failed, continue with the later months
			}

			Output.printTrace("After checking day from date = " + avialableYYYY[yyyyIndex] + "/" + avialabeMM[mmIndex] + "/" + star_dd , 3);

			// Groups 1 to 6 capture year, month, day, hour, minute and second from the name. The
			// fractional part is not captured, so times compare only to the second.
			Pattern zipPattern = Pattern.compile(".*_(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2})(\\d{2})\\.\\d+\\.zip");
			// The year, month and day indexes start where phase one stopped. They are reset to 0
			// only after the first month and the first year have been walked.
			for (; yyyyIndex < avialableYYYY.length; yyyyIndex++)
			{
				if (avialableYYYY[yyyyIndex] > endTime.getYear())
				{
					// we have crossed the yyyy. so stop
					break;
				}
				strYY = String.valueOf(avialableYYYY[yyyyIndex]);
				remotemetaPath = Paths.get(m_policy.hostname(), strYY, "metadata.json");
				localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_yy_" + strYY + ".json");
				m_connector.get(remotemetaPath, localmetaPath);
				meta.load(localmetaPath, false);

				avialabeMM = Arrays.stream(meta.getAll()).mapToInt(Integer::valueOf).toArray();
				Arrays.sort(avialabeMM);
				// Months are capped at the end month only in the end year. E.g. with end month 3,
				// months 4 and later stop the loop in that year, while in earlier years all months
				// pass.
				final int maxmm = (avialableYYYY[yyyyIndex] != endTime.getYear())?(12):endTime.getMonthValue();
				for (; mmIndex < avialabeMM.length; mmIndex++)
				{
					if (avialabeMM[mmIndex] > maxmm)
					{
						// we have crossed the mm. so stop
						break;
					}

					strMM = String.valueOf(avialabeMM[mmIndex]);
					remotemetaPath = Paths.get(m_policy.hostname(), strYY, strMM, "metadata.json");
					localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_mm_" + strMM + ".json");
					m_connector.get(remotemetaPath, localmetaPath);
					meta.load(localmetaPath, false);

					avialableDD = Arrays.stream(meta.getAll()).mapToInt(Integer::valueOf).toArray();
					Arrays.sort(avialableDD);
					// Days are capped only in the end year and month; elsewhere 31 lets every day
					// through.
					final int maxdd = (avialableYYYY[yyyyIndex] != endTime.getYear() || avialabeMM[mmIndex] != endTime.getMonthValue())?(31):(endTime.getDayOfMonth());
					for (; ddIndex < avialableDD.length; ddIndex++)
					{
						if (avialableDD[ddIndex] > maxdd)
						{
							// we have crossed the dd. so stop
							break;
						}
						String strDD = String.valueOf(avialableDD[ddIndex]);
						remotemetaPath = Paths.get(m_policy.hostname(), strYY, strMM, strDD, "metadata.json");
						localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_dd_" + strDD + ".json");
						m_connector.get(remotemetaPath, localmetaPath);
						meta.load(localmetaPath, false);

						// Day index values include source paths as well as zip names. The pattern
						// keeps only names carrying an archive timestamp, and both time bounds are
						// inclusive.
						for (String file : meta.getAll())
						{
							Matcher m = zipPattern.matcher(file);
							if (m.matches())
							{
								LocalDateTime currTime = LocalDateTime.of(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)), 
																		Integer.valueOf(m.group(3)), Integer.valueOf(m.group(4)), 
																		Integer.valueOf(m.group(5)), Integer.valueOf(m.group(6)));
								if ((currTime.compareTo(startTime) >= 0) && (currTime.compareTo(endTime) <= 0))
								{
									Path zipPath = Paths.get(m_policy.hostname(), strYY, strMM, strDD, file);
									srcPaths.add(zipPath);
								}
							}
						}
					}
					ddIndex = 0; // reset the indexes for next iteration
				}
				mmIndex = 0;
			}
			
			return srcPaths;
		}
		catch (LCMException e)
		{
			Output.printTrace("LCMException occured. msg" + e.getMessage(), 1);
			throw e;
		}
	}
	
	/**
	 * Deletes the oldest zips first until at least currStorage bytes are freed or no archives
	 * remain, and returns the bytes actually removed. Years, months and days are walked in
	 * ascending order, and every loop stops once the target is reached. Each index level is
	 * written back only if it changed, innermost first.
	 */
	private long deleteOldArchives(long currStorage) throws LCMException
	{
		long deletedSize = 0;

		try
		{
			Path remotemetaPath = Paths.get(m_policy.hostname(), "metadata.json");
			Path localmetaPath = Paths.get(m_policy.lcmHome(), "metadata_host.json");
			m_connector.get(remotemetaPath, localmetaPath);
			ArchiveMetadata meta = new ArchiveMetadata();
			meta.load(localmetaPath, false);

			int[] avialableYYYY = Arrays.stream(meta.getAllExcludeKeys(new String[] { STORAGE_SIZE_KEY })).filter(e->!STORAGE_SIZE_KEY.equals(e)).mapToInt(Integer::valueOf).toArray();
			Arrays.sort(avialableYYYY);

			// Group 1 is the yyyymmdd-hhmmss.fraction part. Comparing it as a string orders names
			// by time, because the date and time fields are fixed-width.
			Pattern zipPattern = Pattern.compile(".*_(\\d{8}\\-\\d{6}\\.\\d+)\\.zip");

			for (int yyyyIndex = 0; (yyyyIndex < avialableYYYY.length) && (currStorage > deletedSize); yyyyIndex++)
			{
				String strYY = String.valueOf(avialableYYYY[yyyyIndex]);
				Path remoteYYPath = Paths.get(m_policy.hostname(), strYY, "metadata.json");
				Path localYYPath = Paths.get(m_policy.lcmHome(), "metadata_yy_" + strYY + ".json");
				m_connector.get(remoteYYPath, localYYPath);
				ArchiveMetadata metaYY = new ArchiveMetadata();
				metaYY.load(localYYPath, false);

				int[] avialabeMM = Arrays.stream(metaYY.getAll()).mapToInt(Integer::valueOf).toArray();
				Arrays.sort(avialabeMM);
				for (int mmIndex = 0; (mmIndex < avialabeMM.length) && (currStorage > deletedSize); mmIndex++)
				{
					String strMM = String.valueOf(avialabeMM[mmIndex]);
					Path remoteMMPath = Paths.get(m_policy.hostname(), strYY, strMM, "metadata.json");
					Path localMMPath = Paths.get(m_policy.lcmHome(), "metadata_mm_" + strMM + ".json");
					m_connector.get(remoteMMPath, localMMPath);
					ArchiveMetadata metaMM = new ArchiveMetadata();
					metaMM.load(localMMPath, false);

					int[] avialableDD = Arrays.stream(metaMM.getAll()).mapToInt(Integer::valueOf).toArray();
					Arrays.sort(avialableDD);
					for (int ddIndex = 0; (ddIndex < avialableDD.length) && (currStorage > deletedSize); ddIndex++)
					{
						String strDD = String.valueOf(avialableDD[ddIndex]);
						Path remoteDDPath = Paths.get(m_policy.hostname(), strYY, strMM, strDD, "metadata.json");
						Path localDDPath = Paths.get(m_policy.lcmHome(), "metadata_dd_" + strDD + ".json");
						m_connector.get(remoteDDPath, localDDPath);
						ArchiveMetadata metaDD = new ArchiveMetadata();
						metaDD.load(localDDPath, false);

						String[] allArchives = metaDD.getAll();
						String[] filteredArchives = Arrays.stream(allArchives).filter(x->zipPattern.matcher(x).matches()).sorted(
								(x,y)->{
									Matcher mx = zipPattern.matcher(x);
									Matcher my = zipPattern.matcher(y);
									if(!(mx.matches() && my.matches()))
									{
										return x.compareTo(y);
									}
									return mx.group(1).compareTo(my.group(1));
								}
						).toArray(String[]::new);

						for (String filteredArchive : filteredArchives)
						{
							Matcher m = zipPattern.matcher(filteredArchive);
							if (!m.matches())
							{
								Output.printTrace("archive " + filteredArchive + " can not be mapped to a directory", 1);
								continue;
							}

							Path filePath = Paths.get(m_policy.hostname(), strYY, strMM, strDD, filteredArchive);

							// The length is read before the delete, since the file can no longer
							// be measured afterwards.
							deletedSize += m_connector.length(filePath);
							m_connector.delete(filePath);

							// delete file from meta data
							String[] linkedFiles = metaDD.getAll(filteredArchive);
							if (linkedFiles.length > 0)
							{
								metaDD.remove(linkedFiles[0], filteredArchive);
								metaDD.remove(filteredArchive, linkedFiles[0]);
								String[] ddEntry = metaDD.getAll(linkedFiles[0]);
								if (ddEntry.length == 0)
								{
									metaMM.remove(linkedFiles[0], String.valueOf(avialableDD[ddIndex]));
									String[] mmEntry = metaMM.getAll(linkedFiles[0]);
									if (mmEntry.length == 0)
									{
										metaYY.remove(linkedFiles[0], String.valueOf(avialabeMM[mmIndex]));
										String[] yyEntry = metaYY.getAll(linkedFiles[0]);
										if (yyEntry.length == 0)
										{
											meta.remove(linkedFiles[0], String.valueOf(avialableYYYY[yyyyIndex]));
										}
									}
								}
							}
							// Stops within the day as soon as enough bytes are freed; the loop
							// conditions above end the outer walks.
							if (deletedSize >= currStorage)
							{
								break;
							}
						}
						// Each day index is written and uploaded before the walk moves on, because
						// the next day reuses the same local variables.
						if (metaDD.storeNeeded())
						{
							metaDD.store(localDDPath);
							m_connector.put(localDDPath, remoteDDPath, true);
						}
					}
					if (metaMM.storeNeeded())
					{
						metaMM.store(localMMPath);
						m_connector.put(localMMPath, remoteMMPath, true);
					}
				}
				if (metaYY.storeNeeded())
				{
					metaYY.store(localYYPath);
					m_connector.put(localYYPath, remoteYYPath, true);
				}
			}
			if (meta.storeNeeded())
			{
				meta.store(localmetaPath);
				m_connector.put(localmetaPath, remotemetaPath, true);
			}
		}
		catch (LCMException e)
		{
			Output.printTrace("LCMException occured. msg" + e.getMessage(), 1);
			throw e;
		}
		return deletedSize;
	}
}
