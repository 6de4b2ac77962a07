package com.sellania.installer.util.online;

import static com.sellania.installer.GuiTestSupport.await;
import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.installerAt;
import static com.sellania.installer.GuiTestSupport.onDialog;
import static com.sellania.installer.GuiTestSupport.useHost;
import static com.sellania.installer.GuiTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.MD5Util;
import com.sellania.installer.util.command.CommandMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineUpdateTest {

	/**
	 * basedir must be given as a system property; without it Path.of gets null, throws
	 * NullPointerException, and the class fails to initialise.
	 */
	private static final Path SITE = Path.of(System.getProperty("basedir"), "stubs/update-site");

	@TempDir
	Path dir;

	private HttpServer site;
	/** Requests per path; files named in slowFiles are sent a byte every 100 ms. */
	private final Map<String, Integer> requests = new ConcurrentHashMap<>();
	/**
	 * A CopyOnWriteArrayList because the test thread adds paths while handler threads of the
	 * server's pool read the list.
	 */
	private final List<String> slowFiles = new CopyOnWriteArrayList<>();
	private IeffectInstaller installer;

	/** The update site the configuration names, serving stubs/update-site. */
	@BeforeEach
	void startSite() throws Exception {
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counted before the file lookup, so requests that end in 404 are counted too.
			requests.merge(path, 1, Integer::sum);
			// substring(1) drops the leading slash so the path resolves inside SITE; for example,
			// /builds/2.9.124/software/install.sh becomes SITE/builds/2.9.124/software/install.sh.
			Path file = SITE.resolve(path.substring(1));
			if (!Files.isRegularFile(file)) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file);
			// The full length is declared before any byte is written, so a slow file still arrives
			// with a fixed Content-Length while its bytes trickle.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (byte b : body) {
					out.write(b);
					// Each byte of a slow file is flushed and then followed by a 100 ms pause, so
					// a 50-byte file takes about 5 seconds, long enough to abort it midway.
					if (slowFiles.contains(path)) {
						out.flush();
						Thread.sleep(100);
					}
				}
			} catch (Exception e) {
				// the installer stopped reading
			}
		});
		// With a cached pool, a slow transfer does not hold up other requests, which the default
		// executor would serve one after another.
		site.setExecutor(Executors.newCachedThreadPool());
		site.start();
	}

	@AfterEach
	void stopSite() {
		if (installer != null) {
			close(installer);
		}
		// stop(0) does not wait for open exchanges, so a slow transfer still running is cut off;
		// the handler swallows the resulting write failure.
		site.stop(0);
	}

	private AbstractButton next() {
		return installer.getGuiMain().getGuiTail().getNext();
	}

	private List<String> messages() {
		return find(installer.getGuiMain().getGuiBody(), CommandMessage.class).stream()
				.map(CommandMessage::getMessageText).collect(Collectors.toList());
	}

	@Test
	void newerFilesOfTheSiteAreDownloadedWhenTheUserAgrees() throws Exception {
		installer = installerAt("9", dir, "stubs/ibmi/host.properties", "New installation");
		// Registered before the click so the dialog the click leads to is caught; it is answered
		// with Always.
		CompletableFuture<JOptionPane> newer = onDialog(JOptionPane.class, pane -> pane.setValue("Always"));
		click(next());

		assertTrue(await(newer).getMessage().toString().endsWith("is newer online. Download it?"));
		// Next relabelled "Log file" marks the end of the run, so the messages are read only after
		// it.
		waitUntil(() -> next().isVisible() && "Log file".equals(next().getText()));
		List<String> messages = messages();
		assertTrue(messages.contains("4 files are copied from the installation medium"), messages.toString());
		assertTrue(messages.contains("2 files are downloaded"), messages.toString());
		assertTrue(messages.contains("Installation (new) of build 124 started"), messages.toString());
		// The last message in the body is the overall result of the run.
		assertEquals("Installation result: success", messages.get(messages.size() - 1));
		assertEquals(1, requests.get("/builds/2.9.124/software/install.sh"));
	}

	@Test
	void abortDuringADownloadEndsItWithoutRetrying() throws Exception {
		// Slowing IEFFAPP.SAVF keeps its download running long enough for the abort to land in the
		// middle of it.
		slowFiles.add("/builds/2.9.124/software/IEFFAPP.SAVF");
		installer = installerAt("9", dir, "stubs/ibmi/host.properties", "New installation");
		CompletableFuture<JOptionPane> newer = onDialog(JOptionPane.class, pane -> pane.setValue("Always"));
		click(next());
		await(newer);
		// Waiting for the first request makes sure the abort hits a download that is already under
		// way.
		waitUntil(() -> requests.containsKey("/builds/2.9.124/software/IEFFAPP.SAVF"));

		// YES_OPTION confirms the question that the Abort button raises.
		CompletableFuture<JOptionPane> abort = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		click(installer.getGuiMain().getGuiTail().getAbort());
		await(abort);
		waitUntil(() -> next().isVisible() && "Log file".equals(next().getText()));

		List<String> messages = messages();
		assertEquals("Installation result: error", messages.get(messages.size() - 1));
		// The pause gives a retry time to reach the site; a second request within this second
		// would raise the count to 2.
		Thread.sleep(1000);
		assertEquals(1, requests.get("/builds/2.9.124/software/IEFFAPP.SAVF"));
	}

	@Test
	void downloadCountsItsBytesForTheProgress() throws Exception {
		useHost("stubs/ibmi/host.properties", dir);
		AS400 system = new AS400();
		// setUserId upper-cases the name, so sign-on looks up user.INSTALLER.password in
		// host.properties.
		system.setUserId("INSTALLER");
		system.setPassword("install");
		InstallerValues values = new InstallerValues();
		values.setSystemConnection(system);
		values.addVar("%updatesite%", "http://127.0.0.1:8765/version/");
		values.addVar("%ieffect_version%", "V2R9M0");
		// md5sum of the host checks the download
		Path md5sum = StandInHost.get().ifs("/TMP/DL/native/md5sum").toPath();
		Files.createDirectories(md5sum.getParent());
		// The md5sum program is copied from the local 2MEBEFF/native into the host's
		// /TMP/DL/native, where the download check runs it.
		Files.copy(Path.of("2MEBEFF/native/md5sum"), md5sum);
		FileMoveContainer helper = new FileMoveContainer(new MD5Util("/TMP/DL"), new SellaniaServer(values, null), values);
		FileDownloadWorker worker = new FileDownloadWorker(new CopyFileAdditional("software/install.sh"),
				new IFSFile(system, "/TMP/DL"), helper);

		assertEquals(WorkerResultStatus.SUCCESS, worker.call().getStatus());

		Path site = SITE.resolve("builds/2.9.124/software");
		// The work done covers the bytes of the file and of its .MD5 file together; for example, a
		// 300-byte install.sh and a 40-byte install.sh.MD5 give 340.
		assertEquals(Files.size(site.resolve("install.sh")) + Files.size(site.resolve("install.sh.MD5")), worker.getWorkDone());
	}
}
