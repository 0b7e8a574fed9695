// Stand-in for the servers the app names (config.example, the download hosts, ...): one HTTP
// server on 127.0.0.1 that the JVM's proxy setting (http.proxyHost/http.proxyPort) points every
// host at. It answers by path, computing each answer from the content folder (stubs/content).
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public final class StubServer {
	/** The folder the answers are computed from; a test may point it elsewhere. */
	public static File content = new File("stubs/content");
	private static HttpServer server;

	private StubServer() {
	}

	/** Starts the server once per JVM and points the proxy setting at it. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		try {
			if (path.startsWith("/config/") && path.endsWith(".xml"))
				body = hostConfig();
			else if (path.equals("/sys/ajsys.zip"))
				body = zip(new File(content, "系统文件"));
			else if (path.equals("/update/list.json"))
				body = updateList(new File(content, "update"));
			else if (path.equals("/dc/list"))
				body = Catalogue.list(new File(content, "catalogue"), exchange.getRequestURI().getHost(),
						exchange.getRequestURI().getRawQuery());
			else if (path.startsWith("/downloaddl/"))
				body = file("/catalogue/" + path.substring("/downloaddl/".length()));
			else
				body = file(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] file(String path) throws IOException {
		File f = new File(content, path);
		if (f.isDirectory())
			f = new File(f, "index.html");
		return f.isFile() && f.getCanonicalPath().startsWith(content.getCanonicalPath()) ? Files.readAllBytes(f.toPath())
				: null;
	}

	/** The host config the launcher reads: the system package's URL, MD5 and sizes. */
	private static byte[] hostConfig() throws Exception {
		File sys = new File(content, "系统文件");
		if (!sys.isDirectory())
			return null;
		byte[] zip = zip(sys);
		String xml = "<hosts><host version=\"1.0\" http=\"http://config.example/sys/ajsys.zip\" md5=\"" + md5(zip)
				+ "\" size=\"" + zip.length + "\" uzipsize=\"" + size(sys) + "\"/></hosts>\n";
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The update list: every file under update/files with its path, MD5 and size, the files' base
	 * URL and the description in update/desc.txt.
	 */
	private static byte[] updateList(File update) throws Exception {
		File files = new File(update, "files");
		if (!files.isDirectory())
			return null;
		List<File> all = new ArrayList<>();
		listFiles(files, all);
		JSONArray list = new JSONArray();
		for (File f : all) {
			JSONObject item = new JSONObject();
			item.put("FilePath", "/" + files.toPath().relativize(f.toPath()));
			item.put("FileMD5", md5(Files.readAllBytes(f.toPath())));
			item.put("FileSize", String.valueOf(f.length()));
			list.add(item);
		}
		JSONObject reply = new JSONObject();
		reply.put("Count", list.size());
		reply.put("HttpUrl", "http://www.updates.example/update/files");
		reply.put("Desc", new String(Files.readAllBytes(new File(update, "desc.txt").toPath()), StandardCharsets.UTF_8));
		reply.put("list", list);
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	private static void listFiles(File dir, List<File> out) {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files)
			if (f.isDirectory())
				listFiles(f, out);
			else
				out.add(f);
	}

	/** The folder's files zipped with GBK names relative to it, as the device's unzip expects. */
	static byte[] zip(File dir) throws IOException {
		if (!dir.isDirectory())
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.setEncoding("GBK");
			addToZip(zip, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + f.getName());
				entry.setTime(f.lastModified()); // the same bytes at each request, so the config's MD5 holds
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	static long size(File f) {
		if (f.isFile())
			return f.length();
		long total = 0;
		for (File child : f.listFiles())
			total += size(child);
		return total;
	}

	static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
