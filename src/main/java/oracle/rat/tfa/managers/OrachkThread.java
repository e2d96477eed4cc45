/*
 * Runs an external command as a child process on its own thread, either directly or through su as
 * another user, with extra environment variables read from a file, and logs the child's merged
 * output from a second thread. After the child exits, it stores the exit code on the process
 * record found by process ID. When a different initiating node is set, it sends that node the run
 * status and then announces each matching result file over a TLS socket. An optional watchdog
 * thread forcibly stops the child once the timeout passes. Setters must be called before start(),
 * since run() reads the fields then.
 */
package oracle.rat.tfa.managers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.model.OrachkProcess;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ValidateType;

class OrachkThread extends Thread {
	
	private String command = null;
	private String args = null;
	private String initNode = null;
	private String zipPath = null;
	private String zipPattern = null;
	private File[] zipFiles = null;
	private Process process = null;
	private String nonRootUser = null;
	private boolean runAsRoot = false;
	private String envFileName = null;
	/**
	 * -1 turns the watchdog off; any other value is a limit in seconds, compared with elapsed
	 * whole seconds.
	 */
	private int timeout = -1;
	private Date startDate = null;
	
	/**
	 * Stays -1 until run() looks it up after start, so the output thread's first log lines may
	 * carry -1.
	 */
	private int pid = -1;	//Process ID
	
	/**
	 * Compared case-insensitively with initNode to decide whether status and files go to another
	 * host.
	 */
	String myhostname = Properties.getHostName();
	
	OrachkThread(String command, String args) {
		this.command = command;
		this.args = args;
	}

	@Override
	public void run() {
		try {	
			List<String> al = new ArrayList<String>();
			
			// A TFAValidationException here skips the whole run; the catch below only logs it.
			args = Security.validate(args, ValidateType.ARGUMENT);
			
			TFACLogger.logger.debug("Orachk User : " + nonRootUser);
			// Under su -c the command and arguments go as one string for that user's shell to
			// split. Otherwise arguments are split on single spaces and empty tokens are dropped,
			// so "-a  -b" yields "-a" and "-b".
			if ( nonRootUser != null && !runAsRoot ) {
				al.add("su");
				al.add(nonRootUser);
				al.add("-c");
				al.add(command + " " + args);
			} else {
				al.add(command);
				for (String arg : args.split(" ")) {
					if ( arg.trim().length() == 0 ) continue;
					al.add(arg);
				}
			}
			
			TFACLogger.logger.info("Orachk Command : " + String.join(" ", al));
			ProcessBuilder pb = new ProcessBuilder(al);
			
			pb.environment().remove("POSIXLY_CORRECT");
			// Merging stderr into stdout lets the single reader thread started below drain both,
			// so the child cannot stall on a full error pipe.
			pb.redirectErrorStream(true);
			
			// Must run before start(), because environment changes on the builder do not reach a
			// child that is already running.
			if ( envFileName != null )
				setEnvironment(pb);
			
			process = pb.start();
			// startDate is set before the watchdog starts because checkTimeout measures elapsed
			// time from it.
			if ( timeout != -1 ) {
				startDate = new Date();
				new Thread( () -> checkTimeout(process) ).start();
			}
			new Thread( () -> printOutput() ).start();
			
			pid = OrachkManager.getProcessID(process);
			// Blocks until the child exits, including when the watchdog has forcibly stopped it.
			int exitCode = process.waitFor();
			
			TFACLogger.logger.info("[" + pid + "] Exit Code : " + exitCode);
			TFACLogger.logger.debug("[" + pid + "] Init Node : " + initNode);
			
			updateOrachkProcess(exitCode);
			
			// Status is sent before the files, so the init node learns the exit code first.
			if ( initNode == null || initNode.equalsIgnoreCase(myhostname) ) {
				TFACLogger.logger.debug("[" + pid + "] Init Node is not set or same as localhost : " + initNode);
			} else {
				sendStatusToInitNode(exitCode);
				copyZipToInitNode();
			}
			
			
		} catch (TFAValidationException te) {
			TFACLogger.logger.error("TFAValidationException in OrachkThread run() : " + te.getMessage(), te);
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in OrachkThread run() : " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Polls once per second, up to five times, for the file to exist and be non-empty; it then
	 * continues either way. Each line holding '=' is split on '=': the trimmed first piece is the
	 * name and the trimmed second piece is the value, so " A = b " sets A to "b", while "A=" has
	 * one piece and is skipped. The file is deleted after reading even if reading failed; if it
	 * never appeared, only a warning is logged.
	 */
	public void setEnvironment(ProcessBuilder pb) {
		File envFile = new File(envFileName);
		
		try {
			
			for ( int ic = 0; ic < 5; ic ++ ) {
				if ( envFile.exists() && envFile.length() > 0 ) {
					TFACLogger.logger.debug("Env File Length : " + envFile.length());
					break;
				}
				
				try { Thread.sleep(1000); } catch ( Exception ex ) { TFACLogger.logger.error("Exception in setEnvironment : " + ex.getMessage(), ex); }
				TFACLogger.logger.debug("setEnvironment Sleep Count : " + ic);
			}
			
		} catch ( Exception e1 ) {
			TFACLogger.logger.error("Exception while checking envFile [" + envFile.getName() + "] : " + e1.getMessage(), e1);
		}
		
		
		if ( envFile.exists() ) {
			String envFileString = null;
			
			Map<String, String> env = pb.environment();
			
			try (BufferedReader br = new BufferedReader(new FileReader(envFile))) {
			    while ((envFileString = br.readLine()) != null) {
			    	if ( envFileString.indexOf("=") == -1 ) continue;
			    	String [] sEnv = envFileString.split("=");
			    	if ( sEnv.length > 1 ) {
			    		TFACLogger.logger.debug("Setting Env : " + sEnv[0].trim() + " = " + sEnv[1].trim());
			    		env.put(sEnv[0].trim(), sEnv[1].trim());
			    	}
			    }
			} catch ( Exception e ) {
				TFACLogger.logger.warn("Exception in setEnvironment : " + e.getMessage(), e);
			}
			
			try {
				boolean isDeleted = envFile.delete();
				
				TFACLogger.logger.info("Removing Env File : " + envFile.getName() + ", Status : " + isDeleted);
			} catch ( Exception e ) {
				TFACLogger.logger.error("Exception while Removing Env File : " + envFile.getName(), e);
			}
			
		} else {
			TFACLogger.logger.warn("Env file not found : " + envFile.getAbsolutePath());
		}
		
	}
	
	/**
	 * The record is keyed by the pid as a string; with no matching record, nothing is updated.
	 */
	public void updateOrachkProcess(int exitCode) {
		OrachkProcess op = OrachkManager.getOrachkProcess(String.valueOf(pid));
		if ( op != null ) {
			op.updateFinalStatus(exitCode);	
		}
	}
	
	/**
	 * Reads until end of stream, which comes once the child closes its output, normally on exit.
	 */
	public void printOutput() {
		try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String output = "";
			while ((output = input.readLine()) != null)
				TFACLogger.logger.debug("[" + pid + "] " + output);
		} catch ( IOException ie ) {
			TFACLogger.logger.warn("[" + pid + "] IOException in printOutput : " + ie.getMessage(), ie);
		} catch ( Exception ex ) {
			TFACLogger.logger.error("[" + pid + "] Exception in printOutput : " + ex.getMessage(), ex);
		}
		TFACLogger.logger.info("[" + pid + "] Completed Input Stream");
	}
	
	/**
	 * With the merged streams set in run(), the error stream carries no data, so this reader
	 * reaches end of stream at once.
	 */
	public void printError() {
		try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			String error = "";
			while ((error = input.readLine()) != null)
				TFACLogger.logger.debug("[" + pid + "] " + error);
		} catch ( Exception ex ) {
			TFACLogger.logger.error("Exception in printError : " + ex.getMessage(), ex);
		}
		TFACLogger.logger.info("[" + pid + "] Completed Error Stream");
	}
	
	public void setZipFiles() {
		try {
			
			if ( zipPath == null ) zipPath = OrachkManager.getInstance().getOrachkDataDir();
			// The default pattern joins a fixed prefix to the local host name; the filter below
			// keeps names containing it that end in .zip or .log.
			if ( zipPattern == null ) zipPattern = "1234_" + myhostname;
			
			TFACLogger.logger.debug("[" + pid + "] Zip Pattern : " + zipPattern);
			FilenameFilter filter = (f, name) -> name.contains(zipPattern) && (name.endsWith(".zip") || name.endsWith(".log"));
			zipFiles = new File(zipPath).listFiles(filter);
			TFACLogger.logger.info("[" + pid + "] Zip Files : " + Arrays.asList(zipFiles));
	
		} catch (Exception e) {
			TFACLogger.logger.debug("[" + pid + "] Exception while getting Zip Name : " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Each matched file that lies outside the data directory for nonRootUser is moved there first.
	 * It is then announced by name and size. A missing file ends the loop, so the files after it
	 * are not announced.
	 */
	public void copyZipToInitNode() {
		setZipFiles();
		for ( File file : zipFiles ) {
			TFACLogger.logger.debug("[" + pid + "] Zip File Name : " + file.getName());
			if ( !file.exists() ) {
				TFACLogger.logger.warn("[" + pid + "] Zip File not found : " + file.getName());
				return;
			}
			TFACLogger.logger.debug("[" + pid + "] Zip Last Modified on : " + new Date(file.lastModified()));	
			TFACLogger.logger.debug("[" + pid + "] Zip Size : " + file.length());
			
			String orachkDataRepo = OrachkManager.getInstance().getOrachkDataDir(nonRootUser);
			TFACLogger.logger.debug("[" + pid + "] Data Dir :" + orachkDataRepo);
			
			// Paths are compared case-insensitively; if the move fails, the file is announced from
			// its original place.
			if ( !file.getParent().equalsIgnoreCase(orachkDataRepo) ) {
				File newZipFile = new File( orachkDataRepo + File.separator + file.getName());
				try {
					TFACLogger.logger.debug("[" + pid + "] Moving Zip File to Orachk Data Dir : " + file.getName());
					Files.move(file.toPath(), newZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					file = newZipFile;
				} catch (Exception e) {
					TFACLogger.logger.error("Exception in copyZipToInitNode : " + e.getMessage(), e);
				}
			}
			
			String fileName = file.getName();
			
			TFACLogger.logger.info("[" + pid + "] Zip Transfer Request Initiated : " + fileName);
			// For user "u", "x.zip" is announced as "x.zip_USER_u"; the size sent is that of the
			// file after any move.
			if ( nonRootUser != null && nonRootUser.length() > 0 )
				fileName = fileName + "_USER_" + nonRootUser;
			sendRequestToInitNode(myhostname + ":zipreadyfortransferusingtag:orachkzip-" + fileName + ":" + file.length());
		}
	}
	
	/**
	 * For pid 42, exit 0 and user u, the message reads
	 * host:orachkmsg:runstatus_ARG_42:0_USER_u_NODE_local.
	 */
	public void sendStatusToInitNode(int exitCode) {
		
		TFACLogger.logger.info("[" + pid + "] Sending Status [" + exitCode + "] to Init Node : " + initNode);
		
		String user = "";
		if ( nonRootUser != null && nonRootUser.length() > 0 )
			user = "_USER_" + nonRootUser;

		sendRequestToInitNode( myhostname + ":orachkmsg:runstatus_ARG_" + pid + ":" + exitCode + user + "_NODE_local");
	}
		
	/**
	 * Repeats the remote-node guard so that direct calls also do nothing locally. Opens a TLS
	 * connection to the init node's socket port with the configured trust store, writes the
	 * message as one line and closes the connection. A null socket means the connection failed;
	 * that is only logged and not retried.
	 */
	public void sendRequestToInitNode(String msgStr) {
		
		if ( initNode == null || myhostname.equalsIgnoreCase(initNode) ) return;
		
		TFACLogger.logger.debug("[" + pid + "] Sending Request [" + msgStr + "] to Init Node : " + initNode);
		TFACLogger.logger.debug("[" + pid + "] Making Socket connection to : " + initNode);
			
		try ( SSLSocket socket = SocketManager.getSecureSocketConnection( initNode.trim(), Global.getSocketPort(), 
				  Properties.trustStore, Properties.trustStorePassword) ) {
			
			if ( socket == null ) {
				TFACLogger.logger.debug("[" + pid + "] Failed to Connect to " + initNode);
				return;
			}
			
			// Autoflush sends the line at once. Closing the writer also closes the socket, which
			// is why the close below is guarded.
			try ( PrintWriter outToServer = new PrintWriter(socket.getOutputStream(), true) ) {
				outToServer.println(msgStr);
				outToServer.close();
			} catch (IOException e) {
				TFACLogger.logger.error("IOException in sendRequestToInitNode : " + e.getMessage(), e);	
			}
			
			if ( !socket.isClosed() ) socket.close();
			
		} catch ( IOException ioe ) {
			TFACLogger.logger.error("IOException in sendRequestToInitNode : " + ioe.getMessage(), ioe);	
		}
	}

	//Kill the orachk process if timeout is reached
    public void checkTimeout(Process process) {
		try {
			TFACLogger.logger.debug("[" + pid + "] Start Time : " + startDate + ", Timeout : " + timeout + " seconds");
			
			while (process.isAlive()) {	
				//calculate timeout difference
				long diff = (new java.util.Date().getTime() - startDate.getTime()) / 1000;
				TFACLogger.logger.debug("[" + pid + "] Timeout difference : " + diff + " seconds");
				
				// After destroyForcibly the loop goes on until isAlive reports the child gone.
				if ( diff >= timeout ) {
					TFACLogger.logger.warn("[" + pid + "] Timeout Expired. Stopping Orachk Process");
					process.destroyForcibly();
				}
				
				
				//Check for every minute
				Thread.sleep(60 * 1000);
			}

		} catch (Exception e) {
			TFACLogger.logger.warn( "[" + pid + "] Exception in checkTimeout() : " + e.getMessage(), e);
		} 
		
		TFACLogger.logger.info("[" + pid + "] Completed Timeout Check");
	}
		
	void setCommand(String command) {
		this.command = command;
	}

	String getCommand() {
		return command;
	}

	void setArgs(String args) {
		this.args = args;
	}

	String getArgs() {
		return args;
	}

	void setProcess(Process process) {
		this.process = process;
	}

	Process getProcess() {
		return process;
	}
	
	void setPid(int pid) {
		this.pid = pid;
	}

	int getPid() {
		return pid;
	}
	
	void setInitNode(String initNode) {
		this.initNode = initNode;
	}

	String getInitNode() {
		return initNode;
	}

	void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}

	String getZipPath() {
		return zipPath;
	}
	
	void setZipPattern(String zipPattern) {
		this.zipPattern = zipPattern;
	}

	String getZipPattern() {
		return zipPattern;
	}
	
	/**
	 * Also sets where files are moved and adds a user suffix to the messages, even when runAsRoot
	 * is true.
	 */
	void setNonRootUser(String nonRootUser) {
		this.nonRootUser = nonRootUser;
	}

	String getNonRootUser() {
		return nonRootUser;
	}
	
	/**
	 * Null until copyZipToInitNode has listed the files.
	 */
	File[] getZipFiles() {
		return zipFiles;
	}

	/**
	 * run() deletes the named file after applying it.
	 */
	void setEnvFileName(String envFileName) {
		this.envFileName = envFileName;
	}

	String getEnvFileName() {
		return envFileName;
	}
	
	void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	int getTimeout() {
		return timeout;
	}
	
	/**
	 * When true, the command runs directly rather than through su, even if nonRootUser is set.
	 */
	void setRunAsRoot(boolean runAsRoot) {
		this.runAsRoot = runAsRoot;
	}

	boolean isRunAsRoot() {
		return runAsRoot;
	}
	
}
