/*
 * Tracks one launched OS process under a string id, along with its start and end times, arguments,
 * exit code and a stored status string. The constructor stamps the start time and sets the status
 * to "STARTED". updateFinalStatus records the exit code, stamps the end time and sets "COMPLETED"
 * or "FAILED". getCurrentStatus asks the live Process instead, so the two status views can
 * disagree.
 */
package oracle.rat.tfa.model;

import java.util.Date;

public class OrachkProcess {
	
	private String id;
	private String status;
	private Date startDate;
	private Date endDate=null;
	private Process process;
	private String args;
	/**
	 * Stays -1 until updateFinalStatus or setExitCode stores a real code.
	 */
	private int exitCode = -1;
	
	public OrachkProcess(String id, Process process) {
		super();
		this.id = id;
		this.process = process;
		this.startDate = new Date();
		this.status = "STARTED";
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
	
	/**
	 * Reads the attached Process, not the stored status field. With no Process it returns "NOT
	 * FOUND", while the Process is alive it returns "RUNNING", and otherwise "COMPLETED", even for
	 * a nonzero exit.
	 */
	public String getCurrentStatus() {
		String status = "NOT FOUND";
		if(this.process != null) {
			if(this.process.isAlive()) {
				status = "RUNNING";
			} else {
				status = "COMPLETED";
			}
		}
		return status;
	}
	
	public void updateFinalStatus(int exitCode) {
		this.exitCode = exitCode;
		this.endDate = new Date();
		// Only exit code 0 counts as success; for example, an exit code of 1 gives "FAILED".
		if(exitCode ==0) {
			this.status = "COMPLETED";
		} else {
			this.status = "FAILED";
		}
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public String getArgs() {
		return args;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Process getProcess() {
		return process;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}
	
	/**
	 * Kills the process forcibly only if one is attached and still alive. It does not touch the
	 * status, the end date or the exit code.
	 */
	public void destroy() {
		if(this.process != null)
			if(this.process.isAlive())
				this.process.destroyForcibly();
	}
}
