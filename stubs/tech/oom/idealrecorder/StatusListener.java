// Stand-in for the recorder library's listener (tech.oom.idealrecorder, not served). IdealRecorder
// calls each method on the main thread.
package tech.oom.idealrecorder;

public abstract class StatusListener {
    public abstract void onStartRecording();

    /** The samples just read: length of them, channels interleaved. */
    public abstract void onRecordData(short[] data, int length);

    /** The loudness of the latest samples, in dB. */
    public abstract void onVoiceVolume(int volume);

    public abstract void onRecordError(int code, String errorMsg);

    public abstract void onFileSaveSuccess(String fileUri);

    public abstract void onFileSaveFailed(String error);

    public abstract void onStopRecording();
}
