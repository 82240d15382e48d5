/*
 * Checks, without a network, the pieces that parse and compare camera data:
 * ServerPushBase.MultipartContent, TagWebApi.EnableCommands and Download. The multipart parser
 * receives byte chunks through setData and passes each complete part to the callback given to its
 * constructor, which here appends the part as ASCII text to parts. start takes the Content-Type
 * that carries the boundary and must come before feeding; stop ends that stream. JUnit creates a
 * new instance for each test, so parts and the parser start empty every time.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.renvetro.cam_coach_v1.platform.storage.TempFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the camera's status, monitor, markers and download rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraWebApiTest {

	private final List<String> parts = new ArrayList<>();
	/**
	 * The callback receives the part's bytes and a size; only the bytes are kept, as text.
	 */
	private final ServerPushBase.MultipartContent multipart = new ServerPushBase.MultipartContent(
			(content, size) -> parts.add(new String(content.toByteArray(), StandardCharsets.US_ASCII)));

	private void feed(String chunk) {
		byte[] bytes = chunk.getBytes(StandardCharsets.US_ASCII);
		// setData is given a length, so only the first bytes.length bytes are parsed.
		multipart.setData(bytes, bytes.length);
	}

	@Test
	public void multipartPartsSurviveAnyChunking() {
		multipart.start("multipart/x-mixed-replace; boundary=b");
		// Two whole parts in one chunk.
		feed("--b\r\nContent-Length: 5\r\n\r\nfirst\r\n--b\r\nContent-Length: 6\r\n\r\nsecond\r\n");
		// A chunk read into a buffer that still holds older bytes past its end.
		byte[] buffer = "--b\r\nContent-Length: 500000000".getBytes(StandardCharsets.US_ASCII);
		// Only the first 22 bytes are data. If the digits after them were read, the third part's
		// length would become 500000000 instead of 5.
		multipart.setData(buffer, "--b\r\nContent-Length: 5".length());
		// The end of the head and the whole body arrive in the next chunk.
		feed("\r\n\r\nthird\r\n");
		// A line break split between two chunks.
		feed("--b\r\nContent-Length: 5\r\n\r");
		// The CR ends one chunk and its LF starts the next; together they must still count as one
		// line break.
		feed("\nforth\r\n");
		// Bare LF line breaks.
		feed("--b\nContent-Length: 5\n\nfifth\n");
		assertEquals(Arrays.asList("first", "second", "third", "forth", "fifth"), parts);
	}

	@Test
	public void multipartBoundaryIsPlainTextAndMayBeQuoted() {
		multipart.start("multipart/x-mixed-replace; boundary=x(1)");
		// The part after "--x1" must be skipped. Used as a regular expression, x(1) would match
		// "x1", so the boundary has to be compared as plain text.
		feed("--x1\r\nContent-Length: 3\r\n\r\nnot\r\n--x(1)\r\nContent-Length: 3\r\n\r\none\r\n");
		multipart.stop();
		// stop then start sets a new boundary. The quotes are stripped, and . and + match only
		// themselves.
		multipart.start("multipart/x-mixed-replace; boundary=\"a.b+\"");
		feed("--a.b+\r\nContent-Length: 3\r\n\r\ntwo\r\n");
		assertEquals(Arrays.asList("one", "two"), parts);
	}

	/**
	 * The timeout fails the test if start or setData does not return within 5 seconds.
	 */
	@Test(timeout = 5000)
	public void multipartWithoutBoundaryDropsTheBody() {
		// start returns false when the Content-Type has no boundary, and data fed afterwards
		// yields no part.
		assertFalse(multipart.start("multipart/x-mixed-replace"));
		feed("--b\r\nContent-Length: 5\r\n\r\nfirst\r\n");
		assertEquals(0, parts.size());
	}

	@Test
	public void markerCommandsDifferByTheirDisabledArgs() {
		TagWebApi.EnableCommands one = new TagWebApi.EnableCommands();
		TagWebApi.EnableCommands other = new TagWebApi.EnableCommands();
		one.addCommand(TagWebApi.PUT_MARKER);
		other.addCommand(TagWebApi.PUT_MARKER);
		one.addDisablePutmkArgs(60);
		other.addDisablePutmkArgs(96);
		// The two sets differ only in their disabled putmk args, and equals must see that
		// difference from either side.
		assertNotEquals(one, other);
		assertNotEquals(other, one);
		// Changing the list that getDisablePutmk returns makes the two equal, so that list is the
		// one equals compares.
		other.getDisablePutmk().set(0, 60);
		assertEquals(one, other);
	}

	@Test
	public void downloadWithoutALengthReportsNoNegativeProgress() throws Exception {
		List<Integer> progress = new ArrayList<>();
		File dir = Files.createTempDirectory("download").toFile();
		// The first argument is null; only the response callbacks are driven here.
		Download download = new Download(null, new TempFile(dir, "media"), new Download.OnDownloadListener() {
			@Override
			public void onDownloadProgress(int value, int max) {
				progress.add(value);
			}

			@Override
			public void onDownloadCompleted(File mediaFile, String contentType) {
			}
		});
		// With a length of -1 (unknown) or 0, each progress report after 10 bytes must give 0.
		download.onResponseStarted(200, -1, "video/mp4");
		download.onResponseProgress(new byte[10], 10);
		download.onResponseStarted(200, 0, "video/mp4");
		download.onResponseProgress(new byte[10], 10);
		assertEquals(Arrays.asList(0, 0), progress);
	}
}
