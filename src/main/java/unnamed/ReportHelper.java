/*
 * Small static helpers that turn spreadsheet cells and test results into report text: cleaning
 * file names, null-safe cell text, a multi-line failure description and a device-type filter.
 */
package unnamed;

import java.util.List;

public class ReportHelper {

	/**
	 * Drops dots, then turns each of : \ / * ? | < > into '-', so "v1.2: a/b" becomes "v12- a-b".
	 */
	public static String sanitizeFileName( String s ) {
		String result = s.replace( ".", "" );
		result = result.replaceAll( "[:\\\\/*?|<>]", "-" );
		return result;
	}

	public static String toStringOrEmpty( Object o ) {
		if ( o == null ) return "";
		else return o.toString();
	}

	/**
	 * Returns "" for a null row, an index past the row end, a null cell, or a cell reading "end"
	 * in any letter case.
	 */
	public static String getCellText( List<Object> row, int index ) {
		if ( row != null && row.size() > index && row.get( index ) != null ) {
			String result = row.get( index ).toString();
			if ( result.equalsIgnoreCase( "end" ) ) return "";
			else return result;
		}
		return "";
	}

	public static String describeFailure( TestResult testResult, Comparison comparison ) {
		return "" + testResult.getTestName() + "\n" + testResult.getSheet().getSheetName() + "\n" + testResult.getStepName() + "\n" + testResult.getDescription() + "\nActual: " + comparison.getActual() + "\nExpected: " + testResult.getExpected() + "\nDiff: " + comparison.getDiff();
	}

	/**
	 * Platform letters m, t and d select mobile, tablet and desktop; with none of them present,
	 * only desktop results apply.
	 */
	public static boolean isApplicable( TestResult testResult, String platformText ) {
		Device.DeviceType deviceType = testResult.getDevice().getDeviceType();

		if ( platformText.contains( "m" ) && deviceType == Device.DeviceType.MOBILE ) return true;
		else if ( platformText.contains( "t" ) && deviceType == Device.DeviceType.TABLET ) return true;
		else if ( platformText.contains( "d" ) && deviceType == Device.DeviceType.DESKTOP ) return true;
		else return !platformText.contains( "m" ) && !platformText.contains( "t" ) && !platformText.contains( "d" ) && deviceType == Device.DeviceType.DESKTOP;
	}

}
