/*
 * Immutable holder of the name of a test's sheet.
 */
package unnamed;

public class TestSheet {

	private final String sheetName;

	public TestSheet( String sheetName ) {
		this.sheetName = sheetName;
	}

	public String getSheetName() {
		return sheetName;
	}

}
