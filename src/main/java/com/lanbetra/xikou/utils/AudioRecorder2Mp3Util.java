package com.lanbetra.xikou.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.torbebex.mobile.de.DE;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录制语音并转成 MP3：麦克风的 16 位单声道 PCM 由 AudioRecord 读入，停止时用 LAME 编码成
 * 媒体目录下的 "<名称>.mp3"。
 */
public class AudioRecorder2Mp3Util {
	private static final int SAMPLE_RATE = 8000;
	private final File mp3File;
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private AudioRecord audioRecord;
	private Thread reader;
	private volatile boolean recording = false;
	private volatile boolean readFailed = false;

	public AudioRecorder2Mp3Util(String name) {
		File dir = new File(DE.getMediaPath());
		dir.mkdirs();
		mp3File = new File(dir, name + ".mp3");
	}

	/** 开始录音，录音在后台线程读取 */
	public void startRecording() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IllegalStateException("录音设备不可用");
		}
		audioRecord.startRecording();
		recording = true;
		final byte[] buffer = new byte[bufferSize];
		reader = new Thread() {
			@Override
			public void run() {
				while (recording) {
					int n = audioRecord.read(buffer, 0, buffer.length);
					if (n < 0) {
						readFailed = true;
						return;
					}
					synchronized (pcm) {
						pcm.write(buffer, 0, n);
					}
				}
			}
		};
		reader.start();
	}

	/** 停止录音并编码成 MP3 文件；没有录到声音时抛出异常 */
	public File stopRecordingAndConvertFile() throws IOException, InterruptedException {
		recording = false;
		if (reader != null) {
			reader.join();
		}
		if (audioRecord != null) {
			audioRecord.stop();
		}
		byte[] samples;
		synchronized (pcm) {
			samples = pcm.toByteArray();
		}
		if (readFailed || samples.length == 0) {
			throw new IOException("录音失败");
		}
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] out = new byte[encoder.getMP3BufferSize()];
		int chunk = encoder.getPCMBufferSize();
		FileOutputStream file = new FileOutputStream(mp3File);
		try {
			for (int pos = 0; pos < samples.length; pos += chunk) {
				int n = encoder.encodeBuffer(samples, pos, Math.min(chunk, samples.length - pos), out);
				file.write(out, 0, n);
			}
			file.write(out, 0, encoder.encodeFinish(out));
		} finally {
			file.close();
			encoder.close();
		}
		return mp3File;
	}

	/** 释放录音设备 */
	public void close() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
