/*
 * Searches text for regular-expression matches in a file, a string array or a reader, and returns
 * or prints the lines that match. The stream and array methods use String.matches, so a whole line
 * must match the pattern. grepFile works differently: compile stores the pattern in a shared
 * static field, then grep(File) maps the start of the file, decodes it and hands it to grep(File,
 * CharBuffer). That method prints the first line where the pattern is found anywhere. Because the
 * pattern field is shared, compile must run before grep(File) reads it.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

/**
 * Helper class to help grep files
 */
public class Grepper
{
	private static Charset charset = Charset.forName("ISO-8859-15");
	private static CharsetDecoder decoder = charset.newDecoder();
	/**
	 * Matches one line together with its LF or CRLF terminator, so a final line with no trailing
	 * newline is never found and never tested by grep(File, CharBuffer).
	 */
	private static Pattern linePattern = Pattern.compile(".*\r?\n");
	/**
	 * Written by compile and read by grep(File, CharBuffer); being static, each grepFile call
	 * replaces it for every caller.
	 */
	private static Pattern pattern;

	/**
	 * Prints the syntax error and rethrows it; grepFile calls this outside any try, so a bad
	 * pattern reaches the caller instead of being logged.
	 */
	private static void compile(String manifestGrep)
	{
		try
		{
			pattern =
				Pattern.compile(manifestGrep);
		}
		catch (PatternSyntaxException x)
		{
			System.err.println(x.getMessage());
			throw x;
		}
	}

	/**
	 * Returns a lazy stream of lines matching the pattern in full, or null if the file cannot be
	 * opened; the file stays open until the stream is closed.
	 */
	public static Stream<String> streamsGrep(String pattern, String fileName)
	{
		Stream<String> stream = null;
		try
		{
			stream = Files.lines(Paths.get(fileName)).filter(l -> l.matches(pattern));
		}
		catch (IOException e)
		{
			TFACLogger.logger.error("Exception grepping file : " + fileName
				+ " : " + e.getMessage(), e);
		}
		return stream;
	}
	
	// Search for occurrences of the input pattern in the given file
	//
	private static boolean grep(File f, CharBuffer cb)
	{
		// Line-by-line
		Matcher lm = linePattern.matcher(cb);
		// Pattern Matcher
		Matcher pm = null;
		// Line number
		int lines = 0;
		// Each find yields the next line; lines counts from 1 and gives the position printed on a
		// hit.
		while (lm.find())
		{
			lines++;
			String match = lm.group();
			// One matcher is created on the first line and reset for each later line.
			if (pm == null)
				pm = pattern.matcher(match);
			else
				pm.reset(match);
			// find accepts a match anywhere in the line, unlike String.matches elsewhere; the
			// search stops at the first hit, e.g. a hit on the third line prints the file, ":3:",
			// then the line.
			if (pm.find())
			{
				System.out.print(f + ":" + lines + ":" + match);
				return true;
			}
		}
		return false;
	}

	/**
	 * Must compile before grep(File) because that method reads the shared pattern; I/O failures
	 * are logged and give false.
	 */
	public static boolean grepFile(File f, String pattern)
	{
		int lines = 0;
		compile(pattern);
		return grep(f);
	}

	// Search for occurrences of the input pattern in the given file
	//
	private static boolean grep(File f)
	{
		// Open the file and then get a channel from the stream
		FileInputStream fis = null;
		boolean retval = false;
		try
		{
			fis = new FileInputStream(f);
			FileChannel fc = fis.getChannel();
			int sz = (int) fc.size();
			// Caps the mapping at 1,000,000 bytes: a 3,000,000-byte file has only its first
			// 1,000,000 bytes searched, a 500-byte file is mapped whole.
			int mapsize = sz < 1000000 ? sz : 1000000;
			// Create the file map
			MappedByteBuffer bb =
				fc.map(FileChannel.MapMode.READ_ONLY, 0, mapsize);
			CharBuffer cb = decoder.decode(bb);
			retval = grep(f, cb);
		}
		catch (Exception e)
		{
			// Any failure, including a decoding error, is logged and leaves retval false.
			TFACLogger.logger
				.error("Grepper : Exception in grep : " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (null != fis)
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				TFACLogger.logger.error(
					"Grepper : Exception in grep while closing resources : "
						+ e.getMessage(), e);
			}
		}
		return retval;
	}
	
	public static String [] fileGrep(String pattern, String fileName)
	{
		String[] grepLines = null;
		// Empty fileName or pattern is logged and returns null; only the empty string is tested,
		// not null.
		if ("".equals(fileName))
		{
			TFACLogger.logger.error("Grepper: Error in fileGrep() parameters : fileName was empty : pattern = " + pattern);
			return null;
		}
		if ("".equals(pattern))
		{
			TFACLogger.logger.error("Grepper: Error in fileGrep() parameters : pattern was empty : fileName = " + fileName);
			return null;
		}
		// Keeps lines matching the pattern in full and closes the file via try-with-resources; an
		// IOException leaves null, while a file with no matches gives an empty array.
		try (Stream<String> stream = Files.lines(Paths.get(fileName)).filter(l -> l.matches(pattern))) {
			grepLines = stream.toArray(String[]::new); 
		} 
		catch (IOException e)
		{
			TFACLogger.logger.error("Exception grepping file : " + fileName
				+ " : " + e.getMessage(), e);
		}
		return grepLines;
	}
	
	/**
	 * Only option "v" is accepted, returning lines that do not match in full; any other non-empty
	 * option is logged and returns null.
	 */
	public static String [] fileGrep(String pattern, String fileName, String option)
	{
		String[] grepLines = null;
		if ("".equals(fileName))
		{
			TFACLogger.logger.error("Grepper: Error in fileGrep() parameters : fileName array was empty : pattern = " + pattern + " options = " + option);
			return null;
		}
		if ("".equals(pattern))
		{
			TFACLogger.logger.error("Grepper: Error in fileGrep() parameters : pattern was empty : fileName = " + fileName + " options = " + option);
			return null;
		}
		if ("".equals(option))
		{
			TFACLogger.logger.error("Grepper: Error in fileGrep() parameters : options were empty : fileName = " + fileName + " pattern = " + pattern);
			return null;
		}
		
		try
		{
			if ("v".equals(option))
			{
				try (Stream<String> stream = Files.lines(Paths.get(fileName))) {
					grepLines = stream.filter(l -> !l.matches(pattern)).toArray(String[]::new);
				}
			}
			else
			{
				grepLines = null;
				TFACLogger.logger.error("Grepper: Not a valid options param for fileGrep: pattern : "+pattern+" fileName : "+fileName+" options : "+option);
			}
		} 
		catch (IOException e)
		{
			grepLines = null;
			TFACLogger.logger.error("Exception grepping file : " + fileName
				+ " : " + e.getMessage(), e);
		}
		return grepLines;
	}
	
	/**
	 * Keeps lines matching in full, but returns null rather than an empty array when none match.
	 */
	public static String [] stringsGrep(String pattern, String[] strings)
	{
		if (strings == null)
		{
			TFACLogger.logger.error("Grepper: Error in stringsGrep() parameters : lines array was a null pointer : pattern = " + pattern);
			return null;
		}
		if ("".equals(pattern))
		{
			TFACLogger.logger.error("Grepper: Error in stringsGrep() parameters : pattern was empty : lines[] = " + Arrays.toString(strings));
			return null;
		}
		
		ArrayList<String> arrayList = new ArrayList<String>();
		for (String line : strings)
		{
			if (line.matches(pattern))
			{
				arrayList.add(line);
			}
		}
		
		if(arrayList.size() == 0)
			return null;
		else
			return arrayList.toArray(new String[arrayList.size()]);
	}

	/**
	 * Applies each option character over the whole array in turn and appends the results, so "vv"
	 * lists every non-matching line twice; an unknown character logs one error per line and adds
	 * nothing.
	 */
	public static String [] stringsGrep(String pattern, String[] strings, String options)
	{
		String[] grepStrings = null;
		if (strings == null)
		{
			TFACLogger.logger.error("Grepper: Error in stringsGrep() parameters : lines array was a null pointer : pattern = " + pattern + " options = " + options);
			return null;
		}
		if ("".equals(pattern))
		{
			TFACLogger.logger.error("Grepper: Error in stringsGrep() parameters : pattern was empty : lines[] = " + Arrays.toString(strings) + " options = " + options);
			return null;
		}
		if ("".equals(options))
		{
			TFACLogger.logger.error("Grepper: Error in stringsGrep() parameters : options were empty : lines[] = " + Arrays.toString(strings) + " pattern = " + pattern);
			return null;
		}
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int optionindex = 0 ; optionindex < options.length() ; optionindex++)
		{
			for (String line : strings)
			{
				switch (options.charAt(optionindex))
				{
					case 'v':
					{
						if (!line.matches(pattern))
						{
							arrayList.add(line);
						}
						break;
					}
					
					default:
					{
						TFACLogger.logger.error("Grepper : Not a valid option "+options+" for stringsGrep()");
					}
				}
			}
		}
		if(arrayList.size() == 0)
			return null;
		else
		{
			grepStrings = arrayList.toArray(new String[arrayList.size()]);
			return grepStrings;
		}
	}	
	
	/**
	 * Reads to the end of reader without closing it; unlike the array methods it returns an empty
	 * list when nothing matches and lets IOException propagate.
	 */
	public static List<String> readerGrep(String pattern, BufferedReader reader) throws IOException
	{
		List<String> list = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null){
			if(line.matches(pattern))
				list.add(line);
		 }
		 return list;
	}
	
	/**
	 * Expects the pattern in args[0] and the file name in args[1], printing each line that matches
	 * in full.
	 */
	public static void main(String[] args) throws IOException
	{
		Grepper.streamsGrep(args[0], args[1]).forEach(System.out::println);
	}
	
	public static void main2(String[] args)
	{
		// Prints the lines of a fixed file that match none of the listed names, through the "v"
		// option.
		for (String a : Grepper.fileGrep(".*(Helper|Handler|FileT).*", "/tmp/grep.txt", "v"))
		{
			System.out.println(a);
		}
	}
}
