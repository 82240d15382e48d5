/*
 * Runs HttpClientBase against a small socket server on loopback and records how each GET ends.
 * serve opens the server on a free port and answers each connection on a daemon thread, using the
 * test's callback to choose a reply from the request head. get builds the connection info from
 * that server, sends the request, and waits up to 5 seconds for the first terminal callback, which
 * completes a future. serve must run before get, because get reads the server field. tearDown
 * closes the socket, which ends the accept loop.
 */
package com.renvetro.cam_coach_v1.platform.http;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP client that every camera request goes through: how a request ends. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private ServerSocket server;

	@After
	public void tearDown() throws IOException {
		server.close();
	}

	/** Answers each connection with what answer writes for its request head. */
	private void serve(BiConsumer<String, Socket> answer) throws IOException {
		// Port 0 lets the system choose a free port; get reads it back through getLocalPort.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				// Connections are handled one at a time, and the socket closes when answer
				// returns, so each reply ends with the close.
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					StringBuilder head = new StringBuilder();
					// Reads the request line and the headers up to the blank line. Each line is
					// stored with a trailing LF, so a header can be matched as "\nName: value\n".
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						head.append(line).append('\n');
					}
					answer.accept(head.toString(), socket);
				} catch (IOException e) {
					// closed by tearDown
				}
			}
		});
		// As a daemon, the accept thread cannot keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	private static void write(Socket socket, String text) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			// Wrapped because the BiConsumer lambdas that call write cannot throw a checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/** Sends a GET with user and password; returns how it ended: "completed <body>" or "error <code>". */
	private String get(String path) throws Exception {
		HttpClientBase client = new HttpClientBase();
		client.init();
		HttpConnectInfo info = new HttpConnectInfo();
		info.scheme = "http";
		info.host = server.getInetAddress().getHostAddress();
		info.port = server.getLocalPort();
		info.path = path;
		info.user = "user";
		info.pass = "pass";
		// Only the first completion counts; any later callback leaves the recorded result
		// unchanged.
		CompletableFuture<String> end = new CompletableFuture<>();
		StringBuilder body = new StringBuilder();
		client.requestGet(info, new HttpClientCommunication.Callback() {
			@Override
			public void onResponseError(int code) {
				end.complete("error " + code);
			}

			@Override
			public void onRequestError() {
				end.complete("request error");
			}

			@Override
			public void onResponseCompleted() {
				end.complete("completed " + body);
			}

			@Override
			public void onResponseStarted(int code, long length, String type) {
			}

			@Override
			public void onResponseProgress(byte[] data, int size) {
				// Body chunks accumulate here, and onResponseCompleted reports them together.
				body.append(new String(data, 0, size, StandardCharsets.US_ASCII));
			}
		}, 0, false);
		try {
			// If no terminal callback arrives within 5 seconds, get throws a TimeoutException and
			// the test fails; deinit runs either way.
			return end.get(5, TimeUnit.SECONDS);
		} finally {
			client.deinit();
		}
	}

	@Test
	public void unauthorizedEndsOrRetriesWithBasicCredentials() throws Exception {
		serve((head, socket) -> {
			// This is the Authorization header the client must send for the user and pass set in
			// get.
			if (head.contains("\nAuthorization: Basic dXNlcjpwYXNz\n")) {
				write(socket, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok");
			} else if (head.startsWith("GET /challenge ")) {
				write(socket, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			} else {
				write(socket, "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			}
		});
		// A 401 without a WWW-Authenticate challenge ends as error 401. With a Basic challenge,
		// the client retries with the credentials and receives ok.
		assertEquals("error 401", get("/plain"));
		assertEquals("completed ok", get("/challenge"));
	}

	@Test
	public void aConnectionLostInTheBodyIsAnError() throws Exception {
		serve((head, socket) -> {
			// The head promises 100 bytes, but only 10 are sent.
			write(socket, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\n0123456789");
			try {
				Thread.sleep(300);
				// With linger on and a timeout of 0, the close that follows resets the connection
				// instead of ending the stream normally.
				socket.setSoLinger(true, 0);
			} catch (InterruptedException | IOException e) {
			}
		});
		// A body cut short ends in onResponseError with the status already received (200), not in
		// completion.
		assertEquals("error 200", get("/clip"));
	}
}
