/*
 * Immutable record of one test step: the test's name, its sheet, the step name, description,
 * expected value and the device it ran on. Each field is set once in the constructor and is never
 * checked for null. The ReportHelper tests build it to produce failure descriptions and to filter
 * by device letter.
 */
package unnamed;

public class TestResult {

	private final String testName;
	private final TestSheet sheet;
	private final String stepName;
	private final String description;
	private final String expected;
	private final Device device;

	public TestResult( String testName, TestSheet sheet, String stepName, String description, String expected, Device device ) {
		this.testName = testName;
		this.sheet = sheet;
		this.stepName = stepName;
		this.description = description;
		this.expected = expected;
		this.device = device;
	}

	public String getTestName() {
		return testName;
	}

	public TestSheet getSheet() {
		return sheet;
	}

	public String getStepName() {
		return stepName;
	}

	public String getDescription() {
		return description;
	}

	public String getExpected() {
		return expected;
	}

	public Device getDevice() {
		return device;
	}

}
