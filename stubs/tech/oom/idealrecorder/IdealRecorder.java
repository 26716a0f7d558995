// Stand-in for the recorder library (tech.oom.idealrecorder, not served): a working replacement. It
// records with AudioRecord on its own thread, reports to the StatusListener on the main thread and,
// on stop, leaves a 16-bit PCM WAV file at the set path.
package tech.oom.idealrecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class IdealRecorder {
    private static final IdealRecorder instance = new IdealRecorder();

    private Context context;
    private String recordFilePath;
    private RecordConfig recordConfig = new RecordConfig(MediaRecorder.AudioSource.MIC, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private long maxRecordTime = 6000;
    private long volumeInterval = 200;
    private StatusListener statusListener;
    private volatile boolean recording = false;

    public static IdealRecorder getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public IdealRecorder setRecordFilePath(String path) {
        recordFilePath = path;
        return this;
    }

    public IdealRecorder setRecordConfig(RecordConfig config) {
        recordConfig = config;
        return this;
    }

    /** The recording stops by itself after this many milliseconds. */
    public IdealRecorder setMaxRecordTime(int milliseconds) {
        maxRecordTime = milliseconds;
        return this;
    }

    /** How often, in milliseconds, onVoiceVolume is called while recording. */
    public IdealRecorder setVolumeInterval(long milliseconds) {
        volumeInterval = milliseconds;
        return this;
    }

    public IdealRecorder setStatusListener(StatusListener listener) {
        statusListener = listener;
        return this;
    }

    /** Starts recording; false when a recording is already running. */
    public boolean start() {
        if (recording) {
            return false;
        }
        recording = true;
        final Recording recordingRun = new Recording(recordFilePath, recordConfig, maxRecordTime, volumeInterval,
                statusListener, new Handler(Looper.getMainLooper()));
        new Thread(recordingRun, "IdealRecorder").start();
        return true;
    }

    /** Ends the recording; the file is written and the listener told on its thread. */
    public void stop() {
        recording = false;
    }

    public static class RecordConfig {
        final int audioSource;
        final int sampleRate;
        final int channelConfig;
        final int audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private class Recording implements Runnable {
        private final String path;
        private final RecordConfig config;
        private final long maxTime;
        private final long volumeEvery;
        private final StatusListener listener;
        private final Handler main;

        Recording(String path, RecordConfig config, long maxTime, long volumeEvery, StatusListener listener, Handler main) {
            this.path = path;
            this.config = config;
            this.maxTime = maxTime;
            this.volumeEvery = volumeEvery;
            this.listener = listener;
            this.main = main;
        }

        @Override
        public void run() {
            int channels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat),
                    config.sampleRate / 10 * 2 * channels);
            AudioRecord audioRecord = null;
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("RECORD_AUDIO not granted");
                }
                audioRecord = new AudioRecord(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, bufferSize);
            } catch (RuntimeException e) {
                // reported below as a recorder that did not initialise
            }
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                recording = false;
                if (audioRecord != null) audioRecord.release();
                post(() -> listener.onRecordError(1, "AudioRecord could not be initialised"));
                post(listener::onStopRecording);
                return;
            }
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                file.setLength(0);
                file.write(new byte[44]); // the header, filled in once the length is known
                audioRecord.startRecording();
                post(listener::onStartRecording);
                short[] buffer = new short[bufferSize / 2];
                byte[] bytes = new byte[buffer.length * 2];
                long frames = 0;
                long nextVolumeFrame = 0;
                while (recording && frames * 1000 / config.sampleRate < maxTime) {
                    final int length = audioRecord.read(buffer, 0, buffer.length);
                    if (length < 0) {
                        post(() -> listener.onRecordError(length, "AudioRecord read failed"));
                        break;
                    }
                    for (int i = 0; i < length; i++) {
                        bytes[2 * i] = (byte) buffer[i];
                        bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    }
                    file.write(bytes, 0, length * 2);
                    frames += length / channels;
                    final short[] data = Arrays.copyOf(buffer, length);
                    post(() -> listener.onRecordData(data, length));
                    if (length > 0 && frames >= nextVolumeFrame) {
                        nextVolumeFrame = frames + volumeEvery * config.sampleRate / 1000;
                        final int volume = volume(data);
                        post(() -> listener.onVoiceVolume(volume));
                    }
                }
                recording = false;
                audioRecord.stop();
                writeHeader(file, config.sampleRate, channels, (int) (file.length() - 44));
                post(() -> listener.onFileSaveSuccess(path));
            } catch (IOException | RuntimeException e) {
                recording = false;
                post(() -> listener.onFileSaveFailed(e.getMessage()));
            } finally {
                audioRecord.release();
            }
            post(listener::onStopRecording);
        }

        private void post(Runnable call) {
            if (listener != null) main.post(call);
        }
    }

    /** 10·log10 of the mean square of the samples. */
    private static int volume(short[] data) {
        double sum = 0;
        for (short sample : data) sum += (double) sample * sample;
        return sum == 0 ? 0 : (int) (10 * Math.log10(sum / data.length));
    }

    private static void writeHeader(RandomAccessFile file, int sampleRate, int channels, int dataLength) throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes(36 + dataLength));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes(sampleRate));
        file.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
        file.writeShort(Short.reverseBytes((short) (channels * 2)));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataLength));
    }
}
