/*
 * Reads request settings from a user-chosen properties file, signs the request with an HMAC-SHA256
 * authorization header, sends it through Spring's TestRestTemplate and shows the response in a
 * Swing window. main drives the flow: file chooser, properties load, generateMacToken, header
 * setup, exchange, then frame for the result. Between steps, progressBar updates one shared frame
 * and bar to 25, 50, 75 and finally 100 percent, where it hides that frame. Any exception after a
 * file is chosen is printed and shown in the same two-pane window in place of the response.
 */
package com.telrilor.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.boot.test.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GenerateMacHeaderUtil {

	/**
	 * One algorithm and one key serve both the body hash and the final signature.
	 */
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	/**
	 * Argument 3 is the mac and 4 the body hash, so the header prints bodyhash before mac even
	 * though the argument array holds them in the opposite order.
	 */
	private static final String AUTH_TOKEN_FORMAT = "MAC id={0},ts={1},nonce={2}, bodyhash={4}, mac={3}";
	private static final String MAC_BODY_FORMAT = "http_method={0}&url={1}&payload={2}";

	public static String generateMacToken(String requestUri, String httpMethod, String payload, String clientKey,
			String clientSecret) {

		String authToken = null;
		try {
			String ts = String.valueOf(System.currentTimeMillis());
			String nonce = UUID.randomUUID().toString();
			String bodyHash = "";
			String host = "";
			String resource = "";
			int port = 0;
			URI uri = new URI(requestUri);
			resource = uri.getPath();
			String query = uri.getQuery();
			if (null != query && !query.isEmpty()) {
				resource = resource + "?" + query;
			}
			// getHost() is null for URIs without an authority, so a relative or malformed
			// requestUri throws here and the method passes the error on.
			host = uri.getHost().trim().toLowerCase();
			// With no explicit port, the scheme's default is used, e.g. 443 for an https URI, so
			// the signed port matches what the client actually connects to.
			port = (uri.getPort() == -1) ? uri.toURL().getDefaultPort() : uri.getPort();
			System.out.println("port..." + port);
			// getBytes() uses the platform default charset for both the secret and, below, the
			// payload and MAC input.
			SecretKeySpec key = new SecretKeySpec(clientSecret.getBytes(), HMAC_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(key);
			// doFinal resets the Mac to its initialized state, which lets the same instance sign
			// macInput below without calling init again.
			byte[] bodyHashBytes = mac.doFinal(payload.getBytes());
			byte[] encodedBodyHashBytes = Base64.encodeBase64(bodyHashBytes);
			bodyHash = new String(encodedBodyHashBytes);
			// Signed input: timestamp, nonce, method, resource, host, port and body hash, one per line
			String macInput = ts + "\n" + nonce + "\n" + httpMethod + "\n" + resource + "\n" + host + "\n" + port
					+ "\n" + bodyHash + "\n";

			byte[] signBytes = mac.doFinal(macInput.getBytes());
			byte[] encodeBytes = Base64.encodeBase64(signBytes);
			String mac_Str = new String(encodeBytes);
			// Each value is wrapped in double quotes, and ts is passed as a String, so
			// MessageFormat inserts no locale grouping separators into the timestamp.
			Object[] messageArguments = { "\"" + clientKey + "\"", "\"" + ts + "\"", "\"" + nonce + "\"",
					"\"" + mac_Str + "\"", "\"" + bodyHash + "\"" };
			String[] macStringParams = { httpMethod, requestUri, URLEncoder.encode(payload, "UTF-8") };
			MessageFormat.format(MAC_BODY_FORMAT, macStringParams);

			authToken = MessageFormat.format(AUTH_TOKEN_FORMAT, messageArguments);

		} catch (Exception ex) {
			// Every failure, including a bad URI or an unavailable algorithm, reaches the caller
			// as an IllegalArgumentException wrapping the cause.
			throw new IllegalArgumentException(ex);

		}
		return authToken;

	}

	public static void setScroll(JPanel nestedPanel, String matter, String title, int rows) {
		nestedPanel.setBorder(new TitledBorder(new EtchedBorder(), title));

		// The text area is 58 columns wide and read-only, and it always shows a vertical
		// scrollbar.
		JTextArea txt = new JTextArea(rows, 58);
		txt.setText(matter);
		txt.setEditable(false);

		JScrollPane panel = new JScrollPane(txt);
		panel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		nestedPanel.add(panel);
	}

	/**
	 * The input pane is 10 rows and the output pane 20. Closing this window exits the JVM.
	 */
	public static void frame(String input, String output) {
		JPanel bottom = new JPanel();
		JPanel top = new JPanel();

		setScroll(top, input, "Api Input", 10);
		setScroll(bottom, output, "Api Output", 20);

		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);

		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		f.add(pane);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

	/**
	 * The JSON is parsed into generic maps and lists, then reprinted with indentation. Input that
	 * isn't JSON throws JsonParseException.
	 */
	public static String formattedOutput(String payload)
			throws JsonParseException, JsonMappingException, IOException {

		ObjectMapper mapper = new ObjectMapper();
		Object json = mapper.readValue(payload, Object.class);
		String formattedOutput = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
		return formattedOutput;
	}

	/**
	 * Re-adds the bar to the frame's NORTH region on each call; passing visible false hides the frame
	 * while keeping its state.
	 */
	public static void progressBar(JFrame f, JProgressBar progressBar, int value, boolean visible) {

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container content = f.getContentPane();

		progressBar.setValue(value);
		progressBar.setStringPainted(true);

		Border border = BorderFactory.createTitledBorder("Processing...");
		progressBar.setBorder(border);

		// Adding the same bar again puts it back into the same region rather than stacking copies.
		content.add(progressBar, BorderLayout.NORTH);
		f.setSize(300, 100);

		f.setLocationRelativeTo(null);
		f.setVisible(visible);

	}

	public static void main(String[] args) {

		Properties prop = new Properties();
		JFrame topFrame = new JFrame("JProgressBar Sample");
		JProgressBar progressBar = new JProgressBar();
		try {
			JFileChooser fileChooser = new JFileChooser();
			int option = fileChooser.showDialog(null, "Choose Payload File");
			// Cancelling the chooser ends main before any window has been shown.
			if (option != JFileChooser.APPROVE_OPTION) {
				return;
			}
			progressBar(topFrame, progressBar, 25, true);

			File chosenFile = fileChooser.getSelectedFile();
			System.out.println("chosenFile..." + chosenFile);
			try (FileInputStream in = new FileInputStream(chosenFile)) {
				prop.load(in);
			}
			// All five keys are required. A missing key makes getProperty return null, so trim
			// throws, and the outer catch shows the error.
			String clientKey = prop.getProperty("clientKey").trim();
			String clientSecret = prop.getProperty("clientSecret").trim();
			String requestData = prop.getProperty("requestData").trim();
			String requestUri = prop.getProperty("requestUri").trim();
			String httpVerb = prop.getProperty("httpVerb").trim();
			String input = "Input File : " + chosenFile + "\n" + "Request Url : " + requestUri;

			String authToken = generateMacToken(requestUri, httpVerb, requestData, clientKey, clientSecret);
			progressBar(topFrame, progressBar, 50, true);
			System.out.println("authToken: " + authToken);

			HttpHeaders requestHeaders = new HttpHeaders();

			RestTemplate template = new TestRestTemplate();
			requestHeaders.set("X-AMEX-API-KEY", clientKey);
			requestHeaders.set(HttpHeaders.AUTHORIZATION, authToken);
			requestHeaders.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestData, requestHeaders);
			progressBar(topFrame, progressBar, 75, true);

			// httpVerb must match an HttpMethod constant exactly, e.g. "POST". Any other spelling,
			// such as "post", throws before the request is sent.
			ResponseEntity<String> response = template.exchange(requestUri, HttpMethod.valueOf(httpVerb), requestEntity, String.class);
			String responseBody = response.getBody();

			// The progress frame is hidden before the result window opens, so only the result
			// stays on screen.
			progressBar(topFrame, progressBar, 100, false);
			frame(input, responseBody);

			System.out.println(responseBody);

		} catch (Exception e) {
			e.printStackTrace();
			frame("Exception Ocurred", e.getMessage());
			// On error the progress frame is hidden only after the error window has been created.
			progressBar(topFrame, progressBar, 100, false);
		}
	}
}
