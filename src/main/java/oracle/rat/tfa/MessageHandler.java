/*
 * Serves one peer connection line by line. run reads requests of the form "host:action[:args]",
 * validates the host and args, and passes each one to handle. handle either acts locally through
 * the host, collection, directory, repository, index and access managers, or relays the request to
 * other nodes over SSL sockets opened with SocketManager. Replies are text lines, normally ended
 * by DONE, SUCCESS or FAIL, and the relay helpers stop reading a remote reply at those lines; file
 * transfers instead send raw bytes, usually after an INITIATING line. Shared state lives in static
 * Global fields (master node, merged-collection ids, profiles, remote collection queues), and
 * actions that handle does not match go to NonRootMessageHandler.runSharedAction.
 */
package oracle.rat.tfa;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Paths;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.EventQueryRequest;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.handlers.FloodControlMessageHandler;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;

import org.apache.commons.io.FileUtils;

/**
 * The MessageHandler class defines methods which are used to parse and handle messages transferred by TFA 
 * over SSL based sockets, as well as local tasks.  
 */
public class MessageHandler implements Runnable {
    /**
     * The local host name, read once per handler. A request whose host part equals it counts as
     * local in handle. Every request this handler sends to another node starts with this name, so
     * the receiver sees a foreign host and does not fan the request out again.
     */
    String myhostname = Properties.getHostName();

	/**
	 * The connected peer. run closes it through its try-with-resources, and the transferfile
	 * branch reads the incoming file bytes straight from its input stream.
	 */
	private final Socket socket;
	/** Serves the actions whose handling NonRootMessageHandler shares (runSharedAction). */
	private final NonRootMessageHandler shared;
	/**
	 * Shared by all handlers and created at most once by startDBGProfileMonitor, whose static
	 * synchronized lock guards the null check.
	 */
	private static DBGProfileMonitor dbgProfileMonitor;

	/**
	 * The NonRootMessageHandler gets the same socket, so the actions that handle passes to
	 * runSharedAction are served on the same peer connection.
	 */
	public MessageHandler(Socket socket) {
		this.socket = socket;
		this.shared = new NonRootMessageHandler(socket);
	}

	/**
	 * Answers the "host:action[:args]" lines (or a bare action) of a peer that authenticated with its TLS
	 * client certificate, until the peer ends the stream or an action's sender reads to the end of stream.
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("MessageHandler");
		// The resources close in reverse order when the peer ends the stream, when handle returns
		// false, or when an exception escapes. The PrintWriter flushes on every println, so each
		// reply line reaches the peer at once. The raw stream os is passed along so that file
		// transfers can write bytes right after a flushed INITIATING line without going through
		// the writer.
		try (Socket s = socket; OutputStream os = s.getOutputStream(); PrintWriter out = new PrintWriter(os, true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				// Defaults for a line without ':': the whole trimmed line is the action, the host
				// is this node and there are no args. For example, "printmaster" gives host <this
				// node>, action printmaster and args null.
				String host = myhostname, action = line.trim(), args = null;
				if (line.contains(":")) {
					// The host field is checked by Security.validate as HOSTNAME and args as
					// ARGUMENT. A TFAValidationException from either one answers FAIL for this
					// line only, and the loop continues with the next line, so one bad request
					// does not end the connection.
					String[] split = line.split(":");
					try {
						host = Security.validate(split[0], ValidateType.HOSTNAME);
						action = split.length > 1 ? split[1].trim() : "";
						if (split.length > 2) {
							args = split[2];
						}
						// Example: "n1:setconfig:k=v:1" splits into four fields, so args is not
						// split[2] but the rest of the line after "setconfig:", that is "k=v:1".
						// With exactly three fields args is split[2] alone, and with two fields it
						// stays null.
						if (split.length > 3) {
							args = line.substring(line.indexOf(split[1]) + split[1].length() + 1);
						}
						if (args != null) {
							args = Security.validate(args, ValidateType.ARGUMENT);
						}
					} catch (TFAValidationException e) {
						TFACLogger.logger.error("Invalid request : " + e.getMessage(), e);
						out.println("FAIL");
						continue;
					}
				}
				// Args that contain "password" in any case are logged as asterisks.
				TFACLogger.logger.debug("Host: " + host + " Name : " + action + " Args : " + (args != null && args.toLowerCase().contains("password") ? "******" : args));
				// with the default certificates (no ssl.properties yet) only the commands securing TFA are served
				if (Properties.sslSwitch == 0 && Properties.userCert == 0 && !isSecureCommand(action)) {
					// The refusal still ends with DONE, the line at which relaying nodes stop
					// reading.
					out.println("TFA is not yet secured to run all commands");
					out.println("DONE");
				} else if (!handle(action, host, args, out, os)) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, whether from a branch or from the streams, is logged and ends this
			// connection; no reply line is written for it.
			TFACLogger.logger.error("Exception in MessageHandler : " + e.getMessage(), e);
		}
	}

	/**
	 * Serves one action and ends its reply as its senders read it (DONE unless the branch returns).
	 * @return false when the connection is to be closed
	 */
	private boolean handle(String action, String host, String args, PrintWriter out, OutputStream os) throws Exception {
		// A request is local when its host part is this node, which includes bare actions. Several
		// branches fan out to other nodes only when the request is local. The relayed copy carries
		// this node's name as its host, so each receiver serves only itself and the fan-out
		// happens once.
		boolean local = host.equals(myhostname);
		// No DONE is written here; returning false closes the connection instead.
		// getProducerStatus copies each remote node's reply until that node closes its stream, and
		// on the remote side this return is what closes it.
		if (action.equals("getproducerstatus")) {
			if (local) {
				getProducerStatus(out);
			}
			return false;
		} else if (action.equals("printipaddress")) {
			// Every node that receives the request prints its private network listing; only the
			// local node also asks the other nodes, through printIPAddress.
			Dom0PrivateNetwork.printAll(out);
			if (local) {
				printIPAddress(out);
			}
		} else if (action.equals("checkautopatchingenabled") || action.equals("checkkeystoresupdated")) {
			boolean patching = action.equals("checkautopatchingenabled");
			// The reply line is "<host>!<flag>", for example "n1!true". The local node then
			// gathers the same line from the other nodes.
			out.println(myhostname + "!" + (patching ? Properties.isAutoPatchingEnabled() : Properties.isKeystoresUpdated()));
			if (local && patching) {
				checkAutoPatchingInAllNodes(out);
			} else if (local) {
				checkKeyStoresUpdatedInAllNodes(out);
			}
		} else if (action.equals("runcommandinhost")) {
			// <tag>[:<extra args>]; a non-root requester's tag reads "su <user> -c <tag>"
			String[] rc = args.split(":");
			// Example: args "su u1 -c tfactlips:-v" gives rc[1] = "-v", runAs "u1" and tag
			// "tfactlips". getCommandFromTag maps that tag to "<tfactl> local ips ", so the
			// process runs as [<tfactl>, local, ips, -v] under u1.
			String tag = rc[0].trim(), runAs = null;
			if (tag.startsWith("su ") && tag.contains(" -c ")) {
				runAs = tag.substring(3, tag.indexOf(" -c ")).trim();
				tag = tag.substring(tag.indexOf(" -c ") + 4).trim();
			}
			String command = getCommandFromTag(myhostname, tag);
			// Only tags that getCommandFromTag knows, or text starting with this node's own tfactl
			// path, yield a command. Anything else gets an error line, and no process is started.
			if (command == null) {
				out.println("ERROR: Invalid Tag : " + tag);
			} else {
				// The command and the optional extra field are joined, trimmed and split on runs
				// of whitespace. The first token is the program and the rest are its arguments, so
				// quoted spaces inside a command are split as well.
				String[] cmd = (command + " " + (rc.length > 1 ? rc[1] : "")).trim().split("\\s+");
				Process proc = ExecUtil.execute(cmd[0], Arrays.copyOfRange(cmd, 1, cmd.length), runAs);
				// Only the process's standard output is copied to the peer, line by line, until it
				// closes; DONE follows once the loop ends.
				try (BufferedReader pr = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					for (String l = pr.readLine(); l != null; l = pr.readLine()) {
						out.println(l);
					}
				}
			}
		} else if (action.equals("executecommand")) {
			// args is "<node>:<tag...>". Everything after the first ':' goes unchanged to that
			// node as a runcommandinhost request, so extra arguments after a further ':' reach it
			// too. The node's reply is relayed until DONE, SUCCESS or FAILED.
			sendCommandToRemoteHost(args.split(":")[0].trim(), args.substring(args.indexOf(':') + 1).trim(), out);
		} else if (action.equals("executecommandprint")) {
			String[] ec = args.split(":");
			// The tag is checked against the target node's tfactl path (getRemoteTFAHome swaps the
			// host names) before anything is sent. An optional third field, cut at its first ';',
			// travels as the extra-arguments field of runcommandinhost.
			if (getCommandFromTag(ec[0].trim(), ec[1].trim()) != null) {
				sendCommandToRemoteHostPrint(ec[0].trim(), ec[1].trim(), out, ec.length > 2 ? ec[2].trim().split(";")[0] : "");
			} else {
				out.println("ERROR: Invalid Tag : " + ec[1].trim());
			}
		} else if (action.equals("copytagfile")) {
			// args is "<tag>:<node>". The call takes the fields in reverse order, because the
			// method's first parameter is the node to notify and its second is the tag.
			initiateZipTransferUsingTag(args.split(":")[1].trim(), args.split(":")[0].trim(), out);
		} else if (action.equals("deletehostfromnode") || action.equals("removehost")) {
			// This branch, like the other branches that return true without DONE, ends its reply
			// with the manager's own status line or writes no line at all. The connection stays
			// open for further requests.
			out.println(TFAHostManager.removeHost(args.trim(), host));
			return true;
		} else if (action.equals("updatehost")) {
			out.println(TFAHostManager.updateHost());
			return true;
		} else if (action.equals("checkremovedhost")) {
			// Only a removed node gets the REMOVED line; DONE follows in either case.
			if (TFAHostManager.isRemoteNodeRemovedFromTFA(args.trim())) {
				out.println("REMOVED");
			}
		} else if (action.equals("sendselfuninstalltohost")) {
			sendSelfUninstallToHosts(out);
		} else if (action.equals("hostsync")) {
			// Only the host name from args carries meaning here; the other three arguments are
			// fixed literals. The reply is a bare SUCCESS.
			TFAHostManager.addHostOnly(args.trim(), "blah", "blah", "/blah");
			out.println("SUCCESS");
			return true;
		} else if (action.equals("updateportmapping")) {
			// args is "<first>:<second>"; both fields are trimmed and passed in that order.
			Properties.updatePortMapping(args.split(":")[0].trim(), args.split(":")[1].trim());
		} else if (action.equals("setmaster")) {
			// The master name is set and no reply line is written.
			Global.master_node = args.trim();
			return true;
		} else if (action.equals("printmaster")) {
			out.println(Global.master_node == null ? "NULL" : "Master Node :" + Global.master_node);
		} else if (action.equals("registerExaDom0")) {
			ExaDom0RegistryManager.addReplaceExaDom0Host(host);
			return true;
		} else if (action.equals("restartNode")) {
			ExecUtil.execute(Properties.getTFACtl(), "sslrestart");
			return true;
		} else if (action.equals("stopSecureTFAThread")) {
			if (Global.secureTFAThread != null) {
				Global.secureTFAThread.stopThread();
			}
			return true;
		} else if (action.equals("getMergedCollection")) {
			// the master opens the cluster's merged collection for the first node registering one
			synchronized (Global.class) {
				// The lock on Global.class keeps two concurrent requests from both claiming the
				// slot. Only the master records an id, only when none is held and only when args
				// is present; every caller then receives the current holder. Example: if n2 sends
				// c1 first, later requests from n3 are answered "n2:c1". Before any claim the
				// answer is NULL.
				if (args != null && Global.MCCollectionID == null && myhostname.equalsIgnoreCase(Global.master_node)) {
					Global.MCInitiatingNode = host;
					Global.MCCollectionID = args.trim();
				}
				out.println(Global.MCCollectionID == null ? "NULL" : Global.MCInitiatingNode + ":" + Global.MCCollectionID);
			}
		} else if (action.equals("resetMasterNodeMCVariables")) {
			Global.resetMergedCollectionVariables(args.trim());
		} else if (action.equals("getComponentsForMC")) {
			// getComponentsForMC returns null when no local events are recorded for the
			// collection, and that is sent as the text NULL.
			String components = getComponentsForMC(args.trim());
			out.println(components == null ? "NULL" : components);
		} else if (action.equals("dumpcache")) {
			// The reply is one JSON object keyed by the requested name. Its value lists each
			// cached record as an object of string values. A name with no cache gives an empty
			// list, for example {"t":[]}.
			JsonArrayBuilder records = Json.createArrayBuilder();
			HashMap<String, HashMap<String, String>> cache = TelemetryHandler.getAllInMem(args.trim());
			if (cache != null) {
				for (HashMap<String, String> record : cache.values()) {
					JsonObjectBuilder row = Json.createObjectBuilder();
					record.forEach((k, v) -> row.add(k, String.valueOf(v)));
					records.add(row);
				}
			}
			out.println(Json.createObjectBuilder().add(args.trim(), records).build());
		} else if (action.equals("isCollectionRunning")) {
			out.println(CollectionManager.isCollectionRunning(args.trim()));
			return true;
		} else if (action.equals("isCRSRunning")) {
			out.println(Utilities.isCRSRunning() ? "SUCCESS" : "FAIL");
			return true;
		} else if (action.equals("zipreadyfortransferusingtag")) {
			// args is "<tag>:<size>". Nothing is written on this connection:
			// receiveFileFromNodeUsingTag opens a new connection back to the sender and pulls the
			// file over it.
			receiveFileFromNodeUsingTag(host, args.split(":")[0], args.split(":")[1]);
			return true;
		} else if (action.equals("startziptransferusingtag")) {
			// The tag is resolved with the one-argument getCommandFromTag, against this node's own
			// paths. sendFile writes INITIATING and then the bytes, and returns true so the
			// connection stays open. That is why the receiver stops at the announced size rather
			// than at end of stream.
			String file = getCommandFromTag(args.trim());
			return sendFile(file == null ? null : new File(file), true, out, os);
		} else if (action.equals("doziptransfer")) {
			// zip|extrazip|ziptxt|log:<collection id>[:<n>] are read after INITIATING, <file>:<zipInfoId>[:<dir>] raw
			String[] zt = args.split(":");
			// String.matches must match the whole field, so only these four words take this path.
			// Example: "extrazip:c1:2" sends zip number 2 from collection c1's zip list, and
			// "zip:c1" sends c1's main zip.
			if (zt[0].matches("zip|extrazip|ziptxt|log")) {
				Collection coll = CollectionManager.getCollection(zt[1].trim());
				String name = null;
				if (coll != null) {
					coll.setZiplist();
					name = zt[0].equals("zip") ? coll.getZipFileName() : zt[0].equals("extrazip") ? coll.getZipNameFromList(Integer.parseInt(zt[2].trim()))
							: zt[0].equals("ziptxt") ? coll.getZipInfoFileName() : coll.getDiagcollectLog();
				}
				// Only the last name element of the collection's file is used, resolved under the
				// collection's tag directory in the repository. An unknown collection leaves name
				// null, so sendFile answers FAILED and coll.getTag() is not evaluated.
				return sendFile(name == null ? null : repositoryFile(coll.getTag(), new File(name).getName()), true, out, os);
			}
			// Raw form, with no INITIATING line. Example: "z.zip:1:c1" resolves to
			// <repository>/c1/z.zip. A missing file makes sendFile return false, which closes the
			// connection so the reader sees end of stream instead of waiting.
			return sendFile(repositoryFile(zt.length > 2 ? zt[2] : null, zt[0]), false, out, os);
		} else if (action.equals("transferzipinfo") || action.equals("transferlog")) {
			String[] zt = args.split(":");
			// transferzipinfo appends .txt, so "z1:c1" gives <repository>/c1/z1.txt; transferlog
			// uses the name as it is. The optional second field is the directory.
			return sendFile(repositoryFile(zt.length > 1 ? zt[1] : null, zt[0] + (action.equals("transferlog") ? "" : ".txt")), false, out, os);
		} else if (action.equals("dodiagcollectiontransfer")) {
			// args is a path relative to the repository root, sent raw.
			return sendFile(repositoryFile(null, args.trim()), false, out, os);
		} else if (action.equals("dozipdelete")) {
			String[] zt = args.split(":");
			File file = repositoryFile(zt.length > 1 ? zt[1] : null, zt[0]);
			if (file != null) {
				FileUtils.deleteQuietly(file);
			}
			return true;
		} else if (action.equals("transferfile")) {
			// <file>:<size>:<host>: the file goes into the repository under its own parent directory name
			String[] tf = args.split(":");
			out.println("READY_TO_RECIVE_FILE");
			new TransferFile(tf[2], tf[0], tf[1], RepositoryManager.getInstance().getDirectory(), socket.getInputStream()).doFileTransfer();
			// sendCollectorFile reads until this SUCCESS line before it moves on to the next node.
			out.println("SUCCESS");
			return true;
		} else if (action.equals("orachkmsg")) {
			new OrachkMessageHandler(host, args, out).process();
		} else if (action.equals("startdiagcollection")) {
			// Requests containing "-uid" skip the repository check. Otherwise a non-null result
			// says where the repository is full and closed, and nothing is stored.
			String repError = args.contains("-uid") ? null : RepositoryManager.checkRepositoryIsOpenInNodes(args);
			if (repError != null) {
				out.println("Repository is full and closed in node!" + repError);
				out.println("FAILED");
			} else {
				// The collection is not run here; it is recorded as a stored Action with metadata,
				// and SUCCESS means the Action was stored.
				Action collection = new Action(action, host, "tfactl", args);
				List<Map<String, Object>> metadata = new ArrayList<>();
				if (args.contains("-tag auto_srdc")) {
					// auto_srdc requests copy the global metadata. When that list is empty, or for
					// any other tag, a single map marks the collection as manual; it is wrapped in
					// a HashMap because Map.of returns an immutable map.
					metadata.addAll(Global.autoSrdcMetadata);
				}
				if (metadata.isEmpty()) {
					metadata.add(new HashMap<>(Map.of("collectionType", "manual")));
				}
				collection.setMetadata(metadata);
				collection.store();
				out.println("SUCCESS");
			}
		} else if (CollectionManager.getCollection(action) != null) {
			// <node>:<collection id>:<status> from a node collecting for this one (DiagCollection.report), queued for its
			// RemoteCollectionMonitor as <sender>:<node>:<status>; without a monitor an Action has DoZipTransfer copy the zip
			BlockingQueue<String> status = Global.remoteColMessages.get(action);
			if (status != null) {
				// put waits when the queue is bounded and full, so this connection is held until
				// the monitor takes a message.
				status.put(host + ":" + host + ":" + args);
			} else if (args.startsWith("donebuildingremotezip ")) {
				// Example: args "donebuildingremotezip n2 z1.zip" stores an Action whose args are
				// "n2:z1.zip", since every space becomes ':'. Other statuses that arrive without a
				// monitor are dropped.
				new Action("donebuildingremotezip", host, "tfactl", args.replaceFirst("donebuildingremotezip ", "").replace(" ", ":")).store();
			}
		} else if (action.equals("setconfig")) {
			// <key>=<value>[:<flag>], or <key>=<value>:<user>:<flag>:ahfconfig from syncAHFConfig
			String[] sc = args.trim().split(":");
			// The split stops at the first '=', so values may contain '='. Example: "k=a=b:1"
			// gives key k, value "a=b" and last field "1".
			String[] kv = sc[0].split("=", 2);
			String key = kv[0].trim(), value = kv.length > 1 ? kv[1].trim() : "";
			// The ahfconfig form writes the per-user ahf.properties of user sc[1] instead of the
			// global configuration.
			if (sc.length > 3 && sc[3].equals("ahfconfig")) {
				updateAHFConfig(sc[1].trim(), key, value);
			} else {
				Utilities.updateConfigPropertiesFile(key, value);
				// The value's type depends on which Global key map contains the key: BOOLEAN, then
				// INTEGER, then LONG, otherwise STRING.
				Global.setProperty(key, value, Global.kvBool.containsKey(key) ? "BOOLEAN" : Global.kvInt.containsKey(key) ? "INTEGER" : Global.kvLong.containsKey(key) ? "LONG" : "STRING");
				// The file is re-read after the write so that Properties holds the new value.
				Properties.getInstance().readConfigPropertiesFile();
				// Only a local request whose last field is "1" is re-sent to the other nodes, with
				// the same args. They receive it with this node's name as host, so they do not
				// send it on.
				if (local && sc[sc.length - 1].trim().equals("1")) {
					setConfigInAllNodes(out, args);
				}
			}
		} else if (action.equals("changerepositorydir") || action.equals("changerepositorysize")) {
			// <dir|CURRENT> <size MB>, done by ActionHandler; a new directory must be empty or a repository location
			String dir = args.trim().split(" ")[0];
			// A new directory is accepted when it exists and has no entries, or when
			// checkForValidity lists it as a known repository location.
			if (action.equals("changerepositorydir") && !isDirectoryEmpty(dir) && !checkForValidity(dir)) {
				out.println("Directory " + dir + " is not empty");
				out.println("FAILED");
			} else {
				new Action(action, host, "tfactl", args.trim()).store();
				out.println("SUCCESS");
			}
		} else if (action.equals("stoprtscan")) {
			new Action(action, host, "tfactl", args).store();
			out.println("SUCCESS");
		} else if (action.equals("dbglevel")) {
			// -set <profile>[ -timeout <seconds> s] as TFAMain re-sends stored profiles, or -unset <profile>
			String[] da = args.trim().split("\\s+");
			if (da[0].equals("-set")) {
				Profile p = new Profile(da[1], new Date(System.currentTimeMillis() + (da.length > 3 ? Long.parseLong(da[3]) * 1000 : 0)), da.length > 3 ? 0 : 1);
				DBGProfileAccessManager.addTFAProfile(p.getProfileName(), p.getTimeout(), p.getInfiniteTimeoutFlag());
				Global.profileProperties.put(p.getProfileName(), p);
				// The monitor starts lazily on the first -set and then keeps running.
				startDBGProfileMonitor();
			} else if (da[0].equals("-unset")) {
				DBGProfileAccessManager.removeTFAProfile(da[1]);
				Global.profileProperties.remove(da[1]);
			}
			// Example: after setting p1 and p2 the reply is "Active Profiles : p1 p2", in hash
			// order.
			out.println("Active Profiles :" + getActiveProfiles(Global.profileProperties));
		} else if (action.equals("floodcontrol")) {
			new FloodControlMessageHandler(action, args, out).process();
		} else if (action.equals("unsetconfig")) {
			// <keys>:<user>:<flag>:ahfconfig
			String[] uc = args.split(":");
			// Keys are comma-separated. Each key is removed from user uc[1]'s ahf.properties,
			// which is rewritten and reloaded once per key; no reply line follows.
			for (String key : uc[0].split(",")) {
				updateAHFConfig(uc[1].trim(), key.trim(), null);
			}
			return true;
		} else if (action.equals("printcollections")) {
			// nodes=<nodes>~time=<time>
			Map<String, String> params = new HashMap<>();
			// Example: "nodes=n1,n2~time=1h" gives nodes "n1,n2" and time "1h". A part without '='
			// maps to "", and null args become a single empty part.
			for (String param : (args == null ? "" : args).split("~")) {
				params.put(param.split("=", 2)[0].trim(), param.contains("=") ? param.split("=", 2)[1].trim() : "");
			}
			String nodes = params.getOrDefault("nodes", "");
			if (nodes.equals("") || nodes.equalsIgnoreCase("local")) {
				// printCollections writes to out itself, and the string it returns is printed
				// after that.
				out.println(CollectionManager.printCollections(out, params.getOrDefault("time", ""), null));
			} else {
				// The remote nodes receive nodes=local, so each one prints only its own
				// collections.
				dumpPrintcollectionInNodes(out, params.getOrDefault("time", ""), nodes);
			}
		} else if (action.equals("adddirectory")) {
			// <dir>[:-private|-noexclusions|-collectall|-node <nodes>|-i <inst>|-d <db>|-r <comp[%sub]>,...]...
			String[] da = args.trim().split(Properties.TFAARGSEP);
			String databases = "", instances = "", nodes = "", policy = "exclusions", status = "";
			boolean isPrivate = false, collectAll = false;
			List<String> components = new ArrayList<>(), subcomps = new ArrayList<>();
			for (int i = 1; i < da.length; i++) {
				// The exact options are tested before the prefix options, so -noexclusions is not
				// caught by a prefix test. Any other option starting with -i, -d or -r falls into
				// those branches.
				String opt = da[i].trim();
				if (opt.equals("-private")) {
					isPrivate = true;
				} else if (opt.equals("-noexclusions")) {
					policy = "noexclusions";
				} else if (opt.equals("-collectall")) {
					collectAll = true;
					policy = "collectall";
				} else if (opt.startsWith("-node")) {
					// This takes the text after the first space up to the next space, so "-node
					// n1,n2" gives "n1,n2".
					nodes = opt.split(" ")[1];
				} else if (opt.startsWith("-i")) {
					instances = opt.replaceFirst("-i ", "").trim();
				} else if (opt.startsWith("-d")) {
					databases = opt.replaceFirst("-d ", "").trim();
				} else if (opt.startsWith("-r")) {
					// Example: "-r c1%s1,c2" adds "c1%s1" to subcomps and "c1" and "c2" to
					// components; empty entries are skipped.
					for (String comp : opt.replaceFirst("-r ", "").trim().split(",")) {
						if (comp.contains("%")) {
							subcomps.add(comp);
						}
						if (!comp.equals("")) {
							components.add(comp.split("%")[0].trim());
						}
					}
				}
			}
			// The directory is added here when no node list is given, when the list is local or
			// all, or when this host's name occurs anywhere in the list text.
			if (nodes.equals("") || nodes.equals("local") || nodes.equals("all") || nodes.contains(myhostname)) {
				status = TFADirectoryManager.addDirectory(da[0].trim(), databases, instances, components, subcomps, "", out, isPrivate, "root", policy, collectAll);
			}
			// The full args are re-sent to the listed nodes only from a local request, so the
			// relayed copies do not fan out again.
			if (local && !nodes.equals("") && !nodes.equals("local")) {
				addDirectoryInNodes(args.trim(), out, nodes);
			}
			// The local status is printed last, after any remote output.
			out.println(status);
		} else if (action.equals("modifydirectorypermission") || action.equals("modifydirectorycomponent")) {
			// <dir>:<permission>[:<owner>[:<recursive 1|0>[:<nodes>]]] or <dir>:<component>[:<nodes>]
			String[] ma = args.trim().split(Properties.TFAARGSEP);
			boolean component = action.equals("modifydirectorycomponent");
			// The node list is field 2 in the component form and field 4 in the permission form.
			// Example: "/d:rw:u1:1:n1" sets permission rw, owner u1, recursively, on node n1. An
			// empty owner field becomes null.
			String nodes = ma.length > (component ? 2 : 4) ? ma[component ? 2 : 4].trim() : "", status = "";
			if (nodes.equals("") || nodes.equals("local") || nodes.equals("all") || nodes.contains(myhostname)) {
				// The canonical form resolves symbolic links and "..", so the manager receives a
				// single spelling of the path.
				String dir = new File(ma[0].trim()).getCanonicalPath();
				status = component ? TFADirectoryManager.modifyDirectoryComponent(dir, ma[1].trim())
						: TFADirectoryManager.modifyDirectoryPermission(dir, ma[1].trim(), ma.length > 2 && !ma[2].trim().equals("") ? ma[2].trim() : null, ma.length > 3 && ma[3].trim().equals("1"));
			}
			if (local && !nodes.equals("") && !nodes.equals("local")) {
				modifyDirectoryInNodes(args.trim(), out, nodes, component ? "component" : "permission");
			}
			out.println(status);
		} else if (action.equals("removedirectory") || action.equals("removesubdirectories")) {
			// <dir>[:<nodes>]
			String[] ra = args.trim().split(Properties.TFAARGSEP);
			String dir = new File(ra[0]).getCanonicalPath(), nodes = ra.length > 1 ? ra[1].trim() : "";
			// The local removal runs here only when there is no node list or the list is "local".
			// Otherwise the InNodes helper removes the directory here when this host is listed and
			// asks the rest. Only removedirectory prints the resulting status.
			boolean sub = action.equals("removesubdirectories"), here = nodes.equals("") || nodes.equals("local");
			String status = sub ? (here ? TFADirectoryManager.removeSubDirectories(dir, out) : removeSubDirectoryInNodes(out, dir, nodes))
					: (here ? TFADirectoryManager.removeDirectory(dir, out, false) : removeDirectoryInNodes(out, dir, nodes));
			if (!sub) {
				out.println(status);
			}
		} else if (action.equals("deleteFileMetadata")) {
			// <nodes>_TFAARGSEP_-files_TFAARGSEP_<f1,f2>[_TFAARGSEP_-delayReload]
			String[] fa = args.trim().split("_TFAARGSEP_");
			List<String> files = null;
			boolean delayReload = false;
			for (int i = 1; i < fa.length; i++) {
				if (fa[i].equals("-files")) {
					files = new ArrayList<>();
					for (String f : fa[++i].split(",")) {
						files.add(f.trim());
					}
				} else if (fa[i].equals("-delayReload")) {
					delayReload = true;
				}
			}
			if (files != null) {
				new TFAInventoryManager().deleteAndReloadFileMetadata(files, delayReload);
			}
			// Forwarding happens only for a local request whose node field is not empty, not
			// -local and not this host. When there is a node field but no options, the target list
			// passed on is "", which forward treats as every node.
			if (local && !fa[0].equals("") && !fa[0].equals("-local") && !fa[0].equalsIgnoreCase(myhostname)) {
				forward(out, action, args.trim(), fa.length > 1 ? fa[0] : "");
			}
		} else if (action.equals("indexSearch")) {
			// <nodes>_TFAARGSEP_<search args, -indexDirectory <dir> relative to the output directory>
			String[] sa = args.trim().split("_TFAARGSEP_");
			// Index 3 holds the index location, so -indexDirectory replaces that entry rather than
			// appending. Example: fields [n1, -indexDirectory, idx2, -q, x] give [-tfahome,
			// <home>, -indexloc, <output>/idx2, -q, x].
			List<String> searchArgs = new ArrayList<>(Arrays.asList("-tfahome", Properties.getTFAHome(), "-indexloc", Properties.outputDir + File.separator + "index"));
			for (int i = 1; i < sa.length; i++) {
				if (sa[i].equalsIgnoreCase("-indexDirectory")) {
					searchArgs.set(3, Properties.outputDir + File.separator + sa[++i]);
				} else {
					searchArgs.add(sa[i]);
				}
			}
			String result = TFAIndexSearcher.indexSearch(searchArgs.toArray(new String[0]));
			// Remote replies are forwarded before this node's own line "<host>_TFAOPSEP_<result>"
			// is printed.
			if (local && !sa[0].equals("-local") && !sa[0].equalsIgnoreCase(myhostname)) {
				forward(out, action, args.trim(), sa.length > 1 ? sa[0] : "");
			}
			out.println(myhostname + "_TFAOPSEP_" + result);
		} else if (action.equals("indexPurge")) {
			// [-c] -json <query>; -c purges the other nodes as well
			String[] pa = args.trim().split("_TFAARGSEP_");
			String json = "";
			boolean clean = false;
			// -c anywhere in the fields sets clean, and -json takes the field after it as the
			// query.
			for (int i = 0; i < pa.length; i++) {
				if (pa[i].equals("-c")) {
					clean = true;
				} else if (pa[i].equals("-json")) {
					json = pa[i + 1];
				}
			}
			// The index manager's static home and location fields are set before the delete calls.
			TFAIndexManager.tfa_home = Properties.getTFAHome();
			TFAIndexManager.indexLoc = Properties.outputDir + File.separator + "index";
			// Queries whose data_type contains "compliance" go to the compliance variant of
			// delete.
			if (JSONUtil.getFieldFromJsonString("data_type", json).contains("compliance")) {
				TFAIndexManager.delete(json, "compliance");
			} else {
				TFAIndexManager.delete(json);
			}
			if (clean && local) {
				// Only a local request with -c purges other nodes. They receive the same args
				// under this node's name, so each one purges only itself.
				RemoteUtil.performActionsInRemoteNodes(args.trim(), out, action, "DONE", "FAIL", true);
			}
		} else if (action.equals("indexFile")) {
			// indexFile writes its own reply, so no DONE is added.
			TFAIndexer.indexFileData(Properties.getTFAHome(), args.trim(), out, host, myhostname, Properties.daemonOwner);
			return true;
		} else if (action.equals("addtfauser")) {
			// <user>[:<USER|GROUP>]; answers ADDED, ALREADYINACL or FAIL
			String[] ua = args.split(":");
			StringBuilder status = new StringBuilder();
			// A missing second field means the type is USER.
			TFAAccessManager.addTFAUser(ua[0].trim(), ua.length > 1 ? ua[1].trim() : "USER", true, status);
			out.println(status);
		} else if (action.equals("createuserkey")) {
			TFAAccessManager.createKeysForUser();
		} else if (action.equals("defaultusers")) {
			TFAAccessManager.addDefaultTFAUsers();
		} else if (action.equals("listtfausers")) {
			TFAAccessManager.listTFAUsers(out);
		} else {
			// Actions not matched above go to the shared handler, and a null result means it does
			// not know the action either. No DONE is appended on this path.
			if (shared.runSharedAction(action, host, args, out, true) == null) {
				out.println("Unknown or Invalid Action received : " + action);
				out.println("FAIL");
			}
			// a local checkTFAMain reads to the end of stream
			return !action.equals("checkTFAMain");
		}
		// Every branch that falls through ends its reply with DONE, the line at which
		// processRequestOnRemoteNodes stops reading.
		out.println("DONE");
		return true;
	}

	/** Starts the one DBGProfileMonitor, which unsets the profiles in Global.profileProperties when they time out. */
	private static synchronized void startDBGProfileMonitor() {
		// Because the method is static and synchronized, concurrent dbglevel requests create at
		// most one monitor.
		if (dbgProfileMonitor == null) {
			dbgProfileMonitor = new DBGProfileMonitor("DBGLevel");
			// its loop never ends: a daemon thread, so that the daemon's JVM still exits when it stops
			dbgProfileMonitor.mythread.setDaemon(true);
			dbgProfileMonitor.start();
		}
	}

	/** Resolves name (in dir when given) against the repository. */
	private File repositoryFile(String dir, String name) {
		File repository = new File(RepositoryManager.getInstance().getDirectory());
		// With a directory, the name is resolved under <repository>/<dir>; for example, dir c1 and
		// name z.zip give <repository>/c1/z.zip. With a null dir the name is resolved directly
		// under the repository.
		return repository.toPath().resolve(dir == null ? name : dir + File.separator + name).toFile();
	}

	/**
	 * Writes the bytes of file to the socket, after an INITIATING line when its reader expects one.
	 * @return false (close the connection) when a raw reader waits for a file that is missing
	 */
	private boolean sendFile(File file, boolean initiating, PrintWriter out, OutputStream os) throws IOException {
		// A missing path and a directory both count as not found.
		if (file == null || !file.isFile()) {
			TFACLogger.logger.error("File to transfer not found : " + file);
			if (initiating) {
				out.println("FAILED");
			}
			// With INITIATING the reader has received FAILED and the connection can stay open, so
			// the method returns true. A raw reader has no failure line to read, so false closes
			// the connection and the reader sees end of stream.
			return initiating;
		}
		if (initiating) {
			out.println("INITIATING");
		}
		// INITIATING was already flushed by the autoflush writer, so the bytes follow it on the
		// wire. The file goes straight to the socket stream, not through the writer.
		Files.copy(file.toPath(), os);
		os.flush();
		return true;
	}

	/** Sends the request on to nodes ("", "-all": every node), echoing their replies. */
	private void forward(PrintWriter out, String action, String args, String nodes) {
		if (nodes.equals("") || nodes.equals("-all")) {
			// An empty value or -all sends the request to every other TFA node, with DONE as the
			// success marker and FAIL as the failure marker.
			RemoteUtil.performActionsInRemoteNodes(args, out, action, "DONE", "FAIL", true);
			return;
		}
		// Example: "n1,local,n2" sends to n1 and n2. "local" is skipped because this node has
		// already served the request.
		for (String node : nodes.split(",")) {
			if (!node.equals("local")) {
				RemoteUtil.performActionsInNode(args, out, action, "DONE", "FAIL", true, node);
			}
		}
	}

	/** Sets key (removes it when value is null) in the ahf.properties of user and reloads that file. */
	private void updateAHFConfig(String user, String key, String value) throws IOException {
		File file = new File(Properties.commonDataDir + File.separator + "config" + File.separator + "user_" + user + File.separator + "ahf.properties");
		java.util.Properties prop = new java.util.Properties();
		// A missing file starts from an empty property set. An existing file is loaded in full
		// first, so rewriting it keeps the other keys.
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				prop.load(fis);
			}
		}
		if (value == null) {
			prop.remove(key);
		} else {
			prop.setProperty(key, value);
		}
		// store rewrites the whole file from the in-memory set.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			prop.store(fos, null);
		}
		// The file is reloaded so that Properties sees the change for that user.
		Properties.getInstance().readUserAHFConfigPropFile(user);
	}
    
	
	/**
	 * Answers every event named in the JSON array with the line "<name>_SEP_<host>_SEP_-1". For
	 * example, [{"name":"e1"}] for host n1 gives "e1_SEP_n1_SEP_-1", the same three-part form that
	 * createJsonResponse parses. An element that is not an object, or that has no string name,
	 * throws.
	 */
	private void writeErrorForHost(String jsonliststr, String hostname, PrintWriter pw){
        TFACLogger.logger.info("Request : " + jsonliststr);
        JsonReader jsonreader = Json.createReader(new StringReader(jsonliststr));
        JsonArray jsonreqlist = jsonreader.readArray();
        jsonreader.close();   
        for (final Iterator iterator = jsonreqlist.iterator(); iterator.hasNext();) {
            JsonValue jreq = (JsonValue) iterator.next();
            JsonObject newjreq = (JsonObject) jreq;
            String aevent_name = newjreq.getString("name");
            TFACLogger.logger.info("event_name : " + aevent_name);
            pw.println(aevent_name + "_SEP_" + hostname + "_SEP_-1");
        }
      }
	
	/**
	 * Gathers the distinct extra components of the local events stored for the collection id and
	 * joins them with commas in HashSet order. Returns null when no events are stored for the id,
	 * and handle sends that as NULL.
	 */
	public String getComponentsForMC(String collectionid){
        String components = null;
        Set<String> compset = new HashSet<String>();
        if(Global.localEventsForMC.get(collectionid) != null){
            for(EventMapEntity event : Global.localEventsForMC.get(collectionid)){
                for( String extracomps : event.getExtraComponents()){
                    compset.add(extracomps);
                    TFACLogger.logger.info("Adding component : " + extracomps + " for collectionid " + collectionid);
                }
            }
            components = String.join(",", compset);
            TFACLogger.logger.info("Components : " + components  + " for collectionid " + collectionid);
        }else{
            TFACLogger.logger.info("localEventsForMC for collectionid " + collectionid + " is null");
        }
        return components;
	}
	
	 /**
	  * Merges per-host results into the request objects. eventlog is split at ',', the brackets
	  * are stripped, and pieces containing _SEP_ are grouped by event name as "host":"value"
	  * pairs. Example: eventlog "[e1_SEP_n1_SEP_3,e1_SEP_n2_SEP_-1]" with jsonlist
	  * [{"event_name":"e1","hostname":"all"}] gives [{"event_name":"e1","hostname":"all","result"
	  * : [{"n1":"3"},{"n2":"-1"}]}].
	  */
	 private String createJsonResponse(String eventlog, String jsonlist) {
	        String jsonlistresponse = "";
	        String[] logs = eventlog.split(",");
	        // event name -> list of "host":"value" entries
	        Map<String, ArrayList<String>> eventmap  = new HashMap<String, ArrayList<String>>();
	        for (String log : logs) {
	          log = log.replace("]", "");
	          log = log.replace("[", "");
	          // Pieces without _SEP_, such as empty ones, are skipped.
	          if (log.indexOf("_SEP_") == -1) {
	            continue;
	          }
	          String aeventname = log.split("_SEP_")[0].trim();
	          String hostname = '"' + log.split("_SEP_")[1].trim() + '"';
	          String aevents = hostname + ":" + '"' + log.split("_SEP_")[2]
	            + '"';
	          eventmap.putIfAbsent(aeventname, new ArrayList<String>());
	          ArrayList<String> hostlist = (ArrayList)eventmap.get(aeventname);
	          hostlist.add(aevents);
	        }
	        try {
	          JsonReader jsonreader = Json.createReader(new StringReader(jsonlist));
	          JsonArray jsonreqlist = jsonreader.readArray();
	          jsonreader.close();   
	          TFACLogger.alertlogger.debug("jsonlist object : " + jsonreqlist);
	          for (final Iterator iterator = jsonreqlist.iterator(); iterator.hasNext();) {
	            JsonValue jreq = (JsonValue) iterator.next();
	            JsonObject newjreq = (JsonObject) jreq;
	            // Request objects that lack event_name or hostname are left out of the response.
	            if ((!newjreq.containsKey("event_name")) || 
	              (!newjreq.containsKey("hostname"))) {
	              continue;
	            }
	            String aev = newjreq.getString("event_name");
	            String jreqstring = newjreq.toString();

	            ArrayList<String> hostoutarr = (ArrayList)eventmap.get(aev);
	            String jreqstringn = ",\"result\" : [";
	            for (String hoststr : hostoutarr) {
	              jreqstringn = jreqstringn + "{" + hoststr + "},";
	            }
	            String jreqstringo;
	            // drop the trailing comma and close the result array and the object
	            jreqstringo = jreqstringn.substring(0, jreqstringn.length() - 1) + "]}";
	            // The object's closing brace is removed so that the result array can be appended
	            // inside the object.
	            jreqstring = jreqstring.substring(0, jreqstring.length() - 1) + jreqstringo;

	            jsonlistresponse = jsonlistresponse + jreqstring + ",";
	          }
	          // The last comma is removed and the list is wrapped in brackets. On an empty request
	          // array this substring throws and the catch returns the empty string. Any exception
	          // returns whatever had been built up to that point.
	          jsonlistresponse = jsonlistresponse.substring(0, jsonlistresponse.length() - 1);
	          jsonlistresponse = "[" + jsonlistresponse + "]";
	        }
	        catch (Exception ex)
	        {
	          TFACLogger.alertlogger.info("Exception in creating json response " + ex.getMessage());
	        }
	        return jsonlistresponse;
	      }
	
	/**
	 * Sends "<this host>:getproducerstatus:" to every other TFA node, each over its own SSL
	 * connection, and copies every reply line until that node closes the stream. The trailing ':'
	 * leaves the receiver with no args, and because the host is not its own, the receiver does not
	 * fan out. A null socket is reported as "CheckFAIL!<host>!-" and a connection error as
	 * "FailedToGetStatus!<host>".
	 */
	private void getProducerStatus(PrintWriter pw){
		List<String> activeHosts = TFAHost.getHostsInTFA();
		String compstr = myhostname + ":getproducerstatus:";
		for(String ahconn : activeHosts){
			if(!ahconn.equalsIgnoreCase(myhostname)){
				TFACLogger.logger.debug("Making Socket connection to :" + ahconn);
				try(SSLSocket asoc = SocketManager.getSecureSocketConnection(ahconn.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword); ){
					if(asoc == null){
						pw.println("CheckFAIL!" + ahconn + "!-");
						continue;
					} 
					try (PrintWriter out = new PrintWriter(asoc.getOutputStream(), true);
						BufferedReader in = new BufferedReader(
							new InputStreamReader(asoc.getInputStream())); ){
							out.println(compstr);
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								pw.println(inputLine);
							}
							out.close();
							in.close();
					} catch (IOException e){
						TFACLogger.logger.info("IOException in getProducerStatus : " + ahconn, e);
					}
					if(!asoc.isClosed()){ asoc.close(); }
				} catch (IOException ex) {
					pw.println("FailedToGetStatus!" + ahconn);
					TFACLogger.logger.info("IOException in connecting to host : " + ahconn, ex);
				}
			}
		}
		
	}
	
	/**
	 * Sends the request to every TFA node and prints their replies.
	 */
	private void processRequestOnRemoteNodes(PrintWriter pw, String newcompstr){
		processRequestOnRemoteNodes(pw, newcompstr, null, true);
	}
	
	/**
	 * Sends the request to the given nodes and prints their replies.
	 */
	private void processRequestOnRemoteNodes(PrintWriter pw, String newcompstr, List<String> listOfHostnames){
		processRequestOnRemoteNodes(pw, newcompstr, listOfHostnames, true);
	}
	
	/**
	 * The core relay. A null list means every TFA node, and this host is skipped by a
	 * case-insensitive name match. Each node gets its own SSL connection and one request line, and
	 * its reply lines are copied until a line equals DONE or starts with SUCCESS or FAIL (which
	 * covers FAILED); the terminator itself is not copied. With printToClient false the reply is
	 * only read and traced. A failure on one node is logged and the loop goes on.
	 */
	private void processRequestOnRemoteNodes(PrintWriter pw, String newcompstr, List<String> listOfHostnames, boolean printToClient){
		TFACLogger.logger.debug("Remote Request : " + newcompstr);
		if(listOfHostnames == null){
			listOfHostnames = TFAHost.getHostsInTFA();	
		}
		for(String ahconn : listOfHostnames){
			if(!ahconn.equalsIgnoreCase(myhostname)){
				TFACLogger.logger.debug("Making Socket connection to : " + ahconn);
				try(SSLSocket asoc = SocketManager.getSecureSocketConnection(ahconn.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword); ){
					if(asoc == null){
						TFACLogger.logger.error("Failed to connect to Node : " + ahconn);
						if(printToClient == true){
							pw.println("Connection refused!" + ahconn);
						}
						continue;
					} 
					try (PrintWriter out = new PrintWriter(asoc.getOutputStream(), true);
						BufferedReader in = new BufferedReader(
							new InputStreamReader(asoc.getInputStream())); ){
							out.println(newcompstr);
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								TFACLogger.logger.trace(ahconn + " : " + inputLine);
								// the remote node ends its reply with DONE, SUCCESS... or FAIL...
								if(inputLine.equals("DONE") || inputLine.startsWith("SUCCESS") || inputLine.startsWith("FAIL")){
									in.close();
									out.close();
									break;
								}
								if(printToClient == true){
									pw.println(inputLine);
								}
							}
					} catch (IOException e){
						TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + e.getMessage(), e);
					}
					if(!asoc.isClosed()){ asoc.close(); }
				} catch (IOException ex) {
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + ahconn, ex);
				}				
			}
		}
		
	}
	
	/**
	 * Single-node variant. Its terminators are DONE, a SUCCESS prefix or a FAILED prefix, so a
	 * bare FAIL line is copied and reading continues until another terminator or end of stream. A
	 * failed connection is always reported as "Connection refused!<node>", and a null node does
	 * nothing.
	 */
	private void processRequestOnRemoteNode(String ahconn,  PrintWriter pw, String newcompstr){
		TFACLogger.logger.debug("Remote Request : " + newcompstr);
		if(ahconn != null){
			TFACLogger.logger.debug("Making Socket connection to : " + ahconn);
			try(SSLSocket asoc = SocketManager.getSecureSocketConnection(ahconn, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword); ){
				if(asoc == null){
					TFACLogger.logger.error("Failed to connect to Node : " + ahconn);
					pw.println("Connection refused!" + ahconn);
					return;
				} 
				try (PrintWriter out = new PrintWriter(asoc.getOutputStream(), true);
					BufferedReader in = new BufferedReader(
						new InputStreamReader(asoc.getInputStream())); ){
						out.println(newcompstr);
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							if(inputLine.equals("DONE") || inputLine.startsWith("SUCCESS") || inputLine.startsWith("FAILED")){
								break;
							}
							pw.println(inputLine);
						}
						in.close();
						out.close();
				} catch (IOException e){
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + e.getMessage(), e);
				}
				if(!asoc.isClosed()){ asoc.close(); }
			} catch (IOException ex) {
				TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + ahconn, ex);
			}
		}
	}
	
	/**
	 * Asks the listed nodes to print their directories with the three tags. "all" means every TFA
	 * node and a comma list means its trimmed names; "" or "local" leaves the list empty, so
	 * nothing is printed. This node prints directly when it is in the list, and the relay skips
	 * it.
	 */
	private void dumpDirectoriesInNodes(PrintWriter pw, String nodes, String action_tag, String data_dir_tag, String log_dir_tag){
		String dumpdirectoriesrequest = myhostname+":printdirectories"+":"+action_tag+":"+data_dir_tag+":"+log_dir_tag;
		List<String> listOfHostnames = new ArrayList<>();
		if(!nodes.equals("") && !nodes.equals("local")){
			if(nodes.equals("all")){
				listOfHostnames.addAll(TFAHost.getHostsInTFA());
			}else{
				String[] nodesarr = nodes.split(",");
				for(String node : nodesarr){
					listOfHostnames.add(node.trim());
				}
			}
		}
		
		if(listOfHostnames.contains(myhostname)){
			try {
				TFADirectoryManager.dumpDirectories(pw, action_tag, data_dir_tag, log_dir_tag);
			} catch (IOException e) {
				TFACLogger.logger.error("IOException in dumpDirectories : " + e.getMessage(), e);
			}
		}
		
		processRequestOnRemoteNodes(pw, dumpdirectoriesrequest, listOfHostnames);   
	}
	
	/**
	 * Uses the same node-list pattern as dumpDirectoriesInNodes, but "local" and "all" are
	 * compared without case. Remote nodes receive nodes=local, so each prints only its own
	 * collections.
	 */
	private void dumpPrintcollectionInNodes(PrintWriter pw, String time, String nodes){
		String dumpprintcollectionrequest = myhostname+":printcollections:nodes=local" + "~time=" + time;
		List<String> listOfHostnames = new ArrayList<>();
		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
			if(nodes.equalsIgnoreCase("all")){
				listOfHostnames.addAll(TFAHost.getHostsInTFA());
			}else{
				String[] nodesarr = nodes.split(",");
				for(String node : nodesarr){
					listOfHostnames.add(node.trim());
				}
			}
		}
		if(listOfHostnames.contains(myhostname)){
			CollectionManager.printCollections(pw, time, null);
		}
		processRequestOnRemoteNodes(pw, dumpprintcollectionrequest, listOfHostnames);   
	}
	
	/**
	 * Remote nodes are asked with node=local and the key, plus ~match=true when match is set. This
	 * node prints its own configuration directly when it is listed.
	 */
	private void dumpConfigInNodes(PrintWriter pw, String nodes, String key, Boolean match){
		String dumpprintconfigrequest = myhostname+":printconfig:node=local"+"~name="+key;
		if(match){
		   dumpprintconfigrequest += "~match=true";
		}
		List<String> listOfHostnames = new ArrayList<>();
		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
			if(nodes.equalsIgnoreCase("all")){
				listOfHostnames.addAll(TFAHost.getHostsInTFA());
			}else{
				String[] nodesarr = nodes.split(",");
				for(String node : nodesarr){
					listOfHostnames.add(node.trim());
				}
			}
		}
		
		if(listOfHostnames.contains(myhostname)){
			ConfigManager.printConfig(pw, key, match);
		}
		
		processRequestOnRemoteNodes(pw, dumpprintconfigrequest, listOfHostnames);   
	}
	
	/**
	 * This is the fan-out half of printipaddress. The request carries no args, and each node's
	 * handle prints its private network listing.
	 */
	private void printIPAddress(PrintWriter pw){
		String printipaddrreq = myhostname + ":printipaddress";
        processRequestOnRemoteNodes(pw, printipaddrreq);
	}
	

    /**
     * @param nodes comma-separated node names, "local" or "all"
     */
    private void dumpInventoryInNodes(PrintWriter out, String nodes) {
        // The remote request carries no args; each listed node prints its own inventory.
        String request = myhostname + ":printinventory";
        List<String> nodeList = new ArrayList<>();

        // Either a list of nodes or cluster wide
        // For cluster wide, inventory is dumped in local node as well
        if (!nodes.equals("") && !nodes.equals("local")) {
            if (nodes.equals("all")) {
                nodeList.addAll(TFAHost.getHostsInTFA());
            } else {
                String[] nodesArr = nodes.split(",");
                for (String nodeName : nodesArr) {
                    nodeList.add(nodeName.trim());
                }
            }
        }

        if (nodeList.contains(this.myhostname)) {
            TFAInventoryManager.printInventory(out);
        }
        this.processRequestOnRemoteNodes(out, request, nodeList);

        // For "all", the inventories of the names in cellnames.txt are printed as well. Each
        // trimmed line is one name; its inventory_<name>.xml in the inventory directory is read
        // when that file exists, and each entry is printed with the name as its label.
        if (nodes.equals("all")) {
                List<String> cellNames = new ArrayList<>();
                String cellNamesFile = Properties.internalDir + File.separator + "cellnames.txt";
                File fCellNamesFile = new File(cellNamesFile);
                if (fCellNamesFile.exists()) {
                    try (BufferedReader br = new BufferedReader(new FileReader(cellNamesFile))) {
                        String currentLine;
                        while ((currentLine = br.readLine()) != null) {
                            cellNames.add(currentLine.trim());
                        }
                        br.close();
                        if (cellNames.size() > 0) {
                            TFACLogger.logger.debug("No of cells : " + cellNames.size());
                            for (String cellName : cellNames) {
                                if (new File(Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml").exists()) {
                                    TFACLogger.logger.debug("Inventory File exists : " + Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml");
                                    List<FileEntity> fileEntities = new CreateFileEntitiesFromXml(Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml").getFileEntities();
                                    for (FileEntity fileEntity : fileEntities) {
                                        fileEntity.printFileDetails(out, cellName);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException fe) {
                        TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in printinventory");
                    } catch (IOException ie) {
                        TFACLogger.logger.error("IOException encountered in printinventory");
                    }
                }

            }
    }

    private void dumpOngoingCollectionsInAllNodes(PrintWriter out) {
        String request = myhostname + ":printOngoingCollections";
        this.processRequestOnRemoteNodes(out, request);
    }

    /**
     * A tag, when given, travels as args: "<host>:printactions:<tag>".
     */
    private void dumpActionsInAllNodes(PrintWriter out, String tag) {
        String request = myhostname + ":printactions";

        if ( tag!=null ) {
            request += ":" + tag;
        }

        this.processRequestOnRemoteNodes(out, request);
    }

    private void dumpRepositoryInAllNodes(PrintWriter out, String dateFiler) {
        String request = myhostname + ":printrepository";
        this.processRequestOnRemoteNodes(out, request);
    }

    /**
     * Asks only the named node, and only when it is not this host; the node name is sent as args.
     */
    private void dumpRemoteInventoryLocation(PrintWriter out, String nodeName) {
        String request = myhostname + ":getInventoryLocation:" + nodeName;
        if (!nodeName.equals(myhostname)) {
            List<String> nodeList = new ArrayList<>();
            nodeList.add(nodeName);
            this.processRequestOnRemoteNodes(out, request, nodeList);
        }
    }

    /**
     * Works like dumpRemoteInventoryLocation, but for the repository location.
     */
    private void dumpRemoteRepositoryLocation(PrintWriter out, String nodeName) {
        String request = myhostname + ":getRepositoryLocation:" + nodeName;
        if (!nodeName.equals(myhostname)) {
            List<String> nodeList = new ArrayList<>();
            nodeList.add(nodeName);
            this.processRequestOnRemoteNodes(out, request, nodeList);
        }
    }

    private void dumpInventoryRunStatsInAllNodes(PrintWriter out) {
        String request = myhostname + ":printinvrunstat";
        this.processRequestOnRemoteNodes(out, request);
    }

    /**
     * Relays the setconfig args unchanged. The receivers see this node's name as host, so they
     * apply the value without fanning it out.
     */
    private void setConfigInAllNodes(PrintWriter out, String arg) {
        String request = myhostname + ":setconfig:" + arg;
        this.processRequestOnRemoteNodes(out, request);
    }

    private void printLogInAllNodes(PrintWriter out) {
        String request = myhostname + ":printlog";
        this.processRequestOnRemoteNodes(out, request);
    }

    /**
     * @param srchString tilde-separated search arguments, the eighth of which is the node list
     */
    private void doSearchInAllNodes(PrintWriter out, String srchString) {
        String request = myhostname + ":searchusingtnt";
        String nodeList = null;

        if (srchString != null) {
            request += ":" + srchString;
            // The -1 limit keeps trailing empty fields, so field 7 exists whenever the text has at
            // least eight fields. Example: "a~b~c~d~e~f~g~n1,n2" gives "n1,n2".
            String[] splitVal = srchString.split("~", -1);
            nodeList = splitVal[7].trim();
        }

        List<String> hosts = TFAHost.getHostsInTFA();
        List<String> searchableNodes = new ArrayList<String>();

        for (String host : hosts) {
            // A host is searched when the list is absent or empty, or when its name occurs
            // anywhere in the list text; the relay still skips this host.
            if (nodeList == null || nodeList.equals("") || nodeList.indexOf(host) >= 0) {
                searchableNodes.add(host);
            }
        }

        this.processRequestOnRemoteNodes(out, request, searchableNodes);
    }

    /**
     * Replaces the cookie file's content with the current cookie; FileWriter without append
     * truncates the file first. Failures are only logged.
     */
    private void updateCookieFile() {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(Properties.cookiesFile));
            bw.write(Properties.getTFACookie());
        } catch (IOException e) {
            TFACLogger.logger.error("MessageHandler : IOException while updating cookie file");
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error("MessageHandler : Exception in updateCookieFile while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * Updates cookie information in bdb
     */
    private void updateCookieInBdb() {
        // Stores the current cookie as a TFACookie for this host through TFACookieDA.
        TFACookie cookie = new TFACookie(this.myhostname);
        cookie.setCookie(Properties.getTFACookie());
        TFACookieDA tfaCookieDa = new TFACookieDA();
        tfaCookieDa.pIdx.put(cookie);
    }

    private void updateBuildFile(String buildId) {
        // Writes the build id as the whole content of .buildid in the internal directory.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(Properties.internalDir + File.separator + ".buildid"))) {
            bw.write(buildId);
            bw.close();
        } catch (IOException e) {
            TFACLogger.logger.error("IOException in updateBuildFile() : " + e.getMessage(), e);
        }
    }

    /**
     * Stores the certificate paths from splitVal[2] and [5], and the four store passwords from
     * [3], [4], [6] and [7], in internal/ssl.properties; the passwords go through
     * EncryptionUtil.encrypt first. An existing file is loaded and only these keys, plus
     * encryptCipher and userCert=1, are set. A new file gets the six keys and userCert=1 but no
     * encryptCipher line. Both certificate files are then limited to owner access.
     */
    private void writeSslConfig(String[] splitVal) {

        String configFile = Properties.internalDir + File.separator + "ssl.properties";

        File file = new File(configFile);

        String serverCert = splitVal[2];
        String serverKeyStorePass = splitVal[3];
        String serverTrustStorePass = splitVal[4];
        String clientrCert = splitVal[5];
        String clientKeyStorePass = splitVal[6];
        String clientTrustStorePass = splitVal[7];

        try {
            serverKeyStorePass = EncryptionUtil.encrypt(serverKeyStorePass);
            serverTrustStorePass = EncryptionUtil.encrypt(serverTrustStorePass);
            clientKeyStorePass = EncryptionUtil.encrypt(clientKeyStorePass);
            clientTrustStorePass = EncryptionUtil.encrypt(clientTrustStorePass);
        } catch (Exception e) {
            TFACLogger.logger.error("Exception in writeSslConfig : " + e.getMessage(), e);
        }
        //update ssl config file
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                java.util.Properties prop = new java.util.Properties();
                prop.load(fis);
                fis.close();
                prop.setProperty("serverCert", serverCert);
                prop.setProperty("serverKeyStorePass", serverKeyStorePass);
                prop.setProperty("serverTrustStorePass", serverTrustStorePass);
                prop.setProperty("clientCert", clientrCert);
                prop.setProperty("clientKeyStorePass", clientKeyStorePass);
                prop.setProperty("clientTrustStorePass", clientTrustStorePass);
                prop.setProperty("encryptCipher", "AESCBC");
                prop.setProperty("userCert", "1");
                // opened only after loading, since opening truncates the file
                try (FileOutputStream fos = new FileOutputStream(configFile)) {
                    prop.store(fos, null);
                    fos.close();
                }
            } catch (IOException ioe) {
                TFACLogger.logger.error("IOException while updating sslconfig file: " + ioe.getMessage(), ioe);
            } catch (Exception e) {
                TFACLogger.logger.error("Exception while updating sslconfig file " + e.getMessage(), e);
            }
        } else {
            try {
                file.createNewFile();
            } catch (IOException ioe) {
                TFACLogger.logger.error("IOException while creating " + file + " : " + ioe.getMessage(), ioe);
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
                bw.write("serverCert=" + serverCert + "\n");
                bw.write("serverKeyStorePass=" + serverKeyStorePass + "\n");
                bw.write("serverTrustStorePass=" + serverTrustStorePass + "\n");
                bw.write("clientCert=" + clientrCert + "\n");
                bw.write("clientKeyStorePass=" + clientKeyStorePass + "\n");
                bw.write("clientTrustStorePass=" + clientTrustStorePass + "\n");
                bw.write("userCert=1");
                bw.close();
            } catch (IOException ioe) {
                TFACLogger.logger.error("IOException while writing to " + file + " : " + ioe.getMessage(), ioe);
            }
        }
        FileHelper.setPermission(serverCert, "rwx------");
        FileHelper.setPermission(clientrCert, "rwx------");
    }

    /**
     * Decides whether path is a known repository location. The known set holds the parent of each
     * stored zip's collection directory plus the default repository for the install type. Example:
     * a zip /r/c1/z.zip contributes /r.
     */
    private boolean checkForValidity(String path) {
        boolean valid = false;
        String tfaHome = Properties.getTFAHome();
        String parentDir = null;

        Set<String> validDirs = new HashSet<>();

        EntityCursor<ZipEntity> curZip = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
        try {
            for (ZipEntity zipEntity : curZip) {
                String zipFileName = zipEntity.getFileNameFull();
                TFACLogger.logger.debug("ZipFileName : " + zipFileName);
                if (zipFileName.contains(File.separator)) {
                    String zipDir = zipFileName.substring(0, zipFileName.lastIndexOf(File.separator));
                    // zipDir.substring(0, ...) is zipDir itself, so this takes the text before
                    // zipDir's last separator: /r/c1 becomes /r.
                    String diagDirectory = zipDir.substring(0, zipDir.substring(0, zipFileName.lastIndexOf(File.separator)).lastIndexOf(File.separator));
                    validDirs.add(diagDirectory);
                    TFACLogger.logger.debug("baseDirectory : " + diagDirectory);
                }
            }
        } finally {
            // The cursor is closed even when iteration throws, which releases its database
            // resources.
            curZip.close();
        }

        if (Properties.getInstallType().equals("GI")) {
            if (Properties.getOracleBase() != null) {
                parentDir = Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository";
                validDirs.add(parentDir);
            } else {
                // Goes two levels up from the TFA home: "/x/tfa/n1/h" gives "/x/tfa/repository".
                parentDir = tfaHome.substring(0, tfaHome.substring(0, tfaHome.lastIndexOf(File.separator)).lastIndexOf(File.separator)) + File.separator + "repository";
                validDirs.add(parentDir);
            }
        } else {
            // ODA node types keep the repository inside the TFA home. Other non-GI installs go two
            // levels up only when the home path contains this host's name.
            if (Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
                parentDir = tfaHome + File.separator + "repository";
                validDirs.add(parentDir);
            } else {
                if (tfaHome.contains(this.myhostname)) {
                    parentDir = tfaHome.substring(0, tfaHome.substring(0, tfaHome.lastIndexOf(File.separator)).lastIndexOf(File.separator)) + File.separator + "repository";
                } else {
                    parentDir = tfaHome + File.separator + "repository";
                }
                validDirs.add(parentDir);
            }
        }

        TFACLogger.logger.debug("Valid directories for repository : " + validDirs);

        // One trailing separator is removed before the exact lookup, so "/x/tfa/repository/"
        // matches "/x/tfa/repository".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        if (validDirs.contains(path)) {
            valid = true;
        }

        TFACLogger.logger.debug("Output of validity : " + valid);

        return valid;
    }

    private boolean isDirectoryEmpty(String path) {
        // check if directory exist, then check if it contains files
        boolean isEmpty = false;
        File dir = Paths.get(path).toFile();
        // A missing path or a plain file is not a directory, so list() is never called for them
        // and the result is false.
        if (dir.isDirectory() && dir.list().length == 0) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Check the presence of a database
     * Checking the presence of database in DirectoryMappings and on the other nodes
     * @param message dbname or dbname:node1,node2,...
     * @param node host name; when it is the local host, all TFA hosts are asked
     * @return true if database is found, else false
     */
    private boolean checkDbExistence(String message, String node) {
        boolean isFound = false;
        // Example: "db1:local,n2" checks the local mappings and then asks n2. "db1" alone checks
        // locally and, when node is this host, asks every TFA host.
        String[] split = message.trim().split(":");
        String dbname = split[0];
        String[] nodeList = null;

        if(split.length > 1 && split[1] != null && !split[1].equals("")) {
            nodeList = split[1].split(",");
            for(String s: nodeList)
                TFACLogger.logger.debug("checkDbExistence : "+s);
        }

        TFACLogger.logger.debug("Checking for existence of database : "+dbname+" in nodes : "+nodeList);
        List<String> nodes = null;
        if(nodeList != null && nodeList.length > 0)
            nodes = Arrays.asList(nodeList);

        // first try to check in the same node with help of DirectoryMappings
        if(nodeList == null || (nodes != null && (nodes.contains("local") || nodes.contains(myhostname)))) {
            Vector<DirectoryMappingType> directoryMappings = DirectoryMappings.getInstance().getDirectories();
            Set<String> databases = new HashSet<>();
            for (DirectoryMappingType dbMappings : directoryMappings) {
                databases.add(dbMappings.database);
            }
            // The name is matched in all lowercase or all uppercase, so a mapping spelled in mixed
            // case does not match.
            if (databases.contains(dbname.toLowerCase()) || databases.contains(dbname.toUpperCase()))
                isFound = true;
            TFACLogger.logger.debug("Database in DirectoryMappings exists : "+isFound);
        }

        if(isFound)
            return isFound;

        // ask the other nodes
        String dbexistsStatus = "";
        // Each listed node except "local" is asked in turn, and the search stops at the first DB
        // EXISTS.
        if(nodeList != null){
            for(String node1 : nodeList){
                if(node1.equals("local"))
                    continue;
                dbexistsStatus = RemoteUtil.performActionsInNode(dbname, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, node1);
                TFACLogger.logger.debug("Database exists STATUS for " + dbname + " : " + dbexistsStatus);
                if(dbexistsStatus.equals("DB EXISTS"))
                    return true;
            }
        } else if(node.equalsIgnoreCase(this.myhostname)){
            List<String> tfaHosts = TFAHost.getHostsInTFA();
            for(String host : tfaHosts){
                dbexistsStatus = RemoteUtil.performActionsInNode(dbname, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, host);
                TFACLogger.logger.debug("Database exists STATUS: " + dbexistsStatus);
                if(dbexistsStatus.equals("DB EXISTS")) {
                    isFound = true;
                    break;
                }
            }
        }

        return isFound;
    }

    /**
     * Tells the given node that the zip file of the tag is ready for transfer.
     * @param newZipFileName the node to send the message to
     * @param zipname        the tag of the job
     * @param out            writer for the reply
     */
    private void initiateZipTransferUsingTag(String newZipFileName, String zipname, PrintWriter out) {
        // An unknown tag returns without sending anything or printing a reply.
        String commandFromTag = getCommandFromTag(zipname);
        if ( commandFromTag == null ) {
            return;
        }
        // The announced size is the local file's length, which is 0 when the file does not exist;
        // the receiver copies at most this many bytes.
        long size = new File(commandFromTag).length();

        // The node resolves the same tag against its own paths and then calls back with
        // startziptransferusingtag, through handle's zipreadyfortransferusingtag branch. No reply
        // is read here.
        String message = this.myhostname + ":zipreadyfortransferusingtag:" + zipname + ":" + size;
        TFACLogger.logger.debug("Making secure socket connection to " + newZipFileName);
        TFACLogger.logger.debug("Sending message that file is ready for transfer " + zipname);
        try (SSLSocket requestSocket = SocketManager.getSecureSocketConnection(newZipFileName.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
            if (requestSocket == null) {
                out.println("Connection refused!" + newZipFileName);
            } else {
                try (PrintWriter requestOut = new PrintWriter(requestSocket.getOutputStream(), true)) {
                    requestOut.println(message);
                    requestOut.close();
                } catch (IOException e) {
                    TFACLogger.logger.error("IOException while sending request : " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            TFACLogger.logger.error("IOException in sending message that file is ready for transfer");
        }
    }

    private void receiveFileFromNodeUsingTag(String host, String tag, String size)
    {
        // The tag names the destination path on this node; an unknown tag ends the method without
        // connecting.
        String fileToRcv = this.getCommandFromTag(tag);
        if (fileToRcv == null) {
            return;
        }
        String inpLine = null;
        final String msg = String.valueOf(myhostname) + ":startziptransferusingtag:" + tag;
        try {
            final SSLSocket remoteNodeSocketConn = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
            Throwable t = null;
            // Each nested try/finally closes one resource, in reverse order of opening, and adds
            // any close failure as suppressed to the exception already being thrown.
            try {
                if (remoteNodeSocketConn != null) {
                    try {
                        final PrintWriter out = new PrintWriter(remoteNodeSocketConn.getOutputStream(), true);
                        Throwable t2 = null;
                        try {
                            final InputStream in = remoteNodeSocketConn.getInputStream();
                            Throwable t3 = null;
                            try {
                                final BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                Throwable t4 = null;
                                try {
                                    TFACLogger.logger.debug("Requesting " + host + " to start file transfer from " + fileToRcv);
                                    out.println(msg);
                                    // The first line is read from the raw stream, not through br,
                                    // which is never read. A BufferedReader reads ahead and would
                                    // pull the file bytes that follow INITIATING into its buffer.
                                    inpLine = RemoteUtil.readRawLine(in);
                                    TFACLogger.logger.debug("Init String in receiveFileFromNodeUsingTag : " + inpLine);
                                    // Only INITIATING opens the destination. FAILED or any other
                                    // line leaves the file untouched and is logged.
                                    if ("INITIATING".equals(inpLine)) {
                                        TFACLogger.logger.debug("Reading from socket input stream of " + host + " to " + fileToRcv);
                                        try {
                                            final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileToRcv));
                                            Throwable t5 = null;
                                            try {
                                                final byte[] ar = new byte[8192];
                                                int totalBytes = 0;
                                                int length = 0;
                                                // copy at most the announced number of bytes into the target file
                                                while ((length = in.read(ar)) != -1 && Long.valueOf(size) > totalBytes) {
                                                    bos.write(ar, 0, length);
                                                    bos.flush();
                                                    totalBytes += length;
                                                    if (totalBytes == Long.valueOf(size)) {
                                                        break;
                                                    }
                                                }
                                                bos.close();
                                                TFACLogger.logger.debug("Total number of bytes written = " + totalBytes);
                                            }
                                            catch (Throwable t6) {
                                                t5 = t6;
                                                throw t6;
                                            }
                                            finally {
                                                if (bos != null) {
                                                    if (t5 != null) {
                                                        try {
                                                            bos.close();
                                                        }
                                                        catch (Throwable t7) {
                                                            t5.addSuppressed(t7);
                                                        }
                                                    }
                                                    else {
                                                        bos.close();
                                                    }
                                                }
                                            }
                                        }
                                        catch (IOException ex) {
                                            TFACLogger.logger.error("IOException while writing to file : " + ex.getMessage(), ex);
                                        }
                                        try {
                                            // The tags in this list get owner-only rwx------, and
                                            // cellips gets rw-r--r--.
                                            if (tag.equals("server.jks") || tag.equals("client.jks") || tag.equals("ssl.properties") || tag.startsWith("walletfile-") || tag.equals("smtp.properties") || tag.startsWith("cellnames") || tag.equals("ewallet.p12") || tag.equals(".walletpass") || tag.startsWith("orachkzip-")) {
                                                FileHelper.setPermission(fileToRcv, "rwx------");
                                                TFACLogger.logger.info("Changing permissions to 600 on " + fileToRcv);
                                            }
                                            if (tag.equals("cellips")) {
                                                FileHelper.setPermission(fileToRcv, "rw-r--r--");
                                                TFACLogger.logger.info("Changing permissions to 644 on " + fileToRcv);
                                            }
                                            // Example: "orachkzip-r.zip_USER_u1" on a non-Windows
                                            // host makes u1 the owner of the received file.
                                            if (tag.startsWith("orachkzip-") && !Properties.isWindows() && tag.indexOf("_USER_") != -1) {
                                                final String orachkNonRootUser = tag.substring(tag.indexOf("_USER_") + "_USER_".length()).trim();
                                                TFACLogger.logger.debug("Orachk Non Root User : " + orachkNonRootUser);
                                                if (orachkNonRootUser != null && orachkNonRootUser.length() > 0) {
                                                    FileHelper.setOwner(fileToRcv, orachkNonRootUser);
                                                }
                                            }
                                        }
                                        catch (Exception ex2) {
                                            TFACLogger.logger.error("Exception in receiving file from remote node : " + ex2.getMessage(), ex2);
                                        }
                                    }
                                    else {
                                        TFACLogger.logger.error("Failed to Read Remote File : " + inpLine);
                                    }
                                }
                                catch (Throwable t8) {
                                    t4 = t8;
                                    throw t8;
                                }
                                finally {
                                    if (br != null) {
                                        if (t4 != null) {
                                            try {
                                                br.close();
                                            }
                                            catch (Throwable t9) {
                                                t4.addSuppressed(t9);
                                            }
                                        }
                                        else {
                                            br.close();
                                        }
                                    }
                                }
                            }
                            catch (Throwable t10) {
                                t3 = t10;
                                throw t10;
                            }
                            finally {
                                if (in != null) {
                                    if (t3 != null) {
                                        try {
                                            in.close();
                                        }
                                        catch (Throwable t11) {
                                            t3.addSuppressed(t11);
                                        }
                                    }
                                    else {
                                        in.close();
                                    }
                                }
                            }
                        }
                        catch (Throwable t12) {
                            t2 = t12;
                            throw t12;
                        }
                        finally {
                            if (out != null) {
                                if (t2 != null) {
                                    try {
                                        out.close();
                                    }
                                    catch (Throwable t13) {
                                        t2.addSuppressed(t13);
                                    }
                                }
                                else {
                                    out.close();
                                }
                            }
                        }
                    }
                    catch (IOException ioe) {
                        TFACLogger.logger.error("IOException while reading Socket Streams : " + ioe.getMessage(), ioe);
                    }
                    if (!remoteNodeSocketConn.isClosed()) {
                        remoteNodeSocketConn.close();
                    }
                }
                else {
                    TFACLogger.logger.error("Unable to connect to " + host);
                }
            }
            catch (Throwable t14) {
                t = t14;
                throw t14;
            }
            finally {
                if (remoteNodeSocketConn != null) {
                    if (t != null) {
                        try {
                            remoteNodeSocketConn.close();
                        }
                        catch (Throwable t15) {
                            t.addSuppressed(t15);
                        }
                    }
                    else {
                        remoteNodeSocketConn.close();
                    }
                }
            }
        }
        catch (IOException ioe2) {
            TFACLogger.logger.error("IOException in receiveFileFromNodeUsingTag : " + ioe2.getMessage(), ioe2);
        }
    }
    /**
     * Example: with prefix "-v" the node receives "<this host>:runcommandinhost:<tag>:-v" and
     * appends -v to the command. An empty prefix leaves a trailing ':' that the receiver's split
     * drops.
     */
    private void sendCommandToRemoteHostPrint(final String remoteNode, final String remoteCommand, final PrintWriter outStream, final String prefix) {
        TFACLogger.logger.debug("Sending command " + remoteCommand + " to remote host : " + remoteNode);
        this.processRequestOnRemoteNode(remoteNode, outStream, String.valueOf(this.myhostname) + ":runcommandinhost:" + remoteCommand + ":" + prefix);
    }
    /**
     * remoteCommand may itself be "<tag>:<extra args>"; it is passed through unchanged.
     */
    private void sendCommandToRemoteHost(final String remoteNode, final String remoteCommand, final PrintWriter outStream) {
        TFACLogger.logger.debug("Sending command " + remoteCommand + " to remote host : " + remoteNode);
        this.processRequestOnRemoteNode(remoteNode, outStream, String.valueOf(this.myhostname) + ":runcommandinhost:" + remoteCommand);
    }
    /**
     * When this node is master, TFAHostManager.setMasterNode(true) and a setmaster broadcast run
     * first. Only then are the other nodes asked, with deletehostfromnode, to remove this host.
     */
    private void sendSelfUninstallToHosts(final PrintWriter outStream) {
        final String msg = String.valueOf(this.myhostname) + ":deletehostfromnode:" + this.myhostname;
        if (Global.master_node != null && Global.master_node.equals(this.myhostname)) {
            TFAHostManager.setMasterNode(true);
            final String masternodemsg = String.valueOf(this.myhostname) + ":setmaster:" + Global.master_node;
            new BroadcastMessage(masternodemsg).broadcast();
        }
        this.processRequestOnRemoteNodes(outStream, msg);
    }
    private void checkAutoPatchingInAllNodes(final PrintWriter outStream) {
        final String msg = String.valueOf(this.myhostname) + ":checkautopatchingenabled:";
        this.processRequestOnRemoteNodes(outStream, msg);
    }
    private void checkKeyStoresUpdatedInAllNodes(final PrintWriter outStream) {
        final String msg = String.valueOf(this.myhostname) + ":checkkeystoresupdated:";
        this.processRequestOnRemoteNodes(outStream, msg);
    }
    private void checkTagExistsInNodes(final PrintWriter outStream, final String nodes, final String tag) {
        final String msg = String.valueOf(this.myhostname) + ":checktagexists:" + tag;
        // Nodes are separated by single spaces here, not by commas.
        final List<String> hosts = Arrays.asList(nodes.split(" "));
        this.processRequestOnRemoteNodes(outStream, msg, hosts);
    }
    private void updateWalletPasswordInBdb() {
        final TFAWallet wallet = new TFAWallet(this.myhostname);
        wallet.setWalletPass(Properties.getInstance().getWalletPass());
        final TFAWalletDA tfaWalletdA = new TFAWalletDA();
        tfaWalletdA.pIdx.put(wallet);
    }
    private String getInventoryRunStatus() {
        final String inventoryRunStatus = InventoryRun.getInventoryStatus();
        TFACLogger.logger.debug("Status of Inventory Run : " + inventoryRunStatus);
        return inventoryRunStatus;
    }
    /**
     * Re-sends the full adddirectory args. Remote output is shown only when the list is explicit
     * and does not contain this host's name. For "all", or for a list naming this host, the remote
     * output is read but not printed, and handle prints this node's own status.
     */
    private void addDirectoryInNodes(final String directory, final PrintWriter outStream, final String nodes) {
        final String msg = String.valueOf(this.myhostname) + ":adddirectory:" + directory;
        boolean sendToRemote = false;
        final List<String> hosts = new ArrayList<String>();
        if (nodes.equals("all")) {
            for (final String host : TFAHost.getHostsInTFA()) {
                hosts.add(host);
            }
        }
        else {
            final String[] nodeArr = nodes.split(",");
            for (final String host2 : nodeArr) {
                hosts.add(host2.trim());
            }
            if (!nodes.contains(this.myhostname)) {
                sendToRemote = true;
            }
        }
        this.processRequestOnRemoteNodes(outStream, msg, hosts, sendToRemote);
    }
    /**
     * Works like addDirectoryInNodes, sending modifydirectorycomponent or
     * modifydirectorypermission depending on path.
     */
    private void modifyDirectoryInNodes(final String directory, final PrintWriter outStream, final String nodes, final String path) {
        boolean sendToRemote = false;
        String msg = null;
        if (path.equalsIgnoreCase("component")) {
            msg = String.valueOf(this.myhostname) + ":modifydirectorycomponent:" + directory;
        }
        else {
            msg = String.valueOf(this.myhostname) + ":modifydirectorypermission:" + directory;
        }
        final List<String> hosts = new ArrayList<String>();
        if (nodes.equals("all")) {
            for (final String host : TFAHost.getHostsInTFA()) {
                hosts.add(host);
            }
        }
        else {
            final String[] nodeArr = nodes.split(",");
            for (final String host2 : nodeArr) {
                hosts.add(host2.trim());
            }
            if (!nodes.contains(this.myhostname)) {
                sendToRemote = true;
            }
        }
        this.processRequestOnRemoteNodes(outStream, msg, hosts, sendToRemote);
    }
    /**
     * Returns DONE unless this host is listed, in which case it returns the local removal's
     * status. The request goes to the listed remote nodes afterwards.
     */
    private String removeDirectoryInNodes(final PrintWriter outStream, final String directory, final String nodes) {
        String result = "DONE";
        TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : " + nodes);
        final String msg = String.valueOf(this.myhostname) + ":removedirectory:" + directory;
        final List<String> hosts = new ArrayList<String>();
        if (nodes.equals("all")) {
            for (final String host : TFAHost.getHostsInTFA()) {
                hosts.add(host);
            }
        }
        else {
            final String[] nodeArr = nodes.split(",");
            for (final String host2 : nodeArr) {
                hosts.add(host2.trim());
            }
        }
        if (hosts.contains(this.myhostname)) {
            result = TFADirectoryManager.removeDirectory(directory, outStream, false);
        }
        this.processRequestOnRemoteNodes(outStream, msg, hosts);
        return result;
    }
    private String getRemoteTFAHome(final String hostname) {
        // Builds the other node's home by replacing this host's name everywhere in the local home:
        // "/x/n1/h" on n1 becomes "/x/n2/h" for n2. ODAVMGuest nodes use the stored per-host path
        // instead.
        String homePath = Properties.getTFAHome().trim().replace(this.myhostname, hostname);
        if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
            homePath = Properties.getInstance().getRemoteTFAHome(hostname);
        }
        return homePath;
    }
    /**
     * Maps a tag to something on this node: either a file path for transfers or a shell command
     * line. Unknown tags give null. Path tags that contain ".." or resolve through a symbolic link
     * (see isSymbolicLink) also give null. The tests run in order, so a tag starting with the
     * tfactl path takes precedence over every other kind.
     */
    private String getCommandFromTag(String tag) {
        String fileToRcv = null;
        String tfaCtl = null;
        tfaCtl = Properties.getTFACtl();
        if (tag.startsWith(tfaCtl)) {
            // The command is the text before the first ';'.
            final String runcmd = tag.split(";")[0];
            fileToRcv = runcmd;
        }
        else if (tag.equals("removewallet")) {
            final String rmcmd = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
            fileToRcv = rmcmd;
        }
        else if (tag.equals("removecellnames")) {
            final String rmcmd2 = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
            fileToRcv = rmcmd2;
        }
        else if (tag.equals("removecellips")) {
            final String rmcmd2 = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
            fileToRcv = rmcmd2;
        }
        else if (tag.equals("envfile")) {
            fileToRcv = OrachkManager.getEnvFile();
        }
        else if (tag.equals("daemonstore")) {
            fileToRcv = OrachkManager.getDaemonStore();
        }
        else if (tag.equals("cvuzip")) {
            fileToRcv = OrachkManager.getCvuZip();
        }
        else if (tag.startsWith("orachkzip-")) {
            String orachkZipFileName = tag.replace("orachkzip-", "");
            String orachkuser = null;
            final int orachkuserIndex = orachkZipFileName.indexOf("_USER_");
            if (orachkuserIndex != -1) {
                orachkuser = orachkZipFileName.substring(orachkuserIndex + "_USER_".length()).trim();
                orachkZipFileName = orachkZipFileName.substring(0, orachkuserIndex).trim();
            }
            final String orachkDataDir = OrachkManager.getInstance().getOrachkDataDir(orachkuser);
            fileToRcv = orachkDataDir + File.separator + orachkZipFileName;
        }
        else if (tag.equals("maketfawallet")) {
            final String mkdircmd = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
            fileToRcv = mkdircmd;
        }
        else if (tag.startsWith("cellnames")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "cellnames.txt";
        }
        else if (tag.startsWith("cellips")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "cellips.txt";
        }
        else if (tag.startsWith("walletfile-")) {
            // Only the text between the first and second '-' is used, so "walletfile-w1" gives
            // tfawallet/w1 under the canonical internal directory.
            final String walletFile = tag.split("-")[1];
            if (walletFile != null && !walletFile.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(Properties.internalDir).getCanonicalPath()) + File.separator + "tfawallet" + File.separator + walletFile;
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("repofile-")) {
            // Example: "repofile-x-TAG-c1-FILE-z.zip" gives <repository>/c1/z.zip, with "-FILE-"
            // standing for the path separator.
            String repoFile = tag.split("-TAG-")[1];
            repoFile = repoFile.replace("-FILE-", File.separator);
            if (repoFile != null && !repoFile.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + repoFile;
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e2) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("ipsfile-")) {
            // The text after the first -USER- is the path below suptools/ips, with -FILE- as the
            // separator.
            String repoFile = tag.split("-USER-")[1];
            repoFile = repoFile.replace("-FILE-", File.separator);
            if (repoFile != null && !repoFile.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + "suptools" + File.separator + "ips" + File.separator + repoFile;
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e2) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("srdcfile-")) {
            // Example: "srdcfile-USER-u1-TAG-r1" gives suptools/srdc/user_u1/tfa_r1.xml in the
            // repository. Without -USER- the user is root.
            final String repoFile = tag.split("-TAG-")[1];
            String srdcuser;
            if (tag.split("-TAG-")[0].contains("-USER-")) {
                srdcuser = tag.split("-TAG-")[0].replace("srdcfile-USER-", "");
            }
            else {
                srdcuser = "root";
            }
            TFACLogger.logger.info("getCommandFromTag srdc tag: " + repoFile);
            TFACLogger.logger.info("getCommandFromTag srdcuser: " + srdcuser);
            if (repoFile != null && !repoFile.contains("..")) {
                try {
                    final String relePath = "tfa_" + repoFile + ".xml";
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + srdcuser + File.separator + relePath;
                    TFACLogger.logger.info("getCommandFromTag srdc command: " + fileToRcv);
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e3) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("summaryfile-")) {
            String summaryTime = "";
            String summaryUser = "";
            String summaryfile = "";
            String summaryPath = "suptools" + File.separator + this.myhostname + File.separator + "summary";
            // The parts are stripped from the end, TIME first and then USER. With the order FILE,
            // USER, TIME, for example "summaryfile-FILE-f1-USER-u1-TIME-t1", the result is
            // suptools/<this host>/summary/u1/t1/summaryfile-f1. Without -FILE- the path stays the
            // summary directory.
            if (tag.contains("-TIME-")) {
                summaryTime = tag.split("-TIME-")[1];
                tag = tag.replace("-TIME-" + summaryTime, "");
            }
            if (tag.contains("-USER-")) {
                summaryUser = tag.split("-USER-")[1];
                tag = tag.replace("-USER-" + summaryUser, "");
            }
            else {
                summaryUser = "root";
            }
            if (tag.contains("-FILE-")) {
                summaryfile = tag.split("-FILE-")[1];
                tag.replace("-FILE-" + summaryfile, "");
                summaryPath = String.valueOf(summaryPath) + File.separator + summaryUser + File.separator + summaryTime + File.separator + "summaryfile-" + summaryfile;
            }
            TFACLogger.logger.info("getCommandFromTag summaryUser: " + summaryUser);
            TFACLogger.logger.info("getCommandFromTag summaryTime: " + summaryTime);
            TFACLogger.logger.info("getCommandFromTag myhostname : " + this.myhostname);
            if (summaryPath != null && !summaryPath.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + summaryPath;
                    TFACLogger.logger.info("getCommandFromTag summary command: " + fileToRcv);
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e3) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.equals("server.jks")) {
            fileToRcv = String.valueOf(Properties.dataDir) + File.separator + "server.jks";
        }
        else if (tag.equals("client.jks")) {
            fileToRcv = String.valueOf(Properties.dataDir) + File.separator + "client.jks";
        }
        else if (tag.equals("ssl.properties")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "ssl.properties";
        }
        else if (tag.equals("smtp.properties")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "smtp.properties";
        }
        else if (tag.equals("ewallet.p12")) {
            fileToRcv = String.valueOf(Properties.commonDataDir) + File.separator + "wallet" + File.separator + "ewallet.p12";
        }
        else if (tag.equals(".walletpass")) {
            fileToRcv = String.valueOf(Properties.commonDataDir) + File.separator + "wallet" + File.separator + ".walletpass";
        }
        else if (tag.equals("tfactloratop")) {
            // The tfactl tags become command strings, and the tool tags further down also match
            // any tag that merely contains their word.
            fileToRcv = String.valueOf(tfaCtl) + " analyze -comp oratop ";
        }
        else if (tag.equals("tfactlruntool")) {
            fileToRcv = String.valueOf(tfaCtl) + " run ";
        }
        else if (tag.contains("tfactlruntool")) {
            fileToRcv = String.valueOf(tfaCtl) + " run ";
        }
        else if (tag.contains("tfactlips")) {
            fileToRcv = String.valueOf(tfaCtl) + " local ips ";
        }
        else if (tag.contains("tfactltoolstatus")) {
            fileToRcv = String.valueOf(tfaCtl) + " local toolstatus ";
        }
        TFACLogger.logger.debug("Command in getCommandFromTag : " + fileToRcv);
        return fileToRcv;
    }

    /**
     * Two-argument form for commands run on host. The tfactl path and internal directory come from
     * that node's TFA home (getRemoteTFAHome), and only command tags are known here, not file
     * tags. A null tag gives null.
     */
    private String getCommandFromTag(String host, String commandTag)
    {
    	String command = null;
    	if(commandTag == null)
    	{
    	    return command;
    	}
        String TFA_HOME = getRemoteTFAHome(host);        	
    	String TFACTL = TFA_HOME + File.separator + "bin" + File.separator + "tfactl";
    	if(commandTag.startsWith(TFACTL))
    	{
            command = commandTag.split(";")[0];
    	}
    	else
    	{
    		if(commandTag.equals("removewallet"))
    		{
                command = "rm -rf " + TFA_HOME + File.separator + "internal" + File.separator + "tfawallet";    			
    		}
    		else if(commandTag.equals("removecellnames"))
    		{
                command = "rm -f " + TFA_HOME + File.separator + "internal" + File.separator + "cellnames.txt";    			
    		}
    		else if(commandTag.equals("removecellips"))
    		{
                command = "rm -f " + TFA_HOME + File.separator + "internal" + File.separator + "cellips.txt";    			    			
    		}
    		else if(commandTag.equals("maketfawallet"))
    		{
                command = "mkdir -p " + TFA_HOME + File.separator + "internal" + File.separator + "tfawallet";    			    			    			        		    		    			    			
    		}
    		else if(commandTag.equals("tfactloratop"))
    		{
				command =  TFACTL + " analyze -comp oratop ";
    		}
            else if(commandTag.equals("tfactlruntool"))
            {
                               command = TFACTL + " run ";
            }
		else if(commandTag.contains("tfactlruntool"))
		{
			command =  TFACTL + " run ";
		}
    		else if(commandTag.contains("tfactlips"))
    		{
                command =  TFACTL + " local ips ";    			    			    			    			    			        		    		    			    			
    		}
            else if(commandTag.contains("tfactltoolstatus"))
            {
                command =  TFACTL + " local toolstatus ";     
            }
    	}
        TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    	
    	return command;
    }
   
    /**
     * Checks for exact, case-sensitive membership in the TFA host list.
     */
    public boolean isNodePartOfTFA(String hostName) 
    {
        boolean flag = false;
        List hostsList = TFAHost.getHostsInTFA();
        flag = hostsList.contains(hostName);
        return flag;
    }


    private void removeKeysForUser(String user)
    {
	    String TFA_INTERNAL_ROOT_DIR = Properties.internalDir + File.separator + ".root";
            String file   = TFA_INTERNAL_ROOT_DIR + File.separator + user + "_mykey.rsa";
	    String pubKey = TFA_INTERNAL_ROOT_DIR + File.separator + user + "_mykey.rsa.pub";
    }

    /**
     * Handles the node list the same way as removeDirectoryInNodes. An IOException from the local
     * removal is logged, and DONE is returned.
     */
    private String removeSubDirectoryInNodes(PrintWriter out, String subDirName, String nodesString)
    {
        String msg = "DONE";
        TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : " + nodesString);
        String request = myhostname + ":" + "removesubdirectories:" + subDirName;
        List nodesSet = new ArrayList();
      if(nodesString.equals("all"))
      {
        Iterator it = TFAHost.getHostsInTFA().iterator();
        while(it.hasNext())
        {
          nodesSet.add(it.next());
        }
      }
      else
      {
        String[] hosts = nodesString.split(",");
        for(String host : hosts)
        {
          nodesSet.add(host.trim());
        }
      }
      if(nodesSet.contains(myhostname))
      {
        try
        {
          msg = TFADirectoryManager.removeSubDirectories(subDirName, out);
        }
        catch(IOException e)
        {
          TFACLogger.logger.error("IOException in removeSubDirectories() : " + e.getMessage(), e);
        }
      }          
      processRequestOnRemoteNodes(out, request, nodesSet);             

      return msg;
    }

    /**
     * Returns the value from the first line that starts with key, taken as the text between the
     * first and second '=', so "k=a=b" gives "a". The prefix test also accepts "kx=1" for key k.
     * Returns null when no line matches or the file cannot be read.
     */
    private String getKey(String key, String fileName)
    {
	    String value = null;

	    try(BufferedReader br = new BufferedReader(new FileReader(fileName))) 
	    {
		    String line; 	
		    while ((line = br.readLine()) != null) 
		    {
		        if(line.startsWith(key))
		        {
			    value = line.split("=")[1];
			    break;
		        }
		    }
	    }
	    catch(FileNotFoundException e)
	    {
		    TFACLogger.logger.error("MessageHandler : File " + fileName  + " not found", e);
	    }
	    catch(IOException ioe)
	    {
		    TFACLogger.logger.error("MessageHandler : IOException in getKey call", ioe);
	    }

	    return value;	
    }

    /**
     * True when the absolute and canonical forms differ, which happens with a symbolic link
     * anywhere in the path or with "." and ".." parts. An error also counts as true, so callers
     * reject the path.
     */
    private boolean isSymbolicLink(File f)
    {
       boolean result = false;
        try 
        {
            if(!f.getAbsoluteFile().equals(f.getCanonicalFile()))
            {
                result = true;
            }
        }
        catch(Exception ex)
        {
            TFACLogger.logger.info("Exception in isSymbolicLink() : " + ex.getMessage());
            result = true;
        }
        return result;        
    }
    
    /**
     * Requires <javaHome>/bin/java to exist, otherwise returns false. For every other TFA host it
     * runs the local tfactl with executecommand and that host's command "set java_home=<javaHome>
     * -local"; the host's home is made by replacing this host's name. Example: home /x/n1/h and
     * host n2 give "/x/n2/h/bin/tfactl set java_home=/j -local". An exception for any host makes
     * the result false, and the loop goes on.
     */
    private boolean updateJavaHome(String javaHome)
    {
        boolean result = true;
        String javaPath = javaHome + File.separator + "bin" + File.separator + "java";
        File javaFile = new File(javaPath);
        if(!javaFile.exists())
        {
            return false;
        }
        List hosts = TFAHost.getHostsInTFA();
        String TFA_HOME = Properties.getTFAHome();
        String TFACTL   = Properties.getTFACtl();
        Iterator it = hosts.iterator();
        String host = null;
        while(it.hasNext())
        {
            try
            {
                host = (String) it.next();
                if(!host.equalsIgnoreCase(myhostname))
                {
                    String hostTFAHome = TFA_HOME.replace(myhostname, host);
                    String realJavaHome = hostTFAHome + File.separator + "bin" + File.separator + "tfactl set java_home=" + javaHome + " -local";
                    
                    String[] commands = {"executecommand", host, "\"", realJavaHome, "\""};
                    TFACLogger.logger.info("Updating JAVA_HOME on : " + host);
                    ExecUtil.execute(TFACTL, commands, null, null);
                }
            }
            catch(IOException e)
            {
                result = false;
                TFACLogger.logger.error("Failed to Update Java Home on : " + host + " " + e.getMessage(), e);
            }
            catch(Exception ex)
            {
                result = false;
                TFACLogger.logger.error("Failed to Update Java Home on : " + host + " " + ex.getMessage(), ex);                
            }
        }
        return result;
    }

    /**
     * Logs each key of Global.profileProperties with the timeout of the Profile stored under that
     * key in ht.
     */
    public static void printHash(Hashtable ht)
    {
        Enumeration e = Global.profileProperties.keys();
        TFACLogger.logger.debug("ID:\tTIMEOUT");
        while(e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            Profile p = (Profile) ht.get(key);
            TFACLogger.logger.debug(key + "\t" + p.getTimeout());
        }
        TFACLogger.logger.debug("\n");
    }

    /**
     * Joins the keys of Global.profileProperties in enumeration order, each preceded by a space,
     * so keys p1 and p2 give " p1 p2".
     */
    public static String getActiveProfiles(Hashtable ht)
    {
        String profiles = "";
        Enumeration e = Global.profileProperties.keys();

        while(e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            profiles = profiles.concat(" " + key);
        }

        return profiles;
    }

    private String sendCollectorFile(PrintWriter out, String fileName)
    {
        String resultStr = "";
        String status = "SUCCESS";
        Iterator it = TFAHost.getHostsInTFA().iterator();
        while(it.hasNext())
        {
            String host = (String)it.next();
            if(!host.equalsIgnoreCase(myhostname))
            {
                TFACLogger.logger.debug("Making Socket connection to : " + host);
                try (SSLSocket s = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(),
                        Properties.trustStore, Properties.trustStorePassword)) {
                    if (s == null) {
                        out.println("MessageHandler : Connection refused! " + host);
                    } else {
                        TFACLogger.logger.debug("Sending " + fileName + " to " + host);
                        try (OutputStream os = s.getOutputStream(); PrintWriter osw = new PrintWriter(os, true);
                                BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()))) {

                            String collectorfileName = fileName;

                            File f = new File(collectorfileName);
                            String thisHost = myhostname;
                            String request = thisHost + ":transferfile:" + collectorfileName + ":" + f.length() + ":"
                                    + thisHost;
                            TFACLogger.logger.debug("Remote request - " + request);
                            osw.println(request);
                            osw.flush();
                            String line;
                            // wait until the remote node is ready to receive the file
                            while ((line = br.readLine()) != null) {
                                if (line.equals("READY_TO_RECIVE_FILE")) {
                                    break;
                                }
                            }
                            File file = new File(collectorfileName);
                            try (FileInputStream fis = new FileInputStream(file)) {
                                byte[] buf = new byte[8192];
                                int len = 0;

                                int totalWritten = 0;
                                while ((len = fis.read(buf)) != -1) {
                                    os.write(buf, 0, len);
                                    os.flush();
                                    totalWritten += len;
                                }
                                fis.close();
                                TFACLogger.logger.debug("Total Written to Socket : " + totalWritten);
                            } catch (IOException ex) {
                                TFACLogger.logger
                                        .error("IOException while writing to socket : " + ex.getMessage(), ex);
                            }
							// Reading until SUCCESS waits for the receiver's transferfile branch
							// to finish storing the file.
							while ((line = br.readLine()) != null) 
							{
								TFACLogger.logger.debug("Msg from remote node - " + line);
								if(line.equals("SUCCESS"))
								{
									status = line;
									break;
								}
							}
							br.close();				
							osw.close();
							os.close();
						}
						catch(IOException ex)
						{
							TFACLogger.logger.error("IOException while copying file : " + ex.getMessage(), ex);
						}                        
                        if (!s.isClosed()) {
                            s.close();
                        }
                    }
                } catch (IOException ex) {
                    TFACLogger.logger.error("IOException in sendCollectorFile : " + ex.getMessage(), ex);
                }
			} 
		}
		return status;
	}        

    /**
     * The registered acceptor is told to stop before a new one starts and takes its place in
     * Global.
     */
    public void restartConnectionAcceptorThread()
    {	
	    TFACLogger.logger.info("Restarting ConnectionAcceptor on updating port");
	    if(Global.getConnectionAcceptorThread() != null)
	    {
		    Global.getConnectionAcceptorThread().stopThread();
	    }

	    ConnectionAcceptor ca = new ConnectionAcceptor();
	    ca.setName("ConnectionAcceptor");
	    ca.start();
	    Global.setConnectionAcceptorThread(ca);
	}

	/**
	 * Returns the last line of the file, trimmed, because each line overwrites the one before.
	 * Returns null for an empty file or a read error, and the error is printed to the console.
	 */
	public String getSingleLineFileContent(String file)
	{
		String str = null;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				str = line.trim();
			}
		} catch (IOException ex) {
			System.out.println("Error getSingleLineFileContent");
			ex.printStackTrace();

		}

		return str;
	}

    /**
     * Turns an event JSON array into EventQueryRequests, one for each object that has a hostname.
     * The to and from values are converted from yyyyMMddHHmmssSSS to MM/dd/yyyy HH:mm:ss, and a
     * query object is built as text. Example:
     * {"event_name":"e1","component":"rdbms","hostname":"n1,n2"} gives
     * {"data_type":"event","name":"e1"} for nodes n1 and n2. Invalid JSON gives an empty list, and
     * an object that fails to parse is logged and skipped.
     */
    private ArrayList<EventQueryRequest> getRequestPerNode(String eventMapString , String localhost)
    {
        ArrayList<EventQueryRequest> requestList = new ArrayList<>();
        Map<Set<String>, String> eventMap = new HashMap<>();
        if (null != eventMapString) {
            if (!JSONUtil.isJSONValid(eventMapString)) {
                TFACLogger.alertlogger.error("Invalid event json " + eventMapString);
                return requestList;
            }
            TFACLogger.alertlogger.debug("valid eventMapString");

            JsonReader jsonReader = Json.createReader(new StringReader(eventMapString));
            JsonArray jsonlist = jsonReader.readArray();
            jsonReader.close();

            TFACLogger.alertlogger.info("jsonlist object  : " + jsonlist);
            for (JsonValue json : jsonlist) {
                JsonObject jsonobject = (JsonObject) json;

                if (jsonobject.containsKey("hostname")) {
                    String f1 = "yyyyMMddHHmmssSSS";
                    String f2 = "MM/dd/yyyy HH:mm:ss";

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(f1);
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(f2);

                    try {
                        String to = null;
                        if (jsonobject.containsKey("to")) {
                            String toTemp3 = jsonobject.getString("to");
                            Date date = simpleDateFormat.parse(toTemp3);
                            to = simpleDateFormat2.format(date);

                        }
                        String from = null;
                        if (jsonobject.containsKey("from")) {

                            String fromTemp3 = jsonobject.getString("from");
                            Date date = simpleDateFormat.parse(fromTemp3);
                            from = simpleDateFormat2.format(date);
                        }

                        String json2 = "{\"data_type\":\"event\",\"name\":\"" + jsonobject.getString("event_name") + "\"";
                        // component is left out when it is rdbms, in any case, and no database is
                        // given.
                        if (jsonobject.containsKey("component") && (!jsonobject.getString("component").equalsIgnoreCase("rdbms") || jsonobject.containsKey("database")))
                            json2 = json2 + ",\"component\":\"" + jsonobject.getString("component") + "\"";
                        if (jsonobject.containsKey("database"))
                            json2 = json2 + ",\"database\":\"" + jsonobject.getString("database") + "\"";
                        if (jsonobject.containsKey("instance"))
                            json2 = json2 + ",\"instance\":\"" + jsonobject.getString("instance") + "\"";
                        if (null != to)
                            json2 = json2 + ",\"to\":\"" + to + "\"";
                        if (null != from)
                            json2 = json2 + ",\"from\":\"" + from + "\"";
                        json2 += "}";

                        Set<String> nodeSet = new HashSet<>();
                        // "all" means every TFA node; "local" or the local host's name means just
                        // that node; a comma list means each name in it. The set drops duplicates.
                        if (jsonobject.getString("hostname").equals("all"))
                            nodeSet.addAll(TFAHost.getHostsInTFA());
                        else if (jsonobject.getString("hostname").equals("local") || jsonobject.getString("hostname").equals(localhost))
                            nodeSet.add(localhost);
                        else if (jsonobject.getString("hostname").indexOf(",") != -1) {
                            nodeSet.addAll(Arrays.asList((jsonobject.getString("hostname")).split(",")));
                        } else
                            nodeSet.add(jsonobject.getString("hostname"));

                        List nodeList = new ArrayList();
                        nodeList.addAll(nodeSet);

                        EventQueryRequest reqList = new EventQueryRequest(nodeList, json2);

                        requestList.add(reqList);
                        TFACLogger.alertlogger.info("nodeSet " + nodeSet + "reqList "+reqList.toString()+"from getRequestPerNode");
                    } catch (Exception e) {
                        TFACLogger.alertlogger.error("Exception in  getting request per node  : " + e.getMessage());
                    }

                }

            }
        }
        return requestList;
    }

    /**
     * Lists the commands that run serves while TFA still uses the default certificates. Names
     * match exactly and case-sensitively, and addtfauser is allowed only when envType is ATP.
     */
    private boolean isSecureCommand(String command)
    {
        boolean result = false;
        if(command.equals("checkTFAMain") ||
                command.equals("zipreadyfortransferusingtag") ||
                command.equals("startziptransferusingtag") ||
                command.equals("checkTFAStatus") ||
                command.equals("setconfig") ||
                command.equals("runinventory") ||
                command.equals("ActionDone") ||
                command.equals("printlocationofrepository") ||
                command.equals("defaultusers") ||
                command.equals("printmaxsizeofrepository") ||
                command.equals("listtfausers") ||
                command.equals("getRepositoryLocation") ||
                command.equals("getTFARunMode") ||
                command.equals("printhosts") ||
                command.equals("printtfahome") ||
                command.equals("getInventoryLocation") ||			
                command.equals("hostsync") ||
                command.equals("gethashkey") ||
                command.equals("runcommandinhost") ||
                command.equals("executecommand") ||
                command.equals("printbuildversion") ||
                command.equals("stopSecureTFAThread") ||
                command.equals("restartNode") ||
                command.equals("createuserkey") ||
                command.equals("restrictprotocol") ||
                command.equals("syncpatch") ||
                command.equals("sendselfuninstalltohost") ||
                command.equals("printconfig") ||
                command.equals("printrepository") ||
                command.equals("changerepositorydir") ||
                command.equals("changerepositorysize") ||
                command.equals("blackout") ||
                (command.equals("addtfauser") && (Properties.envType != null && Properties.envType.equals("ATP")))) 
        {
            result = true;
        }
        return result;
    }

}
