/*
 * Generic holder for one resource's identifiers and time ranges; the purge thread reads the fields
 * as String and Integer and keeps one instance per pType:categoryId:commandId key.
 */
package oracle.rat.tfa;

public class TFADbUtlResourceList<TextType,NumberType> {

	private TextType pType = null;
	private TextType categoryId = null;
	private TextType commandId = null;
	private NumberType seconds = null;
	private NumberType purgeSeconds = null;

	/**
	 * Stores the values as given, with no checks, so null fields are allowed and surface only
	 * where callers unbox them.
	 */
	public TFADbUtlResourceList ( TextType pType, TextType categoryId, TextType commandId, NumberType seconds, NumberType purgeSeconds )
	{
		this.pType = pType;
		this.categoryId = categoryId;
		this.commandId = commandId;
		this.seconds = seconds;
		this.purgeSeconds = purgeSeconds;
	}

	/**
	 * @return pType
	 */
	public TextType getPType() {
		return pType;
	}

	public void setPType(TextType pType) {
		this.pType = pType;
	}

	/**
	 * @return categoryId
	 */
	public TextType getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(TextType categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return commandId
	 */
	public TextType getCommandId() {
		return commandId;
	}

	public void setCommandId(TextType commandId) {
		this.commandId = commandId;
	}

	/**
	 * @return resource time range in seconds
	 */
	public NumberType getSeconds() {
		return seconds;
	}

	public void setSeconds(NumberType seconds) {
		this.seconds = seconds;
	}

	/**
	 * @return resource purge time range in seconds
	 */
	public NumberType getPurgeSeconds() {
		// The purge thread subtracts this value from its reference time to get the end of the
		// purge window.
		return purgeSeconds;
	}

	public void setPurgeSeconds(NumberType purgeSeconds) {
		this.purgeSeconds = purgeSeconds;
	}

}
