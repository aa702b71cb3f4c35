/*
 * Wraps the Google Sheets and Drive client libraries in static helpers for reading, writing,
 * clearing and restructuring spreadsheets, listing the spreadsheets in a Drive folder, and
 * uploading a local Excel workbook as a formatted Google Sheet. Each public method builds a fresh
 * client through getDriveService or getSheetsService, which both go through authorize, so every
 * call reads the credentials file and the stored token again. Methods that take a Spreadsheet read
 * only its id, title or sheet list from that object, so the object should come from
 * getSpreadsheet. The shared logger must be set through setLogger before readCell or
 * writeValuesSafely reach their error paths.
 */
package unnamed;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AddSheetRequest;
import com.google.api.services.sheets.v4.model.BatchClearValuesRequest;
import com.google.api.services.sheets.v4.model.BatchGetValuesResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.CellFormat;
import com.google.api.services.sheets.v4.model.Color;
import com.google.api.services.sheets.v4.model.DeleteSheetRequest;
import com.google.api.services.sheets.v4.model.GridRange;
import com.google.api.services.sheets.v4.model.RepeatCellRequest;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.TextFormat;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleSheetsHelper {

	private static final String APPLICATION_NAME = "StreamLineQA Automation";
	/**
	 * Relative to the process working directory; the token store keeps the authorized user's
	 * credential so later runs can skip the browser consent step.
	 */
	private static final String TOKENS_DIRECTORY = "../Credentials/google api tokens";
	private static final List<String> SCOPES = Arrays.asList( "https://www.googleapis.com/auth/spreadsheets", "https://www.googleapis.com/auth/drive" );
	/**
	 * Client secrets JSON, also resolved against the working directory; authorize fails with an
	 * IOException when it is absent.
	 */
	private static final String CREDENTIALS_PATH = "../Credentials/credentials.json";
	// When set, the clients talk to this root URL, such as the stand-in's, in place of Google's own addresses.
	private static final String ROOT_URL_PROPERTY = "google.rootUrl";

	/**
	 * Shared by all callers; set once through setLogger and read in the catch blocks of readCell
	 * and writeValuesSafely.
	 */
	private static Logger logger;

	public static void setLogger( Logger l ) {
		logger = l;
	}

	/**
	 * Builds a Drive client over a new trusted HTTP transport with the credential from authorize;
	 * a GeneralSecurityException from the transport is rethrown as KeyStoreException so it fits
	 * the declared throws list.
	 */
	private static Drive getDriveService() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		final NetHttpTransport HTTP_TRANSPORT;
		try {
			HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
		} catch ( GeneralSecurityException e ) {
			throw new KeyStoreException( e );
		}
		final JacksonFactory JSON_FACTORY = new JacksonFactory();

		Drive.Builder builder = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, authorize(JSON_FACTORY, HTTP_TRANSPORT))
				.setApplicationName(APPLICATION_NAME);
		if ( System.getProperty( ROOT_URL_PROPERTY ) != null ) builder.setRootUrl( System.getProperty( ROOT_URL_PROPERTY ) );
		return builder.build();
	}

	/**
	 * Same construction as getDriveService but for the Sheets client, including the same optional
	 * root URL override.
	 */
	private static Sheets getSheetsService() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		final NetHttpTransport HTTP_TRANSPORT;
		try {
			HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
		} catch ( GeneralSecurityException e ) {
			throw new KeyStoreException( e );
		}
		final JacksonFactory JSON_FACTORY = new JacksonFactory();

		Sheets.Builder builder = new Sheets.Builder(HTTP_TRANSPORT, JSON_FACTORY, authorize(JSON_FACTORY, HTTP_TRANSPORT))
				.setApplicationName(APPLICATION_NAME);
		if ( System.getProperty( ROOT_URL_PROPERTY ) != null ) builder.setRootUrl( System.getProperty( ROOT_URL_PROPERTY ) );
		return builder.build();
	}

	// Create an authorized Credential object.
	// @return An authorized Credential object.
	// @throws IOException If the credentials.json file cannot be found.
	private static Credential authorize(final JsonFactory JSON_FACTORY, final NetHttpTransport HTTP_TRANSPORT) throws IOException {

		// Client secrets are loaded from CREDENTIALS_PATH on each call.
		FileInputStream	in = new FileInputStream(new java.io.File(CREDENTIALS_PATH));
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));

		// Offline access asks for a refresh token, and the file data store persists it under
		// TOKENS_DIRECTORY so a stored credential can be reused and refreshed.
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
				.setDataStoreFactory(new FileDataStoreFactory(new java.io.File(TOKENS_DIRECTORY)))
				.setAccessType("offline")
				.build();

		// When no usable stored credential exists, the installed-app flow waits for the browser
		// redirect on local port 8888; the credential is stored and looked up under the key
		// "user".
		LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();
		return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
	}

	/**
	 * Returns the spreadsheet metadata, including its sheet list, properties and URL, which the
	 * other methods that take a Spreadsheet rely on.
	 */
	public static Spreadsheet getSpreadsheet( String spreadsheetId ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		return getSheetsService().spreadsheets().get( spreadsheetId ).execute();
	}

	/**
	 * Reads every page of results, following nextPageToken until there is none. Returns an empty
	 * list when the folder holds no spreadsheets.
	 */
	public static List<String> listSpreadsheetIds( String parentFolderId ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		List<String> result = new ArrayList<>();
		// The query matches only non-trashed Google spreadsheets whose parents include the given
		// folder, so subfolders are not searched.
		Drive.Files.List request = getDriveService().files().list()
				.setQ( String.format( "'%s' in parents and trashed = false and mimeType = 'application/vnd.google-apps.spreadsheet'", parentFolderId ) )
				.setSpaces( "drive" )
				.setFields( "nextPageToken, files(id, name, parents)" );

		do {
			FileList files = request.execute();
			List<com.google.api.services.drive.model.File> fileList = files.getFiles();
			if ( fileList != null ) for ( com.google.api.services.drive.model.File file : fileList ) {
				result.add( file.getId() );
			}
			// The last page carries no token, which sets the page token to null and ends the loop;
			// nextPageToken is only returned because it is named in the fields mask.
			request.setPageToken( files.getNextPageToken() );
		} while ( request.getPageToken() != null );

		return result;
	}

	/**
	 * Builds an A1 range such as "Data!A1:C3" and returns the raw rows; the Sheets API omits
	 * values for an empty range, so the result can be null.
	 */
	public static List<List<Object>> readRange( String spreadsheetId, String sheetName, String startCell, String endCell ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		String readRange;
		// With no end cell the range names a single cell, for example "Data!B2".
		if ( endCell == null || endCell.length() == 0 ) readRange = sheetName + "!" + startCell;
		else readRange = sheetName + "!" + startCell + ":" + endCell;

		ValueRange response = getSheetsService().spreadsheets().values()
				.get( spreadsheetId, readRange )
				.execute();

		return response.getValues();
	}

	/**
	 * Returns the text of one cell: an empty string when the API returns no rows or an empty first
	 * row, and null after logging when reading the value throws. Exceptions from readRange itself
	 * are not caught here and reach the caller.
	 */
	public static String readCell( Spreadsheet spreadsheet, String sheetName, String cellReference ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		List<List<Object>> values = readRange( spreadsheet.getSpreadsheetId(), sheetName, cellReference, null );
		try {
			if ( values == null || values.size() == 0 || values.get( 0 ) == null || values.get( 0 ).size() == 0 ) {
				return "";
			}
			else {
				return values.get( 0 ).get( 0 ).toString();
			}
		} catch ( Exception e ) {
			logger.error( "ERROR: Cell does not exist. File = " + spreadsheet.getProperties().getTitle() + " Sheet = " + sheetName + " Cell = " + cellReference );
		}
		return null;
	}

	/**
	 * Overwrites the block from startCell to endCell, for example "Data!A1:C3"; the range is built
	 * with a colon, so both cells are expected.
	 */
	public static void writeRange( Spreadsheet spreadsheet, List<List<Object>> values, String sheetName, String startCell, String endCell ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		String spreadsheetId = spreadsheet.getSpreadsheetId();
		String writeRange = sheetName + "!" + startCell + ":" + endCell;
		ValueRange body = new ValueRange().setValues( values );
		// USER_ENTERED makes the service parse each value as if typed into the UI, so numbers,
		// dates and formulas are interpreted instead of stored as plain text.
		getSheetsService().spreadsheets().values().update( spreadsheetId, writeRange, body ).setValueInputOption( "USER_ENTERED" ).execute();
	}

	/**
	 * Uploads output/output.xlsx into the given folder as a Google spreadsheet, then formats the
	 * header rows of known sheets in one batch update and prints the new spreadsheet's URL.
	 */
	public static void uploadAsSheet( String parentFolderId ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		System.out.println( ">>> Converting output excel file to google sheet..." );

		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		DateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
		Date date = new Date();
		fileMetadata.setParents( Collections.singletonList( parentFolderId ) );
		// The name carries the upload timestamp at second precision, so repeated uploads get
		// distinct names unless they fall in the same second.
		fileMetadata.setName( "output-" + dateFormat.format( date ) );
		// Setting the target type to a Google spreadsheet while the media is an xlsx file makes
		// Drive convert the workbook on upload.
		fileMetadata.setMimeType( "application/vnd.google-apps.spreadsheet" );
		java.io.File filePath = new java.io.File( "output/output.xlsx" );

		FileContent mediaContent = new FileContent( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", filePath );

		com.google.api.services.drive.model.File file = getDriveService().files().create( fileMetadata, mediaContent ).setFields( "id, parents" ).execute();
		// The converted spreadsheet is fetched so its sheets can be found; formatting requests
		// address sheets by numeric sheetId, not by title.
		Spreadsheet spreadsheet = getSheetsService().spreadsheets().get( file.getId() ).execute();

		// Maps each sheet title to its numeric id; titles are unique within a spreadsheet, so no
		// entry is overwritten.
		Map<String,Integer> sheetIdMap = new HashMap<>();
		for ( Sheet sheet : spreadsheet.getSheets() ) {
			sheetIdMap.put( sheet.getProperties().getTitle(), sheet.getProperties().getSheetId() );
		}

		List<Request> requests = new ArrayList<>();
		BatchUpdateSpreadsheetRequest body = new BatchUpdateSpreadsheetRequest();

		// Header styling for "Run Summaries": white centered text on a black background over row
		// index 0 and columns 0 to 8, as end indexes are exclusive. The fields mask limits the
		// write to these three format properties, leaving the rest of each cell's format
		// unchanged.
		requests.add( new Request().setRepeatCell( new RepeatCellRequest()
				.setCell( new CellData()
						.setUserEnteredFormat( new CellFormat()
								.setHorizontalAlignment( "CENTER" )
								.setTextFormat( new TextFormat()
										.setForegroundColor( new Color().setRed( 1f ).setGreen( 1f ).setBlue( 1f )
										)
								)
								.setBackgroundColor( new Color().setRed( 0f ).setGreen( 0f ).setBlue( 0f ) )
						)
				)
				.setRange( new GridRange().setSheetId( sheetIdMap.get( "Run Summaries" ) )
						.setStartRowIndex( 0 ).setEndRowIndex( 1 )
						.setStartColumnIndex( 0 ).setEndColumnIndex( 9 )
				)
				.setFields( "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)" )
				)
		);

		// Same header styling for "Error Report", covering columns 0 to 11; like the previous
		// request it is added whether or not the sheet exists.
		requests.add( new Request().setRepeatCell( new RepeatCellRequest()
				.setCell( new CellData()
						.setUserEnteredFormat( new CellFormat()
								.setHorizontalAlignment( "CENTER" )
								.setTextFormat( new TextFormat()
										.setForegroundColor( new Color().setRed( 1f ).setGreen( 1f ).setBlue( 1f )
										)
								)
								.setBackgroundColor( new Color().setRed( 0f ).setGreen( 0f ).setBlue( 0f ) )
						)
				)
				.setRange( new GridRange().setSheetId( sheetIdMap.get( "Error Report" ) )
						.setStartRowIndex( 0 ).setEndRowIndex( 1 )
						.setStartColumnIndex( 0 ).setEndColumnIndex( 12 )
				)
				.setFields( "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)" )
				)
		);

		// Added only when the sheet exists; sets black centered text across the header row and
		// leaves the background untouched because backgroundColor is not in the fields mask.
		if ( sheetIdMap.containsKey( "Granular Test Report" ) ) requests.add( new Request().setRepeatCell( new RepeatCellRequest()
				.setCell( new CellData()
						.setUserEnteredFormat( new CellFormat()
								.setHorizontalAlignment( "CENTER" )
								.setTextFormat( new TextFormat()
										.setForegroundColor( new Color().setRed( 0f ).setGreen( 0f ).setBlue( 0f )	)
								)
						)
				)
				.setRange( new GridRange().setSheetId( sheetIdMap.get( "Granular Test Report" ) )
						.setStartRowIndex( 0 ).setEndRowIndex( 1 )
						.setStartColumnIndex( 0 ).setEndColumnIndex( 18278 )
				)
				.setFields( "userEnteredFormat(textFormat,horizontalAlignment)" )
				)
		);

		// The "ADA" sheets get the white-on-black header style, each only when present; here
		// columns 0 to 3.
		if ( sheetIdMap.containsKey( "ADA Summary" ) ) requests.add( new Request().setRepeatCell( new RepeatCellRequest()
				.setCell( new CellData()
						.setUserEnteredFormat( new CellFormat()
								.setHorizontalAlignment( "CENTER" )
								.setTextFormat( new TextFormat()
										.setForegroundColor( new Color().setRed( 1f ).setGreen( 1f ).setBlue( 1f )
										)
								)
								.setBackgroundColor( new Color().setRed( 0f ).setGreen( 0f ).setBlue( 0f ) )
						)
				)
				.setRange( new GridRange().setSheetId( sheetIdMap.get( "ADA Summary" ) )
						.setStartRowIndex( 0 ).setEndRowIndex( 1 )
						.setStartColumnIndex( 0 ).setEndColumnIndex( 4 )
				)
				.setFields( "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)" )
				)
		);

		// Columns 0 to 4 of the first row.
		if ( sheetIdMap.containsKey( "ADA Errors" ) ) requests.add( new Request().setRepeatCell( new RepeatCellRequest()
				.setCell( new CellData()
						.setUserEnteredFormat( new CellFormat()
								.setHorizontalAlignment( "CENTER" )
								.setTextFormat( new TextFormat()
										.setForegroundColor( new Color().setRed( 1f ).setGreen( 1f ).setBlue( 1f )
										)
								)
								.setBackgroundColor( new Color().setRed( 0f ).setGreen( 0f ).setBlue( 0f ) )
						)
				)
				.setRange( new GridRange().setSheetId( sheetIdMap.get( "ADA Errors" ) )
						.setStartRowIndex( 0 ).setEndRowIndex( 1 )
						.setStartColumnIndex( 0 ).setEndColumnIndex( 5 )
				)
				.setFields( "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)" )
				)
		);

		// Columns 0 to 4 of the first row, same as "ADA Errors".
		if ( sheetIdMap.containsKey( "ADA Warnings" ) ) requests.add( new Request().setRepeatCell( new RepeatCellRequest()
				.setCell( new CellData()
						.setUserEnteredFormat( new CellFormat()
								.setHorizontalAlignment( "CENTER" )
								.setTextFormat( new TextFormat()
										.setForegroundColor( new Color().setRed( 1f ).setGreen( 1f ).setBlue( 1f )
										)
								)
								.setBackgroundColor( new Color().setRed( 0f ).setGreen( 0f ).setBlue( 0f ) )
						)
				)
				.setRange( new GridRange().setSheetId( sheetIdMap.get( "ADA Warnings" ) )
						.setStartRowIndex( 0 ).setEndRowIndex( 1 )
						.setStartColumnIndex( 0 ).setEndColumnIndex( 5 )
				)
				.setFields( "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)" )
				)
		);

		body.setRequests( requests );
		// All formatting requests go in one batch update call against the uploaded file.
		getSheetsService().spreadsheets().batchUpdate( file.getId(), body ).execute();

		System.out.println( ">>> " + spreadsheet.getSpreadsheetUrl() );
	}

	/**
	 * Clears only the cell values in one A1 range, such as "Data!A2:D"; batchClear leaves
	 * formatting in place.
	 */
	public static void clearRange( Spreadsheet spreadsheet, String range ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		String spreadsheetId = spreadsheet.getSpreadsheetId();
		List<String> ranges = new ArrayList<>();
		ranges.add( range );
		BatchClearValuesRequest body = new BatchClearValuesRequest();
		body.setRanges( ranges );
		getSheetsService().spreadsheets().values().batchClear( spreadsheetId, body ).execute();
	}

	/**
	 * Takes the sheet's numeric sheetId from its properties, not its position in the tab order.
	 */
	public static void deleteSheet( Spreadsheet spreadsheet, Integer SheetId ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		DeleteSheetRequest deleteSheetRequest = new DeleteSheetRequest().setSheetId( SheetId );
		BatchUpdateSpreadsheetRequest batchUpdateSpreadsheetRequest = new BatchUpdateSpreadsheetRequest().setRequests( Collections.singletonList( new Request().setDeleteSheet( deleteSheetRequest ) ) );
		getSheetsService().spreadsheets().batchUpdate( spreadsheet.getSpreadsheetId(), batchUpdateSpreadsheetRequest ).execute();
	}

	/**
	 * Adds an empty sheet with the given title at the service's default position.
	 */
	public static void addSheet( Spreadsheet spreadsheet, String sheetName ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		AddSheetRequest addSheetRequest = new AddSheetRequest().setProperties( new SheetProperties().setTitle( sheetName ) );
		BatchUpdateSpreadsheetRequest batchUpdateSpreadsheetRequest = new BatchUpdateSpreadsheetRequest().setRequests( Collections.singletonList( new Request().setAddSheet( addSheetRequest ) ) );
		getSheetsService().spreadsheets().batchUpdate( spreadsheet.getSpreadsheetId(), batchUpdateSpreadsheetRequest ).execute();
	}

	/**
	 * Replaces every sheet listed in the given Spreadsheet object with one new empty sheet named
	 * sheetName, in a single batch update.
	 */
	public static void recreateSheet( Spreadsheet spreadsheet, String sheetName ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		List<Request> requests = new ArrayList<>();
		// The add goes first so the spreadsheet still holds a sheet while the deletes run, since
		// the last remaining sheet cannot be deleted. If sheetName is already a title in the
		// spreadsheet, the add fails and the batch fails with it.
		requests.add( new Request().setAddSheet( new AddSheetRequest().setProperties( new SheetProperties().setTitle( sheetName ) ) ) );
		// Only sheets present in the passed-in Spreadsheet object are deleted; sheets added after
		// it was fetched remain.
		for ( Sheet sheet : spreadsheet.getSheets() ) {
			requests.add( new Request().setDeleteSheet( new DeleteSheetRequest().setSheetId( sheet.getProperties().getSheetId() ) ) );
		}

		BatchUpdateSpreadsheetRequest body = new BatchUpdateSpreadsheetRequest().setRequests( requests );
		getSheetsService().spreadsheets().batchUpdate( spreadsheet.getSpreadsheetId(), body ).execute();
	}

	public static List<ValueRange> getAllValues( Spreadsheet spreadsheet ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException { //get all values from workbook in one call
		List<String> rangesToGet = new ArrayList<>();
		String spreadsheetId = spreadsheet.getSpreadsheetId();
		// A bare sheet title as a range selects that sheet's whole used area, so the response
		// holds one ValueRange per sheet.
		for ( Sheet s : spreadsheet.getSheets() ) rangesToGet.add( s.getProperties().getTitle() );

		BatchGetValuesResponse response = getSheetsService().spreadsheets().values().batchGet( spreadsheetId ).setRanges( rangesToGet ).execute();
		List<ValueRange> result = response.getValueRanges();
		// An empty list stands in for a missing valueRanges field so callers can iterate without a
		// null check.
		if ( result == null ) return new ArrayList<>();
		else return result;
	}

	/**
	 * Sends every queued ValueRange in one values batchUpdate, parsed with USER_ENTERED like
	 * writeRange.
	 */
	public static void batchWriteValues( Spreadsheet spreadsheet, List<ValueRange> valueRanges ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		String spreadsheetId = spreadsheet.getSpreadsheetId();

		BatchUpdateValuesRequest body = new BatchUpdateValuesRequest()
				.setValueInputOption( "USER_ENTERED" )
				.setData( valueRanges );

		getSheetsService().spreadsheets().values().batchUpdate( spreadsheetId, body ).execute();
	}

	/**
	 * Returns at once on an empty list, making no service call; otherwise any exception from
	 * batchWriteValues is logged with the spreadsheet title and not rethrown, so the caller does
	 * not learn that the write failed.
	 */
	public static void writeValuesSafely( Spreadsheet spreadsheet, List<ValueRange> valueRanges ) {
		if ( valueRanges.isEmpty() ) return;
		try {
			batchWriteValues( spreadsheet, valueRanges );
		}
		catch (Exception e) {
			logger.error( "ERROR writing to google sheets for File = " + spreadsheet.getProperties().getTitle() );
		}
	}

	/**
	 * Appends one ValueRange to the caller's list for a later batch write. With both cell
	 * references present the range is "Data!A1:C3" for "Data", "A1" and "C3"; if either is null or
	 * empty it is just "Data", addressing the sheet from its top-left cell.
	 */
	public static void addValueRange( List<ValueRange> valueRanges, String sheetName, String startCellRef, String endCellRef, List<List<Object>> values ) {
		String range;
		if ( startCellRef != null && endCellRef != null && !startCellRef.isEmpty() && !endCellRef.isEmpty() ) range = sheetName + "!" + startCellRef + ":" + endCellRef;
		else range = sheetName;

		ValueRange valueRange = new ValueRange();
		valueRange.setRange( range );
		valueRange.setValues( values );

		valueRanges.add( valueRange );
	}

}
