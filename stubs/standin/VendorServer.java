package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's licence and content server (http://wap.samplecorp.example/mrq), which
 * cannot be had: it refuses every request with 403 Forbidden, so no licence is ever granted. The
 * emulator reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Each
 * request is printed and kept (URL and body) for whoever wants to see what the deck sent.
 */
public class VendorServer implements HttpHandler {
	/** The requests seen so far: "METHOD url" strings and their bodies, in pairs. */
	public static final Vector requests = new Vector();

	private final HttpServer server;

	public VendorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] chunk = new byte[1024];
		for (int n; (n = in.read(chunk)) > 0;) {
			body.write(chunk, 0, n);
		}
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		synchronized (requests) {
			requests.addElement(line);
			requests.addElement(body.toByteArray());
		}
		System.out.println("VendorServer: " + line + " (" + body.size() + " bytes) -> 403");
		exchange.sendResponseHeaders(403, -1);
		exchange.close();
	}

	/** Runs the server on the port given (default 8089) until the process ends. */
	public static void main(String[] args) throws IOException {
		VendorServer server = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("VendorServer: refusing every request on 127.0.0.1:" + server.getPort());
	}
}
