/*
 * Serves update info and jar downloads from an HttpServer on a free loopback port, and runs
 * AutoUpdateThread.run on the test thread against it. The info and chunked fields are volatile
 * because the server's handler threads read them while tests change them. Each test checks
 * saved.jar in the working folder and the messages Dialogs recorded.
 */
package com.brasarix.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brasarix.letsgohome.Dialogs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the update check against a server on 127.0.0.1, in the test working folder under target/.
 */
class AutoUpdateThreadTest {
	/**
	 * Its version is later than the 20121030 that updater passes as current.
	 */
	private static final String NEWER = "name:countdown,version:20991231,filename:new.jar,"
			+ "savename:saved.jar,mainclass:com.brasarix.letsgohome.TipWindow";
	private static final byte[] JAR = { 'P', 'K', 3, 4, 1, 2, 3 };

	private final File saved = new File("saved.jar").getAbsoluteFile();
	private HttpServer server;
	private volatile String info = NEWER;
	private volatile boolean chunked;

	@BeforeEach
	void serve() throws IOException {
		Dialogs.reset();
		// Port 0 lets the system choose a free port, which updater reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/countdownupdate.html", e -> answer(e, info.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/resources/new.jar", e -> answer(e, JAR));
		// This download announces 7 bytes, sends 3 and then breaks off.
		server.createContext("/resources/cut.jar", e -> {
			e.sendResponseHeaders(200, JAR.length);
			e.getResponseBody().write(JAR, 0, 3);
			e.getResponseBody().flush();
			throw new IllegalStateException("connection lost");
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
		saved.delete();
	}

	@Test
	void newerVersionIsSavedAndAnnounced() throws Exception {
		updater("/countdownupdate.html").run();
		assertArrayEquals(JAR, Files.readAllBytes(saved.toPath()));
		// Exactly one message is expected, with its trailing space.
		assertEquals(List.of("发现新版本，已自动更新。 "), Dialogs.seen);

		// Without a Content-Length the whole body is read.
		saved.delete();
		// The second run must succeed too and add a second message.
		chunked = true;
		updater("/countdownupdate.html").run();
		assertArrayEquals(JAR, Files.readAllBytes(saved.toPath()));
		assertEquals(2, Dialogs.seen.size());
	}

	@Test
	void nothingIsSavedOrShownForSameVersionEscapingNameMissingInfoOrCutDownload() {
		// Listing the folder before and after proves that none of the four runs left a file
		// behind.
		String[] before = new File("").getAbsoluteFile().list();
		info = NEWER.replace("20991231", "20121030");
		updater("/countdownupdate.html").run();
		// A save name that climbs out of the folder must not be written.
		info = NEWER.replace("saved.jar", "../x.jar");
		updater("/countdownupdate.html").run();
		// This path has no context, so the server answers 404.
		updater("/missing.html").run();
		info = NEWER.replace("new.jar", "cut.jar");
		updater("/countdownupdate.html").run();
		assertArrayEquals(before, new File("").getAbsoluteFile().list());
		assertFalse(new File("../x.jar").exists());
		assertEquals(List.of(), Dialogs.seen);
	}

	private AutoUpdateThread updater(String infoPath) {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		return new AutoUpdateThread("20121030", base + "/resources/", base + infoPath);
	}

	private void answer(HttpExchange exchange, byte[] body) throws IOException {
		// HttpServer treats a length of 0 as chunked, sending no Content-Length.
		exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
