/*
 * Reads one event rule from XML child nodes, taking an onerror text and the trimmed texts of the
 * element children under infile, and writes it back as indented XML. The owning collection sets
 * the indent through setTabs before calling toString.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SrdcOnEvent {

	private String onError = "";
	
	private Set<String> namePatterns;

	private String tabs     = "";
	
	public SrdcOnEvent(NodeList event) {

		namePatterns = new HashSet<>();
	
		for(int j = 0; j < event.getLength(); j++){
            if (event.item(j).getNodeType() == Node.ELEMENT_NODE){
				// The onerror text is kept untrimmed; if several onerror elements appear, the last
				// one wins.
				if(event.item(j).getNodeName().equals("onerror")){
					this.onError = event.item(j).getTextContent();
				}else if (event.item(j).getNodeName().equals("infile")){
					NodeList namePatternNode = event.item(j).getChildNodes();
					for(int k=0;k<namePatternNode.getLength();k++){
						if(namePatternNode.item(k).getNodeType() == Node.ELEMENT_NODE){
							// Each element child of infile adds its trimmed text; duplicates
							// collapse in the hash set.
							namePatterns.add(namePatternNode.item(k).getTextContent().trim());
						}
					}
				}
			}
		}
		
	}

	public String getOnError() {
		return onError;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	
	public Set<String> getNamePatterns() {
		return namePatterns;
	}

	public void setNamePatterns(Set<String> namePatterns) {
		this.namePatterns = namePatterns;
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
		sb.append(this.tabs).append("<event>\n");
		// The onerror element is omitted when its text is empty, and the whole infile block is
		// omitted when no patterns were read.
		if(!this.onError.equals("")){
			sb.append(this.tabs);
			sb.append("    <onerror>").append(onError).append("</onerror>\n");
		}
		if(namePatterns.size() > 0 ){
			sb.append(this.tabs).append("      <infile>\n");
			sb.append(this.tabs).append("          <name_patterns>\n");
			// Patterns print in hash-set iteration order, not document order.
			namePatterns.forEach((patt)->{
				sb.append(this.tabs).append("            <pattern>").append(patt).append("</pattern>\n");
			});
			sb.append(this.tabs).append("          </name_patterns>\n");
			sb.append(this.tabs).append("      </infile>\n");
		}
		sb.append(this.tabs).append("</event>\n");
		return sb.toString();
	}
}
