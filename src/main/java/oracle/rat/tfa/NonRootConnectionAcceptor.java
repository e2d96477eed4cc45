/*
 * Runs a local-only listener for non-root clients and starts one NonRootMessageHandler thread per
 * accepted connection. The port is chosen at bind time and written through Properties so clients
 * can find it. The loop wakes every 5 seconds on accept timeout to check the shared listening flag
 * and the thread's interrupt status. Any error that escapes the loop triggers a restart request,
 * and the process exits if that request fails.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAUtil;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Listens on the loopback interface and hands each accepted connection
 * to a NonRootMessageHandler.
 *
 */
public class NonRootConnectionAcceptor extends Thread {
  
  public NonRootConnectionAcceptor () {
	  HsJvmHeapDumper.installDumper(this);
  }

  /**
   * Static, so it is shared by every instance. stopThread clears it, and the loop notices within
   * one 5-second accept timeout.
   */
  public static boolean listening = true;

  public synchronized void stopThread() {
    listening = false;
  }

  public void run() {

	// Port 0 lets the OS pick a free port, with a backlog of 5, bound only to the loopback
	// address.
	try (ServerSocket listenSock = new ServerSocket(0,5,InetAddress.getLoopbackAddress())) {

        listenSock.setSoTimeout(5000);
        TFACLogger.logger.info("InetAddress " + listenSock.getInetAddress());
        TFACLogger.logger.info("Local Port " + listenSock.getLocalPort());
        // The port changes on every start, so it has to be published before the first accept.
        Properties.getInstance().writeNonRootPortToFile(listenSock.getLocalPort());
        Socket sslSocket = null;

        while (listening) {
          try {
            sslSocket = listenSock.accept();
            if (sslSocket != null) {
              sslSocket.setKeepAlive(true);
              // Each connection gets its own unpooled thread, and the handler takes over the
              // socket.
              new Thread(new NonRootMessageHandler(sslSocket)).start();
            }
          }
          catch (SocketTimeoutException se) {
        	//Every 5 seconds socket timeout comes, we just log and and go back to the while loop
        	TFACLogger.logger.debug("SocketTimeoutException while listening");
          }
          catch (ThreadInterruptedException tie) {
            TFACLogger.logger.debug("ThreadInterruptedException while listening");
            listening = false;
          }

          catch (Exception e) {
            TFACLogger.logger.error("Exception while listening");
            e.printStackTrace();
          }
          
          catch (OutOfMemoryError o) {
        	//In case of OOM exception,close the server socket  
        	closeSocket(listenSock, sslSocket);
            // The rethrown error reaches the outer Throwable catch, which requests a restart.
            throw o;
          }

          // Thread.interrupted also clears the interrupt status. The loop exits on the next check
          // of listening.
          if (Thread.interrupted()) {
            TFACLogger.logger.info("NonRootConnectionAcceptor is Interrupted");
            listening = false;
          }
          
        }
        TFACLogger.logger.warn("Received Message to shutdown");
        // closeSocket skips sockets already closed, so the later try-with-resources close of
        // listenSock does nothing twice.
        closeSocket(listenSock, sslSocket);

    }
    catch (SocketException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    catch (Throwable e1) {
      e1.printStackTrace();
      
      try {
          // Restart TFA after an unexpected error; exit if the restart itself fails.
         TFAUtil.restartTFA();
         // Gives the restart 30 seconds before this thread reports completion.
         Thread.sleep(30000);
       } catch (InterruptedException ie) {
       } catch (Throwable err) {
         System.exit(-1);
       }
      
    }
    TFACLogger.alertlogger.info("Thread Completed");

  }
  
  private void closeSocket(ServerSocket listenSock, Socket sslSocket) {
		// Only the last accepted socket is referenced here.
		if (sslSocket != null && !sslSocket.isClosed()) {
	          try {
	            sslSocket.close();
	            TFACLogger.alertlogger.info("Closing SSL Socket");
	          } catch (IOException e) {
	            TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
	          }
	        }
	        if (listenSock != null && !listenSock.isClosed()) {
	          try {
	            listenSock.close();
	            TFACLogger.alertlogger.info("Closing Server Socket");
	          } catch (IOException e) {
	            TFACLogger.logger.error("IOException while closing Server Socket : " + e.getMessage(), e);
	          }
	        }  
  }
}
