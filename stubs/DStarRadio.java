// A plain stand-in for the D-STAR radio application, for trying DStarQuery on one machine.
// Run: java stubs/DStarRadio.java 20010
// Listens on 127.0.0.1 at the port given and accepts DStarQuery's connection; each line typed
// is sent to DStarQuery as typed, and what comes back is printed as it arrives.
// When the input ends, the connection is closed.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DStarRadio {
	public static void main(String[] args) throws Exception {
		try(ServerSocket server=new ServerSocket(Integer.parseInt(args[0]),1,InetAddress.getByName("127.0.0.1"))){
			System.out.println("Waiting for DStarQuery on port "+server.getLocalPort());
			try(Socket s=server.accept()){
				System.out.println("DStarQuery connected; type queries such as ?D*cmds?");
				Thread replies=new Thread(() -> {
					try {
						s.getInputStream().transferTo(System.out);
					} catch(Exception e) {}
				});
				replies.setDaemon(true);
				replies.start();
				OutputStream os=s.getOutputStream();
				BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
				for(String line=in.readLine(); line!=null; line=in.readLine()) {
					os.write((line+"\n").getBytes(StandardCharsets.UTF_8));
					os.flush();
				}
			}
		}
	}
}
