/*
 * Tests drive the worker end to end: each test sends a request line to a DatabaseServer and
 * compares the reply text, which holds what the invoked code printed, a "values:" line, "row:"
 * lines and an "exception:" line, ending in "done". One server, built before the class and stopped
 * after it, is shared by every test but startAndStop, so the result set counter and the static
 * connection in Procs carry over from test to test.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import server.DatabaseServer;

/**
 * Runs each job through the stand-in server and a real worker process. The installed class
 * x.Procs is compiled into a folder outside the class path, so it reaches the worker only
 * through SAClassLoader.
 */
public class SAJvmTest {
	/**
	 * rows keeps its own in-memory HSQLDB connection in a static field, so the result sets it
	 * returns stay open after it returns; even rows get NULL in column b.
	 */
	private static final String PROCS =
	    "package x;\n" +
	    "import java.math.BigDecimal;\n" +
	    "import java.sql.*;\n" +
	    "public class Procs {\n" +
	    "  static Connection con = null;\n" +
	    "  public static int add( int a , int b ) { return a + b; }\n" +
	    "  public static String types( boolean z , byte b , char c , double d , float f , long j ,\n" +
	    "      short s , BigDecimal m , Date t , Time u , Integer i ) {\n" +
	    "    return z + \" \" + b + c + d + f + j + s + m + t + u + i; }\n" +
	    "  public static void out( int[] i , String[] s , double[] d , Long[] l , BigDecimal[] m ) {\n" +
	    "    i[0] *= 2; s[0] += \"!\"; d[0] /= 2; l[0] += 1; m[0] = m[0].negate(); }\n" +
	    "  public static String hello( String who ) { System.out.println( \"hello \" + who ); return who; }\n" +
	    "  public static void fail() { throw new IllegalStateException( \"boom\" ); }\n" +
	    "  public static void rows( int n , ResultSet[] rs ) throws SQLException {\n" +
	    "    if( con == null ) con = DriverManager.getConnection( \"jdbc:hsqldb:mem:procs\" , \"SA\" , \"\" );\n" +
	    "    Statement s = con.createStatement();\n" +
	    "    s.execute( \"CREATE TABLE IF NOT EXISTS t( a INT , b VARCHAR(10) , c DECIMAL(10,2) , d DOUBLE , e DATE )\" );\n" +
	    "    s.execute( \"DELETE FROM t\" );\n" +
	    "    for( int i = 1 ; i <= n ; i++ )\n" +
	    "      s.execute( \"INSERT INTO t VALUES( \" + i + \" , \" + ( i % 2 == 0 ? \"NULL\" : \"'r\" + i + \"'\" ) +\n" +
	    "                 \" , \" + i + \".25 , 0.5 , DATE '2026-01-02' )\" );\n" +
	    "    rs[0] = con.createStatement().executeQuery( \"SELECT * FROM t ORDER BY a\" );\n" +
	    "    rs[1] = con.createStatement().executeQuery( \"SELECT COUNT(*) AS n FROM t\" );\n" +
	    "  }\n" +
	    "}\n";

	private static DatabaseServer server = null;

	/**
	 * Bounds request's wait loop, which otherwise keeps waiting as long as the worker is alive.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds( 60 );

	@BeforeClass
	public static void start() throws Exception {
	    File folder = Files.createTempDirectory( "procs" ).toFile();
	    File source = new File( folder , "Procs.java" );
	    Files.write( source.toPath() , PROCS.getBytes() );
	    // The compiler's run gives 0 on success.
	    assertEquals( 0 , ToolProvider.getSystemJavaCompiler().run( null , null , null ,
		"-d" , folder.getPath() , source.getPath() ) );
	    // Only Procs.class is left, which DatabaseServer installs as x.Procs from its path
	    // x/Procs.class.
	    source.delete();
	    server = new DatabaseServer( folder );
	}

	@AfterClass
	public static void stop() throws Exception {
	    // A worker whose input is closed is expected to exit with code 0.
	    assertEquals( 0 , server.stop() );
	}

	@Test
	public void startAndStop() throws Exception {
	    // the end of the input ends the worker
	    assertEquals( 0 , new DatabaseServer( null ).stop() );
	    // so does a request code outside 2002 to 2005
	    DatabaseServer other = new DatabaseServer( null );
	    assertNull( other.request( "1" ) );
	    assertEquals( 0 , other.stop() );
	}

	@Test
	public void staticMethod() throws Exception {
	    // The arguments come back before the return value: 2 and 3, then 5.
	    assertEquals( "values: 2,3,5\ndone" , server.request( "2002 x.Procs.add(II)I 2 3" ) );
	    assertEquals( "values: 42,42\ndone" ,
		server.request( "2002 java.lang.String.valueOf(I)Ljava/lang/String; 42" ) );
	}

	@Test
	public void everyArgumentType() throws Exception {
	    // The values line shows z given as 1 as true, doubles and floats in E notation, and the
	    // Time as 3:04:05, while the method's own text has 03:04:05.
	    assertEquals( "values: 1,7,c,1.5E0,2.5E0,9,3,1.10,2026-01-02,3:04:05,5," +
			  "true 7c1.52.5931.102026-01-0203:04:055\ndone" ,
		server.request( "2002 x.Procs.types(ZBCDFJSLjava/math/BigDecimal;Ljava/sql/Date;" +
				"Ljava/sql/Time;Ljava/lang/Integer;)Ljava/lang/String; " +
				"1 7 c 1.5 2.5 9 3 1.10 2026-01-02 03:04:05 5" ) );
	}

	@Test
	public void outValues() throws Exception {
	    // Each array has one element, changed in place: 4*2=8, "hi" plus "!", 1.5/2=0.75, 10+1=11,
	    // and 2.5 negated.
	    assertEquals( "values: 8,hi!,0.75E0,11,-2.5\ndone" , server.request(
		"2002 x.Procs.out([I[Ljava/lang/String;[D[Ljava/lang/Long;[Ljava/math/BigDecimal;)V 4 hi 1.5 10 2.5" ) );
	}

	@Test
	public void resultSets() throws Exception {
	    // The first of the two result sets comes with the reply; column c is i plus .25, so row
	    // 150 has 150.25.
	    String reply = server.request( "2002 x.Procs.rows(I[Ljava/sql/ResultSet;)V 150" );
	    assertTrue( reply , reply.startsWith( "values: 150\nrow: 1,r1,1.25,0.5E0,2026-01-02\nrow: 2,null,2.25,0.5E0,2026-01-02\n" ) );
	    assertTrue( reply , reply.endsWith( "row: 150,null,150.25,0.5E0,2026-01-02\ndone" ) );
	    // One values line, 150 rows and "done" make 152 lines.
	    assertEquals( 152 , reply.split( "\n" ).length );
	    // the next result set, then none once 2004 has dropped those left
	    assertEquals( "row: 150\ndone" , server.request( "2003" ) );
	    // Leaves a fresh pair of result sets, so the empty reply to 2003 comes from 2004 and not
	    // from the sets running out.
	    server.request( "2002 x.Procs.rows(I[Ljava/sql/ResultSet;)V 1" );
	    assertEquals( "done" , server.request( "2004" ) );
	    assertEquals( "done" , server.request( "2003" ) );
	}

	@Test
	public void failures() throws Exception {
	    String reply = server.request( "2002 x.Procs.fail()V" );
	    // The stack trace is printed through the output stream before the exception line.
	    assertTrue( reply , reply.startsWith( "java.lang.IllegalStateException: boom\n\tat x.Procs.fail(" ) );
	    assertTrue( reply , reply.endsWith( "exception: java.lang.IllegalStateException: boom\ndone" ) );
	    reply = server.request( "2002 x.Nope.m()V" );
	    assertTrue( reply , reply.endsWith( "exception: java.lang.ClassNotFoundException: x.Nope\ndone" ) );
	    // Q is no known type letter, so no method matches.
	    reply = server.request( "2002 x.Procs.add(Q)I" );
	    assertTrue( reply , reply.endsWith( "exception: java.lang.NoSuchMethodException: x.Procs.add(Q)I\ndone" ) );
	    // "two" cannot become an int.
	    reply = server.request( "2002 x.Procs.add(II)I two 3" );
	    assertTrue( reply , reply.contains( "exception: java.sql.SQLException" ) );
	    // The worker still serves requests after each failure above.
	    assertEquals( "values: 1,1,2\ndone" , server.request( "2002 x.Procs.add(II)I 1 1" ) );
	}

	@Test
	public void output() throws Exception {
	    // Printed text comes ahead of the values line.
	    assertEquals( "hello world\nvalues: world,world\ndone" ,
		server.request( "2002 x.Procs.hello(Ljava/lang/String;)Ljava/lang/String; world" ) );
	}

	@Test
	public void remoteAccess() throws Exception {
	    // The text 2638;30 reaches OmniRequest as its port and timeout.
	    assertEquals( "OmniRequest port 2638 timeout 30\ndone" , server.request( "2005 2638;30" ) );
	}

	@Test
	public void loadedClasses() throws Exception {
	    // A void method with no arguments that prints nothing gives only "done".
	    assertEquals( "done" , server.request( "2002 sa.jvm.SAJvm.LoadedClasses.list()V" ) );
	}
}
