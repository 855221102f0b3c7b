/*
 * Stand-in for the app's API server: its own code on the JDK's HttpServer, answering
 * show_credit.php, get_sip_contact.php, cdrs.php and profile_images/N.jpeg from the records in
 * stubs/data/api-data.txt and the request. It listens on 127.0.0.1, port 80 for http and port 443
 * for https, with a self-signed certificate made at its first start in the JVM; the run's JVM
 * trusts that certificate through its trust-store setting (see pom.xml). It keeps the scheme and
 * path of each request since its start, for the tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

	public static final String DATA = "stubs/data/api-data.txt";
	public static final String IMAGE = "stubs/data/profile.jpeg";
	public static final String KEYSTORE = "target/stub-tls.p12";
	private static final String PASSWORD = "changeit";

	private static HttpServer http;
	private static HttpsServer https;
	private static boolean certificateMade;
	/** Each request since the start, as "https /API/show_credit.php". */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private ApiServer() {
	}

	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		requests.clear();
		if (!certificateMade) {
			makeCertificate();
			certificateMade = true;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", ApiServer::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", ApiServer::handle);
		https.start();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
	}

	private static void makeCertificate() throws Exception {
		new File(KEYSTORE).delete();
		new File(KEYSTORE).getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE,
				"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** The data's records of one kind ("credit", "sip", "cdr"), each without its kind. */
	private static List<String[]> records(String kind) throws IOException {
		List<String[]> found = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|");
			if (fields[0].equals(kind)) {
				String[] record = new String[fields.length - 1];
				System.arraycopy(fields, 1, record, 0, record.length);
				found.add(record);
			}
		}
		return found;
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			requests.add((exchange instanceof HttpsExchange ? "https " : "http ") + path);
			Map<String, String> params = params(exchange);
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.equals("show_credit.php")) {
				reply(exchange, 200, showCredit(params.get("useralias")).getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("get_sip_contact.php")) {
				reply(exchange, 200, sipContacts(params.get("contact")).getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("cdrs.php")) {
				reply(exchange, 200, cdrs(params).getBytes(StandardCharsets.UTF_8));
			} else if (path.contains("/profile_images/") && name.endsWith(".jpeg") && hasImage(name.substring(0, name.length() - 5))) {
				reply(exchange, 200, Files.readAllBytes(Paths.get(IMAGE)));
			} else {
				reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The posted user's credit as the JSON array Welcome reads; empty for an unknown user. */
	private static String showCredit(String useralias) throws IOException {
		for (String[] record : records("credit")) {
			if (record[0].equals(useralias)) {
				return "[{\"credit\":" + quote(record[1]) + "}]";
			}
		}
		return "[]";
	}

	/** Of the posted numbers, those that are SIP users, and their SIP users, in parallel order. */
	private static String sipContacts(String contact) throws IOException {
		Map<String, String> sipUsers = new HashMap<String, String>();
		for (String[] record : records("sip")) {
			sipUsers.put(record[0], record[1]);
		}
		StringBuilder contacts = new StringBuilder();
		StringBuilder users = new StringBuilder();
		for (String number : (contact == null ? "" : contact).split(",")) {
			String user = sipUsers.get(number.trim());
			if (user != null) {
				contacts.append(contacts.length() > 0 ? "," : "").append(number.trim());
				users.append(users.length() > 0 ? "," : "").append(user);
			}
		}
		return "{\"status\":\"1\",\"message\":\"SIP contacts\",\"request\":{\"contacts\":" + quote(contacts.toString())
				+ ",\"sipuser\":" + quote(users.toString()) + "}}";
	}

	/** The user's call records whose callstart lies between from_date and to_date. */
	private static String cdrs(Map<String, String> params) throws IOException, ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		long from = format.parse(params.get("from_date")).getTime();
		long to = format.parse(params.get("to_date")).getTime();
		String[] keys = { "callstart", "callerid", "notes", "billseconds", "debit", "disposition", "calltype" };
		StringBuilder rows = new StringBuilder();
		for (String[] record : records("cdr")) {
			long start = format.parse(record[1]).getTime();
			if (record[0].equals(params.get("username")) && start >= from && start <= to) {
				rows.append(rows.length() > 0 ? "," : "").append("{");
				for (int i = 0; i < keys.length; i++) {
					rows.append(i > 0 ? "," : "").append(quote(keys[i])).append(":").append(quote(record[i + 1]));
				}
				rows.append("}");
			}
		}
		if (rows.length() == 0) {
			return "{\"message\":\"No record found\"}";
		}
		return "{\"message\":\"Records found\",\"result\":[" + rows + "]}";
	}

	/** Profile images exist for the data's SIP users, by phone number or by SIP user. */
	private static boolean hasImage(String number) throws IOException {
		for (String[] record : records("sip")) {
			if (record[0].equals(number) || record[1].equals(number)) {
				return true;
			}
		}
		return false;
	}
}
