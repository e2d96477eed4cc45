/*
 * Holds the fixed strings used to convert JSON samples: summary column names in an older and a
 * newer spelling, section and field key names, a metadata file name, and one metadata document
 * stored as a single JSON string. Every field is a package-private static final constant, so only
 * classes in this package can read them, and there is no shared state or call order to respect.
 * The section names, the HEADER and METRICS keys and the per-section header arrays all reappear
 * inside metaData, so the two stay consistent only if they are edited together.
 */
package oracle.chmdatautils.chmconvert;

/**
 * Constants used in Json sampling process
 *
 */
public class ChmJsonConstants {

  /**
   * Summary column names in the older spelling, with units in brackets and an upper-case S for per
   * second. The array has 53 entries that line up index for index with SUMMARY_HEADERS_NEW. For
   * example, index 34 is netr[KB/S] here and rxTotal[KB/s] there, so adding, removing or
   * reordering an entry in only one array shifts every later pairing.
   */
  static final String[] SUMMARY_HEADERS_OLD = { "#pcpus", "#cores", "#vcpus", "#cpuht", "#osname", "#chipname",
                                      "CpuUsage[%]", "CpuSystem[%]", "CpuUser[%]", "CpuNice[%]", "CpuIowait[%]", "CpuSteal[%]",
                                      "cpuq", "physmemfree[KB]","physmemtotal[KB]", "shmem[KB]",
                                      "buffer&cache[KB]","buffer[KB]", "cache[KB]", "pagecache[KB]", "slabreclaim[KB]", "memavl[KB]",
                                      "swapfree[KB]", "swaptotal[KB]",
                                      "hugepagetotal", "hugepagefree", "hugepagesize",
                                      "ior[KB/S]", "iow[KB/S]", "ios[#/S]",
                                      "swpin[KB/S]", "swpout[KB/S]",
                                      "pgin[#/S]", "pgout[#/S]",
                                      "netr[KB/S]", "netw[KB/S]",
                                      "#procs", "#procsoncpus", "#proc_blocked", "dummyprocsDState",
                                      "#rtprocs", "#rtprocsoncpu",
                                      "#fds", "#sysfdlimits", "#Disks", "#nfs", "#nics",
                                      "loadavg1", "loadavg5", "loadavg15", "#nicErrors", "dummyintr", "dummyctxswtch" };

  /**
   * Newer spelling of the same 53 summary columns, as camelCase names with the unit in brackets.
   * Dropping the bracketed unit gives the ids listed in the SUMMARY section of metaData; for
   * example, freeMem[KB] appears there as id freeMem with unit KB.
   */
  static final String[] SUMMARY_HEADERS_NEW = { "pCpus[#]", "cores[#]", "vCpus[#]", "cpuHT", "osName", "chipName",
                                      "usage[%]", "system[%]", "user[%]", "nice[%]", "ioWait[%]", "steal[%]",
                                      "cpuQ[#]", "freeMem[KB]","totalMem[KB]", "shMem[KB]",
                                      "bufferAndCache[KB]","buffer[KB]", "cache[KB]", "pgCache[KB]", "slabReclaim[KB]", "avblMem[KB]",
                                      "swapFree[KB]", "swapTotal[KB]",
                                      "hugePageTotal[#]", "hugePageFree[#]", "hugePageSize[KB]",
                                      "ioR[KB/s]", "ioW[KB/s]", "numIOs[#/s]",
                                      "swpIn[KB/s]", "swpOut[KB/s]",
                                      "pgIn[#/s]", "pgOut[#/s]",
                                      "rxTotal[KB/s]", "txTotal[KB/s]",
                                      "procs[#]", "procsOnCpu[#]", "procsBlocked[#]", "procsDState[#]",
                                      "rtProcs[#]", "rtProcsOnCpu[#]",
                                      "fds[#]", "sysFdLimit[#]", "disks[#]", "nfs[#]", "nics[#]",
                                      "loadAvg1", "loadAvg5", "loadAvg15", "nicErrs[#/s]", "intr[#/s]", "ctxSwitch[#/s]" };

  /**
   * SUMMARY, CPUS, PROCESS_AGGREGATE, NICS, DISKS and PROCESS are the exact strings that metaData
   * gives as metric_section_name for its six sections.
   */
  static final String SUMMARY = "SUMMARY";
  static final String CPUS = "CPUS";
  static final String PROCAGG = "PROCESS_AGGREGATE";
  static final String NICS = "NICS";
  static final String DISKS = "DISKS";
  static final String PROCESS = "PROCESS";
  /**
   * The OLD_ keys are a second spelling for the CPU, NIC, disk and process section names, and none
   * of them appears in metaData.
   */
  static final String OLD_CPU_DATA = "CPU_DATA";
  static final String OLD_NIC_DATA = "NIC_DATA";
  static final String OLD_DISK_DATA = "DISK_DATA";
  static final String OLD_PROC_DATA = "PROC_DATA";
  static final String TIMESTAMP = "TIMESTAMP";
  static final String HOSTNAME = "HOSTNAME";
  /**
   * metaData documents JSON_SAMPLE_TYPE as the key that tells whether a sample holds FILTERED or
   * COMPLETE data, and JSON_COMPLETE is the second of those two values.
   */
  static final String JSON_SAMPLE = "JSON_SAMPLE_TYPE";
  static final String JSON_COMPLETE = "COMPLETE";


  // json keys
  static final String HEADER = "HEADER";
  /**
   * HEADER and METRICS are the values that metaData gives as metrics_section_hdr and
   * metrics_section_data for each ListOfList section, while the KeyValue SUMMARY section leaves
   * both empty.
   */
  static final String METRICS = "METRICS";
  static final String OTHER = "OTHER";
  static final String NOT_AVAILABLE = "N/A";

  // Metadata file specific content
  static final String METAFILE = "ChmMetaInfo.json";
  /**
   * The metadata file name and a VERSION key name; the metaData string itself contains no VERSION
   * entry.
   */
  static final String META_VERSION = "VERSION";

  // headers
  static final String [] CPU_NEW = { "cpuId", "system[%]", "user[%]", "nice[%]", "usage[%]", "ioWait[%]", "steal[%]" };

  /**
   * The ids and their order match the CHM_PROCESS_AGGREGATE metric_ids, where category and sid are
   * typed string and the other six columns are numeric.
   */
  static final String [] PROC_AGG_NEW = { "category", "cpu[%]", "rss[KB]",
                                                "shMem[KB]", "thrds[#]", "fds[#]", "processes[#]", "sid" };

  /**
   * These 15 NIC columns match the CHM_NIC metric_ids in order: rx, tx and total are floats in
   * KB/s, the counters are ints per second, name and type are strings, and mtu is an int in bytes.
   */
  static final String [] NIC_NEW = { "name", "rx[KB/s]", "tx[KB/s]", "total[KB/s]", "err[#/s]", "rxPkt[#/s]",
                                           "txPkt[#/s]","rxErr[#/s]",
                                           "txErr[#/s]", "rxDscrd[#/s]", "txDscrd[#/s]",
                                           "rxUnicast[#/s]", "rxNonUnicast[#/s]", "type", "mtu[B]" };

  /**
   * Matches the CHM_DISK ids, where ioR and ioW are floats in KB/s, qLen and aWait are ints, and
   * aWait is measured in msec.
   */
  static final String [] DISK_NEW = { "name", "ioR[KB/s]", "ioW[KB/s]", "qLen[#]", "aWait[msec]", "type"};

  /**
   * These 16 process columns match the CHM_PROCESS metric_ids in order, and cumulativeCpu is an
   * int whose unit is US.
   */
  static final String [] PROC_NEW = { "name", "pid", "pPid", "tid", "cumulativeCpu[US]", "cpu[%]", "sys[%]", "user[%]",
                                                "rss[KB]", "shMem[KB]", "fds[#]", "thrds[#]", "pri", "nice",
                                                "state", "class" };

  /**
   * A single JSON object that describes each section. Each CHM_ entry gives the section key,
   * whether its data is a KeyValue map or a ListOfList table, and the parallel arrays metric_ids,
   * metric_types and metric_units, whose index i all describe the same column. A unit written as
   * \\/ in the Java source becomes \/ in the string, which JSON parsers read as /. The PROCESS
   * entry adds a metrics_description for a tag field with single-letter codes.
   */
  static final String metaData ="{\"JSON_SAMPLE_TYPE\":{\"DESCRIPTION\":\"Indicates whether the current json sample "+
"contains filtered or complete data. Can have value 'FILTERED' or 'COMPLETE' \"},\"metric_info\":{\"CHM_SYSTEM\":{\"metric_section_name\":"+
"\"SUMMARY\",\"metrics_section_hdr\":\"\",\"metrics_section_data\":\"\",\"metrics_section_type\":\"KeyValue\",\"metric_ids\":[\"pCpus\",\"co"+
"res\",\"vCpus\",\"cpuHT\",\"osName\",\"chipName\",\"usage\",\"system\",\"user\",\"nice\",\"ioWait\",\"steal\",\"cpuQ\",\"freeMem\",\"totalMem\","+
"\"shMem\",\"bufferAndCache\",\"buffer\",\"cache\",\"pgCache\",\"slabReclaim\",\"avblMem\",\"swapFree\",\"swapTotal\",\"hugePageTotal\",\"hugePag"+
"eFree\",\"hugePageSize\",\"ioR\",\"ioW\",\"numIOs\",\"swpIn\",\"swpOut\",\"pgIn\",\"pgOut\",\"rxTotal\",\"txTotal\",\"procs\",\"procsOnCpu\",\"procsB"+
"locked\",\"rtProcs\",\"rtProcsOnCpu\",\"fds\",\"sysFdLimit\",\"DISKS\",\"nfs\",\"NICS\",\"loadAvg1\",\"loadAvg5\",\"loadAvg15\",\"nicErrs\"],\"metri"+
"c_types\":[\"int\",\"int\",\"int\",\"string\",\"string\",\"string\",\"float\",\"float\",\"float\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int"+
"\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"int\","+
"\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"float\",\"int\"],\"metric_units\":[\"#\",\"#\",\"#\",\"\",\"\",\"\",\"%\","+
"\"%\",\"%\",\"%\",\"%\",\"%\",\"#\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"#\",\"#\",\"KB\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\","+
"\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"#\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"\",\"\",\"\",\"#\\/s\"]},\"CHM_CPU"+
"\":{\"metric_section_name\":\"CPUS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfLi"+
"st\",\"metric_ids\":[\"cpuId\",\"system\",\"user\",\"nice\",\"usage\",\"ioWait\",\"steal\"],\"metric_types\":[\"int\",\"float\",\"float\",\"float\",\"fl"+
"oat\",\"float\",\"float\"],\"metric_units\":[\"\",\"%\",\"%\",\"%\",\"%\",\"%\",\"%\"]},\"CHM_PROCESS_AGGREGATE\":{\"metric_section_na"+
"me\":\"PROCESS_AGGREGATE\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"me"+
"tric_ids\":[\"category\",\"cpu\",\"rss\",\"shMem\",\"thrds\",\"fds\",\"processes\",\"sid\"],\"metric_types\":[\"string\",\"float\",\"int\",\"in"+
"t\",\"int\",\"int\",\"int\",\"string\"],\"metric_units\":[\"\",\"%\",\"KB\",\"KB\",\"#\",\"#\",\"#\",\"\"]},\"CHM_DISK\":{\"metric_section_name\":"+
"\"DISKS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\","+
"\"ioR\",\"ioW\",\"qLen\",\"aWait\",\"type\"],\"metric_types\":[\"string\",\"float\",\"float\",\"int\",\"int\",\"string\"],\"metric_units\":[\"\",\"K"+
"B\\/s\",\"KB\\/s\",\"#\",\"msec\",\"\"]},\"CHM_NIC\":{\"metric_section_name\":\"NICS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":"+
"\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"rx\",\"tx\",\"total\",\"err\",\"rxPkt\",\"txPkt\",\"rxErr\",\"txEr"+
"r\",\"rxDscrd\",\"txDscrd\",\"rxUnicast\",\"rxNonUnicast\",\"type\",\"mtu\"],\"metric_types\":[\"string\",\"float\",\"float\",\"float\",\"int\",\"in"+
"t\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\",\"int\"],\"metric_units\":[\"\",\"KB\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s"+
"\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"\",\"B\"]},\"CHM_PROCESS\":{\"metric_section_name\":"+
"\"PROCESS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\""+
",\"pid\",\"pPid\",\"tid\",\"cumulativeCpu\",\"cpu\",\"sys\",\"user\",\"rss\",\"shMem\",\"fds\",\"thrds\",\"pri\",\"nice\",\"state\",\"class\"],\"metr"+
"ic_types\":[\"string\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\",\""+
"string\"],\"metric_units\":[\"\",\"\",\"\",\"\",\"US\",\"%\",\"%\",\"%\",\"KB\",\"KB\",\"#\",\"#\",\"\",\"\",\"\",\"\"],\"metrics_des"+
"cription\":{\"tag\":{\"description\":\"Indicates whether this PROCESS has been tagged as a interesting PROCESS and under what criterion\",\"valu"+
"es\":{\"C\":{\"description\":\"CPU\"},\"m\":{\"description\":\"RSS\"},\"I\":{\"description\":\"IO\"},\"F\":{\"description\":\"FD\"},"+
"\"O\":{\"description\":\"Oracle Process\"},\"P\":{\"description\":\"Pinned Process\"}}}}}}}";
}
