/*
 * Builds localized messages from a ResourceBundle held in Bundles under the locale string. Each
 * message is re-encoded through the configured charset, then logged, written to a Writer or
 * returned. The constructors fix locale, language, encoding and country, and the argument form
 * also loads and registers the bundle. Each print, write and getMsg call looks up the pattern by
 * message id and formats it with MessageFormat in the Locale. The catch blocks only rethrow what
 * they catch.
 */
package oracle.rat.tfa.nls;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.rat.tfa.util.TFACLogger;

public class ONLS {

	String locale, language, encoding, country;
	Bundles bundles;
	Charset cset;
	Locale loc;

	/*
	 * ONLS Constructor
	 * ONLS(String locale, String language, String encoding, String country)
	 */
	public ONLS() throws IOException {
		// Fixed defaults; the Locale is built from the language alone. This constructor registers
		// no bundle itself, so later lookups under "en-US" depend on what Bundles.getInstance
		// already holds.
		locale = "en-US";
		language = "en";
		encoding = "UTF-8";
		country = "US";
		loc = new Locale(language);
		bundles = Bundles.getInstance();
		// A null Bundles instance is reported as an IOException.
		if(null == bundles) {
			throw new IOException("Bundles list is empty");
		}
		try { cset = Charset.forName(encoding); }
		catch (IllegalCharsetNameException e) { throw e; }
		catch (UnsupportedCharsetException e) { throw e; }
	}

	public ONLS(String l, String la, String e, String c) {
		locale = l;
		language = la;
		encoding = e;
		country = c;
		loc = new Locale(language,country);
		String propKey = "oracle.rat.tfa.i18n.";
		// For example, language "en" and country "US" give "oracle.rat.tfa.i18n.I18nTfa_en_US".
		String propFile = propKey + "I18nTfa_" + language + "_" + country;
		try {
			bundles = Bundles.getInstance(language, country);
			// ResourceBundle.getBundle throws MissingResourceException when no matching bundle
			// exists, and it is rethrown unchanged.
			bundles.addBundle(locale, ResourceBundle.getBundle(propFile,loc));
		}
		catch(NullPointerException e1) { throw e1; }
		catch(MissingResourceException e2) { throw e2; }
		try{ cset = Charset.forName(encoding); }
		catch (IllegalCharsetNameException e2) { throw e2; }
		catch (UnsupportedCharsetException e3) { throw e3; }
	}

	public String getLanguage() { return language; }
	public String getLocale() { return locale; }
	public String getEncoding() { return encoding; }
	public String getCountry() { return country; }

	void print(String msgId, Object ... argSet) throws IOException {
		ResourceBundle rb = null;
		String p, out;
		try { rb = bundles.getBundle(locale); }
		catch(NullPointerException e1) { throw e1; }
		catch(MissingResourceException e2) { throw e2; }
		p = rb.getString(msgId);
		// Slot 0 holds the raw pattern and the arguments shift to slots 1 and up, so a pattern's
		// {1} names the first argument. At most 9 arguments fit; more makes arraycopy throw
		// IndexOutOfBoundsException.
		Object tmp[], msgData[] = new Object[10];
		msgData[0] = p;
		try { System.arraycopy(argSet,0,msgData,1,argSet.length); }
		catch(IndexOutOfBoundsException e1) { throw e1; }
		catch(ArrayStoreException e2) { throw e2; }
		catch(NullPointerException e3) { throw e3; }

		MessageFormat fmt = null;
		try { fmt = new MessageFormat(""); }
		catch(IllegalArgumentException e1) { throw e1; }
		fmt.setLocale(loc);
		try {
			fmt.applyPattern(p);
			out = fmt.format(msgData);
		}
		catch(IllegalArgumentException e2) { throw e2; }
		// Encodes to bytes in cset and decodes back with the same encoding name. Characters the
		// charset cannot map come back as the encoder's replacement. b.limit() bounds the read
		// because the backing array can be longer than the encoded bytes.
		ByteBuffer b = cset.encode(out);
		String toEncoding = new String(b.array(),0,b.limit(),encoding);	
		TFACLogger.logger.info(toEncoding);
	}
	
	/**
	 * Logs the pattern text unformatted. applyPattern still runs, so a malformed pattern throws
	 * IllegalArgumentException.
	 */
	void print(String msgId) throws IOException {
		ResourceBundle rb = null;
		String p;
		try { rb = bundles.getBundle(locale); }
		catch(NullPointerException e1) { throw e1; }
		catch(MissingResourceException e2) { throw e2; }
		p = rb.getString(msgId);
		Object msgData[] = null;

		MessageFormat fmt = null;
		try { fmt = new MessageFormat(""); }
		catch(IllegalArgumentException e1) { throw e1; }
		fmt.setLocale(loc);
		try { fmt.applyPattern(p); }
		catch(IllegalArgumentException e2) { throw e2; }
		ByteBuffer b = cset.encode(p);
		String toEncoding = new String(b.array(),0,b.limit(),encoding);
		TFACLogger.logger.info(toEncoding);
	}

	void write(Writer o, String msgId, Object ... argSet) throws IOException {
		// An existing PrintWriter is used as is; any other Writer gets wrapped.
		PrintWriter pw = (o instanceof PrintWriter) ? (PrintWriter)o : new PrintWriter(o);
		ResourceBundle rb = null;
		String p, out;
		try { rb = bundles.getBundle(locale); }
		catch(NullPointerException e1) { throw e1; }
		catch(MissingResourceException e2) { throw e2; }
		p = rb.getString(msgId);
		Object tmp[], msgData[] = new Object[10];
		msgData[0] = p;
		try { System.arraycopy(argSet,0,msgData,1,argSet.length); }
		catch(IndexOutOfBoundsException e1) { throw e1; }
		catch(ArrayStoreException e2) { throw e2; }
		catch(NullPointerException e3) { throw e3; }

		MessageFormat fmt = null;
		try { fmt = new MessageFormat(""); }
		catch(IllegalArgumentException e1) { throw e1; }
		fmt.setLocale(loc);
		try {
			fmt.applyPattern(p);
			out = fmt.format(msgData);
		}
		catch(IllegalArgumentException e2) { throw e2; }
		ByteBuffer b = cset.encode(out);
		String toEncoding = new String(b.array(),0,b.limit(),encoding);	
		// Ends the message with a line break, whereas the no-argument write below writes the raw
		// pattern with no line break.
		pw.println(toEncoding);
	}

	void write(Writer o, String msgId) throws IOException{
		PrintWriter pw = (o instanceof PrintWriter) ? (PrintWriter)o : new PrintWriter(o);
		ResourceBundle rb = null;
		String p;
		try { rb = bundles.getBundle(locale); }
		catch(NullPointerException e1) { throw e1; }
		catch(MissingResourceException e2) { throw e2; }
		p = rb.getString(msgId);
		MessageFormat fmt = new MessageFormat("");
		fmt.setLocale(loc);
		fmt.applyPattern(p);
		ByteBuffer b = cset.encode(p);
		String toEncoding = new String(b.array(),0,b.limit(),encoding);
		pw.write(toEncoding);
	}

	/**
	 * Always returns a new empty list.
	 */
	public LinkedList listCharacterSets() {
		LinkedList l = new LinkedList();
		return l;
	}

	/**
	 * f is a DateFormat style constant such as DateFormat.SHORT, applied in this object's Locale.
	 */
	public String formatDate(Date d, int f) {
		DateFormat df = DateFormat.getDateInstance(f,loc);
		return df.format(d);
	}

	public String formatDateTime(Date d, int df, int tf) {
		DateFormat dtf = DateFormat.getDateTimeInstance(df,tf,loc);
		return dtf.format(d);
	}

	/**
	 * Follows the same lookup, formatting and re-encoding as print with arguments, but returns the
	 * text instead of logging it.
	 */
	String getMsg(String msgId, Object ... argSet) throws IOException
	{
		ResourceBundle rb = null;
		String p, out;
		try { rb = bundles.getBundle(locale); }
		catch(NullPointerException e1) { throw e1; }
		catch(MissingResourceException e2) { throw e2; }
		p = rb.getString(msgId);
		Object tmp[], msgData[] = new Object[10];
		msgData[0] = p;
		try { System.arraycopy(argSet,0,msgData,1,argSet.length); }
		catch(IndexOutOfBoundsException e1) { throw e1; }
		catch(ArrayStoreException e2) { throw e2; }
		catch(NullPointerException e3) { throw e3; }

		MessageFormat fmt = null;
		try { fmt = new MessageFormat(""); }
		catch(IllegalArgumentException e1) { throw e1; }
		fmt.setLocale(loc);
		try {
			fmt.applyPattern(p);
			out = fmt.format(msgData);
		}
		catch(IllegalArgumentException e2) { throw e2; }
		ByteBuffer b = cset.encode(out);
		String toEncoding = new String(b.array(),0,b.limit(),encoding);
		return toEncoding;
	}

}
