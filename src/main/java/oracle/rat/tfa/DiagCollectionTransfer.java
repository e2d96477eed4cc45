/*
 * Pulls a diag collection file from a remote host over TLS and writes it to the same path locally.
 * run splits actionArgs into a file path and an expected byte size, then doTransfer opens a secure
 * socket to the host on the global socket port, sends a one-line "dodiagcollectiontransfer"
 * request naming the path, and copies the reply into the file until the expected size is reached
 * or the stream ends. Failures are logged and not rethrown, so the thread running it sees no
 * error.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class DiagCollectionTransfer implements Runnable
{
  private  String hostname;
  private  String actionArgs;

  public DiagCollectionTransfer()
  {
  }

  public DiagCollectionTransfer(String hostname, String actionArgs)
  {
    this.hostname = hostname;
    this.actionArgs = actionArgs;
  }

  // Fetches a diag collection file of the given size from the remote host
  public void run()
  {
    TFACLogger.logger.debug("Args in DiagCollectionTransfer: " +
      actionArgs);
    // actionArgs must hold at least a path and a size joined by Properties.TFAARGSEP; with fewer
    // parts the index access throws, and with the no-argument constructor actionArgs is null and
    // split throws.
    String args[] = actionArgs.split(Properties.TFAARGSEP);
    String filePath = args[0];
    String fileSize = args[1];
    TFACLogger.logger.debug("Remote host : " + hostname);

    doTransfer (hostname, filePath, fileSize);
  }

  private void doTransfer (String host, String filePath, String fileSize)
  {
    // The request line is "<local host>:dodiagcollectiontransfer:<path>", and the same path is
    // then opened locally as the destination, replacing any file already there.
    String requestStr = Properties.getHostName() +
                             ":dodiagcollectiontransfer:" + filePath;
    try
    {

      int maxBuffer = 8192;
      int sum = 0;
      SSLSocket socket = SocketManager.getSecureSocketConnection (host.trim(),
                                                                  Global.getSocketPort(),
                                                                  Properties.trustStore,
                                                                  Properties.trustStorePassword);
      if (socket != null)
      {
        try (InputStream inputStream = socket.getInputStream();
           PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
        {
          out.println(requestStr);
          byte[] dataBytes = new byte[maxBuffer];
          int l;
          try (BufferedOutputStream bufferedOutputStream =
                   new BufferedOutputStream(new FileOutputStream(filePath)))
          {
            TFACLogger.logger.debug("Reading from socket input stream of " + host +
              " to " + filePath);
            TFACLogger.logger.debug("Transferring file of size : " + Long.valueOf(fileSize));
            // Each read comes before the size test, and the loop stops at end of stream or when
            // sum equals fileSize; for a 20000-byte file with 8192-byte reads, sum goes 8192,
            // 16384, then a 3616-byte read brings it to 20000 and breaks.
            while ((l = inputStream.read(dataBytes)) != -1 &&
                   Long.valueOf(fileSize) > sum)
            {
              bufferedOutputStream.write(dataBytes, 0, l);
              // Flushing after every chunk puts the received bytes into the file as they arrive
              // rather than only at close.
              bufferedOutputStream.flush();
              sum += l;
              if (sum == Long.valueOf(fileSize))
                break;
            }
            TFACLogger.logger.debug("Total number of bytes written : " + sum);
            bufferedOutputStream.close();
          }
          catch (IOException ioe)
          {
            TFACLogger.logger.error("IOException while writing to file : " +
              ioe.getMessage(),ioe);
          }
        }
        catch (IOException ioe)
        {
          TFACLogger.logger.error("IOException while reading Socket Streams : " +
            ioe.getMessage(), ioe);
        }
        // Closing a socket's stream also closes the socket, so after the try-with-resources above
        // the socket is normally closed already and this check skips a second close.
        if (!socket.isClosed())
        {
          socket.close();
        }
      }
      else
      {
        TFACLogger.logger.debug("Unable to connect to " + host);
      }
    }
    catch (Exception e)
    {
      // Catches anything from connecting, from parsing fileSize with Long.valueOf, or from closing
      // the socket; nothing is rethrown, so run ends quietly after logging.
      TFACLogger.logger.error("IOException while closing Socket : " +
                              e.getMessage(),e);
    }
  }

}
