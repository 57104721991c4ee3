/*
 * Checks AMTRoot's network calls against a real HttpServer on a free port of 127.0.0.1. serve
 * installs one handler for every path. It stores the request body as attribute "b" and queues the
 * exchange in got before the test's handler runs, so next can inspect requests afterwards. Each
 * test launches the game and awaits the engine callbacks recorded by ShadowAMTRoot, and stopServer
 * closes the server after it.
 */
package bfg;

import android.content.Intent;

import com.evriren.AMTRoot;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torlera.bfg.BFGActivity;

import host.ShadowAMTRoot;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends GameTest
{
	HttpServer s;
	final BlockingQueue<HttpExchange> got = new LinkedBlockingQueue<>();

	String serve(HttpHandler h) throws IOException
	{
		s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// Stored before the handler runs, so it is kept even when the handler throws to drop
			// the connection.
			x.setAttribute("b", new String(x.getRequestBody().readAllBytes()));
			got.add(x);
			h.handle(x);
		});
		s.start();
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	HttpExchange next() throws InterruptedException
	{
		return got.poll(10, TimeUnit.SECONDS);
	}

	static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException
	{
		x.getResponseHeaders().set("Content-Type", type);
		// A length of b.length sends Content-Length; elsewhere 0 selects chunked encoding and -1
		// means no body.
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@After
	public void stopServer()
	{
		s.stop(0);
	}

	@Test
	public void downloadSendsParamsReportsProgressOrStreams() throws Exception
	{
		launch();
		byte[] body = new byte[40000];
		new Random(1).nextBytes(body);
		String url = serve(x -> {
			String path = x.getRequestURI().getPath();
			if (path.equals("/")) {
				reply(x, 200, "a/b", body);
				return;
			}
			// no Content-Length: chunked, and "/cut" drops the connection partway
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(body, 0, path.equals("/cut") ? 1000 : body.length);
			x.getResponseBody().flush();
			if (path.equals("/cut"))
				throw new IOException("dropped");
			x.close();
		});
		// As the checks show: callback 1 is for completion, 2 for progress and 0 for no streaming.
		// "A|1|B|2" is read as name, value pairs, giving header A: 1.
		AMTRoot.loadDataFromURLAsync(url, 1, 2, 0, "A|1|B|2");
		assertArrayEquals(new Object[] {url, 1, body, 40000}, ShadowAMTRoot.await("onDownloadComplete"));
		assertEquals("1", next().getRequestHeaders().getFirst("A"));
		List<Object[]> p = ShadowAMTRoot.find("onDownloadProgress");
		// The final progress call reports 100 and the total of 40000.
		assertArrayEquals(new Object[] {url, 2, 100, 40000}, p.get(p.size() - 1));
		assertTrue(ShadowAMTRoot.find("onDownloadStreaming").isEmpty());

		// Streaming to 4 without progress: the body comes in pieces, and completion carries null
		// data but still the total size.
		AMTRoot.loadDataFromURLAsync(url, 3, 0, 4, "");
		assertArrayEquals(new Object[] {url, 3, null, 40000}, ShadowAMTRoot.await("onDownloadComplete", 2).get(1));
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		for (Object[] a : ShadowAMTRoot.find("onDownloadStreaming")) {
			assertEquals(4, a[1]);
			// Only the first a[3] bytes of each buffer count; appended in order, they must rebuild
			// the body.
			streamed.write((byte[]) a[2], 0, (int) a[3]);
		}
		assertArrayEquals(body, streamed.toByteArray());
		assertEquals(p.size(), ShadowAMTRoot.find("onDownloadProgress").size());

		AMTRoot.loadDataFromURLAsync(url + "chunked", 5, 0, 0, "");
		Object[] r = ShadowAMTRoot.await("onDownloadComplete", 3).get(2);
		assertEquals(40000, r[3]);
		// Without Content-Length the size is still 40000; only that much of the buffer is
		// compared, as it may be longer.
		assertArrayEquals(body, Arrays.copyOf((byte[]) r[2], 40000));
		AMTRoot.loadDataFromURLAsync(url + "cut", 6, 0, 0, "");
		// A body cut after 1000 bytes counts as failed: null data and size 0, with the callback
		// still made.
		assertArrayEquals(new Object[] {url + "cut", 6, null, 0}, ShadowAMTRoot.await("onDownloadComplete", 4).get(3));
	}

	@Test
	public void falseAnswerCancelsDownload() throws Exception
	{
		launch();
		// Sends 32 KB of a declared 64 KB, then holds the rest until released, so the download is
		// still open when the engine answers.
		Semaphore go = new Semaphore(0);
		String url = serve(x -> {
			x.sendResponseHeaders(200, 65536);
			x.getResponseBody().write(new byte[32768]);
			x.getResponseBody().flush();
			try {
				go.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(new byte[32768]);
			x.close();
		});
		ShadowAMTRoot.downloadGoesOn = false;
		String[] answers = {"onDownloadProgress", "onDownloadStreaming"};
		for (int i = 0; i < 2; i++) {
			// Pass 0 asks for progress on 1 and no streaming, and pass 1 for streaming on 1 and no
			// progress; downloadGoesOn = false makes each answer false.
			AMTRoot.loadDataFromURLAsync(url, 1, 1 - i, i, "");
			ShadowAMTRoot.await(answers[i]);
			inGame(() -> {});
			idle();
			go.release();
			// The download must end as cancelled, with null data and size 0.
			assertArrayEquals(new Object[] {url, 1, null, 0}, ShadowAMTRoot.await("onDownloadComplete", i + 1).get(i));
		}
	}

	@Test
	public void dataSizeIsTheServersOrMinusOne() throws Exception
	{
		launch();
		String url = serve(x -> {
			x.getResponseHeaders().set("Content-Length", x.getRequestURI().getPath().equals("/") ? "1234" : "512");
			// Only the root path gets 200 with 1234; other paths get 404, whose 512 must be
			// ignored. A length of -1 sends no body.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
			x.close();
		});
		AMTRoot.requestDataSizeFromURLAsync(url, 5);
		assertArrayEquals(new Object[] {url, 1234, 5}, ShadowAMTRoot.await("onRequestDataSizeComplete"));
		assertEquals("HEAD", next().getRequestMethod());
		AMTRoot.requestDataSizeFromURLAsync(url + "missing", 6);
		assertArrayEquals(new Object[] {url + "missing", -1, 6}, ShadowAMTRoot.await("onRequestDataSizeComplete", 2).get(1));
		// With the server gone the connection fails, and the size is again -1.
		s.stop(0);
		AMTRoot.requestDataSizeFromURLAsync(url, 7);
		assertArrayEquals(new Object[] {url, -1, 7}, ShadowAMTRoot.await("onRequestDataSizeComplete", 3).get(2));
	}

	@Test
	public void sendPostsDataAndReportsReply() throws Exception
	{
		launch();
		String url = serve(x -> reply(x, 201, "t/t", "ok".getBytes()));
		AMTRoot.sendDataAsync(url, "hello".getBytes(), 8);
		assertArrayEquals(new Object[] {"ok".getBytes(), 201, 8}, ShadowAMTRoot.await("onSendComplete"));
		assertEquals("hello", next().getAttribute("b"));
	}

	@Test
	public void gsRequestPostsFieldsWithHeaders() throws Exception
	{
		launch();
		String url = serve(x -> reply(x, 200, "application/octet-stream", "hi".getBytes()));
		AMTRoot.initGSRequest("UA/1", "acc/x");
		AMTRoot.setGSRequestCookie("a", "1");
		AMTRoot.setGSRequestCookie("b", "2");
		// Called on the game thread, as the engine does; "n|v|m|w" becomes the form body n=v&m=w,
		// which is checked without regard to order.
		inGame(() -> AMTRoot.makeGSRequest(url, "n|v|m|w", 7));
		assertArrayEquals(new Object[] {url, 200, 7, "hi".getBytes(), 2}, ShadowAMTRoot.await("onGSRequestResult"));
		HttpExchange x = next();
		assertEquals("POST", x.getRequestMethod());
		assertEquals(Set.of("n=v", "m=w"), Set.of(((String) x.getAttribute("b")).split("&")));
		// Each setting is sent twice, plain and with an X-GS- prefix; cookies are joined with "; "
		// in the order they were set.
		for (String k : new String[] {"", "X-GS-"}) {
			assertEquals("UA/1", x.getRequestHeaders().getFirst(k + "User-Agent"));
			assertEquals("acc/x", x.getRequestHeaders().getFirst(k + "Accept"));
			assertEquals("a=1; b=2", x.getRequestHeaders().getFirst(k + "Cookie"));
		}
	}

	@Test
	public void gsRequestErrorsGiveNoBodyAndCancelGivesNothing() throws Exception
	{
		launch();
		Semaphore go = new Semaphore(0);
		String url = serve(x -> {
			String p = x.getRequestURI().getPath();
			try {
				// Only /c waits, up to 10 seconds, for the release; other paths go on at once.
				go.tryAcquire(p.equals("/c") ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			if (p.equals("/t")) {
				// a gzip body, as the client asks, that breaks off halfway
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				try (GZIPOutputStream g = new GZIPOutputStream(z)) {
					g.write(new byte[1000]);
				}
				x.getResponseHeaders().set("Content-Type", "text/plain");
				x.getResponseHeaders().set("Content-Encoding", "gzip");
				x.sendResponseHeaders(200, 0);
				x.getResponseBody().write(z.toByteArray(), 0, z.size() / 2);
				x.getResponseBody().flush();
				throw new IOException("dropped");
			}
			reply(x, p.equals("/e") ? 404 : 200, p.equals("/h") ? "text/html" : "text/plain", "no".getBytes());
		});
		AMTRoot.initGSRequest("", "");
		// Because /c is cancelled in the same game-thread task, it is dropped while its handler
		// still waits, so no result for it may arrive.
		inGame(() -> {
			AMTRoot.makeGSRequest(url + "c", "", 1);
			AMTRoot.cancelGSRequest(url + "c");
		});
		go.release();
		inGame(() -> AMTRoot.makeGSRequest(url + "e", "", 2));
		// A 404, a 200 typed text/html and a gzip body cut halfway all give null and 0; the cut
		// one also reports status 0.
		assertArrayEquals(new Object[] {url + "e", 404, 2, null, 0}, ShadowAMTRoot.await("onGSRequestResult"));
		inGame(() -> AMTRoot.makeGSRequest(url + "h", "", 3));
		assertArrayEquals(new Object[] {url + "h", 200, 3, null, 0}, ShadowAMTRoot.await("onGSRequestResult", 2).get(1));
		inGame(() -> AMTRoot.makeGSRequest(url + "t", "", 4));
		assertArrayEquals(new Object[] {url + "t", 0, 4, null, 0}, ShadowAMTRoot.await("onGSRequestResult", 3).get(2));
		// Exactly three results, so the cancelled /c never answered.
		assertEquals(3, ShadowAMTRoot.find("onGSRequestResult").size());
		controller.pause().stop().destroy();
		ShadowAMTRoot.await("shutdown");
		idle();
		AMTRoot.cancelGSRequest(url + "t");
	}

	@Test
	public void openUrlRequestsOrViews() throws Exception
	{
		BFGActivity a = launch();
		String url = serve(x -> reply(x, 200, "t/t", "ok".getBytes()));
		// true makes the game GET the URL itself and start no activity. false opens it through an
		// ACTION_VIEW intent and sends nothing, which an empty got confirms, since next already
		// drained it.
		AMTRoot.openURL(url + "p", true);
		HttpExchange x = next();
		assertEquals("GET /p", x.getRequestMethod() + " " + x.getRequestURI());
		assertNull(shadowOf(a).getNextStartedActivity());
		AMTRoot.openURL(url, false);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
		assertTrue(got.isEmpty());
	}
}
