package com.zenvator.coberim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvator.coberim.service.AppUpgradeService;
import com.zenvator.coberim.ui.AppUpgradeActivity;
import com.zenvator.coberim.ui.DownloadProgressListener;
import com.zenvator.coberim.ui.FileDownloader;
import com.zenvator.coberim.ui.UpdateNetListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.brileno.lib.util.CustomMultiPartEntity;
import org.brileno.lib.util.UploadFileUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	static byte[] served() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.port + "/app.apk").openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void newerVersionIsDownloadedAndOfferedOnceADay() throws Exception {
		final Host host = new Host();
		// Host's constructor posts version 1, so posting 2 before login makes the app see a newer
		// version.
		Host.http("POST", "/push.xml", "{\"version\":\"2\"}");
		host.loginAs("13400000001");
		assertTrue(host.showing(AppUpgradeActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新的版本，您需要升级么？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The install intent names no component, so Host records it in external instead of
		// starting it. Its data path points at the downloaded file.
		Intent install = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(served(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// back on the tabs, a second resume the same day asks for nothing (it would offer the file again)
		assertTrue(host.showing(MainActivity.class));
		// Polls for 3 seconds; the assertion passes only if AppUpgradeActivity never comes back on
		// top.
		assertTrue(!host.until(new Callable<Boolean>() {
			public Boolean call() {
				return host.top() instanceof AppUpgradeActivity;
			}
		}, 3000));
	}

	@Test
	public void versionNotNewerStartsNothing() throws Exception {
		Host host = new Host();
		host.loginAs("13400000002"); // the stand-in names version 1, the app's own
		// Settling lets a version check finish before the test checks that no upgrade service was
		// built.
		host.settle();
		assertNull(host.service(AppUpgradeService.class));
	}

	@Test
	public void segmentedDownloadSavesTheServedFile() throws Exception {
		Host host = new Host();
		byte[] source = served();
		File dir = new File(host.app.getCacheDir(), "dl");
		FileDownloader downloader = new FileDownloader(host.app, "http://127.0.0.1:" + Host.port + "/app.apk", dir, "app.apk");
		downloader.setThreadNum(3);
		downloader.setFileSize(source.length);
		// Rounds up, so the three blocks cover the whole file; for example, a 10-byte file gives
		// (10 + 2) / 3 = 4, and three blocks of 4 cover all 10 bytes.
		downloader.setBlock((source.length + 2) / 3);
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		downloader.exit(); // as a dropped network does: the next download resumes
		// The returned size and the last progress report must both equal the file size. The file
		// must be saved as android.apk in dir, even though app.apk was passed in.
		int size = downloader.download(new DownloadProgressListener() {
			public void onDownloadSize(int s) {
				progress.add(s);
			}
		}, new UpdateNetListener() {
			public void onUpdateDownload() {
			}
		}, host.app);
		assertEquals(source.length, size);
		assertEquals(source.length, (int) progress.get(progress.size() - 1));
		assertArrayEquals(source, Files.readAllBytes(new File(dir, "android.apk").toPath()));
	}

	@Test
	public void multipartUploadReportsProgressAndReturnsTheAnswer() throws Exception {
		Host host = new Host();
		final byte[][] received = new byte[1][];
		// Port 0 picks a free port. The handler reads the whole request body into received[0] and
		// answers with its length as JSON.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				received[0] = body.toByteArray();
				byte[] answer = ("{\"received\":" + received[0].length + "}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		try {
			File file = new File(host.app.getCacheDir(), "report.txt");
			// 5000 bytes cycling through a to z, so the body check below can find the file content
			// unbroken.
			byte[] content = new byte[5000];
			for (int i = 0; i < content.length; i++) {
				content[i] = (byte) ('a' + i % 26);
			}
			Files.write(file.toPath(), content);
			final List<Long> progress = new CopyOnWriteArrayList<Long>();
			String answer = UploadFileUtil.uploadResources(host.app, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
					"socket-1", file, "text/plain", "file", new CustomMultiPartEntity.ProgressListener() {
						public void transferred(long total, long num) {
							progress.add(num);
						}
					});
			assertEquals("{\"received\":" + received[0].length + "}", answer);
			// ISO-8859-1 maps each byte to exactly one char, so raw bytes can be searched as text.
			String body = new String(received[0], "ISO-8859-1");
			assertTrue(body.contains("name=\"file\"; filename=\"report.txt\""));
			assertTrue(body.contains(new String(content, "ISO-8859-1")));
			// The last progress value must equal the full request body, boundaries and part
			// headers included, not just the 5000 file bytes.
			assertEquals(received[0].length, (long) progress.get(progress.size() - 1));
			assertEquals(null, UploadFileUtil.uploadResources(host.app, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
					"socket-1", new File(host.app.getCacheDir(), "gone.txt"), "text/plain", "file", null)); // unreadable: nothing is sent
		} finally {
			// A delay of 0 stops the server at once, also when an assertion above fails.
			server.stop(0);
		}
	}
}
