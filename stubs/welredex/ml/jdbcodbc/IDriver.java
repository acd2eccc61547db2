/*
 * Stand-in for the database server's JDBC driver, which can't be had here. It accepts the
 * worker's "jdbc:odbc:" URL, connects to the HSQLDB of the stand-in server (server.DatabaseServer)
 * at the URL's HOST=host:port; and puts the SQL that the worker sends into HSQLDB's form.
 * UID, PWD and CON are accepted and not checked.
 */
package welredex.ml.jdbcodbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDriver implements Driver {
	static {
	    try {
		DriverManager.registerDriver( new IDriver() );
	    } catch( SQLException e ) {
		throw new ExceptionInInitializerError( e );
	    }
	}

	public Connection connect( String url , Properties info ) throws SQLException {
	    if( !acceptsURL( url ) ) return null;
	    Matcher host = Pattern.compile( "HOST=([^;]*);" ).matcher( url );
	    if( !host.find() ) throw new SQLException( "No HOST=host:port; in " + url );
	    Connection con = DriverManager.getConnection( "jdbc:hsqldb:hsql://" + host.group( 1 ) , "SA" , "" );
	    return (Connection) wrap( con , Connection.class , null );
	}

	public boolean acceptsURL( String url ) {
	    return url.startsWith( "jdbc:odbc:" );
	}

	public DriverPropertyInfo[] getPropertyInfo( String url , Properties info ) {
	    return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
	    return 1;
	}

	public int getMinorVersion() {
	    return 0;
	}

	public boolean jdbcCompliant() {
	    return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	    throw new SQLFeatureNotSupportedException();
	}

	// Puts one statement of the worker's into HSQLDB's form
	static String translate( String sql ) {
	    sql = sql.trim().replaceAll( "(?i)long varchar" , "LONGVARCHAR" );
	    sql = sql.replaceAll( "(?i)long binary" , "LONGVARBINARY" );
	    sql = sql.replaceAll( "(?i)binary\\(1\\)" , "TINYINT" );
	    sql = sql.replaceFirst( "(?i)^CREATE VARIABLE (.*)$" , "DECLARE $1;" );
	    sql = sql.replaceFirst( "^dbo\\.(\\w+)\\s*(.*)$" , "CALL dbo.$1($2)" );
	    sql = sql.replaceFirst( "(?i)^select (.*) from dummy$" , "VALUES($1)" );
	    return sql.replaceFirst( "(?i)^DROP TABLE (\\w+)$" , "DROP TABLE SESSION.$1" );
	}

	/**
	 * Wraps a connection or a statement so that the SQL given to it is translated. For a prepared
	 * text holding ';', each part but the last runs before every executeQuery, which gives the
	 * last one's result set.
	 */
	private static Object wrap( Object target , Class type , String[] before ) {
	    return Proxy.newProxyInstance( IDriver.class.getClassLoader() , new Class[] { type } ,
		( proxy , method , args ) -> {
		String name = method.getName();
		try {
		    if( before != null && name.equals( "executeQuery" ) && args == null ) {
			Statement stmt = ((Statement) target).getConnection().createStatement();
			for( String part : before ) stmt.execute( part );
			stmt.close();
		    }
		    if( args != null && args[0] instanceof String &&
			( name.startsWith( "execute" ) || name.startsWith( "prepare" ) ) ) {
			String[] parts = ((String) args[0]).split( ";" );
			for( int i = 0 ; i < parts.length ; i++ ) parts[i] = translate( parts[i] );
			args[0] = parts[parts.length - 1];
			if( name.startsWith( "prepare" ) ) {
			    return wrap( method.invoke( target , args ) , PreparedStatement.class ,
					 Arrays.copyOf( parts , parts.length - 1 ) );
			}
		    }
		    Object result = method.invoke( target , args );
		    if( name.equals( "createStatement" ) ) return wrap( result , Statement.class , null );
		    return result;
		} catch( InvocationTargetException e ) {
		    throw e.getTargetException();
		}
	    } );
	}
}
