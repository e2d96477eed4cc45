/*
 * Handles flood-control commands sent as "action:argument". process runs preProcess,
 * processCommand and postProcess in that order. preProcess parses args into actionName and
 * actionArgs, which processCommand then sends to FloodControlManager for print, clear or update,
 * writing the outcome to printWriter.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;

import oracle.rat.tfa.managers.FloodControlManager;
import oracle.rat.tfa.util.TFACLogger;

public class FloodControlMessageHandler extends TFAMessageHandler
{

    /**
     * Both stay null until parseArgs sets them. A null actionArgs means no argument was given.
     */
    private String actionName = null;
    private String actionArgs = null;

    public FloodControlMessageHandler()
    {
        super();
    }

    public FloodControlMessageHandler(String command, String args, PrintWriter out)
    {
        super(command, args, out);
    }

    @Override
    public void process()
    {
        // preProcess must run before processCommand, since it is what fills actionName.
        TFACLogger.logger.debug("process");
        preProcess();
        processCommand();
        postProcess();
    }

    @Override
    void preProcess()
    {
        super.preProcess();
        TFACLogger.logger.debug("preProcess");

        // parse the args
        parseArgs();
    }

    @Override
    void processCommand()
    {
        super.processCommand();
        // An action name left unset by parseArgs ends processing without any output to the client.
        TFACLogger.logger.debug("Action Name : " + actionName);
        TFACLogger.logger.debug("Action Args : " + actionArgs);
        // Return without executing if Action Name is not set due to Errors while parsing arguments
        if (actionName == null || actionName.length() == 0)
        {
            TFACLogger.logger.warn("Action Name is not set due to issues while parsing Arguments");
            return;
        }

        // With no argument, print writes all events, otherwise only the named one.
        if (actionName.equals("print"))
        {
            if (actionArgs == null || actionArgs.length() == 0)
                FloodControlManager.printFCEvents(printWriter);
            else
                FloodControlManager.printFCEvent(printWriter, actionArgs);
        } else if (actionName.equals("clear"))
        {
            // clear passes actionArgs as parsed, even when it is null.
            if (FloodControlManager.clearFCEvent(actionArgs))
                printWriter.println("Successfully cleared Event " + actionArgs);
            else
                printWriter.println("Failed to clear Event " + actionArgs);
        } else if (actionName.equals("update"))
        {
            if (FloodControlManager.updateFCEvent(actionArgs))
                printWriter.println("Successfully updated Flood Control Event");
            else
                printWriter.println("Failed to updated Flood Control Event");
        } else
        {
            // An unknown action is only logged, and nothing is written to the client.
            TFACLogger.logger.warn("Invalid Action Name : " + actionName);
        }
    }

    @Override
    void postProcess()
    {
        super.postProcess();
        TFACLogger.logger.debug("postProcess");
    }

    private void parseArgs()
    {
        // Everything from the first ';' on is dropped, so "clear:EVT1;x" becomes "clear:EVT1".
        // Args that begin with ';' are left unchanged.
        try
        {
            // Return if args are not set
            if (args == null || args.length() == 0)
                return;

            // Extract the args
            if (args.indexOf(";") != 0)
                args = args.split(";")[0];

            // The split is at the first colon: "print:EVT1" gives action print with argument EVT1,
            // while "print" leaves actionArgs null.
            int index = args.indexOf(":");
            if (index == -1)
            {
                actionName = args;
            } else
            {
                actionName = args.substring(0, index);
                actionArgs = args.substring(index + 1);
            }
        } catch (Exception e)
        {
            TFACLogger.logger.error("Exception in parseArgs() : " + e.getMessage());
            e.printStackTrace();
        }
    }
}
