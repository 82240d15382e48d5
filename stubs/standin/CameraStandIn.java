/*
 * Stand-in for the Wi-Fi video camera, which we do not have. A small JDK-only program: a search
 * responder (UDP) and an HTTP server, both on a loopback address, that keep the camera's state and
 * compute every answer from the requests they get (session, mode, recording, clips, monitor,
 * transfer, tags). Tests start and stop it in-process; `main` runs it alone.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CameraStandIn {

	/** The UDP port the app's search sends to. */
	public static final int SEARCH_PORT = 7872;
	static final String BOUNDARY = "camstandinpart";
	static final int MODE_SWITCH_MILLIS = 1000;
	/** How long the camera takes to prepare a transfer. */
	static final int TRANSFER_MILLIS = 1500;
	/** The clip every transfer serves: a small H.264 MP4 with a key frame each second. */
	public static final File CLIP = new File(System.getProperty("camera.clip", "stubs/standin/clip.mp4"));

	// Settings a test can turn.
	public volatile int camVer = 4;
	public volatile boolean wifiDirect = true;
	public volatile boolean sessionError = false;
	/** How long hello takes to answer, in milliseconds. */
	public volatile int helloDelayMillis = 0;
	/** The camera refuses MonitorStart, as when it is busy. */
	public volatile boolean monitorRefused = false;
	public volatile boolean continueFails = false;
	public volatile int[] disabledTags = {};
	public volatile int batteryLevel = 4;
	public volatile String powerType = "Battery";
	/** Answer every transfer with SizeError. */
	public volatile boolean sizeError = false;

	// The camera's state.
	private boolean session = false;
	private String camMode = "MonitorMP4Rec";
	private String camMotion = "Normal";
	private long recordStart = 0;
	private int recordedSeconds = 0;
	private final List<int[]> clips = new ArrayList<>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> markers = Collections.synchronizedList(new ArrayList<>());
	private final List<OutputStream> statusStreams = new ArrayList<>();
	/** The transfer in progress: its start time, or 0 when there is none. */
	private long transferStart = 0;
	private boolean transferSizeError = false;
	private int transfers = 0;
	private boolean monitor = false;
	private final List<Long> frameTimes = Collections.synchronizedList(new ArrayList<>());

	private final String host;
	private final DatagramSocket searchSocket;
	private final ServerSocket server;
	private volatile boolean running = true;

	public CameraStandIn(String host) throws IOException {
		this.host = host;
		InetAddress address = InetAddress.getByName(host);
		searchSocket = new DatagramSocket(null);
		searchSocket.setReuseAddress(true);
		searchSocket.bind(new InetSocketAddress(address, SEARCH_PORT));
		server = new ServerSocket(0, 50, address);
		thread(this::searchLoop);
		thread(this::acceptLoop);
		thread(this::statusLoop);
	}

	public static void main(String[] args) throws Exception {
		CameraStandIn camera = new CameraStandIn(args.length > 0 ? args[0] : "127.0.0.2");
		System.out.println("camera stand-in: search " + camera.host + ":" + SEARCH_PORT + ", http port " + camera.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		running = false;
		searchSocket.close();
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (OutputStream out : statusStreams) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			statusStreams.clear();
		}
	}

	/** Every request, as "METHOD path" or "Command[ Ctrl]" or "tag com", in order. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** The tag ids of the markers received. */
	public List<Integer> markers() {
		synchronized (markers) {
			return new ArrayList<>(markers);
		}
	}

	/** The seconds recorded in the clip with this 1-based index. */
	public synchronized int clipSeconds(int index) {
		return clips.get(index - 1)[1];
	}

	public synchronized boolean hasSession() {
		return session;
	}

	public synchronized String getCamMode() {
		return camMode;
	}

	public synchronized String getCamMotion() {
		return camMotion;
	}

	/** Sends the status to every open status stream now, as after a change. */
	public void statusChanged() {
		String part = statusJson();
		synchronized (this) {
			for (OutputStream out : new ArrayList<>(statusStreams)) {
				if (!writePart(out, part.getBytes(StandardCharsets.UTF_8))) {
					statusStreams.remove(out);
				}
			}
		}
	}

	private static void thread(Runnable run) {
		Thread thread = new Thread(run, "camera-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	// ----- search -----

	private void searchLoop() {
		byte[] buffer = new byte[1024];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				searchSocket.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (field(request, "Command") == null) {
					continue;
				}
				log.add("SEARCH " + field(request, "Command"));
				byte[] reply = ("{\"Data\":{\"CameraName\":\"CameraStandIn\",\"Scheme\":\"http\",\"Host\":\""
						+ host + "\",\"Port\":" + getPort() + "}}").getBytes(StandardCharsets.UTF_8);
				searchSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop(), or one bad packet
			}
		}
	}

	// ----- HTTP -----

	private void acceptLoop() {
		while (running) {
			try {
				Socket socket = server.accept();
				thread(() -> serve(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void statusLoop() {
		while (running) {
			sleep(1000);
			statusChanged();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String[] requestLine = readLine(in).split(" ");
			int length = 0;
			String line;
			while (!(line = readLine(in)).isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			byte[] body = in.readNBytes(length);
			boolean keepOpen = handle(requestLine[0], requestLine[1],
					new String(body, StandardCharsets.UTF_8), out);
			if (!keepOpen) {
				socket.close();
			}
		} catch (IOException | RuntimeException e) {
			try {
				socket.close();
			} catch (IOException e2) {
			}
		}
	}

	/** Answers one request; returns true when the connection stays open as a stream. */
	private boolean handle(String method, String path, String body, OutputStream out) throws IOException {
		if (!method.equals("POST")) {
			log.add(method + " " + path);
		}
		switch (path) {
		case "/start.php":
			synchronized (this) {
				session = true;
			}
			reply(out, 200, "text/plain", "OK");
			return false;
		case "/cgi-bin/hello.cgi":
			sleep(helloDelayMillis);
			if (sessionError) {
				reply(out, 200, "application/json", "{\"Result\":\"SessionError\",\"Requested\":\"GetCamFeature\"}");
			} else {
				reply(out, 200, "application/json", "{\"Result\":\"Success\",\"Requested\":\"GetCamFeature\",\"Data\":{\"CamVer\":"
						+ camVer + ",\"WiFiDirect\":" + wifiDirect + "}}");
			}
			return false;
		case "/php/session_continue.php":
			if (continueFails || !hasSession()) {
				reply(out, 500, "text/plain", "session lost");
			} else {
				reply(out, 200, "text/plain", "OK");
			}
			return false;
		case "/php/session_finish.php":
			synchronized (this) {
				session = false;
			}
			reply(out, 200, "text/plain", "OK");
			return false;
		case "/cgi-bin/status.cgi":
			multipartHead(out);
			synchronized (this) {
				statusStreams.add(out);
			}
			statusChanged();
			return true;
		case "/cgi-bin/mjpeg.cgi":
			if (!isMonitor()) {
				reply(out, 503, "text/plain", "monitor off");
				return false;
			}
			multipartHead(out);
			// About ten frames a second while the monitor is on.
			// Frames are counted across streams, so a frame's colour names its entry in frameTimes.
			while (running && isMonitor()) {
				if (!writePart(out, jpeg(frameTimes.size()))) {
					break;
				}
				frameTimes.add(System.currentTimeMillis());
				sleep(100);
			}
			return false;
		case "/cgi-bin/cmd.cgi":
			command(body, out);
			return false;
		case "/cgi-bin/vtag.cgi":
			tag(body, out);
			return false;
		default:
			boolean ready;
			synchronized (this) {
				ready = transferStart != 0 && !transferSizeError && path.equals(transferPath())
						&& System.currentTimeMillis() - transferStart >= TRANSFER_MILLIS;
			}
			if (ready) {
				reply(out, 200, "video/mp4", Files.readAllBytes(CLIP.toPath()));
			} else {
				reply(out, 404, "text/plain", "not found");
			}
			return false;
		}
	}

	public synchronized boolean isMonitor() {
		return monitor;
	}

	/** When each monitor frame was sent, in milliseconds. */
	public List<Long> frameTimes() {
		synchronized (frameTimes) {
			return new ArrayList<>(frameTimes);
		}
	}

	/**
	 * A 160x90 JPEG of one solid colour that tells the frame count: red and green each carry four
	 * bits of it, so it repeats every 256 frames.
	 */
	static byte[] jpeg(int frame) throws IOException {
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color((frame % 16) * 16 + 8, (frame / 16 % 16) * 16 + 8, 128));
		g.fillRect(0, 0, 160, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The frame count, modulo 256, that a frame's red and green tell. */
	public static int frameIndex(int red, int green) {
		return red / 16 + green / 16 * 16;
	}

	private boolean indexMode() {
		return camMode.startsWith("VideoIndex");
	}

	private String transferPath() {
		return "/transfer/clip" + transfers + ".mp4";
	}

	private static String date(int[] clip) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(clip[2] * 1000L));
	}

	/** The Params of a command, as " name=value ..." in their order, for the log. */
	private static String params(String body) {
		int at = body.indexOf("\"Params\"");
		if (at < 0) {
			return "";
		}
		StringBuilder ret = new StringBuilder();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"[^\"]*\"|-?\\d+|true|false)").matcher(body.substring(at));
		while (m.find()) {
			ret.append(' ').append(m.group(1)).append('=').append(m.group(2).replace("\"", "").replace("\\/", "/"));
		}
		return ret.toString();
	}

	private void command(String body, OutputStream out) throws IOException {
		String command = field(body, "Command");
		String result = "Success";
		String data = "";
		boolean changed = false;
		synchronized (this) {
			if ("SetCamCtrl".equals(command)) {
				String ctrl = field(body, "Ctrl");
				log.add(command + " " + ctrl);
				changed = setCamCtrl(ctrl);
				if (!changed) {
					result = "Error";
				}
			} else {
				String entry = command + params(body);
				// The transfer status is polled back to back: it is logged once for each run.
				if (!log.isEmpty() && !entry.equals(log.get(log.size() - 1))) {
					log.add(entry);
				}
				int[] clip;
				switch (String.valueOf(command)) {
				case "GetMediaTotal":
					result = indexMode() ? "Success" : "Error";
					data = ",\"Data\":{\"TotalCount\":" + clips.size() + ",\"LastDate\":\""
							+ (clips.isEmpty() ? "" : date(clips.get(clips.size() - 1))) + "\"}";
					break;
				case "GetMediaInfo":
					int first = Integer.parseInt(field(body, "StartIndexNum"));
					int count = Math.min(Integer.parseInt(field(body, "ReqCount")), clips.size() - first + 1);
					StringBuilder list = new StringBuilder();
					for (int i = first; i < first + count && i >= 1; i++) {
						clip = clips.get(i - 1);
						list.append(list.length() > 0 ? "," : "").append("{\"IndexNum\":").append(clip[0])
								.append(",\"DateTime\":\"").append(date(clip)).append("\",\"Duration\":").append(clip[1]).append("}");
					}
					result = indexMode() && count >= 1 && first >= 1 ? "Success" : "Error";
					data = ",\"Data\":{\"RequestType\":\"" + (camMode.equals("VideoIndexMP4") ? "video/mp4" : "video/avchd")
							+ "\",\"ResCount\":" + count + ",\"MediaList\":[" + list + "]}";
					break;
				case "StartAvTransfer":
					int index = Integer.parseInt(field(body, "IndexNum"));
					clip = index >= 1 && index <= clips.size() ? clips.get(index - 1) : null;
					int start = Integer.parseInt(field(body, "StartTime"));
					int duration = Integer.parseInt(field(body, "Duration"));
					if (indexMode() && clip != null && start >= 0 && duration > 0 && start + duration <= clip[1]) {
						transferStart = System.currentTimeMillis();
						transferSizeError = sizeError || Long.parseLong(field(body, "FreeSpace")) < CLIP.length();
						transfers++;
					} else {
						result = "Error";
					}
					break;
				case "GetAvTransferStatus":
					if (transferStart == 0) {
						result = "Error";
					} else if (transferSizeError) {
						result = "SizeError";
					} else {
						long progress = Math.min(100, (System.currentTimeMillis() - transferStart) * 100 / TRANSFER_MILLIS);
						data = ",\"Data\":{\"ReadyStatus\":" + (progress == 100) + ",\"ProgressNumerator\":" + progress
								+ ",\"ProgressDenominator\":100,\"Path\":\"" + (progress == 100 ? transferPath() : "") + "\"}";
					}
					break;
				case "CancelAvTransfer":
					transferStart = 0;
					break;
				case "MonitorStart":
					if (monitorRefused) {
						result = "Error";
					} else {
						monitor = true;
					}
					break;
				case "MonitorStop":
					monitor = false;
					break;
				default:
					result = "Error";
					break;
				}
			}
		}
		reply(out, 200, "application/json", "{\"Result\":\"" + result + "\",\"Requested\":\"" + command + "\"" + data + "}");
		if (changed) {
			statusChanged();
		}
	}

	/** Applies a SetCamCtrl; false when the camera cannot do it in its state. */
	private boolean setCamCtrl(String ctrl) {
		boolean monitorMode = camMode.startsWith("Monitor");
		if ("RecStart".equals(ctrl) && monitorMode && camMotion.equals("Normal")) {
			camMotion = "Recording";
			recordStart = System.currentTimeMillis();
		} else if ("RecStop".equals(ctrl) && camMotion.equals("Recording")) {
			camMotion = "Normal";
			int seconds = (int) Math.max(1, (System.currentTimeMillis() - recordStart + 500) / 1000);
			recordedSeconds += seconds;
			clips.add(new int[] {clips.size() + 1, seconds, (int) (recordStart / 1000)});
		} else if (ctrl != null && ctrl.startsWith("Mode") && camMotion.equals("Normal")
				&& ctrl.substring(4).matches("Monitor|MonitorMP4Rec|VideoIndex|VideoIndexMP4")) {
			// Like a camera, it takes a moment to switch: the status shows the new mode a second later.
			String mode = ctrl.substring(4);
			thread(() -> {
				sleep(MODE_SWITCH_MILLIS);
				synchronized (this) {
					camMode = mode;
				}
				statusChanged();
			});
		} else {
			return false;
		}
		return true;
	}

	private void tag(String body, OutputStream out) throws IOException {
		String com = field(body, "com");
		log.add("tag " + com);
		if ("state".equals(com)) {
			StringBuilder ids = new StringBuilder();
			for (int id : disabledTags) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			reply(out, 200, "application/json",
					"{\"ret\":\"ok\",\"vals\":[{\"commands\":[{\"com\":\"putmk\",\"args\":[" + ids + "]}]}]}");
		} else if ("putmk".equals(com) && field(body, "tid") != null) {
			markers.add(Integer.valueOf(field(body, "tid")));
			reply(out, 200, "application/json", "{\"ret\":\"ok\"}");
		} else {
			reply(out, 200, "application/json", "{\"ret\":\"ng\"}");
		}
	}

	private synchronized String statusJson() {
		int recording = camMotion.equals("Recording") ? (int) ((System.currentTimeMillis() - recordStart) / 1000) : 0;
		return "{\"Result\":\"Success\",\"Requested\":\"GetCamStatus\",\"Data\":{\"CamMode\":\"" + camMode
				+ "\",\"CamMotion\":\"" + camMotion + "\",\"BatteryLevel\":" + batteryLevel
				+ ",\"PowerType\":\"" + powerType + "\",\"MediaRemains\":\""
				+ Math.max(0, 7200 - recordedSeconds - recording) / 60 + "min\"}}";
	}

	// ----- wire helpers -----

	static void reply(OutputStream out, int code, String type, String body) throws IOException {
		reply(out, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(head.getBytes(StandardCharsets.US_ASCII));
		all.write(body);
		out.write(all.toByteArray());
		out.flush();
	}

	/** The head of a stream of parts, which lasts until the connection closes. */
	static void multipartHead(OutputStream out) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** Writes one multipart part in one write; false when the stream is gone. */
	static boolean writePart(OutputStream out, byte[] body) {
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		try {
			part.write(("--" + BOUNDARY + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			part.write(body);
			part.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.write(part.toByteArray());
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		if (c == -1 && line.length() == 0) {
			throw new IOException("closed");
		}
		return line.toString();
	}

	/** The value of the first "name": "text" or "name": number in a JSON text, or null. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+|true|false))").matcher(json);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}
}
