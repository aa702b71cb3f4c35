/*
 * Runs every GoogleSheetsHelper call in one sequence, where each step relies on the one before.
 * The workbook must be fully written and closed before the upload. The folder listing must hold at
 * least one id before the last id is taken. The spreadsheet object must be fetched again after a
 * tab is added or deleted before its tabs are read, because the object held locally does not
 * change when the server does.
 */
package example;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import unnamed.GoogleSheetsHelper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Writes output/output.xlsx, uploads it as a spreadsheet into a folder, finds it there, and reads,
 * writes and adds and deletes a tab through GoogleSheetsHelper. Run it with google.rootUrl set.
 */
public class Example {

	public static void main( String[] args ) throws Exception {
		String folderId = "example-folder";
		// Creates the output folder so that FileOutputStream can create the file. The boolean
		// result is ignored, so a folder that already exists is fine.
		new java.io.File( "output" ).mkdirs();
		// Try-with-resources closes the workbook and the stream here, so the file is complete on
		// disk before the upload below starts.
		try ( XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream( "output/output.xlsx" ) ) {
			Row summary = workbook.createSheet( "Run Summaries" ).createRow( 0 );
			summary.createCell( 0 ).setCellValue( "Test" );
			summary.createCell( 1 ).setCellValue( "Result" );
			Row error = workbook.createSheet( "Error Report" ).createRow( 0 );
			error.createCell( 0 ).setCellValue( "Step" );
			error.createCell( 1 ).setCellValue( "Error" );
			workbook.write( out );
		}

		GoogleSheetsHelper.uploadAsSheet( folderId );
		List<String> ids = GoogleSheetsHelper.listSpreadsheetIds( folderId );
		// GoogleStandIn lists files in upload order, so against it the last id is the upload just
		// made. An empty listing would throw IndexOutOfBoundsException here.
		Spreadsheet spreadsheet = GoogleSheetsHelper.getSpreadsheet( ids.get( ids.size() - 1 ) );
		System.out.println( "Found " + spreadsheet.getProperties().getTitle() + " among " + ids.size() + " in " + folderId );

		// Two rows of two values fill A2:B3 exactly, under the header row written to row 1 above.
		GoogleSheetsHelper.writeRange( spreadsheet, List.of( List.of( "Login", "passed" ), List.of( "Checkout", "failed" ) ), "Run Summaries", "A2", "B3" );
		System.out.println( "Run Summaries: " + GoogleSheetsHelper.readRange( spreadsheet.getSpreadsheetId(), "Run Summaries", "A1", "B3" ) );
		System.out.println( "Run Summaries!B3: " + GoogleSheetsHelper.readCell( spreadsheet, "Run Summaries", "B3" ) );

		GoogleSheetsHelper.addSheet( spreadsheet, "Scratch" );
		// The spreadsheet fetched before addSheet has no Scratch tab, and Scratch's numeric sheet
		// id is only known after fetching again.
		spreadsheet = GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() );
		for ( Sheet sheet : spreadsheet.getSheets() ) {
			// A tab is deleted by its numeric sheet id, not by its title, so the title match finds
			// that id first.
			if ( sheet.getProperties().getTitle().equals( "Scratch" ) ) GoogleSheetsHelper.deleteSheet( spreadsheet, sheet.getProperties().getSheetId() );
		}
		System.out.print( "Tabs after adding and deleting Scratch:" );
		// Fetches once more, because the spreadsheet held in the loop above still lists Scratch.
		for ( Sheet sheet : GoogleSheetsHelper.getSpreadsheet( spreadsheet.getSpreadsheetId() ).getSheets() ) System.out.print( " " + sheet.getProperties().getTitle() );
		System.out.println();
	}

}
