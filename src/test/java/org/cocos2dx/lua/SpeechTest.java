/*
 * Tests speech recognition, text-to-speech and PCM playback through AppSDKTool as Lua calls them,
 * on Robolectric's speech, TTS and audio shadows. voiceDir sets the save path under the cache dir,
 * and recognizer() idles and then returns the shadow of the newest recognizer. recordServiceCalls
 * puts a recording proxy in front of the recognition service. Recognition is driven by triggering
 * the shadow's callbacks and by calling the app's listener directly. Playback is observed through
 * an AudioTrack data listener that can also pause the writer on two latches.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Speech through AppSDKTool as Lua calls it, on Robolectric's speech, TTS and audio shadows. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest
{
	/**
	 * The tests call this before recording or playback, so saved and played files live in this
	 * directory.
	 */
	private static File voiceDir(AppActivity activity)
	{
		File dir = new File(activity.getCacheDir(), "voice");
		dir.mkdirs();
		AppSDKTool.setSpeechSavePath(dir.getPath());
		return dir;
	}

	private static ShadowSpeechRecognizer recognizer()
	{
		// Queued main-thread work is run first, so a recognizer that startSpeech creates is in
		// place before the newest one is read.
		LuaTestSupport.idle();
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	// the names of the calls that reach the recognition service behind the recognizer
	private static List<String> recordServiceCalls()
	{
		// The fields are found by name inside the framework recognizer; getField fails if they are
		// absent.
		Object impl = ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate");
		Object service = ReflectionHelpers.getField(impl, "mService");
		List<String> calls = new ArrayList<String>();
		// mService is swapped for a dynamic proxy with the same interfaces that records each
		// method name and forwards the call, so only calls made after this swap are listed.
		ReflectionHelpers.setField(impl, "mService", Proxy.newProxyInstance(service.getClass().getClassLoader(),
				service.getClass().getInterfaces(), (proxy, method, args) ->
				{
					calls.add(method.getName());
					return method.invoke(service, args);
				}));
		return calls;
	}

	@Test
	public void voiceMessageGoesFromTheRecognizerToLuaAndTheEngine()
	{
		AppActivity activity = LuaTestSupport.startGame();
		File dir = voiceDir(activity);
		// UIN 7 shows up as the _7 suffix of the saved file name.
		AppSDKTool.setPlayerUIN(7);
		// The comma-separated words reach the recognizer intent as the biasing list ["a", "b"].
		AppSDKTool.uploadSpeechWords("a,b");
		AppSDKTool.startSpeech(2, 1001);
		ShadowSpeechRecognizer recognizer = recognizer();
		assertEquals(Arrays.asList("a", "b"), recognizer.getLastRecognizerIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));

		// An rms of 6.2 reaches Lua as "6", as checked below.
		recognizer.triggerOnRmsChanged(6.2f);
		Object state = ReflectionHelpers.callInstanceMethod(recognizer, "getState");
		// The listener the app registered is taken from the shadow's state, so a raw 4000-byte
		// buffer can be delivered to it directly.
		RecognitionListener listener = ReflectionHelpers.getField(state, "recognitionListener");
		listener.onBufferReceived(new byte[4000]);
		AppSDKTool.stopSpeech();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("你好")));
		recognizer.triggerOnResults(results);
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_SPEECH_FINISHED).isEmpty()));

		assertEquals(Collections.singletonList("6"), LuaTestSupport.lua(LuaTestSupport.ON_VOLUME));
		assertEquals(Collections.singletonList("你好"), LuaTestSupport.lua(LuaTestSupport.ON_SPEECH_FINISHED));
		// Exactly one file is saved: its name is digits then _7, its size is the 4000 delivered
		// bytes, and the native upload names the same file and size.
		String[] saved = dir.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("\\d+_7"));
		assertEquals(4000, new File(dir, saved[0]).length());
		assertTrue(LuaTestSupport.calls().contains("native onUploadPCMByteArr " + saved[0] + " 4000 bytes"));

		// an error of the next message
		AppSDKTool.startSpeech(2, 1001);
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.lua(LuaTestSupport.ON_SPEECH_ERROR).equals(Collections.singletonList("success"))));

		// a cancelled one: the recognizer service is told, nothing is saved or sent
		AppSDKTool.startSpeech(2, 1001);
		// The new recognizer must exist before its service can be wrapped.
		recognizer();
		List<String> serviceCalls = recordServiceCalls();
		// Later growth of the call list would mean the cancel reached Lua or native code.
		int before = LuaTestSupport.calls().size();
		AppSDKTool.cancelSpeech();
		LuaTestSupport.idleFor(200);
		assertTrue(serviceCalls.toString(), serviceCalls.contains("cancel"));
		assertEquals(before, LuaTestSupport.calls().size());
		// The one file is still the one from the first message; the cancel saved nothing.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void speakingSpeaksTheTextAndStops()
	{
		LuaTestSupport.startGame();
		AppSDKTool.startSpeaking("你好");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("你好", tts.getLastSpokenText());
		AppSDKTool.stopSpeaking();
		assertTrue(tts.isStopped());
	}

	@Test
	public void playbackWritesThePcmAndTellsLuaAtItsEnd() throws Exception
	{
		AppActivity activity = LuaTestSupport.startGame();
		File dir = voiceDir(activity);
		// 5000 bytes of value 1 are written as "local" in the save dir, which one-argument
		// playPcmFile reads from.
		byte[] local = new byte[5000];
		Arrays.fill(local, (byte) 1);
		FileOutputStream out = new FileOutputStream(new File(dir, "local"));
		out.write(local);
		out.close();
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		// hold[0] tells the test that a write has started, and hold[1] blocks that write until the
		// test releases it; both stay null for the first two plays, so those are only recorded.
		final CountDownLatch[] hold = new CountDownLatch[2];
		ShadowAudioTrack.addAudioDataListener((track, data, format) ->
		{
			written.write(data, 0, data.length);
			if (hold[0] != null)
			{
				hold[0].countDown();
				try
				{
					// The wait is capped at 5 seconds so that a stuck test cannot block forever.
					hold[1].await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		});

		AppSDKTool.playPcmFile("local");
		// ON_PCM_FINISHED accumulates, so its size counts finished plays: 1 here, 2 after the
		// remote play.
		assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.lua(LuaTestSupport.ON_PCM_FINISHED).size() == 1));
		assertArrayEquals(local, written.toByteArray());

		// a name not under the save path is fetched from dirUrl + name first
		byte[] remote = new byte[3000];
		Arrays.fill(remote, (byte) 2);
		// Port 0 picks a free port on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/voice/remote", exchange ->
		{
			exchange.sendResponseHeaders(200, remote.length);
			exchange.getResponseBody().write(remote);
			exchange.close();
		});
		server.start();
		try
		{
			written.reset();
			// dirUrl plus the name gives /voice/remote, the context served above.
			AppSDKTool.playPcmFile("remote", "http://127.0.0.1:" + server.getAddress().getPort() + "/voice/");
			assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.lua(LuaTestSupport.ON_PCM_FINISHED).size() == 2));
			assertArrayEquals(remote, written.toByteArray());
			// The fetched file is kept under the save path with its name.
			assertEquals(remote.length, new File(dir, "remote").length());
		} finally
		{
			server.stop(0);
		}

		// stopped while its first buffer is written: the rest is not written, Lua hears no end
		written.reset();
		// The latches are set only now, so only this third play pauses in its first write.
		hold[0] = new CountDownLatch(1);
		hold[1] = new CountDownLatch(1);
		AppSDKTool.playPcmFile("local");
		// Stopping is requested only once the player is inside a write.
		assertTrue(hold[0].await(5, TimeUnit.SECONDS));
		AppSDKTool.stopPcmFile();
		hold[1].countDown();
		LuaTestSupport.idleFor(300);
		// The count stays at 2 because the stopped play sends no finish.
		assertEquals(2, LuaTestSupport.lua(LuaTestSupport.ON_PCM_FINISHED).size());
		assertTrue(written.size() < local.length);
	}
}
