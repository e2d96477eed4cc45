/*
 * Thin front for ONLS that writes localized messages to a Writer and formats dates in the chosen
 * locale. Either constructor fixes the ONLS instance used by every later call.
 */
package oracle.rat.tfa.nls;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;

public class Omsg {

	public Omsg() throws IOException {
		try { onl = new ONLS(); }
		catch(IOException e1) { throw e1; }
	}

	public Omsg(String l, String la, String e, String c) {
		try {
			onl = new ONLS(l, la, e, c);
		}
		catch(IllegalCharsetNameException e1) { throw e1; }
		catch(UnsupportedCharsetException e2) { throw e2; }
	}

	ONLS onl;

	public void write(Writer o, String msgId) throws IOException {
		// Any exception from ONLS, including a charset or formatting error, becomes an IOException
		// reporting the key as missing, with the cause's message appended.
		try { onl.write(o,msgId ); }
		catch(Exception e) { throw new IOException(
				"Key value:"+msgId+"does not exist\n"+e.getMessage()); }
	}

	public void write(Writer o, String msgId, Object ... argSet) throws IOException {
		try { onl.write(o, msgId, argSet); }
		catch (Exception e) { throw new IOException("Key value:"+msgId+"does not exist\n"+e.getMessage()); }
	}

	public String formatDate(Date d, int f) { return onl.formatDate(d, f); }
	public String formatDateTime(Date d, int df, int tf)
	{
		return onl.formatDateTime(d, df, tf);
	}

}
