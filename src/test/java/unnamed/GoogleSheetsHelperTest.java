/*
 * Checks GoogleSheetsHelper end to end against the local HTTP server that GoogleStandIn.start
 * runs. One server and one workbook file are shared by all tests. The @BeforeAll step starts the
 * server, points google.rootUrl at it and writes output/output.xlsx. Each test then uploads that
 * file into a folder name of its own and works on the newest spreadsheet there. The server keeps
 * everything in memory for the whole run, so uploads pile up. The tests stay independent only
 * because no two of them list the same folder.
 */
package unnamed;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GoogleStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs each job against the stand-in in stubs/; surefire's working directory is target/run.
class GoogleSheetsHelperTest {

	/**
	 * Kept so that one test can build a raw Sheets client of its own and request grid data
	 * directly.
	 */
	private static String rootUrl;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port. ../Credentials resolves from target/run and is
		// where the client secrets and the access token of "user" are written.
		rootUrl = GoogleStandIn.start( 0, new File( "../Credentials" ) );
		// Must be set before any helper call, since the helper reaches the local server through
		// this property.
		System.setProperty( "google.rootUrl", rootUrl );

		// The report tabs, and a Data tab holding its own cell names in A1:C3 with B2 left empty.
		new File( "output" ).mkdirs();
		try ( XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream( "output/output.xlsx" ) ) {
			workbook.createSheet( "Run Summaries" ).createRow( 0 ).createCell( 0 ).setCellValue( "Test" );
			workbook.createSheet( "Error Report" ).createRow( 0 ).createCell( 0 ).setCellValue( "Step" );
			org.apache.poi.ss.usermodel.Sheet data = workbook.createSheet( "Data" );
			for ( int r = 0; r < 3; r++ ) {
				Row row = data.createRow( r );
				// Every cell holds its own name, except r=1, c=1, which is skipped. For example,
				// r=2, c=0 gives "A" + 3 = "A3", and B2 is left without a cell at all.
				for ( int c = 0; c < 3; c++ ) if ( r != 1 || c != 1 ) row.createCell( c ).setCellValue( "" + (char)( 'A' + c ) + ( r + 1 ) );
			}
			workbook.write( out );
		}
	}

	/**
	 * Uploads one copy and takes the last id in the folder. GoogleStandIn keeps files in insertion
	 * order, so this is the copy just uploaded, as long as no other test uses the same folder.
	 */
	private static Spreadsheet upload( String folderId ) throws Exception {
		GoogleSheetsHelper.uploadAsSheet( folderId );
		List<String> ids = GoogleSheetsHelper.listSpreadsheetIds( folderId );
		return GoogleSheetsHelper.getSpreadsheet( ids.get( ids.size() - 1 ) );
	}

	/**
	 * Fetches again by id, so the titles come from the server, not from a spreadsheet object that
	 * may be stale after a tab was deleted.
	 */
	private static List<String> titles( Spreadsheet spreadsheet ) throws Exception {
		List<String> titles = new ArrayList<>();
		for ( Sheet sheet : GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() ).getSheets() ) titles.add( sheet.getProperties().getTitle() );
		return titles;
	}

	@Test
	void uploadAsSheetConvertsTheWorkbookAndFormatsTheHeaderRows() throws Exception {
		Spreadsheet spreadsheet = upload( "upload" );
		// The converted spreadsheet keeps the Drive file name the helper chose, which is expected
		// to begin with "output-".
		assertTrue( spreadsheet.getProperties().getTitle().startsWith( "output-" ) );
		assertEquals( List.of( "Run Summaries", "Error Report", "Data" ), titles( spreadsheet ) );

		// Reads the access token that GoogleStandIn.start stored for "user", so the raw client
		// below passes the server's Bearer check.
		String token = StoredCredential.getDefaultDataStore( new FileDataStoreFactory( new File( "../Credentials/google api tokens" ) ) ).get( "user" ).getAccessToken();
		// A raw client is needed because includeGridData=true is the only way to get cell formats;
		// without it GoogleStandIn strips all grid data from the answer.
		Spreadsheet grid = new Sheets.Builder( new NetHttpTransport(), new JacksonFactory(), request -> request.getHeaders().setAuthorization( "Bearer " + token ) )
				.setRootUrl( rootUrl ).build().spreadsheets().get( spreadsheet.getSpreadsheetId() ).setIncludeGridData( true ).execute();
		List<CellData> summaryHeader = grid.getSheets().get( 0 ).getData().get( 0 ).getRowData().get( 0 ).getValues();
		assertEquals( "Test", summaryHeader.get( 0 ).getUserEnteredValue().getStringValue() );
		// Only A1 holds text, yet nine cells are expected. Formatting a header range grows the row
		// to the range's end, so 9 here and 12 for Error Report give the widths of the formatted
		// header ranges.
		assertEquals( 9, summaryHeader.size() );
		assertEquals( "CENTER", summaryHeader.get( 8 ).getUserEnteredFormat().getHorizontalAlignment() );
		// Only the red channels of the text and background colours are checked.
		assertEquals( 1f, summaryHeader.get( 8 ).getUserEnteredFormat().getTextFormat().getForegroundColor().getRed() );
		assertEquals( 0f, summaryHeader.get( 8 ).getUserEnteredFormat().getBackgroundColor().getRed() );
		assertEquals( 12, grid.getSheets().get( 1 ).getData().get( 0 ).getRowData().get( 0 ).getValues().size() );
		// The Data tab gets no header formatting, so its A1 has no userEnteredFormat.
		assertNull( grid.getSheets().get( 2 ).getData().get( 0 ).getRowData().get( 0 ).getValues().get( 0 ).getUserEnteredFormat() );
	}

	@Test
	void listSpreadsheetIdsReadsEveryPageOfTheFolder() throws Exception {
		// 101 uploads are one more than GoogleStandIn's 100-file page, so the listing needs a
		// second page. A set of 101 distinct ids shows that no page was skipped or read twice.
		for ( int i = 0; i < 101; i++ ) GoogleSheetsHelper.uploadAsSheet( "large" );
		List<String> ids = GoogleSheetsHelper.listSpreadsheetIds( "large" );
		assertEquals( 101, new HashSet<>( ids ).size() );
		// A folder that was never uploaded to gives an empty list, not null.
		assertEquals( List.of(), GoogleSheetsHelper.listSpreadsheetIds( "empty" ) );
	}

	@Test
	void getSpreadsheetGivesTheTabsAndTheUrl() throws Exception {
		Spreadsheet spreadsheet = upload( "get" );
		assertNotNull( spreadsheet.getSpreadsheetUrl() );
		// The three tabs must have distinct sheet ids, since deleting a tab is done by id.
		assertEquals( 3, new HashSet<>( List.of( spreadsheet.getSheets().get( 0 ).getProperties().getSheetId(), spreadsheet.getSheets().get( 1 ).getProperties().getSheetId(), spreadsheet.getSheets().get( 2 ).getProperties().getSheetId() ) ).size() );
	}

	@Test
	void valuesAreReadByA1Range() throws Exception {
		Spreadsheet spreadsheet = upload( "read" );
		String id = spreadsheet.getSpreadsheetId();
		// B2 has no cell, yet it reads as "" inside the row because C2 follows it. Only trailing
		// empty cells are dropped.
		assertEquals( List.of( List.of( "A1", "B1", "C1" ), List.of( "A2", "", "C2" ), List.of( "A3", "B3", "C3" ) ), GoogleSheetsHelper.readRange( id, "Data", "A1", "C3" ) );
		// A null end cell is expected to read the start cell alone.
		assertEquals( List.of( List.of( "C2" ) ), GoogleSheetsHelper.readRange( id, "Data", "C2", null ) );
		// A range entirely past the data is expected to give null rather than an empty list.
		assertNull( GoogleSheetsHelper.readRange( id, "Data", "D4", "E5" ) );
		assertEquals( "B3", GoogleSheetsHelper.readCell( spreadsheet, "Data", "B3" ) );
		// An empty cell reads as "", not null.
		assertEquals( "", GoogleSheetsHelper.readCell( spreadsheet, "Data", "B2" ) );

		// One ValueRange per tab is expected, in tab order: Run Summaries, Error Report, Data.
		List<ValueRange> all = GoogleSheetsHelper.getAllValues( spreadsheet );
		assertEquals( List.of( List.of( "Test" ) ), all.get( 0 ).getValues() );
		assertEquals( List.of( List.of( "Step" ) ), all.get( 1 ).getValues() );
		assertEquals( "A3", all.get( 2 ).getValues().get( 2 ).get( 0 ) );
	}

	@Test
	void writtenValuesAreReadBackAsTyped() throws Exception {
		Spreadsheet spreadsheet = upload( "write" );
		String id = spreadsheet.getSpreadsheetId();
		// The formula reads back as typed only because GoogleStandIn stores text without computing
		// formulas.
		GoogleSheetsHelper.writeRange( spreadsheet, List.of( List.of( "5", "=SUM(A1:A3)" ) ), "Data", "D1", "E1" );
		assertEquals( List.of( List.of( "5", "=SUM(A1:A3)" ) ), GoogleSheetsHelper.readRange( id, "Data", "D1", "E1" ) );

		List<ValueRange> valueRanges = new ArrayList<>();
		GoogleSheetsHelper.addValueRange( valueRanges, "Error Report", "A2", "B2", List.of( List.of( "Step 2", "Timed out" ) ) );
		// A null start cell with end B1 is expected to write from A1, as the read of A1:C1 below
		// confirms.
		GoogleSheetsHelper.addValueRange( valueRanges, "Run Summaries", null, "B1", List.of( List.of( "Name", "Result" ) ) );
		GoogleSheetsHelper.batchWriteValues( spreadsheet, valueRanges );
		// A1 keeps "Step" from the upload, and the batch adds the second row beside it.
		assertEquals( List.of( List.of( "Step" ), List.of( "Step 2", "Timed out" ) ), GoogleSheetsHelper.readRange( id, "Error Report", "A1", "B2" ) );
		assertEquals( List.of( List.of( "Name", "Result" ) ), GoogleSheetsHelper.readRange( id, "Run Summaries", "A1", "C1" ) );

		GoogleSheetsHelper.writeValuesSafely( spreadsheet, List.of( new ValueRange().setRange( "Data!B2:B2" ).setValues( List.of( List.of( "B2" ) ) ) ) );
		assertEquals( "B2", GoogleSheetsHelper.readCell( spreadsheet, "Data", "B2" ) );
	}

	@Test
	void writeValuesSafelyLogsAFailedWriteAndSkipsAnEmptyList() throws Exception {
		Spreadsheet spreadsheet = upload( "unsafe" );
		List<String> logged = new ArrayList<>();
		// Overrides error so that messages are collected instead of printed.
		GoogleSheetsHelper.setLogger( new Logger() {
			@Override
			public void error( String message ) {
				logged.add( message );
			}
		} );
		// A spreadsheet with no id nor title would fail the write and then the log.
		GoogleSheetsHelper.writeValuesSafely( new Spreadsheet(), new ArrayList<>() );
		// The Missing tab does not exist, so the server answers 400. Exactly one message is
		// expected, carrying the spreadsheet's title. That also proves the empty list above
		// neither logged nor threw.
		GoogleSheetsHelper.writeValuesSafely( spreadsheet, List.of( new ValueRange().setRange( "Missing!A1:A1" ).setValues( List.of( List.of( "x" ) ) ) ) );
		assertEquals( List.of( "ERROR writing to google sheets for File = " + spreadsheet.getProperties().getTitle() ), logged );
	}

	@Test
	void tabsAreAddedDeletedRecreatedAndCleared() throws Exception {
		Spreadsheet spreadsheet = upload( "tabs" );
		GoogleSheetsHelper.addSheet( spreadsheet, "Extra" );
		spreadsheet = GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() );
		assertEquals( List.of( "Run Summaries", "Error Report", "Data", "Extra" ), titles( spreadsheet ) );
		// Index 3 is Extra in the spreadsheet fetched again above; its sheet id is what
		// deleteSheet needs. titles() fetches again because the local object still lists Extra.
		GoogleSheetsHelper.deleteSheet( spreadsheet, spreadsheet.getSheets().get( 3 ).getProperties().getSheetId() );
		assertEquals( List.of( "Run Summaries", "Error Report", "Data" ), titles( spreadsheet ) );

		// Clearing A1:B2 empties four cells but keeps them. Column C stops rows 1 and 2 from being
		// trimmed, so they read as "", "", then C1 or C2.
		GoogleSheetsHelper.clearRange( spreadsheet, "Data!A1:B2" );
		assertEquals( List.of( List.of( "", "", "C1" ), List.of( "", "", "C2" ), List.of( "A3", "B3", "C3" ) ), GoogleSheetsHelper.readRange( spreadsheet.getSpreadsheetId(), "Data", "A1", "C3" ) );

		// recreateSheet is expected to leave only the new tab, Fresh, with no values at all, which
		// getAllValues reports as null values.
		GoogleSheetsHelper.recreateSheet( GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() ), "Fresh" );
		spreadsheet = GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() );
		assertEquals( List.of( "Fresh" ), titles( spreadsheet ) );
		assertNull( GoogleSheetsHelper.getAllValues( spreadsheet ).get( 0 ).getValues() );
	}

	@Test
	void recreateSheetWithATitleThatExistsChangesNothing() throws Exception {
		Spreadsheet spreadsheet = upload( "recreate" );
		// Adding a tab whose title already exists is refused with status 400.
		GoogleJsonResponseException e = assertThrows( GoogleJsonResponseException.class, () -> GoogleSheetsHelper.recreateSheet( spreadsheet, "Data" ) );
		assertEquals( 400, e.getStatusCode() );
		// The tabs must equal those from before the call, so no tab may have been removed before
		// the add that failed.
		assertEquals( spreadsheet.getSheets(), GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() ).getSheets() );
	}

}
