/*
 * Records 16-bit mono PCM from the microphone at 8000 Hz and writes it as an MP3 named after the
 * constructor's argument in the folder DE.getMediaPath() gives. startRecording opens the
 * AudioRecord and starts a thread that appends each read to an in-memory buffer.
 * stopRecordingAndConvertFile ends that thread, turns the bytes into int samples and encodes them
 * at 32 kbit/s in one pass with jump3r. close releases the device. The two volatile flags carry
 * signals between the caller's thread and the reader thread.
 */
package com.lanbetra.xikou.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.torbebex.mobile.de.DE;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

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
		// At least a fifth of the sample rate in bytes: 1600 bytes, which is 800 samples or a
		// tenth of a second at 8000 Hz.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// The constructor does not throw when the microphone cannot be opened, so this state check
		// is what catches it.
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
					// Blocks until up to a buffer's worth arrives. A negative count is an error
					// code, which ends the thread and makes the stop call report failure.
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
			// Waiting for the reader ensures its final write into pcm has finished before the
			// bytes are taken.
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
		// Two bytes per sample, and a trailing odd byte is dropped; one second gives 16000 bytes
		// and 8000 samples.
		int count = samples.length / 2;
		int[] pcm16 = new int[count];
		for (int i = 0; i < count; i++) {
			// little-endian 16-bit samples, scaled to the encoder's full int range
			pcm16[i] = (samples[2 * i + 1] << 24) | ((samples[2 * i] & 0xff) << 16);
		}
		Lame lame = newLame();
		LameGlobalFlags flags = lame.lame_init();
		flags.num_channels = 1;
		flags.in_samplerate = SAMPLE_RATE;
		flags.out_samplerate = SAMPLE_RATE;
		flags.mode = MPEGMode.MONO;
		flags.VBR = VbrMode.vbr_off;
		flags.brate = 32;
		flags.quality = 5;
		flags.write_id3tag_automatic = false;
		if (lame.lame_init_params(flags) < 0) {
			throw new IOException("MP3 编码参数错误");
		}
		// LAME's worst-case output size of 1.25 bytes per sample plus 7200. For 8000 samples that
		// is 8000 + 2000 + 7200 = 17200 bytes.
		byte[] out = new byte[count + count / 4 + 7200];
		// The same array goes in as both channel buffers, and the flags declare one channel.
		int n = lame.lame_encode_buffer_int(flags, pcm16, pcm16, count, out, 0, out.length);
		// The flush writes the remaining buffered frames after the first n bytes and returns their
		// length, which is added to n.
		n += lame.lame_encode_flush(flags, out, n, out.length - n);
		FileOutputStream file = new FileOutputStream(mp3File);
		try {
			file.write(out, 0, n);
		} finally {
			file.close();
		}
		return mp3File;
	}

	/**
	 * jump3r's encoder, its modules joined as its LameEncoder joins them; LameEncoder itself takes a
	 * javax.sound AudioFormat, which Android does not have.
	 */
	private static Lame newLame() {
		Lame lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets presets = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		presets.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);
		return lame;
	}

	/** 释放录音设备 */
	public void close() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
