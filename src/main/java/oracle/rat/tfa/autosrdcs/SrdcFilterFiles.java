/*
 * Parses a filter-files XML section into two sets of trimmed strings, include patterns and exclude
 * patterns, and prints them back as indented XML. The caller sets the indentation through setTabs
 * before calling toString. The merge manager grows the sets through the add methods.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SrdcFilterFiles {

	/**
	 * Hash sets, so duplicate patterns collapse and output order is not the document order.
	 */
	private Set<String> filterPatterns;
	
	private Set<String> excludePatterns;
	
	private String tabs                = "";
	
	/**
	 * Only element children named filter_file_patterns or filter_file_exclude_patterns are read;
	 * text nodes, comments and other elements are skipped.
	 */
	public SrdcFilterFiles(NodeList filterFileNode) {
		filterPatterns = new HashSet<>();
		excludePatterns =new HashSet<>();
		for(int j = 0; j < filterFileNode.getLength(); j++){
            if (filterFileNode.item(j).getNodeType() == Node.ELEMENT_NODE){
				if(filterFileNode.item(j).getNodeName().equals("filter_file_patterns")){
					NodeList fp = filterFileNode.item(j).getChildNodes();
					for(int k=0;k<fp.getLength();k++){
						if(fp.item(k).getNodeType() == Node.ELEMENT_NODE){
							// Each element child contributes its trimmed text, so "  *.trc " is
							// stored as "*.trc".
							filterPatterns.add(fp.item(k).getTextContent().trim());
						}
					}
				}else if(filterFileNode.item(j).getNodeName().equals("filter_file_exclude_patterns")){
					NodeList fp = filterFileNode.item(j).getChildNodes();
					for(int k=0;k<fp.getLength();k++){
						if(fp.item(k).getNodeType() == Node.ELEMENT_NODE){
							excludePatterns.add(fp.item(k).getTextContent().trim());
						}				
					}
				}			
            }
		}
	}

	
	public Set<String> getFilterPatterns() {
		return filterPatterns;
	}

	/**
	 * Replaces the held set; later addFilterPattern calls write into the set passed here.
	 */
	public void setFilterPatterns(Set<String> filterPatterns) {
		this.filterPatterns = filterPatterns;
	}




	public Set<String> getExcludePatterns() {
		return excludePatterns;
	}

	public void setExcludePatterns(Set<String> excludePatterns) {
		this.excludePatterns = excludePatterns;
	}
	
	public void addFilterPattern(String pattern){
		this.filterPatterns.add(pattern);
	}
	
	public void addExcludePattern(String pattern){
		this.excludePatterns.add(pattern);
	}
	

	public String getTabs() {
		return this.tabs;
	}

	public void setTabs(String tabs) {
		this.tabs = tabs;
	}


	@Override
    public String toString(){
         StringBuilder sb = new StringBuilder();
         // Both wrapper elements are always written, even when a set is empty, and every line
         // starts with the tabs prefix.
         sb.append(this.tabs).append("<filter_files>\n");
         sb.append(this.tabs).append("    <filter_file_patterns>\n");
         filterPatterns.forEach((pattern)->{
        	 sb.append(this.tabs).append("            <filter_file_pattern>").append(pattern).append("</filter_file_pattern>\n");
         });
         sb.append(this.tabs).append("    </filter_file_patterns>\n");
         sb.append(this.tabs).append("    <filter_file_exclude_patterns>\n");
         excludePatterns.forEach((pattern)->{
        	 sb.append(this.tabs).append("            <filter_file_exclude_pattern>").append(pattern).append("</filter_file_exclude_pattern>\n");
         });
         sb.append(this.tabs).append("    </filter_file_exclude_patterns>\n");
         sb.append(this.tabs).append("</filter_files>\n");
    
         return (sb.toString());
    }
}
