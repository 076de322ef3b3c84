/*
 * Robolectric tests for PlayzaoMediaMuxer.muxVideoAndAudio, with input tracks supplied through
 * ShadowMediaExtractor under each file path. The success case checks the result string and the
 * exact bytes written, and the failure cases check the error prefix returned for each bad input
 * and that an existing output file is gone afterwards.
 */
package org.obdanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayzaoMediaMuxerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] VIDEO = {1, 2, 3, 4, 5, 6};
    private static final byte[] AUDIO = {7, 8, 9};

    /**
     * The shadow extractor keys tracks by data source, so the path string has to match what the
     * muxer opens.
     */
    private static void addTrack(String path, MediaFormat format, byte[] samples) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
    }

    private static MediaFormat video() {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
    }

    private static MediaFormat audio() {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
    }

    @Test
    public void writesVideoThenAudioSamples() throws Exception {
        String videoPath = folder.getRoot() + "/video.mp4";
        String audioPath = folder.getRoot() + "/audio.m4a";
        // The video file's first track is audio, so the muxer must pick the video track by its
        // format, not by index 0; its sample 42 must not appear in the output.
        addTrack(videoPath, audio(), new byte[] {42});
        addTrack(videoPath, video(), VIDEO);
        addTrack(audioPath, audio(), AUDIO);
        // The parent directory does not exist yet, so the success case also needs the muxer to
        // create it.
        File out = new File(folder.getRoot(), "saida/final.mp4");

        assertEquals("OK", PlayzaoMediaMuxer.muxVideoAndAudio(videoPath, audioPath, out.getPath()));
        // The expected output is all video samples followed by all audio samples.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void errorsLeaveNoOutput() throws Exception {
        String videoPath = folder.getRoot() + "/video.mp4";
        String audioOnly = folder.getRoot() + "/audio.m4a";
        addTrack(videoPath, video(), VIDEO);
        addTrack(audioOnly, audio(), AUDIO);
        // newFile creates an existing output, so the final check shows that a failed mux leaves no
        // file behind even when one was there before.
        File out = folder.newFile("antigo.mp4");

        // Results are checked by prefix only, so detail after the error code may change without
        // breaking the test.
        assertTrue(PlayzaoMediaMuxer.muxVideoAndAudio(null, audioOnly, out.getPath()).startsWith("ERR_INVALID_ARGS"));
        assertTrue(PlayzaoMediaMuxer.muxVideoAndAudio(audioOnly, audioOnly, out.getPath()).startsWith("ERR_NO_VIDEO_TRACK"));
        assertTrue(PlayzaoMediaMuxer.muxVideoAndAudio(videoPath, videoPath, out.getPath()).startsWith("ERR_NO_AUDIO_TRACK"));
        assertFalse(out.exists());
    }
}
