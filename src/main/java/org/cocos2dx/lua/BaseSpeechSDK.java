/*
 * Speech features for the game. SpeechRecognizer records and recognizes speech, and its raw
 * buffers are collected, saved under a generated name and handed to AppSDKTool with the text.
 * TextToSpeech reads strings aloud in Chinese. Saved or downloaded PCM files play on a background
 * thread. init must run first, since it sets the activity, the save directory and the TTS engine.
 * Playback stops when mPlayThread is changed, which the playing thread checks between writes.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * 语音接口：系统语音识别(SpeechRecognizer)、语音合成(TextToSpeech)、PCM播放(AudioTrack)
 * The recognizer's audio buffers are taken as 16 kHz 16-bit mono PCM, and played back as such.
 */
public class BaseSpeechSDK
{
	private static final String TAG = "BaseSpeechSDK";
	/**
	 * The sample rate for both recognizer audio and playback; at 16-bit mono, one second is 32000
	 * bytes.
	 */
	private static final int SAMPLE_RATE = 16000;

	private Activity mActivity = null;
	private SpeechRecognizer mRecognizer = null;
	private TextToSpeech mTts = null;
	private String mSavePath = null; // 语音文件保存目录
	/**
	 * Sent as biasing strings on each startSpeech; uploadSpeechWords replaces the list rather than
	 * merging into it.
	 */
	private ArrayList<String> mWords = new ArrayList<String>(); // 识别热词
	/**
	 * Reset at each startSpeech and appended to by onBufferReceived, so it holds only the current
	 * recording.
	 */
	private ByteArrayOutputStream mPcm = new ByteArrayOutputStream(); // 本次录音的PCM
	private int mChannel = 0;
	private int mDstUin = 0;
	private volatile Thread mPlayThread = null; // 正在播放的线程

	public void init(Activity activity)
	{
		mActivity = activity;
		mSavePath = activity.getFilesDir().getAbsolutePath();
		mTts = new TextToSpeech(activity, new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
				{
					mTts.setLanguage(Locale.CHINESE);
				}
				else
				{
					Log.e(TAG, "语音合成初始化失败 " + status);
				}
			}
		});
	}

	public void setSpeechSavePath(String path)
	{
		mSavePath = path;
	}

	public void uploadSpeechWords(String words)
	{
		// Splits on commas with no trimming: "a, b" gives "a" and " b".
		mWords = new ArrayList<String>(Arrays.asList(words.split(",")));
	}

	public void startSpeech(int iChannel, int iDstUin)
	{
		// The recognizer is created on first use and reused for every recording until onDestroy
		// destroys it.
		if (mRecognizer == null)
		{
			mRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
			mRecognizer.setRecognitionListener(new SpeechListener());
		}
		// Stored now because onResults needs them later for the upload.
		mChannel = iChannel;
		mDstUin = iDstUin;
		mPcm.reset();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, mWords);
		mRecognizer.startListening(intent);
	}

	public void stopSpeech()
	{
		if (mRecognizer != null) mRecognizer.stopListening();
	}

	public void cancelSpeech()
	{
		if (mRecognizer != null) mRecognizer.cancel();
	}

	public void startSpeaking(String str)
	{
		mTts.speak(str, TextToSpeech.QUEUE_FLUSH, null, "speech");
	}

	public void stopSpeaking()
	{
		mTts.stop();
	}

	public void playPcmFile(final String szFileName, final String dirUrl)
	{
		// Changing mPlayThread makes any earlier playback stop, so the new file replaces the old
		// one.
		stopPcmFile();
		final File file = new File(mSavePath, szFileName);
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// 本地没有时先从 dirUrl + 文件名 下载
					if (!file.exists()) download(dirUrl + szFileName, file);
					FileInputStream in = new FileInputStream(file);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(in, out);
					in.close();
					// onPcmFinished is reported only when the file played to its end, not when a
					// newer playback or stopPcmFile cut it short.
					if (play(out.toByteArray(), this)) AppSDKTool.onPcmFinished();
				}
				catch (Exception e)
				{
					Log.e(TAG, "语音播放失败 " + szFileName, e);
				}
			}
		};
		mPlayThread = thread;
		thread.start();
	}

	public void stopPcmFile()
	{
		// Clearing the reference is the whole stop: the play loop sees it after at most one buffer
		// write or one 20 ms sleep.
		mPlayThread = null;
	}

	public void onDestroy()
	{
		stopPcmFile();
		if (mRecognizer != null)
		{
			mRecognizer.destroy();
			mRecognizer = null;
		}
		// mTts is shut down without a null check, so init must have run before onDestroy.
		mTts.shutdown();
	}

	// 播放PCM，播完返回true，被停止返回false
	private boolean play(byte[] pcm, Thread self) throws InterruptedException
	{
		int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		try
		{
			track.play();
			// Chunks of bufSize bytes are written, with the stop check between them. The wait
			// below compares the playback head, which counts frames, with pcm.length / 2 because
			// each 16-bit mono frame is 2 bytes. Example: 64000 bytes end at frame 32000, which is
			// two seconds.
			for (int pos = 0; pos < pcm.length && mPlayThread == self; pos += bufSize)
			{
				track.write(pcm, pos, Math.min(bufSize, pcm.length - pos));
			}
			// 等待缓冲中的数据播完
			while (mPlayThread == self && track.getPlaybackHeadPosition() < pcm.length / 2)
			{
				Thread.sleep(20);
			}
			track.stop();
		}
		finally
		{
			// release runs in finally, so the AudioTrack is freed even when the sleep is
			// interrupted.
			track.release();
		}
		// True only if no stop or newer playback replaced this thread while it played.
		return mPlayThread == self;
	}

	private static void download(String url, File file) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			InputStream in = conn.getInputStream();
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				copy(in, out);
			}
			catch (IOException e)
			{
				// On a copy error the partial file is deleted; because playPcmFile downloads only
				// missing files, a truncated file would otherwise be played on every later
				// attempt.
				out.close();
				file.delete();
				throw e;
			}
			out.close();
		}
		finally
		{
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
	}

	// 识别回调，均在主线程
	private class SpeechListener implements RecognitionListener
	{
		@Override
		public void onRmsChanged(float rmsdB)
		{
			// Negative dB values become 0 and the rest are rounded, so Lua receives a non-negative
			// integer string such as "7".
			AppSDKTool.onVolumeChange(String.valueOf(Math.max(0, Math.round(rmsdB))));
		}

		@Override
		public void onBufferReceived(byte[] buffer)
		{
			mPcm.write(buffer, 0, buffer.length);
		}

		@Override
		public void onResults(Bundle results)
		{
			ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// A missing or empty result list gives empty text, and the recording is still saved
			// and uploaded.
			String text = (list != null && !list.isEmpty()) ? list.get(0) : "";
			byte[] pcm = mPcm.toByteArray();
			// The generated key is both the file name and the upload name, so the two match.
			String name = AppSDKTool.getKey();
			try
			{
				File file = new File(mSavePath, name);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(pcm);
				out.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "语音保存失败 " + name, e);
				// A save failure reports a speech error and skips both the upload and
				// onSpeechFinished.
				AppSDKTool.onSpeechError();
				return;
			}
			// 时长(秒)，不足一秒按一秒
			int seconds = (pcm.length + SAMPLE_RATE * 2 - 1) / (SAMPLE_RATE * 2);
			AppSDKTool.uploadPCMByteArr(name, pcm, text, mChannel, mDstUin, seconds);
			AppSDKTool.onSpeechFinished(text);
		}

		@Override
		public void onError(int error)
		{
			Log.e(TAG, "语音识别错误 " + error);
			// An error ends the recording without saving it; the buffered PCM stays until the next
			// startSpeech resets it.
			AppSDKTool.onSpeechError();
		}

		@Override
		public void onReadyForSpeech(Bundle params)
		{
		}

		@Override
		public void onBeginningOfSpeech()
		{
		}

		@Override
		public void onEndOfSpeech()
		{
		}

		@Override
		public void onPartialResults(Bundle partialResults)
		{
		}

		@Override
		public void onEvent(int eventType, Bundle params)
		{
		}
	}
}
