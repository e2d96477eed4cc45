/*
 * Copies a file that another node sends on an input stream into a local directory, stopping after
 * the announced number of bytes. doFileTransfer() builds the destination from the last one or two
 * parts of the source path and uses canonical paths to check that the result stays under the base.
 * It creates missing directories and copies in buffered chunks. For a user other than root it then
 * sets owner-only permissions and ownership. run() logs the transfer details and then calls
 * doFileTransfer().
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Writes a file read from a remote node's input stream into a local directory.
 */
public class TransferFile implements Runnable 
{
	private String sourceNode;
	private String sourceFilePath;
	/**
	 * Byte count as decimal text; it is parsed with Long.valueOf, so a non-numeric value fails the
	 * transfer in the generic catch.
	 */
	private String fileSize;
	private String destBaseDir;
	private String dirTag;
	private InputStream is;
	private String cluster_name;
	/**
	 * The permission and owner changes run only when this is not "root".
	 */
	private String user = "root";
	
	private static final int BUFFER_SIZE = 8 * 1024;
	
	public boolean logActivity = false;
	/**
	 * When true and the source path has a parent part, the file goes into a subdirectory named
	 * after that parent.
	 */
	public boolean isTFACol = true;

	public TransferFile() {
		
	}

	public TransferFile(String sourceNode, String sourceFilePath, String fileSize, 
			String destBaseDir, InputStream is, String user) {
		this(sourceNode, sourceFilePath, fileSize, destBaseDir, is);
		this.user = user;
	}
	
	public TransferFile(String sourceNode, String sourceFilePath, String fileSize, 
			String destBaseDir, InputStream is) {
		this.sourceNode = sourceNode;
		this.sourceFilePath = sourceFilePath;
		this.fileSize = fileSize;
		this.destBaseDir = destBaseDir;
		this.is = is;
	}

	@Override
	public void run()
	{
		Output.printTrace("Transferring from node - " + sourceNode, 3);
		Output.printTrace("Transferring from file,size - " + sourceFilePath + "," + fileSize, 3);
		Output.printTrace("Transferring to  - " + destBaseDir, 3);

		Output.printTrace("File transfer started", 3);
		doFileTransfer();
		Output.printTrace("File transfer completed", 3);
	}

	/**
	 * Copies fileSize bytes from the input stream into the destination directory.
	 */
	public void doFileTransfer()
	{
		Properties.getHostName();
		String rootDir = destBaseDir;
		// The separator is quoted because the Windows backslash is special in a regex. For
		// example, /u01/logs/alert.log with base /tmp/col gives /tmp/col/logs/alert.log.
		String[] sourceFilePathArr = sourceFilePath.split(Pattern.quote(File.separator));

		FileOutputStream out = null;

		String sourceDirName = "NA";
		
		String dest_fName = null;

		if (sourceFilePathArr.length > 1 && isTFACol) {
			String destDir = destBaseDir + File.separator + sourceFilePathArr[sourceFilePathArr.length-2];
			dest_fName = destDir     + File.separator + sourceFilePathArr[sourceFilePathArr.length-1]; 
			// destBaseDir itself is replaced here; rootDir keeps the original base for the
			// containment check.
			destBaseDir = destBaseDir    + File.separator + sourceFilePathArr[sourceFilePathArr.length-2];
			sourceDirName = sourceFilePathArr[sourceFilePathArr.length-2];
		} else {
			dest_fName = destBaseDir     + File.separator + sourceFilePathArr[sourceFilePathArr.length-1];
		}

		Output.printTrace("Transferring file to directory - " + destBaseDir, 3);
		
		File destFile = new File(destBaseDir);
		
		try {
			
			// Parts such as ".." in the source path could resolve outside the base. Canonical
			// paths reveal this, and in that case nothing is written.
			if (!isWithinDir(new File(rootDir), new File(dest_fName))) {
				Output.printTrace("Destination file is outside of directory " + rootDir + " : " + dest_fName, 3);
				return;
			}

			if (!destFile.exists()) {
				Output.printTrace("Creating directory - " + destBaseDir, 3);

				destFile.mkdirs();
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			out = new FileOutputStream(dest_fName);
			
			BufferedOutputStream conv_out = new BufferedOutputStream(out); 
			
			long totalBytesWritten = 0;
			
			int length = 0;

			Output.printTrace("Reading from socket input stream of " + sourceNode + " to " + dest_fName, 3);
			Output.printTrace("Transferring file of size : " + Long.valueOf(fileSize), 3);
			//add a loop till fileSize has been reached
			
			while( (Long.valueOf(fileSize) > totalBytesWritten) && ( (length = is.read(buffer, 0, (int) Math.min(buffer.length, Long.valueOf(fileSize) - totalBytesWritten)) ) != -1) )
			{
				conv_out.write(buffer, 0, length);
				conv_out.flush();

				totalBytesWritten += length;
				
				if (totalBytesWritten == Long.valueOf(fileSize))
					break;
			}

			Output.printTrace("Total number of bytes written : " + totalBytesWritten, 3);
			conv_out.close();

			if (!user.equals("root")) {
				FileHelper.setPermission(dest_fName, "rwx------");
				FileHelper.setOwner(dest_fName, user);
			}

		} catch (FileNotFoundException ex) {
			Output.printTrace("Can not create dest file: " + dest_fName, 3);
			ex.printStackTrace();
		} catch (Exception ex) {
			Output.printTrace("Failed to transfer file: " + sourceFilePath, 3);
			ex.printStackTrace();
		}
	}

	private static boolean isWithinDir(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /tmp/col2 from matching the base
		// /tmp/col.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
}
