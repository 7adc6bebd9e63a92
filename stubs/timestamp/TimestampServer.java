/*
 * Stand-in for the timestamp server that myService asks (https://ts.timestamp.example/ts.php?ts=<hash>),
 * which can't be had here. It listens on this machine only and answers GET /ts.php?ts=<hash> with a
 * block over several lines: the hash and the time, signed with an EC key it makes when it starts.
 * The app asks it once the "ts_url" preference holds http://127.0.0.1:<port>/ts.php?ts=
 * Run alone: java -cp target/classes timestamp.TimestampServer [port]
 */
package timestamp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

public class TimestampServer {
	private final HttpServer server;
	private final KeyPair keys;

	public TimestampServer(int port) throws IOException, GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ts.php", this::handle);
		server.start();
	}

	/** The prefix the app's "ts_url" preference takes. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ts.php?ts=";
	}

	public void stop() {
		server.stop(0);
	}

	public String sign(String hash) throws GeneralSecurityException {
		String signed = "hash: " + hash + "\ntime: " + Instant.now() + "\n";
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(keys.getPrivate());
		signature.update(signed.getBytes(StandardCharsets.UTF_8));
		Base64.Encoder base64 = Base64.getMimeEncoder(64, new byte[]{'\n'});
		return "-----BEGIN SIGNED TIMESTAMP-----\n" + signed
				+ "key:\n" + base64.encodeToString(keys.getPublic().getEncoded()) + "\n"
				+ "signature:\n" + base64.encodeToString(signature.sign()) + "\n"
				+ "-----END SIGNED TIMESTAMP-----\n";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		byte[] body;
		int status = 200;
		try {
			if (query == null || !query.startsWith("ts=") || query.length() == 3) {
				status = 400;
				body = "no hash given\n".getBytes(StandardCharsets.UTF_8);
			} else {
				body = sign(query.substring(3)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		TimestampServer server = new TimestampServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Timestamp server at " + server.getUrl());
	}
}
