/*
 * Tests GenerateMacHeaderUtil against a local HTTP server that records each request's headers and
 * answers every request with status 401 and a fixed JSON error. The unit tests rebuild the MAC
 * token's body hash and signature with the same HmacSHA256 key, and check the JSON
 * pretty-printing. The main tests run main on its own thread, find its file chooser among the
 * showing windows, and feed it a temporary key, secret and request file. They then read the result
 * back from titled text panes. The static server and received list are shared across tests, and
 * disposeWindows clears the list and closes every window after each test.
 */
package com.telrilor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class GenerateMacHeaderUtilTest {

	/**
	 * The test expects main to show this text unchanged in its output pane, even though it arrives
	 * with a 401 status.
	 */
	private static final String ANSWER = "{\"error\":\"invalid mac\"}";
	/**
	 * The server's handler thread appends to this list and the test thread reads it, so a
	 * copy-on-write list is used.
	 */
	private static final List<Headers> received = new CopyOnWriteArrayList<Headers>();
	private static HttpServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and payload reads the chosen one back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestHeaders());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// The length given is the string length, which equals the byte count because ANSWER
			// holds only ASCII characters.
			exchange.sendResponseHeaders(401, ANSWER.length());
			exchange.getResponseBody().write(ANSWER.getBytes());
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void disposeWindows() throws Exception {
		// Disposal runs on the event thread and waits for it, so windows left by main are gone
		// before the next test scans for a file chooser.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		received.clear();
	}

	/**
	 * Rebuilds the value the test expects from generateMacToken with secret "secret": the
	 * HMAC-SHA256 of text, Base64-encoded.
	 */
	private static String sign(String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes()));
	}

	@Test
	public void generateMacTokenSignsRequestOrThrowsWithoutHost() throws Exception {
		String token = GenerateMacHeaderUtil.generateMacToken("https://API.Example.com/v1/orders?id=7", "POST",
				"{\"a\":1}", "key", "secret");
		// The groups capture ts, nonce, bodyhash and mac; the separators after nonce and bodyhash
		// include a space, while the one after ts does not.
		Matcher m = Pattern.compile("MAC id=\"key\",ts=\"(\\d+)\",nonce=\"(.+)\", bodyhash=\"(.+)\", mac=\"(.+)\"")
				.matcher(token);
		assertTrue(token, m.matches());
		assertEquals(sign("{\"a\":1}"), m.group(3));
		// The signed text is ts, nonce, verb, path with query, lower-cased host, port and body
		// hash, each followed by a newline. For this https URI with no port, 443 is expected, and
		// API.Example.com becomes api.example.com.
		assertEquals(sign(m.group(1) + "\n" + m.group(2) + "\nPOST\n/v1/orders?id=7\napi.example.com\n443\n"
				+ m.group(3) + "\n"), m.group(4));
		// A relative URI has no host, so the call must throw.
		assertThrows(IllegalArgumentException.class,
				() -> GenerateMacHeaderUtil.generateMacToken("/v1/orders", "POST", "{}", "key", "secret"));
	}

	@Test
	public void formattedOutputIndentsJsonAndRejectsText() throws Exception {
		String json = "{\"a\":1,\"b\":[2]}";
		String pretty = GenerateMacHeaderUtil.formattedOutput(json);
		// Expects two-space indentation and Jackson's " : " separator; the round-trip parse below
		// checks that the content is unchanged.
		assertTrue(pretty, pretty.contains("\n  \"a\" : 1,\n"));
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(mapper.readValue(json, Object.class), mapper.readValue(pretty, Object.class));
		assertThrows(JsonParseException.class, () -> GenerateMacHeaderUtil.formattedOutput("not json"));
	}

	/**
	 * Collects every showing window and all of its descendants, visiting them depth-first with a
	 * stack; windows that are not showing are skipped.
	 */
	private static List<Component> showing() {
		List<Component> found = new ArrayList<Component>();
		Deque<Component> todo = new ArrayDeque<Component>();
		Arrays.stream(Window.getWindows()).filter(Window::isShowing).forEach(todo::add);
		while (!todo.isEmpty()) {
			Component c = todo.pop();
			found.add(c);
			if (c instanceof Container) {
				todo.addAll(Arrays.asList(((Container) c).getComponents()));
			}
		}
		return found;
	}

	// The text of the window's pane under the given title, as setScroll lays it out.
	private static String pane(String title) {
		for (Component c : showing()) {
			if (c instanceof JPanel && ((JPanel) c).getBorder() instanceof TitledBorder
					&& title.equals(((TitledBorder) ((JPanel) c).getBorder()).getTitle())) {
				// Assumes the panel's first child is a scroll pane whose view is a text area; any
				// other layout throws ClassCastException.
				return ((JTextArea) ((JScrollPane) ((JPanel) c).getComponent(0)).getViewport().getView()).getText();
			}
		}
		return null;
	}

	/**
	 * Writes a key=value input file with the client key, secret, JSON body and a URI on the local
	 * server. verbLine is appended last, so an empty string leaves out the verb.
	 */
	private File payload(String verbLine) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), ("clientKey=key\nclientSecret=secret\nrequestData={\"a\":1}\nrequestUri=http://127.0.0.1:"
				+ server.getAddress().getPort() + "/v1/orders\n" + verbLine).getBytes());
		return file;
	}

	// Runs main, picks the file in its file chooser (cancels when null) and waits for main to end.
	private static void runMain(File file) throws Exception {
		Thread thread = new Thread(() -> GenerateMacHeaderUtil.main(new String[0]));
		thread.start();
		JFileChooser chooser = null;
		// Polls every 100 ms until main's chooser is showing; the test's timeout ends the wait if
		// it never appears.
		while (chooser == null) {
			Thread.sleep(100);
			chooser = (JFileChooser) showing().stream().filter(c -> c instanceof JFileChooser).findFirst().orElse(null);
		}
		JFileChooser shown = chooser;
		// The selection is made on the event thread, as Swing requires for component changes.
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				shown.cancelSelection();
			} else {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
		// Joining makes the assertions see everything main did before it returned.
		thread.join();
	}

	@Test(timeout = 60000)
	public void mainSendsSignedRequestAndShowsErrorAnswer() throws Exception {
		runMain(payload("httpVerb=POST"));
		assertEquals(1, received.size());
		Headers headers = received.get(0);
		assertEquals("key", headers.getFirst("X-AMEX-API-KEY"));
		assertTrue(headers.getFirst("Authorization").startsWith("MAC id=\"key\","));
		assertTrue(headers.getFirst("Content-Type").startsWith("application/json"));
		assertEquals(ANSWER, pane("Api Output"));
	}

	@Test(timeout = 60000)
	public void mainShowsExceptionWindowOrStopsOnCancel() throws Exception {
		// With no httpVerb line, main fails and shows its fixed exception text in the input pane.
		runMain(payload(""));
		assertEquals("Exception Ocurred", pane("Api Input"));
		// Closes the first run's windows so the cancel run's check sees only its own.
		disposeWindows();
		runMain(null);
		// After a cancel, no input pane appears and no request reaches the server.
		assertNull(pane("Api Input"));
		assertTrue(received.isEmpty());
	}
}
