/*
 * Checks ReportHelper's text helpers on fixed inputs, with no server or files involved. It covers
 * cleaning a file name and reading a row cell by index, where null rows, null cells, indexes past
 * the end and an end marker all give "". It also checks the line layout of a failure description
 * and matching a letter code against a result's device type.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportHelperTest {

	@Test
	void sanitizeFileNameDropsDotsAndReplacesCharactersNotAllowedInFileNames() {
		// Example: "v1.2: a/b" loses its dot to become "v12: a/b". Then ':' and '/' each become
		// '-', while the space stays, giving "v12- a-b".
		assertEquals( "v12- a-b", ReportHelper.sanitizeFileName( "v1.2: a/b" ) );
	}

	@Test
	void missingCellsAndTheEndMarkerGiveEmptyText() {
		// Arrays.asList is used because List.of rejects the null element.
		List<Object> row = Arrays.asList( "Login", null, "eNd" );
		assertEquals( "Login", ReportHelper.getCellText( row, 0 ) );
		assertEquals( "", ReportHelper.getCellText( row, 1 ) );
		// The mixed-case "eNd" still counts as the end marker and gives "".
		assertEquals( "", ReportHelper.getCellText( row, 2 ) );
		// An index past the row's end, and a null row below, give "" rather than throwing.
		assertEquals( "", ReportHelper.getCellText( row, 3 ) );
		assertEquals( "", ReportHelper.getCellText( null, 0 ) );
		assertEquals( "42", ReportHelper.toStringOrEmpty( 42 ) );
		assertEquals( "", ReportHelper.toStringOrEmpty( null ) );
	}

	@Test
	void describeFailureListsTheTestTheStepAndTheComparison() {
		TestResult result = new TestResult( "Login", new TestSheet( "Smoke" ), "Step 3", "Checks the greeting", "Welcome", new Device( Device.DeviceType.MOBILE ) );
		// Seven lines joined by \n: test, sheet, step, description, then Actual, Expected and
		// Diff. The device does not appear.
		assertEquals( "Login\nSmoke\nStep 3\nChecks the greeting\nActual: Hello\nExpected: Welcome\nDiff: -Hello +Welcome",
				ReportHelper.describeFailure( result, new Comparison( "Hello", "-Hello +Welcome" ) ) );
	}

	@Test
	void isApplicableMatchesEachLetterToItsDeviceCaseSensitively() {
		assertTrue( ReportHelper.isApplicable( on( Device.DeviceType.MOBILE ), "m" ) );
		assertFalse( ReportHelper.isApplicable( on( Device.DeviceType.TABLET ), "m" ) );
		assertTrue( ReportHelper.isApplicable( on( Device.DeviceType.TABLET ), "t" ) );
		assertFalse( ReportHelper.isApplicable( on( Device.DeviceType.DESKTOP ), "t" ) );
		assertTrue( ReportHelper.isApplicable( on( Device.DeviceType.DESKTOP ), "d" ) );
		assertFalse( ReportHelper.isApplicable( on( Device.DeviceType.MOBILE ), "d" ) );
		// Uppercase "M" is false for mobile but true for desktop, so letters are matched
		// case-sensitively and "M" is not "m".
		assertFalse( ReportHelper.isApplicable( on( Device.DeviceType.MOBILE ), "M" ) );
		assertTrue( ReportHelper.isApplicable( on( Device.DeviceType.DESKTOP ), "M" ) );
		// An empty code matches no device.
		assertFalse( ReportHelper.isApplicable( on( Device.DeviceType.TABLET ), "" ) );
	}

	/**
	 * Builds a result that differs from the others only in its device type.
	 */
	private static TestResult on( Device.DeviceType deviceType ) {
		return new TestResult( "Login", new TestSheet( "Smoke" ), "Step 1", "", "", new Device( deviceType ) );
	}

}
