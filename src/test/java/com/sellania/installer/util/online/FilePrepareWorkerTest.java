/*
 * Runs FilePrepareWorker directly against the host that useHost sets up from
 * stubs/ibmi/host.properties. It writes a sample file into the temporary directory and reaches it
 * through a path relative to ./2MEBEFF. Each test builds a FilePrepareContainer with a download
 * choice and fresh counters, calls the worker once, and checks three things where relevant: the
 * returned status, the state left on the CopyFile, and the files-to-copy counter.
 */
package com.sellania.installer.util.online;

import static com.sellania.installer.GuiTestSupport.useHost;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFile;
import com.sellania.installer.util.MD5Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePrepareWorkerTest {

	@TempDir
	Path dir;

	@Test
	void fileOfTheMediumWithAnEmptyChecksumIsNotCopiedOffline() throws Exception {
		useHost("stubs/ibmi/host.properties", dir);
		Files.writeString(dir.resolve("sample.txt"), "sample");
		// The sibling .MD5 file exists but holds nothing, so the medium offers a checksum file
		// that carries no checksum.
		Files.writeString(dir.resolve("sample.txt.MD5"), "");
		// the medium is ./2MEBEFF; the file lies beside the test
		String path = Path.of("2MEBEFF").toAbsolutePath().relativize(dir.resolve("sample.txt")).toString();
		FilePrepareContainer offline = new FilePrepareContainer(new MD5Util("/TMP/INSTALL"), null, null,
				DownloadChoice.DOWNLOAD_NEVER, new AtomicBoolean(false), new AtomicInteger(), new AtomicInteger());
		CopyFile file = new CopyFileAdditional(path);

		WorkerResult result = new FilePrepareWorker(file, new IFSFile(new AS400(), "/TMP/INSTALL"), offline).call();

		assertEquals(WorkerResultStatus.INTERNAL_ERROR, result.getStatus());
		assertEquals(CopyFileState.DECIDE, file.getState());
	}

	@Test
	void fileWithoutChecksumsOnTheMediumAndHostIsCopiedWhenTheNewerOneIsDeclined() throws Exception {
		useHost("stubs/ibmi/host.properties", dir);
		Files.writeString(dir.resolve("sample.txt"), "sample");
		// No .MD5 file is written in this test, so the medium has no checksum at all for
		// sample.txt.
		String path = Path.of("2MEBEFF").toAbsolutePath().relativize(dir.resolve("sample.txt")).toString();
		FilePrepareContainer declined = new FilePrepareContainer(new MD5Util("/TMP/INSTALL"), null, null,
				DownloadChoice.DOWNLOAD_NO, new AtomicBoolean(false), new AtomicInteger(), new AtomicInteger());
		CopyFile file = new CopyFileAdditional(path);
		// the update site has another checksum for the file
		file.setMD5_WEB("0123456789abcdef0123456789abcdef");

		WorkerResult result = new FilePrepareWorker(file, new IFSFile(new AS400(), "/TMP/INSTALL"), declined).call();

		assertEquals(WorkerResultStatus.SUCCESS, result.getStatus());
		assertEquals(CopyFileState.COPY, file.getState());
		// The counter lives in the container the worker was given, which is how the test sees that
		// the worker counted this one file.
		assertEquals(1, declined.getFilesToCopy().get());
	}
}
