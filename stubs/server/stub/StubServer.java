// Stand-in: the app's web server (every /app/*.php call the app makes) and its NTP time server, run in
// the same JVM as the tests and the start. It keeps accounts, sessions, orders, coins, scores and news
// in memory and answers each call by the rules the app implies. Pushes to other drivers' phones
// (order_push.php) are only recorded; coins are bought through a billing service that this stand-in
// does not have, so only a test's own call (credit) gives an account coins.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

public class StubServer {
	public static final List<String> STATUS_NAMES = Arrays.asList("-", "等待接單", "已接單", "待重派", "已聯絡", "已上車", "已取消", "接單司機已取消", "已完成");
	private static final long LIST_MINUTES = 60;
	private static StubServer instance;

	public static class Account {
		public int id;
		public String email, password, tel, name, sessionKey;
		public int coins, score;
		public String jobStarted = "0", voiceOn = "0";
	}

	public static class Order {
		public int id, poster, status = 1;
		public Integer taker, acceptUser;
		public String district, loc1, loc2, loc3, tel, comment, refunded = "0";
		public long postedAt, takenAt, calledAt;
	}

	public final List<Account> accounts = new ArrayList<Account>();
	public final List<Order> orders = new ArrayList<Order>();
	public final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	public final List<String> promotePushes = new ArrayList<String>();
	public int latestVersionCode = 1;
	public String versionMessage = "", promoteOpen = "0", promoteMessage = "";
	/** Calls that fail as on a broken network (HTTP 500), and whether the time server is out of reach: set by a test. */
	public final Set<String> failing = new HashSet<String>();
	public volatile boolean timeServerDown;

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Starts the servers once for this JVM, or clears the kept data when they already run. HTTPS takes the
	 * key that the build makes (javax.net.ssl.keyStore); the JVM's client trusts it (javax.net.ssl.trustStore).
	 */
	public static synchronized StubServer start() throws Exception {
		if (instance == null) {
			StubServer server = new StubServer();
			HttpsServer http = HttpsServer.create(new InetSocketAddress(443), 0);
			http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			http.createContext("/", server::handle);
			http.setExecutor(Executors.newFixedThreadPool(4));
			http.start();
			final DatagramSocket ntp = new DatagramSocket(123);
			Thread ntpThread = new Thread(() -> server.serveTime(ntp), "stub-ntp");
			ntpThread.setDaemon(true);
			ntpThread.start();
			instance = server;
		}
		instance.reset();
		return instance;
	}

	public synchronized void reset() {
		accounts.clear();
		orders.clear();
		pushes.clear();
		messages.clear();
		promotePushes.clear();
		latestVersionCode = 1;
		versionMessage = "";
		promoteOpen = "0";
		promoteMessage = "";
		failing.clear();
		timeServerDown = false;
	}

	public synchronized Account account(String email) {
		for (Account a : accounts)
			if (a.email.equals(email))
				return a;
		return null;
	}

	public synchronized Account account(int id) {
		for (Account a : accounts)
			if (a.id == id)
				return a;
		return null;
	}

	public synchronized Order order(int id) {
		for (Order o : orders)
			if (o.id == id)
				return o;
		return null;
	}

	/** What a payment would do: the only way an account gets coins. */
	public synchronized void credit(String email, int coins) {
		account(email).coins += coins;
	}

	public synchronized void addMessage(String title, String message) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		item.put("title", title);
		item.put("message", message);
		item.put("datetime", format(System.currentTimeMillis()));
		messages.add(item);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		String call = path.startsWith("/app/") ? path.substring(5) : null;
		Object answer;
		boolean failed;
		synchronized (this) {
			failed = failing.contains(call);
			answer = call == null || failed ? null : answer(call, p);
		}
		byte[] out = (answer == null ? "" : answer instanceof String ? (String) answer : mapper.writeValueAsString(answer)).getBytes("UTF-8");
		exchange.sendResponseHeaders(answer != null ? 200 : failed ? 500 : 404, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object answer(String call, Map<String, String> p) {
		Account user = p.get("user_id") == null || p.get("user_id").isEmpty() ? null : account(Integer.parseInt(p.get("user_id")));
		Order order = p.get("order_id") == null || p.get("order_id").isEmpty() ? null : order(Integer.parseInt(p.get("order_id")));
		long now = System.currentTimeMillis();
		switch (call) {
		case "register.php": {
			if (p.get("email") == null || p.get("email").isEmpty() || account(p.get("email")) != null)
				return "0";
			Account a = new Account();
			a.id = accounts.size() + 1;
			a.email = p.get("email");
			a.password = p.get("password");
			a.tel = p.get("tel");
			a.name = p.get("name");
			accounts.add(a);
			return "1";
		}
		case "login.php": {
			Account a = account(p.get("email"));
			if (a == null || !a.password.equals(p.get("password")))
				return "fail";
			a.sessionKey = UUID.randomUUID().toString();
			return map("user_id", String.valueOf(a.id), "session_key", a.sessionKey, "name", a.name, "tel", a.tel);
		}
		case "logout.php":
			if (user == null)
				return "0";
			user.sessionKey = null;
			return "1";
		case "promote_info.php":
			return map("promote_open", promoteOpen, "message", promoteMessage);
		case "config.php":
			return map("lastest_version_code", String.valueOf(latestVersionCode), "version_message", versionMessage);
		case "status_name.php":
			return STATUS_NAMES;
		case "promote_push.php": {
			List<Object> data = new ArrayList<Object>();
			for (String message : promotePushes)
				data.add(map("message", message));
			return map("data", data);
		}
		case "message_count.php":
			return Arrays.asList(String.valueOf(messages.size()));
		case "message_list.php":
			return messages;
		case "order_list_v2.php": {
			List<Object> list = new ArrayList<Object>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order o = orders.get(i);
				long minutes = (now - o.postedAt) / 60000;
				if (o.district.equals(p.get("order_district")) && o.status != 6 && (o.status == 1 || minutes < LIST_MINUTES))
					list.add(map("order_id", String.valueOf(o.id), "order_location_1", o.loc1, "order_location_2", o.loc2,
							"order_location_3", o.loc3, "poster_comment", o.comment, "post_user_id", String.valueOf(o.poster),
							"state", o.status == 1 ? "active" : "inactive", "min_diff", String.valueOf(minutes)));
			}
			return list;
		}
		}
		if (user == null && order == null)
			return "fail";
		switch (call) {
		case "user_record.php":
			if (user == null || user.sessionKey == null || !user.sessionKey.equals(p.get("session_key")))
				return "session_not_match";
			return Arrays.asList(user.coins, user.score, map("is_job_started", user.jobStarted));
		case "job_switch.php":
			if ("read".equals(p.get("action")))
				return map("is_job_started", user.jobStarted);
			user.jobStarted = p.get("is_job_started");
			return "1";
		case "voice_switch.php":
			user.voiceOn = p.get("is_push_voice_on");
			return "1";
		case "user_info.php":
			return Arrays.asList(user.name, user.email, user.password, user.tel, String.valueOf(user.coins), String.valueOf(user.score), String.format("%05d", user.id));
		case "user_info_update.php":
			user.name = p.get("user_name");
			user.password = p.get("user_password");
			user.tel = p.get("user_tel");
			return "1";
		case "in2.php": {
			if (order == null || order.status == 6)
				return "fail";
			if (order.status != 1)
				return "order_had_been_taken";
			Order current = currentOrder(user);
			if (current != null)
				return current.status == 5 ? "have_current_order" : "have_current_order_not_on_board";
			if (user.coins < 1)
				return "no_enough_coin";
			user.coins--;
			order.status = 2;
			order.taker = order.acceptUser = user.id;
			order.takenAt = now;
			order.refunded = "0";
			return map("order_id", String.valueOf(order.id));
		}
		case "finish_order.php": {
			Order current = currentOrder(user);
			if (current == null)
				return "0";
			current.status = 8;
			return "1";
		}
		case "in.php": {
			Order current = currentOrder(user);
			if (current == null)
				return map("status", "fail");
			Account poster = account(current.poster);
			Map<String, Object> item = map("order_id", String.valueOf(current.id), "user_id", String.valueOf(current.poster),
					"order_status", String.valueOf(current.status), "order_location_1", current.loc1, "order_location_2", current.loc2,
					"order_location_3", current.loc3, "poster_tel", current.tel.isEmpty() ? poster.tel : current.tel,
					"poster_comment", current.comment, "order_datetime", format(current.takenAt));
			if (current.calledAt > 0)
				item.put("order_datetime_4", format(current.calledAt));
			return item;
		}
		case "check_cancel.php":
			return map("status", order.status == 6 ? "cancelled" : "fail");
		case "in_confirm.php":
			if (order.status < 1 || order.status > 3 || order.taker == null || order.taker != user.id)
				return "0";
			order.status = 4;
			order.calledAt = now;
			return "1";
		case "on_board.php":
			if (order.status != 4 || order.taker == null || order.taker != user.id)
				return "0";
			order.status = 5;
			user.score++;
			return "1";
		case "cancel_pending.php":
			order.status = 7;
			order.taker = null;
			return "1";
		case "reorder.php":
			order.status = 1;
			order.taker = order.acceptUser = null;
			order.postedAt = now;
			order.takenAt = order.calledAt = 0;
			order.refunded = "0";
			return "1";
		case "icons.php": {
			if ("out".equals(p.get("action"))) {
				if (user.coins < 1)
					return "false";
				user.coins--;
				return "true";
			}
			Account taker = user != null ? user : order.acceptUser == null ? null : account(order.acceptUser);
			if (!"refund".equals(p.get("action")) || taker == null || !order.refunded.equals("0"))
				return "0";
			taker.coins++;
			order.refunded = "1";
			return "1";
		}
		case "out_v2.php": {
			if (isEmpty(p.get("order_location_1")) || isEmpty(p.get("order_location_2")) || isEmpty(p.get("order_district")))
				return map("status", "0");
			Order o = new Order();
			o.id = orders.size() + 1;
			o.poster = user.id;
			o.district = p.get("order_district");
			o.loc1 = p.get("order_location_1");
			o.loc2 = p.get("order_location_2");
			o.loc3 = p.get("order_location_3") == null ? "" : p.get("order_location_3");
			o.tel = p.get("tel") == null ? "" : p.get("tel");
			o.comment = p.get("comment") == null ? "" : p.get("comment");
			o.postedAt = now;
			orders.add(o);
			return map("status", "1", "order_id", String.valueOf(o.id), "order_location_1", o.loc1, "order_location_2", o.loc2, "order_location_3", o.loc3);
		}
		case "order_push.php":
			pushes.add(p);
			return "1";
		case "my_order_list.php": {
			boolean history = "history".equals(p.get("action"));
			List<Object> list = new ArrayList<Object>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order o = orders.get(i);
				boolean ended = o.status == 5 || o.status == 6 || o.status == 8;
				if (o.poster != user.id || ended != history)
					continue;
				Account taker = o.acceptUser == null ? null : account(o.acceptUser);
				Map<String, Object> item = map("order_id", String.valueOf(o.id), "order_status", String.valueOf(o.status),
						"order_datetime", format(o.postedAt), "order_location_1", o.loc1, "order_location_2", o.loc2, "order_location_3", o.loc3,
						"accept_user_id", taker == null ? "" : String.valueOf(taker.id), "accept_user_tel", taker == null ? "" : taker.tel,
						"order_refunded", o.refunded);
				if (o.takenAt > 0)
					item.put("order_datetime_3", format(o.takenAt));
				list.add(item);
			}
			return list;
		}
		case "my_order_cancel.php":
			if (order.poster != user.id)
				return "0";
			order.status = 6;
			order.taker = null;
			return "1";
		case "my_order_confirm_cancel.php":
			return order.status == 7 ? "1" : "0";
		case "record_history.php":
		case "record_list.php": {
			long from = p.get("from_date") == null ? 0 : parse(p.get("from_date"));
			long to = parse(p.get("to_date"));
			int out = 0, in = 0;
			List<Object> list = new ArrayList<Object>();
			for (Order o : orders) {
				boolean posted = o.poster == user.id && o.postedAt >= from && o.postedAt <= to;
				boolean taken = o.acceptUser != null && o.acceptUser == user.id && o.takenAt >= from && o.takenAt <= to;
				out += posted ? 1 : 0;
				in += taken ? 1 : 0;
				if ("out".equals(p.get("type")) ? posted : taken)
					list.add(map("order_id", String.valueOf(o.id), "order_datetime", format(o.postedAt), "order_status", String.valueOf(o.status),
							"order_location_1", o.loc1, "order_location_2", o.loc2, "order_location_3", o.loc3,
							"member_no", "out".equals(p.get("type")) ? (o.acceptUser == null ? "" : String.valueOf(o.acceptUser)) : String.valueOf(o.poster)));
			}
			if (call.equals("record_list.php"))
				return list;
			return map("score", user.score, "icon", user.coins, "out_order_count", out, "in_order_count", in);
		}
		}
		return null;
	}

	private Order currentOrder(Account user) {
		for (Order o : orders)
			if (o.taker != null && o.taker == user.id && o.status >= 2 && o.status <= 5)
				return o;
		return null;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static long parse(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	// NTP (RFC 5905) server mode: answers each request with the current time.
	private void serveTime(DatagramSocket socket) {
		byte[] buffer = new byte[48];
		while (true) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				if (timeServerDown)
					continue;
				byte[] reply = new byte[48];
				// The reply keeps the request's version bits, sets mode 4 and fixes the stratum at
				// 1, but leaves the reference identifier and reference timestamp zero. RFC 5905
				// has a stratum-1 server name its reference source and give the time its clock was
				// last set.
				reply[0] = (byte) ((buffer[0] & 0x38) | 4);
				reply[1] = 1;
				System.arraycopy(buffer, 40, reply, 24, 8);
				long now = System.currentTimeMillis();
				putTimestamp(reply, 32, now);
				putTimestamp(reply, 40, now);
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void putTimestamp(byte[] packet, int offset, long millis) {
		long seconds = millis / 1000 + 2208988800L;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			packet[offset + i] = (byte) (seconds >> (24 - 8 * i));
			packet[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}
}
