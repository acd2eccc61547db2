package welredex.sa.jvm;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sends what the worker and the invoked Java code print to the server, one
 * dbo.sajvm_JavaWorker_Output call for each write, over the worker's own connection.
 */
public class SAOutputStream extends OutputStream {
	private Connection con = null;

	public SAOutputStream( Connection con ) {
	    this.con = con;
	}

	public void write( int b ) throws IOException {
	    byte[] bytes = new byte[1];
	    bytes[0] = (byte) b;
	    write( bytes , 0 , 1 );
	}

	public void write( byte[] b , int off , int len ) throws IOException {
	    try {
		PreparedStatement pstmt = con.prepareStatement( "dbo.sajvm_JavaWorker_Output ?" );
		pstmt.setString( 1 , new String( b , off , len ) );
		pstmt.execute();
		pstmt.close();
	    } catch( SQLException e ) {
		throw new IOException( e );
	    }
	}
}
