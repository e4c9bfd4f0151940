/*
 * Runs a state machine on its own audio-priority thread, which owns an AudioRecord and hands each
 * filled buffer to registered listeners. Other threads drive it by writing the volatile state
 * field: RECORD creates and then starts the recorder, RECORDING reads and hands out data, STOP
 * stops, and RESET tears the recorder down and recreates it after a pause. INITIALIZED and STOPPED
 * just poll every 200 ms. The loop ends when exitRequested is set or the thread is interrupted,
 * and it then marks the state DESTROYED.
 */
package com.talbemex.capture.audio;

import a1.AudioConfiguration;
import a1.AudioThreadListener;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class AudioServiceThread extends Thread {
    public AudioRecord recorder;
    public final AudioConfiguration configuration;
    /**
     * Volatile because AudioHelper writes it from other threads while the loop reads it on every
     * pass.
     */
    public volatile AudioService.State state = AudioService.State.State_UNINITIALIZED;
    public final List<AudioThreadListener> listeners;
    public boolean exitRequested;
    public final Runnable loop = new Runnable() {
        @Override
        public void run() {
            AudioService.State defaultState = AudioService.State.State_UNINITIALIZED;
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            Thread.currentThread().setName("AudioServiceThread");
            int bufferSize = configuration.readSize;
            // One direct buffer of readSize bytes is reused for every read, so listeners must
            // consume it before the next read overwrites it.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
            // Each pass performs one step for the current state ordinal
            while (!exitRequested && !Thread.interrupted()) {
                switch (state) {
                    case State_INITIALIZED:
                    case State_STOPPED:
                        try {
                            // An interrupt that arrives during this sleep is swallowed and its
                            // flag cleared, so ending the loop then depends on exitRequested.
                            Thread.sleep(200L);
                        } catch (InterruptedException ignored) {
                        }
                        break;
                    case State_RECORD: {
                        AudioRecord audioRecord = recorder;
                        // The first pass only creates the recorder; recording starts on the next
                        // pass. A recorder left uninitialized (state 0) is released and dropped so
                        // creation is retried after the idle states' 200 ms.
                        if (audioRecord == null) {
                            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, configuration.sampleRate,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, configuration.bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                                recorder.release();
                                recorder = null;
                                try {
                                    Thread.sleep(200L);
                                } catch (InterruptedException ignored) {
                                }
                            }
                            break;
                        }
                        try {
                            // If starting fails, the state stays RECORD and the next pass tries
                            // again with the same recorder.
                            audioRecord.startRecording();
                        } catch (IllegalStateException ex) {
                            Log.e("AudioServiceThread", "Couldn't get AudioRecord instance", ex);
                            break;
                        }
                        state = AudioService.State.State_RECORDING;
                        break;
                    }
                    case State_RECORDING: {
                        int readBytes = recorder.read(byteBuffer, bufferSize);
                        // Data is passed on when bytes were read, or when zero bytes came back
                        // while the recorder is still running. An error code, or zero bytes from a
                        // stopped recorder, moves the state to RESET.
                        if (readBytes >= 0 && (readBytes != 0
                                || recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)) {
                            ((Buffer) byteBuffer).position(readBytes);
                            // Iteration holds the list's lock so listeners can be added or cleared
                            // from other threads between passes.
                            synchronized (listeners) {
                                for (AudioThreadListener listener : listeners) {
                                    listener.onBufferRead(byteBuffer);
                                }
                            }
                            break;
                        }
                        state = AudioService.State.State_RESET;
                        break;
                    }
                    case State_STOP:
                        try {
                            recorder.stop();
                        } catch (IllegalStateException ex) {
                            // If stop fails, the state falls back to UNINITIALIZED, which the
                            // switch ignores until another thread sets a new state.
                            state = defaultState;
                            break;
                        }
                        state = AudioService.State.State_STOPPED;
                        break;
                    case State_RESET:
                        try {
                            recorder.stop();
                        } catch (IllegalStateException ex) {
                            state = defaultState;
                            recorder = null;
                            break;
                        }
                        // The recorder is released and dropped so that the RECORD case builds a
                        // new one after the 250 ms pause.
                        recorder.release();
                        recorder = null;
                        try {
                            Thread.sleep(250L);
                        } catch (InterruptedException ignored) {
                        }
                        // A STOP requested during the pause is kept; otherwise the recorder is
                        // rebuilt.
                        if (state != AudioService.State.State_STOP) {
                            state = AudioService.State.State_RECORD;
                        }
                        break;
                    default:
                        break;
                }
            }
            state = AudioService.State.State_DESTROYED;
        }
    };

    /**
     * The thread starts in INITIALIZED, so it idles until another thread sets RECORD.
     */
    public AudioServiceThread(AudioConfiguration config, List<AudioThreadListener> listeners) {
        this.configuration = config;
        this.state = AudioService.State.State_INITIALIZED;
        this.listeners = listeners;
        this.exitRequested = false;
    }

    @Override
    public void run() {
        // No Runnable target was passed to the Thread constructor, so super.run does nothing and
        // the loop does all the work.
        super.run();
        loop.run();
    }
}
