package oracle.rat.tfa.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class SysInfo {
    public SysInfo() {
    }
    /**
     * Fetch RAM size in bytes
     * @return Number of Bytes
     */
    public static long getRAMSize() {
        // The cast needs the com.sun.management interface. A JVM that lacks it throws
        // ClassCastException.
        OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return operatingSystemMXBean.getTotalPhysicalMemorySize(); //Returns the total number of bytes of physical memory
    }

    /**
     * Fetch RAM Size in MB
     * @return Number of MBytes
     */
    public static long getRAMSizeMB() {
        // Integer division truncates before rounding, so 1,572,864 bytes gives 1.
        return Math.round(getRAMSize()/(1024*1024)); //1MB = (1024*1024) Bytes
    }

    /**
     * Main method for the SysInfo, prints the RAM size in MB or the processor count
     * @param args cmd line args
     */
    public static void main(String[] args) {
        // Arguments match exactly and are case-sensitive.
        if (args.length > 0 && args[0].toString().equals("ramsize")) {
            System.out.println(getRAMSizeMB());
        }
        else if (args.length > 0 && args[0].toString().equals("processorcount")) {
            System.out.println(Runtime.getRuntime().availableProcessors()); //Returns the number of logical processors
        }
        else{
            System.out.println("Error: Invalid input");
        }
    }
}
