package oracle.tfa.lcm.archive;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.util.Output;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Thread that zips files older than the retention period and hands the zip to the archive store
 */
public class ArchiveFilesManager extends Thread implements AutoCloseable
{
  public ArchiveFilesManager(String dir, List<String> logInfo) throws LCMException
  {
    m_policy = LCMPolicy.instance();

    HsJvmHeapDumper.installDumper(this);

    try
    {
      m_logInfo = logInfo;

      m_dir = Paths.get(dir);
      Period p = m_policy.localRetentionPeriod(logInfo);

      m_startTime = LocalDateTime.now();
      m_cutOffDt = m_startTime.minus(p);
      // Cut-off in epoch seconds in the system zone, compared against file mtimes in
      // isElgibleToArchive.
      m_cutOffEpochSecond = m_cutOffDt.atZone(ZoneId.systemDefault()).toEpochSecond();

      // Produces a suffix like _YYYYMMDD-HHMMSS.ffff. The fraction is nanos/100000, so it is
      // 0..9999; 123456789 ns gives 1234.
      m_dtExtn = String.format("_%4d%02d%02d-%02d%02d%02d.%04d",
          m_cutOffDt.getYear(),
          m_cutOffDt.getMonthValue(),
          m_cutOffDt.getDayOfMonth(),
          m_cutOffDt.getHour(),
          m_cutOffDt.getMinute(),
          m_cutOffDt.getSecond(),
          m_cutOffDt.getNano()/100000
          );

      m_archivePathsOPipe = new PipedOutputStream();
      m_archivePathsIPipe = new PipedInputStream(m_archivePathsOPipe);

      // archive aren't needed to be pipped,
      // but these two classes are used get marshalling/unmarshalling for free.

      m_archiveOut = new ObjectOutputStream(m_archivePathsOPipe);
      // The ObjectInputStream constructor blocks until it reads the stream header. It must come
      // after the ObjectOutputStream, whose constructor has already written that header into the
      // pipe buffer; in the other order this thread would wait forever.
      m_archiveIn = new ObjectInputStream(m_archivePathsIPipe);


      Files.createDirectories(Paths.get(m_policy.lcmHome()));

      m_tmpZipFilePath = Paths.get(m_policy.lcmHome(), m_policy.hostname()+m_dtExtn+".zip");
      m_zipFileOut = new FileOutputStream(m_tmpZipFilePath.toFile());
      m_zipOut = new ZipOutputStream(m_zipFileOut);

      m_archivedFilesLst = Paths.get(m_policy.lcmHome(), m_policy.hostname()+"_archivedFiles"+m_dtExtn+".txt");
      m_archivedFilesLstWriter = new PrintWriter(m_archivedFilesLst.toFile());

      // Both branches append to the same stats file. The header is written only when the file is
      // new.
      if (Paths.get(m_policy.lcmHome(), m_policy.hostname()+"_archiveStats.csv").toFile().exists())
      {
        m_archiveStatsWriter = new PrintWriter(new FileWriter(Paths.get(m_policy.lcmHome(), m_policy.hostname()+"_archiveStats.csv").toFile(), true));
      }
      else
      {
        m_archiveStatsWriter = new PrintWriter(new FileWriter(Paths.get(m_policy.lcmHome(), m_policy.hostname()+"_archiveStats.csv").toFile(), true));
        printArchiveStatsHeader();
      }
    }
    catch (IOException e)
    {
      throw new LCMException ("coundn't create archive pipes", e);
    }

    Output.printTrace("Starting ArchiveiFilesManager thread", 3);
    // The worker starts even when archiving is disabled. It then receives nothing, because
    // isElgibleToArchive returns false for every path.
    start();

    if (!archiveEnabled())
    {
      Output.printTrace("Archive location is not yet set. Files will not be archived untill it is set", 1);
    }
  }

  /**
   * close all the streams used for piping and zipping
   * if they are open.
   */
  @Override
  public void close() {
    // resources are closed in reverse order by try-with-resources
    try (OutputStream pipeOut = m_archivePathsOPipe;
        ObjectOutputStream archiveOut = m_archiveOut;
        InputStream pipeIn = m_archivePathsIPipe;
        ObjectInputStream archiveIn = m_archiveIn;
        FileOutputStream zipFileOut = m_zipFileOut;
        ZipOutputStream zipOut = m_zipOut;
        PrintWriter statsWriter = m_archiveStatsWriter;
        )
    {
    }
    catch (IOException e)
    {
      // okay to ignore this.
      Output.printTrace("Exception("+e.getMessage()+") while closing streams", 1);
    }
  }

  /**
   * Closes output pipe. to signal archive worker threads to shutdown.
   */
  public void closeOutputPipe()
  {
    // just close the streams that are used to circulate the files to be archived
    try (OutputStream pipeOut = m_archivePathsOPipe;
        OutputStream archiveOut = m_archiveOut;
        )
    {
    }
    catch (IOException e)
    {
      // okay to ignore this.
      Output.printTrace("Exception("+e.getMessage()+") while closing output pipe", 1);
    }
  }

  /**
   * Check to see if file is older than retentionPeriod days
   * @param path file path
   * @return boolean true is yes, else false
   */
  public boolean isElgibleToArchive(Path path)
  {
    if (!archiveEnabled())
    {
      return false;
    }

    // get epoch in seconds
    long lastModifiedSecs = path.toFile().lastModified()/1000;

    // lastModified is in milliseconds and is truncated to seconds, so a file modified within the
    // cut-off second itself is still eligible.
    if (lastModifiedSecs > m_cutOffEpochSecond)
    {
      return false;
    }

    return true;
  }

  /**
   * add an ArchiveFile object to queue for archiving
   * @param af ArchiveFile object
   * @exception LCMException
   * @return true if add is successful
   */
  public boolean addFileForArchive(ArchiveFile af) throws LCMException
  {
    try
    {
      Output.printTrace("adding filePath, "+ af.fileLoc() +", to archive", 3);

      m_archiveOut.writeObject(af);
      // reset() clears the stream's table of objects already written. Without it, every queued
      // ArchiveFile stays referenced for the life of the stream, and an object written again is
      // sent as a back-reference instead of with its current field values.
      m_archiveOut.reset();

      return true;
    }
    catch (IOException ex)
    {
      Output.printTrace("IOException("+ex.getMessage()+") occured while adding "+ af.archiveFileLoc()+ " for archiving", 1);
      throw new LCMException("Exception while adding "+ af.archiveFileLoc() + " for archiving", ex);
    }
  }

  /**
   * Zip file archive paths and upload to the ArchiveStore
   *
   * archive file paths are written to pipe inorder to avoid memory issue with
   * huge number of files.
   **/
  public void archive()
  {
    // m_numberOfFiles is written by the worker thread and is volatile so this thread sees it. With
    // nothing zipped, the empty zip and list are discarded instead of uploaded.
    if (m_numberOfFiles == 0)
    {
      abort();
      return;
    }

    // close zipper. No files will be added beyond this time.
    try (FileOutputStream zipFileOut = m_zipFileOut;
        ZipOutputStream zipOut = m_zipOut;
        PrintWriter pw = m_archivedFilesLstWriter
        )
    {
    }
    catch (IOException e)
    {
      Output.printTrace("Exception("+e.getMessage()+") while closing streams", 1);
    }

    try
    {
      // Originals are deleted only after this returns without LCMException. A failed upload leaves
      // every source file in place.
      ArchiveStore.instance(m_policy).archive(m_cutOffDt, m_dir, m_tmpZipFilePath);

      // delete files that were archived.
      Output.printTrace("deleting files in "+ m_archivedFilesLst, 3);

      // The list holds only files whose content was fully copied into the zip, so only those are
      // deleted. A failed delete is logged and the loop goes on with the next line.
      try (BufferedReader br = Files.newBufferedReader(m_archivedFilesLst))
      {
        String line = null;

        while ((line = br.readLine()) != null)
        {
          try
          {
            Files.delete(Paths.get(line));
          }
          catch(IOException e)
          {
            Output.printTrace("IOException("+ e.getMessage() + ") occured while deleting archive file "+line, 1);
          }
        }

        // A stats row is written only when the archived-files list was read to the end.
        printArchiveStats();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        Output.printTrace("IOException("+ e.getMessage() + ") occured while reading " + m_archivedFilesLst, 1);
      }
    }
    catch (LCMException e)
    {
      Output.printTrace("IOException("+ e.getMessage() + ") occured while archiving " + m_tmpZipFilePath, 1);
      e.printStackTrace();
    }
  }

  /**
   * Discards the zip and the archived-files list without touching the source files. Each delete is
   * attempted even if the other fails.
   */
  public void abort()
  {
    // close zipper. No files will be added beyond this time.
    try (FileOutputStream zipFileOut = m_zipFileOut;
        ZipOutputStream zipOut = m_zipOut;
        PrintWriter pw = m_archivedFilesLstWriter
        )
    {
    }
    catch (IOException e)
    {
      Output.printTrace("Exception("+e.getMessage()+") while closing streams", 1);
    }

    try
    {
      Files.delete(m_archivedFilesLst);
    }
    catch (IOException e)
    {
      Output.printTrace("IOException(" + e.getMessage() + ") occured while deleting " + m_archivedFilesLst, 1);
      e.printStackTrace();
    }
    try
    {
      Files.delete(m_tmpZipFilePath);
    }
    catch (IOException e)
    {
      Output.printTrace("IOException(" + e.getMessage() + ") occured while deleting " + m_tmpZipFilePath, 1);
      e.printStackTrace();
    }
  }

  /**
   * Pick file paths from the pipe and archive
   *
   * archive file paths are read from pipe inorder to avoid memory issue with
   * huge number of files.
   **/
  @Override
  public void run()
  {
    setName("ArchiveFilesManagerThread-"+getId());

    ArchiveFile archiveFile = null;

    // Buffer for reading the archive file write it to zip.
    byte[] buf = new byte[4096];
    int len;

    try
    {
      Object obj;

      // Blocks until a file is queued or the output pipe is closed.
      obj = m_archiveIn.readObject();

      while (obj != null)
      {
        if (!(obj instanceof ArchiveFile))
        {
          Output.printTrace("don't know about object " + obj , 1);
        }

        archiveFile = (ArchiveFile) obj;

        Output.printTrace("archiving path "+ archiveFile.fileLoc(), 3);

        Path toArchivePath = Paths.get(archiveFile.fileLoc());
        File toArchiveFile = toArchivePath.toFile();
        ZipEntry zipEntry = new ZipEntry(archiveFile.archiveFileLoc());

        // build zip entry
        try
        {
          // A file whose mtime cannot be read is still zipped, just without that timestamp on its
          // entry.
          zipEntry.setLastModifiedTime(Files.getLastModifiedTime(toArchivePath));
        }
        catch(Exception e){ e.printStackTrace();}

        try (FileInputStream in = new FileInputStream(toArchiveFile))
        {
          // archive file now
          m_zipOut.putNextEntry(zipEntry);

          while ((len = in.read(buf)) >= 0)
          {
            m_zipOut.write(buf, 0, len);
          }

          // archive successfully. Write it to archived file for future processing (removing archive files)
          m_archivedFilesLstWriter.println(archiveFile.fileLoc());
          // The path is recorded and flushed only after its whole content is written. A file that
          // fails mid-copy is never listed, so it is never deleted.
          m_archivedFilesLstWriter.flush();

          // xfer success. count for stats
          m_numberOfFiles++;
          // Counts the file's length at this moment, not the bytes actually copied.
          m_numberOfBytes += toArchiveFile.length();
        }
        catch (IOException e)
        {
          Output.printTrace("IOException("+e.getMessage()+") occured while zipping "+ archiveFile.archiveFileLoc(), 1);
          e.printStackTrace();
        }

        obj = m_archiveIn.readObject();
      }
    }
    catch (EOFException e)
    {
      // Closing the output pipe makes readObject throw EOFException once the buffered objects are
      // consumed. This is the normal end of the loop.
      Output.printTrace("Done processing all files to be archived", 3);
    }
    catch (IOException e)
    {
      Output.printTrace("IOException("+ e.getMessage() + ") occured while reading archive data", 1);
      e.printStackTrace();
    }
    catch (ClassNotFoundException e)
    {
      Output.printTrace("cnfEx("+ e.getMessage() + ") occured while reading archive data", 1);
      e.printStackTrace();
    } catch (Exception ex)
    {
      Output.printTrace(ex.getClass().getSimpleName()+ "("+ ex.getMessage() + ") occured in archive thread", 1);
      ex.printStackTrace();
    }
  }

  /**
   * checks to see if archive is enabled.
   */
  private boolean archiveEnabled()
  {
    // Archiving is on exactly when a store type is configured.
    return (m_policy.archiveStoreType() == null) ? false : true;
  }

  /**
   * print column headings in archive states file.
   */
  private void printArchiveStatsHeader()
  {
    m_archiveStatsWriter.println("Product,Sub Component,Directory,Start Time,End Time,Cut Off Time,Number Of Files,Size of Files");
  }

  /**
   * print archive statistics in archive states file.
   */
  private void printArchiveStats()
  {
    m_archiveStatsWriter.print(m_logInfo.get(0));
    m_archiveStatsWriter.print(',');
    // The sub-component column is left empty when logInfo has a single element. logInfo must not
    // be empty.
    if ( m_logInfo.size() > 1) m_archiveStatsWriter.print(m_logInfo.get(1));
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_dir);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_startTime);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(LocalDateTime.now());
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_cutOffDt);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_numberOfFiles);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_numberOfBytes);
    m_archiveStatsWriter.println();
  }

  /* private fields */
  private PipedInputStream m_archivePathsIPipe = null;
  private PipedOutputStream m_archivePathsOPipe = null;

  private ObjectInputStream m_archiveIn = null;
  private ObjectOutputStream m_archiveOut = null;

  private Path m_tmpZipFilePath;

  private ZipOutputStream m_zipOut;
  private FileOutputStream m_zipFileOut;

  private Path m_archivedFilesLst = null;
  private PrintWriter m_archivedFilesLstWriter = null;

  private LCMPolicy m_policy = null;

  // stats
  private List<String> m_logInfo = null;
  private Path m_dir = null;
  private LocalDateTime m_cutOffDt;
  private LocalDateTime m_startTime;
  private long m_cutOffEpochSecond;

  private String m_dtExtn = null;
  /**
   * Updated only by the worker thread and read from archive().
   */
  private volatile long m_numberOfFiles = 0;
  private volatile long m_numberOfBytes = 0;

  private PrintWriter m_archiveStatsWriter = null;
}
