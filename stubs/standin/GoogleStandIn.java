// A stand-in for Google's Sheets v4 and Drive v3 services and for Google sign-in, for the tests and the
// README's example: no machine here reaches Google. It serves on localhost the REST calls that
// GoogleSheetsHelper makes through Google's client packages, keeps spreadsheets in memory, and answers
// 401 to a request without the access token that its start stores as the sign-in of the user "user".
// USER_ENTERED text is kept as typed: formulas are not computed.
package standin;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.model.AddSheetResponse;
import com.google.api.services.sheets.v4.model.BatchClearValuesRequest;
import com.google.api.services.sheets.v4.model.BatchClearValuesResponse;
import com.google.api.services.sheets.v4.model.BatchGetValuesResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.CellFormat;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.GridRange;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleStandIn implements HttpHandler {

	private static final JacksonFactory JSON = new JacksonFactory();
	private static final Pattern CELL = Pattern.compile( "([A-Z]*)([0-9]*)" );
	private static final Pattern PARENT = Pattern.compile( "'([^']*)' in parents" );
	private static final Pattern FORMAT_FIELDS = Pattern.compile( "userEnteredFormat(?:\\(([^)]*)\\))?" );

	private final String token = UUID.randomUUID().toString();
	private final Map<String, File> files = new LinkedHashMap<>();
	private final Map<String, Spreadsheet> spreadsheets = new HashMap<>();
	private final Map<String, File> uploads = new HashMap<>();
	private int nextSheetId = 0;

	static class Failure extends RuntimeException {
		final int status;

		Failure( int status, String message ) {
			super( message );
			this.status = status;
		}
	}

	/** Starts on port 8089, or the port given, with the Credentials folder that GoogleSheetsHelper reads. */
	public static void main( String[] args ) throws IOException {
		String rootUrl = start( args.length > 0 ? Integer.parseInt( args[0] ) : 8089, new java.io.File( "../Credentials" ) );
		System.out.println( "Stand-in for Google's services; run the helpers with -Dgoogle.rootUrl=" + rootUrl );
	}

	/**
	 * Serves on localhost at port (0 takes a free one) and writes the client secrets and the stored
	 * sign-in of "user" into credentialsFolder. Returns the root URL to give google.rootUrl.
	 */
	public static String start( int port, java.io.File credentialsFolder ) throws IOException {
		GoogleStandIn standIn = new GoogleStandIn();
		credentialsFolder.mkdirs();
		GoogleClientSecrets secrets = new GoogleClientSecrets().setInstalled( new GoogleClientSecrets.Details().setClientId( "stand-in" ).setClientSecret( "stand-in" ) );
		Files.write( new java.io.File( credentialsFolder, "credentials.json" ).toPath(), JSON.toByteArray( secrets ) );
		StoredCredential.getDefaultDataStore( new FileDataStoreFactory( new java.io.File( credentialsFolder, "google api tokens" ) ) )
				.set( "user", new StoredCredential().setAccessToken( standIn.token ) );

		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", standIn );
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void handle( HttpExchange exchange ) throws IOException {
		int status = 200;
		Object answer;
		try {
			if ( !( "Bearer " + token ).equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) ) throw new Failure( 401, "Request had invalid authentication credentials." );
			answer = answer( exchange );
		} catch ( Failure f ) {
			GoogleJsonError error = new GoogleJsonError();
			error.setCode( status = f.status );
			error.setMessage( f.getMessage() );
			answer = new GenericJson().set( "error", error );
		}
		byte[] bytes = JSON.toByteArray( answer );
		exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		exchange.sendResponseHeaders( status, bytes.length );
		exchange.getResponseBody().write( bytes );
		exchange.close();
	}

	private Object answer( HttpExchange exchange ) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().substring( 1 ).split( "/" );
		for ( int i = 0; i < path.length; i++ ) path[i] = URLDecoder.decode( path[i], StandardCharsets.UTF_8 );
		Map<String, List<String>> query = new HashMap<>();
		if ( exchange.getRequestURI().getRawQuery() != null ) for ( String pair : exchange.getRequestURI().getRawQuery().split( "&" ) ) {
			String[] parts = pair.split( "=", 2 );
			query.computeIfAbsent( URLDecoder.decode( parts[0], StandardCharsets.UTF_8 ), k -> new ArrayList<>() ).add( parts.length > 1 ? URLDecoder.decode( parts[1], StandardCharsets.UTF_8 ) : "" );
		}
		InputStream body = exchange.getRequestBody();
		if ( "gzip".equals( exchange.getRequestHeaders().getFirst( "Content-Encoding" ) ) ) body = new GZIPInputStream( body );
		String host = "http://" + exchange.getRequestHeaders().getFirst( "Host" ) + "/";
		String method = exchange.getRequestMethod();

		if ( path[0].equals( "drive" ) && method.equals( "GET" ) ) return listFiles( query );
		if ( path[0].equals( "upload" ) && method.equals( "POST" ) ) {
			String uploadId = UUID.randomUUID().toString();
			uploads.put( uploadId, JSON.fromInputStream( body, File.class ) );
			exchange.getResponseHeaders().set( "Location", host + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId );
			return new GenericJson();
		}
		// Any uploaded .xlsx is converted to a spreadsheet, whatever mimeType the metadata asks
		// for. Drive converts only when the metadata requests the Google Sheets type.
		if ( path[0].equals( "upload" ) && method.equals( "PUT" ) ) {
			File file = uploads.remove( first( query, "upload_id" ) );
			if ( file == null ) throw new Failure( 404, "No upload with that id." );
			return convert( file, body.readAllBytes(), host );
		}
		if ( !path[0].equals( "v4" ) || path.length < 3 ) throw new Failure( 404, "Not found." );

		// v4/spreadsheets/{id}, {id}:batchUpdate, {id}/values/{range} and {id}/values:{method}
		String id = path[2].split( ":" )[0];
		Spreadsheet spreadsheet = spreadsheets.get( id );
		if ( spreadsheet == null ) throw new Failure( 404, "Requested entity was not found." );
		// Changes are made on a copy that is kept only when the whole request succeeds.
		Spreadsheet work = spreadsheet.clone();
		// Query parameters other than includeGridData and ranges are not read. That includes
		// fields, majorDimension, valueRenderOption and valueInputOption, so a missing
		// valueInputOption is not refused here, as the Sheets API refuses it.
		String call = method + " " + ( path.length > 3 ? path[3] : path[2].substring( id.length() ) );
		Object answer = switch ( call ) {
			case "GET " -> {
				Spreadsheet copy = work.clone();
				// The ranges parameter is ignored, so every tab comes back, while the Sheets API
				// limits the answer to the requested ranges.
				if ( !"true".equals( first( query, "includeGridData" ) ) ) for ( Sheet sheet : copy.getSheets() ) sheet.setData( null );
				yield copy;
			}
			case "POST :batchUpdate" -> batchUpdate( work, JSON.fromInputStream( body, BatchUpdateSpreadsheetRequest.class ) );
			case "GET values" -> read( work, path[4] );
			case "PUT values" -> {
				write( work, JSON.fromInputStream( body, ValueRange.class ).setRange( path[4] ) );
				yield new UpdateValuesResponse().setSpreadsheetId( id ).setUpdatedRange( path[4] );
			}
			case "GET values:batchGet" -> {
				List<ValueRange> valueRanges = new ArrayList<>();
				for ( String range : query.getOrDefault( "ranges", new ArrayList<>() ) ) valueRanges.add( read( work, range ) );
				yield new BatchGetValuesResponse().setSpreadsheetId( id ).setValueRanges( valueRanges );
			}
			case "POST values:batchUpdate" -> {
				for ( ValueRange valueRange : JSON.fromInputStream( body, BatchUpdateValuesRequest.class ).getData() ) write( work, valueRange );
				yield new BatchUpdateValuesResponse().setSpreadsheetId( id );
			}
			case "POST values:batchClear" -> {
				List<String> ranges = JSON.fromInputStream( body, BatchClearValuesRequest.class ).getRanges();
				for ( String range : ranges ) {
					int[] box = box( range );
					List<RowData> rows = sheet( work, range ).getData().get( 0 ).getRowData();
					for ( int r = box[0]; r < Math.min( box[2], rows.size() ); r++ ) {
						List<CellData> cells = rows.get( r ).getValues();
						for ( int c = box[1]; c < Math.min( box[3], cells.size() ); c++ ) cells.get( c ).setUserEnteredValue( null );
					}
				}
				yield new BatchClearValuesResponse().setSpreadsheetId( id ).setClearedRanges( ranges );
			}
			default -> throw new Failure( 404, "Method not found: " + call );
		};
		spreadsheets.put( id, work );
		return answer;
	}

	// Drive's files.list: the files whose parents hold the folder named by q's "'ID' in parents", 100 a page.
	private FileList listFiles( Map<String, List<String>> query ) {
		Matcher parent = PARENT.matcher( Objects.toString( first( query, "q" ), "" ) );
		// Only the "in parents" clause of q is applied. Other terms, such as mimeType or trashed
		// conditions, are ignored here, unlike in Drive.
		String folderId = parent.find() ? parent.group( 1 ) : null;
		List<File> found = new ArrayList<>();
		for ( File file : files.values() ) if ( folderId == null || file.getParents().contains( folderId ) ) found.add( file );

		// pageSize is not read, so a page is always 100 files, while Drive honours a requested
		// pageSize.
		int from = first( query, "pageToken" ) == null ? 0 : Integer.parseInt( first( query, "pageToken" ) );
		int to = Math.min( from + 100, found.size() );
		return new FileList().setFiles( new ArrayList<>( found.subList( from, to ) ) ).setNextPageToken( to < found.size() ? String.valueOf( to ) : null );
	}

	// An uploaded .xlsx becomes a spreadsheet with a tab for each of the workbook's sheets and their values.
	private File convert( File file, byte[] content, String host ) throws IOException {
		String id = UUID.randomUUID().toString();
		Spreadsheet spreadsheet = new Spreadsheet().setSpreadsheetId( id ).setSpreadsheetUrl( host + "spreadsheets/d/" + id + "/edit" )
				.setProperties( new SpreadsheetProperties().setTitle( file.getName() ) ).setSheets( new ArrayList<>() );
		DataFormatter formatter = new DataFormatter();
		try ( XSSFWorkbook workbook = new XSSFWorkbook( new java.io.ByteArrayInputStream( content ) ) ) {
			for ( org.apache.poi.ss.usermodel.Sheet tab : workbook ) {
				Sheet sheet = newSheet( tab.getSheetName() );
				for ( Row row : tab ) for ( Cell cell : row ) setValue( sheet, row.getRowNum(), cell.getColumnIndex(), formatter.formatCellValue( cell ) );
				spreadsheet.getSheets().add( sheet );
			}
		} catch ( RuntimeException e ) {
			throw new Failure( 400, "The upload is not an .xlsx workbook: " + e.getMessage() );
		}
		file.setId( id );
		files.put( id, file );
		spreadsheets.put( id, spreadsheet );
		return file;
	}

	private BatchUpdateSpreadsheetResponse batchUpdate( Spreadsheet work, BatchUpdateSpreadsheetRequest body ) {
		List<Response> replies = new ArrayList<>();
		// Only addSheet, deleteSheet and repeatCell are handled. Any other request kind fails the
		// whole batch with 400, while the Sheets API accepts many more.
		for ( Request request : body.getRequests() ) {
			Response reply = new Response();
			if ( request.getAddSheet() != null ) {
				String title = request.getAddSheet().getProperties().getTitle();
				for ( Sheet sheet : work.getSheets() ) if ( sheet.getProperties().getTitle().equals( title ) ) throw new Failure( 400, "A sheet with the name \"" + title + "\" already exists." );
				// Any sheetId or index given in the AddSheet properties is ignored. The id comes
				// from one counter shared by all spreadsheets, and the new tab always goes last,
				// whereas the Sheets API honours both.
				Sheet added = newSheet( title );
				work.getSheets().add( added );
				reply.setAddSheet( new AddSheetResponse().setProperties( added.getProperties() ) );
			}
			else if ( request.getDeleteSheet() != null ) {
				Sheet sheet = sheet( work, request.getDeleteSheet().getSheetId() );
				if ( work.getSheets().size() == 1 ) throw new Failure( 400, "You can't remove all the sheets in a document." );
				work.getSheets().remove( sheet );
			}
			else if ( request.getRepeatCell() != null ) {
				GridRange range = request.getRepeatCell().getRange();
				Matcher fields = FORMAT_FIELDS.matcher( Objects.toString( request.getRepeatCell().getFields(), "" ) );
				if ( !fields.matches() ) throw new Failure( 400, "Unsupported fields: " + request.getRepeatCell().getFields() );
				CellFormat source = Objects.requireNonNullElse( request.getRepeatCell().getCell().getUserEnteredFormat(), new CellFormat() );
				Sheet sheet = sheet( work, range.getSheetId() );
				for ( int r = Objects.requireNonNullElse( range.getStartRowIndex(), 0 ); r < range.getEndRowIndex(); r++ ) {
					for ( int c = Objects.requireNonNullElse( range.getStartColumnIndex(), 0 ); c < range.getEndColumnIndex(); c++ ) {
						CellData cell = cell( sheet, r, c );
						if ( fields.group( 1 ) == null || cell.getUserEnteredFormat() == null ) cell.setUserEnteredFormat( fields.group( 1 ) == null ? source.clone() : new CellFormat() );
						// Fields are copied only as top-level keys of userEnteredFormat. A nested
						// path such as textFormat.bold is not resolved, as a Sheets field mask
						// would be.
						if ( fields.group( 1 ) != null ) for ( String field : fields.group( 1 ).split( "," ) ) cell.getUserEnteredFormat().set( field.trim(), source.get( field.trim() ) );
					}
				}
			}
			else throw new Failure( 400, "Unsupported request: " + request.keySet() );
			replies.add( reply );
		}
		return new BatchUpdateSpreadsheetResponse().setSpreadsheetId( work.getSpreadsheetId() ).setReplies( replies );
	}

	// The values in range, trailing empty rows and cells left out; null values when there are none.
	private static ValueRange read( Spreadsheet spreadsheet, String range ) {
		int[] box = box( range );
		List<RowData> rows = sheet( spreadsheet, range ).getData().get( 0 ).getRowData();
		List<List<Object>> values = new ArrayList<>();
		for ( int r = box[0]; r < Math.min( box[2], rows.size() ); r++ ) {
			List<Object> row = new ArrayList<>();
			List<CellData> cells = rows.get( r ).getValues();
			for ( int c = box[1]; c < Math.min( box[3], cells.size() ); c++ ) {
				ExtendedValue value = cells.get( c ).getUserEnteredValue();
				row.add( value == null ? "" : value.getStringValue() );
			}
			while ( !row.isEmpty() && row.get( row.size() - 1 ).equals( "" ) ) row.remove( row.size() - 1 );
			values.add( row );
		}
		while ( !values.isEmpty() && values.get( values.size() - 1 ).isEmpty() ) values.remove( values.size() - 1 );
		return new ValueRange().setRange( range ).setMajorDimension( "ROWS" ).setValues( values.isEmpty() ? null : values );
	}

	// Writes the values from the range's top left cell, as typed; they may not reach past the range.
	private static void write( Spreadsheet spreadsheet, ValueRange valueRange ) {
		int[] box = box( valueRange.getRange() );
		Sheet sheet = sheet( spreadsheet, valueRange.getRange() );
		if ( valueRange.getValues() == null ) return;
		for ( int r = 0; r < valueRange.getValues().size(); r++ ) {
			List<Object> row = valueRange.getValues().get( r );
			for ( int c = 0; c < row.size(); c++ ) {
				if ( box[0] + r >= box[2] || box[1] + c >= box[3] ) throw new Failure( 400, "Requested writing within range " + valueRange.getRange() + ", but tried writing past it." );
				setValue( sheet, box[0] + r, box[1] + c, Objects.toString( row.get( c ), "" ) );
			}
		}
	}

	private static void setValue( Sheet sheet, int row, int column, String text ) {
		if ( !text.isEmpty() || row < sheet.getData().get( 0 ).getRowData().size() ) cell( sheet, row, column ).setUserEnteredValue( text.isEmpty() ? null : new ExtendedValue().setStringValue( text ) );
	}

	// The cell at row and column, the grid grown to hold it.
	private static CellData cell( Sheet sheet, int row, int column ) {
		List<RowData> rows = sheet.getData().get( 0 ).getRowData();
		while ( rows.size() <= row ) rows.add( new RowData().setValues( new ArrayList<>() ) );
		List<CellData> cells = rows.get( row ).getValues();
		while ( cells.size() <= column ) cells.add( new CellData() );
		return cells.get( column );
	}

	private Sheet newSheet( String title ) {
		List<GridData> data = new ArrayList<>();
		data.add( new GridData().setStartRow( 0 ).setStartColumn( 0 ).setRowData( new ArrayList<>() ) );
		return new Sheet().setProperties( new SheetProperties().setSheetId( nextSheetId++ ).setTitle( title ).setSheetType( "GRID" ) ).setData( data );
	}

	// A missing sheet id means 0, as in the service's requests.
	private static Sheet sheet( Spreadsheet spreadsheet, Integer sheetId ) {
		for ( Sheet sheet : spreadsheet.getSheets() ) if ( sheet.getProperties().getSheetId().equals( Objects.requireNonNullElse( sheetId, 0 ) ) ) return sheet;
		throw new Failure( 400, "No grid with id: " + sheetId );
	}

	// The tab that an A1 range names: "Title", "Title!B2" or "Title!A1:C3", the title maybe in single quotes.
	private static Sheet sheet( Spreadsheet spreadsheet, String range ) {
		String title = range.contains( "!" ) ? range.substring( 0, range.lastIndexOf( '!' ) ) : range;
		if ( title.length() > 1 && title.startsWith( "'" ) && title.endsWith( "'" ) ) title = title.substring( 1, title.length() - 1 );
		for ( Sheet sheet : spreadsheet.getSheets() ) if ( sheet.getProperties().getTitle().equals( title ) ) return sheet;
		throw new Failure( 400, "Unable to parse range: " + range );
	}

	// The rows and columns that an A1 range covers: { top, left, bottom, right }, bottom and right excluded.
	private static int[] box( String range ) {
		if ( !range.contains( "!" ) ) return new int[] { 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE };
		String[] ends = range.substring( range.lastIndexOf( '!' ) + 1 ).split( ":" );
		int[] start = cellIndex( ends[0], range, 0 );
		int[] end = cellIndex( ends[ends.length - 1], range, Integer.MAX_VALUE - 1 );
		return new int[] { start[0], start[1], end[0] + 1, end[1] + 1 };
	}

	// { row, column } from "B2", counted from 0; an omitted row or column gives open.
	private static int[] cellIndex( String reference, String range, int open ) {
		Matcher matcher = CELL.matcher( reference.toUpperCase() );
		if ( reference.isEmpty() || !matcher.matches() || matcher.group( 1 ).length() > 3 || matcher.group( 2 ).startsWith( "0" ) ) throw new Failure( 400, "Unable to parse range: " + range );
		int column = 0;
		for ( char letter : matcher.group( 1 ).toCharArray() ) column = column * 26 + letter - 'A' + 1;
		return new int[] { matcher.group( 2 ).isEmpty() ? open : Integer.parseInt( matcher.group( 2 ) ) - 1, column == 0 ? open : column - 1 };
	}

	private static String first( Map<String, List<String>> query, String name ) {
		return query.containsKey( name ) ? query.get( name ).get( 0 ) : null;
	}

}
