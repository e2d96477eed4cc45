/*
 * Installs a handler for a named OS signal through sun.misc.Signal. On TERM it logs the signal and
 * writes "stop" to Properties.statusFileName; any other signal goes to the default handler. If the
 * signal can't be registered, a JVM shutdown hook writes the same status at exit instead.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.FileWriter;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class TFASignalHandler implements SignalHandler {
	
	private SignalHandler oldhandler;
	
	public static SignalHandler install(String signalname){
		try {
			Signal diagSignal = new Signal(signalname);
			TFASignalHandler diagHandler = new TFASignalHandler();
			// Signal.handle returns the handler that was registered before this one.
			diagHandler.oldhandler = Signal.handle(diagSignal, diagHandler);
			return diagHandler;
		} catch(Exception e) {
			// signal not available: write the stop status from a shutdown hook instead
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
		        @Override
		        public void run()
		        {
		            System.out.println("Inside Add Shutdown Hook");
					try {
						BufferedWriter statfilewriter = null;
			            statfilewriter = new BufferedWriter(new FileWriter(Properties.statusFileName));
			            statfilewriter.write("stop");
			            statfilewriter.newLine();
			            statfilewriter.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
			});
			// This instance is not registered for any signal; the shutdown hook above writes the
			// status.
			return new TFASignalHandler();
		}
	}

	@Override
	public void handle(Signal sig) {
		BufferedWriter statfilewriter = null;
		TFACLogger.logger.error("Recieved Signal: "+sig.toString());
		if ("TERM".equals(sig.getName())){
			try{
				TFACLogger.logger.error("Handling Signal: "+sig.toString());
				statfilewriter = new BufferedWriter(new FileWriter(Properties.statusFileName));
				statfilewriter.write("stop");
				statfilewriter.newLine();
				statfilewriter.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// Non-TERM signals get the JVM's default action, which can end the process.
			SignalHandler.SIG_DFL.handle(sig);
		}
	}
}
