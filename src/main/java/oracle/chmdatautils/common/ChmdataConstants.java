/*
 * Integer constants shared across the package, mostly character positions within timestamps laid
 * out as YYYY-MM-DD HH.mm.ss, plus return codes, directory-check types and a version threshold.
 * The START/END_INDEX pairs are substring bounds used by ChmdataTimestampParser. The dash and dot
 * positions are the ones its validTimeFormat requires.
 */
package oracle.chmdatautils.common;

public class ChmdataConstants {
	public static final int START_POS_TIMESTAMP        = 14;
	public static final int END_POS_TIMESTAMP          = 33;
	public static final int NUM_CHAR_UPTO_DD          = 10;
	public static final int NUM_CHAR_UPTO_HH          = 14;
	public static final int NUM_CHAR_UPTO_MI          = 16;
	public static final int START_POS_HOUR             = 25;
	public static final int END_POS_HOUR               = 27;
	/**
	 * Each pair is start inclusive and end exclusive, as String.substring takes them. On
	 * YYYY-MM-DD HH.mm.ss, 0–4 cuts the year, 5–7 the month, 8–10 the day, 11–13 the hour, 14–16
	 * the minute and 17–19 the second.
	 */
	public static final int START_INDEX_YYYY          = 0;
	public static final int END_INDEX_YYYY            = 4;
	public static final int START_INDEX_MM            = 5;
	public static final int END_INDEX_MM              = 7;
	public static final int START_INDEX_DD            = 8;
	public static final int END_INDEX_DD              = 10;
	public static final int START_INDEX_HH            = 11;
	public static final int END_INDEX_HH              = 13;
	public static final int START_INDEX_MI            = 14;
	public static final int END_INDEX_MI              = 16;
	public static final int START_INDEX_SE            = 17;
	public static final int END_INDEX_SE              = 19;
	public static final int RETURN_CODE_FAILURE        = 1;
	public static final int RETURN_CODE_SUCCESS        = 0;
	/**
	 * These match the type argument of ChmdataHelper.validateDir: 1 checks read permission and 0
	 * checks write permission.
	 */
	public static final int INPUT_TYPE                 = 1;
	public static final int OUTPUT_TYPE                = 0;
	public static final int RELEASE_VERSION_19         = 19;
	public static final int RELEASE_VERSION_21         = 21;
	public static final int LOGFILE_SIZE               = 100;
	public static final int LOGFILE_COUNT              = 1;
	public static final int TIME_START                 = 10;
	public static final int TIME_END                   = 20;
	/**
	 * Zero-based positions of the two dashes and the two dots in a valid YYYY-MM-DD HH.mm.ss
	 * string.
	 */
	public static final int FIRST_DASH_POS             = 4;
	public static final int SECOND_DASH_POS            = 7;
	public static final int FIRST_DOT_POS              = 13;
	public static final int SECOND_DOT_POS             = 16;
	/**
	 * ChmdataHelper.setVersionParam compares the dot-stripped release string with this value. For
	 * example, 19.0.0.0.0 becomes 190000, at or below it, while 21.0.0.0.0 becomes 210000, above
	 * it.
	 */
	public static final int META_FILE_VERSION          = 199000;
}
