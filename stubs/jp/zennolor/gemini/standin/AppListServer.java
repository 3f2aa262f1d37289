// Stand-in for the "more apps" list server of jp.co.cyrotor.plauncher (club.vendor.example, Constants.kRequestUrl).
// A request for any path ending in ".xml" gets the application list XML built from the apps this server
// holds (add); any other path gets the classpath file of that path (e.g. an icon), else 404.
// Point the host at it with the JVM properties http.proxyHost=127.0.0.1 and http.proxyPort=port().
package jp.zennolor.gemini.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppListServer {
	private final HttpServer server;
	private final List<String[]> apps = new CopyOnWriteArrayList<String[]>();

	private AppListServer(HttpServer server) {
		this.server = server;
	}

	public static AppListServer start(int port) throws IOException {
		final AppListServer s = new AppListServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		s.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.answer(ex);
			}
		});
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds one &lt;application&gt; as tag/text pairs, e.g. add("name", "Web", "web_url", "http://…", "ext_web", "true"). */
	public void add(String... tagsAndTexts) {
		apps.add(tagsAndTexts);
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		if (path.endsWith(".xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application_data><application_list>\n");
			for (String[] app : apps) {
				xml.append("<application>");
				for (int i = 0; i + 1 < app.length; i += 2) {
					xml.append('<').append(app[i]).append('>').append(escape(app[i + 1])).append("</").append(app[i]).append('>');
				}
				xml.append("</application>\n");
			}
			body = xml.append("</application_list></application_data>\n").toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		} else {
			InputStream in = AppListServer.class.getResourceAsStream(path);
			if (in == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			body = out.toByteArray();
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
