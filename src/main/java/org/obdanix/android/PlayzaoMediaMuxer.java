/*
 * Builds a new MP4 from the first video track of one file and the first audio track of another,
 * using MediaExtractor for reading and MediaMuxer for writing. muxVideoAndAudio finds the tracks
 * with findTrackByMimePrefix and adds both formats before starting the muxer. It then copies all
 * video samples, then all audio samples, through one direct buffer sized by resolveBufferSize.
 * Results are returned as strings, "OK" or an "ERR_" prefix with a message, since every Throwable
 * is caught. The finally block releases the extractors and the muxer, and deletes the output file
 * unless stop completed.
 */
package org.obdanix.android;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Helper Java para unir faixas de vídeo e áudio em um único container MP4.
 */
public class PlayzaoMediaMuxer {

    private static final String TAG = "PlayzaoMediaMuxer";
    /**
     * 2 MiB is used unless a track's KEY_MAX_INPUT_SIZE asks for more.
     */
    private static final int DEFAULT_BUFFER_SIZE = 2 * 1024 * 1024;

    /**
     * Matches by prefix, so "video/avc" matches "video/". Tracks with no MIME are skipped, and -1
     * is returned when nothing matches.
     */
    private static int findTrackByMimePrefix(MediaExtractor extractor, String mimePrefix) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The result is the largest of 2 MiB and each max input size that is at most 16 MiB. For
     * example, video 3 MiB and audio 20 MiB give 3 MiB, because 20 MiB is over the cap and
     * ignored.
     */
    private static int resolveBufferSize(MediaFormat videoFormat, MediaFormat audioFormat) {
        int bufferSize = DEFAULT_BUFFER_SIZE;

        if (videoFormat != null && videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            int maxInput = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            if (maxInput > bufferSize && maxInput <= 16 * 1024 * 1024) {
                bufferSize = maxInput;
            }
        }
        if (audioFormat != null && audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            int maxInput = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            if (maxInput > bufferSize && maxInput <= 16 * 1024 * 1024) {
                bufferSize = maxInput;
            }
        }

        return bufferSize;
    }

    /**
     * Copies from the extractor's current position until readSampleData returns a negative size or
     * advance returns false. The shared buffer and bufferInfo are overwritten on each sample.
     */
    private static void copyTrackSamples(MediaExtractor extractor, MediaMuxer muxer,
            int outputTrackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        while (true) {
            // Resets position and limit so each sample is read from offset 0 of the shared buffer.
            buffer.clear();
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                break;
            }

            long presentationTimeUs = extractor.getSampleTime();
            // A negative sample time is written as 0.
            if (presentationTimeUs < 0L) {
                presentationTimeUs = 0L;
            }

            int sampleFlags = extractor.getSampleFlags();
            // Only the sync flag is carried over, as a key-frame flag; other extractor flags are
            // dropped.
            int bufferFlags = (sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                    : 0;

            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;
            bufferInfo.presentationTimeUs = presentationTimeUs;
            bufferInfo.flags = bufferFlags;

            muxer.writeSampleData(outputTrackIndex, buffer, bufferInfo);
            if (!extractor.advance()) {
                break;
            }
        }
    }

    public static String muxVideoAndAudio(String videoPath, String audioPath, String outputPath) {
        if (videoPath == null || audioPath == null || outputPath == null) {
            return "ERR_INVALID_ARGS: caminhos nulos.";
        }

        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        // outputReady controls whether finally keeps the file; muxerStarted controls whether
        // finally must still call stop.
        boolean outputReady = false;
        boolean muxerStarted = false;

        try {
            videoExtractor.setDataSource(videoPath);
            audioExtractor.setDataSource(audioPath);

            // Only the first matching track in each file is used; any other tracks are ignored.
            int videoTrackIndex = findTrackByMimePrefix(videoExtractor, "video/");
            if (videoTrackIndex < 0) {
                return "ERR_NO_VIDEO_TRACK: nenhuma faixa de vídeo encontrada em " + videoPath;
            }

            int audioTrackIndex = findTrackByMimePrefix(audioExtractor, "audio/");
            if (audioTrackIndex < 0) {
                return "ERR_NO_AUDIO_TRACK: nenhuma faixa de áudio encontrada em " + audioPath;
            }

            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);

            // readSampleData returns samples only from selected tracks.
            videoExtractor.selectTrack(videoTrackIndex);
            audioExtractor.selectTrack(audioTrackIndex);

            File outputFile = new File(outputPath);
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // Any existing file at the output path is replaced.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The rotation is copied as an orientation hint; if it throws, the mux continues
            // without the hint.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                try {
                    int rotationDegrees = videoFormat.getInteger(MediaFormat.KEY_ROTATION);
                    muxer.setOrientationHint(rotationDegrees);
                } catch (Exception ignored) {
                }
            }

            // Both tracks must be added before start; the returned indexes route samples to the
            // right output track.
            int outputVideoTrackIndex = muxer.addTrack(videoFormat);
            int outputAudioTrackIndex = muxer.addTrack(audioFormat);
            muxer.start();
            muxerStarted = true;

            int bufferSize = resolveBufferSize(videoFormat, audioFormat);
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // The whole video track is written before any audio sample.
            copyTrackSamples(videoExtractor, muxer, outputVideoTrackIndex, buffer, bufferInfo);
            copyTrackSamples(audioExtractor, muxer, outputAudioTrackIndex, buffer, bufferInfo);

            // stop() é chamado uma única vez, mesmo se falhar
            muxerStarted = false;
            muxer.stop();
            // Set only after stop returns, so the finally block keeps the file only on success.
            outputReady = true;
            return "OK";

        } catch (Throwable t) {
            // Exceptions without a message fall back to the class name, giving a result such as
            // "ERR_MUX_FAILED: IllegalStateException".
            String message = t.getMessage();
            if (message == null) {
                message = t.getClass().getSimpleName();
            }
            Log.e(TAG, "Falha ao unir vídeo e áudio MP4", t);
            return "ERR_MUX_FAILED: " + message;
        } finally {
            try {
                videoExtractor.release();
            } catch (Throwable ignored) {
            }
            try {
                audioExtractor.release();
            } catch (Throwable ignored) {
            }

            // stop runs here only if the muxer started and the normal stop was never reached;
            // release always runs.
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Throwable stopError) {
                    Log.w(TAG, "Erro ao finalizar MediaMuxer", stopError);
                }
                try {
                    muxer.release();
                } catch (Throwable ignored) {
                }
            }

            // Any file at outputPath is removed on every non-OK result, including the early
            // missing-track returns that occur before the muxer is created.
            if (!outputReady) {
                try {
                    File outputFile = new File(outputPath);
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
