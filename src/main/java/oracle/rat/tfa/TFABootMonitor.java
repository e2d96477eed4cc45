/*
 * Runs once as a thread to detect a recent unplanned reboot and record it. It stops unless the
 * uptime output shows at most 10 minutes. It then takes the last boot line in /var/log/messages as
 * the boot time and the last SYSTEM_SHUTDOWN line in the audit log as the shutdown time. If both
 * are found within 30 minutes of each other, the restart counts as scheduled and nothing is
 * recorded. Otherwise it stores a SYS_REBOOT critical event when zips are allowed, and it indexes
 * a SYS_REBOOT event record.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ValidateType;

public class TFABootMonitor extends java.lang.Thread
{
	@Override
	public void run()
	{
		// Zero means no time was found; later checks rely on that marker.
		long shutdown_Time=0;
		long reboot_Time=0;
		Instant resultDate=null;
		String dateString="";
		TFACLogger.logger.info("TFABootMonitor Started");
		try
		{
			// Only output of the form "up N min" yields a number, so uptimes shown in hours or
			// days give -1 and end the run. Example: "up 7 min" gives 7 and the run continues; "up
			// 2 days" gives -1.
			long uptime = getSystemUptime();
			if(uptime==-1 || uptime >10)
			{
				TFACLogger.logger.info("Node is not rebooted");
				return;	
			}
			// An ID such as "GMT+0530", used to read log timestamps that carry no zone.
			String tz=getTimeZone();			

			// Get the boot time from /var/log/messages
			
			String[] shutdown=Grepper.fileGrep(".*(BOOT_IMAGE|bootfrom).*", File.separator+"var"+File.separator+"log"+File.separator+"messages");
			
			if(shutdown!=null)
			{
				final String mesg;
				mesg=shutdown[shutdown.length-1]; // picks the last element
				TFACLogger.logger.debug("Shutdown Log : "+mesg);
				String tod="";
				try
				{	
					// If validation fails, tod is empty, getDate finds no date, shutdown_Time
					// stays zero and the run ends.
					tod=Security.validate(mesg,ValidateType.ARGUMENT);
				}
				catch(TFAValidationException tfa)
				{
					TFACLogger.logger.error("TFAValidationException : "+mesg);
					tod="";
				}
				final Date date =getDate(tod,"messages",tz);
				if(date!=null)
				{
					shutdown_Time=date.getTime();
					// The whole log line is kept and later becomes the event content and part of
					// the event key.
					dateString=tod;
					resultDate = date.toInstant();
				}
			}
			 
			// Without a parseable boot line there is no reboot time to record.
			if(shutdown_Time==0)
			{
				TFACLogger.logger.info("No System Restarts detected");
				return;
			}
			
			TFACLogger.logger.info("Last Boot time:"+resultDate);
			
			// Get log from audit.log to check if there was a scheduled shutdown
			String[] audit=Grepper.fileGrep("(.*)SYSTEM_SHUTDOWN(.*)", File.separator+"var"+File.separator+"log"+File.separator+"audit"+File.separator+"audit.log"); 
			if(audit!=null)
			{
				final String mesg;
				mesg=audit[audit.length-1]; // picks the last element
				TFACLogger.logger.debug("Audit Log:"+mesg);
				final Date date=getDate(mesg,"audit",tz);
				if(date!=null)
				{
					reboot_Time=date.getTime();
				}
			}
			
			TFACLogger.logger.debug("Scheduled Shutdown timestamp diff:"+Math.abs(reboot_Time - shutdown_Time));
			// Whole minutes, truncated, regardless of which time is earlier. Example: boot at
			// 12:00:00 and shutdown at 11:45:30 differ by 870000 ms, which is 14 minutes, so the
			// restart counts as scheduled.
			long diff_minutes=TimeUnit.MINUTES.convert(Math.abs(reboot_Time - shutdown_Time), TimeUnit.MILLISECONDS);
			
			 TFACLogger.logger.info("difference between audit and messages:" + diff_minutes);
			// reboot_Time of zero means no shutdown entry was read, so the restart is treated as
			// unplanned.
			if (!(reboot_Time==0) && diff_minutes <=30)
			{
				// scheduled shutdown, ignore the reboot here 
				return;
			}
			
			TFACLogger.logger.info("Proceeding for Collection:" + Global.isAllowZips());
			
			if(Global.isAllowZips()) 
			{
				 addCriticalEvent(resultDate,dateString);
			}
			
			// Formats the boot instant in UTC as 17 digits, year through milliseconds, written
			// into the record as an unquoted number.
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));
			// generate an index for the event
			String rebootRec="{\"data_type\": \"event\","
					+"\"hostname\": \""+Properties.getHostName()+"\","
					+"\"timestamp\": "+dtf.format(resultDate)+","
					+"\"event_id\": \"SYSREBOOT\","
					+"\"name\": \"SYS_REBOOT\","
					+"\"content\": \"" + dateString +"\","
					+"\"source\": \"messages\","
					+"\"source_path\": \"/var/log/messages\","
					+"\"source_type\": \"\","
					+"\"component\": \"OS\","
					+"\"database\": \"\","
					+"\"instance\": \"\","
					+"\"alertlevel\": 1}";

			TFACLogger.logger.debug("Indexing the record :"+rebootRec);
			
			// Committed right away, since this thread indexes only this one record.
			IndexGlobals.dataIndexer.indexRecord(rebootRec);
			IndexGlobals.dataIndexer.commit();
			
		}
		catch(IOException exp)
		{
			TFACLogger.logger.error("IOException while running TFABootMonitor  : "+exp.getMessage());
		}
		catch(Exception e)
		{
			TFACLogger.logger.info("Exception in catch:"+e.getMessage());
		}
	}
	
	/**
	 * Looks up an event keyed by boot time, SYS_REBOOT, the search string and the raw log line. A
	 * new event is stored with notify off; an existing one is stored again with notify on. Either
	 * way it is added to the in-memory critical events.
	 */
	private void addCriticalEvent(Instant resultDate, String dateString)
	{
		EventMapEntity emE=null;
		
		Date dateRes= Date.from(resultDate);
		
		// A fixed string that forms part of the lookup key and of the stored event.
		String searchString="BOOT_IMAGE";
		
		EventMapEntity eventMapEntity = (EventMapEntity) new EventMapDA().pIdx.get(new EventMapKey(dateRes, "SYS_REBOOT", searchString, dateString));
		
		if (null == eventMapEntity)
		{
			List<String> providerHints = new ArrayList<String>();
			providerHints.add("os");
			// create a new entity with the key and timestamp
			eventMapEntity = new EventMapEntity (resultDate.toEpochMilli(),dateRes,dateString,searchString,3600000L,0L,"SYS_REBOOT",providerHints);
			
			TFACLogger.logger.debug("SearchString "+searchString);
			TFACLogger.logger.info("Adding critical event to criticalEvents at : " + eventMapEntity.getInstantTime()+":"+dateString);
			
			// store the entity in BDB
			TFACLogger.logger.debug("Storing eventMapEntity") ;
			
			eventMapEntity.setNotify(false);
			eventMapEntity.setClusterwide(false);
			eventMapEntity.store();
			Global.addToCriticalEvents(eventMapEntity);
		}
		else
		{
			TFACLogger.logger.debug("eventMapEntity already exists in BDB") ;
			emE=eventMapEntity;
			TFACLogger.logger.debug("SearchString "+searchString);
			TFACLogger.logger.info("Adding critical event to criticalEvents at : " + emE.getInstantTime()+":"+dateString);
			emE.setNotify(true);emE.setClusterwide(false);
			emE.store();
			// Add to the list in memory
			Global.addToCriticalEvents(emE);
		}
	
	}
	
	/**
	 * Returns null when the line does not match the expected layout. Parse failures in matched
	 * text propagate as ParseException.
	 */
	public Date getDate(String input, String logtype,String tz) throws ParseException, IOException
	{
		Date result1=null;
		if(logtype.equals("messages"))
		{
			// Sep 18 12:13:44
			final Pattern datePattern = Pattern.compile("(\\D+)\\s(\\d+)\\s(\\d+):(\\d+):(\\d+).*");
			Matcher dateMather= datePattern.matcher(input);
			// Syslog lines carry no year, so the current year is inserted. Example: "Sep 18
			// 12:13:44 host ..." becomes "Sep 18 <current year> 12:13:44" and is parsed in tz.
			final int year=Calendar.getInstance().get(Calendar.YEAR); // get current year
			if(dateMather.find())
			{
				String month=dateMather.group(1);
				String date=dateMather.group(2);
				String hours=dateMather.group(3);
				String mins=dateMather.group(4);
				String secs=dateMather.group(5);
				
				final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");

				sdf.setTimeZone(TimeZone.getTimeZone(tz));
				 
				result1=sdf.parse(month+" "+date+" "+year+" "+hours+":"+mins+":"+secs);
				
			}
		}
		else if(logtype.equals("audit"))
		{
			// Matches the standard audit record form audit(<seconds>.<millis>:<serial>) and
			// captures the epoch seconds.
			final Pattern dateRegx = Pattern.compile(".*audit\\D(\\d+)..*");
			final Matcher dateMatchr = dateRegx.matcher(input);
			String convout1=null;
			if (dateMatchr.find())
			{
				String unixDate= dateMatchr.group(1);
				String dateCmd=HandlersUtil.getCommandLocation("date");

				try (
					final BufferedReader br= new BufferedReader
								(new InputStreamReader
									(ExecUtil.execute(dateCmd,"-d@"+unixDate).getInputStream() )
								)
					) 
				{
					 // date -d@<seconds> prints the time in a readable form; only its first line
					 // is parsed, and the zone comes from the text itself rather than from tz.
					 convout1=br.readLine();
				}
				catch(TFAValidationException tfa)
				{
					TFACLogger.logger.error("TFAValidationException in getDate : "+tfa.getMessage(), tfa);
				}					
				
				 // Stays null if validation of the command failed or date printed nothing, and the
				 // method then returns null.
				 if(convout1!=null)
				 {
					 SimpleDateFormat format1 = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
					 result1 = format1.parse(convout1); 
				 }
			}
			else
			{
				// try with the date retrieved from audit.log
				final Pattern dateRegx1 = Pattern.compile(".*audit\\D((\\d+/\\d+/\\d+)\\s(\\d+):(\\d+):(\\d+)).*");
				final Matcher dateMatchr1 = dateRegx1.matcher(input);
				if(dateMatchr1.find())
				{
					String dateAudit=dateMatchr1.group(1);
					
					// The fallback form has no zone, so it is read in the local offset obtained
					// from date.
					SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					format1.setTimeZone(TimeZone.getTimeZone(tz));
					result1=format1.parse(dateAudit);
				}
			}
		}
		TFACLogger.logger.debug("Log Date:"+result1);
		return result1;
	}
	
	/**
	 * date +%z prints an offset such as "+0530"; prefixing "GMT" gives a custom ID that TimeZone
	 * understands. Returns null if the command prints nothing.
	 */
	public String getTimeZone() throws Exception
	{
		final Process p= ExecUtil.execute(HandlersUtil.getCommandLocation("date"),"+%z");
		final String k;
		try(BufferedReader reader=new BufferedReader(new InputStreamReader(p.getInputStream())))
		{
			 k=reader.readLine();
		}
		if(k!=null)
		{
			return "GMT"+k.trim();
		}
		
		return null;
	}
	
	/**
	 * Reads only the first line of uptime output. Example: "10:01:02 up 7 min, 1 user" returns 7;
	 * any other form returns -1.
	 */
	public long getSystemUptime() throws Exception {
		long uptime=-1;
		final Process p=ExecUtil.execute(HandlersUtil.getCommandLocation("uptime"));
		final String k;
		try(BufferedReader reader=new BufferedReader(new InputStreamReader(p.getInputStream())))
		{
			 k=reader.readLine();
		}
		if(k!=null)
		{
			TFACLogger.logger.info("Command output:"+k);
			final Pattern dateRegx2 = Pattern.compile(".*\\bup\\s+(\\d+)\\s+min.*");
			final Matcher dateMatchr2 = dateRegx2.matcher(k);
			if (dateMatchr2.find())
			{
				uptime=Long.parseLong(dateMatchr2.group(1));
				TFACLogger.logger.debug("Uptime minutes part:"+uptime);
				return uptime;
			}
		}
		return uptime;
	}
}
