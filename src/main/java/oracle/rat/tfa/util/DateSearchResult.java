package oracle.rat.tfa.util;

import java.time.Instant;
import java.util.Date;

import oracle.rat.tfa.type.DateFormatType;

/** A date found in a line of text and the date format that matched it. */
public class DateSearchResult {

	private final DateFormatType dft;
	private final Date dateFound;
	private final Instant instant;

	public DateSearchResult(DateFormatType dft, Date dateFound) {
		this(dft, dateFound, dateFound == null ? null : dateFound.toInstant());
	}

	public DateSearchResult(DateFormatType dft, Date dateFound, Instant instant) {
		this.dft = dft;
		this.dateFound = dateFound;
		this.instant = instant;
	}

	public Date getDateFound() {
		return dateFound;
	}

	public DateFormatType getDft() {
		return dft;
	}

	public Instant getInstant() {
		return instant;
	}
}
