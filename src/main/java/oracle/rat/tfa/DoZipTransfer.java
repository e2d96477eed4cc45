/*
 * Pulls a diagnostic zip and its companion files from a remote host over an SSL socket into the
 * local repository, running as a Runnable for one Action. run parses the action's arguments and
 * looks up the ZipEntity to get the remote host and file name. It skips the transfer when the
 * target file already exists or the repository is closed. doTransfer sends text requests on one
 * socket and reads, in order, the zip, its .txt metadata file and a collection log from the same
 * input stream, asking the remote side to delete each file once it has been received. Both of
 * run's return paths mark the action complete and store it.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

public class DoZipTransfer implements Runnable {
	/**
	 * Action whose request arguments drive the transfer; the no-argument constructor leaves it
	 * null, so run needs the one-argument constructor.
	 */
	private Action callingAction = null;
	public DoZipTransfer() {
	}

	public DoZipTransfer(Action act) {
		this.callingAction = act;
	}

	@Override
	public void run() {

		String callingArgs = callingAction.getActionRequestArgs();
		TFACLogger.logger.debug("Args in DoZipTransfer : " + callingArgs);

		String[] tokens = null;
		// Arguments are the zip UUID, zip size, text file size, log file size and a log name
		// suffix, with an optional sixth repository subdirectory; fewer than five fields throws
		// ArrayIndexOutOfBoundsException. Sizes stay strings and are parsed with Long.valueOf only
		// when bytes are counted.
		tokens = callingArgs.split(Properties.TFAARGSEP);
		String zipInfoId = tokens[0];
		String fileSize = tokens[1];
		String txtFileSize = tokens[2];
		String logFileSize = tokens[3];
		String fileNameSuffix = tokens[4];
		String tfaForZip = null;
		if(tokens.length > 5) {
			tfaForZip = tokens[5];
		}
		ZipEntity oneZip = ZipEntity.getZipForUUID(zipInfoId);

		// Get the name of zip from zipinfo entity and request that file from remote
		String remoteHost = oneZip.getHostname();
		String fileName = oneZip.getFileNameShort();
		String theRepository = RepositoryManager.getInstance().getDirectory();
		String newPath = theRepository + File.separator + fileName;
		
		// With a subdirectory token the file lands one level down, e.g. repository /r, token t and
		// file a.zip give /r/t/a.zip instead of /r/a.zip.
		if (tfaForZip != null)
		{
			newPath = theRepository + File.separator + tfaForZip + File.separator + fileName;
		}
		
		// Do the zip transfer only if the zip does not exist
		if (new File(newPath).exists()) {
			// An existing file counts as already transferred, so no connection is made but the
			// action is still completed.
			TFACLogger.logger.debug(newPath
					+ " already exists in repository. Not copying from " + remoteHost);
			this.callingAction.setActionComplete();
			this.callingAction.store();
			return; // File does exist in the repository
		} else {
			TFACLogger.logger.debug("Making a request to " + remoteHost
					+ " to transfer " + newPath);
		}
		
		// A closed repository skips the transfer and still falls through to completing the action.
		if (RepositoryManager.getInstance().isRepositoryOpen()) {
			doTransfer(remoteHost, fileName, zipInfoId, fileSize, txtFileSize, tfaForZip, fileNameSuffix, logFileSize);
		} else {
			TFACLogger.logger.info("The Repository is full and closed.");
		}
		this.callingAction.setActionComplete();
		this.callingAction.store();
	}

	private void doTransfer(String remoteHost, String fileName,
			String zipInfoId, String fileSize, String txtFileSize, String tfaForZip, String fileNameSuffix, String logFileSize) {
		String host = Properties.getHostName();
		// Request line is host:doziptransfer:file:uuid, with :subdir appended when present; the
		// bytes read after it are written out as the zip.
		String remoteReq = host + ":doziptransfer:" + fileName + ":" + zipInfoId;
		if (tfaForZip != null)
		{
			remoteReq = host + ":doziptransfer:" + fileName + ":" + zipInfoId + ":" + tfaForZip;
		}
		TFACLogger.logger.debug("FileName to be transferred : " + fileName);
		String remServer = remoteHost;
		TFACLogger.logger.debug("Making Socket connection to : " + remServer);
		SSLSocket sslSock;
		try {
			// Port and trust store come from global settings; a null socket is only logged, so the
			// method returns with no files written and no exception.
			sslSock = SocketManager.getSecureSocketConnection(remServer.trim(),
					Global.getSocketPort(),
					Properties.trustStore,
					Properties.trustStorePassword);
			if (sslSock == null) {
				TFACLogger.logger.debug("Unable to connect to " + remServer);
			} else {
				try {
					InputStream in = sslSock.getInputStream();
					BufferedReader bR = new BufferedReader(
							new InputStreamReader(in));
					PrintWriter remotePw = new PrintWriter(
							sslSock.getOutputStream(), true);
					TFACLogger.logger.debug("Remote Request : " + remoteReq);
					TFACLogger.logger.debug("Local Host : " + host + ", Remote Host : " + remServer);
					remotePw.println(remoteReq);
					byte[] buf = new byte[8192];

					int bytesRead = 0;
					String theRepository = RepositoryManager.getInstance()
							.getDirectory();
					
					// Change the path of file if tfaForZipoption is not null
					String newPath = theRepository + File.separator + fileName;
					
					if (tfaForZip != null)
					{
						newPath = theRepository + File.separator + tfaForZip + File.separator + fileName;							
					}

					{
						// Every target path goes through repositoryFile, so a name that resolves
						// outside the repository raises IOException, which the catch below logs
						// through printStackTrace.
						File zipFile = repositoryFile(theRepository, newPath);
						boolean zipComplete = false;
						try (BufferedOutputStream bufferedOutStream = new BufferedOutputStream(
									new FileOutputStream(zipFile))) {
							int totalBytesWritten = 0;
							TFACLogger.logger
									.debug("Reading from socket input stream of "
											+ remServer + " to " + newPath);
							TFACLogger.logger
							.debug("Transferring file of size : " + Long.valueOf(fileSize));
							// All three files share one input stream, so each loop stops as soon
							// as the expected byte count is reached, leaving later bytes for the
							// next file. For a 20000-byte zip and full 8192-byte reads the totals
							// run 8192, 16384, 20000, and the last step breaks. End of stream also
							// ends the loop.
							while (((bytesRead = in.read(buf)) != -1) && (Long.valueOf(fileSize) > totalBytesWritten)) {
								bufferedOutStream.write(buf, 0, bytesRead);
								bufferedOutStream.flush();
								totalBytesWritten += bytesRead;
								if(totalBytesWritten == Long.valueOf(fileSize))
									break;
							}
							TFACLogger.logger
									.debug("Total number of bytes written : "
											+ totalBytesWritten);
							bufferedOutStream.close();
							// Only an exact byte count marks the zip complete; an IOException
							// leaves this false.
							zipComplete = totalBytesWritten == Long.valueOf(fileSize);
						} catch (IOException ioe) {
							TFACLogger.logger
									.error("IOException while reading from Socket Streams : "
											+ ioe.getMessage(), ioe);
						}

						// A short or failed zip is deleted locally and the method returns before
						// the metadata and log are requested, so nothing is deleted on the remote
						// side; the finally block still closes the socket.
						if (!zipComplete) {
							TFACLogger.logger.error("Incomplete transfer of " + newPath + " from " + remServer);
							zipFile.delete();
							return;
						}

						String remReq = null;
						
						// Remote copy of the zip is removed only after a complete local copy
						// exists.
						RemoteUtil.doRemoteFileDelete(remotePw,host,fileName,tfaForZip,sslSock); 

						//Now start the transfer of text file and zipInfo entry
						//and log file.
						buf = new byte[8192];
						// Next request asks for the metadata text file as
						// host:transferzipinfo:file, with :subdir when present.
						remReq = host + ":transferzipinfo:" + fileName ;
						
						if (tfaForZip != null)
						{
							remReq = host + ":transferzipinfo:" + fileName + ":" + tfaForZip ;
						}

						remotePw.println(remReq);
						// Text file sits next to the zip with .txt appended, e.g. /r/a.zip.txt.
						newPath += ".txt";
						File txtFile = repositoryFile(theRepository, newPath);
						try (BufferedOutputStream bufferedOutStream = new BufferedOutputStream(
									new FileOutputStream(txtFile))) {
							int totalBytesWritten = 0;
							TFACLogger.logger
									.debug("Reading from socket input stream of "
											+ remServer + " to " + newPath);
							

							while (((bytesRead = in.read(buf)) != -1) && (Long.valueOf(txtFileSize) > totalBytesWritten)) {
								bufferedOutStream.write(buf, 0, bytesRead);
								bufferedOutStream.flush();
								totalBytesWritten += bytesRead;
								if(totalBytesWritten == Long.valueOf(txtFileSize))
									break;
							}
							TFACLogger.logger
									.debug("Total number of bytes written : "
											+ totalBytesWritten);
							bufferedOutStream.close();
						} catch (IOException ioe) {
							TFACLogger.logger
									.error("IOException while writing to "
											+ newPath, ioe);
						}

						// Remote .txt and .json companions of the zip are both removed once the
						// text file has been read.
						RemoteUtil.doRemoteFileDelete(remotePw,host,fileName + ".txt",tfaForZip,sslSock);
						RemoteUtil.doRemoteFileDelete(remotePw,host,fileName + ".json",tfaForZip,sslSock);

						buf = new byte[8192];
						String shortRemoteNode = StringUtil.getReplacementFor(remServer);
						// Log name joins the suffix and the value derived from the remote host,
						// e.g. suffix s and node n1 give diagcollect_s_n1.log; the same name is
						// used in the request, the local path and the remote delete.
						String localName = "diagcollect_" + fileNameSuffix + "_" + shortRemoteNode +".log";
						remReq = host + ":transferlog:" + localName  ;
						
						if (tfaForZip != null)
						{
							remReq = host + ":transferlog:" + localName  + ":" + tfaForZip ;
						}
						remotePw.println(remReq);
						// Log is stored directly in the repository or its subdirectory under its
						// own name, not under the zip's name.
						newPath = theRepository + File.separator + localName;
						
						if (tfaForZip != null)
						{
							newPath = theRepository + File.separator + tfaForZip + File.separator + localName;
						}
						
						
						
						File logFile = repositoryFile(theRepository, newPath);
						try (BufferedOutputStream bufferedOutStream = new BufferedOutputStream(
									new FileOutputStream(logFile))) {
							int totalBytesWritten = 0;
							TFACLogger.logger
									.debug("Reading from socket input stream of "
											+ remServer + " TO " + newPath);

							// Same bounded copy as for the zip, limited by the log size argument.
							while (((bytesRead = in.read(buf)) != -1) && (Long.valueOf(logFileSize) > totalBytesWritten)) {
								bufferedOutStream.write(buf, 0, bytesRead);
								bufferedOutStream.flush();
								totalBytesWritten += bytesRead;
								if(totalBytesWritten == Long.valueOf(logFileSize))
									break;
							}
							TFACLogger.logger
									.debug("Total number of bytes written : "
											+ totalBytesWritten);
							bufferedOutStream.close();
						} catch (IOException ioe) {
							TFACLogger.logger
									.error("IOException while writing to : "
											+ newPath, ioe);
						}
						
						RemoteUtil.doRemoteFileDelete(remotePw,host,localName,tfaForZip,sslSock);

						// Delete the console file
						String consoleLog = "diagcollect_console_"+ fileNameSuffix + "_" + shortRemoteNode +".log";
						// Console log is never transferred, only deleted on the remote side, using
						// the same suffix and node naming as the collection log.
						TFACLogger.logger.debug("Sending delete for " + consoleLog);
						if (tfaForZip != null)
						{
							TFACLogger.logger.debug("tfaForZip " + tfaForZip);
						}
						
						RemoteUtil.doRemoteFileDelete(remotePw,host,consoleLog,tfaForZip,sslSock);
						
						
						//Delete the tfaForZip entry on the remote side
						RemoteUtil.doRemoteFileDelete(remotePw,host,tfaForZip,null,sslSock);

					}

					// Streams are closed explicitly only on this path; the finally block closes
					// the socket whenever one was opened.
					in.close();
					bR.close();
					remotePw.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					if (!sslSock.isClosed())
						sslSock.close();

				}
			}
		}

		catch (Exception e) {
			TFACLogger.logger.error("Exception in doTransfer : " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves both paths canonically, so .. segments and symbolic links are resolved before the
	 * check, and rejects a target that is not under the repository. For repository /r, /r/t/a.zip
	 * passes while /r/../x.zip becomes /x.zip and throws IOException.
	 */
	private static File repositoryFile(String theRepository, String path) throws IOException {
		File base = new File(theRepository + File.separator).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so /r2/a.zip is not treated as inside /r.
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Path " + path + " is outside the repository " + theRepository);
		}
		return target;
	}

}
