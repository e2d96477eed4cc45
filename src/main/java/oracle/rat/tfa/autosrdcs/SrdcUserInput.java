/*
 * Holds one user-input prompt read from an XML element: its attributes and text content, as
 * strings that default to empty, with setters that ignore null. toString writes it as one
 * user_input element without leading indentation, which the owning collection supplies. Identity
 * rests on the text content alone, so a collection's insertion-ordered input set keeps the first
 * input for each distinct content.
 */
package oracle.rat.tfa.autosrdcs;

import org.w3c.dom.Element;

public class SrdcUserInput {

    private String cmdline   = "";
    private String _default  = "";
    private String showprompt= "";
    private String setenv    = "";
    private String validate  = "";
    private String prompt    = "";
    private String depinput  = "";
    private String deppattern= "";
    private String content   = "";
    
    /**
     * Attributes missing from the element come back from getAttribute as empty strings, and
     * getTextContent also includes the text of any nested elements.
     */
    public SrdcUserInput(Element input){
    	setCmdline(input.getAttribute("cmdline"));
    	setDefault(input.getAttribute("default"));
    	setShowprompt(input.getAttribute("showprompt"));
    	setSetenv(input.getAttribute("setenv"));
    	setValidate(input.getAttribute("validate"));
    	setPrompt(input.getAttribute("prompt"));
    	setDeppattern(input.getAttribute("deppattern"));
    	setDepinput(input.getAttribute("depinput"));
    	setContent(input.getTextContent());
    }

    public String getCmdline() {
        return cmdline;
    }

    public final void setCmdline(String cmdline) {
        if (cmdline != null) {
            this.cmdline = cmdline;
        }
    }

    public String getDefault() {
        return _default;
    }

    /**
     * The field is named _default because default is a Java keyword; the XML attribute it reads
     * and writes is still default.
     */
    public final void setDefault(String _default) {
        if (_default != null) {
            this._default = _default;
        }
    }

    public String getShowprompt() {
        return showprompt;
    }

    public final void setShowprompt(String showprompt) {
        if (showprompt != null) {
            this.showprompt = showprompt;
        }
    }

    public String getSetenv() {
        return setenv;
    }

    public final void setSetenv(String setenv) {
        if (setenv != null) {
            this.setenv = setenv;
        }
    }

    public String getValidate() {
        return validate;
    }

    public final void setValidate(String validate) {
        if (validate != null) {
            this.validate = validate;
        }
    }

    public String getPrompt() {
        return prompt;
    }

    public final void setPrompt(String prompt) {
        if (prompt != null) {
            this.prompt = prompt;
        }
    }

    public String getDepinput() {
        return depinput;
    }

    public final void setDepinput(String depinput) {
        if (depinput != null) {
            this.depinput = depinput;
        }
    }

    public String getDeppattern() {
        return deppattern;
    }

    public final void setDeppattern(String deppattern) {
        if (deppattern != null) {
            this.deppattern = deppattern;
        }
    }

    public String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        if (content != null) {
            this.content = content;
        }
    }

    @Override
    public String toString(){
    	 StringBuilder sb = new StringBuilder();
         // Attributes are written in a fixed order; cmdline, default, showprompt, setenv and
         // validate always appear, even when empty.
         sb.append("<user_input ");
         sb.append(" cmdline=").append("\"").append(this.cmdline).append("\"");
         sb.append(" default=").append("\"").append(this._default).append("\"");
         sb.append(" showprompt=").append("\"").append(this.showprompt).append("\"");
         sb.append(" setenv=").append("\"").append(this.setenv).append("\"");
         sb.append(" validate=").append("\"").append(this.validate).append("\"");
         // depinput and deppattern appear only when non-empty, and prompt is always written after
         // them.
         if(!depinput.equals("")){
         	sb.append(" depinput=").append("\"").append(this.depinput).append("\"");
         }
         if(!deppattern.equals("")){
         	sb.append(" deppattern=").append("\"").append(this.deppattern).append("\"");
         }
         sb.append(" prompt=").append("\"").append(this.prompt).append("\"");
         sb.append(" >");
         // Content is appended unchanged between the opening and closing tags.
         sb.append(this.content);
         sb.append("</user_input>\n");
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
		
		SrdcUserInput userInput = (SrdcUserInput) obj;
		
		// Attributes are ignored: two inputs with the same text but different prompts or defaults
		// are equal, and a set keeps the one added first.
		return userInput.content.equals(this.content);
	}
	
	@Override
	public int hashCode(){
		// Hashes the content string only, matching equals.
		return this.content.hashCode();
	}
    
    
}
