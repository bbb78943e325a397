/*
 * Stand-in for the app's server: a small working replacement, on the JDK's com.sun.net.httpserver, on loopback.
 * Routes: /api (every call, dispatched on the "method" param: a GET's query, or a POST's url-encoded form body as the
 * calls that carry a password send it), /upload (the multipart picture upload),
 * /files/<name> (uploaded files and the seed's files). State lives in memory (Api); the operator's content comes from
 * the seed file stubs/server/seed.json (system property stub.seed overrides the path). Contract:
 * shared notes/server-contract.md. Runs in-process (start/stop) or on its own (main, port in args[0], default 8080).
 * No SMS is sent: the code goes to the system property stub.sms.<mobile>, and each /api URL's query to
 * stub.lastQuery, where the tests read them.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	static final int MAX_UPLOAD = 10 * 1024 * 1024;

	private final HttpServer http;
	private final Api api;
	private final File seedFiles;

	private StubServer(HttpServer http, File seed) {
		this.http = http;
		this.seedFiles = new File(seed.getAbsoluteFile().getParentFile(), "files");
		JSONObject seedJson;
		try {
			seedJson = new JSONObject(new String(Files.readAllBytes(seed.toPath()), UTF8));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the seed " + seed.getAbsolutePath() + ": " + e, e);
		}
		this.api = new Api("http://127.0.0.1:" + http.getAddress().getPort(), seedJson);
	}

	/** Starts the server on 127.0.0.1:port (0 = any free port). */
	public static StubServer start(int port) {
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		final StubServer s = new StubServer(http, new File(System.getProperty("stub.seed", "stubs/server/seed.json")));
		http.createContext("/api", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.handleApi(ex);
			}
		});
		http.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.handleUpload(ex);
			}
		});
		http.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.handleFile(ex);
			}
		});
		http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at http://127.0.0.1:" + s.port() + " (/api, /upload, /files/)");
	}

	private void handleApi(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody(), Integer.MAX_VALUE);
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		System.setProperty("stub.lastQuery", String.valueOf(query)); // the URL's query, as an access log keeps it
		if (body.length > 0) query = (query == null ? "" : query + "&") + new String(body, LATIN1);
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		JSONObject reply;
		synchronized (api) {
			reply = api.call(params);
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
	}

	// multipart/form-data, parsed by hand: text parts as UTF-8 fields, the first part with a filename as the file
	private void handleUpload(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody(), MAX_UPLOAD + 65536);
		Map<String, String> fields = new HashMap<String, String>();
		byte[] file = null;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (body != null && b >= 0) {
			String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
			byte[] delim = ("\r\n--" + boundary).getBytes(LATIN1);
			// prefix CRLF so that the first delimiter looks like the others
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			int pos = indexOf(data, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
				start += 2;
				int next = indexOf(data, delim, start);
				int head = indexOf(data, "\r\n\r\n".getBytes(LATIN1), start);
				if (next < 0 || head < 0 || head > next) break;
				String headers = new String(data, start, head - start, UTF8);
				String name = headerParam(headers, "name");
				byte[] content = new byte[next - head - 4];
				System.arraycopy(data, head + 4, content, 0, content.length);
				if (headerParam(headers, "filename") != null) {
					if (file == null) file = content;
				} else if (name != null) {
					fields.put(name, new String(content, UTF8));
				}
				pos = next;
			}
		}
		JSONObject reply;
		synchronized (api) {
			reply = body == null ? api.uploadFailure("file too large") : api.upload(file, fields);
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
	}

	private void handleFile(HttpExchange ex) throws IOException {
		readAll(ex.getRequestBody(), Integer.MAX_VALUE);
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] bytes;
		synchronized (api) {
			bytes = api.storedFile(name);
		}
		if (bytes == null && name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
			File f = new File(seedFiles, name);
			if (f.isFile()) bytes = Files.readAllBytes(f.toPath());
		}
		if (bytes == null) {
			send(ex, 404, "text/plain; charset=utf-8", ("no such file: " + name).getBytes(UTF8));
		} else {
			send(ex, 200, contentType(bytes, name), bytes);
		}
	}

	static String contentType(byte[] bytes, String name) {
		String image = Api.imageType(bytes);
		if (image != null) return "image/" + image;
		String n = name.toLowerCase();
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) continue;
			for (String item : line.split(";")) {
				item = item.trim();
				if (item.startsWith(key + "=")) return item.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// the whole body, or null when it is longer than max (the rest is drained)
	private static byte[] readAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		boolean tooLong = false;
		for (int n; (n = in.read(buf)) > 0; ) {
			if (out.size() + n > max) tooLong = true;
			if (!tooLong) out.write(buf, 0, n);
		}
		in.close();
		return tooLong ? null : out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
