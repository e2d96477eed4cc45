/*
 * Serves one client connection for a non-root user over a socket: it checks who is asking, then
 * reads colon-separated command lines and answers each on the same socket with result lines ended
 * by a terminator such as DONE, SUCCESS or FAIL. run() first reads a user-name line, creates a
 * session lock file whose UUID is returned as the session id, and collects the client's public key
 * line by line for comparison with the user's stored key. Only after that does it dispatch
 * commands. Each command is offered first to runSharedAction, which covers actions that don't
 * depend on the user, and falls to the user-scoped branches in run() only when runSharedAction
 * returns null. Cluster-wide work goes through the private processRequestOnRemoteNode(s) helpers,
 * which open an SSL socket to each peer and send a line whose host field is this host, so the
 * target checks on a peer running the same code stop it from fanning the request out again.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.EventQueryRequest;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.handlers.SrvmHelper;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.ssh.SRUpload;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.SqlTickerUtilities;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

import org.apache.commons.io.FileUtils;

/**
 * One instance serves one accepted socket on the thread that calls run(). The socket and reqUser
 * fields hold per-connection state that run() changes as the login and the command loop progress,
 * and the helper methods read them.
 */
public class NonRootMessageHandler implements Runnable {

	/**
	 * Client connection. run() sets it to null after closing it on a rejected login, so the
	 * finally block's isClosed check is skipped for it.
	 */
	private Socket socket = null;

	/**
	 * Regex used to split argument lists: a colon that is not followed by a backslash. A colon
	 * written as ':\' inside a value therefore stays part of the value. For example, 'a:b' splits
	 * into 'a' and 'b', while 'a:\b' stays one field.
	 */
	private String TFAARGSEP = ":(?!\\\\)";
	/**
	 * Validated name of the requesting user. It is set from the login line and can be reset while
	 * the key lines arrive. Every user-scoped branch reads it, as do the srdcfile path in
	 * getCommandFromTag, the '-user' flag added to diagcollect and the orachk message rewrite.
	 */
	private String reqUser = "";

	/**
	 * Host name of this node. Comparing a request's target host with it decides whether a request
	 * is fanned out to peers, and every forwarded request carries it as its host field.
	 */
	String myhostname = Properties.getHostName();

	public NonRootMessageHandler(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {

		Thread.currentThread().setName("NonRootMessageHandler");
		PrintWriter out = null;
		BufferedReader in = null;

		// Starts true and is set false by most served actions. While it is true, an unrecognized
		// action gets the 'Unknown or Invalid Action' reply. After it turns false, an unknown
		// action gets no reply line at all.
		boolean closeable = true;

		String tfaRunMode = Properties.getTFARunMode();

		String inputLine = null;
		String action = null;
		String target_hostname = null;
		String arguments = null;
		// Host list read once when the connection starts. copytagfile and executecommandprint
		// check the remote host against this list instead of reading it again for each command.
		List<String> hostsInTFA = TFAHost.getHostsInTFA();

		boolean isFirstEntry = true;
		long threadId = Thread.currentThread().getId();

		// The temporary key file is named from the thread id and the current milliseconds, so
		// thread 42 at a time of 1000 ms writes '42_1000.pub' under internalDir/.root. It receives
		// the client's public key lines and is deleted after the comparison or on a rejected
		// login.
		String keyFileName = threadId + "_" + System.currentTimeMillis() + ".pub";
		String keyFilePath = Properties.internalDir + File.separator + ".root" + File.separator + keyFileName;
		// Default key pair path. When a key line containing 'rsa' arrives, it is replaced by the
		// per-user '<escaped user>_mykey.rsa' path, and '.pub' is appended when the keys are
		// compared.
		String rsaKeyFilePath = Properties.internalDir + File.separator + ".root" + File.separator + "mykey.rsa";
		File file = new File(keyFilePath);
		BufferedWriter tpkeyFStream = null;
		File lockFile = null;
		String TFACTL = Properties.getTFACtl();
		String tfa_home = Properties.getTFAHome();

		try {
			// The key file writer is opened before anything is read, so the file exists on disk
			// even for logins rejected below. That is why every rejection path deletes it.
			tpkeyFStream = new BufferedWriter(new FileWriter(file));
			InputStream inp = socket.getInputStream();
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(inp));

			// The first line must carry the user marker '~~~~~~reqUser=<name>~...'. Any other
			// first line is refused with LOGINFAILED. If the client closes before sending any
			// line, this block is skipped entirely.
			if ((inputLine = in.readLine()) != null) {
				if (inputLine.contains("~~~~~~reqUser=")) {
					boolean valid = true;
					// Takes the text between the first '=' and the next '~'. For
					// '~~~~~~reqUser=user1~~~~~~', fields[1] is 'user1~~~~~~' and fields2[0] is
					// 'user1'.
					String[] fields = inputLine.split("=");
					String[] fields2 = fields[1].split("~");
					try {
						// A name refused by Security.validate leaves reqUser unchanged, and the
						// login is marked invalid.
						reqUser = Security.validate(fields2[0].trim(), ValidateType.USER);
					} catch (TFAValidationException e) {
						valid = false;
						TFACLogger.logger.error("TFAValidationException while checking user : " + e.getMessage(), e);
					}

					// Rejected login: the key file is removed, LOGINFAILED and DONE are sent, and
					// the reader, socket and key writer are closed and set to null before
					// returning, so the finally block does not close them a second time.
					if (!valid) {
						try {
							file.delete();
						} catch (Exception e) {
							TFACLogger.logger.error("Could not delete keyFile" + keyFilePath);
						}
						TFACLogger.logger.info("Access Denied. User " + reqUser + " does not have permission to run TFA.");
						out.println("LOGINFAILED");
						out.println("DONE");
						out.close();
						in.close();
						in = null;
						socket.close();
						socket = null;
						if (null != tpkeyFStream) {
							tpkeyFStream.close();
							tpkeyFStream = null;
						}
						return;
					}
				} else {
					// A first line without the user marker is refused the same way, but only
					// LOGINFAILED is sent, with no DONE after it.
					try {
						file.delete();
					} catch (Exception e) {
						TFACLogger.logger.error("Could not delete keyFile" + keyFilePath);
					}
					TFACLogger.logger.info("Access Denied. Invalid request.");
					out.println("LOGINFAILED");
					out.close();
					in.close();
					in = null;
					socket.close();
					socket = null;
					if (null != tpkeyFStream) {
						tpkeyFStream.close();
						tpkeyFStream = null;
					}
					return;
				}
			}

				// Check whether the user has a directory inside the data folder
				String escapedUserName = Properties.getEscapedUserName(reqUser);
				// Without this per-user marker under dataDir, the login fails before any session
				// state is created. The same marker is also the parent of the session lock file
				// created below.
				String userFileInDataDir = Properties.dataDir + File.separator + "." + escapedUserName;
				if (!new File(userFileInDataDir).exists()) {
					try {
						file.delete();
					} catch (Exception e) {
						TFACLogger.logger.info("Could not delete keyFile" + keyFilePath);
					}
					TFACLogger.logger.info("Access Denied. User " + reqUser + " does not have permission to run TFA.");
					out.println("LOGINFAILED");
					out.close();
					in.close();
					in = null;
					socket.close();
					socket = null;
					if (null != tpkeyFStream) {
						tpkeyFStream.close();
						tpkeyFStream = null;
					}
					return;
				}
				
				// create an empty session lock file for this user
				String uuid = UUID.randomUUID().toString();
				// A random UUID names the lock file, as in '<uuid>_session.lk', and the same UUID
				// is sent to the client as its session id.
				lockFile = new File(Properties.dataDir + File.separator + "." + escapedUserName + File.separator + uuid + "_session.lk");
				// FileUtils.touch creates the file when it is missing and otherwise only updates
				// its modification time.
				FileUtils.touch(lockFile);
				
				// The owner change is skipped on Windows. The permission call that follows runs on
				// every platform.
				if(!Properties.isWindows())
				{
					// set owner to reqUser
					FileHelper.setOwner(Properties.dataDir + File.separator + "." + escapedUserName + File.separator + uuid + "_session.lk",reqUser);
				}
				// set permission to 700
				FileHelper.setPermission(Properties.dataDir + File.separator + "." + escapedUserName + File.separator + uuid + "_session.lk","rwx------");
				// The session id is sent before the key exchange starts. The lock file lasts only
				// until the client's next line arrives, because the loop deletes it on every line
				// it reads.
				out.println("sessionid=" + uuid);
				
				// Each line is either part of the key exchange, while isFirstEntry is true, or a
				// 'host:action:arguments' command. The loop ends when the client closes its side
				// of the stream.
				while ((inputLine = in.readLine()) != null) 
				{
					// As we have received some command - remove the associated .lk file
					checkAndRemoveFile(lockFile);
					
					// Key phase: lines are decrypted and appended to the temporary key file until
					// the end marker arrives. Only then are commands accepted.
					if (isFirstEntry) {
						// On the end marker, the key file is flushed and closed, then compared
						// with the stored public key. The comparison runs only if
						// TFAAccessManager.checkUserAccess grants the user; otherwise 'same' stays
						// false and the login fails.
						if (inputLine.contains("------finished_keyfile------")) {
							isFirstEntry = false;
							tpkeyFStream.close();
							tpkeyFStream = null;
							// Uses whatever rsaKeyFilePath holds at this point. That is the
							// per-user path once a line containing 'rsa' has been seen, and the
							// default mykey.rsa path otherwise.
							String rsaPublicKeyFilePath = rsaKeyFilePath + ".pub";
							boolean same = false;
							if (TFAAccessManager.checkUserAccess(reqUser))
								same = UserAuthPubKey.sameKeyPairPub(rsaPublicKeyFilePath, keyFilePath);
							// The temporary key file is removed whether or not the keys matched.
							try {
								file.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// On a mismatch the connection is closed. Unlike the earlier
							// rejections, the key writer was already closed and set to null above.
							if (!same) {
								TFACLogger.logger.info("Access Denied. User " + reqUser + " does not have permission to run TFA.");
								out.println("LOGINFAILED");
								out.close();
								in.close();
								in = null;
								socket.close();
								socket = null;
								return;
							}

						} else if (inputLine.contains("~~~~~~reqUser=")) {
							// A repeated user line during the key phase replaces reqUser. If
							// validation fails, the error is only logged and the old value stays.
							String[] fields = inputLine.split("=");
							String[] fields2 = fields[1].split("~");
							try {
								reqUser = Security.validate(fields2[0].trim(), ValidateType.USER);
							} catch (TFAValidationException e) {
								TFACLogger.logger.error("TFAValidationException while checking user : " + e.getMessage(),
										e);
							}
						} else {
							// Every key line is decrypted with the private key file of the current
							// reqUser. If decryption throws, the raw line is written to the key
							// file instead.
							escapedUserName = Properties.getEscapedUserName(reqUser);
							rsaKeyFilePath = Properties.internalDir + File.separator + ".root" + File.separator
									+ escapedUserName + "_mykey.rsa";
							try {
								inputLine = EncryptionUtil.decrypt(inputLine, rsaKeyFilePath);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// On Windows a bare '\n' is written. Elsewhere newLine() writes the
							// platform line separator.
							tpkeyFStream.write(inputLine);
							if (Properties.isWindows()) {
								tpkeyFStream.write("\n");
							} else {
								tpkeyFStream.newLine();
							}
							// A key line with ' root@' in it switches reqUser to root. Otherwise,
							// a line containing 'rsa' takes its last space-separated token as the
							// user, re-derives the per-user key path and sets the target host to
							// this host. For 'ssh-rsa <key> user1', the user becomes 'user1'.
							if (inputLine.contains(" root@")) {
								reqUser = "root";
								String[] fields = inputLine.split("@");
							} else if (inputLine.contains("rsa")) {
								String[] fields = inputLine.trim().split(" ");
								try {
									reqUser = Security.validate(fields[fields.length - 1].trim(), ValidateType.USER);
								} catch (TFAValidationException e) {
									TFACLogger.logger.error(
											"TFAValidationException while checking user : " + e.getMessage(), e);
								}
								target_hostname = myhostname;
								escapedUserName = Properties.getEscapedUserName(reqUser);
								rsaKeyFilePath = Properties.internalDir + File.separator + ".root" + File.separator
										+ escapedUserName + "_mykey.rsa";
							}
						}
					} else {
						// Command phase: the fields parsed for the previous command are cleared,
						// so nothing carries over when the new line has fewer fields.
						action = null;
						target_hostname = null;
						arguments = null;

						// The line is split on every colon: field 0 is the target host, field 1
						// the action and field 2 the arguments. With more than three fields, the
						// arguments become the whole remainder after the action and its colon, so
						// 'n1:setconfig:key=v:1' gives action 'setconfig' and arguments 'key=v:1'.
						String[] splitString = inputLine.split(":");
						if (splitString.length > 0) {
							target_hostname = splitString[0];
							try {
								// A host refused by validation gets FAIL and the line is dropped,
								// but the session stays open for the next line.
								target_hostname = Security.validate(target_hostname, ValidateType.HOSTNAME);
							} catch (TFAValidationException e) {
								TFACLogger.alertlogger.error("Failed to validate actionHost : " + target_hostname, e);
								out.println("FAIL");
								continue;
							}
						}
						if (splitString.length > 1) {
							action = splitString[1].trim();
						}
						if (splitString.length > 2) {
							arguments = splitString[2];
						}
						if (splitString.length > 3) {
							// indexOf finds the first occurrence of the untrimmed action text. The
							// code skips past it and one colon, which keeps the colons inside the
							// arguments intact.
							arguments = inputLine.substring(inputLine.indexOf(splitString[1]) + splitString[1].length() + 1);
						}
						// Arguments that contain 'password', in any letter case, are masked in the
						// debug log.
						if (null != arguments && arguments.toLowerCase().contains("password")) {
							TFACLogger.logger
									.debug("Host: " + target_hostname + " Name : " + action + " Args : " + "******");
						} else {
							TFACLogger.logger
									.debug("Host: " + target_hostname + " Name : " + action + " Args : " + arguments);
						}

						// Arguments are checked only when present. A '-u ' or '-user ' flag and
						// any text refused by Security.validate both end in FAIL, and both
						// messages can be printed for the same line. On success, the string
						// returned by validate replaces the original.
						if (arguments != null) {
							boolean valid = true;
							if (arguments.contains("-u ") || arguments.contains("-user ")) {
								out.println("Invalid User argument passed");
								TFACLogger.logger.info("[ERROR] [User flag cannot be passed to TFA CommandLine] " + inputLine);
								valid = false;
							}
							try {
								arguments = Security.validate(arguments, ValidateType.ARGUMENT);
							} catch (TFAValidationException e) {
								out.println("Invalid characters found in argument passed");
								TFACLogger.logger.error("TFAValidationException while checking Arguments : " + e.getMessage(),
										e);
								valid = false;
							}

							if (!valid) {
								out.println("FAIL");
								continue;
							}
						}

						// Actions that don't depend on the user are tried first. A non-null result
						// means the action was handled and becomes the new closeable value, and
						// the user-scoped branches below are skipped.
						Boolean shared = runSharedAction(action, target_hostname, arguments, out, closeable);
						if (shared != null) {
							closeable = shared;
						}

						else if (action.equals("orachkmsg")) {
							// Puts '_USER_<reqUser>' into the message ahead of '_RUN_AS_ROOT_' or
							// '_NODE_', or appends it when neither marker is present. For
							// arguments 'chk_NODE_n1' and user u1, this gives
							// 'chk_USER_u1_NODE_n1'. The user is also passed to the handler
							// through setNonRootUser.
							TFACLogger.logger.info("Received Non Root Orachk Message : " + arguments);
							String userArgs = "";

							if (arguments.indexOf("_RUN_AS_ROOT_") != -1) {
								userArgs = arguments.replace("_RUN_AS_ROOT_", "_USER_" + reqUser + "_RUN_AS_ROOT_");
							} else if (arguments.indexOf("_NODE") != -1) {
								userArgs = arguments.replace("_NODE_", "_USER_" + reqUser + "_NODE_");
							} else {
								userArgs = arguments + "_USER_" + reqUser;
							}

							TFACLogger.logger.info("Non Root Orachk Args : " + userArgs);
							OrachkMessageHandler msgHandler = new OrachkMessageHandler(target_hostname, userArgs, out);

							msgHandler.setNonRootUser(reqUser);
							msgHandler.process();

							out.println("DONE");
							continue;
						}
						else if (action.equals("copytagfile")) {
							// Arguments are 'tag:remoteHost', split with TFAARGSEP. The host must
							// be in the host list read at connection start; otherwise FAILED is
							// sent and closeable is left unchanged.
							String[] tagArgs = arguments.split(TFAARGSEP);
							String tag = tagArgs[0].trim();
							String remoteHost = tagArgs[1].trim();

							TFACLogger.logger.debug("Action copytagfile tag: " + tag + " remoteHost: " + remoteHost);
							if (!hostsInTFA.contains(remoteHost)) {

								out.println("Remote Host '" + remoteHost + "' is not part of TFA Node List.");
								out.println("FAILED");

							} else {
								// The tag must resolve to a path through getCommandFromTag before
								// any transfer starts. An unknown tag gets an error line followed
								// by DONE.
								String command = getCommandFromTag(tag);

								TFACLogger.logger.debug("ActionName copytagfile command after get: " + command);

								if (command != null) {
									TFACLogger.logger.debug("ActionName copytagfile tag is >>" + tag + "<<");
									String userTag = "-USER-" + reqUser + "-TAG-";
									// srdcfile tags get the user inserted, so 'srdcfile-TAG-x'
									// becomes 'srdcfile-USER-u1-TAG-x' for user u1. The text after
									// '-TAG-' is unchanged, so initiateZipTransferUsingTag
									// resolves the same file path from the new tag.
									if (tag.startsWith("srdcfile-")) {
										TFACLogger.logger.debug("ActionName copytagfile Replacing -TAG- with -USER-"
												+ reqUser + "-TAG-");
										tag = tag.replace("-TAG-", userTag);
										TFACLogger.logger.debug("ActionName copytagfile new tag is >>" + tag + "<<");
									}
									// This only sends the ready message to the remote host. DONE
									// is printed right after it, without waiting for any transfer.
									initiateZipTransferUsingTag(remoteHost, tag, out);
								} else {
									out.println("ERROR: Invalid Copy Tag : " + tag);
								}
								out.println("DONE");
								closeable = false;
							}
							continue;
						}

						else if (action.equals("executecommandprint")) {
							// Arguments are split on plain colons into remote host, tag and
							// optional extra arguments. The extras are cut at the first ';', so
							// 'x;y' keeps only 'x'.
							String[] tempOptions = arguments.split(":");
							String remoteHost = tempOptions[0].trim();
							String tag = tempOptions[1].trim();
							String extra_ags = "";

							if (!hostsInTFA.contains(remoteHost)) {
								out.println("Remote Host '" + remoteHost + "' is not part of TFA Node List.");
								out.println("FAILED");
							} else {
								// Only the three tfactl tags are accepted. The check uses the
								// command built with the remote node's home from getRemoteTFAHome,
								// but what is sent to the host is the tag name itself, with
								// reqUser as the su user.
								if (tag.equals("tfactloratop") || tag.equals("tfactlruntool")
										|| tag.equals("tfactlips")) {
									if (tempOptions.length > 2) {
										extra_ags = tempOptions[2].trim().split(";")[0];
									}

									String command = getCommandFromTag(remoteHost, tag);

									if (command != null) { // Found in Tag. Execute at remote node and print the output
										sendCommandToRemoteHostPrint(remoteHost, tag, out, extra_ags, reqUser);
									} else {
										out.println("ERROR: Invalid Tag : " + tag);
									}

									out.println("DONE");
									closeable = false;
									continue;
								} else {
									// Any other tag gets the refusal, printed without a newline,
									// then DONE, and closeable stays as it was.
									TFACLogger.logger
											.info("Arguments are not valid for executecommandprint : " + arguments);
									out.print("Arguments are not valid for executecommandprint : " + arguments);
									out.println("DONE");
								}
							}
						}

						else if (action.equals("startdiagcollection")) {

							// hasError and errorString record the first validation failure. Each
							// later check runs only while hasError is false, so a single error
							// message and FAILED are printed.
							boolean hasError = false;
							String errorString = null;

							String candidateCollectionID = null;
							String hostName = null;

							// collectionType metadata record marks the type of diagcollection - manual or auto srdc
							boolean isAutoSrdc = false;

							// The arguments must be present and contain ' -logid '. The collection
							// ID is whatever follows the last colon, so ' -tag t1 -logid 123
							// :123node1' gives '123node1'.
							if (arguments == null) {
								hasError = true;
								TFACLogger.logger.info("No Arguments passed for diagcollection ");
								out.println("No Arguments passed for diagcollection");
								out.println("FAILED");
							} else if (!arguments.contains(" -logid ")) {
								hasError = true;
								TFACLogger.logger.info("logid was not passed for diagcollection ");
								out.println("logid was not passed for diagcollection");
								out.println("FAILED");
							} else {
								candidateCollectionID = arguments.substring(arguments.lastIndexOf(":") + 1).trim();
								if (candidateCollectionID == null) {

									hasError = true;
									TFACLogger.logger
											.info("Attempt to pass null CollectionID to diagcollect");
									out.println(
											"Illegal parameter passed to diagcollection : collectionID");
									out.println("FAILED");

								} else if (!Pattern.matches("^[A-Za-z0-9\\-]+$", candidateCollectionID)) {
									// The collection ID may only contain letters, digits and
									// hyphens.
									hasError = true;
									TFACLogger.logger
											.info("Attempt to pass invalid CollectionID to diagcollect as : "
													+ candidateCollectionID);
									out.println(
											"Illegal parameter passed to diagcollection : collectionID");
									out.println("FAILED");

								} else {
									// Everything before the last colon is split on '-', so each
									// fragment starts with a flag name and its value: ' -tag t1
									// -logid 123 ' yields ' ', 'tag t1 ' and 'logid 123 '.
									String[] candidateArgs = arguments
											.substring(0, arguments.lastIndexOf(":")).split("-");

									for (int i = 0; i < candidateArgs.length; i++) {
										TFACLogger.logger
												.debug("Argument_" + i + " " + candidateArgs[i]);
										/*
										 * Looking for Invalid Flags in diagcollect command line
										 */

										if (!hasError) {
											// A user flag from the client is refused. The only
											// -user that reaches the stored action is the one
											// inserted from reqUser below.
											if (candidateArgs[i].startsWith("user ")) {
												hasError = true;
												String parameterValue = candidateArgs[i]
														.replaceFirst("user ", "").trim();
												TFACLogger.logger
														.info("Attempt to pass -user to diagcollect as : "
																+ parameterValue);
												errorString = "Illegal parameter passed to diagcollection "
														+ "-user";
												out.println(errorString);
												out.println("FAILED");
												closeable = false;
											}
										}

										if (!hasError) {
											// Tag values may contain letters, digits, '_' and '-'.
											// A tag that starts with 'auto_srdc' sets isAutoSrdc,
											// which selects the metadata attached below.
											if (candidateArgs[i].startsWith("tag ")) {
												String parameterValue = candidateArgs[i]
														.replaceFirst("tag ", "").trim();
												if (!Pattern.matches("^[A-Za-z0-9_\\-]+$",
														parameterValue)) {
													hasError = true;
													TFACLogger.logger
															.info("Attempt to pass invalid -tag to diagcollect as : "
																	+ parameterValue);
													errorString = "Illegal parameter passed to diagcollection "
															+ "-tag";
													out.println(errorString);
													out.println("FAILED");
													closeable = false;
												}

												else if (parameterValue.startsWith("auto_srdc")) {
													isAutoSrdc = true;
												}
											}
										}

										if (!hasError) {
											// logid must be all digits, and the collection ID must
											// equal the logid followed by this host's name. When
											// Global.maskingOn is set, the masked replacement for
											// the target host is used instead of this host's name.
											// For logid '123' on host 'node1', only '123node1'
											// passes.
											if (candidateArgs[i].startsWith("logid ")) {
												String parameterValue = candidateArgs[i]
														.replaceFirst("logid ", "").trim();
												if (!Pattern.matches("^[0-9]+$", parameterValue)) {
													hasError = true;
													TFACLogger.logger
															.info("Attempt to pass invalid -logid to diagcollect as : "
																	+ parameterValue);
													errorString = "Illegal parameter passed to diagcollection "
															+ "-logid";
													out.println(errorString);
													out.println("FAILED");
													closeable = false;
												}
												// Check that the collectionID matches the logid followed by the host name
												if (!hasError) {
													hostName = myhostname;
													if (Global.maskingOn) {
														hostName = StringUtil.getReplacementFor(target_hostname);
													}
													String generatedUniqueCollectionID = parameterValue + hostName;
													if (!generatedUniqueCollectionID.equals(candidateCollectionID)) {
														hasError = true;
														TFACLogger.logger
																.info("Attempt to pass invalid CollectionID to diagcollect as : "
																		+ candidateCollectionID);
														errorString = "Illegal parameter passed to diagcollection "
																+ ":CollectionID";
														out.println(errorString);
														out.println("FAILED");
														closeable = false;
													}
												}
											}
										}
										if (!hasError) {
											// -z values may contain letters, digits, '_', '.', '+'
											// and '-'.
											if (candidateArgs[i].startsWith("z ")) {
												String parameterValue = candidateArgs[i]
														.replaceFirst("z ", "").trim();
												if (!Pattern.matches(
														"^[A-Za-z0-9_\\.\\-+]+$", parameterValue)) {
													hasError = true;
													TFACLogger.logger
															.info("Attempt to pass invalid -z to diagcollect as : "
																	+ parameterValue);
													errorString = "Illegal parameter passed to diagcollection "
															+ "-z";
													out.println(errorString);
													out.println("FAILED");
													closeable = false;
												}
											}
										}
									}

									// The requesting user is inserted ahead of ' -tag ', so ' -tag
									// t1' becomes ' -user u1 -tag t1'. Arguments without ' -tag '
									// get no -user added.
									if (!hasError) {
										arguments = arguments.replace(" -tag ",
												" -user " + reqUser + " -tag ");
										TFACLogger.logger.debug("Adding : -user "
												+ reqUser + " to actionArgs in diagcollect");
										TFACLogger.logger
												.debug("New actionArgs in diagcollect:" + arguments);
									}
									// Unless '-uid' is given, the repository must be open on the
									// nodes named in the arguments. A non-null message from
									// RepositoryManager fails the request.
									if (!hasError) {
										if (!arguments.contains("-uid")) {
											String repError = RepositoryManager.checkRepositoryIsOpenInNodes(arguments);
											if (repError != null) {
												hasError = true;
												errorString = "Repository is full and closed in node!" + repError;
												TFACLogger.logger.error("Repository is full and closed. So cannot execute action.");
												out.println(errorString);
												out.println("FAILED");
											}
										}
									}
									
									// The collection is not run here; it is stored as an Action,
									// and SUCCESS reports that the store call returned.
									if (!hasError && errorString == null) {
										Action action1 = new Action(action, target_hostname, "tfactl", arguments);
										
										List<Map<String, String>> metadata = null;
										// An auto collection gets a copy of the
										// Global.autoSrdcMetadata list. If that copy is empty, it
										// falls back to the single manual record below.
										if(isAutoSrdc) {
											metadata = new ArrayList(Global.autoSrdcMetadata);
										}
										
										// default to a manual collection type
										if(metadata == null || metadata.size() == 0) {
											metadata = new ArrayList();
											Map<String, String> metadataMap = new HashMap();
											metadataMap.put("collectionType", "manual");
											metadata.add(metadataMap);
										}
										
										action1.setMetadata(metadata);									
										action1.store();
										out.println("SUCCESS");
									}
									out.println("DONE");
									closeable = false;
									continue;
								}
							}
						}

						else if (action.equals("deleteFileMetadata")) {
							// Arguments are '_TFAARGSEP_'-separated. Field 0 names the nodes
							// ('-local', this host, empty, '-all' or a comma list), followed by
							// '-files a,b' and '-delayReload'.
							String args_str = arguments.trim();
							TFACLogger.logger.info("deleteFileMetadata, ARGS:"+args_str);
							String[] args = args_str.split("_TFAARGSEP_");
							
							boolean isLocalOnly = false;
							List<String> fileList = null;
							boolean delayReload = false;
							
							if(args[0].equals("-local") || args[0].equalsIgnoreCase(myhostname) || args[0].equals("")) {
								isLocalOnly = true;
							}
							String[] name;
							for (int i = 1; i < args.length; i++) {
								// args[++i] consumes the comma list after '-files'. Only files
								// whose owner equals the escaped user name are kept, and if none
								// pass, fileList becomes null and nothing is deleted locally.
								if (args[i].equals("-files")) {
									name = args[++i].split(",");
									fileList = new ArrayList<>();
								    for (String f : name) {
							    		if(escapedUserName.equals(FileHelper.getFileOwner(f.trim()))) {
							    			fileList.add(f.trim());
							    		}
								    }
								    if (fileList.isEmpty()) {
								    	fileList = null;
								    }
								}else if(args[i].equals("-delayReload")) {
									delayReload = true;
								}
							}
							
							if(fileList != null) {
								TFAInventoryManager manager= new TFAInventoryManager();
								TFACLogger.logger.info("delete Metadata for " + fileList + " files");
								manager.deleteAndReloadFileMetadata(fileList, delayReload);
							}
							
							// Only the node that received the original request fans it out. A
							// comma list in field 0 sends it to each named node except 'local';
							// otherwise, including '-all' or a lone field, it goes to every remote
							// node.
							if (!isLocalOnly && target_hostname.equals(myhostname)) {
								String[] nodeList=null;
								
								if(args.length >1 && args[ 0 ] !=null && !args[0].equals("-all")){
									nodeList=args[0].split(",");
								}
								
								if(nodeList != null) {
									for (String node1 : nodeList) {
										if(!node1.equals("local")) {
											RemoteUtil.performActionsInNode(args_str, out, "deleteFileMetadata", "DONE", "FAIL", true, node1);
										}
									}
								}else {
									RemoteUtil.performActionsInRemoteNodes(args_str, out, "deleteFileMetadata", "DONE", "FAIL", true);
								}
							}							
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("indexSearch")) {
							// localArgs starts with '-tfahome <home> -indexloc <dir>', and each
							// later field i goes to slot 3+i, so field 1 lands in slot 4. Field 0
							// only selects the nodes.
							String args_str = arguments.trim();
							String[] args = args_str.split("_TFAARGSEP_");
							String search_result = null;

							String[] localArgs = null;

							if (args_str.contains("indexDirectory")) {
								localArgs = new String[args.length + 1];
							} else {
								localArgs = new String[args.length + 3];
							}

							boolean isLocalOnly = false;
							// '-local' or this host's name in field 0 keeps the search on this
							// node.
							if (args[0].equals("-local") || args[0].equalsIgnoreCase(myhostname)) {
								isLocalOnly = true;
							}
							localArgs[0] = "-tfahome";
							localArgs[1] = tfa_home;
							localArgs[2] = "-indexloc";
							localArgs[3] = Properties.outputDir + File.separator + "index";
							for (int i = 1; i < args.length; i++) {
								// -indexDirectory replaces the index location with a directory
								// under outputDir and consumes its value.
								if (args[i].equalsIgnoreCase("-indexDirectory")) {
									localArgs[3] = Properties.outputDir + File.separator + args[i + 1];
									i++;
								} else if (args[i].equals("-json")) {
									// For compliance data, a user who is not promoted gets a user
									// field appended to the query: '{"data_type":"compliance"}'
									// becomes '{"data_type":"compliance","user":"u1"}'. The regex
									// matches only the final '}' followed by nothing, spaces or
									// newlines.
									String json = args[i + 1];
									try {
										String data_type = JSONUtil.getFieldFromJsonString("data_type", json);
										if (data_type.contains("compliance")) {
											if (!TFAAccessManager.isPromotedUser(escapedUserName)) {
												json = json.replaceAll("}(| +|\n+)$",
														",\"user\":\"" + escapedUserName + "\"}");
											}
										}

									} catch (Exception e) {
										// If the data type cannot be read, the JSON is passed on
										// unchanged.
										TFACLogger.logger.error("indexSearch could not determine data type for json: " + json);
									}
									localArgs[3 + i] = "-json";
									i = i + 1;
									localArgs[3 + i] = json;
								} else {
									localArgs[3 + i] = args[i];
								}
							}
							TFACLogger.logger.debug("Inside Non Root MessageHandler : indexSearch : ARGS: " + args_str);
							search_result = TFAIndexSearcher.indexSearch(localArgs);
							// Fan-out uses this class's performActionsInNode and
							// performActionsInRemoteNodes, which relay peer output straight to the
							// client. The local result is printed after those lines, as
							// '<host>_TFAOPSEP_<result>'.
							if (!isLocalOnly && target_hostname.equals(myhostname)) {
								String[] nodeList = null;

								if (args.length > 1 && args[0] != null && !args[0].equals("") && !args[0].equals("-all")) {
									nodeList = args[0].split(",");
									for (String item : nodeList) {
										TFACLogger.logger.debug("indexSearch : " + item);
									}
								}
								if (nodeList != null) {
									for (String node : nodeList) {
										if (!node.equals("local")) {
											performActionsInNode(args_str, out, "indexSearch", "DONE",
													"FAIL", true, node);
										}
									}
								} else {
									performActionsInRemoteNodes(args_str, out, "indexSearch", "DONE", "FAIL",
											true);

								}
							}
							TFACLogger.logger.debug("Inside Non Root MessageHandler : indexSearch : RESULT: " + search_result);
							out.println(myhostname + "_TFAOPSEP_" + search_result);
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("indexPurge")) {
							// '-c' marks a cluster-wide purge and '-json' supplies the query. If
							// the data type lookup throws, FAIL is sent and nothing is purged.
							String json = "";
							boolean isClean=false;
							String args_str = arguments.trim();
							TFACLogger.logger.debug("Inside Non Root MessageHandler indexPurge: ARGS - "+args_str);
							
							String[] args = args_str.split("_TFAARGSEP_");
							for (int i = 0; i < args.length; i++) {
								if(args[i].equals("-c")) {
									isClean = true;
								}									
								else if (args[i].equals("-json")) {
									json = args[i + 1];
								}
							}

							String data_type=null;
							try {
								data_type = JSONUtil.getFieldFromJsonString("data_type", json);
							}catch(Exception e) {
								TFACLogger.logger.error("indexPurge could not determine data type for json: " + json);
								out.println("FAIL");
								continue;
							}

							// The index location is set through static fields of TFAIndexManager
							// before each delete, so every caller of that class sees these values.
							TFAIndexManager.tfa_home = tfa_home;
							TFAIndexManager.indexLoc = Properties.outputDir + File.separator + "index";

							// A compliance purge by a user who is not promoted gets the same user
							// field appended as in indexSearch, and the delete runs with the
							// compliance type.
							if (data_type.contains("compliance")) {
								if (!TFAAccessManager.isPromotedUser(escapedUserName)) {
									json = json.replaceAll("}(| +|\n+)$","," + "\"user\":" + "\"" + escapedUserName + "\"" + "}");
								}
								TFACLogger.logger.debug("Purge JSON query - "+json);
								TFAIndexManager.delete(json,"compliance");
							}else {
								TFACLogger.logger.debug("Purge JSON query - "+json);
								TFAIndexManager.delete(json);
							}

							// Only the receiving node forwards a '-c' purge, and it forwards to
							// all remote nodes.
							if (isClean && target_hostname.equals(myhostname)) {
								RemoteUtil.performActionsInRemoteNodes(args_str, out, "indexPurge", "DONE", "FAIL", true);
							}
							
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("indexFile")) {
							// Handled entirely by TFAIndexer.indexFileData, which is given the
							// target host, this host and the escaped user. This branch prints no
							// terminator itself.
							String args_str = arguments.trim();							
							TFACLogger.logger.info("Inside Non Root MessageHandler indexFile: ARGS - "+args_str);
							TFAIndexer.indexFileData(tfa_home, args_str, out, target_hostname, myhostname, escapedUserName);
							closeable = false;
							continue;
						}
						
						else if (action.equals("modifydirectorypermission")) {
							// Arguments are split with TFAARGSEP into: path, permission, optional
							// owner (empty means none), recursive flag ('1' means true) and node
							// list.
							String actionArgs = arguments.trim();
							String[] varArgs = actionArgs.split(TFAARGSEP);
							String candDirectoryPath = varArgs[0].trim();
							String permission = varArgs[1].trim();
							String owner = null;
							boolean recursiveFlag = false;
							String nodeList = "";
							String status = "";
							if (varArgs.length > 2) {
								owner = varArgs[2].trim();
								if (owner.equals("")) {
									owner = null;
								}
							}
							if (varArgs.length > 3) {
								if (varArgs[3].trim().equals("1")) {
									recursiveFlag = true;
								}
							}
							if (varArgs.length > 4) {
								nodeList = varArgs[4].trim();
							}

							File cdFile = new File(candDirectoryPath);
							// The owner is read from the canonical path, so a path through a
							// symbolic link is judged by the directory it resolves to. A null
							// owner passes the check.
							String cdCanonicalPath = cdFile.getCanonicalPath();
							String currentUser = reqUser;
							String fileOwner = (FileHelper.getFileOwner(cdCanonicalPath));

							TFACLogger.logger.debug("Modify Directory User : " + currentUser);
							TFACLogger.logger.debug("Directory Owner : " + fileOwner);

							if (fileOwner == null || fileOwner.equals(currentUser)) {
								TFACLogger.logger.debug("Inside NonRootMessageHandler :" + cdCanonicalPath + " "
										+ permission + " " + owner + " " + recursiveFlag + "nodelist: " + nodeList);
								// Applied on this node when the node list is empty, 'local' or
								// 'all', or when it contains this host's name as a substring.
								if ("".equals(nodeList) || "local".equals(nodeList)
										|| "all".equals(nodeList) || nodeList.contains(myhostname)) {
									status = TFADirectoryManager.modifyDirectoryPermission(cdCanonicalPath, permission, owner,
											recursiveFlag);
								}

								// Only the receiving node forwards, and it sends the original
								// argument string.
								if (target_hostname.equals(myhostname) && !"".equals(nodeList)) {
									modifyDirectoryInNodes(actionArgs, out, nodeList);
								}
								out.println(status);
								out.println("DONE");
								closeable = false;
							} else {
								// A directory owned by another user sends FAILED and returns,
								// which ends the whole session through the finally block, not just
								// this command.
								out.print("User " + currentUser
										+ " does not have permission to modify the directory " + cdCanonicalPath);
								out.println("FAILED");
								return;
							}
							continue;
						}

						else if (action.equals("adddirectory")) {
							// The path must exist and be a directory, and its owner, read from the
							// canonical path, must be the requesting user or unknown.
							String status = "";
							String actionArgs = arguments.trim();
							TFACLogger.logger.debug("actionArgs for add directory : " + actionArgs);
							String[] dirArgList = actionArgs.split(TFAARGSEP);
							String candDirectoryPath = dirArgList[0];

							File cdFile = new File(candDirectoryPath);
							
							if(cdFile.exists() && cdFile.isDirectory()) {
								
								String originalCandDirectoryPath = candDirectoryPath;
								String cdCanonicalPath = cdFile.getCanonicalPath();
								String fileOwner = FileHelper.getFileOwner(cdCanonicalPath);
								String currentUser = reqUser;
								TFACLogger.logger.debug("Add Directory User : " + currentUser);
								TFACLogger.logger.debug("Directory Owner : " + fileOwner);
	
								if (fileOwner == null || fileOwner.equals(currentUser)) {
	
									// System locations are refused by canonical path: '/' itself;
									// anything under /usr, /bin, /boot, /dev, /lib, /media, /misc,
									// /root, /proc, /sbin, /selinux, /srv and /tmp; /opt exactly;
									// /var except /var/log, /var/opt and /var/adm; and /etc except
									// one named subdirectory. For example, '/var/log/app' passes
									// and '/var/spool' is refused. A refusal returns and ends the
									// session.
									if (cdCanonicalPath.equals(File.separator)
											|| cdCanonicalPath.startsWith(File.separator + "usr")
											|| cdCanonicalPath.startsWith(File.separator + "bin")
											|| cdCanonicalPath.startsWith(File.separator + "boot")
											|| (cdCanonicalPath.startsWith(File.separator + "var")
													&& !(cdCanonicalPath.startsWith(File.separator + "var" + File.separator + "log"))
													&& !(cdCanonicalPath.startsWith(File.separator + "var" + File.separator + "opt"))
													&& !(cdCanonicalPath.startsWith(File.separator + "var" + File.separator + "adm"))
													&& !(cdCanonicalPath.startsWith(File.separator + "var" + File.separator + "opt" + File.separator + "oracle")))
											|| (cdCanonicalPath.startsWith(File.separator + "etc")
													&& !cdCanonicalPath.startsWith(File.separator + "etc" + File.separator + "oracle"))
											|| cdCanonicalPath.equals(File.separator + "opt")
											|| cdCanonicalPath.startsWith(File.separator + "dev")
											|| cdCanonicalPath.startsWith(File.separator + "lib")
											|| cdCanonicalPath.startsWith(File.separator + "lib64")
											|| cdCanonicalPath.startsWith(File.separator + "media")
											|| cdCanonicalPath.startsWith(File.separator + "misc")
											|| cdCanonicalPath.startsWith(File.separator + "root")
											|| cdCanonicalPath.startsWith(File.separator + "proc")
											|| cdCanonicalPath.startsWith(File.separator + "sbin")
											|| cdCanonicalPath.startsWith(File.separator + "selinux")
											|| cdCanonicalPath.startsWith(File.separator + "srv")  
											|| cdCanonicalPath.startsWith(File.separator + "tmp")) {

										out.println("No directories were added to TFA");
										return;
	
									} else if (Pattern.matches("^[/|\\\\]net[/|\\\\]*$", cdCanonicalPath)
											|| Pattern.matches("^[/|\\\\]net[/|\\\\]([^//\\\\]+)[/|\\\\]*$",
													cdCanonicalPath)) {
										// /net itself and a single host level below it, such as
										// '/net/h1/', are refused, while deeper paths like
										// '/net/h1/share' pass.
										out.println("No directories were added to TFA");
										TFACLogger.logger.info("Can not process dir " + originalCandDirectoryPath);
										return;
	
									} 
	                            	else {									
										
										// The path is registered as the client gave it, not in its
										// canonical form.
										String candDirectoryPathFinal = originalCandDirectoryPath;
	
										String databases = "";
										String instances = "";
										String components_string = "";
	
										// The requesting user is stored as the directory's owner,
										// and isPrivate is already true, so '-private' only
										// repeats the default.
										String permission = reqUser;
										boolean isPrivate = true;

										String policy = "exclusions";
										boolean collectAll = false;

										String nodeList = "";
	
										// Options are tested in order, so the exact
										// '-noexclusions' is checked before the '-node' prefix.
										// '-node <list>' takes the second space-separated token,
										// and '-collectall' also switches the policy.
										for (int i = 1; i < dirArgList.length; i++) {
											if (dirArgList[i].trim().equals("-private")) {
												isPrivate = true;
											} else if (dirArgList[i].trim().equals("-noexclusions")) {
												policy = "noexclusions";
											} else if (dirArgList[i].trim().equals("-collectall")) {
												collectAll = true;
												policy = "collectall";
											} else if (dirArgList[i].trim().startsWith("-node")) {
												nodeList = dirArgList[i].trim().split(" ")[1];
												TFACLogger.logger.debug("nodelist: " + nodeList);
											} else if (dirArgList[i].trim().startsWith("-i")) {
												instances = dirArgList[i].trim().replaceFirst("-i ", "").trim();
											}else if (dirArgList[i].trim().startsWith("-d")) {
												databases = dirArgList[i].trim().replaceFirst("-d ", "").trim();
											} else if (dirArgList[i].trim().startsWith("-r")) {
												components_string = dirArgList[i].trim().replaceFirst("-r ", "").trim();
												TFACLogger.logger.debug("component:" + components_string);
											}
										}
	
										List<String> components = new ArrayList<String>();
										List<String> subcomps = new ArrayList<String>();
	
										// Components come from '-r a,b%c'. Plain names go to
										// components, and a name containing '%' is kept whole in
										// subcomps while its part before '%' joins components.
										// That gives components [a, b] and subcomps [b%c].
										if (!components_string.equals("")) {
											String [] comps = components_string.split(",");
											if(comps != null && comps.length > 0){
												for(String comp : comps) {
													if(!comp.equals("")) {
														if(comp.contains("%")){
															TFACLogger.logger.info("contains % " +comp);
															subcomps.add(comp);
															String [] subcomL = comp.split("%");
															if(subcomL != null && subcomL.length > 0) {
																components.add(subcomL[0]);
															}
														}else{
															components.add(comp.trim());
														}
													}
												}
											}											
										}
	
										// Local registration follows the same node-list rule as
										// modifydirectorypermission.
										if ("".equals(nodeList) || "local".equals(nodeList)
												|| "all".equals(nodeList) || nodeList.contains(myhostname)) {
	
											TFACLogger.logger.debug("In NonRootMessageHandler : isPrivate:" + isPrivate + " owner:" + permission + " collectionPolicy:" + policy + " collectAll: " + collectAll);
											TFACLogger.logger.debug("In NonRootMessageHandler : components:" + components + " subcomps:" + subcomps + " database:" + databases + " instance:" + instances);
											status = TFADirectoryManager.addDirectory(candDirectoryPathFinal, databases, instances, components, subcomps, "", out, isPrivate, permission, policy, collectAll);
										}
	
										// addDirectoryInNodes relays peer output only when an
										// explicit list leaves out this host.
										if (target_hostname.equals(myhostname) && !"".equals(nodeList)) {
											addDirectoryInNodes(actionArgs, out, nodeList);
										}
	
										out.println(status);
										out.println("DONE");
										closeable = false;
									}
								} else {
									out.print("User " + currentUser
											+ " does not have permission to add the directory " + cdCanonicalPath);
									out.println("FAILED");
									return;
								}
							} else {
								out.println("FAILED. Directory " + candDirectoryPath + " does not exist.");
								return;
							}
							continue;
						}

						else if (action.equals("removedirectory")) {
							// Arguments are a path with an optional node list. An empty or 'local'
							// list removes the directory here. Any other list is handled only on
							// the receiving node, by removeDirectoryInNodes, which also removes it
							// locally when this host is listed.
							String actionArgs = arguments.trim();
							String status = "";
							TFACLogger.logger.debug("In remove directory: " + actionArgs);
							String[] dirArgList = actionArgs.split(TFAARGSEP);

							String candDirectoryPath = dirArgList[0];
							TFACLogger.logger.debug("In remove directory dirPath: " + candDirectoryPath);
							String nodeList = "";
							if (dirArgList.length > 1) {
								nodeList = dirArgList[1];
							}
							File cdFile = new File(candDirectoryPath);
							String cdCanonicalPath = cdFile.getCanonicalPath();
							String currentUser = reqUser;
							String fileOwner = (FileHelper.getFileOwner(cdCanonicalPath));

							TFACLogger.logger.debug("Remove Directory User : " + currentUser);
							TFACLogger.logger.debug("Directory Owner : " + fileOwner);

							// Same ownership rule as adddirectory; a mismatch ends the session.
							if (fileOwner == null || fileOwner.equals(currentUser)) {
								TFACLogger.logger.debug("In remove directory nodelist: " + nodeList);
								if ("".equals(nodeList) || "local".equals(nodeList)) {
									status = TFADirectoryManager.removeDirectory(cdCanonicalPath, out, false);
								} else {
									if (target_hostname.equals(myhostname)) {
										status = removeDirectoryInNodes(out, cdCanonicalPath, nodeList);
									}
								}
								out.println(status);
								out.println("DONE");
								closeable = false;
							} else {
								out.print("User " + currentUser
										+ " does not have permission to remove the directory " + cdCanonicalPath);
								out.println("FAILED");
								return;
							}
							continue;
						}

						else if (action.equals("removesubdirectories")) {
							// Works like removedirectory but calls removeSubDirectories. The
							// resulting status is only logged and is not sent to the client.
							String actionArgs = arguments.trim();
							String status = "";
							TFACLogger.logger.debug("In remove subdirectory: " + actionArgs);
							String[] dirArgList = actionArgs.split(TFAARGSEP);

							String candDirectoryPath = dirArgList[0];
							TFACLogger.logger.debug("In remove subdirectory dirPath: " + candDirectoryPath);
							String nodeList = "";
							if (dirArgList.length > 1) {
								nodeList = dirArgList[1];
							}
							File cdFile = new File(candDirectoryPath);
							String cdCanonicalPath = cdFile.getCanonicalPath();
							String currentUser = reqUser;
							String fileOwner = (FileHelper.getFileOwner(cdCanonicalPath));

							TFACLogger.logger.debug("Remove Directory User : " + currentUser);
							TFACLogger.logger.debug("Directory Owner : " + fileOwner);

							if (fileOwner == null || fileOwner.equals(currentUser)) {
								TFACLogger.logger.debug("In remove subdirectory nodelist: " + nodeList);
								if ("".equals(nodeList) || "local".equals(nodeList)) {
									status = TFADirectoryManager.removeSubDirectories(cdCanonicalPath, out);
								} else {
									if (target_hostname.equals(myhostname)) {
										status = removeSubDirectoryInNodes(out, cdCanonicalPath, nodeList);
									}
								}
								out.println("DONE");
								TFACLogger.logger.debug("In remove subdirectory status: " + status);
								closeable = false;
							} else {
								out.print("User " + currentUser
										+ " does not have permission to remove the directory " + cdCanonicalPath);
								out.println("FAILED");
								return;
							}
							continue;
						}

						else if (action.equals("listtfausers")) {
							TFACLogger.logger.debug("ListTFAUsers for User : " + reqUser);
							// The requesting user is passed, so TFAAccessManager decides what the
							// listing contains.
							TFAAccessManager.listTFAUsers(out, reqUser);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printcollections")) {
							// With no arguments, params stays null. The text returned by
							// CollectionManager.printCollections is printed before DONE.
							String params = null;
							if (arguments != null && !arguments.equals("")) {
								TFACLogger.logger.debug("printcollections args: " + arguments);
								params = arguments.trim();
							}
							out.println(CollectionManager.printCollections(out, params, reqUser));
							out.println("DONE");
							closeable = false;
						} else if (inputLine.contains("actionstore")) {
							// This branch is matched by 'actionstore' anywhere in the line, not by
							// the action field. Arguments are
							// 'name:node:status:done:completeTime:requestArgs', with the last
							// field taking the rest of the line. A completion time of 'null'
							// leaves it unset; any other value is parsed with Date.parse.
							String[] args1 = arguments.split(":");
							String name = args1[0];
							String tpnodeName = args1[1];
							String status = args1[2];
							boolean done = Boolean.parseBoolean(args1[3]);
							String donet = args1[4];
							String var = arguments
									.substring(arguments.indexOf(args1[4]) + args1[4].length() + 1);
							Action action1 = new Action(name, myhostname, tpnodeName, var);
							action1.setActionStatus(status);
							action1.setActionComplete(done);
							if (!donet.equals("null"))
								action1.setActionCompleteTime(new Date(Date.parse(donet)));

							action1.store();
							out.println("SUCCESS");
							closeable = false;
						}

						else if (action.equals("syncAHFConfig")) {
							// Arguments, split with TFAARGSEP, carry a flag in field 1 ('1' means
							// push) and comma-separated keys in field 2. Only the receiving node
							// with the flag set pushes anything, but the success message is sent
							// in every case.
							boolean genOp = false;
							String keys = "";
							String[] parameters = null;
							String tfaUser = reqUser;
							if (arguments != null && !arguments.equals("")) {
								String filters = arguments.trim();
								String[] filterArgs = filters.split(TFAARGSEP);
								if (filterArgs.length >= 2 && filterArgs[1].equals("1")) {
									genOp = true;
								}
								if (filterArgs.length >= 3) {
									keys = filterArgs[2];
									parameters = filterArgs[2].split(",");
								}
							}
							if (genOp && target_hostname.equals(myhostname)) { 
								java.util.Properties prop = new java.util.Properties();
								// Values come from the user's own ahf.properties under
								// commonDataDir/config/user_<user>. If the file is missing, the
								// exception propagates to run()'s IOException handler, which ends
								// the session.
								String commonFilePath = Properties.commonDataDir + File.separator + "config" + File.separator + "user_" + tfaUser + File.separator + "ahf.properties";
								FileInputStream pis = new FileInputStream(commonFilePath);
								prop.load(pis);
								pis.close();
								
								if(parameters == null){//If no key is passed, sync every key from ahf.properties to the remote nodes
									parameters = prop.keySet().toArray(new String[0]);
								}
								String value = null;
								String remove = null;
								// Each key is sent to every remote node as a setconfig request
								// 'key=value:<user>:0:ahfconfig'. Values of password and
								// https_token keys come from Utilities.getpropertyValue_secret and
								// are kept out of the debug log.
								for(int i =0;i<parameters.length; i++) {
									TFACLogger.logger.debug("Syncing AHF config - "+parameters[i]);
									
									if ((parameters[i].indexOf(".password") >= 0) || (parameters[i].indexOf("https_token") >= 0) ){
										value=Utilities.getpropertyValue_secret(parameters[i], tfaUser);
									} else {
										value=prop.getProperty(parameters[i]);
									}
										
									if(value != null) {
										value = parameters[i] +"="+value;
										value = value+":"+tfaUser+":0:ahfconfig";
										if ( (parameters[i].indexOf(".password") < 0) && (parameters[i].indexOf("https_token") < 0) ) {
											TFACLogger.logger.debug("Remote request - setconfig:"+value);										
										}
										RemoteUtil.performActionsInRemoteNodes(value, out, "setconfig", "DONE", "FAIL", true);
									}else {
										// The first key without a value stops the loop. An
										// unsetconfig broadcast then carries the full key string,
										// including keys already pushed in this loop.
										remove="yes";
										break;
									}
								}
								
								if(remove != null && null != keys){
									TFACLogger.logger.debug("Removing configuration from ahf properties");
									String unset=target_hostname+":unsetconfig:"+keys+":"+tfaUser+":0:ahfconfig";
									TFACLogger.logger.debug("Remote request - "+unset);
									BroadcastMessage bm = new BroadcastMessage(unset);
									bm.broadcast();
								}
							}							
							out.println("Successfully synced AHF configuration");							
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("setconfig")) {
							// Only the grid owner from crsconfig_params and one fixed user name
							// may go on. getGridOwner returns '-1' when the file or its owner line
							// is missing.
							String gridOwner = getGridOwner();
							TFACLogger.logger.info("GRID OWNER : " + gridOwner);
							// Only the grid owner or the oracle user may change these config options
							boolean isGridOwner = reqUser.equals(gridOwner);
							boolean isOracleUser = reqUser.equals("oracle");
							if (!isGridOwner && !isOracleUser) {
								out.println("User " + reqUser
										+ " doesn't have access to perform this action. Please contact TFA Administrator.");
								out.println("FAIL");
							} else {
								TFACLogger.logger.debug("flags for setconfig : " + arguments);
								// Options and the cluster flag are split with TFAARGSEP. Two
								// fields give options and flag, so 'key=v:1' gives 'key=v' and
								// '1'. Three fields rejoin the first two as the options, so
								// 'a:b:1' gives 'a:b' and '1'. Without any colon the flag stays
								// '0'.
								String options = arguments.trim();
								String configFlag = "0";								
								if (arguments.contains(":")) {
									if (arguments.contains("_TFAARGSEP_")) {
										options = arguments.split(TFAARGSEP)[0].trim();
										configFlag = arguments.split(TFAARGSEP)[1].trim();
										arguments.split(":_TFAARGSEP_")[1].trim();
									}else if(arguments.split(TFAARGSEP).length==3) {
										String [] op=arguments.split(TFAARGSEP);
										options=op[0].trim()+":"+op[1].trim();
										configFlag=op[2].trim();
									} else {
										options = arguments.split(TFAARGSEP)[0].trim();
										configFlag = arguments.split(TFAARGSEP)[1].trim();
									}
								}
								
								// redact and sqlticker changes are always applied across the cluster
								if (options.contains("redact=") || options.contains("sqlticker"))
									configFlag = "1";

								// The value is the text between the first and second '=', so
								// 'k=a=b' gives 'a'.
								String[] params = options.trim().split("=");															
								if (params.length > 1) {
									String key = params[0].trim();
									String value = params[1].trim();

									// Only the grid owner can change redaction. The change updates
									// Global.redact and kvStr, persists the value and, on the
									// receiving node with flag '1', forwards the original
									// arguments to every remote node.
									if (key.equalsIgnoreCase("redact") && isGridOwner) {
										Global.redact = value.toString().toLowerCase();
										Global.kvStr.put("redact", value.toString().toLowerCase());
										Utilities.updateConfigPropertiesFile("redact", value);
										if (target_hostname.equals(myhostname) && configFlag.equals("1")) {
											TFACLogger.logger.debug("Setting flag "+key+" across cluster...");
											setConfigInAllNodes(out, arguments);
										}
									}else if(key.equalsIgnoreCase("sqlticker") && 
												isOracleUser && Properties.envType != null && Properties.envType.equals("ATP")
									) {
										// sqlticker can change only for the fixed user and only
										// when Properties.envType equals one specific value.
										// Setting it to false also clears the stored sqlticker
										// records.
										Global.kvBool.put(key, Boolean.parseBoolean(value));
										Utilities.updateConfigPropertiesFile(key, value);
										if( value.equalsIgnoreCase("false") ){
											SqlTickerUtilities.clearSqltickerRecords();
										}
										if (target_hostname.equals(myhostname) && configFlag.equals("1")) {
											TFACLogger.logger.debug("Setting flag " + key + " across cluster...");
											setConfigInAllNodes(out, arguments);
										}
									}else {
										// Any other key, or an allowed key from the wrong user, is
										// refused with FAIL, and DONE still follows.
										TFACLogger.logger.info("User " + reqUser
													+ " doesn't have access to perform this Config update. Config Option: " + key);
										out.println("User " + reqUser
													+ " doesn't have access to perform this Config update. Config Option: " + key
													   + "\nPlease contact TFA Administrator.");
											out.println("FAIL");
									}
								}
							}
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (closeable == true) {
							// Reached only when no branch matched. Once any action has set
							// closeable to false, an unknown action gets no reply.
							out.println("Unknown or Invalid Action received for user : " + reqUser);
							out.println("FAIL");
						}
					}
				}
			// Normal end of stream: the lock file is removed in case the client disconnected
			// without sending any command.
			checkAndRemoveFile(lockFile);
			
			TFACLogger.logger.debug("Closing and Exiting");
		} catch (SSLHandshakeException ex) {
			// Both handled exceptions remove the lock file before logging.
			checkAndRemoveFile(lockFile);
			TFACLogger.logger.error("SSLHandshakeException in running NonRootMessageHandler Thread" + ex.getMessage());
			ex.printStackTrace();

		} catch (IOException ioex) {
			checkAndRemoveFile(lockFile);
			TFACLogger.logger.error("IOException in running NonRootMessageHandler thread");
			ioex.printStackTrace();

		} finally {
			// Closes whatever the paths above left open. Resources already closed on a rejected
			// login were set to null and are skipped.
			try {
				if (null != out) {
					out.close();
				}

				if (null != in) {
					in.close();
				}

				if (null != tpkeyFStream) {
					tpkeyFStream.close();
				}

				if (null != socket && !socket.isClosed()) {
					socket.close();
				}
			} catch (IOException ex1) {
				TFACLogger.logger.error("Exception while closing resources: " + ex1.getMessage(), ex1);
			}
		}

	}

	/**
	 * Serves the actions whose handling does not depend on the requesting user; MessageHandler shares them.
	 * @return null if this is not such an action, else the new value of closeable
	 */
	Boolean runSharedAction(String action, String target_hostname, String arguments, PrintWriter out, boolean closeable) throws IOException {
		// Run mode, tfactl path and home are read again on every call instead of being taken from
		// run().
		String tfaRunMode = Properties.getTFARunMode();
		String TFACTL = Properties.getTFACtl();
		String tfa_home = Properties.getTFAHome();
		// The do/while(false) runs once. A 'continue' jumps to the false test and leaves the loop,
		// as does falling off the end of a branch, so every matched action reaches 'return
		// closeable'. Only the final else returns null. A branch that never assigns closeable
		// returns the caller's value unchanged.
		do {
						if (action.equals("checkTFAMain")) {
							// Liveness probe that leaves closeable as it was.
							out.println("CheckOK");
							out.println("DONE");
							continue;

						} else if (action.equals("getTFARunMode")) {
							// The reply format is 'TFA_RUN_MODE:<mode>'.
							out.println("TFA_RUN_MODE:" + tfaRunMode);
							out.println("DONE");
							closeable = false;
							continue;

						} else if (action.equals("checkTFAStatus")) {
							// Replies 'CheckOK!host!pid!port!version!build', plus '!<inventory
							// status>' unless the arguments contain 'noinv'. The port is this
							// host's entry in Global.getPortMapping(), unboxed to an int.
							String pid = getPidOfTFAMain();
							int portPrint = Global.getPortMapping().get(myhostname);
							String port = "" + portPrint;
							String buildID = Properties.getTFABuildID();
							if (arguments != null && arguments.trim().contains("noinv")) {
								out.println("CheckOK" + "!" + myhostname + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildID);
							} else {
								String statusa = getInventoryRunStatus();
								out.println("CheckOK" + "!" + myhostname + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildID + "!" + statusa);
							}
							// Only the receiving node asks every peer for the same status. The
							// relayed line names this host as its target, so a peer running this
							// branch fails the same check and answers only for itself.
							if (target_hostname.equals(myhostname)) {
								checkTFAMainInAllNodes(out);
							}
							out.println("DONE");
							continue;

						} else if (action.equals("Bye")) {
							// Only echoes the goodbye. The connection stays open until run()'s
							// read loop sees the end of the stream.
							out.println("Bye");
							out.println("DONE");
							continue;

						} else if (Thread.interrupted()) {
							// Checked only when the action matched none of the branches above it.
							// Thread.interrupted() also clears the thread's interrupt flag.
							out.println("Closing due to Interruption");
							out.println("Bye");
							out.println("DONE");

							TFACLogger.logger.info("Received Message to shutdown through Interrupt");
							continue;
						} else if (action.equals("checkversion")) {
							out.println("TFA Version : " + Properties.tfaVersion);
							out.println("DONE");
							continue;
						}

						else if (action.equals("runinventory")) {
							// The request is stored as an Action. SUCCESS is the only reply, with
							// no DONE after it.
							TFACLogger.logger.debug("Inside runinventory in NonRootMessageHandler : " + arguments);
							new Action(action, target_hostname, "tfactl", arguments).store();
							out.println("SUCCESS");
							closeable = false;

						}

						else if (action.equals("runodscan")) {
							// Refused while on-demand scanning is off or a real-time scan is
							// running; otherwise it is stored like runinventory.
							if (!Global.isOdScanOn()) {
								out.println("On Demand Scan is disabled");
								out.println("FAILED");
							} else if (Global.isRtScanRunning()) {
								out.println("Real Time scan is running");
								out.println("FAILED");
							} else {
								new Action(action, target_hostname, "tfactl", arguments).store();
								out.println("SUCCESS");
							}
							closeable = false;
						}

						else if (action.equals("getcollectionlogid")) {
							String uniqueCollectionID = Utilities.getCollectionLogId();
							out.println("LOG_ID=" + uniqueCollectionID);
							out.println("DONE");
							continue;
						}

						else if (action.equals("getdatetimefortag")) {
							// English is forced on Windows so day and month names don't follow the
							// system locale. The time zone is the configured system zone, not the
							// JVM default.
							SimpleDateFormat dateFmt = null;
							if (Properties.isWindows() == true)
								dateFmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
							else
								dateFmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

							dateFmt.setTimeZone(TimeZone.getTimeZone(Properties.getSystemTimeZone()));
							String command = dateFmt.format(new Date());
							out.println("TAG=" + command);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("parseevents")) {
							// Runs 'tfactl parseevents' and reads its output to the end into the
							// debug log, so DONE is sent only after the command's output stream
							// closes. A failure is logged and still answered with DONE.
							String args = "parseevents";
							TFACLogger.logger.debug("Trying to execute command : " + TFACTL + " " + args);

							BufferedReader is = null;
							try {
								Process proc = null;
								proc = ExecUtil.execute(TFACTL, args);
								is = new BufferedReader(new InputStreamReader(proc.getInputStream()));
								String line = null;

								while ((line = is.readLine()) != null) {
									TFACLogger.logger.debug("Parser Output : " + line);
								}
								TFACLogger.logger.debug("Successfully updated events in TFA ");

							} catch (Exception pe) {
								TFACLogger.logger.error("NonRootMessageHandler : Exception in parseevents");
							} finally {
								if (null != is) {
									is.close();
								}
							}

							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("createResponse")) {
							// Arguments after field 0 are '_TFAARGSEP_'-separated. The field after
							// '-json' is the original request array, and the one after it is the
							// collected per-node output. createJsonResponse merges the two.
							String[] arg = arguments.trim().split("_TFAARGSEP_");
							String[] args = new String[arg.length + 3];
							args[0] = "-tfahome";
							args[1] = tfa_home;
							args[2] = "-indexloc";
							String json = null, node = null;
							args[3] = Properties.outputDir + File.separator + "index";

							for (int i = 1; i < arg.length; i++) {
								args[3 + i] = arg[i];
								if (arg[i].contains("-json")) {
									json = arg[i + 1];
									node = arg[i + 2];
								}
							}

							out.flush();
							try {
								// A null result prints nothing and exceptions are only logged, so
								// the client may receive DONE alone.
								String result = createJsonResponse(node, json);
								if (null != result)
									out.println(result);
							} catch (Exception e) {
								TFACLogger.logger.error("Exception in creating response for query api request");
							}

							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("queryEvent")) {
							// On the receiving node the JSON is a list of user queries, which
							// getRequestPerNode turns into per-node search requests. On a peer it
							// is an array of already built requests to count locally.
							String args_str = arguments.trim();
							String[] arg = args_str.split("_TFAARGSEP_");
							String[] args = new String[arg.length + 3];
							args[0] = "-tfahome";
							args[1] = tfa_home;
							args[2] = "-indexloc";
							String json = null;
							args[3] = Properties.outputDir + File.separator + "index";

							for (int i = 1; i < arg.length; i++) {
								args[3 + i] = arg[i];
								if (arg[i].contains("-json")) {
									json = arg[i + 1];
								}
							}

							TFACLogger.logger.debug("Inside Non Root MessageHandler : indexSearch : ARGS: " + args_str);
							TFAIndexSearcher tfais = new TFAIndexSearcher(tfa_home, Properties.outputDir + File.separator + "index");

							String result = "";
							if (target_hostname.equals(myhostname)) {
								// An invalid JSON array gets 'Invalid JSON' and then DONE, with no
								// forwarding.
								if (!JSONUtil.isJSONValid(json)) {
									out.println("Invalid JSON");
								} else {
									ArrayList<EventQueryRequest> eventQueryRequestList = getRequestPerNode(json,
											target_hostname);
									// Request strings are grouped by node, so a node named in
									// several queries gets one forwarded message holding all of
									// them. For example, a query for 'all' and one for 'n2' put
									// both requests under n2.
									Map<String, ArrayList<String>> nodeRequestMap = new HashMap<String, ArrayList<String>>();
									for (EventQueryRequest eqr : eventQueryRequestList) {
										for (String node : eqr.getNodes()) {
											nodeRequestMap.putIfAbsent(node, new ArrayList<String>());
											nodeRequestMap.get(node).add(eqr.getRequest());
										}
									}
									TFACLogger.alertlogger.info("NODESET: " + nodeRequestMap.keySet());

									// forwarding queryEvent request to other nodes
									for (String node : nodeRequestMap.keySet()) {
										String status;
										if (!node.equals(target_hostname)) {
											TFACLogger.logger.debug(" queryEvent on node : " + node);
											// The list's toString gives a JSON array text such as
											// '[{...}, {...}]', placed in the field after '-json'.
											// A reply status other than DONE marks every event for
											// that node with -1 hits through writeErrorForHost.
											String cmd = "queryEvent:_TFAARGSEP__TFAARGSEP_-json_TFAARGSEP_"
													+ nodeRequestMap.get(node);
											TFACLogger.logger.info("Request on node " + node + nodeRequestMap.get(node));

											status = RemoteUtil.performActionsInNode(cmd, out, "queryEvent", "DONE",
													"FAIL", true, node);
											TFACLogger.logger.info("performActionsInNode " + node + " status : " + status);

											if (!status.equals("DONE")) {
												writeErrorForHost(nodeRequestMap.get(node).toString(), node, out);
											}
										}
									}

									// Requests for the receiving node are counted here. Each reply
									// line is 'name_SEP_host_SEP_hits', with -1 when the search
									// throws.
									ArrayList<String> nodeRequestForRemoteHost = nodeRequestMap.getOrDefault(target_hostname, new ArrayList<String>());

									for (String parsedJson : nodeRequestForRemoteHost) {
										try {
											String name = JSONUtil.getFieldFromJsonString("name", parsedJson);
											try {
												TFACLogger.logger.info("Getting hits for " + parsedJson + "on " + myhostname);
												int hits = tfais.getSearchHits(parsedJson);
												result = name + "_SEP_" + myhostname
														+ "_SEP_" + hits;
												out.println(result);
											} catch (Exception e) {
												result = name + "_SEP_" + myhostname
														+ "_SEP_" + "-1";
												out.println(result);
												TFACLogger.logger.error("Error in searching hits for the request : " + e.getMessage());
											}

										} catch (Exception e) {
											TFACLogger.logger.error("Error in searching hits for the request : " + e.getMessage());
										}
									}
								}
							} else {
								// On a peer each request object is counted and answered in the
								// same line format, using its 'name' field as the event name.
								JsonReader csvReader = Json.createReader(new StringReader(json));
								JsonArray rootObject = csvReader.readArray();
								csvReader.close();
								TFACLogger.logger.debug("jsonlist object  : " + rootObject);

								for (JsonValue singleObject : rootObject) {
									JsonObject jsonObj = (JsonObject) singleObject;
									JsonObject modifiedJson = jsonObj;

									try {
										TFACLogger.logger.info("Getting hits for json " + modifiedJson.toString());
										String event_name = modifiedJson.getString("name");
										TFACLogger.logger.debug("event_name : " + event_name);
										int hits;

										try {
											hits = tfais.getSearchHits(modifiedJson.toString());
											TFACLogger.logger.info("Adding to response: " + event_name + ":" + myhostname + ":" + hits);
											result = event_name + "_SEP_" + myhostname + "_SEP_" + hits;
											out.println(result);
										} catch (Exception e) {
											result = event_name + "_SEP_" + myhostname + "_SEP_" + "-1";
											out.println(result);
											TFACLogger.logger
													.error("Error in searching hits for the request : " + e.getMessage());
										}
									} catch (Exception e) {
										TFACLogger.logger
												.error("Error in searching hits for the request : " + e.getMessage());
									}

								}

							}
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("searchusingtnt")) {
							// Needs the inventory XML to exist. The tnt configuration is rebuilt
							// only when the XML's modification time differs from the time saved in
							// propfilets.bin.
							Boolean runConf = true;
							File xmlInv = new File(Properties.inventoryXMLFile);
							if (!xmlInv.exists()) {
								out.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
								out.println("Check status of inventory using tfactl print status command.");
							} else {
								Long fileTS = new Long(xmlInv.lastModified());
								TFACLogger.logger.debug("Checking if we need to create conf file, last mod " + fileTS);
								String propFileLP = Properties.extDir + File.separator + "tnt" + File.separator + "conf"
										+ File.separator + "propfilets.bin";
								File propCheck = new File(propFileLP);
								// The saved value is the first line of the file, parsed as
								// milliseconds.
								if (propCheck.exists()) {
									FileInputStream tpfis = new FileInputStream(propFileLP);
									BufferedReader tptpfpreader1 = new BufferedReader(new InputStreamReader(tpfis));
									String propers = tptpfpreader1.readLine();
									tpfis.close();
									tptpfpreader1.close();
									Long last = new Long(Long.parseLong(propers));
									TFACLogger.logger.debug("last run time " + last);
									if (fileTS.equals(last)) {
										runConf = false;
									}
								}
								if (runConf) {
									// The new timestamp is written before the rebuild command
									// runs, so a rebuild that fails is not retried until the
									// inventory XML changes again.
									BufferedWriter wr = new BufferedWriter(new FileWriter(propFileLP));
									wr.write(fileTS.longValue() + "");
									wr.close();
									String[] Aindexup = { "createtntprop", Properties.inventoryXMLFile,
											Properties.timezone };
									TFACLogger.logger.debug("Trying to execute command : " + TFACTL + " "
											+ String.join(" ", Aindexup));

									BufferedReader is = null;
									try {
										Process proc = null;
										proc = ExecUtil.execute(TFACTL, Aindexup, null, null);

										is = new BufferedReader(new InputStreamReader(proc.getInputStream()));
										String line;

										while ((line = is.readLine()) != null) {
											TFACLogger.logger.debug("TNT Configuration" + line);
										}
										TFACLogger.logger.debug("Successfully updated TNT Configuration in TFA ");

									} catch (Exception pe) {
										TFACLogger.logger.error("NonRootMessageHandler : Exception in searchusingtnt");
									} finally {
										if (null != is) {
											is.close();
										}
									}
								}

								String perlCmd = Properties.extDir + File.separator + "tnt" + File.separator + "bin"
										+ File.separator + "tnt";
								// Arguments are eight '~' fields, and the -1 limit keeps trailing
								// empty fields. Field 6 equal to '1' adds '-e', field 0 gives
								// '-p', field 3 gives '-t', field 4 gives '-s' and '-l' together
								// with field 5, or '-d' alone. Then field 2 is added, then field 1
								// unless a time was given. Field 7 filters hosts. For
								// 'a~b~c~~~~0~', the command is 'tnt -p a c b'.
								String[] args = arguments.split("~", -1);
								List<String> argslist = new ArrayList<String>();
								argslist.add(perlCmd);
								String node = args[7].trim();
								if (args[6].trim().equals("1")) {
									argslist.add("-e");
								}
								if (!args[0].trim().equals("")) {
									argslist.add("-p");
									argslist.add(args[0].trim());
								}
								if (!args[3].trim().equals("")) {
									argslist.add("-t");
									argslist.add(args[3].trim());
								}
								boolean userTime = false;
								if (!args[4].trim().equals("")) {
									userTime = true;
									if (!args[5].trim().equals("")) {
										argslist.add("-s");
										argslist.add(args[4].trim());
										argslist.add("-l");
										argslist.add(args[5].trim());
									} else {
										argslist.add("-d");
										argslist.add(args[4].trim());
									}
								}
								argslist.add(args[2].trim());

								if (!userTime) {
									argslist.add(args[1].trim());
								}

								// Runs on this node when the host filter is empty or contains this
								// host's name as a substring. The search output is streamed
								// straight to the client.
								if (node.equals("") || node.indexOf(myhostname) >= 0) {

									String[] executeCmd = new String[argslist.size()];
									executeCmd = argslist.toArray(executeCmd);
									BufferedReader input = null;
									Process proc = null;
									try {
										proc = ExecUtil.execute(Properties.getPerlPath(), executeCmd, null, null);
										input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
										String searchResult;
										while ((searchResult = input.readLine()) != null) {
											out.println(searchResult);
										}
									} catch (Exception e) {
										TFACLogger.logger.error("NonRootMessageHandler : Exception in searchusingtnt");
									} finally {
										if (null != input) {
											input.close();
										}
									}

								}
								// Only the receiving node forwards, and doSearchInAllNodes applies
								// the same host filter.
								if (target_hostname.equals(myhostname)) {
									doSearchInAllNodes(out, arguments);
								}
							}
							out.println("DONE");
							closeable = false;
							continue;

						}

						else if (action.equals("searchInventory")) {
							// Each non-empty '_TFAARGSEP_' field must be 'key=value'. A later
							// duplicate key overwrites an earlier one.
							String args_str = arguments.trim();
							String[] args = args_str.split("_TFAARGSEP_");
							HashMap<String, String> requestMap = new HashMap<String, String>();

							for (int i = 0; i < args.length; i++) {
								if (!args[i].equals("")) {
									String[] s = args[i].split("=");
									requestMap.put(s[0], s[1]);
								}
							}
							FileEntity.getFilesFromStore(out, requestMap);
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("deregisterNode")) {
							// Deregisters on this node in every case. '-c' on the receiving node
							// also forwards the request to all remote nodes.
							boolean clean = false;
							if(arguments == null || arguments.equals("")) {
								//do nothing
							}else{
								arguments = arguments.trim();
								TFACLogger.logger.info("deregisterNode: ARGS - "+arguments);
								
								String[] args = arguments.split("_TFAARGSEP_");
								for (int i = 0; i < args.length; i++) {
									if(args[i].equals("-c")) {
										clean = true;
									}									
								}
							}
							Utilities.deregisterNode(out, arguments);
							
							if(clean) {
								if(target_hostname.equals(myhostname)) {
									RemoteUtil.performActionsInRemoteNodes(arguments, out, "deregisterNode", "DONE", "FAIL", true);
								}
							}							
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printFileMetadata")) {
							// Uses the same node rules as deleteFileMetadata but without an owner
							// filter. Local metadata is printed as '<host>_TFAOPSEP_<metadata>'
							// after any remote output, and shows 'null' when no -files were given.
							String args_str = arguments.trim();
							TFACLogger.logger.info("printFileMetadata, ARGS:"+args_str);
							String[] args = args_str.split("_TFAARGSEP_");
							
							boolean isLocalOnly = false;
							List<String> fileList = null;
							String fileMetadata = null;
							
							if(args[0].equals("-local") || args[0].equalsIgnoreCase(myhostname) || args[0].equals("")) {
								isLocalOnly = true;
							}
							
							for (int i = 1; i < args.length; i++) {
								if (args[i].equals("-files")) {
									fileList = new ArrayList<String>(Arrays.asList(args[++i].split(",")));
								}
							}
							TFACLogger.logger.info("get FileMetadata for " + fileList + " files");
							
							if (fileList != null) {
								fileMetadata = FileEntity.getFileMetadata(fileList);								
							}
							
							if (!isLocalOnly && target_hostname.equals(myhostname)) {
								String[] nodeList=null;
								
								if(args.length >1 && args[ 0 ] !=null && !args[0].equals("-all")){
									nodeList=args[0].split(",");
								}
								
								if(nodeList != null) {
									for (String node : nodeList) {
										if(!node.equals("local")) {
											RemoteUtil.performActionsInNode(args_str, out, "printFileMetadata", "DONE", "FAIL", true, node);	
										}
									}
								}else {
									RemoteUtil.performActionsInRemoteNodes(args_str, out, "printFileMetadata", "DONE", "FAIL", true);
								}
							}							
							out.println(myhostname + "_TFAOPSEP_" + fileMetadata);
							TFACLogger.logger.info("printFileMetadata, Response:" + fileMetadata);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("indexElement")) {
							// Field 2 selects the input: '-json' with the document inline in field
							// 3, or '-jsonfile' with a path in field 3. Anything else, or a
							// missing file, sends the error line and FAIL.
							boolean isClean=false;
							String args_str = arguments.trim();
							TFACLogger.logger.info("indexElement: ARGS - "+args_str);
							
							String[] localArgs = null;
							String[] cmdArgs = args_str.split("_TFAARGSEP_");
							BufferedReader reader = null;
							boolean goodToContinue = true;
                            String locStatus = "DONE";
							String jsonFile = "";
                            if(cmdArgs[2].equalsIgnoreCase("-json")) {
    							reader = new BufferedReader(new StringReader(cmdArgs[3]));
    						}else if(cmdArgs[2].equalsIgnoreCase("-jsonfile")){
    							jsonFile = cmdArgs[3];
    							try {
    								reader = new BufferedReader(new FileReader(jsonFile));
    							}catch(FileNotFoundException e) {
    								TFACLogger.logger.error("File not found: " + cmdArgs[3]);
    								goodToContinue = false;
    							}
    						}else {
    							goodToContinue = false;
    						}
                            
                            if(goodToContinue) {
                            	 try {
                            		 String json = "";
                            		 String line;
    								 // Each input line is a separate JSON document. Lines whose
    								 // data type cannot be read are skipped.
    								 while ((line = reader.readLine()) != null) {
    									json = line.trim();
    									String data_type = "";
    									try {
    										data_type = JSONUtil.getFieldFromJsonString("data_type", json);
    									}catch(Exception e) {
    										TFACLogger.logger.info("indexElement could not determine data type for json: " + json, e);
    										continue;
    									}
    									// Data types listed in Global.dbUtlSqlTickerDataTypes go
    									// to the sqlticker indexer, and only while sqlticker is
    									// on. Otherwise the whole request stops with FAIL. All
    									// other types are indexed through TFAIndexer.indexElement.
    									if(!Global.dbUtlSqlTickerDataTypes.containsKey(data_type)) {
    										// The index arguments are rebuilt for every line: four
    										// prefix slots, then each field i in slot 4+i. '-c' is
    										// written as '-l', and '-jsonfile' with its path is
    										// replaced by '-json' and the current line.
    										localArgs = new String[cmdArgs.length + 4];
        									localArgs[0] = "-tfahome";
        									localArgs[1] = tfa_home;
        									localArgs[2] = "-indexloc";
        									localArgs[3] = Properties.outputDir + File.separator + "index";                    										
    									
        									TFACLogger.logger.debug("indexElement: TFAHOME - "+localArgs[1]);
        									TFACLogger.logger.debug("indexElement: INDEXLOC - "+localArgs[3]);
        									
        									for (int i = 0; i < cmdArgs.length; i++) {
                                        			if(cmdArgs[i].equals("-c")) {
                                        				isClean = true;
                                        				localArgs[4 + i] = "-l";
                                        			}else if(cmdArgs[i].equals("-jsonfile")) {
                                        				localArgs[4 + i] = "-json";
                                        				i = i+1;
                                        				localArgs[4 + i] = Utilities.unMaskSplChars(json);
                                        			}else {
                                        				localArgs[4 + i] = Utilities.unMaskSplChars(cmdArgs[i]);
                                        			}									
        									}
        									TFAIndexer.indexElement(localArgs);
        									// A '-c' request is forwarded to all remote nodes once
        									// for each indexed line.
        									if (isClean && target_hostname.equals(myhostname)) {
        										performActionsInRemoteNodes(args_str, out, "indexElement", "DONE", "FAIL", true);
        									}
    									}else{
    										if(Global.kvBool.get("sqlticker")){
    											TFAIndexer.indexSqlTickerElement(data_type, jsonFile, json);
    										}
    										else {
    											TFACLogger.isalogger.error("indexElement SQLTicker is off, not possible to process data_type: " + data_type + " jsonFile: " + jsonFile);
    											out.println("Could not index json file as sqlticker's payload consumption is disable");
    											locStatus = "FAIL";
    											break;
    										}
    									}
    								 }                                    									
    							     }catch(Exception e) {
    							    	 TFACLogger.logger.error("indexElement failed message: " + e.getMessage(), e);
    							    	 out.println("Could not process request due to an exception: " + e.getMessage());
                                         locStatus = "FAIL";
    							     }
                            	 }else {
                            		 out.println("Could not find the json file or invalid flag provided");
                                     locStatus = "FAIL";
                            	 }
                            	 if(null != reader) {
                                 	reader.close();
                                 }
    							
    							// DONE or FAIL serves as the terminator line.
    							out.println(locStatus);
								closeable = false;
								continue;
						}
							
						else if (action.equals("indexMetadata")) {
							// 'showdatatypes' lists the indexed data types, and 'showfields' lists
							// the fields of the data type named in field 1. Any other request
							// prints only DONE.
							String result = null;
							String args_str = arguments.trim();
							String[] args = args_str.split("_TFAARGSEP_");
							
							if (args[0].contains("showdatatypes")) {
								TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : ARGS: " + args_str);
								result = TFAIndexManager.getDataTypes(tfa_home);
								TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : RESULT: " + result);
								out.println(result);
							}else if (args[0].contains("showfields")) {
								TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : ARGS: " + args_str);
								String indexLoc = Properties.outputDir + File.separator + "index";
								TFAIndexSearcher tfais = new TFAIndexSearcher(tfa_home, indexLoc);
								result = tfais.getFieldsForDatatype(args[1]);
								TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : RESULT: " + result);
								out.println(result);
							}

							out.println("DONE");
							closeable = false;
							continue;
						}						

						else if (action.equals("checkdbexistence")) {
							// Arguments are 'db' or 'db:host1,host2'; see checkDbExistence.
							TFACLogger.logger.debug("ActionArgs in checkdbexistence: " + arguments);
							if (checkDbExistence(arguments, target_hostname)) {
								out.println("DB EXISTS");
							} else {
								out.println("DB DOES NOT EXIST");
							}
							out.println("DONE");
							closeable = false;
							continue;

						} else if (action.equals("checkrepositoryisopen")) {
							if (RepositoryManager.getInstance().isRepositoryOpen()) {
								out.println("Repository is open");
							} else {
								out.println("Repository is full and closed");
							}
							out.println("DONE");
							closeable = false;
							continue;

						} else if (action.equals("checktagexists")) {
							// On the receiving node, arguments are 'tag:hosts' with the hosts
							// separated by spaces, and only peers are asked. On a peer, the tag is
							// a directory name under the repository, and a match prints a message
							// before DONE.
							String tag = arguments.split(":")[0];
							if (myhostname.equals(target_hostname)) {
								String remoteHost = arguments.split(":")[1];
								if (remoteHost != null) {
									checkTagExistsInNodes(out, remoteHost, tag);
								}
							} else {
								if (new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag)
										.exists()) {
									TFACLogger.logger
											.debug("Tag " + tag + " already exists in host " + myhostname);
									out.println("Tag already exists in host " + myhostname);
								}
							}
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("checkdirectory")) {
							// Both directory-check actions reply with SUCCESS as the terminator,
							// with no DONE.
							TFADirectoryManager.checkDirectory(target_hostname, arguments);
							out.println("SUCCESS");
							closeable = false;
						} else if (action.equals("donecheckingdirectory")) {
							TFADirectoryManager.doneChecking(target_hostname, arguments);
							out.println("SUCCESS");
							closeable = false;
						}

						else if (action.equals("printbuildversion")) {
							out.println(Properties.getTFABuildID());
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("printprotocols")) {
							// Each line ends with '!<host>', so lines relayed from several nodes
							// can be told apart.
							TFACLogger.logger.debug("Print Protocols Requested");
							out.println("Available : " + Global.availableProtocols + "!" + myhostname);
							out.println("Restricted : " + Global.restrictedProtocols + "!" + myhostname);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("manageips")) {
							// The first space-separated token is the collection id. The rest is
							// stored as the command arguments, together with the current time.
							String cmdArgs = arguments;
							String cid = cmdArgs.split(" ")[0];
							boolean hasReqIpsReq = TFAIpsManager.addTFAIps( cid, Calendar.getInstance().getTime(), cmdArgs.replace(cid + " ", ""));
							if(hasReqIpsReq) {
								out.println("SUCCESS");
							}
							else {
								out.println("FAILED");
							}
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("removeips")) {
							if(TFAIpsManager.removeTFAIps(arguments)) {
								out.println("SUCCESS");
							}
							else {
								out.println("FAILED");
							}
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("resumeips")) {
							// A null status from resumeTFAIps means nothing was found and is
							// reported as FAILED.
							String status = TFAIpsManager.resumeTFAIps(arguments);
							boolean dataFound = false;
							if(status != null) {
								out.println(status);
								out.println("SUCCESS");
								dataFound = true;
							}
							if(!dataFound){
								out.println("FAILED");
							}
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("getsuspendedips")) {
							List<TFAIps> allips = TFAIpsManager.getAllTFAIps();
							for(TFAIps ips : allips) {
								out.println(ips.getCollectionId() + " " + ips.getTimestamp() + " " + ips.getCmdArgs());
							}
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if (action.equals("testmail")) {
							// The recipient is the text before the first ':'. Success is reported
							// as soon as notification.start() returns.
							Notification notification = new Notification();
							String [] dataL = arguments.split(":");
							notification.setTo(dataL[0].trim());
							notification.setFrom("tfa");
							notification.setSubject("Test Mail From TFA");
							notification.setMessage("This is test Message from TFA");
							notification.start();					
							out.println("Successfully sent mail to " + dataL[0].trim());
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("checktfaaccess")) {
							// The access checks from here down reply with SUCCESS or FAILED, or
							// with a grant line and DONE, and leave closeable false.
							String[] dataL = arguments.split(":");
							if (TFAAccessManager.checkUserAccess(dataL[0].trim())) {
								out.println("SUCCESS");
							} else {
								out.println("FAILED");
							}
							closeable = false;
							continue;
						}
						
						else if (action.equals("checkuserpromoted")) {
							// Only the first space-separated token is checked.
							if (TFAAccessManager.isPromotedUser(arguments.split(" ")[0].trim())) {
								out.println("SUCCESS");
							} else {
								out.println("FAILED");
							}
							closeable = false;
							continue;
						}

						else if (action.equals("checkaccessonremote")) {
							// Arguments are 'user:node'. TFAAccessManager.checkUserAccessOnRemote
							// is given the writer as well.
							String[] dataL = arguments.split(":");
							if (TFAAccessManager.checkUserAccessOnRemote(dataL[0].trim(), dataL[1].trim(), out)) {
								out.println("SUCCESS");
							} else {
								out.println("FAILED");
							}
							closeable = false;
							continue;
						}

						else if (action.equals("checkuseraccess")) {
							// Only a granted user gets a line, so a denied user sees just DONE.
							String[] dataL = arguments.split(":");
							if (TFAAccessManager.checkUserAccess(dataL[0].trim())) {
								out.println("ACCESS GRANTED");
							}
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printExaDom0")) {
							TFACLogger.logger.debug("Inside printExaDom0 for : " + arguments);

							// A missing registration is sent as the literal 'NULL'.
							String exaDom0Host = ExaDom0RegistryManager.getRegisteredExaDom0Host();

							if (exaDom0Host == null) {
								out.println("NULL");
							} else {
								out.println(exaDom0Host);
							}

							out.println("DONE");
							closeable = false;
							continue;

						} else if (action.equals("gethashkey")) {
							String hashKey = GPNPProfileXMLReader.getInstance().getHashKey();
							out.println(hashKey);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("showactionmonitor")) {
							Action.printAll(out, null);
							out.println("DONE");
							closeable = false;
							continue;
						}
						
						else if(action.equals("getLogDirectory")){
							// Location replies from here on end with '!', so readers must strip
							// it.
							out.println(Properties.logDir.trim() + "!");
							out.println("DONE");
							closeable = false;
							continue;
						}
						else if(action.equals("getInventoryLocation")){
							// Asks only the named node when it is not this host. The peer sees its
							// own name in the arguments and answers with its local directory.
							String node = arguments.trim();						
							if(myhostname.equals(node)){
								out.println(Properties.inventoryDir.trim() + "!");
							}else {
								dumpRemoteInventoryLocation(out, node);								
							}							
							out.println("DONE");
							closeable = false;
							continue;
						}	
						
						else if (action.equals("printrepository")) {
							// Without arguments this node prints its own repository; with
							// arguments it does not. In both cases the receiving node asks every
							// remote host.
							String nodeList = "";
							if(arguments == null){
								RepositoryManager.getInstance().printRepository(out);
							}else{
								nodeList = arguments.trim();
							}
							if (target_hostname.equals(myhostname)) {
								dumpRepositoryInAllNodes(out, nodeList);
							}
							out.println("DONE");
							closeable = false;
							continue;
						}else if (action.equals("printlocationofrepository")) {							
							String repositoryDir = RepositoryManager.getInstance().getDirectory();
							TFACLogger.logger.info("printlocationofrepository" + repositoryDir);
							out.println(repositoryDir);							
							out.println("DONE");
							closeable = false;
							continue;
						}else if(action.equals("getRepositoryLocation")){
							String node = arguments.trim();							
							if(myhostname.equals(node)){
								out.println(RepositoryManager.getInstance().getDirectory() + "!");								
							}else {
								dumpRemoteRepositoryLocation(out, node);								
							}							
							out.println("DONE");
							closeable = false;
							continue;
						}else if(action.equals("getReplacedHostName")){
							String hostName = arguments.trim();
							// Sends the masking replacement that StringUtil holds for the given
							// host name.
							String replacementFor = StringUtil.getReplacementFor(hostName);
							out.println(replacementFor + "!");
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("printmaxsizeofrepository")) {
							out.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printactions")) {
							// Local actions are printed first, then each peer's list for the same
							// filter when this is the receiving node.
							Action.printAll(out, arguments);
							if (target_hostname.equals(myhostname)) {
								dumpActionsInAllNodes(out, arguments);
							}
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printOngoingCollections")) {
							// Same pattern as printactions, for ongoing collections.
							Action.getOngoingCollections(out);
							if (target_hostname.equals(myhostname)) {
								dumpOngoingCollectionsInAllNodes(out);
							}
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printtfahome")) {
							String tfaHomePath = tfa_home;
							TFACLogger.logger.debug("Inside print printtfahome " + tfaHomePath);
							if (tfaHomePath != null) {
								out.println(tfaHomePath);
							} else {
								out.println("");
							}
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("uploadstatus")) {
							// Prints true or false. Empty arguments print false without checking.
							TFACLogger.logger.debug("Upload Status Args : " + arguments);
							String actionArgs = null;
							if (arguments != null && arguments.length() > 0) {
								actionArgs = arguments;
							}
							boolean isUploaded = false;
							if (actionArgs != null) {
								isUploaded = UploadCollection.getCollectionUploadStatus(actionArgs);
							}
							out.println(isUploaded);
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printuploads")) {
							// With no arguments every upload is printed; otherwise only the one
							// named.
							TFACLogger.logger.debug("Upload Collection Args : " + arguments);
							String actionArgs = null;
							if (arguments != null && arguments.length() > 0) {
								actionArgs = arguments;
							}
							if (actionArgs != null) {
								UploadCollection.printCollection(out, actionArgs);
							} else {
								UploadCollection.printCollections(out);
							}
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printcollectionstatus")) {
							TFACLogger.logger.debug("Print Collection Status Args : " + arguments);
							String actionArgs = null;
							if (arguments != null && arguments.length() > 0) {
								actionArgs = arguments;
							}

							if (actionArgs != null) {
								Action.getCollectionStatus(out, actionArgs);
							}
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printcollection")) {
							TFACLogger.logger.debug("Print Collection Args : " + arguments);
							String actionArgs = null;
							if (arguments != null && arguments.length() > 0) {
								actionArgs = arguments;
							}

							if (actionArgs != null) {
								CollectionManager.printCollection(out, actionArgs);
							}
							out.println("DONE");
							closeable = false;
						}
						
						else if (action.equals("stopcollection")) {
							// isLocal is true on the receiving node. The text returned by
							// stopCollection is the only reply line, with no DONE.
							String collectionId = arguments.trim();
							boolean isLocal = false;
							if (target_hostname.equals(myhostname)) {
								isLocal = true;
							}
							out.println(CollectionManager.stopCollection(collectionId, out, isLocal));
							closeable = false;
						}

						else if (action.equals("printhosts")) {
							TFACLogger.logger.debug("Print Hosts Requested");
							TFAHost.printAll(out);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("getsubcompvalues")) {
							TFACLogger.logger.info("getsubcompvalues: " + arguments);
							out.print(ComponentEntityManager.getSubCompValues(arguments.trim()));
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printevents")) {
							// The window is in seconds, one day (86400) by default. '-since 6h'
							// gives 21600 and '-since 2d' gives 172800. Any other unit keeps the
							// default.
							long timeDiff = 24 * 60 * 60;
							String args_str = arguments.trim();
							String[] args = args_str.split(" ");
							List<String> sysName = new ArrayList<String>();
							for (int i = 0; i < args.length; i++) {
								String arg = args[i].trim();
								if (arg.equalsIgnoreCase("-since")) {
									String timeInterval = args[i + 1];
									if (timeInterval.endsWith("h")) {
										String timeInHours = timeInterval.substring(0,
												timeInterval.indexOf("h"));
										if (timeInHours != null) {
											int td = new Integer(timeInHours);
											timeDiff = 60 * 60 * td;
											TFACLogger.logger.debug(
													"timeInHours " + td + " diffInSecs " + timeDiff);
										}
									}
									else if (timeInterval.endsWith("d")) {
										String timeInDays = timeInterval.substring(0,
												timeInterval.indexOf("d"));
										if (timeInDays != null) {
											int td = new Integer(timeInDays);
											timeDiff = 24 * 60 * 60 * td;
											TFACLogger.logger.debug(
													"timeInDays " + td + " diffInSecs " + timeDiff);
										}
									}
								}
								
								// '-cell all' reads cell names from cellnames.txt, one per line,
								// and does nothing if the file is missing. Otherwise a comma list
								// follows the flag.
								if (arg.equalsIgnoreCase("-cell")) {
									if(args[i+1].equalsIgnoreCase("all")){
										BufferedReader br = null;
										String cellnames = Properties.internalDir+File.separator+"cellnames.txt";
										if(new File(cellnames).exists()){
											try {
												br = new BufferedReader(new FileReader(cellnames));
												String line = null;
												while ((line = br.readLine()) != null) {
													sysName.add(line.trim());
												}
											}
								            catch (FileNotFoundException e) {
								            	TFACLogger.logger.error("NonRootMessageHandler : FileNotFoundException encountered in printevents");
								            }
								            catch ( IOException ioe){
								            	TFACLogger.logger.error("NonRootMessageHandler : IOException encountered in printevents");
								            }
											finally 
											{ 
												if(null != br)
												{
													br.close();
												}
											}
										}
										
									}else{
										String cellN = args[i + 1];
										String[] cells = cellN.split(",");
										for (String cell : cells) {
											sysName.add(cell.trim());
										}
									}
								}
							}
							// Events are printed in a fixed order: startups, shutdowns, generic,
							// then AdrIncident. The XML event lists are added only when at least
							// one cell is named.
							InstanceStartup.printEvents(out, timeDiff);
							InstanceShutdown.printEvents(out, timeDiff);
							Generic.printEvents(out, timeDiff);
							AdrIncident.printEvents(out, timeDiff);
							if (sysName.size() > 0) {
								InstanceStartup.printXMLEvents(out, timeDiff, sysName);
								InstanceShutdown.printXMLEvents(out, timeDiff, sysName);
								Generic.printXMLEvents(out, timeDiff, sysName);
							}
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printstartups")) {
							TFACLogger.logger.debug("Print Startups Requested");
							InstanceStartup.printAll(out);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printshutdowns")) {
							TFACLogger.logger.debug("Print Shutdowns Requested");
							InstanceShutdown.printAll(out);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printgenericevent")) {
							TFACLogger.logger.debug("Print Generic Events Requested");
							Generic.printAll(out);
							out.println("DONE");
							closeable = false;
							continue;
						}
						else if (action.equals("printadrincidents")) {
							TFACLogger.logger.debug("Print ADR Incidents Requested");
							AdrIncident.printAll(out);
							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printinventory")) {
							// Empty or 'local' prints this node's inventory. Anything else goes to
							// dumpInventoryInNodes.
							TFACLogger.logger.debug("Print Inventory Requested " + arguments);
							if (arguments == null || arguments.trim().equals("") || arguments.trim().equals("local")) {
								TFAInventoryManager.printInventory(out);
							} else {
								String node = arguments.trim();
								dumpInventoryInNodes(out, node);
							}
							out.println("DONE");
							closeable = false;
							continue;
							
						}

						else if (action.equals("printinventorymerge")) {
							TFACLogger.logger.debug("Print Inventory For Merge Requested");
							TFAInventoryManager.printInvFilesForMerge(out, arguments);
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("printdirectories")) {
							// Arguments are 'type:collectionType:permission:nodes'. With fewer
							// fields, the exception is logged and the fields read so far are kept,
							// which leaves nodes null so that only this node prints.
							TFACLogger.logger.debug("Inside printdirectories " + arguments);
							String nodeList = null;
							String type = "";
							String collectionType = "";
							String permission = "";
							if (arguments != null && !arguments.trim().equals("")) {
								try {
									String arg1 = arguments;
									String[] filters = arg1.split(":");

									if (filters != null) {
										type = filters[0];// type
										collectionType = filters[1];// collect Type
										permission = filters[2];// permission
										nodeList = filters[3];// NodeList
									}
								} catch (Exception ex) {
									TFACLogger.logger.error("Exception in printdirectories : " + ex.getMessage());
								}
							}

							TFACLogger.logger.debug("Inside printdirectories comp: " + type + " policy: " + collectionType + " permission: " + permission + " nodes: " + nodeList);

							if(nodeList != null && !nodeList.equals("") && !nodeList.equals("local"))
								dumpDirectoriesInNodes(out, nodeList, type, collectionType, permission);
							else
								TFADirectoryManager.dumpDirectories(out, type, collectionType, permission);

							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printinvrunstat")) {
							InventoryRun.print(out);
							if (target_hostname.equals(myhostname)) {
								dumpInventoryRunStatsInAllNodes(out);
							}
							out.println("DONE");
							closeable = false;
						}

						else if (action.equals("lastrediscoveryrun")) {

							// Prints nothing but DONE while no periodic checker thread exists or
							// it has not run yet.
							if (Global.getPeriodicCheckerThread() != null) {
								Date lastRun = Global.getPeriodicCheckerThread().getLastRediscoveryRun();
								if (lastRun != null) {
									out.println(lastRun);
								}
							}

							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printconfig")) {

							// Arguments are '~'-separated 'key=value' pairs. 'node' must be
							// present, 'name' selects the config, and 'match=true' sets invMatch.
							TFACLogger.logger.debug("Print Config Requested " + arguments);
							String[] cmdArgs = arguments.split("~");

							Map<String, String> argsMap = new HashMap<String, String>();
							for (int i = 0; i < cmdArgs.length; i++) {
								argsMap.put(cmdArgs[i].split("=")[0].trim(), cmdArgs[i].split("=")[1].trim());
							}
							Boolean invMatch = false;
							if (null != argsMap.get("match") && argsMap.get("match").equals("true")) {
								invMatch = true;
							}

							if (argsMap.get("node").equalsIgnoreCase("local")) {
								ConfigManager.printConfig(out, argsMap.get("name"), invMatch);
							} else {
								dumpConfigInNodes(out, argsMap.get("node"), argsMap.get("name"));
							}

							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printinternalconfig")) {

							TFACLogger.logger.debug("Print Internal Config Requested " + arguments);

							out.println("Number of Threads to inventory files in parallel : "
									+ Global.getThreadPoolSizeForInventory() + "\n");
							out.println("File Count to switch inventory to parallel file processing : "
									+ Global.getFileCountInventorySwitch() + "\n");

							if (Global.isInternalSearchString()) {
								out.println("Search String based script execution : ON\n");
							} else {
								out.println("Search String based script execution : OFF\n");
							}
							if (Global.isCollectAllDirsByFile()) {
								out.println("Collect All Directories by XML file : ON\n");
							} else {
								out.println("Collect All Directories by XML file : OFF\n");
							}

							String exadom0host = ExaDom0RegistryManager.getRegisteredExaDom0Host();
							if (exadom0host != null) {
								out.println("Registered ExaDom0 Host: " + exadom0host + "\n");
							}

							out.println("DONE");
							closeable = false;
							continue;
						}

						else if (action.equals("printlog")) {
							out.println("Node: " + myhostname);
							out.println("Feature Not Available: ");
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("blackout")) {
							TFACLogger.logger.debug("Blackout Arguments : " + arguments);
							Blackout.processBlackoutUserRequest(arguments,out);
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("isCrsBlackout")) {
							// Replies with SrvmHelper's current isCrsBlackout flag.
							out.println("isCrsBlackout=" + SrvmHelper.isCrsBlackout);
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("uploadtooss")) {
							// A URL that is unset, empty or the literal 'null' is refused.
							// Otherwise Utilities.upload_to_OSS does the upload and any reporting.
							if(Global.ossUrl == null || Global.ossUrl.isEmpty() || Global.ossUrl.equals("null")){
								out.println("FAILED: Object storage properties are not set");
							}else{
								Utilities.upload_to_OSS(arguments);
							}
							out.println("DONE");
							closeable = false;
							continue;
						} else if (action.equals("uploadtomos")) {
							// Arguments are 'SR~file1:file2', and ewallet.p12 must exist in the
							// home directory. Each file is uploaded by its own SRUpload, and a
							// status of 0 counts as success for that file.
							String walletPath = tfa_home + File.separator + "ewallet.p12";
							String[] args = arguments.split("~");
							if (args.length >= 2) {
								String SR = args[0];
								String fileNames = args[1];
								File walletFp = new File(walletPath);

								if (!walletFp.exists()) {
									TFACLogger.logger.info("MOS Upload: Wallet file does not exists");
									out.println("MOS setup needs to be done to use -wallet option");
									out.println("Run: tfactl setupmos");									
								} else {
									int status = 0;
									String[] files = fileNames.split(":");
									TFACLogger.logger.debug("MOS Upload: Uploading files to sr - " + SR);
									for (int i = 0; i < files.length; i++) {
										TFACLogger.logger.debug("MOS Upload: Uploading file  - " + files[i]);
										SRUpload uploadFile = new SRUpload(Properties.getAHFHome());
										uploadFile.sr = SR;
										uploadFile.fileToUpload = files[i];
										status = uploadFile.upload();
										if (status == 0) {
											out.println("Sucessfully uploaded file - " + files[i]);
										}else{
											TFACLogger.logger.debug("MOS Upload: Upload failed for the file - " + files[i]);
											out.println("Upload failed for the file - " + files[i]);
										}
									}
								}
								closeable = false;
							}else{
								TFACLogger.logger.info("MOS Upload: Missing SR/Files arguments");
								out.println("Missing SR/Files arguments");
							}
							out.println("DONE");
							continue;
						} else if (action.equals("getAPIResult")) {							
							TFACLogger.logger.debug("Calling getAPIResult with args" + arguments);
							String result = TFAAPIManager.getInstance().dispatchAPI(arguments);	
							out.println(result);
							out.println("DONE");
							closeable = false;
							continue;
						}
						else {
							// Returning null tells run() to try its user-scoped actions.
							return null;
						}
		} while (false);
		return closeable;
	}

	/**
	 * Relays the request to every host except this one, printing their replies.
	 */
	private void processRequestOnRemoteNodes(PrintWriter outToClient,String remoteRequest) {
		processRequestOnRemoteNodes(outToClient, remoteRequest, null, true);
	}
	
	/**
	 * Relays the request to the given hosts only, printing their replies.
	 */
	private void processRequestOnRemoteNodes(PrintWriter outToClient,String remoteRequest, List<String> requestedNodes) {
		processRequestOnRemoteNodes(outToClient, remoteRequest, requestedNodes, true);
	}
	
	/**
	 * Sends one request line to each node in turn, skipping this host by case-insensitive name.
	 * Each reply line is relayed until that node sends DONE or a line starting with SUCCESS or
	 * FAIL; the terminator itself is not relayed. With isPrintOption false, replies and connection
	 * errors are read but not shown. An unreachable node is logged and the loop moves on to the
	 * next one.
	 */
	@SuppressWarnings("deprecation")
	private void processRequestOnRemoteNodes(PrintWriter outToClient,String remoteRequest, List<String> requestedNodes, boolean isPrintOption) {
		
		TFACLogger.logger.debug("Remote Request : " + remoteRequest);
		String line;

		List<String> nodeList = null;
		// Without an explicit list, every host from TFAHost.getHostsInTFA is contacted.
		if(requestedNodes != null)
		{
			nodeList = requestedNodes;
		}
		else
		{
			nodeList = TFAHost.getHostsInTFA();
		}
		for(String node : nodeList)
		{
			if(!node.equalsIgnoreCase(myhostname))
			{
				TFACLogger.logger.debug("Making Socket connection to : " + node);
				// Each node gets its own SSL socket on Global.getSocketPort(), built with
				// Properties.trustStore and closed by the try-with-resources block.
				try (SSLSocket s = SocketManager.getSecureSocketConnection(node.trim(),Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword))
				{
					if(s == null)
					{
						TFACLogger.logger.error("Failed to connect to Node : " + node);
						if(isPrintOption)
							outToClient.println("Connection refused!" + node);
						continue;
					}
					try (PrintWriter outToServer = new PrintWriter(s.getOutputStream(), true);
								BufferedReader inFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
							)
					{
						outToServer.println(remoteRequest);
						while((line = inFromServer.readLine()) != null)
						{
							TFACLogger.logger.trace(node + " : " + line);
							// DONE, SUCCESS or FAIL ends the remote node's reply
							if(line.equals("DONE") || line.startsWith("SUCCESS") || line.startsWith("FAIL"))
								break;
							if(isPrintOption)
								outToClient.println(line);
						}
					}
					catch (IOException ioe) 
					{
						TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage() , ioe);
					}
					if(!s.isClosed())
					s.close();
				} 
				catch (IOException ioe) 
				{
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node , ioe);
				}
			}
		}
	}
	
	
	/**
	 * Single-node relay. It stops at DONE, a line starting with SUCCESS or a line starting with
	 * FAILED, so a bare FAIL line is passed on to the client. A null node does nothing.
	 */
	@SuppressWarnings("deprecation")
	private void processRequestOnRemoteNode(String node,PrintWriter outToClient,String remoteRequest)
	{
		TFACLogger.logger.debug("Remote Request : " + remoteRequest);
		if(node != null)
		{
			TFACLogger.logger.debug("Making Socket connection to : " + node);
			try (SSLSocket s = SocketManager.getSecureSocketConnection(node,Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword))
			{
				if(s == null)
				{
					TFACLogger.logger.error("Failed to connect to Node : " + node);
					outToClient.println("Connection refused!" + node);
					return;
				}
				try (PrintWriter outToServer = new PrintWriter(s.getOutputStream(), true);
							BufferedReader inFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
						)
				{
					outToServer.println(remoteRequest);
					String line;
					while((line = inFromServer.readLine()) != null && 
							!line.equals("DONE") && !line.startsWith("SUCCESS") && !line.startsWith("FAILED"))
					{
						outToClient.println(line);
					}
				}
				catch (IOException ioe) 
				{
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage() , ioe);
				}
				if(!s.isClosed())
				s.close();
			} 
			catch (IOException ioe) 
			{
				TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node , ioe);
			}
		}
	}

	/**
	 * Returns the reply lines joined with no separator, so lines 'a' and 'b' give 'ab'. It returns
	 * 'CONNECTION REFUSED' when no socket could be made, and an empty string for a null node.
	 */
	@SuppressWarnings("deprecation")
	private String processRequestOnRemoteNode(String node,String remoteRequest)
	{
		String resultMessage = "";
		TFACLogger.logger.debug("Remote Request : " + remoteRequest);
		if(node != null)
		{
			TFACLogger.logger.debug("Making Socket connection to : " + node);
			try (SSLSocket s = SocketManager.getSecureSocketConnection(node,Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword))
			{
				if(s == null)
				{
					TFACLogger.logger.error("Failed to connect to Node : " + node);
					resultMessage = "CONNECTION REFUSED";
					return resultMessage;
				}
				try (PrintWriter outToServer = new PrintWriter(s.getOutputStream(), true);
							BufferedReader inFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
						)
				{
					outToServer.println(remoteRequest);
					String line;
					while((line = inFromServer.readLine()) != null &&  
							!line.equals("DONE") && !line.startsWith("SUCCESS") && 
							!line.startsWith("FAILED"))
					{
						resultMessage += line;
							
					}
				}
				catch (IOException ioe) 
				{
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage() , ioe);
				}
				if(!s.isClosed())
				s.close();
			} 
			catch (IOException ioe) 
			{
				TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node , ioe);
			}
		}
		return resultMessage;
	}
	
	
	/**
	 * Deletes the file when it exists. A null argument is accepted, so callers can pass the lock
	 * file before it has been created.
	 */
	private void checkAndRemoveFile(File filename) {

		if( filename != null && filename.exists() ) {
			try {
				filename.delete();
			}
			catch(Exception ex ) {
				ex.printStackTrace();
			}
		}

	}
	
	/**
	 * The target field is this host, so peers answer only for themselves.
	 */
	private void checkTFAMainInAllNodes(PrintWriter outToClient) {
		String requestType = myhostname + ":" + "checkTFAStatus"  + ":";
		processRequestOnRemoteNodes(outToClient, requestType);
	}
	
	
	/**
	 * Returns the last line of .pidfile in internalDir, or null when the file is missing or empty.
	 */
	private String getPidOfTFAMain()
	{
		String pid = null;
		String line;
		try(BufferedReader reader = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile")))
		{
			while((line = reader.readLine()) != null )
			{
				TFACLogger.logger.debug("Inside getPidOfTFAMain : " + line);
				pid = line;
			}
		}
		catch(IOException ioe)
		{
			TFACLogger.logger.error("IOException in getPidOfTFAMain : " + ioe.getMessage() , ioe);
		}
		return pid;
	}
	
	/**
	 * Parameters carry type, collection type and permission, in that order. 'all' expands to every
	 * host and anything else is read as a comma list; empty or 'local' gives an empty list, so
	 * nothing is printed. The forwarded request has only three filter fields, so a peer finds no
	 * node field and prints its own directories.
	 */
	private void dumpDirectoriesInNodes(PrintWriter outToClient, String nodes, String flag, String fileName, String orderByDate) throws IOException
    {
    	String typeRequested = myhostname + ":" + "printdirectories" + ":" + flag + ":" + fileName + ":" + orderByDate;
    	List<String> nodeList = new ArrayList<String>();
    	if(!nodes.equals("") && !nodes.equals("local"))
    	{
    		if(nodes.equals("all"))
    		{
    			nodeList.addAll(TFAHost.getHostsInTFA());
    		}
    		else
    		{
    			String[] nodesListSplit = nodes.split(",");
    			for(String node : nodesListSplit)
    			{
    				nodeList.add(node.trim());
    			}
    		}
    	}
    	if(nodeList.contains(myhostname))
    	{
    		TFADirectoryManager.dumpDirectories(outToClient, flag, fileName, orderByDate);
    	}
    	processRequestOnRemoteNodes(outToClient, typeRequested, nodeList);
    }
	/**
	 * Each peer is asked for 'node=local', so it prints only its own config. This host itself is
	 * not printed here, because the relay skips it.
	 */
	private void dumpConfigInNodes(PrintWriter outToClient, String nodes, String configName) {
		String typeRequested = myhostname + ":" + "printconfig" + ":" + "node=local~name=" + configName;
		List<String> nodeList = new ArrayList<String>();
		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local"))
    	{
    		if(nodes.equalsIgnoreCase("all"))
    		{
    			nodeList.addAll(TFAHost.getHostsInTFA());
    		}
    		else
    		{
    			String[] nodesListSplit = nodes.split(",");
    			for(String node : nodesListSplit)
    			{
    				nodeList.add(node.trim());
    			}
    		}
    	}
    	processRequestOnRemoteNodes(outToClient, typeRequested, nodeList);
	}
	
	/**
	 * Prints this host's inventory when it is listed, then relays the request to the other listed
	 * hosts.
	 */
	private void dumpInventoryInNodes(PrintWriter outToClient, String nodes)
	{
		String typeRequested = myhostname + ":" + "printinventory";
    	List<String> nodeList = new ArrayList<String>();
    	if(!nodes.equals("") && !nodes.equals("local"))
    	{
    		if(nodes.equals("all"))
    		{
    			nodeList.addAll(TFAHost.getHostsInTFA());
    		}
    		else
    		{
    			String[] nodesListSplit = nodes.split(",");
    			for(String node : nodesListSplit)
    			{
    				nodeList.add(node.trim());
    			}
    		}
    	}
    	if(nodeList.contains(myhostname))
    	{
    		TFAInventoryManager.printInventory(outToClient);
    	}
    	processRequestOnRemoteNodes(outToClient, typeRequested, nodeList);
    	// For 'all', the inventories of the cells listed in cellnames.txt are also printed from
    	// their inventory_<cell>.xml files. Cells whose file is missing are skipped.
    	if(nodes.equals("all"))
    	{
    		List<String> cellNameList = new ArrayList<String>();
    		String cellNamesFile = Properties.internalDir + File.separator + "cellnames.txt";
    		File cellNamesFileExists = new File(cellNamesFile);
    		if(cellNamesFileExists.exists())
    		{
    			String line;
    			try(BufferedReader br = new BufferedReader(new FileReader(cellNamesFile)))
    			{
    				while  ((line = br.readLine()) != null)
    				{
    					cellNameList.add(line.trim());
    				}
    				br.close();
    				if(cellNameList.size() > 0)
    				{
    					TFACLogger.logger.debug("No of cells : " + cellNameList.size());
    					for(String cell : cellNameList)
    					{
    						String fileName = Properties.inventoryDir + File.separator + "inventory_" + cell + ".xml";
    						File file = new File(fileName);
    						if(file.exists())
    						{
    							TFACLogger.logger.debug("Inventory File exists : " + fileName);
    							CreateFileEntitiesFromXml cfe = new CreateFileEntitiesFromXml(fileName);
        						List<FileEntity> localFileEntitiesList = cfe.getFileEntities();
        						for(FileEntity fe : localFileEntitiesList)
        						{
        							fe.printFileDetails(outToClient, cell);
        						}
    						}
    					}
    				}
    			}
    			catch (FileNotFoundException fnfe) {
    				TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in printinventory");
    			}
    			catch (IOException ioe) {
    				TFACLogger.logger.error("IOException encountered in printinventory");
    			}
    		}
    	}
	}
	
	private void dumpOngoingCollectionsInAllNodes(PrintWriter outToClient)
	{
		String typeRequested = myhostname + ":" + "printOngoingCollections";
    	processRequestOnRemoteNodes(outToClient, typeRequested);
	}
	
	/**
	 * A non-null requestId is appended so that peers apply the same filter.
	 */
	private void dumpActionsInAllNodes(PrintWriter outToClient, String requestId)
	{
		String typeRequested = myhostname + ":" + "printactions";
		if(requestId != null)
			typeRequested += ":" + requestId;
    	processRequestOnRemoteNodes(outToClient, typeRequested);
	}
	
	/**
	 * Every remote host is asked to print its whole repository; no filter is sent.
	 */
	private void dumpRepositoryInAllNodes(PrintWriter outToClient, String requestId)
	{
		String typeRequested = myhostname + ":" + "printrepository";
    	processRequestOnRemoteNodes(outToClient, typeRequested);
	}

    /**
     * The named host sees its own name in the arguments and answers with its inventory location.
     * Nothing is sent when the name is this host.
     */
    private void dumpRemoteInventoryLocation(final PrintWriter writer, final String hostname) {
        String requestCommand = this.myhostname + ":" + "getInventoryLocation" + ":" + hostname;
        if (!hostname.equals(this.myhostname)) {
            final List<String> hosts = new ArrayList<String>();
            hosts.add(hostname);
            this.processRequestOnRemoteNodes(writer, requestCommand, hosts);
        }
    }

    /**
     * Same as dumpRemoteInventoryLocation, for the repository directory.
     */
    private void dumpRemoteRepositoryLocation(final PrintWriter writer, final String hostname) {
        String requestCommand = this.myhostname + ":" + "getRepositoryLocation" + ":" + hostname;
        if (!hostname.equals(this.myhostname)) {
            final List<String> hosts = new ArrayList<String>();
            hosts.add(hostname);
            this.processRequestOnRemoteNodes(writer, requestCommand, hosts);
        }
    }

    private void dumpInventoryRunStatsInAllNodes(final PrintWriter writer) {
        final String requestCommand = this.myhostname + ":" + "printinvrunstat";
        this.processRequestOnRemoteNodes(writer, requestCommand);
    }

    /**
     * Forwards the raw arguments. Because the target field is this host, peers apply the change
     * without forwarding it again.
     */
    private void setConfigInAllNodes(final PrintWriter writer, final String configParams) {
        final String requestCommand = this.myhostname + ":" + "setconfig" + ":" + configParams;
        this.processRequestOnRemoteNodes(writer, requestCommand);
    }

    private void printLogInAllNodes(final PrintWriter writer) {
        final String requestCommand = this.myhostname + ":" + "printlog";
        this.processRequestOnRemoteNodes(writer, requestCommand);
    }

    /**
     * Hosts are chosen by a substring match against field 7, or all hosts when that field is
     * empty. The relay skips this host.
     */
    private void doSearchInAllNodes(final PrintWriter writer, final String host_tnt) {
        String requestCommand = this.myhostname + ":" + "searchusingtnt";
        String srchWithHost = null;
        if (host_tnt != null) {
            requestCommand = requestCommand + ":" + host_tnt;
            // the eighth '~'-separated field restricts the search to the hosts it names
            srchWithHost = host_tnt.split("~", -1)[7].trim();
        }
        final List<String> hostList = TFAHost.getHostsInTFA();
        final List<String> hosts = new ArrayList<String>();
        for (final String hi : hostList) {
            if (srchWithHost == null || srchWithHost.equals("")) {
                hosts.add(hi);
            }
            else if (srchWithHost.indexOf(hi) >= 0) {
                hosts.add(hi);
            }
        }
        this.processRequestOnRemoteNodes(writer, requestCommand, hosts);
    }

    /**
     * Returns the peer's printtfahome reply as one string, or '' or 'CONNECTION REFUSED' as
     * processRequestOnRemoteNode gives.
     */
    public String getTFAHome(final String hostname) {
        final String requestCommand = this.myhostname + ":" + "printtfahome";
        String ret_tfa_home;
        ret_tfa_home = this.processRequestOnRemoteNode(hostname, requestCommand);
        TFACLogger.logger.debug("TFA HOME in getTFAHome : " + ret_tfa_home);
        return ret_tfa_home;
    }

    /**
     * Resolves the tag to the local file path again and sends
     * 'zipreadyfortransferusingtag:<tag>:<size>' to the host, where size is in bytes (File.length
     * gives 0 for a missing file). Nothing is read back; the writer closes right after the line.
     */
    private void initiateZipTransferUsingTag(final String hostname, final String tag, final PrintWriter outputWriter) {
        final String srcFile = this.getCommandFromTag(tag);
        if (srcFile == null) {
            return;
        }
        final long size = new File(srcFile).length();
        final String requestCommand = this.myhostname + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + size;
        TFACLogger.logger.debug("Making secure socket connection to " + hostname);
        TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
        try (final SSLSocket sslsocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);) {
            if (sslsocket == null) {
                outputWriter.println("Connection refused!" + hostname);
                return;
            }
            try (final PrintWriter remoteWriter = new PrintWriter(sslsocket.getOutputStream(), true);) {
                remoteWriter.println(requestCommand);
            }
            catch (IOException e) {
                TFACLogger.logger.error("IOException while sending request : " + e.getMessage(), e);
            }
        }
        catch (IOException e2) {
            TFACLogger.logger.error("IOException in sending message that file is ready for transfer");
        }
    }

    /**
     * Arguments are 'db' or 'db:host1,host2'. Local directory mappings are searched when no hosts
     * are given or when the list names 'local' or this host. The name is matched in all lower or
     * all upper case. If it is not found, each other listed host is asked in turn, or, with no
     * list on the receiving node, every stored host.
     */
    private boolean checkDbExistence(final String dbNodeName, final String client) {
        final String[] dbNodeNameSplit = dbNodeName.trim().split(":");
        final String database = dbNodeNameSplit[0];
        String[] hosts = null;
        if (dbNodeNameSplit.length > 1 && dbNodeNameSplit[1] != null && !dbNodeNameSplit[1].equals("")) {
            hosts = dbNodeNameSplit[1].split(",");
            for (final String h : hosts) {
                TFACLogger.logger.debug("checkDbExistence : " + h);
            }
        }
        TFACLogger.logger.debug("Checking for existence of database : " + database + " in nodes : " + hosts);
        boolean found = false;
        List<String> hostsList = null;
        if (hosts != null && hosts.length > 0) {
            hostsList = Arrays.asList(hosts);
        }
        if (hosts == null || (hostsList != null && (hostsList.contains("local") || hostsList.contains(this.myhostname)))) {
            final Vector<DirectoryMappingType> vDirMap = DirectoryMappings.getInstance().getDirectories();
            final Set<String> dbSet = new HashSet<String>();
            for (final DirectoryMappingType dirMap : vDirMap) {
                dbSet.add(dirMap.database);
            }
            if (dbSet.contains(database.toLowerCase()) || dbSet.contains(database.toUpperCase())) {
                found = true;
            }
            TFACLogger.logger.debug("Database in DirectoryMappings exists : " + found);
        }
        if (found) {
            return found;
        }
        String arg = "";
        if (hosts != null) {
            String hostnameToCheck = "";
            for (final String h2 : hosts) {
                if (!h2.equals("local")) {
                    hostnameToCheck = h2;
                    arg = database;
                    // Only the bare database name is forwarded, and the first host answering 'DB
                    // EXISTS' ends the search.
                    final String status = RemoteUtil.performActionsInNode(arg, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, hostnameToCheck);
                    TFACLogger.logger.debug("Database exists STATUS for " + database + " : " + status);
                    if (status.equals("DB EXISTS")) {
                        return true;
                    }
                }
            }
        }
        else if (client.equalsIgnoreCase(this.myhostname)) {
            EntityCursor<TFAHost> tfaHosts = null;
            final CursorConfig cursorConfig = new CursorConfig();
            // A read-uncommitted cursor over the stored hosts reads them without taking read locks
            // while each host is queried over the network.
            cursorConfig.setReadUncommitted(true);
            try {
                tfaHosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);
                for (final TFAHost h2 : tfaHosts) {
                    arg = database;
                    final String status = RemoteUtil.performActionsInNode(arg, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, h2.getHostname());
                    TFACLogger.logger.debug("Database exists STATUS: " + status);
                    if (status.equals("DB EXISTS")) {
                        found = true;
                        break;
                    }
                }
            }
            catch (Exception e) {
                TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
            }
            finally {
                try {
                    // tfaHosts is still null if opening the cursor failed. The exception that
                    // close() then throws is caught and logged.
                    tfaHosts.close();
                }
                catch (Exception ex) {
                    TFACLogger.logger.error("MessageHandler : Exception while closing the cursor in checkDbExistence");
                }
            }
        }
        return found;
    }

    /**
     * Asks the host to run the tag under 'su <user> -c', with the extra output argument appended.
     * Replies are relayed to the client.
     */
    private void sendCommandToRemoteHostPrint(final String hostname, final String command, final PrintWriter outputWriter, final String output, final String user) {
        TFACLogger.logger.debug("Sending command " + command + " to remote host : " + hostname);
        final String remoteCmmand = this.myhostname + ":" + "runcommandinhost" + ":" + "su " + user + " -c " + command + ":" + output;
        this.processRequestOnRemoteNode(hostname, outputWriter, remoteCmmand);
    }

    /**
     * Hosts are separated by spaces.
     */
    private void checkTagExistsInNodes(final PrintWriter writer, final String hosts, final String tag) {
        final String requestCommand = this.myhostname + ":" + "checktagexists" + ":" + tag;
        final List<String> hostList = Arrays.asList(hosts.split(" "));
        this.processRequestOnRemoteNodes(writer, requestCommand, hostList);
    }

    private String getInventoryRunStatus() {
        final String status = InventoryRun.getInventoryStatus();
        TFACLogger.logger.debug("Status of Inventory Run : " + status);
        return status;
    }

    /**
     * thisHostAdded is passed as isPrintOption, so peer output is shown only for an explicit list
     * that does not contain this host's name. With 'all', or a list that includes this host, the
     * replies are read and dropped.
     */
    private void addDirectoryInNodes(final String input, final PrintWriter outputWriter, final String nodeList) {
        final String requestCommand = this.myhostname + ":" + "adddirectory" + ":" + input;
        boolean thisHostAdded = false;
        final List<String> hostList = new ArrayList<String>();
        if (nodeList.equals("all")) {
            final List<String> hosts = TFAHost.getHostsInTFA();
            for (final String h : hosts) {
                hostList.add(h);
            }
        }
        else {
            final String[] hosts2 = nodeList.split(",");
            for (final String h2 : hosts2) {
                hostList.add(h2.trim());
            }
            if (!nodeList.contains(this.myhostname)) {
                thisHostAdded = true;
            }
        }
        this.processRequestOnRemoteNodes(outputWriter, requestCommand, hostList, thisHostAdded);
    }

    /**
     * Same forwarding rule as addDirectoryInNodes.
     */
    private void modifyDirectoryInNodes(final String input, final PrintWriter outputWriter, final String nodeList) {
        boolean thisHostAdded = false;
        final String requestCommand = this.myhostname + ":" + "modifydirectorypermission" + ":" + input;
        final List<String> hostList = new ArrayList<String>();
        if (nodeList.equals("all")) {
            final List<String> hosts = TFAHost.getHostsInTFA();
            for (final String h : hosts) {
                hostList.add(h);
            }
        }
        else {
            final String[] hosts2 = nodeList.split(",");
            for (final String h2 : hosts2) {
                hostList.add(h2.trim());
            }
            if (!nodeList.contains(this.myhostname)) {
                thisHostAdded = true;
            }
        }
        this.processRequestOnRemoteNodes(outputWriter, requestCommand, hostList, thisHostAdded);
    }

    /**
     * The input is a JSON array of request objects. Each one gets '<name>_SEP_<host>_SEP_-1', so
     * the client sees a failed count for that host.
     */
    private void writeErrorForHost(final String eventJsonInput, final String host, final PrintWriter outputWriter) {
        TFACLogger.alertlogger.info("Request  writeErrorForHost: " + eventJsonInput);
        final JsonReader jreader = Json.createReader(new StringReader(eventJsonInput));
        final JsonArray jeventlist = jreader.readArray();
        jreader.close();
        for (final JsonValue jeventobject : jeventlist) {
            final JsonObject jeventreqobj = (JsonObject)jeventobject;
            final String event_name = jeventreqobj.getString("name");
            TFACLogger.alertlogger.info("event_name writeErrorForHost : " + event_name);
            outputWriter.println(event_name + "_SEP_" + host + "_SEP_-1");
        }
    }

    /**
     * Merges per-node hit lines into the request objects. Output '[ev1_SEP_n1_SEP_3,
     * ev1_SEP_n2_SEP_0]' with request '[{"event_name":"ev1","hostname":"all"}]' gives
     * '[{"event_name":"ev1","hostname":"all","result" : [{"n1":"3"},{"n2":"0"}]}]'.
     */
    private String createJsonResponse(final String output, final String eventJson) {
        TFACLogger.logger.info("Output from all nodes : " + output);
        String jsonReport = "";
        final String[] outLineList = output.split(",");
        final Map<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
        for (final String outLine : outLineList) {
            // Brackets from a list's toString are stripped, and name and host are trimmed so a
            // space after a comma does not change the key.
            String str = outLine.replace("]", "");
            str = str.replace("[", "");
            if (str.indexOf("_SEP_") != -1) {
                final String name = str.split("_SEP_")[0].trim();
                final String host = '\"' + str.split("_SEP_")[1].trim() + '\"';
                final String eventResponse = host + ":" + '\"' + str.split("_SEP_")[2] + '\"';
                hashMap.putIfAbsent(name, new ArrayList<String>());
                hashMap.get(name).add(eventResponse);
            }
        }
        try {
            JsonReader jreader = null;
            jreader = Json.createReader(new StringReader(eventJson));
            final JsonArray jsonList = jreader.readArray();
            jreader.close();
            TFACLogger.alertlogger.info("jsonlist object createjson response: " + jsonList);
            for (final JsonValue value : jsonList) {
                final JsonObject jsonobj = (JsonObject)value;
                // Request objects without event_name or hostname are left out of the report.
                if (!jsonobj.containsKey("event_name") || !jsonobj.containsKey("hostname")) {
                    continue;
                }
                final String eventName = jsonobj.getString("event_name");
                final String jsonobjStr = jsonobj.toString();
                final ArrayList<String> input = hashMap.get(eventName);
                String outputJson = ",\"result\" : [";
                for (final String inp : input) {
                    outputJson += "{";
                    outputJson += inp;
                    outputJson += "},";
                }
                // Drops the comma after the last result, then closes the array and the object.
                outputJson = outputJson.substring(0, outputJson.length() - 1);
                outputJson += "]}";
                // The request object's closing brace is removed, so the result array is placed
                // inside that object.
                String temp = jsonobjStr.substring(0, jsonobjStr.length() - 1);
                outputJson = temp + outputJson;
                jsonReport = jsonReport + outputJson + ",";
            }
            // When no request was usable, the report is empty and substring throws; the catch then
            // returns the empty string.
            jsonReport = jsonReport.substring(0, jsonReport.length() - 1);
            jsonReport = "[" + jsonReport + "]";
        }
        catch (Exception e) {
            TFACLogger.logger.info("Exception in creating json response " + e.getMessage());
        }
        return jsonReport;
    }

    /**
     * Turns each user query into an internal event search request and lists the nodes that should
     * run it. Invalid or null JSON gives an empty list.
     */
    private ArrayList<EventQueryRequest> getRequestPerNode(final String eventJson, final String localHostname) {
        final ArrayList<EventQueryRequest> reqList = new ArrayList<EventQueryRequest>();
        final Map<String, Object> nodeRequestMap = new HashMap<String, Object>();
        if (null != eventJson) {
            if (JSONUtil.isJSONValid(eventJson)) {
                TFACLogger.alertlogger.debug("valid eventMapString");
                final JsonReader jreader = Json.createReader(new StringReader(eventJson));
                final JsonArray jsonlist = jreader.readArray();
                jreader.close();
                TFACLogger.alertlogger.debug("jsonlist object  : " + jsonlist);
                for (final JsonValue value : jsonlist) {
                    final JsonObject jsonobj = (JsonObject)value;
                    final SimpleDateFormat sdf_query = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    try {
                        String to = null;
                        if (jsonobj.containsKey("to")) {
                            // Times arrive as yyyyMMddHHmmssSSS and are rewritten as MM/dd/yyyy
                            // HH:mm:ss for the index query.
                            to = sdf.format(sdf_query.parse(jsonobj.getString("to")));
                        }
                        String from = null;
                        if (jsonobj.containsKey("from")) {
                            from = sdf.format(sdf_query.parse(jsonobj.getString("from")));
                        }
                        String jsonrequest = "{\"data_type\":\"event\",\"name\":\"" + jsonobj.getString("event_name") + "\"";
                        // component is added unless it is rdbms without a database.
                        if (jsonobj.containsKey("component") && (!jsonobj.getString("component").equalsIgnoreCase("rdbms") || jsonobj.containsKey("database"))) {
                            jsonrequest = jsonrequest + ",\"component\":\"" + jsonobj.getString("component") + "\"";
                        }
                        if (jsonobj.containsKey("database")) {
                            jsonrequest = jsonrequest + ",\"database\":\"" + jsonobj.getString("database") + "\"";
                        }
                        if (jsonobj.containsKey("instance")) {
                            jsonrequest = jsonrequest + ",\"instance\":\"" + jsonobj.getString("instance") + "\"";
                        }
                        if (null != to) {
                            jsonrequest = jsonrequest + ",\"to\":\"" + to + "\"";
                        }
                        if (null != from) {
                            jsonrequest = jsonrequest + ",\"from\":\"" + from + "\"";
                        }
                        jsonrequest += "}";
                        final Set<String> nodeSet = new HashSet<String>();
                        // An object without hostname produces no request. 'all' means every host,
                        // 'local' or this host's name means this host, a comma list names several
                        // hosts, and anything else is one host. The set removes duplicates.
                        if (jsonobj.containsKey("hostname")) {
                            if (jsonobj.getString("hostname").equals("all")) {
                                nodeSet.addAll(TFAHost.getHostsInTFA());
                            }
                            else if (jsonobj.getString("hostname").equals("local") || jsonobj.getString("hostname").equals(localHostname)) {
                                nodeSet.add(localHostname);
                            }
                            else if (jsonobj.getString("hostname").indexOf(",") != -1) {
                                final String[] hostHolder = jsonobj.getString("hostname").split(",");
                                nodeSet.addAll(Arrays.asList(hostHolder));
                            }
                            else {
                                nodeSet.add(jsonobj.getString("hostname"));
                            }
                            final List<String> nodeList = new ArrayList<String>();
                            nodeList.addAll(nodeSet);
                            final EventQueryRequest eventQueryReq = new EventQueryRequest(nodeList, jsonrequest);
                            reqList.add(eventQueryReq);
                            TFACLogger.alertlogger.info("nodeSet " + nodeSet + "reqList " + eventQueryReq.toString() + "from getRequestPerNode");
                        }
                    }
                    catch (Exception e) {
                        // An object with unparseable times or without event_name is logged and
                        // skipped.
                        TFACLogger.alertlogger.error("Exception in  getting request per node  : " + e.getMessage());
                    }
                }
            }
            else {
                TFACLogger.alertlogger.error("Invalid event json " + eventJson);
            }
        }
        return reqList;
    }

  /**
   * 'all' expands to every host; otherwise the value is a comma list. The local removal runs only
   * when this host is listed, and its status is returned, or 'DONE' when it is not listed.
   */
  private String removeDirectoryInNodes(PrintWriter pw, String path, String nodes)
  {
    String ret = "DONE";
    TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : "+nodes);
    String request = myhostname+":removedirectory:"+path;
    List<String> nodeList = new ArrayList<String>();
    if(nodes.equals("all"))
    {
      for(String host : TFAHost.getHostsInTFA())
      {
        nodeList.add(host);
      }
    }
    else
    {
      String[] ndlist = nodes.split(",");
      for(String nd : ndlist)
      {
        nodeList.add(nd.trim());
      }
    }
    if (nodeList.contains(myhostname))
    {
      ret = TFADirectoryManager.removeDirectory(path, pw, false);
    }
    processRequestOnRemoteNodes(pw, request, nodeList);
    
    return ret;
  }

  /**
   * Replaces '<this host>/tfa_home' with '<node>/tfa_home' in the local home path using
   * replaceAll. On node1, '/u01/node1/tfa_home' becomes '/u01/node2/tfa_home' for node2. A path
   * without that segment is returned unchanged.
   */
  private String getRemoteTFAHome(String nodeName){
    String nodeInHome = myhostname+ File.separator + "tfa_home";
    String nodeOutHome = nodeName+ File.separator + "tfa_home";
    String remoteNodeHome = Properties.getTFAHome().trim().replaceAll(nodeInHome, nodeOutHome);
    return remoteNodeHome;
  }
  /**
   * Maps a tag to a shell command string or a local file path, and returns null for unknown tags
   * or refused paths. File tags refuse names that contain '..', build the path under the canonical
   * wallet, repository or suptools directory, and refuse a path whose absolute and canonical forms
   * differ.
   */
  private String getCommandFromTag(String tag)
  {
    String command = null;
    String tfactl = Properties.getTFACtl();
    // A tag that begins with the tfactl path keeps only the text before the first ';'.
    if(tag.startsWith(tfactl))
    {
      String[] cmds = tag.split(";");
      command = cmds[0];
    }
    else if(tag.equals("removewallet"))
    {
      command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
    }
    else if(tag.equals("removecellnames"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
    }
    else if(tag.equals("removecellips"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
    }
    else if(tag.startsWith("cellinv-"))
    {
      // Cell tags take the text after the first '-', so 'cellinv-c1' names cell 'c1'. The name
      // must pass isValidCellName, or the result stays null.
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = Properties.internalDir + File.separator + "." + cell + ".inv";
      }
    }
    else if(tag.startsWith("cellinvxml-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = Properties.inventoryDir + File.separator + "inventory_" + cell + ".xml";
      }
    }
    else if(tag.startsWith("rmcellinv-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = "rm -f " + Properties.internalDir + File.separator + "." + cell + ".inv";
      }
    }
    else if(tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
    }
    else if(tag.equals("cellnames"))
    {
      command = Properties.internalDir +File.separator+"cellnames.txt";
    }
    else if(tag.equals("cellips"))
    {
      command = Properties.internalDir +File.separator+"cellips.txt";
    }
    else if(tag.startsWith("walletfile-"))
    {
        String filenm = tag.split("-")[1];
        if(filenm != null && !filenm.contains("..")){
            try
            {
                command = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + filenm;
                if(isSymbolicLink(new File(command)))
                {
                    command = null;
                }
            } catch (IOException e){
                command = null;
            }
        }
    }
    else if(tag.startsWith("repofile-"))
    {
        // repofile tags encode subdirectories with '-FILE-', so 'repofile-TAG-c1-FILE-a.zip'
        // resolves to '<repository>/c1/a.zip'.
        String filenm = tag.split("-TAG-")[1].replace("-FILE-", File.separator);
        if(filenm != null && !filenm.contains("..")){
            try
            {
                command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + filenm;
                if(isSymbolicLink(new File(command)))
                {
                    command = null;
                }
            } catch (IOException e){
                command = null;
            }
        }
    }
    else if(tag.startsWith("ipsfile-"))
    {
        // ipsfile tags use the text after '-USER-', resolved under suptools/ips in the repository.
        String filenm = tag.split("-USER-")[1].replace("-FILE-", File.separator);
        if(filenm != null && !filenm.contains("..")){
            try
            {
                command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "ips" + File.separator + filenm;
                if(isSymbolicLink(new File(command)))
                {
                    command = null;
                }
            } catch (IOException e){
                command = null;
            }
        }
    }
    else if(tag.startsWith("srdcfile-"))
    {
      // srdcfile tags resolve to 'tfa_<name>.xml' in the current user's srdc folder.
      // 'srdcfile-USER-u1-TAG-abc' gives '<repository>/suptools/srdc/user_<reqUser>/tfa_abc.xml'.
      String tagName = tag.split("-TAG-")[1];
      TFACLogger.logger.info("getCommandFromTag srdc tag: "+tagName);
      if(tagName != null && !tagName.contains("..")){
          try
          {
              String filenm = "tfa_" + tagName + ".xml";
              command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + 
                  File.separator + "srdc" + File.separator + "user_" + reqUser + File.separator + filenm;
              TFACLogger.logger.info("getCommandFromTag srdc command: "+command);
              if(isSymbolicLink(new File(command)))
              {
                  command = null;
              }
          } catch (IOException e){
              command = null;
          }
      }
    }
    else if(tag.equals("tfactloratop"))
    {
      command = tfactl + " analyze -comp oratop ";
    }
    else if(tag.equals("tfactlruntool"))
    {
      command = tfactl + " run ";
    }
    else if(tag.equals("tfactlips"))
    {
      command = tfactl + " local ips ";
    }

    TFACLogger.logger.error("Command in getCommandFromTag :" + command);
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    return command;
  }
  
  /**
   * Remote variant: it builds the same commands against the other node's home from
   * getRemoteTFAHome and has no file tags. A null tag returns null.
   */
  private String getCommandFromTag(String nodeName,String tag)
  {
    String command = null;
    if(tag == null)
    {
      return command;
    }
    String nodeHome =getRemoteTFAHome(nodeName);
    String tfactl = nodeHome+File.separator+"bin"+File.separator+"tfactl";
    if(tag.startsWith(tfactl))
    {
      String[] cmds = tag.split(";");
      command = cmds[0];
    }
    else if(tag.equals("removewallet"))
    {
      command = "rm -rf " + nodeHome + File.separator + "internal" + File.separator + "tfawallet";
    }
    else if(tag.equals("removecellnames"))
    {
      command = "rm -f " + nodeHome + File.separator + "internal" + File.separator + "cellnames.txt";
    }
    else if(tag.equals("removecellips"))
    {
      command = "rm -f " + nodeHome + File.separator + "internal" + File.separator + "cellips.txt";
    }
    else if(tag.startsWith("rmcellinv-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = "rm -f " + nodeHome + File.separator + "internal" + File.separator + "." + cell + ".inv";
      }
    }
    else if(tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + nodeHome + File.separator + "internal" + File.separator + "tfawallet";
    }
    else if(tag.equals("tfactloratop"))
    {
      command = tfactl + " analyze -comp oratop ";
    }
    else if(tag.equals("tfactlruntool"))
    {
      command = tfactl + " run ";
    }
    else if(tag.equals("tfactlips"))
    {
      command = tfactl + " local ips ";
    }
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    return command;
  }
  
  /**
   * Builds '<this host>:<action>:<params>', or '<this host>:<action>' for null params, and relays
   * it to all remote hosts. It returns 'SUCCESS' whatever the peers reply.
   */
  private String performActionsInRemoteNodes(String inputParams,PrintWriter pw,String action,String actionType,String actionStatus,boolean checkflag)
  {
    String returnStat = "SUCCESS";
    String request;
    if(inputParams != null)
    {
      request = myhostname+":"+action.trim() + ":"+inputParams;
    }
    else
    {
      request = myhostname+":"+action.trim();
    }
    processRequestOnRemoteNodes(pw,request);
    return returnStat;
  }
  
  /**
   * Same as performActionsInRemoteNodes, for one node. Its relay passes a bare FAIL line on to the
   * client.
   */
  private String performActionsInNode(String inputParams,PrintWriter pw,String action,String actionType,String actionStatus,boolean checkflag,String node)
  {
    String returnStat = "SUCCESS";
    String request;
    if(inputParams != null)
    {
      request = myhostname+":"+action.trim() + ":"+inputParams;
    }
    else
    {
      request = myhostname+":"+action.trim();
    }
    processRequestOnRemoteNode(node,pw,request);
    return returnStat;
  }
  
  public boolean isNodePartOfTFA(String nodeName){
	return TFAHost.getHostsInTFA().contains(nodeName);
}

  /**
   * A local IOException is logged and leaves the status as 'DONE'. The remote relay runs either
   * way.
   */
  private String removeSubDirectoryInNodes(PrintWriter pw, String path, String nodes)
  {
    String ret = "DONE";
    TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : "+nodes);
    String request = myhostname+":removesubdirectories:"+path;
    List<String> nodeList = new ArrayList<String>();
    if(nodes.equals("all"))
    {
      for(String host : TFAHost.getHostsInTFA())
      {
        nodeList.add(host);
      }
    }
    else
    {
      String[] ndlist = nodes.split(",");
      for(String nd : ndlist)
      {
        nodeList.add(nd.trim());
      }
    }
    if (nodeList.contains(myhostname))
    {
      try
      {
        ret = TFADirectoryManager.removeSubDirectories(path, pw);
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("IOException in removeSubDirectories() : "+e.getMessage(), e);
      }
    }
    processRequestOnRemoteNodes(pw, request, nodeList);
    return ret;
  }
  
  /**
   * Runs the perl helper tfaosutils.pl with export2wrapfile, the output file, the zip and the
   * node. It returns 1 if any output line contains 'ERROR', else 0, and lines after the first
   * error are logged at info level. An exception returns the value reached so far.
   */
  private int createWrapFile(String outfile, String zipfile, String node)
  {
    BufferedReader als = null;
    String line = "";
    boolean error = false;
    int retval = 0;
    try
    {
      String[] args = {Properties.getTFAHome()+File.separator+"bin"+File.separator+"tfaosutils.pl", "export2wrapfile", outfile, zipfile, node};
      TFACLogger.logger.debug("NonRootMessageHandler : Command : "+ args);
      Process p = ExecUtil.execute(Properties.getPerlPath(), args, null, null);
      als=new BufferedReader(new InputStreamReader(p.getInputStream()));
      while ((line = als.readLine()) != null)
      {
        if(error == true)
        {
          TFACLogger.logger.info(line);
        }
        else
        {
          TFACLogger.logger.debug("NonRootMessageHandler : LINE : "+line);
        }
        if(line.contains("ERROR"))
        {
          TFACLogger.logger.info("NonRootMessageHandler : "+line);
          error = true;
          retval = 1;
        }
      }
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("NonRootMessageHandler : Exception in createWrapFile "+e.getMessage());
    }
    finally{
        try
        {
            if(null != als)
            {
                als.close();
            }
        }
        catch(IOException e)
        {
            TFACLogger.logger.error("NonRootMessageHandler : Exception in createWrapFile while closing resources: "+e.getMessage());
        }
    }
    return retval;
  }
  
  /**
   * Returns the text between the first and second '=' on the first line that starts with key, so
   * 'k=v' gives 'v'. It returns null when no line matches or the file is missing. Because it tests
   * a prefix, key 'ab' also matches a line 'abc=1'.
   */
  private String getKey(String key,String fileName)
  {
    BufferedReader br = null;
    String line =null;
    String val = null;
    try
    {
      br = new BufferedReader(new FileReader(fileName));
      while((line = br.readLine())!=null)
      {
        if(line.startsWith(key))
        {
          String[] data = line.split("=");
          val = data[1];
          break;
        }
      }
      br.close();
      br = null;
    }
    catch(FileNotFoundException e)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : File "+fileName+" not found");
      e.printStackTrace();
    }
    catch(IOException e)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : IOException in getKey call");
      e.printStackTrace();
    }
    finally
    {
        try
        {
            if(null != br)
            {
                br.close();
            }
        }
        catch(IOException e)
        {
            TFACLogger.logger.error("NonRootMessageHandler : Exception in getKey while closing resources: "+e.getMessage());
        }
    }
    return val;
  }
  
  
  /**
   * Accepts letters, digits, '.' and '_' with no '..', so 'cell_01.a' passes and 'a..b' or 'c/d'
   * does not.
   */
  private boolean isValidCellName(String cell)
  {
    return cell != null && !cell.contains("..") && cell.matches("[A-Za-z0-9._]+");
  }

  /**
   * True when the absolute and canonical forms differ, which also happens for '.' or '..' segments
   * or a linked parent directory. Any error also gives true, so getCommandFromTag refuses a path
   * it cannot resolve.
   */
  private boolean isSymbolicLink(File file)
  {
      boolean result = false;
      int count = 0;
      try
      {
        result = !file.getAbsoluteFile().equals(file.getCanonicalFile());
      }
      catch(Exception e)
      {
        TFACLogger.logger.info("Exception in isSymbolicLink() : "+e.getMessage());
        result = true;
      }
      return result;
  }

  /**
   * Marks each action complete and stores it, returning the request arguments of the last action
   * processed. An empty list gives 'NONE'. An exception stops the loop without logging and keeps
   * the last value set.
   */
  public String updateActions(List<Action> actions)
  {
    String returnStat = "NONE";
    if(actions.size() > 0)
    {
      try
      {
        for(Action action : actions)
        {
          TFACLogger.logger.debug("Processing Action : "+action.getActionName()+":"+action.getActionStatus());
          returnStat = action.getActionRequestArgs();
          action.setActionComplete();
          action.store();
        }
      }
      catch(Exception e)
      {
      }
    }
    TFACLogger.logger.debug("Returning : "+returnStat);
    return returnStat;
  }
  

  /**
   * This Method is used to fetch Grid Owner
   * It reads ORACLE_OWNER from CRS_HOME/crs/install/crsconfig_params.
   * 
   * @return Grid Owner, or "-1" if it cannot be found
   */
  public String getGridOwner()
  {
    // Takes the value after the first '=' on the first matching owner line. If that line has an
    // empty value, split returns a single field, the index exception is caught, and '-1' is
    // returned.
    String gridHome = Properties.getCRSHome();
    String crsConfig = gridHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params";
    File fileName = new File(crsConfig);
    String gridOwner = "-1";
    try
    {
      if(fileName.exists())
      {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        String line = null;
        while((line = br.readLine()) != null)
        {
          if(line.matches("^ORACLE_OWNER=(.*)$"))
          {
            String[] gownerArr = line.split("=");
            gridOwner = gownerArr[1];
            break;
          }
        }
        br.close();
      }
    }
    catch(FileNotFoundException e)
    {
      TFACLogger.logger.info("FileNotFoundException encountered"+e.getMessage());
      e.printStackTrace();
    }
    catch(IOException e)
    {
      TFACLogger.logger.info("IOException encountered"+e.getMessage());
      e.printStackTrace();
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("Exception encountered"+e.getMessage());
      e.printStackTrace();
    }
    return gridOwner;
  }

}
