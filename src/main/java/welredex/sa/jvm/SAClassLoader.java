package welredex.sa.jvm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a class from the JVM's own classes first, then from the Java classes installed in the
 * database (dbo.sajvm_JavaClass), defining each class once.
 */
public class SAClassLoader extends ClassLoader {
	private Connection con = null;

	public SAClassLoader( Connection con ) {
	    super( SAClassLoader.class.getClassLoader() );
	    this.con = con;
	}

	/**
	 * Gives null, not a ClassNotFoundException, for a class found nowhere.
	 */
	public Class loadClass( String name ) {
	    try {
		return super.loadClass( name );
	    } catch( ClassNotFoundException e ) {
		return null;
	    }
	}

	// Reads the class file of name from the database
	protected Class findClass( String name ) throws ClassNotFoundException {
	    try {
		PreparedStatement pstmt = con.prepareStatement(
			"SELECT contents FROM dbo.sajvm_JavaClass WHERE class_name = ?" );
		pstmt.setString( 1 , name );
		ResultSet rset = pstmt.executeQuery();
		byte[] contents = null;
		if( rset.next() ) contents = rset.getBytes( 1 );
		pstmt.close();
		if( contents == null ) throw new ClassNotFoundException( name );
		return defineClass( name , contents , 0 , contents.length );
	    } catch( SQLException e ) {
		throw new ClassNotFoundException( name , e );
	    }
	}
}
