/*
 * Formats times as text for reports: format and getCurrentDateTime take their pattern from the
 * Report, DateFormat configuration entry and fall back to a year-first pattern when it is unset,
 * while getCurrentDate always uses a fixed day-and-month pattern. Each call builds its own
 * SimpleDateFormat.
 */
package uk.gov.alleza.maestro.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;

public class DateUtils {
	private static final String DEFAULT_REPORT_DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
	
	public static String format(long timestamp) {
		return new SimpleDateFormat(PerformanceConductorConfiguration.getProperty(DEFAULT_REPORT_DATE_FORMAT,
			"Report", "DateFormat"))
			.format(new Date(timestamp));
	}
	
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(PerformanceConductorConfiguration
				.getProperty(DEFAULT_REPORT_DATE_FORMAT, "Report", "DateFormat"))
				.format(new Date());
	}
	
	public static String getCurrentDate() {		
		return new SimpleDateFormat("dd/MMM - HH:mm")
				.format(new Date());
	}
	
	private DateUtils() {}
}
