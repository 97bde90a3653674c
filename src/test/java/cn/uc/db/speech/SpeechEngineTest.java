/*
 * Drives SpeechEngine's static record, stop, pause and play calls under Robolectric, with Mic
 * feeding a synthetic tone to each AudioRecord and the Speaker shadow capturing whatever is
 * written to an AudioTrack. Each test first starts the game activity, installs Mic as the record
 * source and notes which threads are already alive. tearDown stops any recording, then waits for
 * the write-over flag and for every thread added since setUp to leave the recorder package, so no
 * recording thread leaks into the next test. Tests poll engine state and check the files written
 * under the app's cache directory.
 */
package cn.uc.db.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The engine's calls into SpeechEngine, with a tone fed to the microphone and the AudioTrack's samples read back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngineTest.Speaker.class)
public class SpeechEngineTest {

    /** Microphone: a 440 Hz tone of the set amplitude, paced like a real capture, `left` samples long. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * These fields are volatile because the test thread changes them while the recorder thread
         * reads them. A non-zero error is returned in place of a read, and reads counts every
         * call, failed ones included, so tests can wait until the recorder is polling.
         */
        volatile int amplitude = 10000, left = Integer.MAX_VALUE, error, reads;
        /**
         * Sample index kept across all reads, so the sine keeps its phase from one buffer to the
         * next. Divided by 8000 it gives seconds, which makes a 440 Hz tone at 8000 samples a
         * second.
         */
        private long t;

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            reads++;
            if (error != 0) return error;
            // The 10 ms pause per read keeps the recorder from spinning and gives the test time to
            // change the amplitude between buffers.
            sleep(10);
            // Once left reaches 0, every read returns 0 samples. With left = 8000 the tone lasts
            // one second of audio.
            int n = Math.min(size, left);
            for (int i = 0; i < n; i++) buf[off + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * t++ / 8000));
            left -= n;
            return n;
        }
    }

    /** Speaker: keeps what the app writes to any AudioTrack as shorts, and the last track written to. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates one shadow per AudioTrack, while the test wants all
         * output in one place. It is synchronized because the playback thread appends while the
         * test reads.
         */
        static final List<Short> played = Collections.synchronizedList(new ArrayList<Short>());
        static volatile AudioTrack track;
        @RealObject AudioTrack self;

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            // Remembered so a test can check the track's state after playback.
            track = self;
            for (int i = 0; i < size; i++) played.add(data[off + i]);
            return size;
        }
    }

    private final Mic mic = new Mic();
    private Set<Thread> threadsBefore;

    @Before
    public void setUp() {
        // The running game: its engine activity loads the engine library, which holds the Speex natives.
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowAudioRecord.setSource(mic);
        Speaker.played.clear();
        // Snapshot of the live threads; speechThreadsDone ignores these and looks only at threads
        // started later.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    @After
    public void tearDown() throws Exception {
        SpeechEngine.stopRecord();
        // Waiting on both conditions means the next test starts with no file still being written
        // and no recorder thread alive.
        await(() -> SpeechEngine.getWriteOver() == 1);
        await(this::speechThreadsDone);
    }

    @Test
    public void recordsFollowingTheLevelUntilTheFileIsWritten() throws Exception {
        String path = path("level.spx");
        // "-1" is what startRecord answers when a recording begins.
        assertEquals("-1", SpeechEngine.startRecord(path));
        mic.amplitude = 20000;
        // These are exact float comparisons: the level must reach exactly 1.0 at amplitude 20000
        // and 0.2 at 1000, or await fails after 10 s.
        await(() -> SpeechEngine.getRecordingVoiceVolume() == 1.0f);
        // The write-over flag stays 0 while recording is under way.
        assertEquals(0, SpeechEngine.getWriteOver());
        mic.amplitude = 1000;
        await(() -> SpeechEngine.getRecordingVoiceVolume() == 0.2f);
        assertEquals("1", SpeechEngine.stopRecord());
        await(() -> SpeechEngine.getWriteOver() == 1);
        File file = new File(path);
        // The file must be longer than 80 bytes, and everything after the first 80 bytes must come
        // in whole 20-byte pieces.
        assertTrue(file.isFile() + " " + file.length(), file.isFile() && file.length() > 80);
        assertEquals(0, (file.length() - 80) % 20);

        // Taken before the second start, so the wait below sees at least two new reads, proving
        // the new recording is running.
        int reads = mic.reads;
        assertEquals("-1", SpeechEngine.startRecord(path("toggle.spx")));
        await(() -> mic.reads > reads + 1);
        // A second startRecord during a recording answers "0", and the recording's threads then
        // finish.
        assertEquals("0", SpeechEngine.startRecord(path("toggle.spx")));
        await(this::speechThreadsDone);

        // Every later read fails, so the start-up microphone check fails and startRecord answers
        // "1".
        mic.error = AudioRecord.ERROR_INVALID_OPERATION;
        assertEquals("1", SpeechEngine.startRecord(path("nomic.spx")));
    }

    @Test
    public void playsBackWhatWasRecorded() throws Exception {
        String path = path("tone.spx");
        // Limits the tone to 8000 samples, so input ends after one second of audio and the wait
        // below knows when all of it was read.
        mic.left = 8000;
        assertEquals("-1", SpeechEngine.startRecord(path));
        await(() -> mic.left == 0);
        SpeechEngine.stopRecord();
        await(() -> SpeechEngine.getWriteOver() == 1);

        SpeechEngine.getSpeechEngine().play(path);
        await(this::speechThreadsDone);
        int recorded = 8000 - 160; // the microphone check's first frame is not kept
        // Playback length may differ from the recorded count by up to one 160-sample frame.
        assertTrue(Speaker.played.size() + " samples", Math.abs(Speaker.played.size() - recorded) <= 160);
        double energy = 0;
        for (short s : Speaker.played) energy += s * (double) s;
        double rms = Math.sqrt(energy / Speaker.played.size());
        // A sine of amplitude 10000 has an RMS of 10000/√2 ≈ 7071. The 1500 margin allows for what
        // the encode and decode round trip changes.
        assertTrue("rms " + rms, Math.abs(rms - 10000 / Math.sqrt(2)) < 1500);

        Speaker.played.clear();
        // A path with no file behind it must play nothing.
        SpeechEngine.getSpeechEngine().play(path("missing.spx"));
        await(this::speechThreadsDone);
        assertEquals(0, Speaker.played.size());
    }

    @Test
    public void timeLimitIsKeptAndPauseAnswersNotDone() throws Exception {
        // With this limit set and a pause requested, the checks below show the recording is still
        // going after 300 ms: the mic is still being read and the write is not over.
        SpeechEngine.setRecordTimeLimit(50);
        assertEquals("-1", SpeechEngine.startRecord(path("limit.spx")));
        JSONObject pause = new JSONObject(SpeechEngine.getSpeechEngine().pauseRecord());
        // pauseRecord answers JSON with code -1 and an empty ret.
        assertEquals(-1, pause.getInt("code"));
        assertEquals("", pause.getString("ret"));
        sleep(300);
        int reads = mic.reads;
        await(() -> mic.reads > reads);
        assertEquals(0, SpeechEngine.getWriteOver());
    }

    @Test
    public void releasesTheMicAndTheSpeakerWhenDone() throws Exception {
        Set<AudioRecord> mics = Collections.synchronizedSet(new HashSet<AudioRecord>());
        // The provider sees each AudioRecord the engine creates, so the test can later check that
        // all of them were released.
        ShadowAudioRecord.setSourceProvider(record -> { mics.add(record); return mic; });
        String path = path("short.spx");
        assertEquals("-1", SpeechEngine.startRecord(path));
        await(() -> mic.reads > 20);
        SpeechEngine.stopRecord();
        await(() -> SpeechEngine.getWriteOver() == 1);
        mic.error = AudioRecord.ERROR_INVALID_OPERATION;
        assertEquals("1", SpeechEngine.startRecord(path("nomic.spx")));
        // Two records are expected, one from the finished recording and one from the failed start,
        // and both must end uninitialized.
        await(() -> mics.size() == 2 && mics.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED));

        SpeechEngine.getSpeechEngine().play(path);
        await(this::speechThreadsDone);
        // The last track written to must be released once the playback threads end.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, Speaker.track.getState());
    }

    @Test
    public void failedStartLeavesNoFolderAndUnwritableFileEndsTheWrite() throws Exception {
        mic.error = AudioRecord.ERROR_INVALID_OPERATION;
        assertEquals("1", SpeechEngine.startRecord(path("nomic.spx")));
        // A start that fails the microphone check creates no file at the given path.
        assertFalse(new File(path("nomic.spx")).exists());

        mic.error = 0;
        // A plain file named "plain" makes it impossible to create "plain/voice.spx".
        assertTrue(new File(path("plain")).createNewFile());
        // Starting still succeeds here. The wait for write-over after stop shows that a failed
        // write still ends the write.
        assertEquals("-1", SpeechEngine.startRecord(path("plain/voice.spx")));
        await(() -> mic.reads > 5);
        SpeechEngine.stopRecord();
        await(() -> SpeechEngine.getWriteOver() == 1);
    }

    private static String path(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getAbsolutePath();
    }

    /** No thread started by the test is still at work in the speech package (a thread just started has no frames yet). */
    private boolean speechThreadsDone() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (threadsBefore.contains(thread.getKey())) continue;
            if (thread.getValue().length == 0) return false;
            for (StackTraceElement e : thread.getValue())
                if (e.getClassName().startsWith("cn.uc.db.speech.recorder.")) return false;
        }
        return true;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails the test after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helper can be called inside lambdas and Callables without
            // a checked exception.
            throw new RuntimeException(e);
        }
    }
}
