/*
 * Launches operating-system commands in two styles. The execCommand overloads all lead to one
 * method. That method builds a ProcessBuilder, wrapping the command in su -c when the daemon owner
 * is root and a different user is asked for. It runs the command with output sent to files, waits
 * up to the timeout, and returns stdout as text, logging and swallowing errors. The execute
 * overloads all lead to one method that checks the executable, arguments and user through
 * Security.validate, then starts the process with stderr merged and hands it back without waiting,
 * rethrowing failures. shellQuote serves the su path, and addTimeoutToProcess pairs an already
 * started Process with a TimeoutThread.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.exceptions.TFAValidationException;

/**
 * Runs external commands, optionally as another user.
 * execCommand waits up to the given timeout and returns the command's stdout;
 * execute validates the command and returns the started process.
 */

public class ExecUtil
{

  /**
   * Overloads that omit the user run as Properties.daemonOwner, and those that omit isCronJob pass
   * false, so every variant ends in the five-argument method below.
   */
  public static String execCommand(String[] Command, long timeout, TimeUnit timeoutUnit)
  {
    return execCommand(Properties.daemonOwner, Command, timeout, timeoutUnit, false);
  }

  public static String execCommand(String[] Command, long timeout, TimeUnit timeoutUnit, boolean isCronJob)
  {
    return execCommand(Properties.daemonOwner, Command, timeout, timeoutUnit, isCronJob);
  }

  public static String execCommand(String Command, long timeout, TimeUnit timeoutUnit)
  {
    return execCommand(Properties.daemonOwner, new String[]
      {Command}, timeout, timeoutUnit, false);
  }

  public static String execCommand(String Command, long timeout, TimeUnit timeoutUnit, boolean isCronJob)
  {
    return execCommand(Properties.daemonOwner, new String[]
      {Command}, timeout, timeoutUnit, isCronJob);
  }

  public static String execCommand(String asUser, String Command, long timeout, TimeUnit timeoutUnit)
  {
    return execCommand(asUser, new String[]
      {Command}, timeout, timeoutUnit, false);
  }

  public static String execCommand(String asUser, String[] Command, long timeout, TimeUnit timeoutUnit)
  {
    return execCommand(asUser, Command, timeout, timeoutUnit, false);
  }

  /**
   * Never throws: every failure is logged and the result is whatever retVal holds, which is ""
   * unless the command finished in time and its stdout was read.
   */
  public static String execCommand(String asUser, String[] Command, long timeout, TimeUnit timeoutUnit, boolean isCronJob)
  {

    String retVal = "";
    // A one-element array is treated as a whole command line that must be split on whitespace,
    // while longer arrays are already split into arguments.
    int runSI = 0;
    if (Command.length == 1)
    {
      runSI = 1;
    }
    try
    {
      String line = "";
      boolean redirectOutput = false;
      boolean isOrachkCmd = false;

      String Cmd = Arrays.toString(Command);
      ProcessBuilder pb = null;

      // Switching user needs root, so su is used only when the daemon runs as root and the target
      // differs; otherwise asUser plays no part and the command runs as the current process user.
      if (Properties.daemonOwner.equals("root") && !asUser.equals("root"))
      {
        TFACLogger.logger.info("Running Command : su " + asUser + " -c " + Arrays.toString(Command));
        if (runSI == 1)
        {
          // Each whitespace-separated word is single-quoted so su's shell takes it literally, e.g.
          // "ls -l /tmp" becomes 'ls' '-l' '/tmp'.
          StringTokenizer st = new StringTokenizer(Command[0]);
          StringBuilder suCmd = new StringBuilder();
          while (st.hasMoreTokens())
          {
            if (suCmd.length() > 0)
            {
              suCmd.append(' ');
            }
            suCmd.append(shellQuote(st.nextToken()));
          }
          pb = new ProcessBuilder("su", asUser, "-c", suCmd.toString());
        }
        else if (Command[0].equals("su"))
        {
          // A command that already starts with su is run exactly as given, without a second
          // wrapping.
          pb = new ProcessBuilder(Command);
        }
        else
        {
          // Each array element is quoted as one word, so an element that contains spaces stays a
          // single argument inside the su shell.
          StringBuilder suCmd = new StringBuilder();
          for (String part : Command)
          {
            if (suCmd.length() > 0)
            {
              suCmd.append(' ');
            }
            suCmd.append(shellQuote(part));
          }
          pb = new ProcessBuilder("su", asUser, "-c", suCmd.toString());
        }
      }
      else
      {
        TFACLogger.logger.info("Running Command : " + Arrays.toString(Command));
        if (runSI == 1)
        {
          // No shell runs on this path, so the words go straight into argv with no globbing or
          // variable expansion.
          StringTokenizer st = new StringTokenizer(Command[0]);
          String[] newCommand = new String[st.countTokens()];
          int counter = 0;
          while (st.hasMoreTokens())
          {
            newCommand[counter] = st.nextToken();
            counter = counter + 1;
          }
          pb = new ProcessBuilder(newCommand);
        }
        else
        {
          pb = new ProcessBuilder(Command);
        }
      }
      // Matching is done on the Arrays.toString text, so any element that contains either
      // substring counts, including paths and arguments.
      if (Cmd.contains("orachk") || Cmd.contains("exachk"))
      {
        TFACLogger.logger.info(Arrays.toString(Command) + " isOrachkCmd set to true");
        isOrachkCmd = true;
      }

      if (isCronJob && isOrachkCmd)
      {
        // The name carries the UTC time down to milliseconds (pattern ddMMyy_HHmmssSSS), so two
        // scheduled runs clash only when they start in the same millisecond.
        String outLogName = "scheduled_run_"+DateTimeFormatter.ofPattern("ddMMyy_HHmmssSSS").withZone(ZoneId.of("UTC")).format(new Date().toInstant())+"_UTC.log";
        File outLogFile = new File(Properties.getComplianceDiagDir("orachk") + File.separator + outLogName);
        try
        {
          // A clash skips the run entirely and returns "", so an earlier log is never overwritten.
          if (outLogFile.exists())
          {
            TFACLogger.logger.error("ExecUtil orachk cron command: " +
                                    Cmd + " not executed, log file " +
                                    outLogFile.getAbsolutePath() + " already exists.");
            return retVal;
          }
          else
          {
            outLogFile.createNewFile();
            // stdout and stderr both go into the one log file, and the caller gets no output back.
            pb.redirectErrorStream(true);
            pb.redirectOutput(outLogFile);

            TFACLogger.logger.info("ExecUtil Redirecting streams for cron command: " +
                                   Arrays.asList(Command) + " to log file: " +
                                   outLogFile.getAbsolutePath());

            redirectOutput = true;
          }
        }
        catch (Exception e)
        {
          TFACLogger.logger.error("ExecUtil exception: " +
                                  e.getMessage() + " creating log file: " +
                                  outLogFile.getAbsolutePath(), e);
        }
      }

      File outFile = null;
      File errFile = null;
      // Sending output to files lets waitFor block without any thread draining pipes; the files
      // are read only after the process exits.
      if (redirectOutput == false)
      {
        outFile = File.createTempFile("executil", ".out");
        errFile = File.createTempFile("executil", ".err");
        pb.redirectOutput(outFile);
        pb.redirectError(errFile);
      }

      final Process process = pb.start();

      try
      {
        TFACLogger.logger.debug("ExecUtil Waiting for process to exit ...");
        // waitFor returns false when the timeout passes first, and that leads to the timeout
        // branch.
        if (process.waitFor(timeout, timeoutUnit))
        {
          TFACLogger.logger.debug("ExecUtil Process exited with: " + process.exitValue());

          if (redirectOutput == false)
          {
            String stdout = "";
            String stderr = "";
            try
            {
              BufferedReader reader = null;
              reader = new BufferedReader(new FileReader(outFile));
              BufferedReader ereader = new BufferedReader(new FileReader(errFile));

              // Every line, including the last, gets a trailing "\n", so output "a" with no final
              // newline comes back as "a\n".
              while ((line = reader.readLine()) != null)
              {
                TFACLogger.logger.debug("ExecUtil, line : " + line);
                stdout += line + "\n";
              }

              // stderr is collected only for the debug log and is never returned.
              while ((line = ereader.readLine()) != null)
              {
                stderr += line + "\n";
              }
              reader.close();
              ereader.close();
              TFACLogger.logger.debug("ExecUtil, stdout content : " + stdout);
              TFACLogger.logger.debug("ExecUtil, stderr content : " + stderr);
            }
            catch (IOException ioe)
            {
              TFACLogger.logger.error("ExecUtil, Caught Exception in IOException when executing the Command " + Arrays.toString(Command));
              TFACLogger.logger.error("ExecUtil, Message: " + ioe.getMessage(), ioe);
            }
            // If reading fails partway, the stdout gathered so far is still returned.
            retVal = stdout;
          }
          else
            retVal = "";
        }
        else
        {
          // A timed-out cron job is left running and returns "", while any other command is
          // stopped by the steps below.
          if ( !isCronJob ) {
            TFACLogger.logger.info("ExecUtil, timed out when executing the Command " + Arrays.toString(Command));
          } else {
            TFACLogger.logger.info("ExecUtil, cron job will continue in background. Command " + Arrays.toString(Command));
          }

          if ( !isCronJob )
          {
            TFACLogger.logger.debug("ExecUtil Process has not exited ... destroying");
            // Polite destroy first, then destroyForcibly if the process has not exited within 3
            // more seconds, so the wait can reach the timeout plus about 6 seconds.
            process.destroy();
            if (process.waitFor(3, TimeUnit.SECONDS))
            {
              TFACLogger.logger.debug("ExecUtil Destruction exit code: " + process.exitValue());
            }
            else
            {
              TFACLogger.logger.debug("ExecUtil Attempting forcible destruction ...");
              process.destroyForcibly();
              if (process.waitFor(3, TimeUnit.SECONDS))
              {
                TFACLogger.logger.debug("ExecUtil Process forcibly destroyed ... exit code: " + process.exitValue());
              }
            }
          }
        }
      }
      catch (InterruptedException iex)
      {
        TFACLogger.logger.error("InterruptedException while executing command : " + String.join(" ", Command), iex);
      }
      finally
      {
        // Both temp files are created before the inner try is entered, so errFile is never null
        // when outFile is set.
        if (outFile != null)
        {
          outFile.delete();
          errFile.delete();
        }
      }
    }
    catch (IOException ioe)
    {
      TFACLogger.logger.error("Caught Exception in IOException when executing Command " + Arrays.toString(Command));
      TFACLogger.logger.error("IOException Message: " + ioe.getMessage(), ioe);
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Caught Exception in" + Thread.currentThread().getName() + " when executing Command " + Arrays.toString(Command));
      TFACLogger.logger.error("Exception Message: " + e.getMessage(), e);
    }
    TFACLogger.logger.debug("ExecUtil retval : " + retVal);
    return retVal;
  }
  
  /**
   * These overloads pass null for any missing args, user or environment, and background is false
   * unless given.
   */
  public static Process execute(String executable) throws TFAValidationException, IOException
  {
    return execute(executable, null, null, null, false);
  }

  public static Process execute(String executable, String args) throws TFAValidationException, IOException
  {
    if (args != null)
    {
      return execute(executable, new String[] {args}, null, null, false);
    }
    else
    {
      return execute(executable, null, null, null, false);
    }
  }
  
  public static Process execute(String executable, String args, boolean background) throws TFAValidationException, IOException
  {
    // args is wrapped even when null, so Security.validate receives a null element.
    return execute(executable, new String[] {args}, null, null, background);
  }
  
  public static Process execute(String executable, String[] args) throws TFAValidationException, IOException
  {
    return execute(executable, args, null, null, false);
  }

  public static Process execute(String executable, String args, String asUser) throws TFAValidationException, IOException
  {
    return execute(executable, new String[] {args}, asUser, null, false);
  }

  public static Process execute(String executable, String[] args, String asUser) throws TFAValidationException, IOException
  {
    return execute(executable, args, asUser, null, false);
  }
  
  public static Process execute(String executable, String[] args, String runAs, Map<String, String> environment) throws TFAValidationException, IOException
  {
    return execute(executable, args, runAs, environment, false);
  }
  
  /**
   * Each of the three validations logs and rethrows its TFAValidationException, so no process
   * starts unless every check passes.
   */
  public static Process execute(String executable, String[] args, String runAs, Map<String, String> environment, boolean background) throws TFAValidationException, IOException
  {
    Process process = null;
    try
    {
      executable = Security.validate(executable, ValidateType.EXECUTABLE);
    }
    catch (TFAValidationException e)
    {
      TFAUtil.error("Failed to validate executable : " + executable + " : " + e.getMessage(), e);
      throw e;
    }

    List<String> validatedArgs = new ArrayList<>();
    if (args != null)
    {
      for (String arg : args)
      {
        String validArg = "";
        try
        {
          validArg = Security.validate(arg, ValidateType.ARGUMENT);
          // Arguments that validate to null or "" are dropped rather than passed on as empty argv
          // entries.
          if (validArg != null && validArg.length() > 0)
          {
            TFAUtil.debug("Adding ARG: " + validArg);
            validatedArgs.add(validArg);
          }
        }
        catch (TFAValidationException e)
        {
          TFAUtil.error("Failed to validate arguments : " + Arrays.toString(args) + " : " + e.getMessage(), e);
          throw e;
        }
      }
    }

    List<String> exec_args = new ArrayList<>();
    List<String> args_no_wspace = new ArrayList<>();
    // A user switch takes priority over background. Executable and arguments are joined with
    // single spaces, unquoted, so su's shell splits them again, e.g. "tool" with ["-v", "x"] runs
    // "tool -v x".
    if (runAs != null && runAs.length() > 0)
    {
      try
      {
        runAs = Security.validate(runAs, ValidateType.USEREXISTS);
      }
      catch (TFAValidationException e)
      {
        TFAUtil.error("Failed to validate user : " + runAs + " : " + e.getMessage(), e);
        throw e;
      }
      exec_args.add("su");
      exec_args.add(runAs);
      exec_args.add("-c");
      String su_cmd = executable + " " + String.join(" ", validatedArgs);
      TFAUtil.debug("Command to run on switching user : " + su_cmd);
      exec_args.add(su_cmd);
    }
    else if(background)
    {
      // the first argument holds the whole space-separated argument line
      String[] arg_array = validatedArgs.get(0).split(" ");
      // Requires at least one non-empty validated argument. Only the first is used, split on
      // single spaces, e.g. "-a -b" gives [executable, "-a", "-b"], and any further arguments are
      // not added.
      for(String argument : arg_array) {
        args_no_wspace.add(argument);
      }
      exec_args.add(executable);
      exec_args.addAll(args_no_wspace);
      // The array exists only for the debug message; the ProcessBuilder is built from the list.
      String[] exec_args_arr = exec_args.toArray(new String[exec_args.size()]);
      TFAUtil.debug("Command to execute : " + Arrays.toString(exec_args_arr));
    }
    else
    {
      exec_args.add(executable);
      if (validatedArgs.size() > 0)
        exec_args.addAll(validatedArgs);
      TFAUtil.debug("Command to run : " + String.join(" ", exec_args));
    }
    
    ProcessBuilder pb = new ProcessBuilder(exec_args);
    
    if (environment != null && environment.size() > 0)
    {
      // Entries are added to the inherited environment, replacing any variable of the same name.
      environment.forEach((k, v) -> {
        String originalPut = pb.environment().put(k, v);
      });
    }
    
    // With stderr merged, the caller reads both streams from getInputStream.
    pb.redirectErrorStream(true);
    try
    {
      // The process is returned still running, so the caller must consume its output and wait for
      // it, or bound it with addTimeoutToProcess.
      process = pb.start();
    }
    catch (IOException io)
    {
      TFAUtil.error("IOException while executing command : " + io.getMessage(), io);
      throw io;
    }
    return process;
  }
  
  /**
   * Each embedded quote becomes '\'' (close, escaped quote, reopen), e.g. it's becomes 'it'\''s'.
   */
  private static String shellQuote(String token)
  {
    return "'" + token.replace("'", "'\\''") + "'";
  }

  public static TimeoutThread addTimeoutToProcess(String command, Process process, long timeout, TimeUnit timeoutUnit)
  {
    // The thread is started before it is returned, so the caller gets a live handle for this
    // process and time limit.
    TimeoutThread timeoutThread = new TimeoutThread(command, process, timeout, timeoutUnit);
    timeoutThread.start();
    return timeoutThread;
  }
}
