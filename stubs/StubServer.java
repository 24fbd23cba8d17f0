/*
 * Stand-in for the servers the app calls that can't be had here: api.example (checkver.php,
 * download_success.php), the parse service m.videoparse.example (parse_m3u8.php) and the video hosts
 * (pages, playlists, MPEG-TS segments, plain files). One loopback HTTP server; the app reaches it
 * through the JVM's http.proxyHost/http.proxyPort, so a proxied request's URI is the whole URL.
 * Any other URL is the file at its path under the served folder, whatever the host; Range answered,
 * but for a URL with a query: a script's output comes whole, as from scripts that ignore Range.
 *
 * A video page names its streams as <a class="stream" href="...">, its site as
 * <meta name="source" content="...">; a page with <a class="api" href="..."> links asks for the
 * TYPE CUSTOM reply, with the metas ts, te and ref.
 *
 *   java stubs/StubServer.java <folder> <port> <current version>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {

	private final File root;
	private final int version;
	private HttpServer server;

	/** folder: the files served, and reports.log, where download_success.php records each report */
	public StubServer(File folder, int version) {
		this.root = folder;
		this.version = version;
	}

	public static void main(String[] args) throws IOException {
		int port = new StubServer(new File(args[0]), Integer.parseInt(args[2]))
				.start(Integer.parseInt(args[1]));
		System.out.println("stub server on 127.0.0.1:" + port);
	}

	/** port 0 takes a free one; returns the port */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String query = String.valueOf(uri.getRawQuery());
		int status = 200;
		byte[] body;
		if (path.endsWith("/checkver.php")) {
			Matcher ver = Pattern.compile("(?:^|&)ver=(\\d+)").matcher(query);
			boolean old = ver.find() && Integer.parseInt(ver.group(1)) < version;
			body = (old ? "400isold" : "current").getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/download_success.php")) {
			Files.write(new File(root, "reports.log").toPath(), (query + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/parse_m3u8.php")) {
			File page = fileOf(query.substring(query.indexOf("url=") + 4));
			status = page == null ? 404 : 200;
			body = page == null ? new byte[0] : encode(parse(new String(Files.readAllBytes(page.toPath()),
					StandardCharsets.UTF_8)));
		} else {
			File file = fileOf(uri.toString());
			byte[] data = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (file == null) {
				status = 404;
			} else if (range != null && uri.getQuery() == null) {
				from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				status = 206;
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
			body = Arrays.copyOfRange(data, from, data.length);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** the served file at the URL's path, or null */
	private File fileOf(String url) {
		try {
			File file = new File(root, URI.create(url).getPath());
			return file.isFile() ? file : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** the parse service's reply for a video page, before encoding */
	static String parse(String page) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><video>");
		xml.append("<title>").append(escape(find(page, "<title>(.*?)</title>"))).append("</title>");
		xml.append("<R source=\"").append(escape(meta(page, "source"))).append("\"></R>");
		String links = "<a class=\"stream\" href=\"([^\"]*)\"";
		if (page.contains("<a class=\"api\"")) {
			xml.append("<TYPE>CUSTOM</TYPE>");
			for (String name : new String[] { "ts", "te", "ref" }) {
				xml.append('<').append(name).append('>').append(escape(meta(page, name)))
						.append("</").append(name).append('>');
			}
			links = "<a class=\"api\" href=\"([^\"]*)\"";
		}
		Matcher link = Pattern.compile(links).matcher(page);
		while (link.find()) {
			xml.append("<U>").append(escape(link.group(1))).append("</U>");
		}
		return xml.append("</video>").toString();
	}

	/** as the app's encryptRenteno: Base64 in lines of 76, XOR with the key, hex */
	static byte[] encode(String reply) {
		byte[] bs = (Base64.getMimeEncoder(76, new byte[] { '\n' })
				.encodeToString(reply.getBytes(StandardCharsets.UTF_8)) + "\n").getBytes(StandardCharsets.US_ASCII);
		byte[] key = new byte[256]; // 256-byte XOR key, placeholder values as in the app
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bs.length; i++) {
			hex.append(String.format("%02x", (bs[i] ^ key[i % 256]) & 0xff));
		}
		return hex.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static String meta(String page, String name) {
		return find(page, "<meta name=\"" + name + "\" content=([\"'])(.*?)\\1");
	}

	private static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(page);
		return m.find() ? m.group(m.groupCount()) : "";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
