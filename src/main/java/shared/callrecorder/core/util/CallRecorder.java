/*
 * Wraps one MediaRecorder session at a time. start opens the output file, configures the recorder
 * and starts it, stop ends it, and release frees both the recorder and the stream on every exit
 * path. isRecording is true exactly while a recorder object exists, so a failed start leaves it
 * false and a later stop does nothing. Listener calls are posted to the handler instead of being
 * run in place.
 */
package shared.callrecorder.core.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import lib.common.recorder.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a call with MediaRecorder into the output file, from the audio source chosen in the
 * settings. The listener hears of each start, failure and finished recording on the handler.
 */
public class CallRecorder {

    public interface Listener {
        void showErrorNotification();

        void showFinishedNotification();

        void showRecordingNotification();
    }

    private final Handler handler;
    private Listener listener;
    private File outputFile;
    /**
     * Null whenever nothing is recording, and isRecording is derived from it.
     */
    private MediaRecorder mediaRecorder;
    private FileOutputStream output;

    public CallRecorder(Context context, Handler handler) {
        this.handler = handler;
    }

    public void setListener(Listener listener) {
        // Must be set before start or stop, since every outcome posts to it.
        this.listener = listener;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void start() {
        try {
            // MediaRecorder writes through the descriptor, so the file is this recorder's own.
            output = new FileOutputStream(outputFile);
            mediaRecorder = new MediaRecorder();
            // The source is stored as a string setting and parsed, with VOICE_COMMUNICATION as the
            // default. A non-numeric value throws NumberFormatException, which is caught below as
            // a failed start.
            mediaRecorder.setAudioSource(Integer.parseInt(Prefs.getString("audio_source",
                    String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION))));
            // MediaRecorder needs the output format set after the source and before the encoder.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(output.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
            handler.post(listener::showRecordingNotification);
        } catch (IOException | RuntimeException e) {
            // Frees whatever was opened before the failure, so the next start begins from nothing.
            release();
            handler.post(listener::showErrorNotification);
        }
    }

    public void stop() {
        if (!isRecording()) {
            return;
        }
        try {
            mediaRecorder.stop();
            handler.post(listener::showFinishedNotification);
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid recording.
            handler.post(listener::showErrorNotification);
        } finally {
            // Runs whether stop succeeded or failed, so both outcomes leave isRecording false.
            release();
        }
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }
        output = null;
    }
}
