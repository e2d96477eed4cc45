/*
 * Holds one collection definition: scripts, user inputs, component names, on-event rules and
 * filter-file patterns, plus id, alias, description, duration and clusterwide strings. It renders
 * the definition as indented XML text wrapped in a collections element. Parts are added one at a
 * time through the add methods, and the getters hand back the live sets and list, which lets the
 * merge manager union another collection's parts into this one. toString sets each child's
 * indentation before appending that child's own text.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SrdcCollection {
	
	/*================================
		PLS UPDATE AFTER ADDING FIELD
	=================================*/

    private String id                  = "";
    private String alias               = "";
    private String description         = "";
    /**
     * A hash set with no order: scripts count as duplicates when name and type match, and toString
     * emits them in the set's iteration order, not the order they were added.
     */
    private final Set<SrdcScript>           commands;
    /**
     * Insertion-ordered, so user inputs print in the order added; inputs with identical text
     * content count as one.
     */
    private final Set<SrdcUserInput>        inputs;
    private String duration            = "";
    private String clusterwide         = "";
    private final Set<String>               components;
    /**
     * A list, not a set, so the same on-event rule added twice appears twice in the output.
     */
    private final List<SrdcOnEvent>         onevents;
    private SrdcFilterFiles          filterFiles;
    
    /**
     * Seven spaces, the same indent toString puts before the description; the merge manager uses
     * it so that an appended description line lines up with the first one.
     */
    public final String DESC_TABS = "       ";
    

    
    /**
     * Only the id is taken here; every container starts empty, the string fields start as empty
     * strings, and filterFiles stays null until setFilterFiles is called.
     */
    public SrdcCollection(String id){
    	this.id = id;
    	this.commands = new HashSet<>();
    	this.inputs = new LinkedHashSet<>();
    	this.components = new HashSet<>();
    	this.onevents = new ArrayList<>();
    }

    public void addCommand(SrdcScript cmd){
    	this.commands.add(cmd);
    }
    
    public void addUserInput(SrdcUserInput input){
    	inputs.add(input);
    }
    
    public void addComponent(String comp){
    	this.components.add(comp);
    }

    public Set<String> getComponents() {
        return components;
    }

    public void addOnEvent(SrdcOnEvent onevent){
    	this.onevents.add(onevent);
    }
    
    public List<SrdcOnEvent> getOnEvents(){
        return onevents;
    }
    
    public SrdcFilterFiles getFilterFiles() {
        return filterFiles;
    }
    
    public void setFilterFiles(SrdcFilterFiles filterFiles) {
    	this.filterFiles = filterFiles;
    }
    
    public Set<SrdcUserInput> getUserInputs(){
    	return this.inputs;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<SrdcScript> getCommands() {
        return this.commands;
    }
    
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getClusterwide() {
        return clusterwide;
    }

    public void setClusterwide(String clusterwide) {
        this.clusterwide = clusterwide;
    }

    @Override
    public String toString(){
     	 StringBuilder sb = new StringBuilder();
    	 sb.append("<collections>\n");
    	 sb.append(" <collection ").append("id=\"").append(this.id).append("\">\n");
    	 sb.append("     <description>\n");
    	 sb.append("       ").append(this.description);
    	 sb.append("\n     </description>\n");
    	 sb.append("     <alias>").append(this.alias).append("</alias>\n");
    	 sb.append("     <onevents>\n");
    	 // Each rule's tabs field is overwritten with nine spaces as a side effect, so a later
    	 // toString on the rule alone also uses that indent.
    	 onevents.stream().map((onevent) -> {
             onevent.setTabs("         ");
             return onevent;
         }).forEachOrdered((onevent) -> {
             sb.append(onevent.toString());
         });
    	 sb.append("     </onevents>\n");
    	 sb.append("     <user_inputs>\n");
         inputs.forEach((pio)->{
        	 sb.append("         ").append(pio.toString());
         });
         sb.append("     </user_inputs>\n");
         sb.append("     <duration>").append(this.duration).append("</duration>\n");
         sb.append("     <clusterwide>").append(this.clusterwide).append("</clusterwide>\n");
         // filterFiles must have been set before toString runs; its indentation is overwritten
         // with seven spaces on every call.
         filterFiles.setTabs("       ");
         sb.append(filterFiles.toString());
         sb.append("     <components>\n");
         components.forEach((component)->{
        	 sb.append("         <component>").append(component).append("</component>\n");
         });
         sb.append("     </components>\n");
    	 sb.append("     <commands>\n");
         // Scripts get seven spaces of indent, written into each script object before its text is
         // appended.
         this.commands.stream().map((script) -> {
             script.setTabs("       ");
             return script;
         }).forEachOrdered((script) -> {
             sb.append(script.toString());
         });
         sb.append("     </commands>\n");
    	 sb.append(" </collection>\n");
    	 sb.append("</collections>\n");
         return sb.toString();
    }
     
}
