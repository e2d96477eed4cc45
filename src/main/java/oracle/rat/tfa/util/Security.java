/*
 * Checks user-supplied values before they reach commands, paths or access checks, and throws a
 * typed validation exception when a value fails. validate(String, ValidateType) dispatches on the
 * requested type to one checker per kind. Arguments and user names are screened for shell
 * metacharacters, strings and host names are matched against regular expressions, and files,
 * directories, executables and the TFA_HOME tree get filesystem tests. Two further helpers read
 * the validity window of the first X.509 certificate found in a KeyStore. Failures are logged
 * through private helpers that use the client logger when CommandLine.logDir is set and the alert
 * logger otherwise.
 */
package oracle.rat.tfa.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.exceptions.TFAArgValidationException;
import oracle.rat.tfa.exceptions.TFADirValidationException;
import oracle.rat.tfa.exceptions.TFAExeValidationException;
import oracle.rat.tfa.exceptions.TFAFileValidationException;
import oracle.rat.tfa.exceptions.TFAHostValidationException;
import oracle.rat.tfa.exceptions.TFAIntegerValidationException;
import oracle.rat.tfa.exceptions.TFAStringValidationException;
import oracle.rat.tfa.exceptions.TFAUserValidationException;
import oracle.rat.tfa.exceptions.TFAValidationException;

public final class Security
{

  /**
   * (?s) lets the dots cross line breaks, so a newline or carriage return anywhere, or any of $ `
   * ; < > & |, makes the whole string match; "ls; rm" matches on the semicolon while "a-b_c" does
   * not.
   */
  private static final String secPattern= "(?s).*[$`;<>&|\\n\\r]+.*";
  /**
   * Holds the same characters as secPattern, scanned one at a time by getInvalidCharIndex; their
   * order here decides which index is reported.
   */
  private static final String secString = "$`;<>&|\n\r" ;
  /**
   * Allows only letters, digits, underscore, plus and hyphen, and is used for
   * STRINGWITHCOMMONCHARS, so "abc_1-2" passes while "abc.1" fails.
   */
  private static final String alphanumericWithCommonChars = "^[a-zA-Z0-9_\\+\\-]*$" ;
  /**
   * Allows only letters and digits, for STRING. Both patterns accept an empty string, but
   * validateString rejects empty input before matching.
   */
  private static final String alphanumeric = "^[A-Za-z0-9]*$" ;


  /**
   * Returns true when the string holds at least one shell metacharacter or line break, and logs
   * the input as an error; callers invert the result to accept a value.
   */
  public static boolean hasInValidChars(String str)
  {
    boolean status = false ;

    status = Pattern.matches(secPattern, str);
    if(status)
      error("Invalid chars in Input String : "+str);

    return status ;
  }

  /**
   * Joins the elements with single spaces and checks the joined string, so one bad element fails
   * the whole array.
   */
  public static boolean hasInValidChars(String[] str)
  {
    return hasInValidChars(String.join(" ", str));
  }

  public static boolean isValidCommand(String command) {
    return !hasInValidChars(command);
  }

  public static boolean isValidCommand(String[] command) {
    return !hasInValidChars(command);
  }

  /**
   * The index points into the space-joined string, not into any single element: {"ab","c;"} joins
   * to "ab c;" and yields 4.
   */
  public static int getInvalidCharIndex(String[] str)
  {
    return getInvalidCharIndex(String.join(" ",str));
  }

  /**
   * Scans secString in its own order and stops at the first character present, so the result is
   * that character's first position, not necessarily the leftmost bad one: for "a|b$c", '$' is
   * tested first and 3 is returned although '|' is at 1. Returns -1 when none is found.
   */
  public static int getInvalidCharIndex(String str)
  {
    int index = -1 ;

    for( char chr : secString.toCharArray())
    {
      index =str.indexOf(chr);
      if(index != -1) break ;
    }

    return index ;
  }

  /**
   * Null or empty input returns null without throwing, and any non-empty value holding a
   * metacharacter throws TFAArgValidationException.
   */
  public static String validateArguments(String arg) throws TFAArgValidationException
  {
    String retArg = null ;

      if(arg != null)
      {
        if(arg.length() > 0)
        {
          // json query arguments are passed through once they hold no shell metacharacters
          if( arg.contains("TFAARGSEP_-json_TFAARGSEP_{") && arg.endsWith("}") && !hasInValidChars(arg))
            return arg ;
          else
            if(!hasInValidChars(arg))
              retArg = arg ;
            else
            {
              error("validateArguments Failed to validate Argument : "+arg);
              throw new TFAArgValidationException("Failed to validate Argument : "+arg);
            }
        }
      }

      return retArg ;
    }

  /**
   * Copies the list into an array and defers to the array overload, so the same null-for-empty and
   * fail-on-any-element rules apply.
   */
  public static List<String> validateArguments(List<String> args) throws TFAArgValidationException
  {
    String[] sargs = new String[args.size()] ;

    for( int i =0 ; i < args.size() ; i++)
      sargs[i] = args.get(i);

    return validateArguments(sargs) ;
  }

  /**
   * Checks each element on its own, unlike hasInValidChars(String[]); the first bad element throws
   * and no partial list is returned. Null or zero-length input returns null rather than an empty
   * list.
   */
  public static List<String> validateArguments(String[] args) throws TFAArgValidationException
  {
    List<String> retArg = null ;

    if(args!= null)
    {
      if(args.length > 0)
      {
        retArg = new ArrayList<String>() ;
        for(String arg : args)
        {
          if(!hasInValidChars(arg))
            retArg.add(arg) ;
          else
          {
            retArg = null ;
            error("validateArguments Failed to validate Argument : "+arg);
            throw new TFAArgValidationException("Failed to validate Argument : "+arg);
          }
        }
      }
    }
    return retArg ;
  }

  /**
   * Runs its checks in order: existence, not a directory, symlink resolution, ownership,
   * group/other write bits, then execute permission. The result is absolute and, for a link, is
   * the resolved target.
   */
  public static Path validateExecutable(String exe) throws TFAExeValidationException
  {
    Path path = Paths.get(exe) ;

    // Files.notExists and Files.isDirectory follow links, so a dangling link reports not found and
    // a link to a directory is rejected as a directory before the symlink branch runs.
    if(Files.notExists(path))
    {
      error("validateExecutable input not found: "+exe);
      throw new TFAExeValidationException("Executable not found");
    }
    else if(Files.isDirectory(path))
    {
      error("validateExecutable input is directory : "+exe);
      throw new TFAExeValidationException("Executable is directory");
    }
    else if(Files.isSymbolicLink(path))
    {
      try
      {
        // Replacing the path with its real target makes the ownership and permission checks below
        // inspect the file that will run, not the link.
        path=path.toRealPath() ;
      }
      catch (IOException e)
      {
        error("IOException while getting Real Path : "+exe, e);
        throw new TFAExeValidationException("Executable is SymLink and IOException while getting Real Path : "+e.getMessage());
      }
    }

    if(!Properties.isWindows())
    {
      String fileOwner = FileHelper.getFileOwner(path) ;
      // Accepts root, Properties.daemonOwner, and on AIX or HP-UX also bin, ignoring case; a null
      // owner is rejected.
      if(fileOwner == null || (!(fileOwner.equalsIgnoreCase("root") || fileOwner.equalsIgnoreCase(Properties.daemonOwner) ||
              ((Properties.isAIX() || Properties.isHPUX()) && fileOwner.equalsIgnoreCase("bin")))))
      {
        error("validateExecutable input is not owned by root : "+exe);
        throw new TFAExeValidationException("Executable is not owned by root user");
      }
    }

    if(!Properties.isWindows())
    {
      try
      {
        // Rejects group-writable or world-writable executables, while owner write is allowed.
        Set<PosixFilePermission> perms = Files.getFileAttributeView(path, PosixFileAttributeView.class).readAttributes().permissions();
        if(!(perms.contains(PosixFilePermission.GROUP_WRITE) || perms.contains(PosixFilePermission.OTHERS_WRITE)))
        {}
        else
        {
          error("validateExecutable is writable by Group or Other users : "+exe);
          throw new TFAExeValidationException("Executable is writable by Group or Other users");
        }
      }
      catch (IOException e)
      {
        error("Exception in validateExecutable : "+e);
      }
    }

    if(Files.isExecutable(path))
      return path.toAbsolutePath() ;
    else
      throw new TFAExeValidationException("Executable Input is not Executable");
  }

  public static Integer validateInteger(Integer i) throws TFAIntegerValidationException
  {
    return validateInteger(i.toString()) ;
  }

  /**
   * Integer.parseInt accepts an optional sign but no spaces: "+7" yields 7, while " 7", "4x" or a
   * value past Integer.MAX_VALUE raises NumberFormatException, which is logged and turned into
   * TFAIntegerValidationException. Null and empty input also throw.
   */
  public static Integer validateInteger(String i) throws TFAIntegerValidationException
  {
    Integer intValue = null ;
    if(i !=null)
      if(i.length() > 0)
      {
        try {
          intValue = Integer.parseInt(i) ;
        } catch (NumberFormatException e) {
          error("NumberFormatException in validateInteger() : "+i);
          intValue = null ;
        }
      }

    if(intValue != null)
      return intValue ;
    else
      throw new TFAIntegerValidationException("Failed to validate Integer");
  }

  /**
   * String.matches needs the whole string to match the pattern; null, empty and non-matching input
   * all throw rather than return null.
   */
  public static String validateString(String str,String pattern) throws TFAStringValidationException
  {
    String retStr = null ;

    if(str != null)
    {
      if(str.length() > 0)
      {
        if(str.matches(pattern))
          retStr = str ;
      }
    }

    if(retStr != null)
      return retStr ;
    else
      throw new TFAStringValidationException("Failed to validate String");
  }

  /**
   * Since the existence and directory tests follow links, a link to a regular file reaches the
   * last branch and is rejected there; a link to a directory fails as a directory. An accepted
   * file is returned as an absolute path.
   */
  public static Path validateFile(String file) throws TFAFileValidationException
  {
    Path path = Paths.get(file) ;

    if(Files.notExists(path))
    {
      error("validateFile not found : "+file);
      throw new TFAFileValidationException("File not found");
    }
    else if(Files.isDirectory(path))
    {
      error("validateFile is directory : "+file);
      throw new TFAFileValidationException("File is directory");
    }
    else if(Files.isSymbolicLink(path))
    {
      error("validateFile is Symbolic Link : "+file);
      throw new TFAFileValidationException("File is symbolic link");
    }

    return path.toAbsolutePath() ;
  }

  public static Path validateDirectory(String directory) throws TFADirValidationException
  {
    return validateDirectory(directory, false);
  }

  /**
   * With allowEmpty true, an empty string returns the empty path as is, not made absolute.
   * Otherwise the path must exist and must not itself be a symbolic link, a test made before the
   * link-following isDirectory so that a link to a real directory is still rejected.
   */
  public static Path validateDirectory(String directory, Boolean allowEmpty) throws TFADirValidationException
  {
    Path path = Paths.get(directory) ;

    if(directory.length() == 0 && allowEmpty)
      return path;

    if(Files.notExists(path))
    {
      error("validateDirectory not found : "+directory);
      throw new TFADirValidationException("Directory not found");
    }
    else if(Files.isSymbolicLink(path))
    {
      error("validateDirectory is Symbolic Link : "+directory);
      throw new TFADirValidationException("Directory is symbolic link");
    }
    else if(Files.isDirectory(path))
      return path.toAbsolutePath() ;
    else
      throw new TFADirValidationException("input String is not directory");
  }

  /**
   * Allows only letters, digits, dots and hyphens, so "db-01.local" passes and "host_1" or "a b"
   * throws; null and empty also throw.
   */
  public static String validateHostname(String host) throws TFAHostValidationException
  {
    String hostname = null ;

    if(host != null)
      if(host.length() > 0)
        if(host.matches("^[A-Za-z0-9\\.\\-]+$"))
          hostname = host ;

    if(hostname != null)
      return hostname ;
    else
      throw new TFAHostValidationException("Failed to validate input Host : "+host);
  }

  /**
   * The value must pass validateDirectory and contain an install subdirectory; the returned string
   * is the absolute path, not the raw input.
   */
  public static String validateTFAHome(String tfa_home) throws TFADirValidationException
  {
    String tfahome = null ;

    tfahome = validateDirectory(tfa_home).toString() ;
    Path installPath = Paths.get(tfahome, "install");
    if(!Files.notExists(installPath) && Files.isDirectory(installPath))
      return tfahome ;
    else
    {
      error("Failed to validate TFA_HOME : "+tfa_home);
      throw new TFADirValidationException("Failed to validate TFA_HOME");
    }
  }

  /**
   * USER leaves the decision to TFAAccessManager.checkUserAccess, and USEREXISTS first rejects
   * metacharacters, then requires Utilities.isUserExists. Any other type throws.
   */
  public static String validateUser(String user, ValidateType userType) throws TFAUserValidationException
  {
      String usr = null ;

      if(userType == ValidateType.USER){
        if(TFAAccessManager.checkUserAccess(user))
          return user ;
        else
        {
          error("Failed to validate TFA User : "+user);
          throw new TFAUserValidationException("Failed to validate USER");
        }
      }
      else if(userType == ValidateType.USEREXISTS){
        if(!hasInValidChars(user)){
          if(Utilities.isUserExists(user))
            return user ;
          else
          {
            throw new TFAUserValidationException("Failed to validate USER: "+user);
          }
        }
        else
        {
          throw new TFAUserValidationException("Failed to validate USER: "+user);
        }
      }else{
        throw new TFAUserValidationException("Failed to validate USER, userType: "+userType);
      }
  }

  /**
   * Handles only INTEGER: the int is checked through its string form and comes back unchanged.
   */
  public static int validate(int input, ValidateType inputType) throws TFAValidationException
  {
    String str = null ;
    int ret = 0 ;

    switch (inputType)
    {
      case INTEGER:
        ret = validateInteger(input);
        break ;

      default:
        error("Invalid Input Type in validate() : "+inputType);
        throw new TFAValidationException("Invalid ValidateType");
    }

    return ret ;
  }

  /**
   * Maps each type to one checker. ARGUMENT can return null for null or empty input, while the
   * path types return the checked path as a string. Unlisted types throw TFAValidationException.
   */
  public static String validate(String input, ValidateType inputType) throws TFAValidationException
  {
    String str = null ;

    switch (inputType)
    {
      case INTEGER:
        str = validateInteger(input).toString();
        break ;

        case EXECUTABLE:
        str = validateExecutable(input).toString();
        break ;

      case STRING:
        str = validateString(input,alphanumeric);
        break ;

      case STRINGWITHCOMMONCHARS:
        str = validateString(input,alphanumericWithCommonChars);
        break ;

      case FILE:
        str = validateFile(input).toString();
        break ;

      case DIRECTORY:
        str = validateDirectory(input).toString();
        break ;

      case DIRECTORY_ALLOW_EMPTY:
        str = validateDirectory(input,true).toString();
        break ;

      case HOSTNAME:
        str = validateHostname(input);
        break ;

      case ARGUMENT:
        str = validateArguments(input);
        break ;

      case USER:
        str = validateUser(input,inputType);
        break ;

      case USEREXISTS:
        str = validateUser(input,inputType);
        break ;
      case TFA_HOME:
        str = validateTFAHome(input);
        break ;
      default:
        error("Invalid Input Type in validate() : "+inputType);
        throw new TFAValidationException("Invalid ValidateType");
    }

    return str ;
  }

  /**
   * Walks aliases in the KeyStore's order and takes the notAfter date of the first certificate
   * whose type is "X.509". Any exception is logged at debug level and null is returned, as when no
   * such certificate exists.
   */
  public static Instant getCertExpDate(KeyStore ks )
  {

    Date expDate = null;
    String alias ;
    X509Certificate certificate;
    Instant instant = null;

    try{
      Enumeration<String> aliases = ks.aliases();
      while (aliases.hasMoreElements())
      {
        alias = aliases.nextElement();
        certificate = (X509Certificate) ks.getCertificate(alias);

        if ((ks.getCertificate(alias)).getType().equals("X.509"))
        {
          expDate = certificate.getNotAfter();
          break ;
        }
      }
      if(expDate != null)
      {
        // Converting to a zoned time and back gives the same moment as notAfter; the default zone
        // does not shift the returned Instant.
        final ZoneId zone = ZoneId.of(TimeZone.getDefault().getID());
        final ZonedDateTime zonedExpDate = ZonedDateTime.ofInstant(expDate.toInstant(), zone);
        instant = zonedExpDate.toInstant();
      }
    }catch(Exception e)
    {
      debug("Failed to get certficate expiry date", e);
    }

    debug("Certificate Expiry Date : "+instant);
    return instant;
  }

  /**
   * Makes the same walk as getCertExpDate but returns the first X.509 certificate's notBefore
   * date, or null on an exception or when none is found.
   */
  public static Instant getCertValidFrom(KeyStore ks)
  {
    Date valDate = null;
    X509Certificate certificate;
    Instant instant = null;
    String alias;
    try
    {
      Enumeration<String> aliases = ks.aliases();
      while (aliases.hasMoreElements())
      {
        alias = aliases.nextElement();
        certificate = (X509Certificate) ks.getCertificate(alias);
        if ((ks.getCertificate(alias)).getType().equals("X.509"))
        {
          valDate = certificate.getNotBefore();
          break ;
        }
      }
      if(valDate != null)
      {
        final ZoneId zone = ZoneId.of(TimeZone.getDefault().getID());
        final ZonedDateTime zonedExpDate = ZonedDateTime.ofInstant(valDate.toInstant(), zone);
        instant = zonedExpDate.toInstant();
      }
    }catch(Exception e)
    {
      debug("Failed to get certficate validity date", e);
    }

    debug("Certificate Valid From : "+instant);
    return instant;
  }

  /**
   * Public so other classes can log through the same choice of logger: the client logger when
   * CommandLine.logDir is set, the alert logger otherwise.
   */
  public static void debug(String logStr){
    if ( CommandLine.logDir != null )
      TFACLogger.clientlogger.debug(logStr);
    else
      TFACLogger.alertlogger.debug(logStr) ;
  }

  /**
   * Uses the same logger choice as debug(String) and attaches the exception's stack trace.
   */
  private static void debug(String logStr, Exception e){
    if ( CommandLine.logDir != null )
      TFACLogger.clientlogger.debug(logStr, e);
    else
      TFACLogger.alertlogger.debug(logStr, e) ;
  }

  /**
   * Records rejected input for several validators; validateString and validateHostname throw
   * without logging.
   */
  private static void error(String logStr){
    if ( CommandLine.logDir != null )
      TFACLogger.clientlogger.error(logStr);
    else
      TFACLogger.alertlogger.error(logStr) ;
  }

  /**
   * Attaches the exception, as when resolving an executable's real path fails.
   */
  private static void error(String logStr, Exception e){
    if ( CommandLine.logDir != null )
      TFACLogger.clientlogger.error(logStr, e);
    else
      TFACLogger.alertlogger.error(logStr, e) ;
  }
}
