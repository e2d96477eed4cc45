/*
 * Runs one diagnostic collection request. The request line holds options followed by ":<collection
 * id>"; it is parsed into options and components, and a Collection record is stored. On the node
 * that received the request, the line is forwarded to the other named nodes, each with the uuid of
 * a placeholder ZipEntity. Local files chosen by FileList for the date range are copied or trimmed
 * into a temporary directory under the tag directory, zipped and recorded as a ZipEntity. The
 * initiating worker then waits for one final status per forwarded node, while a forwarded copy
 * reports its own outcome back to the requesting host.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.commons.io.FileUtils;

/**
 * Runs one "startdiagcollection" Action: selects the inventory files of the requested
 * components and time range, trims the excessive ones, zips them into
 * &lt;repository&gt;/&lt;tag&gt;/ and records the Collection and ZipEntity.
 * On the initiating host the request line is forwarded to the other requested nodes.
 */
public class DiagCollection implements Runnable {

	/**
	 * The most precise form accepted by parseDate; it is also the form used for the start time
	 * written into the metadata JSON.
	 */
	private static final String DATE_FORMAT = "MMM/dd/yyyy HH:mm:ss";

	private final Action action;
	/**
	 * Keys are the lower-cased option names without the dash; "copy" maps to itself, and a valued
	 * option given without a value maps to null so that opt() falls back to its default.
	 */
	private final Map<String, String> opts = new HashMap<String, String>();
	/**
	 * Component name to its restriction list, where null means no restriction; "rdbms" holds the
	 * lower-cased database names from -database.
	 */
	private final Map<String, List<String>> toCollect = new HashMap<String, List<String>>();
	private boolean collectAll = false;

	/**
	 * Volatile because stopThread writes it from another thread while the worker reads it outside
	 * the lock, once per file and once per poll.
	 */
	private volatile boolean stopped = false;
	/**
	 * Guarded by this and true only inside awaitRemote, so the interrupt from stopThread never
	 * lands during file copying or zipping.
	 */
	private boolean waiting = false;
	private Thread worker;

	public DiagCollection(Action action) {
		this.action = action;
	}

	/** Stops the collection between files; interrupts it only while it waits on remote nodes. */
	public synchronized void stopThread() {
		TFACLogger.collectionlogger.info("Stop requested for diag collection : " + action.getActionRequestArgs());
		stopped = true;
		if (waiting && worker != null) {
			worker.interrupt();
		}
	}

	@Override
	public void run() {
		// Publishes the worker under the same lock stopThread uses, so stopThread sees either no
		// thread or this one.
		synchronized (this) {
			worker = Thread.currentThread();
		}
		String args = action.getActionRequestArgs() == null ? "" : action.getActionRequestArgs();
		// The id is the text after the last colon, e.g. "-database orcl -node all:42" gives "42";
		// with no colon lastIndexOf is -1 and the whole argument string becomes the id.
		String id = args.substring(args.lastIndexOf(':') + 1).trim();
		String failure;
		try {
			failure = collect(args, id);
		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Exception in diag collection " + id + " : " + e.getMessage(), e);
			failure = "Exception occurred";
		}
		// A stop request replaces any outcome, success or exception alike, because collectLocal
		// returns null when it stops between files.
		if (stopped) {
			failure = "Collection stopped";
		}
		if (failure == null) {
			action.setActionComplete();
		} else {
			TFACLogger.collectionlogger.error("Diag collection " + id + " failed : " + failure);
			action.setActionFailed(failure);
		}
		action.store();
	}

	private String collect(String args, String id) throws Exception {
		long started = System.currentTimeMillis();
		String host = Properties.getHostName();
		int sep = args.lastIndexOf(':');
		// sep > 0 strips the ":<id>" suffix before parsing; with no colon, or one at position 0,
		// the whole line is parsed.
		parse(sep > 0 ? args.substring(0, sep) : args);
		TFACLogger.collectionlogger.info("Diag collection " + id + " options : " + opts + " components : " + toCollect);

		Date from = parseDate(opts.get("from"));
		Date to = parseDate(opts.get("to"));
		// A request without a usable start time fails before anything is stored; a missing or
		// invalid end time means now.
		if (from == null) {
			return "No valid start time in request";
		}
		if (to == null) {
			to = new Date();
		}
		String user = opt("user", "root");
		String tag = opt("tag", "collection_" + id);
		// The zip name defaults to one built from the current time; the stored name is prefixed
		// with this host, which forward relies on to derive the names of the other nodes.
		String z = opt("z", "tfa_" + new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy").format(new Date()) + ".zip");

		RepositoryManager repo = RepositoryManager.getInstance();
		if (!repo.isRepositoryOpen()) {
			return "Repository is closed";
		}
		File repoDir = new File(repo.getDirectory());
		File tagDir = new File(repoDir, tag);

		// auto collections are found again by getRunningAutoCollections through the collectionId
		List metadata = action.getMetadata() == null ? new ArrayList() : action.getMetadata();
		boolean auto = false;
		Set<String> events = new HashSet<String>();
		// Marks each auto entry with this collection id and gathers its event, taken from
		// searchString or else eventName, into the Collection's event set.
		for (Object o : metadata) {
			Map m = (Map) o;
			if (m != null && "auto".equals(m.get("collectionType"))) {
				auto = true;
				m.put("collectionId", id);
				Object ev = m.get("searchString") != null ? m.get("searchString") : m.get("eventName");
				if (ev != null) {
					events.add(ev.toString());
				}
			}
		}

		String master = action.getActionRequestHost();
		// The worker is the initiating node when the request carries no host or names this host,
		// compared case-insensitively.
		boolean isMaster = master == null || master.equalsIgnoreCase(host);
		Set<String> nodes = nodeList(host, isMaster);
		if (collectAll || toCollect.isEmpty()) {
			addAllComponents();
		}

		String log = tagDir.getPath() + File.separator + "diagcollect_" + id + "_" + StringUtil.getReplacementFor(host) + ".log";
		// The manual flag is the opposite of auto, and the zip name is "<host>.<z>", e.g.
		// "h1.tfa_x.zip".
		Collection coll = new Collection(id, new Date(), isMaster ? host : master, host, tagDir.getPath(), host + "." + z,
				log, Properties.tfaVersion, Properties.getTFABuildID(), !auto);
		coll.setNodeList(nodes);
		coll.setComponentList(new HashSet<String>(toCollect.keySet()));
		coll.setRequestUser(user);
		coll.setStartTime(from);
		coll.setEndTime(to);
		coll.setTempFile(tagDir.getPath() + File.separator + "tmp_" + id);
		coll.setEvents(events);
		coll.store();
		// The metadata maps were changed in place by adding collectionId, so storing the action
		// persists them.
		if (auto) {
			action.setMetadata(metadata);
			action.store();
		}

		LinkedBlockingQueue<String> remoteStatus = new LinkedBlockingQueue<String>();
		// Only the initiating node forwards, and the monitor starts only when at least one node
		// accepted the request line.
		Set<String> monitored = isMaster ? forward(coll, args) : new HashSet<String>();
		RemoteCollectionMonitor monitor = null;
		if (!monitored.isEmpty()) {
			monitor = new RemoteCollectionMonitor(id, remoteStatus, monitored);
			monitor.start();
		}

		String failure = null;
		// With -node h2 sent to h1, h1 forwards to h2 and only waits, since its own name is not in
		// the node list.
		if (nodes.contains(host)) {
			failure = collectLocal(coll, metadata, args, from, to, user, !auto, started);
		}
		if (monitor != null) {
			awaitRemote(monitor, remoteStatus, monitored.size());
		}
		// A forwarded copy always reports to the requesting host, and a stop is reported as a
		// failure.
		if (!isMaster) {
			report(master, coll, stopped ? "Collection stopped" : failure);
		}
		return failure;
	}

	private String collectLocal(Collection coll, List metadata, String args, Date from, Date to, String user,
			boolean manual, long started) throws Exception {
		File tagDir = new File(coll.getTag());
		File tmp = new File(coll.getTempFile());
		String zipPath = coll.getTag() + File.separator + coll.getZipFileName();
		// The JSON sits next to the info file, whose trailing ".txt" is replaced by ".json".
		String jsonPath = coll.getTag() + File.separator + coll.getZipInfoFileName().replaceAll("\\.txt$", ".json");
		// a re-queued (interrupted) run finds the files of the earlier attempt
		FileUtils.deleteQuietly(tmp);
		// Removes any zip, JSON and info file left by an earlier attempt of the same collection.
		for (String old : new String[] {zipPath, jsonPath, coll.getTag() + File.separator + coll.getZipInfoFileName()}) {
			FileUtils.deleteQuietly(new File(old));
		}
		tmp.mkdirs();
		try {
			LinkedBlockingQueue<FileEntity> files = new LinkedBlockingQueue<FileEntity>();
			// The negation of updateCurrentSize's result is passed on to FileList as its
			// disk-space-exceeded flag.
			boolean diskSpaceExceed = !RepositoryManager.getInstance().updateCurrentSize();
			FileList.getFilesForDates(files, from, to, toCollect, diskSpaceExceed, user, false, tmp, false, null, null, false, null);
			// Files named checkFileListAccess* that FileList may leave in tmp are removed so they
			// do not end up in the zip.
			File[] access = tmp.listFiles((d, n) -> n.startsWith("checkFileListAccess"));
			for (File f : access == null ? new File[0] : access) {
				f.delete();
			}
			TFACLogger.collectionlogger.info("Files selected for collection " + coll.getCollectionId() + " : " + files.size());

			long inRange = 0, beforeZip = 0, trimmed = 0, savings = 0, count = 0;
			// Canonical path plus separator, so the prefix test below matches only files inside
			// tmp and not a sibling such as "tmp_420" when tmp is "tmp_42".
			String tmpPath = tmp.getCanonicalPath() + File.separator;
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(coll.getDiagcollectLog()))) {
				bw.write("Diag collection " + coll.getCollectionId() + " on " + coll.getHostname() + " from " + from + " to " + to + "\n");
				for (FileEntity fe : files) {
					// Stopping is checked once per file; returning here still runs the finally
					// block, which deletes the partial tmp.
					if (stopped) {
						return null;
					}
					File src = new File(fe.getFileName());
					if (!src.isFile()) {
						continue;
					}
					count++;
					inRange += src.length();
					fe.writeFileDetails(bw);
					// cores stacks and unzipped alert logs are written into the collection directory already
					if (src.getCanonicalPath().startsWith(tmpPath)) {
						beforeZip += src.length();
						continue;
					}
					// Files are grouped by lower-cased component, and a null or "NULL" component
					// goes to "others".
					String comp = fe.getComponent() == null || fe.getComponent().equalsIgnoreCase("NULL") ? "others" : fe.getComponent().toLowerCase();
					File dir = new File(tmp, comp);
					// Avoids name clashes, e.g. three alert.log files of component crs land in
					// tmp/crs, tmp/crs/1 and tmp/crs/2; an existing ".trimmed" file of the same
					// name also counts as a clash.
					for (int n = 1; new File(dir, src.getName()).exists() || new File(dir, src.getName() + ".trimmed").exists(); n++) {
						dir = new File(tmp, comp + File.separator + n);
					}
					dir.mkdirs();
					try {
						// Only Boolean.TRUE triggers trimming; if createTrimmedFile returns null
						// the file is copied whole. Savings is the original length minus the
						// trimmed length, e.g. a 100 MB log trimmed to 5 MB adds 95 MB.
						if (Boolean.TRUE.equals(fe.isExcessive(from, to, manual))) {
							FileEntity tf = fe.createTrimmedFile(from, to, dir, manual);
							if (tf != null) {
								long len = new File(tf.getFileName()).length();
								trimmed++;
								savings += src.length() - len;
								beforeZip += len;
								continue;
							}
						}
						Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
						beforeZip += src.length();
					} catch (IOException e) {
						TFACLogger.collectionlogger.error("Could not collect " + src + " : " + e.getMessage());
						bw.write("Could not collect " + src + " : " + e.getMessage() + "\n");
					}
				}
			}

			// The info file is written inside tmp so it is zipped, then copied next to the zip
			// once the zip exists.
			File txt = new File(tmp, coll.getZipInfoFileName());
			writeZipInfo(txt, coll, metadata);
			try {
				// Zip errors are only logged; success is judged solely by whether the zip file
				// exists afterwards.
				FileHelper.zipDirectory(tmp.getPath(), zipPath);
			} catch (Exception e) {
				TFACLogger.collectionlogger.error("Exception while zipping " + tmp + " to " + zipPath + " : " + e.getMessage(), e);
			}
			if (!new File(zipPath).isFile()) {
				return "Zip file was not created";
			}
			Files.copy(txt.toPath(), new File(tagDir, txt.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

			coll.setFilesInRange(count);
			coll.setSizeOfFilesInRange(inRange);
			coll.setSizeOfFilesBeforeZip(beforeZip);
			coll.setNumTrimmedFiles(trimmed);
			coll.setTrimSavings(savings);
			coll.setZipFileSize(new File(zipPath).length());
			// The measured time starts in collect, so it includes parsing, storing and forwarding.
			coll.setCollectionTime(System.currentTimeMillis() - started);
			coll.store();

			ZipEntity ze = new ZipEntity(zipPath, coll.getZipFileName(), coll.getHostname(),
					Host.getInstance().getHostnameFull(), from, to);
			// Works on copies of the metadata maps; entries that are not auto get the request
			// client unless one is already set, plus the full argument line.
			List<Map> zeEvents = new ArrayList<Map>();
			for (Object o : metadata) {
				if (o == null) {
					continue;
				}
				Map m = new HashMap((Map) o);
				if (!"auto".equals(m.get("collectionType"))) {
					m.putIfAbsent("requestClient", action.getActionRequestClient());
					m.put("arguments", args);
				}
				zeEvents.add(m);
			}
			ze.setEvents(zeEvents);
			new ZipEntityDA().pIdx.put(ze);

			// The JSON is written only when the global flag is true, and a failure to write it
			// does not fail the collection.
			if (Boolean.TRUE.equals(Global.kvBool.get("generateZipMetadataJson"))) {
				try {
					new CollectionMetaDataJson(jsonPath, ze, coll, "", new SimpleDateFormat(DATE_FORMAT).format(from),
							toCollect, new HashMap<String, List<String>>(), coll.getNodeList(), false, false).generateFile();
				} catch (Exception e) {
					TFACLogger.collectionlogger.error("Could not write " + jsonPath + " : " + e.getMessage(), e);
				}
			}
			TFACLogger.collectionlogger.info("Diag collection " + coll.getCollectionId() + " wrote " + zipPath + " with "
					+ count + " files, " + trimmed + " trimmed");
			return null;
		} finally {
			// tmp is removed on every exit, including a stop, a missing zip and exceptions.
			FileUtils.deleteQuietly(tmp);
		}
	}

	/**
	 * Sends the request line to the other nodes, each with the uuid (-uid) of the ZipEntity kept here for its zip;
	 * the ones that cannot be reached get an "unreachablenode" Action.
	 */
	private Set<String> forward(Collection coll, String args) {
		String id = coll.getCollectionId(), host = coll.getHostname();
		Set<String> nodes = coll.getNodeList(), monitored = new HashSet<String>();
		// When the node list holds only this host nothing is forwarded and no monitor is started.
		if (nodes.size() == 1 && nodes.contains(host)) {
			return monitored;
		}
		new File(coll.getTag()).mkdirs();
		// Registers a message queue under the collection id; it is removed again when no node
		// accepted the request.
		Global.remoteColMessages.put(id, new LinkedBlockingQueue<String>());
		for (String node : nodes) {
			if (node.equals(host)) {
				continue;
			}
			// Replaces the host prefix of the zip name, e.g. host "h1" and zip "h1.tfa_x.zip" give
			// "h2.tfa_x.zip" for node h2.
			String zip = node + coll.getZipFileName().substring(host.length());
			ZipEntity ze = new ZipEntity(coll.getTag() + File.separator + zip, zip, node, node, coll.getStartTime(), coll.getEndTime());
			ze.setIsRemote(true);
			// The remote ZipEntity is stored before sending, so its uuid can go into the line.
			new ZipEntityDA().pIdx.put(ze);
			int sep = args.lastIndexOf(':');
			// Keeps the ":<id>" suffix last, e.g. args "-node all:42" become
			// "h1:startdiagcollection:-node all -uid U:42".
			String line = host + ":startdiagcollection:" + args.substring(0, sep) + " -uid " + ze.getUuid() + args.substring(sep);
			boolean sent = false;
			try (SSLSocket socket = SocketManager.getSecureSocketConnection(node, Global.getSocketPort(),
					Properties.trustStore, Properties.trustStorePassword)) {
				if (socket != null) {
					PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
					writer.println(line);
					// checkError flushes and reports write failures; a null socket also leaves
					// sent false.
					sent = !writer.checkError();
				}
			} catch (IOException e) {
				TFACLogger.collectionlogger.error("Could not send diag collection " + id + " to " + node + " : " + e.getMessage());
			}
			if (sent) {
				monitored.add(node);
			} else {
				TFACLogger.collectionlogger.info("Node " + node + " is unreachable, diag collection " + id + " is queued for it");
				// An unreachable node gets an Action carrying the same request line.
				new Action("unreachablenode", node, action.getActionRequestClient(), line).store();
			}
		}
		if (monitored.isEmpty()) {
			Global.remoteColMessages.remove(id);
		}
		return monitored;
	}

	/**
	 * On a node collecting for another: sends "&lt;host&gt;:&lt;collection id&gt;:&lt;status&gt;" lines to the initiating node,
	 * with -copy first donebuildingremotezip (RemoteCollectionMonitor then pulls the zip, .txt and log), then Completed or Failed.
	 */
	private void report(String master, Collection coll, String failure) {
		List<String> status = new ArrayList<String>();
		// The copy line is sent only on success with -copy and a uid. It carries the uid, the zip,
		// info file and log sizes, the collection id and the tag directory name.
		if (failure == null && opts.containsKey("copy") && opts.get("uid") != null) {
			File tag = new File(coll.getTag());
			status.add("donebuildingremotezip " + opts.get("uid") + " " + new File(tag, coll.getZipFileName()).length() + " "
					+ new File(tag, coll.getZipInfoFileName()).length() + " " + new File(coll.getDiagcollectLog()).length() + " "
					+ coll.getCollectionId() + " " + tag.getName());
		}
		status.add(failure == null ? "Completed" : "Failed " + failure);
		try (SSLSocket socket = SocketManager.getSecureSocketConnection(master, Global.getSocketPort(),
				Properties.trustStore, Properties.trustStorePassword);
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
			for (String s : status) {
				writer.println(coll.getHostname() + ":" + coll.getCollectionId() + ":" + s);
				// Reads one reply line after each status before sending the next.
				reader.readLine();
			}
		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Could not report diag collection " + coll.getCollectionId() + " to " + master + " : " + e.getMessage());
		}
	}

	/** Waits for one final status per monitored node from the RemoteCollectionMonitor. */
	private void awaitRemote(RemoteCollectionMonitor monitor, LinkedBlockingQueue<String> status, int pending) {
		synchronized (this) {
			// Set under the lock so stopThread interrupts only from this point on.
			waiting = true;
		}
		try {
			while (pending > 0 && !stopped) {
				// Polls every 10 seconds so the stop flag and the monitor's liveness are checked
				// regularly.
				String msg = status.poll(10, TimeUnit.SECONDS);
				if (msg == null) {
					// When the monitor has ended and no message came, waiting ends even with nodes
					// still pending.
					if (!monitor.isAlive()) {
						break;
					}
					continue;
				}
				TFACLogger.collectionlogger.info("Remote collection status : " + msg);
				// A message without "!" ends the wait; one ending in "!Redacting local collection"
				// is progress and does not count as a node's final status.
				if (!msg.contains("!")) {
					break;
				}
				if (!msg.endsWith("!Redacting local collection")) {
					pending--;
				}
			}
		} catch (InterruptedException e) {
			TFACLogger.collectionlogger.info("Stopped waiting for remote collections");
		} finally {
			synchronized (this) {
				waiting = false;
				// Clears any interrupt status under the lock; after waiting is false, stopThread
				// can no longer interrupt, so none carries into the reporting and storing that
				// follow.
				Thread.interrupted();
			}
		}
	}

	private void writeZipInfo(File out, Collection coll, List metadata) throws IOException {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
		try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
			w.write("TFA Version : " + Properties.tfaVersion + "\n");
			w.write("Build ID : " + Properties.getTFABuildID() + "\n\n");
			w.write("Collection ID : " + coll.getCollectionId() + "\n");
			w.write("Zip file name : " + coll.getZipFileName() + "\n");
			w.write("Zip file creation date : " + fmt.format(new Date()) + "\n");
			w.write("Host name : " + coll.getHostname() + "\n");
			w.write("Full hostname : " + Host.getInstance().getHostnameFull() + "\n");
			w.write("Duration of Diagnostics :\n");
			w.write("  Start date : " + fmt.format(coll.getStartTime()) + "\n");
			w.write("  End date : " + fmt.format(coll.getEndTime()) + "\n");
			w.write("Component(s) : " + String.join(",", coll.getComponentList()) + "\n");
			w.write("User initiated : " + coll.isManual() + "\n\n");
			// The events section appears only for auto collections; a null metadata entry prints
			// null for every field.
			if (!coll.isManual()) {
				w.write("Events triggering collection\n");
				w.write("------------------------------\n");
				for (Object o : metadata) {
					Map m = o == null ? new HashMap() : (Map) o;
					w.write("Event: " + m.get("searchString") + "\n");
					w.write("Event time: " + m.get("timestamp") + "\n");
					w.write("File containing event: " + m.get("fileName") + "\n");
					w.write("String containing event: " + m.get("str") + "\n\n");
				}
			}
		}
	}

	/** Option grammar of the daemon's senders; other "-name" flags are components. */
	private void parse(String line) {
		String[] tok = line.trim().split("\\s+");
		for (int i = 0; i < tok.length; i++) {
			// Tokens that do not start with a dash, and a bare "-", are skipped.
			if (!tok[i].startsWith("-") || tok[i].length() < 2) {
				if (!tok[i].isEmpty()) {
					TFACLogger.collectionlogger.debug("Ignoring diag collection argument : " + tok[i]);
				}
				continue;
			}
			String name = tok[i].substring(1).toLowerCase();
			// The next token is taken as the value only if it does not start with a dash, so "-tag
			// -copy" leaves tag null.
			String val = i + 1 < tok.length && !tok[i + 1].startsWith("-") ? tok[i + 1] : null;
			switch (name) {
			case "from":
			case "to":
				if (val != null) {
					i++;
					// A following time token joins the date, e.g. "-from D 10:20:30" gives "D
					// 10:20:30".
					if (i + 1 < tok.length && tok[i + 1].matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
						val += " " + tok[++i];
					}
				}
				opts.put(name, val);
				break;
			case "z":
			case "tag":
			case "logid":
			case "user":
			case "node":
			case "cell":
			case "uid":
				if (val != null) {
					i++;
				}
				opts.put(name, val);
				break;
			case "copy":
				opts.put(name, name);
				break;
			case "all":
				collectAll = true;
				break;
			case "database":
				List<String> dbs = null;
				// A missing value or "all" stores null, meaning every database; otherwise the
				// names are lower-cased, e.g. "ORCL,,Db2" gives [orcl, db2].
				if (val != null) {
					i++;
					if (!val.equalsIgnoreCase("all")) {
						dbs = new ArrayList<String>();
						for (String db : val.split(",")) {
							if (!db.trim().isEmpty()) {
								dbs.add(db.trim().toLowerCase());
							}
						}
					}
				}
				toCollect.put("rdbms", dbs);
				break;
			default:
				// Any other flag is taken as a component name, already lower-cased.
				toCollect.put(name, null);
			}
		}
		if (opts.get("cell") != null) {
			TFACLogger.collectionlogger.info("Cell collection is not done by the daemon, cells : " + opts.get("cell"));
		}
	}

	private String opt(String name, String def) {
		String v = opts.get(name);
		// An empty value also falls back to the default.
		return v == null || v.isEmpty() ? def : v;
	}

	private static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		// Tries the longest form first: a value with seconds matches the first form, one with only
		// hours and minutes the second, a bare date the third.
		for (String f : new String[] {DATE_FORMAT, "MMM/dd/yyyy HH:mm", "MMM/dd/yyyy"}) {
			try {
				return new SimpleDateFormat(f).parse(s);
			} catch (Exception e) {
				// try the next accepted form
			}
		}
		TFACLogger.collectionlogger.error("Invalid date in diag collection request : " + s);
		return null;
	}

	/** -node local|all|h1,h2 as in RepositoryManager.checkRepositoryIsOpenInNodes; a forwarded request collects locally only. */
	private Set<String> nodeList(String host, boolean isMaster) {
		String spec = opt("node", "local");
		List<String> named = new ArrayList<String>();
		// A forwarded request collects only on this host, whatever -node says.
		if (!isMaster || spec.equalsIgnoreCase("local")) {
			named.add(host);
		} else if (spec.equalsIgnoreCase("all")) {
			named.add(host);
			named.addAll(TFAHost.getHostsInTFA());
		} else {
			// An explicit list may leave out this host, in which case nothing is collected
			// locally.
			named.addAll(Arrays.asList(spec.split(",")));
		}
		Set<String> nodes = new HashSet<String>();
		for (String n : named) {
			n = n.trim();
			if (!n.isEmpty()) {
				// Names matching this host case-insensitively are stored in its exact spelling, so
				// the contains and equals tests in collect and forward match; duplicates collapse
				// in the set.
				nodes.add(n.equalsIgnoreCase(host) ? host : n);
			}
		}
		return nodes;
	}

	/** -all, or no component flag: every component of the inventory. */
	private void addAllComponents() {
		// The cursor over every FileEntity is closed in the finally block, and putIfAbsent keeps
		// any restriction already given, such as the -database list under rdbms.
		EntityCursor<FileEntity> files = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try {
			for (FileEntity fe : files) {
				String c = fe.getComponent();
				if (c != null && !c.equalsIgnoreCase("NULL")) {
					toCollect.putIfAbsent(c.toLowerCase(), null);
				}
			}
		} finally {
			files.close();
		}
	}
}
