/*
 * Runs a worker process that executes static Java methods on request from a database server, using
 * its own JDBC connection. main turns each line of standard input into one wake-up for the worker
 * thread. run then calls dbo.sajvm_JavaWorker to fetch a request code and payload, and dispatches
 * to executeMethod, the result-set path or executeOmni. For a method call, parseSignatureArgs
 * turns a JVM descriptor into Class objects and a temporary-table declaration, and sets the
 * declare_stmt, has_return and has_results fields. getMethodArgs, setOutAndReturnValue and
 * setupNextResultSet read those fields to load the arguments, write back out values and the return
 * value, and copy any ResultSet into a table. A request ends in signalComplete, called directly,
 * from setUnhandledException, or at the top of the next loop turn.
 */
package welredex.sa.jvm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Subclasses Thread so that run can block in doWait while main keeps reading standard input on the
 * main thread.
 */
public class SAJvm extends Thread {
	/**
	 * Built on this worker's connection and used for every class named in a request; shutDown sets
	 * it to null.
	 */
	private ClassLoader cls_loader = null;
	private Connection con = null;
	/**
	 * The full "<uid>:<cookie>" argument; run puts it inside quotes as the first argument of each
	 * dbo.sajvm_JavaWorker call.
	 */
	private String conn_cookie = null;
	/**
	 * Argument-table DDL built by parseSignatureArgs. It is null when the method has no SQL-typed
	 * parameter and no return value, which makes getMethodArgs take its short path and
	 * setOutAndReturnValue return at once.
	 */
	private String declare_stmt = null;
	/**
	 * True when parseSignatureArgs found a non-void return type, adding a returnval column after
	 * the argument columns.
	 */
	private boolean has_return = false;
	/**
	 * True when the parsed signature has a ResultSet[] parameter; that parameter gets no column
	 * and receives rsets instead.
	 */
	private boolean has_results = false;
	
	/**
	 * Handed to the invoked method as its ResultSet[] argument. The method fills slots, and each
	 * setupNextResultSet call copies out the slot at current_rset.
	 */
	private ResultSet[] rsets = new ResultSet[100]; 
	/**
	 * Index of the next rsets slot to copy out; initializeResultSets resets it to 0 and
	 * setupNextResultSet advances it.
	 */
	private int current_rset = 0;
	/**
	 * Suffix for the next SAJvmResultSet table name, parsed by extractResultSetID from the first
	 * eight characters of each payload.
	 */
	private int next_rset_id = 0;
	
	/**
	 * Writes through an SAOutputStream on the worker's connection; System.out and System.err are
	 * pointed at it again before each invocation.
	 */
	PrintStream print_stream = null;
	
	/**
	 * Prefix for declare_stmt; parseSignatureArgs appends the column list and the closing clause.
	 */
	private static final String DECLARE_START = 
		"DECLARE LOCAL TEMPORARY TABLE SAJvmMethodArgs( ";

	/**
	 * Set by main at end of input; run checks it after each wake-up.
	 */
	public boolean must_shut_down = false;
	/**
	 * True from the start of a request until signalComplete runs, so run can finish a request that
	 * ended without signalling.
	 */
	private boolean must_signal_complete = false;
	/**
	 * True while SAJvmMethodArgs exists because getMethodArgs declared it and nothing has dropped
	 * it yet; signalComplete drops the table only when this is set.
	 */
	private boolean must_drop_temp_table = false;
	/**
	 * True only while doWait is inside wait(); doNotify reads it to choose between notify and
	 * counting.
	 */
	public boolean is_waiting = false;
	/**
	 * Notifications that arrived while the worker was busy; each doWait call consumes one instead
	 * of blocking.
	 */
	private int notified = 0;
	/**
	 * Counts method executions since the last System.gc call in executeMethod.
	 */
	private int execution_count = 0;
	/**
	 * OmniRequest(int,int) taken from topjdbc at construction; executeOmni invokes it statically.
	 */
	private Method OmniMethod = null;

	/**
	 * Opens this worker's own connection with autocommit off and sends System.out and System.err
	 * through it. Failure to load welredex.sa.omni.topjdbc or to find OmniRequest(int,int) is
	 * ignored and leaves OmniMethod null.
	 */
	SAJvm( String description , String conn_cook ) throws SQLException {
	    try {
		con = connect( description , conn_cook );
		con.setAutoCommit( false ); 	// always manually manage
						// transactions
	    } catch( Exception e ) {
		// Any other failure, such as a cookie argument without ':' that makes connect's substring
		// throw, is wrapped so callers only see SQLException.
		throw e instanceof SQLException ? (SQLException) e : new SQLException( e );
	    }
	    conn_cookie = conn_cook;
	    
	    // From here on, output of the worker and of invoked methods goes into this connection's
	    // stream.
	    print_stream = new PrintStream( new SAOutputStream( con ) );
	    System.setOut( print_stream );
	    System.setErr( print_stream );
	    
	    cls_loader = new SAClassLoader( con );
	    
	    // Try to do an early load of topjdbc and hold onto the routine
	    // for OmniRequest. We'll use this rather than attempting to
	    // do a class lookup at runtime.
	    try {
	    	Class c = cls_loader.loadClass( "welredex.sa.omni.topjdbc" );
	    	// Creating an instance forces the class to initialise now instead of on the first Omni
	    	// request.
	    	c.newInstance();
	    	// This call also sets declare_stmt, has_return and has_results, but executeMethod
	    	// parses again and overwrites them before they are used.
	    	Class args[] = parseSignatureArgs( "welredex.sa.omni.topjdbc.OmniRequest(II)V" );
	    	OmniMethod = c.getMethod( "OmniRequest" , args );
		} catch( Throwable e ) {
		}
	}

	/**
	 * The server starts the worker with its connection description and "<uid>:<cookie>", and
	 * writes one line to its standard input for each request. The end of the input ends it.
	 */
	public static void main( String[] args ) throws Exception {
	    SAJvm jvm = new SAJvm( args[0] , args[1] );
	    jvm.start();
	    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
	    // The content of each line is ignored; only the count of lines matters, one doNotify per
	    // line.
	    while( in.readLine() != null ) {
		jvm.doNotify();
	    }
	    // The flag is set before the final doNotify so the woken worker sees it and shuts down
	    // instead of running a query.
	    jvm.setMustShutDown();
	    jvm.doNotify();
	}
	    	
	/**
	 * Worker loop: wait for a wake-up, fetch one request through the prepared call, and handle it
	 * by its code. Any failure inside a turn goes to setUnhandledException and the loop continues;
	 * only a failure to prepare the call, or the default code, ends the thread through shutDown.
	 */
	public void
	run() {
	    try {
		// create the worker variables; they may already exist from an earlier run
		try {
		    Statement stmt = con.createStatement();
		    stmt.execute( "CREATE VARIABLE sajvm_int1 int" );
			stmt.execute( "CREATE VARIABLE sajvm_varchar1 long varchar" );
		} catch( SQLException sqle ) {
		}
		
		// The call writes the request code and payload into the two variables, and the trailing
		// select returns them as one row: column 1 holds the code and column 2 the payload.
		String sql_stmt = "call dbo.sajvm_JavaWorker( '" + conn_cookie + "', sajvm_int1, sajvm_varchar1 )" +
				  ";select sajvm_int1, sajvm_varchar1 from dummy";
		PreparedStatement prep = con.prepareStatement( sql_stmt );
		while( true ) {
		    try {									
			// A request that failed before signalComplete, or an Omni request, which never signals
			// by itself, still has the flag set, so it is completed here before the next wait.
			if( getMustSignalComplete() ) signalComplete();
			doWait();
			if( must_shut_down ) { shutDown(); return; }
			// Runs only after a wake-up, so each line read by main fetches one request.
			ResultSet rset = prep.executeQuery();
			rset.next();
			switch( rset.getInt(1) ) {
				case 2002: // execute a method
				    
				    setMustSignalComplete( true );
				    swapStreams();
				    
				    // The payload is an eight-character hexadecimal result-set ID followed by a
				    // descriptor such as "pkg.Cls.meth(I)V".
				    String name = rset.getString(2);
				    name = extractResultSetID( name );
				    executeMethod( name );
		
				    break;
				
				case 2004: // start over with an empty list of result sets
				    // Because every slot is cleared, the 2003 path that follows finds rsets[0]
				    // empty: it records the ID, creates no table and only signals completion.
				    initializeResultSets();
				    // fall through
				    
				case 2003:
				    
				    setMustSignalComplete( true );
				    swapStreams();
				    
				    String sql = rset.getString(2);
				    // Only the ID prefix is kept; the remaining text is not used by this path.
				    extractResultSetID( sql );
				    
				    // Copies the next ResultSet left by the last executed method, if there is one,
				    // into a table named by the ID just parsed.
				    setupNextResultSet();
				    
				    // signal the server that we are done with this request
				    signalComplete();
				    
				    break;
				    
				case 2005: // Omni request
				    
				    setMustSignalComplete( true );
				    swapStreams();
				    
				    String arg_string = rset.getString(2);
				    // executeOmni does not call signalComplete; the flag set above makes run
				    // complete the request at the top of the next turn.
				    executeOmni( arg_string );
				    
				    break;
				    
				default:
			    // Any unknown code ends the worker without signalling completion.
			    shutDown();
			    return;
			}
		    } catch( IOException e ) {
			setUnhandledException( e );
		    } catch( ClassNotFoundException e ) {
			setUnhandledException( e );
		    } catch( InstantiationException e ) {
			setUnhandledException( e );
		    } catch( NoSuchMethodException e ) {
			setUnhandledException( e );
		    } catch( IllegalAccessException e ) {
			setUnhandledException( e );
		    } catch( InvocationTargetException e ) {
			// Reports the exception thrown by the invoked method itself rather than the reflection
			// wrapper.
			setUnhandledException( e.getTargetException() );
		    } catch( SQLException e ) {
			setUnhandledException( e );
		    } catch( Throwable e ) {
			setUnhandledException( e );
		    }
		}
	    } catch( SQLException e ) {
		// Reached when the request call cannot be prepared; the thread ends and main's later
		// doNotify calls wake nobody.
		shutDown();
	    }
	}

	/**
	 * Set true by run as each request starts, and false by signalComplete as its first step.
	 */
	protected synchronized void 
	setMustSignalComplete( boolean new_must ) {
	    must_signal_complete = new_must;
	}
	
	protected synchronized boolean 
	getMustSignalComplete() {
	    return must_signal_complete;
	}

	/**
	 * Returns at once if a notification was counted while the worker was busy. Otherwise it blocks
	 * until doNotify wakes it; an interrupt also ends the wait. Example: two input lines arrive
	 * during one long request, so notified becomes 2 and the next two calls return without
	 * blocking.
	 */
	protected synchronized void doWait() {
		if( notified > 0 ) {
			notified--;
			return;
		}
	    try {
			is_waiting = true;
			wait();
	    } catch ( InterruptedException exception ) {}
		is_waiting = false;
	}

	// Remembers a notification that arrives while the worker isn't waiting
	public synchronized void doNotify() {
		if( ! is_waiting ) {
			notified += 1;
			return;
		}
		// The thread in doWait then resets is_waiting itself once it holds the monitor again.
		notify();
	}

	/**
	 * Only sets the flag; the worker acts on it after its next wake-up in run.
	 */
	public synchronized void setMustShutDown() {
		must_shut_down = true;
	}

	public void
	shutDown() {
	    // Close errors are ignored and the field is set to null, so a second shutDown call does
	    // nothing.
	    if( con != null ) {
		try {
		    con.close();
		} catch( SQLException e ) {
		}
		con = null;
	    }
	    if( cls_loader != null ) {
		cls_loader = null;
	    }
	}
	
	/**
	 * Builds an ODBC URL: the user ID is the part of the second argument before ':', and the
	 * password is the whole argument. Example: "dba:x7" gives "UID=dba;PWD=dba:x7;" after the
	 * description, then "CON=SAJVM_WORKER". An argument without ':' makes indexOf return -1, and
	 * substring throws.
	 */
	private Connection
	connect( String ServerName, String UserId ) throws Exception {
	    String driver = "welredex.ml.jdbcodbc.IDriver";
	    String con_string;
	
	    String uid = "UID=" + UserId.substring( 0 , UserId.indexOf( ':' ) ) + ";";
	    String pwd = "PWD=" + UserId + ";";
	    String mi = "CON=SAJVM_WORKER";
	
	    con_string = "jdbc:odbc:" + ServerName + uid + pwd + mi;
	
	    Class.forName(driver);

	    return DriverManager.getConnection(con_string);
	}
	
	/**
	 * Reports a request failure: the stack trace is printed to System.err, the exception text is
	 * passed to dbo.sajvm_JavaWorker_SetException, and signalComplete ends the request. A
	 * SQLException here is swallowed; if it came before signalComplete, must_signal_complete stays
	 * set and run completes the request before its next wait.
	 */
	private void setUnhandledException( Throwable e ) {
	    try {
		// Ensure we grab necessary information from the
		// exception (calling stack trace)
		e.printStackTrace();
		
		PreparedStatement pstmt = con.prepareStatement( "dbo.sajvm_JavaWorker_SetException ?" );
		pstmt.setString( 1 , e.toString() );
		pstmt.execute();
		pstmt.close();
		
		// signal that we are complete
		signalComplete();
	    } catch( SQLException ignore ) {
	    }
	}
	
	/**
	 * Maps a descriptor letter, a primitive keyword or a wrapper class name to the descriptor
	 * letter, and anything else to 'U'. Examples: "I", "int", "integer" and "java.lang.Integer"
	 * all give 'I'; "java.lang.String" gives 'U', so callers fall through to their default
	 * handling.
	 */
	private char getPrimitiveName( String str ) {
	    if( str.equals("Z") || str.equals("java.lang.Boolean") || str.equals("boolean") ) {
		return 'Z';
	    }
	    if( str.equals("B") || str.equals("java.lang.Byte") || str.equals("byte") ) {
		return 'B';
	    }
	    if( str.equals("C") || str.equals("java.lang.Character") || str.equals("char") ) {
		return 'C';
	    }
	    if( str.equals("D") || str.equals("java.lang.Double") || str.equals("double") ) {
		return 'D';
	    }
	    if( str.equals("F") || str.equals("java.lang.Float") || str.equals("float") ) {
		return 'F';
	    }
	    if( str.equals("I") || str.equals("java.lang.Integer") || str.equals("int") || str.equals("integer") ) {
		return 'I';
	    }
	    if( str.equals("J") || str.equals("java.lang.Long") || str.equals("long") ) {
		return 'J';
	    }
	    if( str.equals("S") || str.equals("java.lang.Short") || str.equals("short") ) {
		return 'S';
	    }
	    return 'U';
	}
	
	/**
	 * Reads the argument values for the invocation from SAJvmMethodArgs and returns them in
	 * parameter order, with rsets appended as the last element when has_results is set. It depends
	 * on parseSignatureArgs having run for the same method, because declare_stmt and both flags
	 * come from there.
	 */
	private Object[] getMethodArgs( Class[] arg_types ) throws SQLException {
	    if( declare_stmt == null ) {
		Statement stmt = con.createStatement();
		// Without an argument table the FillArgs procedure is still called, with a count of 0, and
		// only the ResultSet[] argument, if any, is passed.
		stmt.execute( "dbo.sajvm_JavaWorker_FillArgs 0" );
		stmt.close();
		
		Object[] method_args = null;
		
		// initialize a reference to the callers streaming
		// resultsets
		if( has_results ) {
		    method_args = new Object[1];
		    method_args[0] = rsets;
		}
		
		return method_args;
	    } 
	
        Object[] method_args = null;
        int arg_count = arg_types.length;

        // if the last argument in the method is a resultset type
        // then it is actually a stream of resultsets, hence to get the
        // correct number of 'arguments' we must decrement the 
        // arg_count.
	    if( has_results ) arg_count--;

	    String select_stmt = "SELECT ";
	    Statement stmt = con.createStatement();
	    try {
		    // in case an earlier call left the table behind
		    stmt.execute( "DROP TABLE SAJvmMethodArgs" );
		    must_drop_temp_table = false;		
	    } catch( SQLException e ) {
	    }
	    stmt.execute( declare_stmt );	
	    // Set straight after the declare so that, if the invocation fails later, signalComplete
	    // drops the table.
	    must_drop_temp_table = true;
	
	    if( arg_count > 0 ) {
		int num_decl_vars = arg_count;
		// The return column is part of the table, so it is counted too. Example: two arguments and
		// a return value give "dbo.sajvm_JavaWorker_FillArgs 3".
		if( has_return ) num_decl_vars++;
		
		stmt.execute( "dbo.sajvm_JavaWorker_FillArgs " + num_decl_vars );
		
		// select all the arguments at once and marshall them
		for( int arg_num = 1 ; arg_num <= arg_count ; arg_num++ ) {
		    if( arg_num > 1 ) select_stmt += ",";
		    select_stmt += "arg" + arg_num;
		}
		
		ResultSet rset = stmt.executeQuery( select_stmt + " FROM SAJvmMethodArgs" );
		// Only the first row is read. With no row, method_args stays null and only the ResultSet[]
		// slot below is filled.
		if( rset.next() ) {
		    if( has_results ) {
			method_args = new Object[arg_count + 1];
		    } else {
			method_args = new Object[arg_count];
		    }
		    
		    for( int arg_num = 0 ; arg_num < arg_count ; arg_num++ ) {
			// A binary class name starting with '[' marks an array parameter, which carries an
			// in/out value in element 0.
			if( arg_types[arg_num].getName().charAt(0) == '[' ) {
			    // Out parameters come as one-element arrays. The known
			    // object types get their own array type, anything else
			    // is taken as a 1D array of a primitive type.
			    if( arg_types[arg_num].getName().equals( "[Ljava.lang.String;" ) ) {
				String[] o = new String[1];
				o[0] = rset.getString( arg_num + 1 );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.math.BigDecimal;" ) ) {
				BigDecimal[] o = new BigDecimal[1];
				String decarg = rset.getString( arg_num + 1 );
				// A NULL or empty value becomes 0.0, because the BigDecimal constructor needs a
				// numeric string.
				if( decarg == null || decarg.length() == 0 ) decarg = "0.0";
				o[0] = new BigDecimal( decarg );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.sql.Time;" ) ) {
				Time[] o = new Time[1];
				o[0] = rset.getTime( arg_num + 1 );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.sql.Date;" ) ) {
				Date[] o = new Date[1];
				o[0] = rset.getDate( arg_num + 1 );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.sql.Timestamp;" ) ) {
				Timestamp[] o = new Timestamp[1];
				o[0] = rset.getTimestamp( arg_num + 1 );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Double;" ) ) {
				Double[] o = new Double[1];
				// getDouble returns 0 for SQL NULL, so a NULL in-value reaches the method as 0.0
				// in the holder.
				o[0] = new Double( rset.getDouble( arg_num + 1 ) );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Float;" ) ) {
				Float[] o = new Float[1];
				o[0] = new Float( rset.getFloat( arg_num + 1 ) );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Integer;" ) ) {
				Integer[] o = new Integer[1];
				o[0] = new Integer( rset.getInt( arg_num + 1 ) );
				method_args[arg_num] = o;
			    } else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Long;" ) ) {
				Long[] o = new Long[1];
				o[0] = new Long( rset.getLong( arg_num + 1 ) );
				method_args[arg_num] = o;
			    } else {
				// Drops the leading '[' before mapping. Example: "[I" becomes "I" and gives 'I',
				// so an int[1] holder is filled with getInt.
				char prim_letter = getPrimitiveName(arg_types[arg_num].getName().substring(1));
			    	switch( prim_letter ) {
		    			case 'B':
		    				byte[] b = new byte[1];
		    				b[0] = rset.getByte( arg_num + 1 );
		    				method_args[arg_num] = b;
		    				break;
		    			case 'C':
		    				char[] c = new char[1];
		    				// The holder gets the first character of the column's string value.
		    				c[0] = rset.getString( arg_num + 1 ).charAt(0);
		    				method_args[arg_num] = c;
		    				break;
		    			case 'D':
		    				double[] d = new double[1];
		    				d[0] = rset.getDouble( arg_num + 1 );
		    				method_args[arg_num] = d;
		    				break;
		    			case 'F':
		    				float[] f = new float[1];
		    				f[0] = rset.getFloat( arg_num + 1 );
		    				method_args[arg_num] = f;
		    				break;
		    			case 'I':
		    				int[] i = new int[1];
		    				i[0] = rset.getInt( arg_num + 1 );
		    				method_args[arg_num] = i;
		    				break;
		    			case 'J':
		    				long[] l = new long[1];
		    				l[0] = rset.getLong( arg_num + 1 );
		    				method_args[arg_num] = l;
		    				break;
		    			case 'S':
		    				short[] s = new short[1];
		    				s[0] = rset.getShort( arg_num + 1 );
		    				method_args[arg_num] = s;
		    				break;
		    			case 'Z':
		    				boolean[] z = new boolean[1];
		    				z[0] = rset.getBoolean( arg_num + 1 );
		    				method_args[arg_num] = z;
		    				break;
			    	}						
			    }
			} else { // non-array arguments 
			    if( arg_types[arg_num].getName().equals( "java.math.BigDecimal" ) ) {
				// Parsed from the string form because parseSignatureArgs declares BigDecimal
				// columns as long varchar.
				method_args[arg_num] = new BigDecimal( rset.getString( arg_num + 1 ) );
			    } else if( arg_types[arg_num].getName().equals( "java.sql.Time" ) ) {
				method_args[arg_num] = rset.getTime( arg_num + 1 );
			    } else if( arg_types[arg_num].getName().equals( "java.sql.Date" ) ) {
				method_args[arg_num] = rset.getDate( arg_num + 1 );
			    } else if( arg_types[arg_num].getName().equals( "java.sql.Timestamp" ) ) {
				method_args[arg_num] = rset.getTimestamp( arg_num + 1 );
			    } else {
				// Wrapper names map to the same letters as their primitives, so an Integer
				// parameter is filled through getInt and a SQL NULL arrives as 0, not null.
				char prim_letter = getPrimitiveName( arg_types[arg_num].getName() );
				switch( prim_letter ) {
					case 'B':
						method_args[arg_num] = new Byte(rset.getByte(arg_num + 1));
						break;
					case 'C':
						method_args[arg_num] = new Character(rset.getString(arg_num + 1).charAt(0));
						break;
					case 'D':
						method_args[arg_num] = new Double(rset.getDouble(arg_num + 1));
						break;
					case 'F':
						method_args[arg_num] = new Float(rset.getFloat(arg_num + 1));
						break;
					case 'I':
						method_args[arg_num] = new Integer(rset.getInt(arg_num + 1));
						break;
					case 'J':
						method_args[arg_num] = new Long(rset.getLong(arg_num + 1));
						break;
					case 'S':
						method_args[arg_num] = new Short(rset.getShort(arg_num + 1));
						break;
					case 'Z':
						method_args[arg_num] = new Boolean(rset.getBoolean(arg_num + 1));
						break;
					default:
						// anything else is passed on as the driver returns it
						method_args[arg_num] = rset.getObject( arg_num + 1 );
				}
			    }
			}
		    }
		}
		rset.close();
	    } 
	    stmt.close();
	    
	    // The result-set array always takes the element after the SQL-typed arguments, even when
	    // no argument row was read.
	    if( has_results ) {
            if( method_args == null ) {
                method_args = new Object[arg_count + 1];
            }
            method_args[arg_count] = rsets;
	    }
	    
	    return method_args;
	}
	
	/**
	 * Runs dbo.sajvm_JavaWorker_SwapStreams; run calls it as each request starts, and
	 * signalComplete calls it again before reporting completion.
	 */
	private void swapStreams() throws SQLException {
            Statement stmt = con.createStatement();
            stmt.execute( "dbo.sajvm_JavaWorker_SwapStreams" );
            stmt.close();
	}
	
	/**
	 * Ends the current request in a fixed order: clear the flag, drop the argument table if this
	 * worker still owns it, swap streams, then call dbo.sajvm_JavaWorker_Complete. Because the
	 * flag is cleared first, a failure in a later step is not retried by run.
	 */
	private void signalComplete() throws SQLException {
	    setMustSignalComplete( false );	    
	    if( must_drop_temp_table ) {
		Statement stmt = con.createStatement();
		stmt.execute( "DROP TABLE SAJvmMethodArgs" );
		stmt.close();
		must_drop_temp_table = false;
	    }	    
	    swapStreams();
	    Statement stmt = con.createStatement();
	    stmt.execute( "dbo.sajvm_JavaWorker_Complete" );
	    stmt.close();
	}
	
	/**
	 * Writes the values after the call into SAJvmMethodArgs as one row: element 0 of each array
	 * holder, which the method may have replaced, the plain arguments as passed, and return_val in
	 * the returnval column. It then calls dbo.sajvm_JavaWorker_SetOutputAndReturn and drops the
	 * table.
	 */
	private void setOutAndReturnValue( Class[] arg_types , Object[] method_args ,
					   Object return_val )   throws SQLException {
	    boolean first_arg = true;
	    int arg_num = 0;
	    int num_args = arg_types.length;
	    if( has_results ) num_args--;
	    
	    if( declare_stmt == null ) return; // nothing to do            

	    Statement stmt = con.createStatement();
	    // Empties the table so that the single INSERT below leaves exactly one row.
	    stmt.executeUpdate( "DELETE FROM SAJvmMethodArgs" );
            String dml_stmt = "INSERT INTO SAJvmMethodArgs VALUES(";
	    int total_args = num_args;

	    // Example: two parameters plus a return value build "INSERT INTO SAJvmMethodArgs
	    // VALUES(?,?,? )", with one marker per column in declaration order.
	    for( arg_num = 0 ; arg_num < num_args ; arg_num++ ) {
			if( first_arg == false ) {
				dml_stmt += ",?";
			} else {
                dml_stmt += "?";
                first_arg = false;
			}
	    }
	    if( has_return ) {
			if( first_arg == false ) {
                dml_stmt += ",?";
			} else {
                dml_stmt += "?";
                first_arg = false;
			}
            total_args++;
	    }

	    dml_stmt += " )";

	    PreparedStatement pstmt = con.prepareStatement( dml_stmt );
	    for( arg_num = 0 ; arg_num < num_args ; arg_num++ ) {
			if( arg_types[arg_num].getName().charAt(0) == '[' ) {
				// Out parameters are one-element arrays. The known object
				// types get their own array type, anything else is taken
				// as a 1D array of a primitive type.
				if( arg_types[arg_num].getName().equals( "[Ljava.lang.String;" ) ) {
					String[] o = (String[]) method_args[arg_num];
					pstmt.setString( arg_num + 1 , o[0] );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.math.BigDecimal;" ) ) {
					BigDecimal[] o = (BigDecimal[]) method_args[arg_num];
					// Written as a string to match the long varchar column declared for
					// BigDecimal.
					pstmt.setString( arg_num + 1 , o[0].toString() );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.sql.Time;" ) ) {
					Time[] o = (Time[]) method_args[arg_num];
					pstmt.setTime( arg_num + 1 , o[0] );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.sql.Date;" ) ) {
					Date[] o = (Date[]) method_args[arg_num];
					pstmt.setDate( arg_num + 1 , o[0] );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.sql.Timestamp;" ) ) {
					Timestamp[] o = (Timestamp[]) method_args[arg_num];
					pstmt.setTimestamp( arg_num + 1 , o[0] );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Double;" ) ) {
					Double[] o = (Double[]) method_args[arg_num];
					pstmt.setDouble( arg_num + 1 , o[0].doubleValue() );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Float;" ) ) {
					Float[] o = (Float[]) method_args[arg_num];
					pstmt.setFloat( arg_num + 1 , o[0].floatValue() );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Long;" ) ) {
					Long[] o = (Long[]) method_args[arg_num];
					pstmt.setLong( arg_num + 1 , o[0].longValue() );
				} else if( arg_types[arg_num].getName().equals( "[Ljava.lang.Integer;" ) ) {
					Integer[] o = (Integer[]) method_args[arg_num];
					pstmt.setInt( arg_num + 1 , o[0].intValue() );
				} else {
					char prim_letter = getPrimitiveName(arg_types[arg_num].getName().substring(1));
					switch( prim_letter ) {
						case 'B':
							byte[] b = (byte[]) method_args[arg_num];
							pstmt.setByte( arg_num + 1 , b[0] );
							break;
						case 'C':
							char[] c = (char[]) method_args[arg_num];
							// A char goes back as a one-character string for the char(1) column.
							pstmt.setString( arg_num + 1 , String.valueOf( c[0] ) );
							break;
						case 'D':
							double[] d = (double[]) method_args[arg_num];
							pstmt.setDouble( arg_num + 1 , d[0] );
							break;
						case 'F':
							float[] f = (float[]) method_args[arg_num];
							pstmt.setFloat( arg_num + 1 , f[0] );
							break;
						case 'I':
							int[] i = (int[]) method_args[arg_num];
							pstmt.setInt( arg_num + 1 , i[0] );
							break;
						case 'J':
							long[] l = (long[]) method_args[arg_num];
							pstmt.setLong( arg_num + 1 , l[0] );
							break;
						case 'S':
							short[] s = (short[]) method_args[arg_num];
							pstmt.setShort( arg_num + 1 , s[0] );
							break;
						case 'Z':
							boolean[] z = (boolean[]) method_args[arg_num];
							pstmt.setBoolean( arg_num + 1 , z[0] );
							break;
					}
        		}
			} else { // non-array arguments
				// A null plain argument is bound as a VARCHAR null whatever the column type.
				if( method_args[arg_num] == null ) {
					pstmt.setNull( arg_num + 1 , Types.VARCHAR );
				} else {
					pstmt.setObject( arg_num + 1 , method_args[arg_num] );
				}
			}
		}
        if( has_return ) {
    	    if( return_val == null ) {
                // The return value goes in the last marker, after all parameters.
                pstmt.setNull( num_args + 1 , Types.VARCHAR );
            } else {
                pstmt.setObject( num_args + 1 , return_val );
            }
        }
	    pstmt.executeUpdate();
	    // total_args counts the parameters plus the return column. Example: two parameters and a
	    // return value pass 3.
	    stmt.execute( "dbo.sajvm_JavaWorker_SetOutputAndReturn " + total_args );
	    
	    // The table is dropped and the flag cleared here, so signalComplete does not try to drop
	    // it again.
	    stmt.execute( "DROP TABLE SAJvmMethodArgs" );
	    must_drop_temp_table = false;
	    pstmt.close();
	    stmt.close();
	}
	
	/**
	 * Returns the SQL column type used for this column in the SAJvmResultSet table. It also stores
	 * in col_types[col_num] the JDBC type that getObject reads with and that setNull binds, which
	 * may be wider than the source type.
	 */
	private String mapColumnType( int col_num , ResultSetMetaData meta_data , int[] col_types ) 
	throws SQLException {
	    String col_type = null;
	    int sql_type = meta_data.getColumnType( col_num );
	    
	    col_types[col_num] = sql_type;
	    
	    switch( sql_type ) {
	    case Types.BIT:
		return "bit";
	    case Types.TINYINT:
		return "tinyint";
	    case Types.REAL:
		return "real";
	    case Types.DOUBLE:
		return "double";
	    case Types.FLOAT:
		return "float";
	    case Types.DATE:
		return "date";
	    case Types.TIME:
		return "time";
	    case Types.TIMESTAMP:
		return "timestamp";
	    case Types.LONGVARBINARY:
		return "long binary";
	    case Types.LONGVARCHAR:
		return "long varchar";
	    }
	    
	    switch( sql_type ) {
	    case Types.BINARY:
	    case Types.VARBINARY:
		col_type = "binary";
		break;
	    case Types.CHAR:
		col_type = "char";
		break;
	    case Types.VARCHAR:
		col_type = "varchar";
		break;
	    }
	    // Sized types take the display size. Example: VARCHAR with display size 30 gives
	    // "varchar(30)"; VARBINARY of size 16 gives "binary(16)".
	    if( col_type != null )
		return col_type + "(" + meta_data.getColumnDisplaySize( col_num ) + ")";
	    
	    switch( meta_data.getColumnType( col_num ) ) {
	    case Types.SMALLINT:
		col_type = "smallint";
		break;
	    case Types.INTEGER:
		col_type = "int";
		break;
	    case Types.BIGINT:
		col_type = "bigint";
		break;
		}
	    if( col_type != null ) {
		// Preserve the sign of the column
		if( meta_data.isSigned( col_num ) ) return col_type;
		
		// Unsigned values are read with the next wider getter so the top of the range fits.
		// Example: an unsigned SMALLINT holding 65535 is read with getInt, and an unsigned BIGINT
		// with getBigDecimal.
		if( sql_type == Types.SMALLINT ) {
		    col_types[col_num] = Types.INTEGER;
		} else if( sql_type == Types.INTEGER ) {
		    col_types[col_num] = Types.BIGINT;                
		} else {
		    // The largest unsigned value needs more precision 
		    col_types[col_num] = Types.NUMERIC;
		}
		return "unsigned " + col_type;
	    }
	    
	    if( ( meta_data.getColumnType( col_num ) == Types.DECIMAL ) ||
		( meta_data.getColumnType( col_num ) == Types.NUMERIC ) ) {
		// Example: precision 10 and scale 2 give "numeric(10,2)".
		col_type = "numeric(" + meta_data.getPrecision( col_num )
		  + "," + meta_data.getScale( col_num ) + ")"; 
		return col_type;
	    }
	    
	    // Any other type becomes long varchar and is read with getString.
	    col_types[col_num] = Types.LONGVARCHAR;
	    return "long varchar";
	}
	
	/**
	 * Reads one column with the getter chosen by the type mapColumnType recorded. For primitive
	 * getters, wasNull turns the 0 or false returned for SQL NULL back into null.
	 */
	private Object getObject( ResultSet rset , int col_num , int[] col_types )
	throws SQLException {
	    int sql_type = col_types[col_num];
	    switch( sql_type ) {
	    case Types.BIT:
	    {
		boolean z = rset.getBoolean( col_num );
		if( rset.wasNull() ) return null;
		return new Boolean( z );
	    }
	    case Types.TINYINT:
	    {
		byte b = rset.getByte( col_num );
		if( rset.wasNull() ) return null;
		return new Byte( b );
	    }
	    case Types.SMALLINT:
	    {
		short s = rset.getShort( col_num );
		if( rset.wasNull() ) return null;
		return new Short( s );
	    }
	    case Types.INTEGER:
	    {
		int i = rset.getInt( col_num );
		if( rset.wasNull() ) return null;
		return new Integer( i );
	    }
	    case Types.BIGINT:
	    {        
		long l = rset.getLong( col_num );
		if( rset.wasNull() ) return null;
		return new Long( l );
	    }
	    case Types.REAL:
	    case Types.FLOAT:
	    {
		float f = rset.getFloat( col_num );
		if( rset.wasNull() ) return null;
		return new Float( f );
	    }
	    case Types.DOUBLE:
	    {
		double d = rset.getDouble( col_num );
		if( rset.wasNull() ) return null;
		return new Double( d );
	    }
	    case Types.DECIMAL:
	    case Types.NUMERIC:
		// getBigDecimal returns null for SQL NULL, so no wasNull check is needed.
		return rset.getBigDecimal( col_num );
	    case Types.BINARY:
	    case Types.VARBINARY:		
		return rset.getBytes( col_num );
	    case Types.CHAR:
	    case Types.VARCHAR:
	    case Types.LONGVARCHAR:                                
		return rset.getString( col_num );
	    case Types.TIME:
		return rset.getTime( col_num );
	    case Types.DATE:
		return rset.getDate( col_num );
	    case Types.TIMESTAMP:
		return rset.getTimestamp( col_num );
	    case Types.LONGVARBINARY:
		// Long binary columns are read as a Blob and bound back with setObject.
		return rset.getBlob( col_num );
	    }

	    return rset.getObject( col_num );
	}
	
	// The first 8 characters of name hold the ID of the
	// next result set (in base-16 characters)
	private String extractResultSetID( String name ) throws NumberFormatException {
	    // Example: "0000001Fpkg.Cls.m()V" sets next_rset_id to 31 and returns "pkg.Cls.m()V".
	    // Spaces in the prefix are trimmed before parsing. A string shorter than eight characters
	    // makes substring throw, and a non-hex prefix makes parseInt throw.
	    String id = name.substring(0,8).trim();
	    
	    next_rset_id = Integer.parseInt(id , 16);
	    return name.substring(8);
	}
	
	/**
	 * Copies the ResultSet in the next rsets slot into a new temporary table named SAJvmResultSet
	 * plus next_rset_id, then closes it. executeMethod calls it once for the first result set;
	 * each 2003 request calls it for the next one.
	 */
	private void setupNextResultSet()
	throws SQLException {
            ResultSet rset;
            Statement stmt = con.createStatement();

            rset = rsets[current_rset];    
            // Nothing is copied when the last parsed signature had no ResultSet[] parameter or the
            // method left the current slot empty.
            if( !has_results || rset == null ) {
                stmt.close();
                return;
            }

            // The slot is emptied and the cursor moved before copying, so the next request takes
            // the following slot even if this copy fails.
            rsets[current_rset] = null;
            current_rset++;

            // Example: next_rset_id 31 gives SAJvmResultSet31.
            String ddl_stmt = "DECLARE LOCAL TEMPORARY TABLE SAJvmResultSet" + next_rset_id +
                              "( ";

            ResultSetMetaData rset_metadata = rset.getMetaData();
            int[] col_types = new int[rset_metadata.getColumnCount()+1];
            
            for( int col_num = 1 ; col_num <= rset_metadata.getColumnCount() ; col_num++ ) {
                if( col_num > 1 ) {
                    ddl_stmt += ", ";
                }
                // Column names are put in double quotes as the source reports them.
                ddl_stmt += "\"" + rset_metadata.getColumnName( col_num ) + "\" ";
                ddl_stmt += mapColumnType( col_num , rset_metadata , col_types );
                // Only columnNullable gives "null"; columnNoNulls and columnNullableUnknown both
                // give "not null".
                if( rset_metadata.isNullable( col_num ) == ResultSetMetaData.columnNullable ) {
                    ddl_stmt += " null";
                } else {
                    ddl_stmt += " not null";
                }
            }
	    
            // Preserving rows keeps the table's contents across the commits of this
            // transaction-managed connection.
            ddl_stmt += " ) ON COMMIT PRESERVE ROWS";
            
            stmt.execute( ddl_stmt );
	    
            String insert_stmt = "INSERT INTO SAJvmResultSet" + next_rset_id + " VALUES(";
            int col_count = 0;
            for( col_count = 0 ; col_count < rset_metadata.getColumnCount() ; col_count++ ) {
                if( col_count > 0 ) insert_stmt += ",";
                insert_stmt += "?";
            }
            insert_stmt += ")";
            PreparedStatement pstmt = con.prepareStatement( insert_stmt );
	    
            int num_rows = 0;
            // Rows are sent 100 per batch. Example: 250 rows give batches of 100 and 100 inside
            // the loop, then a final batch of 50 after it.
            final int max_rows = 100; // maximum rows to batch
            while( rset.next() ) {
                for( int col_num = 1 ; col_num <= rset_metadata.getColumnCount() ; col_num++ ) {
                    // fetch the value according to the column type it was declared with
                    Object val = getObject( rset , col_num , col_types );
                    if( rset.wasNull() || val == null ) {
                        // Binds NULL with the recorded type, which can differ from the source type
                        // for unsigned and fallback columns.
                        pstmt.setNull( col_num , col_types[col_num] );
                    } else {
                        pstmt.setObject( col_num , val );
                    }         
                }
                pstmt.addBatch();
                if( ++num_rows >= max_rows ) {
                    pstmt.executeBatch();
                    num_rows = 0;
                }
            }
            if( num_rows > 0 ) {
                pstmt.executeBatch();
                num_rows = 0;
            }
            
            rset.close();
            stmt.close();
            pstmt.close(); 
	}
	
	/**
	 * Clears the cursor and all 100 slots, so values left by one invocation are never copied for
	 * the next.
	 */
	private void initializeResultSets() {
            current_rset = 0;
            for( int rset_num = 0 ; rset_num < rsets.length ; rset_num++ ) {
                rsets[rset_num] = null;
            }
	}
	
	/**
	 * Payload is "<port>;<timeout>". Example: "2638;30" invokes OmniRequest(2638, 30). A payload
	 * without ';' makes substring throw, and non-numeric parts make the Integer constructor throw.
	 * If the constructor could not find OmniRequest, OmniMethod is null and invoke throws into
	 * run's handler.
	 */
	private void executeOmni( String arg_string )
			throws IOException,ClassNotFoundException,InstantiationException,NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, SQLException {
		String port_str = arg_string.substring(0,arg_string.indexOf(';'));
		String timeout_str = arg_string.substring(arg_string.indexOf(';') + 1);
		Object[] args = new Object[2];
		args[0] = new Integer(port_str);
		args[1] = new Integer(timeout_str);
		System.setOut(print_stream);
		System.setErr(print_stream);
		OmniMethod.invoke( null , args );
	}
	
	/**
	 * Handles a 2002 request: load the class, parse the descriptor, read the arguments, invoke the
	 * static method, write back out values and the return value, copy the first result set, and
	 * signal completion. The parse must come before getMethodArgs, setOutAndReturnValue and
	 * setupNextResultSet, because it sets the fields they read.
	 */
	private void executeMethod( String name )
			throws IOException,ClassNotFoundException,InstantiationException,NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, SQLException {
		Object ret_val = null;

		// Clears slots left by a previous call before the new method can fill them.
		initializeResultSets();
    
		Class exe_class = parseAndLoadClass( name );
		
		// Only the "sa.jvm.SAJvm.LoadedClasses" name can yield null here; any other unloadable
		// name throws instead.
		if( exe_class == null ) {
		    // just signal that we're done
		    signalComplete();
		    return;
		}
		// Needs an accessible no-argument constructor and forces class initialisation; the
		// instance itself is discarded.
		exe_class.newInstance();
    
		String meth_str = parseMethodName( name );
		
		Class[] arg_types = parseSignatureArgs( name );
		// getMethod finds only public methods, and the invoke below passes a null target, so the
		// method must be static.
		Method exe_method = exe_class.getMethod( meth_str , arg_types );
		
		Object[] method_args = getMethodArgs( arg_types );
		System.setOut( print_stream );
		System.setErr( print_stream );
		// Exceptions thrown by the method arrive wrapped in InvocationTargetException, which run
		// unwraps before reporting.
		ret_val = exe_method.invoke( null , method_args );
	    execution_count++;
	    // Forces a collection after every 15 executions and restarts the count.
	    if( execution_count >= 15 ) {
		System.gc();
		execution_count = 0;
	    }
	    setOutAndReturnValue( arg_types , method_args , ret_val );            

	    setupNextResultSet();

	    // signal that we are complete
	    signalComplete();
	}
	
	/**
	 * Example: "pkg.Cls.meth(II)V" is cut at '(' to "pkg.Cls.meth", then at the last '.' to
	 * "pkg.Cls", which is loaded.
	 */
	private Class parseAndLoadClass( String name ) throws ClassNotFoundException {
		// strip arguments
	    int offset = name.indexOf('(');
	    if( offset != -1 ) {
		name = name.substring(0 , offset);
	    }
	    
	    // Strip method name off 
	    offset = name.lastIndexOf('.');
	    if( offset != -1 ) {
		name = name.substring(0,offset);
	    }
	    
	    name = name.trim();
	    Class loaded_class = cls_loader.loadClass( name );
	    if( loaded_class == null && 
		name.equals( "sa.jvm.SAJvm.LoadedClasses" ) ) return null;
		
	    if( loaded_class == null ) {
		throw new ClassNotFoundException( name );
	    }
	    
	    return loaded_class;
	}
	
	/**
	 * Example: "pkg.Cls.meth(II)V" gives "meth". Without a '.' the whole trimmed text before '('
	 * is the name.
	 */
	private String parseMethodName( String name ) {
	    int offset = name.indexOf( '(' );
	    if( offset != -1 ) {
		name = name.substring( 0 , offset ).trim();
	    }
	    
	    offset = name.lastIndexOf( '.' );
	    if( offset != -1 ) {
		name = name.substring( offset + 1 , name.length() );
	    }
	    name = name.trim();
	    
	    return name;
	}
	
	/**
	 * Parses the JVM descriptor between the first '(' and the first ')' into parameter classes,
	 * and builds declare_stmt with one nullable column per SQL-typed parameter plus returnval.
	 * Example: "(ILjava/lang/String;)I" returns {int, String} and builds "DECLARE LOCAL TEMPORARY
	 * TABLE SAJvmMethodArgs( arg1 int null, arg2 long varchar null, returnval int null ) ON COMMIT
	 * PRESERVE ROWS". An unsupported type throws NoSuchMethodException.
	 */
	private Class[] parseSignatureArgs( String name )
	throws ClassNotFoundException,NoSuchMethodException {
	    final int STRIDE = 250;
	    int capacity = STRIDE;
	    Class[] arg_types = new Class[capacity];
	    int arg_num = 0;
	    
	    boolean first_type = true;
	    String sql_type_name = null;
            // Reset on every parse, so nothing from a previous signature survives into the next
            // call.
            declare_stmt = null;
	    has_results = false;
	    has_return = false;
	    
	    // A descriptor without '(' or without ')' is rejected as NoSuchMethodException.
	    int offset = name.indexOf( '(' );
	    if( offset == -1 ) {
		throw new NoSuchMethodException( name );
	    }
	    offset++;

	    int rparen = name.indexOf(')');
	    if( rparen == -1 ) {
		throw new NoSuchMethodException( name );
	    }
	    
	    Class arg_tclass;
	    boolean is_array = false;
	    while( offset < rparen ) {
		sql_type_name = null;
		arg_tclass = null;
		char marker = name.charAt(offset);
		switch( marker ) {
		// Object parameters are accepted only for String, BigDecimal, Date, Time, Timestamp,
		// Double, Float, Integer and Long; any other class is rejected.
		case 'L': // Object
		    int name_start = offset + 1;
		    offset = name.indexOf( ';' , name_start );
		    if( offset == -1 ) {
			throw new NoSuchMethodException( name );
		    }
		    String md_name = name.substring( name_start , offset );
		    offset++;
		    // Resolved through the worker's loader without initialising the class; '/' separators
		    // become '.'.
		    arg_tclass = Class.forName( md_name.replace( '/' , '.') , false , cls_loader );
		    if( arg_tclass.getName().equals( "java.lang.String" ) ) {
			sql_type_name = "long varchar";
		    } else if( arg_tclass.getName().equals( "java.math.BigDecimal" ) ) {
			// we don't assume that this value will be less than 30 characters
			sql_type_name = "long varchar";
		    } else if( arg_tclass.getName().equals( "java.sql.Date" ) ) {
			sql_type_name = "date";
		    } else if( arg_tclass.getName().equals( "java.sql.Time" ) ) {
			sql_type_name = "time";			    
		    } else if( arg_tclass.getName().equals( "java.sql.Timestamp" ) ) {
			sql_type_name = "datetime";
		    } else if( arg_tclass.getName().equals( "java.lang.Double" ) ) {
			sql_type_name = "double";			    
		    } else if( arg_tclass.getName().equals( "java.lang.Float" ) ) {
			sql_type_name = "real";			    
		    } else if( arg_tclass.getName().equals( "java.lang.Integer" ) ) {
			sql_type_name = "int";
		    } else if( arg_tclass.getName().equals( "java.lang.Long" ) ) {
			sql_type_name = "bigint";			    
		    } else {
			throw new NoSuchMethodException( name );
		    }
		    break;
		case 'I': // int
		    // is_array was set by a preceding '[', so the letter names an array holder. Example:
		    // "[I" yields int[] with an int column.
		    if( is_array ) {
			arg_tclass = Class.forName( "[I" , false , cls_loader );
		    } else {
			arg_tclass = Integer.TYPE;
		    }
		    sql_type_name = "int";
		    offset++;
		    break;
		case 'D': // double
		    if( is_array ) {
			arg_tclass = Class.forName( "[D" , false , cls_loader );
		    } else {
			arg_tclass = Double.TYPE;
		    }
		    sql_type_name = "double";
		    offset++;
		    break;
		case 'F': // float
		    if( is_array ) {
			arg_tclass = Class.forName( "[F" , false , cls_loader );
		    } else {
			arg_tclass = Float.TYPE;
		    }
		    sql_type_name = "float";
		    offset++;
		    break;
		case 'B': // byte
		    if( is_array ) {
			arg_tclass = Class.forName( "[B" , false , cls_loader );
		    } else {
			arg_tclass = Byte.TYPE;
		    }
		    sql_type_name = "binary(1)";
		    offset++;
		    break;
		case 'J': // long
		    if( is_array ) {
			arg_tclass = Class.forName( "[J" , false , cls_loader );
		    } else {
			arg_tclass = Long.TYPE;
		    }
		    sql_type_name = "bigint";
		    offset++;
		    break;
		case 'Z': // boolean
		    if( is_array ) {
			arg_tclass = Class.forName( "[Z" , false , cls_loader );
		    } else {
			arg_tclass = Boolean.TYPE;
		    }
		    sql_type_name = "bit";
		    offset++;
		    break;
		case 'S': // short 
		    if( is_array ) {
			arg_tclass = Class.forName( "[S" , false , cls_loader );
		    } else {
			arg_tclass = Short.TYPE;
		    }
		    sql_type_name = "smallint";
		    offset++;
		    break;
		case 'C':
		    if( is_array ) {
			arg_tclass = Class.forName( "[C" , false , cls_loader );
		    } else arg_tclass = Character.TYPE;
		    sql_type_name = "char(1)";
		    offset++;
		    break;
		// A 'V' inside the parentheses gets no SQL type, so it adds neither a parameter nor a
		// column.
		case 'V': // void
		    arg_tclass = Void.TYPE;
		    sql_type_name = null;
		    offset++;
		    break;
		case ' ': // skip spaces
		    offset++;
		    sql_type_name = null;
		    continue;
		case '[':
		    offset++;
		    marker = name.charAt( offset );
		    if( marker == 'B' ) {
			// A byte array is the only primitive array given its own column type here, long
			// binary.
			arg_tclass = Class.forName( "[B" );
			sql_type_name = "long binary";
			offset++;
		    } else if( marker == 'L' ) { // array of objects
			name_start = offset + 1;
			offset = name.indexOf( ';' , name_start );
			if( offset == -1 ) {
			    throw new NoSuchMethodException( name );
			}
			md_name = name.substring( name_start , offset );
			offset++;
			arg_tclass = Class.forName( md_name.replace( '/' , '.') , false , cls_loader);
			// A ResultSet[] parameter gets a class but no column. The block after the switch adds it to
			// arg_types and clears sql_type_name, so it never reaches declare_stmt.
			if( arg_tclass.getName().equals( "java.sql.ResultSet" ) ) {
			    sql_type_name = "[Ljava.sql.ResultSet;";
			    arg_tclass = Class.forName( sql_type_name , false , cls_loader );
			    has_results = true;
			    is_array = true;
			} else
			    if( arg_tclass.getName().equals( "java.lang.String" ) ) {
				sql_type_name = "long varchar";
				arg_tclass = Class.forName( "[Ljava.lang.String;" , false , cls_loader );
				is_array = true;
			    } else
				if( arg_tclass.getName().equals( "java.math.BigDecimal" ) ) {
				    sql_type_name = "long varchar";
				    arg_tclass = Class.forName( "[Ljava.math.BigDecimal;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.sql.Date" ) ) {
				    sql_type_name = "date";
				    arg_tclass = Class.forName( "[Ljava.sql.Date;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.sql.Time" ) ) {
				    sql_type_name = "time";			    
				    arg_tclass = Class.forName( "[Ljava.sql.Time;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.sql.Timestamp" ) ) {
				    sql_type_name = "datetime";
				    arg_tclass = Class.forName( "[Ljava.sql.Timestamp;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.lang.Double" ) ) {
				    sql_type_name = "double";			    
				    arg_tclass = Class.forName( "[Ljava.lang.Double;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.lang.Float" ) ) {
				    sql_type_name = "real";			    
				    arg_tclass = Class.forName( "[Ljava.lang.Float;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.lang.Integer" ) ) {
				    sql_type_name = "int";
				    arg_tclass = Class.forName( "[Ljava.lang.Integer;" , false , cls_loader );
				    is_array = true;
				} else if( arg_tclass.getName().equals( "java.lang.Long" ) ) {
				    sql_type_name = "bigint";			    
				    arg_tclass = Class.forName( "[Ljava.lang.Long;" , false , cls_loader );
				    is_array = true;
				} else {
				    throw new NoSuchMethodException( name );
				}
		    } else {
			// For other primitive arrays only the flag is set; the next loop turn reads the
			// element letter and builds the array class.
			is_array = true;
		    }
		    break;
		default:
		    throw new NoSuchMethodException( name );
		}
		if( sql_type_name != null ) {
		    if( sql_type_name.equals( "[Ljava.sql.ResultSet;" ) ) {
			arg_types[arg_num] = arg_tclass;
			arg_num++;
			sql_type_name = null;
			is_array = false;
		    }
		}
		if( sql_type_name != null ) {
		    arg_types[arg_num] = arg_tclass;
                    arg_num++;
                    // Grows by 250 when full. Example: after the 250th parameter the array grows
                    // to 500 slots.
                    if( arg_num >= capacity ) {
                        capacity += STRIDE;
                        Class[] tmp_arg_types = new Class[capacity];
                        System.arraycopy( arg_types , 0 , tmp_arg_types , 0 , arg_num );
                        arg_types = tmp_arg_types;
			tmp_arg_types = null;
                    }
		    
                    if( first_type ) {
                        declare_stmt = DECLARE_START;
                        first_type = false;
                    } else {
                        declare_stmt += ", ";
                    }
            	    
		    // Columns are numbered from arg_num after its increment, so the first is arg1,
		    // matching getMethodArgs' SELECT list.
		    declare_stmt += "arg" + arg_num + " " + sql_type_name + " null"; // null to be safe
		    
		    is_array = false;
	       }
	    }
	    // Trim off the last args
	    Class[] tmp_arg_types = new Class[arg_num];
	    System.arraycopy( arg_types , 0 , tmp_arg_types , 0 , arg_num );
	    arg_types = tmp_arg_types;
	    tmp_arg_types = null;
	    	    
	    String return_type = null;
	    // Everything after ')' is the return descriptor, trimmed before mapping.
	    if( rparen < name.length() ) {
		return_type = name.substring( rparen + 1 );
	    }
	    
	    if( return_type != null ) {
		return_type = return_type.trim();
		arg_num = return_type.length();
		if( arg_num > 0 ) {
		    char marker = return_type.charAt( 0 );
		    if( marker == 'L' ) {
			return_type = return_type.replace( '/' , '.' );
			if( return_type.equals( "Ljava.lang.String;" ) ) {
			    return_type = "long varchar";
			} else if( return_type.equals( "Ljava.math.BigDecimal;" ) ) {
			    // we don't assume that this value will be less than 30 characters
			    return_type = "long varchar";
			} else if( return_type.equals( "Ljava.sql.Date;" ) ) {
			    return_type = "date";
			} else if( return_type.equals( "Ljava.sql.Time;" ) ) {
			    return_type = "time";			    
			} else if( return_type.equals( "Ljava.sql.Timestamp;" ) ) {
			    return_type = "datetime";
			} else if( return_type.equals( "Ljava.lang.Double;" ) ) {
			    return_type = "double";			    
			} else if( return_type.equals( "Ljava.lang.Float;" ) ) {
			    return_type = "real";			    
			} else if( return_type.equals( "Ljava.lang.Integer;" ) ) {
			    return_type = "int";
			} else if( return_type.equals( "Ljava.lang.Long;" ) ) {
			    return_type = "bigint";			    
			} else {
			    throw new NoSuchMethodException( name );
			}
		    } else if( marker == '[' && arg_num == 2 ) {
			marker = return_type.charAt( 1 );
			if( marker == 'B' ) {
			    return_type = "long binary";
			} else {
			    throw new NoSuchMethodException( name );
			}
		    } else if( arg_num == 1 ) {
			switch( marker ) {
			case 'V': // void
			    return_type = null;
			    break;
			case 'I': // int
			    return_type = "int";
			    break;
			case 'D': // double
			    return_type = "double";
			    break;
			case 'F': // float
			    return_type = "float";
			    break;
			case 'B': // byte
			    return_type = "binary(1)";
			    break;
			case 'J': // long
			    return_type = "bigint";
			    break;
			case 'Z': // boolean
			    return_type = "bit";
			    break;
			case 'S': // short 
			    return_type = "smallint";
			    break;
			case 'C':
			    return_type = "char(1)";
			    break;
			default:
			    throw new NoSuchMethodException( name );
			}
		    } else {
			throw new NoSuchMethodException( name );
		    }
		} else {
                    return_type = null;
		}
	    }
	    
	    // A returnval column is added only for a non-void return, and it is the last column, after
	    // all arguments.
	    if( return_type != null ) {
		has_return = true;
		
		if( first_type ) {
		    declare_stmt = DECLARE_START;
		    first_type = false;
		} else {
		    declare_stmt += ", ";
		}
		
		declare_stmt += "returnval " + return_type + " null"; // null to be safe
	    }
	    
	    // declare_stmt stays null when there is neither a column nor a return value.
	    if( declare_stmt != null ) {
		declare_stmt += " ) ON COMMIT PRESERVE ROWS";
	    }
	    	    
	    return arg_types;
	}
    }
