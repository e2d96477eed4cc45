/*
 * Converts one JSON monitoring sample from a nested layout into a flatter one: chmConvert parses
 * the line, copies TIMESTAMP and HOSTNAME, and hands each section to a private converter. Each
 * converter either renames summary keys or pairs a fixed HEADER from ChmJsonConstants with a
 * reshaped METRICS row list. Converters edit the parsed rows in place and report failures through
 * throwException, which logs and always throws a ChmdataException. The mapper and three flags are
 * static, so the CPU layout decision and the one-time metadata dump made by chmMetaDump hold for
 * every instance in the process.
 */
package oracle.chmdatautils.chmconvert;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.Map;

import oracle.chmdatautils.common.ChmdataException;
import oracle.chmdatautils.common.ChmdataHelper;
import oracle.chmdatautils.common.ChmdataLogger;

public class ChmJsonConvert {
    /**
     * Shared by every instance for parsing the input, building nodes and converting constants and
     * values with valueToTree.
     */
    public static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Set once, when the first non-empty CPU_DATA has rows of 7 columns; while true, CPU rows are
     * passed through without padding.
     */
    public static boolean cpuSteal=false;

    /**
     * Becomes true after the first non-empty CPU_DATA is inspected, so cpuSteal is never
     * re-evaluated later in the process.
     */
    public static boolean cpuCheck=false;

    /**
     * Set only after this process writes the metadata file; finding an existing file leaves it
     * false.
     */
    public static boolean metaDumped=false;
    public ChmdataLogger clogger=null;
    public ChmJsonConvert(ChmdataLogger clogger){
        this.clogger=clogger;
    }
    /**
     * Returns the input unchanged when SUMMARY has no PROCESS_AGGREGATE entry, otherwise the
     * converted sample as a string. Errors caught here are logged and not rethrown: the object
     * built so far is returned, which is {} when the line does not parse at all.
     */
    public String chmConvert(String testJson) throws ChmdataException{
        ObjectNode chmJson = objectMapper.createObjectNode();
        JsonNode complete = null;
        try{
            complete = objectMapper.readTree(testJson);
            // A missing SUMMARY yields a missing node through path, so has returns false and the
            // line passes through unchanged instead of failing.
            if(!complete.path("SUMMARY").has("PROCESS_AGGREGATE")){
                return testJson;
            }
            else{
                chmJson.set("TIMESTAMP", complete.path("TIMESTAMP"));
                chmJson.set("HOSTNAME", complete.path("HOSTNAME"));
                chmJson.set("JSON_SAMPLE_TYPE", objectMapper.valueToTree("COMPLETE"));
                chmJson.set("SUMMARY", this.chmSummaryConvert(complete.path("SUMMARY")));
                // PROCESS_AGGREGATE is read from inside SUMMARY but written out as its own
                // top-level section.
                chmJson.set("PROCESS_AGGREGATE", this.chmProcAggConvert(complete.path("SUMMARY").path("PROCESS_AGGREGATE")));
                chmJson.set("CPUS", this.chmCpuConvert(complete.path("CPUS")));
                chmJson.set("NICS", this.chmNicConvert(complete.path("NICS")));
                chmJson.set("DISKS", this.chmDiskConvert(complete.path("DISKS")));
                chmJson.set("PROCESS", this.chmProcConvert(complete.path("PROCESS")));
            }
        }
        catch(JsonProcessingException e){
            // The preview drops the first character and keeps at most 38 after it, so a
            // 100-character line contributes characters 1 to 38.
            String exceptionMsg="Corrupt JSON at TimeStamp :"+testJson.substring(1,Math.min(testJson.length(),39));
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,exceptionMsg + " Continuing Processing for next lines");
        }
        catch(Exception e){
            String exceptionMsg="Failed to parse Json line with TimeStamp :"+testJson.substring(1,Math.min(testJson.length(),39))+e.getMessage();
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,exceptionMsg + " Continuing Processing for next lines");
        }
        return chmJson.toString();
    }
    /**
     * Copies each key of SUMMARY_HEADERS_OLD found in the summary under the name at the same index
     * of SUMMARY_HEADERS_NEW. Absent keys are skipped rather than written as null. The loop runs
     * over the new array's length, so the old array must be at least as long.
     */
    private JsonNode chmSummaryConvert(JsonNode summary) throws ChmdataException{
        ObjectNode summaryNew = objectMapper.createObjectNode();
        try{
           for(int xx=0;xx<ChmJsonConstants.SUMMARY_HEADERS_NEW.length;xx++){
               if(summary.has(ChmJsonConstants.SUMMARY_HEADERS_OLD[xx]))
                   summaryNew.set(ChmJsonConstants.SUMMARY_HEADERS_NEW[xx],summary.get(ChmJsonConstants.SUMMARY_HEADERS_OLD[xx]));
           }
        }
        catch(Exception e){
            throwException(e,"SUMMARY");
        }
        return summaryNew;
    }
    /**
     * Produces seven-column CPU rows: if the first sample's rows already had 7 columns, CPU_DATA
     * is reused as is. Otherwise 0.0 is appended to each row, so a six-value row gains a seventh
     * value of 0.0.
     */
    private JsonNode chmCpuConvert(JsonNode node) throws ChmdataException{
        ObjectNode cpuNew = objectMapper.createObjectNode();
        ArrayNode tempNode = objectMapper.createArrayNode();
        try{
            cpuNew.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.CPU_NEW));
            JsonNode jsonNode = node.path("CPU_DATA");
            // Decided once from the first sample: 7 columns means the steal value is already present
            if(cpuCheck==false && jsonNode.size()>0){
                if(jsonNode.get(0).size()==7)
                    cpuSteal=true;
                cpuCheck=true;
            }

            // Because the flag is static, a later sample with a different column count is still
            // handled by the first sample's layout.
            if(cpuSteal==true){
                cpuNew.set("METRICS",jsonNode);
            }
            else{
                for (JsonNode slice : jsonNode) {
                    // Rows are cast and changed inside the parsed tree itself; a row that is not
                    // an array raises ClassCastException, which is reported as the generic
                    // conversion failure.
                    ArrayNode arrNode = (ArrayNode)slice;
                    arrNode.add(0.0);
                    tempNode.add(arrNode);
                }
                cpuNew.set("METRICS", tempNode);
            }
        }
        catch(Exception e){
            throwException(e,"CPUS");
        }
        return cpuNew;
    }
    /**
     * Flattens the grouped map into rows: each group (any field except HEADER) holds entries of
     * name to value array, and every entry becomes one row led by its name and ending with its
     * group. For example, entry db1 = [1.5, 100, 20, 4, 9, 3, 7] in group K becomes [db1, 1.5,
     * 120, 20, 4, 9, K].
     */
    private JsonNode chmProcAggConvert(JsonNode procagg)throws ChmdataException{
        ObjectNode procNew = objectMapper.createObjectNode();
        ArrayNode tempNode = objectMapper.createArrayNode();
        try{
            procNew.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.PROC_AGG_NEW));

            for (Iterator<String> iterator = procagg.fieldNames(); iterator.hasNext();) {
                String fieldkey=iterator.next();
                // A HEADER entry at this level holds column names, not a group of rows, so it is
                // not converted.
                if(fieldkey.equals("HEADER"))
                    continue;
                JsonNode fieldValue= procagg.get(fieldkey);
                for (Iterator<Map.Entry<String,JsonNode>> iterator_inner = fieldValue.fields(); iterator_inner.hasNext();) {
                    Map.Entry<String, JsonNode> innerField=iterator_inner.next();
                    ArrayNode arrNode = (ArrayNode)innerField.getValue();
                    // Inserting the key shifts every original value one place right, so the two
                    // removals that follow drop the original last two values.
                    arrNode.insert(0,innerField.getKey());
                    arrNode.remove(arrNode.size()-1);
                    arrNode.remove(arrNode.size()-1);
                    // Rows of the OTHER group get N/A in the last column instead of the group
                    // name.
                    if(fieldkey.equals("OTHER"))
                        arrNode.add("N/A");
                    else
                    arrNode.add(fieldkey);
                    // After the insert, indexes 2 and 3 hold the original second and third values;
                    // their sum as longs replaces index 2 while index 3 is kept. A row too short
                    // for index 3 makes get return null, and asLong then throws
                    // NullPointerException, which is reported as missing data.
                    long tempVal=arrNode.get(2).asLong()+arrNode.get(3).asLong();
                    arrNode.set(2, objectMapper.valueToTree(tempVal));
                    tempNode.add(arrNode);
                }
            }
        }
        catch(Exception e){
            throwException(e,"PROCESS_AGGREGATE");
        }
        // Reached only on success, since throwException never returns normally.
        procNew.set("METRICS", tempNode);
        return procNew;
    }
    /**
     * NIC rows are passed through unchanged; only the HEADER is added.
     */
    private JsonNode chmNicConvert(JsonNode nic )throws ChmdataException{
        ObjectNode nicNew = objectMapper.createObjectNode();
        try{
            nicNew.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.NIC_NEW));
            nicNew.set("METRICS", nic.path("NIC_DATA"));

        }
        catch(Exception e){
            throwException(e,"NICS");
        }
        return nicNew;
    }
    /**
     * Drops the fourth column (index 3) of every row and shifts the later columns left, so [n, a,
     * b, c, d, e] becomes [n, a, b, d, e].
     */
    private JsonNode chmDiskConvert(JsonNode disk)throws ChmdataException{
        ObjectNode diskNew = objectMapper.createObjectNode();
        ArrayNode tempNode = objectMapper.createArrayNode();
        try{
            diskNew.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.DISK_NEW));
            JsonNode jsonNode = disk.path("DISK_DATA");
            for (JsonNode slice : jsonNode) {
                ArrayNode arrNode = (ArrayNode)slice;
                arrNode.remove(3);
                tempNode.add(arrNode);
            }
            diskNew.set("METRICS", tempNode);
        }
        catch(Exception e){
            throwException(e,"DISKS");
        }
        return diskNew;
    }
    /**
     * Index 8 becomes the sum of the values at indexes 8 and 9 as longs, so 300 and 45 give 345,
     * while index 9 stays 45. A row with fewer than 10 values makes get return null, which ends in
     * the missing-data message for PROCESS.
     */
    private JsonNode chmProcConvert(JsonNode proc)throws ChmdataException{
        ObjectNode procNew = objectMapper.createObjectNode();
        ArrayNode tempNode = objectMapper.createArrayNode();
        try{
            procNew.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.PROC_NEW));
            JsonNode jsonNode = proc.path("PROC_DATA");
            for (JsonNode slice : jsonNode) {
                ArrayNode arrNode = (ArrayNode)slice;
                long sum=0L;
                sum=arrNode.get(8).asLong()+arrNode.get(9).asLong();
                arrNode.set(8, objectMapper.valueToTree(sum));
                tempNode.add(arrNode);
            }
            procNew.set("METRICS", tempNode);
        }
        catch(Exception e){
            throwException(e,"PROCESS");
        }
        return procNew;
    }
    /**
     * Writes, at most once per process, a metadata file describing each section's metric ids,
     * types and units. The checks run in order: already dumped, null directory, directory
     * validity, write permission. Each failed check is logged and thrown as a ChmdataException.
     */
    public void chmMetaDump(String dirName,String version) throws ChmdataException{
        if(metaDumped)
            return;
        if(dirName==null){
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Invalid Action : Null Directory passed");
            throw new ChmdataException("Null Directory Passed");
        }
        else{

            boolean validDir=ChmdataHelper.validDirectory(dirName);
            if(!validDir){
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Invalid Directory :"+dirName);
                throw new ChmdataException("Invalid Directory "+dirName);
            }

            boolean dirPermission=ChmdataHelper.validPermissionwrite(dirName);
            if(!dirPermission){
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"No Permission to write in "+dirName);
                throw new ChmdataException("Write Permission Denied in Directory "+dirName);
            }
            else{
                // Dots are stripped from the version, so 19.3.0 gives chmosmeta_1930.json.
                String file_name="chmosmeta_"+version.replaceAll("\\.","")+".json";
                String file_with_dir=dirName+ChmdataHelper.FILE_SEP+file_name;
                // An existing file is left untouched and metaDumped stays false, so every later
                // call repeats the checks.
                if(!new File(file_with_dir).exists()){
                    try{
                        ObjectNode chmJson = objectMapper.createObjectNode();

                        // VERSION is set before setAll merges the parsed literal, so it comes
                        // first in the written object.
                        chmJson.set("VERSION", objectMapper.valueToTree(version));
                        chmJson.setAll((ObjectNode)objectMapper.readTree("{\"JSON_SAMPLE_TYPE\":{\"DESCRIPTION\":\"Indicates whether the current json sample contains filtered or complete data. Can have value 'FILTERED' or 'COMPLETE' \"},\"metric_info\":{\"CHM_SYSTEM\":{\"metric_section_name\":\"SUMMARY\",\"metrics_section_hdr\":\"\",\"metrics_section_data\":\"\",\"metrics_section_type\":\"KeyValue\",\"metric_ids\":[\"pCpus\",\"cores\",\"vCpus\",\"cpuHT\",\"osName\",\"chipName\",\"usage\",\"system\",\"user\",\"nice\",\"ioWait\",\"steal\",\"cpuQ\",\"freeMem\",\"totalMem\",\"shMem\",\"bufferAndCache\",\"buffer\",\"cache\",\"pgCache\",\"slabReclaim\",\"avblMem\",\"swapFree\",\"swapTotal\",\"hugePageTotal\",\"hugePageFree\",\"hugePageSize\",\"ioR\",\"ioW\",\"numIOs\",\"swpIn\",\"swpOut\",\"pgIn\",\"pgOut\",\"rxTotal\",\"txTotal\",\"procs\",\"procsOnCpu\",\"procsBlocked\",\"rtProcs\",\"rtProcsOnCpu\",\"fds\",\"sysFdLimit\",\"DISKS\",\"nfs\",\"NICS\",\"loadAvg1\",\"loadAvg5\",\"loadAvg15\",\"nicErrs\"],\"metric_types\":[\"int\",\"int\",\"int\",\"string\",\"string\",\"string\",\"float\",\"float\",\"float\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"float\",\"int\"],\"metric_units\":[\"#\",\"#\",\"#\",\"\",\"\",\"\",\"%\",\"%\",\"%\",\"%\",\"%\",\"%\",\"#\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"#\",\"#\",\"KB\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"#\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"\",\"\",\"\",\"#\\/s\"]},\"CHM_CPU\":{\"metric_section_name\":\"CPUS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"cpuId\",\"system\",\"user\",\"nice\",\"usage\",\"ioWait\",\"steal\"],\"metric_types\":[\"int\",\"float\",\"float\",\"float\",\"float\",\"float\",\"float\"],\"metric_units\":[\"\",\"%\",\"%\",\"%\",\"%\",\"%\",\"%\"]},\"CHM_PROCESS_AGGREGATE\":{\"metric_section_name\":\"PROCESS_AGGREGATE\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"category\",\"cpu\",\"rss\",\"shMem\",\"thrds\",\"fds\",\"processes\",\"sid\"],\"metric_types\":[\"string\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\"],\"metric_units\":[\"\",\"%\",\"KB\",\"KB\",\"#\",\"#\",\"#\",\"\"]},\"CHM_DISK\":{\"metric_section_name\":\"DISKS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"ioR\",\"ioW\",\"qLen\",\"aWait\",\"type\"],\"metric_types\":[\"string\",\"float\",\"float\",\"int\",\"int\",\"string\"],\"metric_units\":[\"\",\"KB\\/s\",\"KB\\/s\",\"#\",\"msec\",\"\"]},\"CHM_NIC\":{\"metric_section_name\":\"NICS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"rx\",\"tx\",\"total\",\"err\",\"rxPkt\",\"txPkt\",\"rxErr\",\"txErr\",\"rxDscrd\",\"txDscrd\",\"rxUnicast\",\"rxNonUnicast\",\"type\",\"mtu\"],\"metric_types\":[\"string\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\",\"int\"],\"metric_units\":[\"\",\"KB\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"\",\"B\"]},\"CHM_PROCESS\":{\"metric_section_name\":\"PROCESS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"pid\",\"pPid\",\"tid\",\"cumulativeCpu\",\"cpu\",\"sys\",\"user\",\"rss\",\"shMem\",\"fds\",\"thrds\",\"pri\",\"nice\",\"state\",\"class\"],\"metric_types\":[\"string\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\",\"string\"],\"metric_units\":[\"\",\"\",\"\",\"\",\"US\",\"%\",\"%\",\"%\",\"KB\",\"KB\",\"#\",\"#\",\"\",\"\",\"\",\"\"],\"metrics_description\":{\"tag\":{\"description\":\"Indicates whether this PROCESS has been tagged as a interesting PROCESS and under what criterion\",\"values\":{\"C\":{\"description\":\"CPU\"},\"m\":{\"description\":\"RSS\"},\"I\":{\"description\":\"IO\"},\"F\":{\"description\":\"FD\"},\"O\":{\"description\":\"Oracle Process\"},\"P\":{\"description\":\"Pinned Process\"}}}}}}}"));
                        FileWriter file = new FileWriter(file_with_dir);
                        file.write(chmJson.toString());
                        file.close();
                        // Set only after the write and close succeed, so a failed write lets a
                        // later call try again.
                        metaDumped=true;
                        clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"MetaFile "+file_name+" Created in "+dirName);
                    }
                    catch(JsonProcessingException e){
                        clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Not Able to dump CHM MetaFile in" + dirName+" due to corrupt JSON metadata " + e.getMessage());
                        throw new ChmdataException("Not Able to dump CHM MetaFile : Corrupt JSON Metadata");
                    }
                    catch(Exception e){
                        clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Not Able to dump CHM MetaFile in" + dirName+" Error: "+ e.getMessage());
                        throw new ChmdataException("Not Able to dump CHM MetaFile");
                    }
                }
            }
        }
    }
    /**
     * Always throws. A NullPointerException, which the converters hit when an expected row element
     * is absent, maps to a missing-data message naming the section; any other exception maps to a
     * generic message. The original exception's message is not included in either.
     */
    private void throwException(Exception e,String section) throws ChmdataException{

        if(e instanceof NullPointerException){
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Json Data Missing for "+section);
            throw new ChmdataException("Json Data Missing for "+section);
        }
        else{
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Not able to convert sample");
            throw new ChmdataException("Not able to convert sample");
        }
    }
}
