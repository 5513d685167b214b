/*
 * Drives VideoPlayer, VideoManager and VideoRecorder through their Java entry points, using files
 * in a temporary folder. Opening a file reports done or failed as a Handler message on the main
 * looper, and initVideoSize fits the video's aspect into a given area. Conversion reports progress
 * through the listener set on the shared VideoManager, and recording writes frames and audio into
 * one output file.
 */
package com.britelix.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The video library's Java side over the native stand-in, which MainApplication's start loads. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File file(String name, byte[] content) throws IOException {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void openReportsDoneOrFailedToTheHandler() throws IOException {
        final List<Integer> events = new ArrayList<>();
        // Messages are queued on the main looper, so events fills only when the test idles that
        // looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        };
        // A file beginning 0xFF 0xD8 is expected to open and report itself as mjpeg.
        File mjpeg = file("clip.avi", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        VideoPlayer player = new VideoPlayer(mjpeg.getPath(), handler, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(VideoPlayer.MSG_OPEN_DONE), events);
        assertTrue(player.isopen());
        assertTrue(player.ismjpeg());

        events.clear();
        // A failed open also drops the file that was open before: isopen turns false, and the
        // failure arrives as a message.
        assertFalse(player.open(mFolder.getRoot() + "/missing.avi", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(VideoPlayer.MSG_OPEN_FAILED), events);
        assertFalse(player.isopen());
    }

    @Test
    public void initVideoSizeFitsTheVideoAndRefusesEmptySizes() {
        VideoPlayer player = new VideoPlayer();
        player.setParam(VideoPlayer.PARAM_VIDEO_WIDTH, 640);
        player.setParam(VideoPlayer.PARAM_VIDEO_HEIGHT, 480);
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));

        // A 640×480 video has a 4:3 aspect. In 1920×1080 it is limited by height, giving 1080 × 4
        // / 3 = 1440 wide. In 1080×1920 it is limited by width, giving 1080 × 3 / 4 = 810 high.
        assertTrue(player.initVideoSize(1920, 1080, view, 1));
        assertEquals(1440, view.getLayoutParams().width);
        assertEquals(1080, view.getLayoutParams().height);
        assertTrue(player.initVideoSize(1080, 1920, view, 1));
        assertEquals(1080, view.getLayoutParams().width);
        assertEquals(810, view.getLayoutParams().height);
        // A zero area or a zero video width returns false and leaves the layout params as they
        // were, with the width still 1080.
        assertFalse(player.initVideoSize(0, 1080, view, 1));
        assertEquals(1080, view.getLayoutParams().width);
        player.setParam(VideoPlayer.PARAM_VIDEO_WIDTH, 0);
        assertFalse(player.initVideoSize(1920, 1080, view, 1));
    }

    @Test
    public void conversionReportsProgressAndWritesTheOutput() throws IOException {
        byte[] content = new byte[200 * 1024];
        // Only the bytes at positions 0 and 3 are set; the rest of the 200 KiB stays zero.
        content[0] = 0;
        content[3] = 1;
        File input = file("in.h264", content);
        File output = new File(mFolder.getRoot(), "out.mp4");
        final List<int[]> progress = new ArrayList<>();
        // The listener goes on the shared instance and records each (sum, now) pair it receives.
        VideoManager.get().setCovProcessListener((sum, now) -> progress.add(new int[]{sum, now}));

        // 200 KiB is 204,800 bytes. The output must equal the input byte for byte, with more than
        // one progress report, and the last report must be 204,800 of 204,800.
        assertTrue(VideoManager.get().nativeConvertToMp4(input.getPath(), output.getPath(), 640, 480, 0, 1000));
        assertArrayEquals(content, Files.readAllBytes(output.toPath()));
        assertTrue(progress.size() > 1);
        assertArrayEquals(new int[]{content.length, content.length}, progress.get(progress.size() - 1));
    }

    @Test
    public void mjpegPcmRecordingHoldsItsFramesAndAudioAfterFinish() throws IOException {
        File output = new File(mFolder.getRoot(), "rec.avi");
        VideoRecorder recorder = new VideoRecorder();
        assertTrue(recorder.saveMJpegPcmBegin(output.getPath(), 640, 480, 30, 8000, 1));
        assertTrue(recorder.saveMJpegPcmFrame(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, 0));
        assertTrue(recorder.saveMJpegPcmAudio(new byte[]{9, 9}, 0));
        recorder.saveMJpegPcmFinish();
        // After finish, the file holds the frame's bytes followed by the audio's, in the order
        // they were saved.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 7, 9, 9}, Files.readAllBytes(output.toPath()));
    }
}
