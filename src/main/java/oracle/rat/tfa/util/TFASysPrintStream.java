/*
 * PrintStream over an autoflushing FileOutputStream for a log file. Before each String print or
 * println it checks the file's size, and once the size passes Global.getMaxLogSize() it clears the
 * system log file setting and starts PurgeTFALogs.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import oracle.rat.tfa.analysis.Globals.Global;

class TFASysPrintStream extends PrintStream{
	
	private File logFile = null;
	
	public TFASysPrintStream(String file) throws FileNotFoundException {
		super(new FileOutputStream(file), true);
		this.logFile = new File(file);
	}
	
	@Override
	public void println(String str){
		// Locking on this keeps the size check and the write together for each call.
		synchronized (this) {
			checkSize();
			super.println(str);
		}
	}
	
	@Override
	public void print(String str){
		synchronized (this) {
			checkSize();
			super.print(str);
		}
	}
	
	private void checkSize(){
		if(this.logFile.length() > Global.getMaxLogSize()){
			Properties.setSysLogFile(null);
			new PurgeTFALogs().start();
		}
	}

}
