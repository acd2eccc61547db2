/*
 * Stand-in for the database server that starts and drives the worker, which can't be had here.
 * It serves an HSQLDB database on a free loopback port, installs the .class files of a folder as
 * the server's Java classes, declares the procedures that the worker calls as HSQLDB Java
 * procedures, starts the worker as a child process and sends it the requests typed on its own
 * standard input, one a line: CODE [TEXT [VALUE ...]].
 *
 *   java -cp <class path> server.DatabaseServer [folder of .class files]
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;
import org.hsqldb.server.Server;

public class DatabaseServer {
	// The pending request and what came back for it. The procedures run in HSQLDB's threads.
	private static final Object lock = new Object();
	private static int request_code = 0;
	private static String request_text = null;
	private static String[] request_values = null;
	private static int rset_id = 0;
	private static StringBuilder output = null;
	private static String values = null;
	private static String rows = null;
	private static String exception = null;
	private static boolean complete = false;

	// The procedures that the worker calls, each run by the method of its own name
	private static final String[] PROCEDURES = {
	    "sajvm_JavaWorker( IN cookie VARCHAR(1000) , OUT code INT , OUT text LONGVARCHAR )" ,
	    "sajvm_JavaWorker_FillArgs( IN n INT )" ,
	    "sajvm_JavaWorker_SetOutputAndReturn( IN n INT )" ,
	    "sajvm_JavaWorker_SetException( IN text LONGVARCHAR )" ,
	    "sajvm_JavaWorker_SwapStreams()" ,
	    "sajvm_JavaWorker_Output( IN text LONGVARCHAR )" ,
	    "sajvm_JavaWorker_Complete()" };

	private Server hsql = null;
	private Process worker = null;
	private Writer worker_input = null;

	/**
	 * Starts HSQLDB, installs the classes under class_folder (x/C.class as x.C; none when it is
	 * null) and starts the worker.
	 */
	public DatabaseServer( File class_folder ) throws Exception {
	    System.setProperty( "hsqldb.method_class_names" , "server.DatabaseServer.*" );
	    InetAddress loopback = InetAddress.getLoopbackAddress();
	    ServerSocket socket = new ServerSocket( 0 , 1 , loopback );
	    int port = socket.getLocalPort();
	    socket.close();
	    hsql = new Server();
	    hsql.setLogWriter( null );
	    hsql.setAddress( loopback.getHostAddress() );
	    hsql.setPort( port );
	    hsql.setDatabaseName( 0 , "" );
	    hsql.setDatabasePath( 0 , "mem:sajvm" + port );
	    hsql.setSilent( true );
	    hsql.start();

	    Connection con = DriverManager.getConnection( "jdbc:hsqldb:mem:sajvm" + port , "SA" , "" );
	    Statement stmt = con.createStatement();
	    stmt.execute( "CREATE SCHEMA dbo" );
	    stmt.execute( "CREATE TABLE dbo.sajvm_JavaClass( class_name VARCHAR(1000) PRIMARY KEY , " +
			  "contents LONGVARBINARY )" );
	    for( String procedure : PROCEDURES ) {
		stmt.execute( "CREATE PROCEDURE dbo." + procedure + " LANGUAGE JAVA MODIFIES SQL DATA " +
			      "EXTERNAL NAME 'CLASSPATH:server.DatabaseServer." +
			      procedure.substring( 0 , procedure.indexOf( '(' ) ) + "'" );
	    }
	    if( class_folder != null ) {
		Path root = class_folder.toPath();
		PreparedStatement install = con.prepareStatement( "INSERT INTO dbo.sajvm_JavaClass VALUES( ? , ? )" );
		try( Stream<Path> files = Files.walk( root ) ) {
		    for( Path file : (Iterable<Path>) files::iterator ) {
			String name = root.relativize( file ).toString();
			if( !name.endsWith( ".class" ) ) continue;
			name = name.substring( 0 , name.length() - 6 ).replace( File.separatorChar , '.' );
			install.setString( 1 , name );
			install.setBytes( 2 , Files.readAllBytes( file ) );
			install.executeUpdate();
		    }
		}
	    }
	    con.close();

	    String cookie = Long.toHexString( new Random().nextLong() & Long.MAX_VALUE );
	    worker = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java" , "-cp" ,
		System.getProperty( "java.class.path" ) , "welredex.sa.jvm.SAJvm" ,
		"HOST=localhost:" + port + ";" , "dba:" + cookie )
		.redirectOutput( ProcessBuilder.Redirect.INHERIT )
		.redirectError( ProcessBuilder.Redirect.INHERIT ).start();
	    worker_input = new OutputStreamWriter( worker.getOutputStream() );
	}

	/**
	 * Makes "CODE [TEXT [VALUE ...]]" the pending request and tells the worker. For 2002 to 2005
	 * it waits for the request to complete and gives what came back, ending with "done"; any
	 * other code ends the worker, and it gives null.
	 */
	public String request( String line ) throws IOException , InterruptedException {
	    String[] parts = line.trim().split( " +" );
	    int code = Integer.parseInt( parts[0] );
	    synchronized( lock ) {
		request_code = code;
		request_text = parts.length > 1 ? parts[1] : "";
		if( code >= 2002 && code <= 2004 ) {
		    rset_id++;
		    request_text = String.format( "%08X" , rset_id ) + request_text;
		}
		request_values = Arrays.copyOfRange( parts , Math.min( 2 , parts.length ) , parts.length );
		output = new StringBuilder();
		values = null;
		rows = "";
		exception = null;
		complete = false;
	    }
	    worker_input.write( line + "\n" );
	    worker_input.flush();
	    if( code < 2002 || code > 2005 ) return null;

	    synchronized( lock ) {
		while( !complete && worker.isAlive() ) lock.wait( 1000 );
		String reply = output.toString();
		if( reply.length() > 0 && !reply.endsWith( "\n" ) ) reply += "\n";
		if( values != null ) reply += "values: " + values + "\n";
		reply += rows;
		if( exception != null ) reply += "exception: " + exception + "\n";
		return reply + "done";
	    }
	}

	/**
	 * Closes the worker's input, waits for it to exit, stops HSQLDB and gives the worker's exit
	 * code.
	 */
	public int stop() throws IOException , InterruptedException {
	    worker_input.close();
	    int exit_code = worker.waitFor();
	    hsql.stop();
	    return exit_code;
	}

	public static void main( String[] args ) throws Exception {
	    DatabaseServer server = new DatabaseServer( args.length > 0 ? new File( args[0] ) : null );
	    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
	    String line = null;
	    while( ( line = in.readLine() ) != null ) {
		String reply = server.request( line );
		if( reply == null ) break;
		System.out.println( reply );
	    }
	    server.stop();
	}

	// Gives the pending request
	public static void sajvm_JavaWorker( String cookie , Integer[] code , String[] text ) {
	    synchronized( lock ) {
		code[0] = request_code;
		text[0] = request_text;
	    }
	}

	// Inserts the pending request's values, as text, into SAJvmMethodArgs from arg1 on
	public static void sajvm_JavaWorker_FillArgs( Connection con , int n ) throws SQLException {
	    int count = Math.min( n , request_values.length );
	    if( count == 0 ) return;
	    String columns = "arg1";
	    String params = "?";
	    for( int arg_num = 2 ; arg_num <= count ; arg_num++ ) {
		columns += ", arg" + arg_num;
		params += ", ?";
	    }
	    // closed also on failure, so that HSQLDB compiles it again for the next table
	    try( PreparedStatement pstmt = con.prepareStatement(
		"INSERT INTO SESSION.SAJvmMethodArgs( " + columns + " ) VALUES( " + params + " )" ) ) {
		for( int arg_num = 0 ; arg_num < count ; arg_num++ ) {
		    pstmt.setString( arg_num + 1 , request_values[arg_num] );
		}
		pstmt.executeUpdate();
	    }
	}

	// Reads the row of SAJvmMethodArgs back as the request's values
	public static void sajvm_JavaWorker_SetOutputAndReturn( Connection con , int n ) throws SQLException {
	    String row = null;
	    try( Statement stmt = con.createStatement() ) {
		ResultSet rset = stmt.executeQuery( "SELECT * FROM SESSION.SAJvmMethodArgs" );
		if( rset.next() ) row = readRow( rset );
	    }
	    synchronized( lock ) {
		values = row;
	    }
	}

	public static void sajvm_JavaWorker_SetException( String text ) {
	    synchronized( lock ) {
		exception = text;
	    }
	}

	public static void sajvm_JavaWorker_SwapStreams() {
	}

	public static void sajvm_JavaWorker_Output( String text ) {
	    synchronized( lock ) {
		output.append( text );
	    }
	}

	// Reads and drops the request's result set table, where the worker declared it, and wakes
	// the waiting request
	public static void sajvm_JavaWorker_Complete( Connection con ) {
	    String table = null;
	    synchronized( lock ) {
		table = "SESSION.SAJvmResultSet" + rset_id;
	    }
	    String found = "";
	    // closed also when there is no table, as happens for most requests
	    try( Statement stmt = con.createStatement() ) {
		ResultSet rset = stmt.executeQuery( "SELECT * FROM " + table );
		while( rset.next() ) found += "row: " + readRow( rset ) + "\n";
		stmt.execute( "DROP TABLE " + table );
	    } catch( SQLException e ) {
		// no result set table for this request
	    }
	    synchronized( lock ) {
		rows = found;
		complete = true;
		lock.notifyAll();
	    }
	}

	// One row, its columns comma separated
	private static String readRow( ResultSet rset ) throws SQLException {
	    String row = "";
	    for( int col_num = 1 ; col_num <= rset.getMetaData().getColumnCount() ; col_num++ ) {
		if( col_num > 1 ) row += ",";
		row += rset.getString( col_num );
	    }
	    return row;
	}
}
