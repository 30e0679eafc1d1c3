/*
 * Tests how the game gets and unpacks its OBB expansion file: downloading it from the channel's
 * CDN when missing, resuming a partial .tmp download with a Range request, unpacking the zip under
 * files/upd and telling Lua when done. Each test mounts external storage, builds a small zip as
 * the OBB, then re-inits SdkInterface with a channel that supports OBBs and reports a chosen CDN.
 * serve() runs a local HTTP server that records each request's path and Range header. Results are
 * read from the Lua log, the latest dialog, the content view and the unpacked file.
 */
package cn.mivivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class ObbTest extends AppTestBase {
	/**
	 * The Lua call that ends the OBB step, as the bridge logs it.
	 */
	private static final String DONE = "platform_sdk_set_obb_extract_done()";
	/**
	 * Named as Android names a main expansion file, main.<version code>.<package>.obb, with the
	 * app's version code 1.
	 */
	private static final String OBB_NAME = "main.1.com.fenmeno.sgsj.uc.obb";
	/**
	 * Synchronized because the server's handler thread adds entries while the test thread reads
	 * them.
	 */
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer mServer;
	private File mObbFile;
	private File mTmpFile;
	private byte[] mObb;

	@Before
	public void mountStorage() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mObbFile = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.fenmeno.sgsj.uc/" + OBB_NAME);
		// A download in progress is expected under the OBB's name plus ".tmp", beside it.
		mTmpFile = new File(mObbFile.getPath() + ".tmp");
		mObbFile.getParentFile().mkdirs();
		// A folder entry and one file; assertUnpacked looks for that file under upd.
		mObb = zip("data/", "data/level1.lua");
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			// A delay of 0 ends the server at once, without waiting for open exchanges.
			mServer.stop(0);
		}
	}

	@Test
	public void missingObbIsDownloadedFromTheCdnAndUnpacked() throws Exception {
		useChannel(serve());
		SdkInterface.check_and_extrac_obb_files();
		waitFor(() -> lua().contains(DONE));
		// First a request without a Range header, then one from byte 0 to the OBB's length, since
		// nothing was on disk.
		assertEquals(Arrays.asList("/" + OBB_NAME + " null", "/" + OBB_NAME + " bytes=0-" + mObb.length), mRequests);
		assertUnpacked();
	}

	@Test
	public void presentObbIsUnpackedOnceThenTheInstalledVersionIsDoneAtOnce() throws Exception {
		write(mObbFile, mObb);
		useChannel("");
		SdkInterface.check_and_extrac_obb_files();
		FrameLayout content = activity.findViewById(android.R.id.content);
		// The progress overlay is expected as the content frame's second child, over the game view
		// at index 0, showing the extraction text.
		TextView desc = content.getChildAt(1).findViewById(SdkInterface.getIdByKey("ttfDesc"));
		assertEquals(SdkInterface.getStringByKey("obb_extra_content"), desc.getText().toString());
		waitFor(() -> lua().contains(DONE));
		assertUnpacked();
		// Only the game view is left, so the overlay must be gone once unpacking ends.
		assertEquals(1, content.getChildCount());
		// The unpacked version is recorded in the activity's own preferences, matching the 1 in
		// the OBB's name.
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("installed_obb_ver", 0));
		// With the OBB gone but version 1 recorded, the second call must report done at once: the
		// second DONE is logged without any waitFor.
		mObbFile.delete();
		SdkInterface.check_and_extrac_obb_files();
		assertEquals(DONE + "\n" + DONE + "\n", lua());
	}

	@Test
	public void partialDownloadIsResumedWithARangeRequest() throws Exception {
		// The first 10 bytes are already on disk, so the download must go on from byte 10.
		write(mTmpFile, Arrays.copyOf(mObb, 10));
		useChannel(serve());
		SdkInterface.check_and_extrac_obb_files();
		waitFor(() -> lua().contains(DONE));
		// Index 0 is the request without Range; index 1 is the ranged one.
		assertEquals("/" + OBB_NAME + " bytes=10-" + mObb.length, mRequests.get(1));
		assertUnpacked();
	}

	@Test
	public void completeDownloadIsRenamedAndUnpacked() throws Exception {
		// The .tmp already holds every byte the server offers, so only the request without Range
		// is made, then the file is renamed to the OBB name and unpacked.
		write(mTmpFile, mObb);
		useChannel(serve());
		SdkInterface.check_and_extrac_obb_files();
		waitFor(() -> lua().contains(DONE));
		assertEquals(1, mRequests.size());
		assertFalse(mTmpFile.exists());
		assertUnpacked();
	}

	@Test
	public void missingObbWithoutCdnAndFailedDownloadShowTheirDialogs() throws Exception {
		// No OBB on disk and no CDN: the obb_miss dialog must come up at once, with no download
		// tried.
		useChannel("");
		SdkInterface.check_and_extrac_obb_files();
		assertEquals(SdkInterface.getStringByKey("obb_miss"), latestDialogTitle());
		useChannel(serve());
		// The server stops after its URL is taken, so the connection fails and the retry dialog is
		// expected once the background download gives up.
		mServer.stop(0);
		SdkInterface.check_and_extrac_obb_files();
		waitFor(() -> SdkInterface.getStringByKey("obb_retry_download").equals(latestDialogTitle()));
	}

	@Test
	public void entryOutsideTheUpdateFolderIsRefused() throws Exception {
		// An entry whose path climbs out of upd must not be written: an error dialog is expected,
		// no file one level up and no done call to Lua.
		write(mObbFile, zip("../escaped.lua"));
		useChannel("");
		SdkInterface.check_and_extrac_obb_files();
		waitFor(() -> SdkInterface.getStringByKey("obb_extra_error").equals(latestDialogTitle()));
		assertFalse(new File(activity.getFilesDir(), "escaped.lua").exists());
		assertEquals("", lua());
	}

	/**
	 * cdn is what the channel reports as its download base; serve() gives a local URL ending in
	 * "/", to which the OBB name is added.
	 */
	private void useChannel(final String cdn) {
		SdkInterface.init(activity, activity.getGLSurfaceView(), new SdkInterfaceImpl(activity) {
			@Override
			public boolean is_obb_supported() {
				return true;
			}

			@Override
			public String get_obb_download_cdn() {
				return cdn;
			}
		});
	}

	/** Serves the OBB on this machine as a CDN does, from the byte that a Range header asks for. */
	private String serve() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			mRequests.add(exchange.getRequestURI().getPath() + " " + range);
			// "bytes=10-44" gives 10, the digits between "bytes=" and the dash; the end of the
			// range is ignored and the rest of the OBB is sent.
			int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			// 206 for a ranged reply, 200 otherwise, with the length of the bytes actually sent.
			exchange.sendResponseHeaders(range == null ? 200 : 206, mObb.length - from);
			exchange.getResponseBody().write(mObb, from, mObb.length - from);
			exchange.close();
		});
		mServer.start();
		// Port 0 let the system choose a free port; the URL carries the one it chose.
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	private void assertUnpacked() throws IOException {
		// The entry data/level1.lua must land under files/upd, holding its own name.
		File unpacked = new File(activity.getFilesDir(), "upd/data/level1.lua");
		assertEquals("data/level1.lua", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null while no alert dialog has been shown, so waitFor keeps polling.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** A zip with an entry a name, each file holding its own name. */
	private static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			// Names ending in "/" are folder entries and get no data.
			if (!name.endsWith("/")) {
				zip.write(name.getBytes("UTF-8"));
			}
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
