package oracle.rat.tfa.handlers;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Base for message handlers; subclasses override process and the pre, command and post steps they
 * need.
 */
public abstract class TFAMessageHandler {

	/**
	 * Splits on a colon not followed by a backslash, so "a:b:\c" gives "a" and "b:\c".
	 */
	protected String TFAARGSEP = ":(?!\\\\)";
	protected String actionHost  = null;
    	protected String args        = null;
	protected PrintWriter printWriter = null;

	public TFAMessageHandler() {
		
	}

	/**
         * Primary method used for messageHandling giving EACH handler the ability to 
	 * dynamically overwrite methods where needed.
         *
         * @param actionHost host where the command is executed.
         * @param args command arguments.
         * @param pwriter the PrintWriter instance.
         */
	public TFAMessageHandler (String actionHost, String args, PrintWriter pwriter) {
		this.actionHost  = actionHost;
		this.args        = args;
		this.printWriter = pwriter;
	}

	public void process() {
		TFACLogger.logger.debug("Process");
	}

	void preProcess() {
		TFACLogger.logger.debug("preProcess");
	}

	void processCommand() {
		TFACLogger.logger.debug("processCommand");
	}

	void postProcess() {
		TFACLogger.logger.debug("postProcess");
	}
	
	public void setArgs(String args) {
		this.args = args;
	}
	
	public String getArgs() {
		return args;
	}

	public void setPrintWriter(PrintWriter printWriter) {
		this.printWriter = printWriter;	
	}

	public PrintWriter getPrintWriter() {
		return this.printWriter;
	}

	public void setActionHost(String host) {
		this.actionHost = host;
	}

	public String getActionHost() {
		return this.actionHost;
	}
	
  /**
   *
   * This method connects to the remote node and sends the request to the remote
   * node.
   *
   * @param request
   * @param nodes
   */
	public void sendRequestToRemoteNode(String request, List<String> nodes) {
		// Nodes are contacted one after another; a failure on one is logged and the rest are still
		// tried.
		nodes.forEach(node -> sendRequestToRemoteNode(request, node));
	}

	public void sendRequestToRemoteNode(String request, String node) {

	    //Send the command to all the nodes excluding the Host where the command
	    // needs to be executed
	    if ( node == null || Properties.getHostName().equalsIgnoreCase(node)) return;

		TFACLogger.logger.debug("Sending Request to Node : " + node);
		TFACLogger.logger.debug("Making Socket connection to : " + node);
		try (SSLSocket nodeSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);) {
			if (nodeSocket == null) {
				TFACLogger.logger.debug("Failed to Connect to " + node);
				return;
			}
		      // Autoflush makes println send the request at once; closing this stream also closes
		      // the socket.
		      try (PrintWriter nodeWritr = new PrintWriter(nodeSocket.getOutputStream(), true);){
			nodeWritr.println(request);
			nodeWritr.close();
		      } catch (IOException ie ) {
		          TFACLogger.logger.error("IOException in getOutputStream : " + ie.getMessage(), ie);
		      }

		      if ( !nodeSocket.isClosed() ) nodeSocket.close();
	        } catch (IOException ie ) {
	          TFACLogger.logger.error("IOException in sendRequestToRemoteNode : " + ie.getMessage(), ie);
		}

		return;
	}

}
