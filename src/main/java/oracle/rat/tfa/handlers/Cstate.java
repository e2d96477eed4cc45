/*
 * Watches a cstate directory under /var/opt/oracle and turns recent failed transactions from each
 * newly created "*.fail.xml" file into telemetry records. execute returns at once with status "not
 * required" if the directory is absent. Otherwise it blocks in a two-second polling loop, which
 * ends when the watch key becomes invalid, when stopThread clears the shared keepRunning flag, or
 * on an I/O error or interrupt. processCstateFile parses each file with DOCTYPE declarations
 * disallowed and keeps txn elements from the last 20 minutes whose status is non-empty and neither
 * "Success" nor "Starting". It indexes them together.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Cstate extends TFAQueryLucene implements TFAHandler {
    // boolean flag to provide controlled way to stop the thread
    private static boolean keepRunning = true;

    public  static void execute(String handler){
        TFACLogger.handlerlogger.debug("Starting execution of Cstate Handler");
        Global.dbUtlHandlerHash.put(handler,"running");

        final String cstateDirPath = File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "cstate";
        Path cstateDirPathStr = Paths.get(cstateDirPath);
        File cstateDir = new File(cstateDirPath);

        if(!cstateDir.exists()) {
            Global.dbUtlHandlerHash.put(handler, "not required");
            TFACLogger.handlerlogger.debug("Exiting execution of Cstate Handler, cstate directory doesn't exist");
            return;
        }

        WatchService watchService = null;
        try {
            keepRunning = true;
            TFACLogger.handlerlogger.debug("Starting WatchService for: " + cstateDir.getAbsolutePath());
            watchService = FileSystems.getDefault().newWatchService();
            WatchKey key;
            // Only creation events are watched. Files that already existed, or that are changed in
            // place, are never processed.
            cstateDirPathStr.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
            boolean isOk = true;
            do {
                // time instance passed as argument is the time the poll() method should wait to check if
                // any events in key are present or not.
                key = watchService.poll(2, TimeUnit.SECONDS);
                if(key != null) {
                    for (WatchEvent event : key.pollEvents()) {
                        // Overflow events carry no file name, so they are skipped. Files lost in
                        // the overflow are not recovered.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            TFACLogger.handlerlogger.info("CSTATE WatchService got overflow, we might be missing some files");
                            continue;
                        }
                        Path context = (Path) event.context();
                        // The event context is a name relative to the watched directory, so it is
                        // resolved against cstateDirPath.
                        File file = new File(cstateDirPath + File.separator + context.toString());
                        // The file may already be gone by the time the event is handled. Only
                        // names ending in ".fail.xml" are processed.
                        if (file.exists() && file.getAbsolutePath().endsWith(".fail.xml")) {
                            TFACLogger.handlerlogger.debug("About to process file: " + file.getAbsolutePath());
                            processCstateFile(handler, file);
                        }
                    }
                    // The key must be reset to receive more events. reset returns false once the
                    // directory can no longer be watched, which ends the loop.
                    isOk = key.reset();
                }
            } while (isOk && keepRunning);
        } catch (IOException|InterruptedException e) {
            TFACLogger.handlerlogger.error("Exiting Cstate handler due to : " + e.getMessage());
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            TFACLogger.handlerlogger.debug("Exception: " + stringWriter.toString() );
            // this can be interrupted when the program is shutting down.
            // we do nothing
        } finally {
            try {
                if (watchService != null)
                    watchService.close();
            } catch (Exception e) {
                // ignore
            }
        }

        TFACLogger.handlerlogger.debug("Finishing execution of Cstate Handler");
        Global.dbUtlHandlerHash.put(handler,"");
    }

    /* Method to be called for thread shutdown
    */
    public static void stopThread() {
            keepRunning = false;
            return;
    }

    private static void processCstateFile(final String handler, File fileObj) {
        List<HashMap<String, String>> recordList = new ArrayList<>();

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // With this feature any file containing a DOCTYPE declaration fails to parse. The
            // exception is caught at the end of processCstateFile, so that whole file is skipped.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fileObj);

            // Merges adjacent text nodes so the DOM is in a standard form before it is read.
            doc.getDocumentElement().normalize();
            NodeList txns = doc.getElementsByTagName("txn");

            String nowAsISO = dateFormat.get().format(new java.util.Date());
            long nowEpoch = (new Date().getTime()) / 1000; // in seconds
            // With nowEpoch 1,000,000 the cutoff is 1,000,000 - 1,200 = 998,800, so only
            // transactions with ts above 998,800 are kept.
            long timestampComp = nowEpoch - (20 * 60); // timestamps will have at max 20 mins of old data
            TFACLogger.handlerlogger.debug("Timestamp - secs now since Epoch " + nowEpoch);
            for (int i = 0; i < txns.getLength(); i++) {
                Node txn = txns.item(i);
                if (txn.getNodeType() == Node.ELEMENT_NODE) {
                    Element txnElt = (Element) txn;
                    String id = txnElt.getAttribute("id");
                    String msg = txnElt.getAttribute("msg");
                    String object = txnElt.getAttribute("object");
                    // A missing ts attribute comes back as an empty string, so Long.valueOf
                    // throws. The whole file is then skipped and none of its records are indexed.
                    long ts = Long.valueOf(txnElt.getAttribute("ts"));
                    String status = txnElt.getAttribute("status");
                    String err = txnElt.getAttribute("err");
                    String output_file = txnElt.getAttribute("outputfile");
                    String errmsg = txnElt.getAttribute("errmsg");
                    String patchnum = txnElt.getAttribute("patchnum");
                    String patch_homes = txnElt.getAttribute("patch_homes");
                    String action = txnElt.getAttribute("action");
                    String operation = txnElt.getAttribute("operation");
                    String logfile = txnElt.getAttribute("logfile");
                    String module = txnElt.getAttribute("module");
                    String database = txnElt.getAttribute("dbname");

                    // getAttribute returns an empty string rather than null for absent attributes,
                    // so the length check is what drops missing statuses. The "Success" and
                    // "Starting" checks are case-sensitive substring tests.
                    if (ts > timestampComp && status != null && status.length() > 0 &&
                            !status.contains("Success") && !status.contains("Starting")) {
                        TFACLogger.handlerlogger.debug("Adding cstate record with ID " + id  + "TS:" + ts);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("data_type", handler);
                        map.put("timestamp",nowAsISO);
                        map.put("hostname",Global.myhostname);
                        map.put("id", id);
                        map.put("msg", msg);
                        map.put("object", object);
                        map.put("ts", String.valueOf(ts));
                        map.put("status", status);
                        map.put("err", err);
                        map.put("outputfile", output_file);
                        map.put("errmsg", errmsg);
                        map.put("patchnum", patchnum);
                        map.put("patch_homes", patch_homes);
                        map.put("action", action);
                        map.put("operation",operation);
                        map.put("logfile",logfile);
                        map.put("module", module);
                        map.put("database", database);
                        recordList.add(map);
                    } else {
                        TFACLogger.handlerlogger.debug("Not Adding cstate record with ID " + id  + "TS:" + ts);
                    }
                }
            }
            // add records to telemetry db only when not empty
            if (recordList.size() > 0) {
                // The file's kept records are indexed in one batch.
                TFADbUtlHelper.indexRecords(recordList);
            } else {
                TFACLogger.handlerlogger.debug("Not Adding cstate To Global Telemetry Cache as records empty");
            }
        } catch (Exception e) {
            // Any parse or indexing failure discards every record from this file; the watch loop
            // continues with later files.
            TFACLogger.handlerlogger.error("Exception : " + e.getMessage() + " when reading cstate.xml.");
        }
    }
}
