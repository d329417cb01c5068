package net.ralmelor.dstarquery;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * D-STAR Query program
 * 
 * Monitors a socket stream and executes external scripts
 * for ?D* inputs.
 * 
 *
 */
public final class DStarQuery {
	/**
	 * Class logger
	 */
	private final static Logger classlogger=Logger.getLogger(DStarQuery.class.getName());
	/**
	 * A pool of threads for the D-STAR interface connections
	 */
	private final static ExecutorService subthreads=Executors.newCachedThreadPool();

	/**
	 * Pattern for splitting entered command into command executable and arguments.
	 * Basically if the first token is quoted, the first group is the entire quoted piece;
	 * otherwise it's the first non-whitespace sequence.
	 * The 2nd group will be null if there are no arguments, otherwise it begins with at least
	 * one whitespace and then the non-whitespace stuff begins to get parsed in cmdargregex
	 */
	private final static Pattern cmdlineregex=Pattern.compile(
						"^(\"[^\"]++\"|\\S++)(\\s++\\S.*+)?+$");

	/**
	 * Pattern for splitting command into arguments. Can be optional (null) arguments
	 * if the thing was in quotes.
	 */
	private final static Pattern cmdargregex=Pattern.compile(
							"\\s++(\"[^\"]++\"|\\S++)"
							);

	/**
	 * Match query against registered commands. Returns the command to be executed, and
	 * optionally the arguments
	 */
	private final static Pattern queryregex=Pattern.compile(
						"^(\\S++)(\\s++\\S.*+)?+$");

	/**
	 * Java executable for use on MS or *nix systems. Other OS may need to be handled separately.
	 */
	private final static String JavaExe=System.getProperty("os.name").startsWith("Windows") ?
			Paths.get(System.getProperty("java.home"),"bin","java.exe").toString() :
			Paths.get(System.getProperty("java.home"),"bin","java").toString();

	/**
	 * List of registered Commands and their arguments, in alphabetic order, case independent.
	 * The returned map (commandList.entrySet()) is sorted by key.
	 * The map is only filled in the constructor. The contents of a fetched entry are shared though;
	 * make defensive copies before altering them.
	 */
	private final TreeMap<String,ProcessBuilder> commandList=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * If true (default) reply with error "xxx not found" if no executable found,
	 * otherwise don't send anything back if unknown.
	 * This allows multiple instances of this program to run, each one with it's own
	 * list of commands (so the command set isn't verbose), without causing reply flooding 
	 */
	private boolean replyUnknown=true;
	
	/**
	 * Number of seconds for the forked processes, that executes the query, to elapse before the thread gives up
	 */
	private long proctimeoutsecs=30;

	/**
	 * Listen to D-STAR App connections
	 * 
	 */
	public DStarQuery(Properties props){
		TreeMap<String,String> tmap=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		props.forEach((k,v) -> tmap.put(k.toString(),v.toString().trim()));
		
		tmap.forEach((String k,String v) -> {
			switch(k.toLowerCase()) {
			case "replyunknown":
				try {replyUnknown=Boolean.parseBoolean(v);}catch(Exception e){classlogger.warning("replyUnknown not boolean value="+v);}
				break;
			case "dstarradioport":
				// Connection to D-STAR App is started once all settings are in
				break;
			case "processtimeout":
				try {proctimeoutsecs=Long.parseUnsignedLong(v);} catch(NumberFormatException e) {classlogger.warning("ProcessTimeout not long value="+v);}
				break;
			default:
				// Parse command
				List<String> clist=parseCommandLine(v);
				if (!clist.isEmpty()) {
					// Run jar files through the Java executable
					if (clist.get(0).endsWith(".jar")) {
						clist.add(0,"-jar"); clist.add(0,JavaExe);
					}
					commandList.put(k,new ProcessBuilder(clist).redirectErrorStream(true));
				}
			}
		});

		// Start waiting for connection from D-STAR App
		String radioport=tmap.get("DStarRadioPort");
		if (radioport!=null)
			try {
				subthreads.execute(new DStarIntfConn(radioport));
			}catch(Exception e){classlogger.severe("DStarRadioPort not valid; value="+radioport);}

		// Output our commands to console
		StringJoiner sw=new StringJoiner(System.getProperty("line.separator"),"",System.getProperty("line.separator"));
		sw.add("Installed Commands");
		commandList.forEach((k,v) -> sw.add(k+'='+v.command()));
		classlogger.info(sw.toString());
	}

	/**
	 * Start the D-STAR Query program
	 * @param args Properties files with the settings and commands
	 * @throws IOException If a properties file can't be read
	 */
	public static void main(String[] args) throws IOException {
		Properties props=new Properties();
		for(String arg:args)
			try(Reader reader=new FileReader(arg,StandardCharsets.UTF_8)){
				props.load(reader);
			}
		new DStarQuery(props);
	}

	/**
	 * Strip quotes from the start and end of a string if both are present
	 * @param cmdarg String containing the quoted element
	 * @return Dequoted string
	 */
	private static String StripQuotes(String cmdarg) {
		if (cmdarg.length()>1&&cmdarg.startsWith("\"")&&(cmdarg.endsWith("\"")))
			return cmdarg.substring(1,cmdarg.length()-1);
		else
			return cmdarg;
	}
	

	/**
	 * Open interface to a D-STAR Application
	 * 
	 * @param is D-STAR Application output stream
	 * @param os D-STAR Application input stream
	 */
	public void OpenDStarIntf(InputStream is, OutputStream os) {
		subthreads.execute(new DStarIntfConn(is,os));
	}

	/**
	 * Monitor input from D-STAR connection
	 *
	 */
	private class DStarIntfConn implements Runnable {
		/**
		 * Read input from radio
		 */
		private final InputStream is;
		
		/**
		 * Reply to user of D-STAR
		 */
		private final OutputStream os;
		
		/**
		 * Threads running the query commands
		 */
		private final ExecutorService thrdpool=Executors.newCachedThreadPool();

		/**
		 * Monitor D-STAR interface
		 * @param radioport Host:Port to connect to
		 */
		private DStarIntfConn(String radioport){
			try {
				int colon=radioport.lastIndexOf(':');
				Socket s=(colon<0)?
						new Socket("127.0.0.1",Integer.parseUnsignedInt(radioport)):
						new Socket(radioport.substring(0,colon),Integer.parseUnsignedInt(radioport.substring(colon+1)));
				is=s.getInputStream();
				os=s.getOutputStream();
			} catch (IOException|NumberFormatException e) {
				RuntimeException re=new RuntimeException(radioport,e);
				re.setStackTrace(e.getStackTrace());
				throw re;
			}
		}

		/**
		 * Monitor D-STAR Application streams
		 * @param is D-STAR Application output stream
		 * @param os D-STAR Application input stream
		 */
		private DStarIntfConn(InputStream is, OutputStream os) {
			this.is=is;
			this.os=os;
		}

		/**
		 * Buffer for query, ?D* at beginning removed
		 */
		private final char[] buffer=new char[512];

		/**
		 * Accumulate query
		 */
		@Override
		public void run() {
			int i=0,bytein=-1;
			for (;;) {
				try {
					if((bytein=is.read())<0)
						throw new EOFException("Read error");
				}catch(IOException e) {
					classlogger.log(Level.SEVERE,"Reading query",e);
					System.exit(4);
				}
				switch(bytein){
					case '?':
						if(i>3)
							thrdpool.execute(new answerQuery(os,new String(buffer,3,i-3)));
					case '\n':
					case '\r':					
						i=0;
					default: 
				}
				switch(i) {
					case 0: if(bytein=='?')	i=1;	break;
					case 1: if(bytein=='D')	i=2;	else i=0;	break;
					case 2: if(bytein=='*')	i=3;	else i=0;	break;
					default: if(i==buffer.length)	i=0;	else buffer[i++]=(char)bytein;
				}
			}
		}
	}

	/**
	 * Parse command-line into list of arguments
	 * @param fullcommand Command & arguments
	 * @return List of items in command line
	 */
	private static List<String> parseCommandLine(String fullcommand) {
		try(Reader reader=new StringReader(fullcommand)){
			StreamTokenizer stok=new StreamTokenizer(reader);
			stok.ordinaryChars('0', '9');
			stok.ordinaryChar('.');
			stok.ordinaryChar('-');
			stok.ordinaryChar('/');
			stok.wordChars('!', 254);
			String quote=null;
			StringJoiner quotedstr=null;
			List<String> retlist=new ArrayList<>();
		    while (stok.nextToken() != StreamTokenizer.TT_EOF) {
		    	if (quote==null) {
		    		// Start quote string
		    		
		    		// Quote, apostrophe
		    		int tq=stok.sval.charAt(0);
		    		if ((tq=='\'')||(tq=='"')) {
		    			quote=stok.sval.substring(0,1);
		    			if (stok.sval.length()==1)
		    				quotedstr=new StringJoiner(" "," ","");
		    			else {
		    				if (stok.sval.endsWith(quote)) {
		    					retlist.add(stok.sval.substring(1,stok.sval.length()-1));
		    					quote=null;
		    				} else {
		    					quotedstr=new StringJoiner(" ");
		    					quotedstr.add(stok.sval.substring(1));
		    				}
		    			}
		    		} else
		    			retlist.add(stok.sval);
		    	} else {
		    		// Continue/end quote string
		    		if (stok.sval.endsWith(quote)) {
		    			if(stok.sval.length()==1)
		    				quotedstr.add("");
		    			else
		    				quotedstr.add(stok.sval.substring(0,stok.sval.length()-1));
		    			retlist.add(quotedstr.toString());
		    			quote=null;
		    		} else
		    			quotedstr.add(stok.sval);
		    	}
		    }

			return retlist;
		}catch(IOException e){
			classlogger.log(Level.WARNING,fullcommand,e);
			return Collections.emptyList();
		}
	}

	/**
	 * Execute command that was found
	 * 
	 *
	 */
	private class answerQuery implements Runnable {
		/**
		 * Where to send output
		 */
		private final OutputStream socketOut;

		/**
		 * Command expanded with parameters
		 */
		private final ProcessBuilder pb;
		/**
		 * Query
		 */
		private final String query;

		private answerQuery(OutputStream os,String queryIn){
			socketOut=os;
			query=queryIn.trim();
			ProcessBuilder tpb=null;
			Matcher querymatcher;
			if((querymatcher=DStarQuery.queryregex.matcher(query)).matches()){
				tpb=commandList.get(querymatcher.group(1));
				if (tpb!=null) {
					// Command is querymatcher.group(1), arguments (if any) are in querymatcher.group(2)
					if ((querymatcher.group(2)!=null)&&(!querymatcher.group(2).isEmpty())) {
						Matcher argmatch=cmdargregex.matcher(querymatcher.group(2));
						if (argmatch.find()) {
							tpb=new ProcessBuilder(new LinkedList<>(tpb.command()));
							tpb.redirectErrorStream(true);
							tpb.command().add(StripQuotes(argmatch.group(1)));
							while(argmatch.find())
								tpb.command().add(StripQuotes(argmatch.group(1)));
						}
					}
				}
			}
			pb=tpb;
		}

		@Override
		public void run() {
			try{
				if (pb==null){
					if (query.equalsIgnoreCase("cmds"))
						socketOut.write(commandList
									.keySet().stream()
									.collect(Collectors.joining("\r\n","\r\nAvailable Commands\r\n","\r\n"))
									.getBytes(StandardCharsets.UTF_8));
					else if (replyUnknown)
						socketOut.write(query.concat(" not found\r\n").getBytes(StandardCharsets.UTF_8));
				} else {
					try{
						Process pc=pb.start();
						Future<ByteArrayOutputStream> pcoutput=inputstreams.submit(() ->{
							try {
								ByteArrayOutputStream baos1=new ByteArrayOutputStream(4096);
								InputStream is=pc.getInputStream();
								for(int in=is.read(); in>-1; in=is.read())
									baos1.write(in);
								return baos1;
							} catch(IOException e1) {
								return null;
							}
						});
						boolean toolong=false;
						try{
							toolong=!pc.waitFor(proctimeoutsecs,TimeUnit.SECONDS);
						}catch(InterruptedException ie) {toolong=true;}
						if (toolong) {
							pc.destroy();
							pcoutput.cancel(true);
							throw new IllegalMonitorStateException(query+" taking over "+proctimeoutsecs+" seconds");
						}
						ByteArrayOutputStream baos=pcoutput.get();
						if (baos==null)
							baos=new ByteArrayOutputStream();
						if (pc.exitValue()!=0)
							baos.write(("\r\n"+query+" returned "+pc.exitValue()+"\r\n").getBytes(StandardCharsets.UTF_8));
						if (baos.size()>0)
							baos.writeTo(socketOut);
					}catch(IOException|IllegalMonitorStateException|InterruptedException|ExecutionException e) {
						classlogger.log(Level.WARNING,query,e);
						socketOut.write(("Unable to execute "+query+"\r\n").getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch(IOException e){
				classlogger.log(Level.WARNING,"socket",e);
			}
		}
	}

	/**
	 * Threads reading the output of started processes
	 */
	private static ExecutorService inputstreams=Executors.newCachedThreadPool();
}
