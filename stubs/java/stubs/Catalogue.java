// Part of StubServer: the download centre's catalogue, computed from a folder tree. Every file
// and folder gets an id by its place in the sorted tree (the root is 0); a listing or a search
// answers 20 items a page, in the JSON the download centre reads.
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {
	static final int PAGE = 20;

	private Catalogue() {
	}

	/**
	 * query: id (folder), page (0-based), cond ("" lists the folder, "S"+keyword searches its
	 * files below it), path (echoed as parentpath), param ("&nExt='.a','.b'" keeps those
	 * extensions).
	 */
	static byte[] list(File root, String host, String rawQuery) throws Exception {
		Map<String, String> q = new HashMap<>();
		for (String pair : rawQuery.split("&"))
			if (pair.contains("="))
				q.put(pair.substring(0, pair.indexOf('=')),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		List<File> nodes = new ArrayList<>();
		number(root, nodes);
		int id = Integer.parseInt(q.getOrDefault("id", "0"));
		File folder = id == 0 ? root : id < nodes.size() ? nodes.get(id) : null;
		if (folder == null || !folder.isDirectory())
			return null;
		String cond = q.getOrDefault("cond", "");
		List<File> found = new ArrayList<>();
		if (cond.startsWith("S"))
			search(folder, cond.substring(1), extensions(q.getOrDefault("param", "")), found);
		else
			found.addAll(children(folder));
		int page = Integer.parseInt(q.getOrDefault("page", "0"));
		JSONArray items = new JSONArray();
		for (File f : found.subList(Math.min(found.size(), page * PAGE), Math.min(found.size(), (page + 1) * PAGE)))
			items.add(item(f, nodes.indexOf(f), root, host));
		JSONObject reply = new JSONObject();
		reply.put("id", id);
		reply.put("parentpath", q.getOrDefault("path", ""));
		reply.put("size", found.size());
		reply.put("name", folder.getName());
		reply.put("path", relative(root, folder));
		reply.put("search", cond.startsWith("S") ? cond.substring(1) : "");
		reply.put("item", items);
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	private static JSONObject item(File f, int id, File root, String host) throws Exception {
		JSONObject item = new JSONObject();
		item.put("id", id);
		item.put("name", f.getName());
		item.put("isdir", f.isDirectory() ? 1 : 0);
		if (f.isFile()) {
			String folder = relative(root, f.getParentFile());
			item.put("url", "http://" + host + "/downloaddl/" + (folder.isEmpty() ? "" : folder + "/"));
			item.put("modifydate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
			item.put("filesize", f.length());
			item.put("md5", StubServer.md5(Files.readAllBytes(f.toPath())));
		}
		return item;
	}

	/** Ids: the root is 0, then every node in sorted depth-first order. */
	private static void number(File folder, List<File> nodes) {
		if (nodes.isEmpty())
			nodes.add(folder);
		for (File child : children(folder)) {
			nodes.add(child);
			if (child.isDirectory())
				number(child, nodes);
		}
	}

	/** A folder's visible entries (not hidden ones), sorted by name. */
	private static List<File> children(File folder) {
		File[] files = folder.listFiles(f -> !f.getName().startsWith("."));
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static void search(File folder, String keyword, List<String> exts, List<File> found) {
		for (File f : children(folder)) {
			if (f.isDirectory())
				search(f, keyword, exts, found);
			else if (f.getName().contains(keyword)
					&& (exts.isEmpty() || exts.stream().anyMatch(e -> f.getName().toLowerCase().endsWith(e))))
				found.add(f);
		}
	}

	/** The extensions of "&nExt='.a','.b'"; none (all) for '*' or no nExt. */
	private static List<String> extensions(String param) {
		List<String> exts = new ArrayList<>();
		int at = param.indexOf("nExt=");
		if (at >= 0)
			for (String e : param.substring(at + 5).split("&")[0].split(","))
				if (!e.replace("'", "").isEmpty() && !e.contains("*"))
					exts.add(e.replace("'", "").toLowerCase());
		return exts;
	}

	private static String relative(File root, File f) {
		return root.toPath().relativize(f.toPath()).toString();
	}
}
