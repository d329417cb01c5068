/*
 * Tests DStarQuery by acting as the radio: each test opens a loopback server socket, lets
 * DStarQuery connect (or hands it one end of a self-made connection), writes "?D*word args?"
 * queries and compares the exact reply bytes. The settings() commands cover normal output, a
 * nonzero exit, a missing executable and a timeout. Sockets go into a static list and stay open,
 * so DStarQuery keeps reading. One test runs main in a child JVM from target/classes, so the
 * classes must be compiled there first.
 */
package net.ralmelor.dstarquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of DStarQuery, through the radio connection it opens
 *
 */
class DStarQueryTest {
	/**
	 * Sockets DStarQuery reads; kept open, as their end would exit the test JVM
	 */
	private final static List<Socket> open=new ArrayList<>();

	/**
	 * Java executable of this JVM
	 */
	private final static String java=Paths.get(System.getProperty("java.home"),"bin","java").toString();

	/**
	 * ProcessTimeout is set in settings() yet absent here, so the cmds reply lists command words
	 * only, after a CRLF-framed header.
	 */
	private final static String CMDS="\r\nAvailable Commands\r\nfail\r\nnosuch\r\nSay\r\nslow\r\n";
	/**
	 * The command's stdout and stderr lines arrive with the LF it wrote, then a CRLF-framed line
	 * carries its exit value 3.
	 */
	private final static String FAILED="out\nerr\n\r\nfail returned 3\r\n";

	/**
	 * Settings with test commands
	 */
	private static Properties settings() {
		Properties props=new Properties();
		// Shorter than the "sleep 5" command, so slow overruns and draws the "Unable to execute"
		// reply.
		props.setProperty("ProcessTimeout","1");
		// printf reuses its format for each argument, so the arguments "one two" and "three" yield
		// "x one two|x three|".
		props.setProperty("Say","printf 'x %s|'");
		props.setProperty("fail","sh -c \"echo out; echo err >&2; exit 3\"");
		props.setProperty("nosuch","/nonexistent/command");
		props.setProperty("slow","sleep 5");
		return props;
	}

	/**
	 * Start DStarQuery and return the radio side of its connection
	 * @param props Settings
	 * @param callerStreams true to hand DStarQuery the streams through OpenDStarIntf, false for DStarRadioPort
	 */
	private static Socket start(Properties props,boolean callerStreams) throws IOException {
		// Port 0 picks a free port and the backlog is 1; closing the server after accept leaves
		// the accepted socket open.
		try(ServerSocket server=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){
			if(callerStreams) {
				Socket line=new Socket(server.getInetAddress(),server.getLocalPort());
				open.add(line);
				// Connecting to its own server gives the test one end of the connection; accept
				// below returns the other end as the radio side.
				new DStarQuery(props).OpenDStarIntf(line.getInputStream(),line.getOutputStream());
			} else {
				props.setProperty("DStarRadioPort",Integer.toString(server.getLocalPort()));
				new DStarQuery(props);
			}
			Socket radio=server.accept();
			// A read timeout turns a missing reply into a failure instead of a hang.
			radio.setSoTimeout(20000);
			open.add(radio);
			return radio;
		}
	}

	/**
	 * Send queries and check what comes back
	 */
	private static void assertReply(Socket radio,String queries,String expected) throws IOException {
		radio.getOutputStream().write(queries.getBytes(StandardCharsets.UTF_8));
		// readNBytes takes exactly the expected length, so any later bytes are left for the next
		// call; all texts are ASCII, so char and byte counts agree.
		assertEquals(expected,new String(radio.getInputStream().readNBytes(expected.length()),StandardCharsets.UTF_8));
	}

	@Test
	void mainAnswersUntilTheRadioCloses(@TempDir Path dir) throws Exception {
		try(ServerSocket server=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){
			server.setSoTimeout(20000);
			Path file=dir.resolve("test.properties");
			Files.writeString(file,"dstarradioport = "+server.getLocalPort()+"\nSay = printf 'x %s|'\n");
			Process child=new ProcessBuilder(java,"-cp","target/classes",DStarQuery.class.getName(),file.toString())
					.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
			try(Socket radio=server.accept()){
				radio.setSoTimeout(20000);
				assertReply(radio,"?D*say a?","x a|");
			}
			assertTrue(child.waitFor(20,TimeUnit.SECONDS));
			// Closing the radio socket ends the child, which exits with 4.
			assertEquals(4,child.exitValue());
		}
	}

	@Test
	void settingsAreLogged() throws IOException {
		int closedport;
		// Closing the socket frees the port, so DStarQuery's connect fails and logs the SEVERE
		// record.
		try(ServerSocket s=new ServerSocket(0)){closedport=s.getLocalPort();}
		List<LogRecord> records=new ArrayList<>();
		Handler handler=new Handler() {
			@Override public void publish(LogRecord r) {records.add(r);}
			@Override public void flush() {}
			@Override public void close() {}
		};
		Logger logger=Logger.getLogger(DStarQuery.class.getName());
		logger.addHandler(handler);
		Properties props=new Properties();
		props.setProperty("DStarRadioPort",Integer.toString(closedport));
		// A negative timeout gives the first record, a WARNING.
		props.setProperty("ProcessTimeout","-1");
		props.setProperty("tool","tool.jar \"an arg\"");
		new DStarQuery(props);
		logger.removeHandler(handler);
		assertEquals(3,records.size());
		assertEquals(Level.WARNING,records.get(0).getLevel());
		assertEquals(Level.SEVERE,records.get(1).getLevel());
		assertTrue(records.get(2).getMessage().startsWith("Installed Commands"));
		// A first word ending in .jar runs through this JVM's java -jar, and the quoted "an arg"
		// stays one argument.
		assertTrue(records.get(2).getMessage().contains("tool=["+java+", -jar, tool.jar, an arg]"));
	}

	@Test
	void cmdsListsTheWords() throws IOException {
		assertReply(start(settings(),false),"?D*cmds?",CMDS);
	}

	@Test
	void commandAnswersWithItsOutput() throws IOException {
		Socket radio=start(settings(),false);
		// Word matching ignores case, since "sAY" runs the Say command.
		assertReply(radio,"?D*sAY \"one two\" three?","x one two|x three|");
		// A lone unmatched quote is passed on as a literal argument.
		assertReply(radio,"?D*say \"?","x \"|");
		assertReply(radio,"?D*cmds?",CMDS);
	}

	@Test
	void failedCommandAddsItsExitValue() throws IOException {
		assertReply(start(settings(),false),"?D*fail?",FAILED);
	}

	@Test
	void commandThatCannotRun() throws IOException {
		Socket radio=start(settings(),false);
		assertReply(radio,"?D*nosuch?","Unable to execute nosuch\r\n");
		assertReply(radio,"?D*slow?","Unable to execute slow\r\n");
	}

	@Test
	void unknownWord() throws IOException {
		assertReply(start(settings(),false),"?D*nothing?","nothing not found\r\n");
		Properties props=settings();
		props.setProperty("ReplyUnknown","false");
		// With ReplyUnknown false the unknown word gets no reply, so the first bytes back come
		// from fail.
		assertReply(start(props,false),"?D*nothing??D*fail?",FAILED);
	}

	@Test
	void callerStreams() throws IOException {
		assertReply(start(settings(),true),"?D*cmds?",CMDS);
	}

	@Test
	void queryParsing() throws Exception {
		Socket radio=start(settings(),false);
		// Split over several writes
		radio.getOutputStream().write("?D*cm".getBytes(StandardCharsets.UTF_8));
		// The pause lets the first fragment arrive before the rest.
		Thread.sleep(100);
		assertReply(radio,"ds?",CMDS);
		// CR or LF drop an unfinished query, and so do more than 509 characters
		assertReply(radio,"?D*nothing\r?D*noth\ning?D*"+"x".repeat(510)+"?D*fail?",FAILED);
		// The ? that ends a query starts the next
		assertReply(radio,"?D*nothing?D*fail?","nothing not found\r\n"+FAILED);
	}
}
