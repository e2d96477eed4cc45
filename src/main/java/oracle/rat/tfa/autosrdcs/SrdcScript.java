/*
 * Holds one script entry read from an XML element: its attributes and text content, stored as
 * strings that default to empty. toString writes the entry back as one indented script element,
 * self-closing when there is no content. equals and hashCode treat two scripts as the same when
 * name and type match, which is what collapses duplicates in a collection's command set.
 */
package oracle.rat.tfa.autosrdcs;

import org.w3c.dom.Element;

public class SrdcScript {

    private String type      = "";
    private String name      = "";
    private String timeout   = "";
    private String validfor  = "";
    private String platform  = "";
    private String version   = "";
    private String depinput  = "";
    private String deppattern= "";
    private String content   = "";
    private String tabs      = "";
    private String exclude_on= "";
    
    /**
     * The DOM getAttribute returns an empty string for an absent attribute, so missing attributes
     * are stored as empty strings.
     */
    public SrdcScript(Element script){
    	setType(script.getAttribute("type"));
    	setName(script.getAttribute("name"));
    	setTimeout(script.getAttribute("timeout"));
    	setValidfor(script.getAttribute("validfor"));
    	setPlatform(script.getAttribute("platform"));
    	setVersion(script.getAttribute("version"));
    	setDepinput(script.getAttribute("depinput"));
    	setDeppattern(script.getAttribute("deppattern"));
    	setContent(script.getTextContent());
    	setExcludeOn(script.getAttribute("exclude_on"));
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Null is ignored and the previous value kept; only type, name and content have this guard.
     */
    public final void setContent(String content) {
        if (content != null) {
            this.content = content;
        }
    }
    
    public void setTabs(String tabs) {
    	this.tabs = tabs;
    }

    public String getType() {
        return type;
    }

    public final void setType(String type) {
        if (type != null) {
            this.type = type;
        }
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
    	if(name != null){
    		this.name = name;
    	}
    }

    public String getTimeout() {
        return timeout;
    }

    public final void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getValidfor() {
        return validfor;
    }

    public final void setValidfor(String validfor) {
        this.validfor = validfor;
    }
    
    public String getExcludeOn() {
        return exclude_on;
    }

    public final void setExcludeOn(String exclude_on) {
        this.exclude_on = exclude_on;
    }

    public String getPlatform() {
        return platform;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public String getDepinput() {
        return depinput;
    }

    public final void setDepinput(String depinput) {
        this.depinput = depinput;
    }

    public String getDeppattern() {
        return deppattern;
    }

    public final void setDeppattern(String deppattern) {
        this.deppattern = deppattern;
    }

    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
        // Every line starts with the indent set by setTabs, which stays empty unless the owning
        // collection sets it.
        sb.append(tabs).append("<script ");
        sb.append(" type=").append("\"").append(this.type).append("\"");
        sb.append(" name=").append("\"").append(this.name).append("\"");
        sb.append(" timeout=").append("\"").append(this.timeout).append("\"");
        sb.append(" validfor=").append("\"").append(this.validfor).append("\"");
        sb.append(" platform=").append("\"").append(this.platform).append("\"");
        sb.append(" version=").append("\"").append(this.version).append("\"");
        sb.append(" exclude_on=").append("\"").append(this.exclude_on).append("\"");
        // depinput and deppattern are written only when non-empty, while the other attributes are
        // always written, even when empty.
        if(!depinput.equals("")){
        	sb.append(" depinput=").append("\"").append(this.depinput).append("\"");
        }
        if(!deppattern.equals("")){
        	sb.append(" deppattern=").append("\"").append(this.deppattern).append("\"");
        }
        // Empty content gives a self-closing tag on one line; otherwise the closing tag goes on
        // its own indented line.
        if(content.equals("")){
        	sb.append(" />\n");
        }else{
        	 sb.append(" >");
        	 // The ampersand is replaced first so that entities produced by the later replacements
        	 // are not escaped again: "a<b&c" becomes "a&amp;" after the first step and ends as
        	 // "a&lt;b&amp;c".
        	 sb.append(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        	 sb.append("\n").append(this.tabs).append("</script>\n");
        }
        return sb.toString();
    }
    
    @Override
	public boolean equals(Object obj){
		
		if(getClass() !=obj.getClass()){
			return false; 
		}
		
		if(this == obj){
			return true;
		}
		
		SrdcScript script = (SrdcScript) obj;
		
		// Only name and type are compared, so two scripts that differ in content or timeout are
		// equal, and a hash set keeps whichever one was added first.
		return (script.name.equals(this.name) && script.type.equals(this.type));
	}
	
	@Override
	public int hashCode(){
		// XOR of the two hashes, consistent with equals; a script with name and type swapped gets
		// the same hash, and equals still tells the two apart.
		return this.name.hashCode()^this.type.hashCode();
	}
    
}
