/*
 * Sends colon-separated text requests over SSL sockets to other hosts in the TFAHost list and, for
 * zip transfers, copies a remote file into the repository. performActionsInRemoteNodes validates
 * the node list, prefixes each request with the local host name, writes one line per remote host
 * and reads reply lines until a status marker, echoing the rest. sendRequest writes a line without
 * reading any reply. doZipTransfer checks that the target path stays under the repository
 * directory, asks the remote host for the zip, and copies the raw bytes with readRawLine and
 * readRemoteFile. It then asks the remote host, over the same socket, to delete its copy.
 */
package oracle.rat.tfa.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;

public class RemoteUtil
{

  /**
   * Wraps the node in a one-element list, so the duplicate and "all" checks and the membership
   * check against the cluster host list still apply.
   */
  public static String performActionsInNode(String inputOptions, PrintWriter pwriter, String cmdToRun,
      String SUCCESS, String OUTPUT, boolean echoOutput, String node)
  {
    return performActionsInRemoteNodes(inputOptions, pwriter, cmdToRun, SUCCESS, OUTPUT, echoOutput, Arrays.asList(node));
  }


  public static String performActionsInRemoteNodes(String inputOptions, PrintWriter pwriter, String cmdToRun,
      String SUCCESS, String OUTPUT, boolean echoOutput)
  {
    // Targets every host currently known to TFAHost; the local host is skipped in the send loop.
    return performActionsInRemoteNodes(inputOptions, pwriter, cmdToRun, SUCCESS, OUTPUT, echoOutput, TFAHost.getHostsInTFA());
  }

  /**
   * Returns "FAILED" for a rejected node list or an unknown host. Otherwise it returns the last
   * status line read from any remote host, or "SUCCESS" if none was read. A later host overwrites
   * an earlier host's status, and connection or stream errors are only logged.
   */
  public static String performActionsInRemoteNodes(String inputOptions, PrintWriter pwriter, String cmdToRun,
                                                   String SUCCESS, String OUTPUT, boolean echoOutput, List<String> nodes)
  {
    String line;
    String remoteRequest;
    String localNode = null;
    String currentHost = null;

    localNode = Properties.getHostName();

    String status = "SUCCESS";
    List<String> currentHosts = TFAHost.getHostsInTFA();
    // A repeated name shrinks the set, so a set smaller than the list means a duplicate; e.g. [a,
    // a] gives a set of size 1 and is rejected.
    Set<String> ns = new HashSet<String>(nodes);
    // reject duplicate nodes and "all" mixed with other nodes
    if (nodes == null || (nodes != null && ns.size() < nodes.size()) || ((ns.contains("all") && nodes.size() > 1)) ||
       (ns.contains("all") && !nodes.get(0).equalsIgnoreCase("all"))
       )
    {
        return "FAILED";
    }

    try
    {
      // Each named node must appear in the current host list by exact, case-sensitive match; the
      // first unknown one aborts the whole call before any request is sent.
      if (!ns.contains("all"))
      {
        for (String node : nodes)
        {
          if (!currentHosts.contains(node)) throw new UnknownHostException("Don't know about host : " + node);
        }
      }
      else
      {
        // "all" expands to the full current host list.
        nodes = currentHosts;
      }

      if (inputOptions != null)
      {
        // The wire format is host:command:options; e.g. local host n1, command " status " and
        // options -v give n1:status:-v, since the command is trimmed but the options are not.
        remoteRequest = localNode + ":" + cmdToRun.trim() + ":" + inputOptions;
      }
      else
      {
        remoteRequest = localNode + ":" + cmdToRun.trim();
      }

      for (Iterator<String> it = nodes.iterator(); it.hasNext();)
      {
        currentHost = it.next();
        // The local node is matched case-insensitively and is never contacted over a socket.
        if (!currentHost.equalsIgnoreCase(localNode))
        {
          TFACLogger.logger.debug("Making Socket connection to : " + currentHost);

          try
          {
            SSLSocket echoSocket = SocketManager.getSecureSocketConnection(currentHost.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);

            try (echoSocket) {

              // A null socket from SocketManager is treated as a refused connection: it is
              // reported to the caller's writer and the host is skipped. A null try-with-resources
              // resource is simply not closed.
              if (echoSocket == null)
              {
                pwriter.println("Connection refused! " + currentHost);
                TFACLogger.logger.info("Connection refused! when trying to connect to " + currentHost);
                continue;
              }

              try (PrintWriter writer = new PrintWriter(echoSocket.getOutputStream(), true);
                  BufferedReader reader = new BufferedReader(
                      new InputStreamReader(
                          echoSocket.getInputStream()))) {

                writer.println(remoteRequest);
                while ((line = reader.readLine()) != null)
                {
                  // A line equal to DONE, or starting with the trimmed SUCCESS or OUTPUT prefix,
                  // ends the read and becomes the status. Every other line is echoed only when
                  // echoOutput is set.
                  if (line.equals("DONE") || line.startsWith(SUCCESS.trim())
                      || line.startsWith(OUTPUT.trim()))
                  {
                    TFACLogger.logger.debug("RemoteUtil: Status from " + currentHost + " : " + line);
                    status = line;
                    break;
                  } else
                  {
                    if (echoOutput)
                    {
                      pwriter.println(line);
                    }
                  }
                }

              } catch (IOException ioe)
              {
                TFACLogger.logger.error("IOException while writing to Socket Stream : " + ioe.getMessage(), ioe);
              }
              if (!echoSocket.isClosed()) echoSocket.close();
            }
          } catch (IOException ioe)
          {
            TFACLogger.logger.error("IOException while closing Socket : " + ioe.getMessage(), ioe);
          }

        }
      }
    } catch (UnknownHostException e)
    {
      TFACLogger.logger.error("Don't know about host: " + currentHost);
      status = "FAILED";
    }

    return status;
  }

  /**
   * Broadcasts the request line to every host in the cluster list except the local one, one
   * connection at a time, without reading replies.
   */
  public static void sendRequest(String request)
  {
     String localhostname = Properties.getHostName();
     List<String> listofnodes = TFAHost.getHostsInTFA();
     for (String currentNode : listofnodes) {
         if (!currentNode.equalsIgnoreCase(localhostname)) {
             sendRequest(currentNode, request);
         }
     }
  }

  /**
   * Writes the request as given, with no local host prefix, so the caller must build the full
   * line. A null socket returns silently, and I/O errors are logged rather than thrown.
   */
  public static void sendRequest(String currentNode, String request)
  {
    TFACLogger.logger.debug("Remote Request : " + request + " to " + currentNode);
    try
    {
      SSLSocket echoSocket = SocketManager.getSecureSocketConnection(currentNode.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
      try(echoSocket) {
	  if (echoSocket == null) return ;

	  try (PrintWriter writer = new PrintWriter(echoSocket.getOutputStream(), true)) {

	      writer.println(request);
	  } catch (IOException ioe)
	  {
	      TFACLogger.logger.error("IOException while writing to Socket Streams : " + ioe.getMessage(), ioe);
	  }
	  if (!echoSocket.isClosed()) echoSocket.close();
      }
    } catch (IOException e)
    {
      TFACLogger.logger.error("IOException in sending register Exadata Dom0 request to remote host " + currentNode, e);
    }
  }

  /**
   * Uses the still-open writer of the transfer socket; the directory is appended only when
   * non-null, e.g. n1:dozipdelete:a.zip:col1. Nothing is sent if the socket is already closed.
   */
  public static void doRemoteFileDelete(PrintWriter writer, String localnode, String fName, String dir, SSLSocket echoSocket)
  {
    String remoteRequest = localnode + ":dozipdelete:" + fName;
    if (dir != null)
      remoteRequest = localnode + ":dozipdelete:" + fName + ":" + dir;
    if (!echoSocket.isClosed()) writer.println(remoteRequest);
  }

  /**
   * Expects a first raw line of INITIATING, then copies bytes from the same raw stream into bos
   * until the stream ends or fSize bytes are counted. Any other header throws. The header is read
   * byte by byte rather than through br, so no buffered reader pulls file bytes ahead.
   */
  public static void readRemoteFile(InputStream in, BufferedReader br, String fSize, BufferedOutputStream bos) throws Exception
  {
    String msg = null;
    try
    {
      msg = readRawLine(in);
      TFACLogger.logger.debug("Init String in readRemoteFile : " + msg);
      if (msg.equals("INITIATING"))
      {
        byte b[] = new byte[8192];
        int read = 0;
        int total = 0;
        // copy until end of stream or until the announced file size is reached
        while (true)
        {
          read = in.read(b);
          if (read != -1)
          {
            // The size test runs before each write, so once total has reached fSize no further
            // chunk is written. fSize must parse as a number, or a NumberFormatException reaches
            // the caller.
            if (!(Long.valueOf(fSize) > total))
            {
              break;
            }
            bos.write(b, 0, read);
            bos.flush();
            total = total + read;
            // Only an exact match stops here. With fSize 10000 and two full 8192-byte reads, total
            // goes 8192 then 16384, and the loop ends on the next pass at the size test or at end
            // of stream.
            if (total == Long.valueOf(fSize).longValue())
            {
              break;
            }
          } else
          {
            break;
          }
        }
        TFACLogger.logger.debug("Total number of bytes written = " + total);
        // Closing bos flushes it and closes the wrapped FileOutputStream.
        bos.close();
      } else
      {
        TFACLogger.logger.error("Failed to Read Remote File : " + msg);
        throw new Exception("Failed to Read Remote File : " + msg);
      }
    } catch (IOException ioe)
    {
      TFACLogger.logger.error("IOException in readRemoteFile : " + ioe.getMessage(), ioe);
      throw ioe;
    }
  }

  /**
   * Pulls fName from nodetobedeleted into repository/dir/fName over one SSL connection, then asks
   * that node to delete its copy if the read succeeded. Returns "FAILED" for a path outside the
   * repository, a closed socket, or an SSL or I/O error. A failed copy on its own still returns
   * "SUCCESS".
   */
  public static String doZipTransfer(String nodetobedeleted, String fName, String dir,
      String zipName, String fSize)
  {
    String dirName = RepositoryManager.getInstance().getDirectory();
    String localnode = Global.myhostname;
    InputStream inStream = null;

    String remoteTFAVersion = Properties.getRemoteTFAVersion(nodetobedeleted);
    TFACLogger.logger.info("TFA Version on " + nodetobedeleted + " : " + remoteTFAVersion);

    String filetoBeCreated = dirName + File.separator + dir + File.separator + fName;
    String dirToBeCreated = dirName + File.separator + dir;
    // Both paths are canonicalised and must stay under the repository directory, so a dir or fName
    // containing ".." cannot place the file elsewhere.
    if (!isWithinDirectory(dirName, dirToBeCreated) || !isWithinDirectory(dirName, filetoBeCreated))
    {
      TFACLogger.logger.error("File " + filetoBeCreated + " is outside of repository directory " + dirName);
      return "FAILED";
    }
    try
    {
      SSLSocket echoSocket = SocketManager.getSecureSocketConnection(nodetobedeleted.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
      try (echoSocket)
      {
	TFACLogger.logger.info("Making Socket connection to :" + nodetobedeleted);

      try (PrintWriter writer = new PrintWriter(echoSocket.getOutputStream(), true))
      {
	inStream = echoSocket.getInputStream();
	// The raw stream goes to readRemoteFile for byte copying. The reader is only passed along to
	// satisfy its signature, so no bytes are buffered away from the raw stream.
	try (InputStream sockInStream = inStream; BufferedReader sockReader = new BufferedReader(new InputStreamReader(inStream)) )
	{
	  String remoteRequest;
	  // 12.1 nodes expect the file name and directory instead of the zip name
	  if (remoteTFAVersion.startsWith("12.1"))
	    remoteRequest = localnode + ":doziptransfer:" + fName + ":" + dir;
	  else
	    remoteRequest = localnode + ":doziptransfer:zip:" + zipName;
	  if (echoSocket.isClosed())
	  {
	    TFACLogger.logger.error("Lost Socket Connection to " + nodetobedeleted);
	    return "FAILED";
	  }
	  TFACLogger.logger.info("remoterequest : " + remoteRequest);
	  TFACLogger.logger.info("fileName to be transferred : " + fName + ", fileSize : " + fSize);

	  writer.println(remoteRequest);

	  File dirObj = new File(dirToBeCreated);
	  if (!dirObj.exists())
	  {
	    // A failed mkdir is only logged. mkdir creates a single level, so if dir is still missing,
	    // opening the file below throws and is caught as an IOException.
	    if (!dirObj.mkdir())
	      TFACLogger.logger.info("could not create directory " + dirToBeCreated);
	  }

	  boolean readOk = true;
	  // FileOutputStream truncates any existing file with the same name.
	  FileOutputStream fos = new FileOutputStream(filetoBeCreated);
	  BufferedOutputStream bos = new BufferedOutputStream(fos);
	  TFACLogger.logger.info("Reading from socket input stream of " + nodetobedeleted + " TO " + filetoBeCreated);
	  try
	  {
	    readRemoteFile(sockInStream, sockReader, fSize, bos);
	  } catch (Exception ex)
	  {
	    TFACLogger.logger.error("Exception " + ex.getMessage() + " while reading remote zip.", ex);
	    readOk = false;
	  }

	  if (readOk)
	  {
	    doRemoteFileDelete(writer, localnode, fName, dir, echoSocket);
	  }
	  if (echoSocket.isClosed())
	  {
	    TFACLogger.logger.error("Lost Socket Connection to " + nodetobedeleted);
	    return "FAILED";
	  }
	  sockReader.close();
	  inStream.close();
	  writer.close();
	}
      } catch (SSLException e)
      {
	TFACLogger.logger.error("SSLException in doTransfer while writing to Socket Stream : " + e.getMessage());
	return "FAILED";
      } catch (IOException ioe)
      {
	TFACLogger.logger.error("IOException in doTransfer while writing to Socket Stream : " + ioe.getMessage(), ioe);
	return "FAILED";
      }
      if (!echoSocket.isClosed()) echoSocket.close();
    }
    } catch (IOException ioe)
    {
      TFACLogger.logger.error("IOException while closing Socket : " + ioe.getMessage(), ioe);
      return "FAILED";
    }
    return "SUCCESS";

  }

  /**
   * Reads a byte at a time so nothing past the newline is consumed, leaving the file data on the
   * stream. '\r' is dropped and each byte maps to one char, e.g. bytes "OK\r\n" give "OK". Returns
   * null only at end of stream with nothing read.
   */
  public static String readRawLine(InputStream in) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
    {
      if (c != '\r') sb.append((char) c);
    }
    return (c == -1 && sb.length() == 0) ? null : sb.toString();
  }

  /**
   * Compares path components, not strings, so /repo2/x does not count as inside /repo; an
   * IOException during canonicalisation counts as outside.
   */
  private static boolean isWithinDirectory(String baseDir, String path)
  {
    try
    {
      File base = new File(baseDir + File.separator).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      return target.toPath().startsWith(base.toPath());
    } catch (IOException e)
    {
      return false;
    }
  }

}
