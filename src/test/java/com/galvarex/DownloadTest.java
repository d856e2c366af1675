/*
 * Runs downloads against a local server that serves the files map, then checks the Engine calls
 * each downloader makes. MabWebDownloader must fail against a server with a different key.
 * SIFWebDownloader reports success then bytes, or an error, also for two requests made in one
 * render-thread task. The store JSON request returns the body, or throws on a 404. The payload
 * downloader checks an MD5 digest and unzips into an install directory, refusing an entry that
 * points outside it. Each test runs one server at a time in the server field, which tearDown
 * stops.
 */
package com.galvarex;

import static org.junit.Assert.*;

import com.galvarex.mabstore.MabAndroidStoreJSONConnectionImpl;
import com.galvarex.mabstore.MabAndroidStorePayloadDownloaderImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Web downloads, the store's JSON requests and payload installs, from servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private MabActivity activity;
	private HttpServer server;
	/**
	 * Request path to body; a path not in the map is answered with 404.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	@Before
	public void setUp() {
		Engine.clear();
		activity = MabActivityTest.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Serves files over HTTP, or over HTTPS with the key in keystore; a missing path is a 404, and
	 * one under /chunked/ is sent with no length.
	 */
	private String serve(String keystore) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			// The PKCS12 key and certificate are loaded from the test classpath.
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = getClass().getResourceAsStream("/" + keystore);
			keys.load(in, "changeit".toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, "changeit".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// Only a key manager is given: the server presents its certificate and checks no
			// client.
			context.init(factory.getKeyManagers(), null, null);
			server = HttpsServer.create(address, 0);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(context));
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = files.get(exchange.getRequestURI().getPath());
				boolean chunked = exchange.getRequestURI().getPath().startsWith("/chunked/");
				// For sendResponseHeaders, -1 means no body, 0 means chunked with no length, and a
				// positive number is the exact length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : chunked ? 0 : body.length);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		// The base URL, including the port the system picked.
		return (keystore == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void mabWebDownloaderFetchesOverHttpsWithTheAppCertificateOnly() throws Exception {
		files.put("/level.json", "{\"level\":3}".getBytes(StandardCharsets.UTF_8));
		String trusted = serve("localhost.p12");
		// 21 is the id in every engine call from this downloader.
		MabWebDownloader downloader = new MabWebDownloader(21);
		downloader.Download(trusted + "/level.json");
		assertEquals(Arrays.asList("OnDownloadComplete 21 {\"level\":3}"), Engine.await("OnDownloadComplete", 1));
		// OnConnectionSuccess is recorded just before the completion.
		assertEquals("OnConnectionSuccess 21", Engine.calls.get(Engine.calls.indexOf("OnDownloadComplete 21 {\"level\":3}") - 1));
		// Stopped so that the next serve call can replace the server field.
		server.stop(0);

		// A server with a different key: the download must end in OnDownloadError, not content.
		String untrusted = serve("other.p12");
		downloader.Download(untrusted + "/level.json");
		assertEquals(Arrays.asList("OnDownloadError 21"), Engine.await("OnDownloadError", 1));
	}

	@Test
	public void sifWebDownloaderGivesBytesOrError() throws Exception {
		files.put("/news.txt", "hello".getBytes(StandardCharsets.UTF_8));
		String base = serve(null);
		SIFWebDownloader downloader = new SIFWebDownloader(8);
		downloader.Download(base + "/news.txt");
		assertEquals(Arrays.asList("OnConnectionSuccess 8"), Engine.await("OnConnectionSuccess", 1));
		assertEquals(Arrays.asList("OnDownloadComplete 8 hello"), Engine.await("OnDownloadComplete", 1));
		downloader.Download(base + "/missing.txt");
		assertEquals(Arrays.asList("OnDownloadError 8"), Engine.await("OnDownloadError", 1));
		// Two downloads asked for in one frame on the render thread, as the engine does, both run.
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				downloader.Download(base + "/news.txt");
				downloader.Download(base + "/news.txt");
			}
		});
		assertEquals(3, Engine.await("OnDownloadComplete", 3).size());
	}

	@Test
	public void storeJsonRequestGivesBodyBytes() throws Exception {
		files.put("/objects", "{\"items\":\n[1,2]}".getBytes(StandardCharsets.UTF_8));
		String base = serve(null);
		byte[] body = new MabAndroidStoreJSONConnectionImpl().RequestObjects(base + "/objects");
		// The newline in the served body is absent from the returned bytes.
		assertEquals("{\"items\":[1,2]}", new String(body, StandardCharsets.UTF_8));
		try {
			new MabAndroidStoreJSONConnectionImpl().RequestObjects(base + "/none");
			fail("a missing object list must throw");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	/**
	 * Takes names and contents in pairs; a name ending in '/', as "maps/", becomes a directory
	 * entry.
	 */
	private static byte[] zip(String... names_and_contents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < names_and_contents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(names_and_contents[i]));
			zip.write(names_and_contents[i + 1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		// The signum of 1 makes the digest positive, and %032x pads with leading zeros to 32 hex
		// digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	@Test
	public void payloadIsDownloadedCheckedAndInstalledFileByFile() throws Exception {
		// 4000 characters of repeated text compress well, so the unzipped size is larger than the
		// zip.
		String map = "first map ".repeat(400);
		byte[] payload = zip("maps/", "", "maps/one.map", map, "readme.txt", "read me");
		files.put("/pack.zip", payload);
		String base = serve(null);
		File root = new File(activity.getFilesDir(), "store");
		String install_dir = new File(root, "install").getAbsolutePath() + "/";

		new MabAndroidStorePayloadDownloaderImpl().DownloadPayload(root.getAbsolutePath(), "pack", base + "/pack.zip",
				md5(payload).toUpperCase(), install_dir, 4);

		assertEquals(Arrays.asList("PayloadInstallCompletedCallback 4"), Engine.await("PayloadInstallCompletedCallback", 1));
		assertEquals(map, new String(Files.readAllBytes(new File(install_dir, "maps/one.map").toPath()), StandardCharsets.UTF_8));
		assertEquals("read me", new String(Files.readAllBytes(new File(install_dir, "readme.txt").toPath()), StandardCharsets.UTF_8));
		// The partial download file is gone once the install is done.
		assertFalse(new File(root, "partial_downloads/pack.zip").exists());
		assertEquals("UpdateDownloadProgressCallback 1.0 4", Engine.named("UpdateDownloadProgressCallback").get(0));
		assertEquals(Arrays.asList("DownloadCompleteCallback 4"), Engine.named("DownloadCompleteCallback"));
		assertEquals(Arrays.asList("PayloadInstallStartedCallback 4"), Engine.named("PayloadInstallStartedCallback"));
		// A fraction of the unzipped size, which is larger than the zip: it ends at 1.
		List<String> installed = Engine.named("PayloadInstallProgressCallback");
		assertEquals("PayloadInstallProgressCallback 1.0 4", installed.get(installed.size() - 1));

		// Sent with no length, the same payload is still whole, and no progress goes below 0.
		files.put("/chunked/pack.zip", payload);
		new MabAndroidStorePayloadDownloaderImpl().DownloadPayload(root.getAbsolutePath(), "pack", base + "/chunked/pack.zip",
				md5(payload), install_dir, 9);
		// The second completion, for id 9.
		assertEquals("PayloadInstallCompletedCallback 9", Engine.await("PayloadInstallCompletedCallback", 2).get(1));
		assertFalse(Engine.named("UpdateDownloadProgressCallback").toString().contains("-"));
	}

	@Test
	public void payloadWithBadChecksumOrEntryOutsideInstallDirFails() throws Exception {
		files.put("/good.zip", zip("a.txt", "a"));
		// Extracted as named, "../evil.txt" would land in root, beside install; the check below
		// tests that.
		files.put("/evil.zip", zip("../evil.txt", "escaped"));
		String base = serve(null);
		File root = new File(activity.getFilesDir(), "store");
		String install_dir = new File(root, "install").getAbsolutePath() + "/";

		new MabAndroidStorePayloadDownloaderImpl().DownloadPayload(root.getAbsolutePath(), "good", base + "/good.zip",
				"00000000000000000000000000000000", install_dir, 5);
		// The given checksum does not match good.zip, so install fails and a.txt is never written.
		assertEquals(Arrays.asList("PayloadInstallFailedCallback Checksum invalid! 5"), Engine.await("PayloadInstallFailedCallback", 1));
		assertFalse(new File(install_dir, "a.txt").exists());

		new MabAndroidStorePayloadDownloaderImpl().DownloadPayload(root.getAbsolutePath(), "evil", base + "/evil.zip",
				"", install_dir, 6);
		assertEquals("PayloadInstallFailedCallback ExtractPayload() failed! 6", Engine.await("PayloadInstallFailedCallback", 2).get(1));
		assertFalse(new File(root, "evil.txt").exists());

		// none.zip isn't in the map, so the 404 ends in DownloadFailedCallback and no install
		// runs.
		new MabAndroidStorePayloadDownloaderImpl().DownloadPayload(root.getAbsolutePath(), "none", base + "/none.zip",
				"", install_dir, 7);
		assertEquals(Arrays.asList("DownloadFailedCallback Failed 7"), Engine.await("DownloadFailedCallback", 1));
		assertTrue(Engine.named("PayloadInstallCompletedCallback").isEmpty());
	}
}
