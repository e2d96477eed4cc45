/*
 * Holds four values describing an incident type: component, error, type and severity. The
 * constructor sets them and each has its own getter and setter.
 */
package oracle.rat.tfa;

/**
 * String and Integer are this class's own type parameters, not the java.lang types, so the fields
 * take whatever types a caller binds, e.g. TFADbUtlIncidentTypeList<java.lang.String,
 * java.lang.Integer>.
 */
public class TFADbUtlIncidentTypeList<String, Integer>
{
	private String			incComponent		=	null;
	private String			incError		=	null;
	private String			incType 	=	null;
	private Integer			incSeverity	=	null;
	
	public TFADbUtlIncidentTypeList(String component, String error, String type, Integer severity)
	{
		this.incComponent	=	component;
		this.incError		=	error;
		this.incType		=	type;
		this.incSeverity	=	severity;
	}
	
	public String getIncComponent()
	{
		return(incComponent);
	}
	
	public void setIncComponent(String component)
	{
		this.incComponent	=	component;
	}
	
	public String getIncError()
	{
		return(this.incError);
	}
	
	public void setIncError(String error)
	{
		this.incError	=	error;
	}
	
	public String getIncType()
	{
		return(this.incType);
	}
	
	public void setIncType(String type)
	{
		this.incType	=	type;
	}
	
	public Integer getIncSeverity()
	{
		return(this.incSeverity);
	}
	
	public void setIncSeverity(Integer severity)
	{
		this.incSeverity	=	severity;
	}
}
