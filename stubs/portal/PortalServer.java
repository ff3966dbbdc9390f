// 门户服务器（portal.example / stats.example）的替身（stand-in）：真服务器拿不到，这个小程序按路径回答程序调用的接口，
// 用户、公告和模板都是它旁边的数据文件。单独运行：java stubs/portal/PortalServer.java [端口]，再让程序的 HTTP 代理指向它。
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PortalServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port, new File(args.length > 1 ? args[1] : "stubs/portal"));
		System.out.println("portal stand-in on 127.0.0.1:" + port);
	}

	/** Starts the stand-in on port (0: a free one), serving the data files in dir. */
	public static HttpServer start(int port, final File dir) throws IOException {
		final Map<String, String[]> users = new HashMap<String, String[]>(); // name -> {pwd, id, keys}
		for (String line : Files.readAllLines(new File(dir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f.length == 4) {
				users.put(f[0], new String[] {f[1], f[2], f[3]});
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String[] user = users.get(q.get("username"));
			boolean known = user != null && user[0].equals(q.get("pwd"));
			String action = q.get("action");
			if (path.endsWith("/log.php")) {
				reply(exchange, 200, known ? "{\"id\":" + user[1] + ",\"keys\":\"" + user[2] + "\"}" : "{\"error\":\"no user\"}");
			} else if (path.endsWith("/logins.php") && "reg".equals(action)) {
				reply(exchange, 200, page("新用户注册", "<form action=\"logins.php\" method=\"get\"><input type=\"hidden\" name=\"action\" value=\"add\">"
						+ "用户名<input name=\"username\"> 密码<input name=\"pwd\" type=\"password\"><input type=\"submit\" value=\"注册\"></form>"));
			} else if (path.endsWith("/logins.php") && "add".equals(action) && user == null && q.get("username") != null) {
				synchronized (users) {
					users.put(q.get("username"), new String[] {q.getOrDefault("pwd", ""), String.valueOf(users.size() + 100),
							UUID.randomUUID().toString().substring(0, 8)});
				}
				reply(exchange, 200, page("注册成功", q.get("username")));
			} else if (path.endsWith("/logins.php")) {
				reply(exchange, known ? 200 : 403, known ? page("用户空间", q.get("username")) : page("登陆失败", "无此用户或密码错误"));
			} else if (path.endsWith("/xiao.php")) {
				reply(exchange, 200, read(new File(dir, "xiao.json")));
			} else if (path.endsWith("/gg.html")) {
				reply(exchange, 200, read(new File(dir, "gg.html")));
			} else if (path.endsWith("/mode/mode.php")) {
				StringBuilder list = new StringBuilder();
				for (File t : new File(dir, "mode").listFiles()) {
					list.append("<p><a href=\"mode/").append(t.getName()).append(".zip\">")
							.append(read(new File(t, "main.txt")).split("\t")[2]).append("</a></p>");
				}
				reply(exchange, 200, page("杂志模板", list.toString()));
			} else if (path.endsWith(".zip") && new File(dir, "mode/" + name(path)).isDirectory()) {
				exchange.getResponseHeaders().set("Content-Type", "application/zip");
				send(exchange, 200, zip(new File(dir, "mode/" + name(path))));
			} else if (path.endsWith("/appreg.php") && "add".equals(action)) {
				// 试用检查：总是拒绝（id 永远不是 -1）
				reply(exchange, 200, user != null ? "{\"id\":" + user[1] + ",\"keyid\":\"" + user[2] + "\"}" : "{\"error\":\"no user\"}");
			} else if (path.endsWith("/rjdq.php")) {
				reply(exchange, 200, page("软件试用到期", "试用期已结束。"));
			} else {
				reply(exchange, 404, page("404", path));
			}
		});
		server.start();
		return server;
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			addTo(out, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addTo(ZipOutputStream out, File folder, String prefix) throws IOException {
		for (File f : folder.listFiles()) {
			if (f.isDirectory()) {
				addTo(out, f, prefix + f.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
		send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
