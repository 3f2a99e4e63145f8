/*
 * Walks the order of steps for setting up an H.264 capture. It gives Manager the application
 * context, finds the encoder registered for video/avc and reads its limits. It then lets
 * GetFormatAdjustmentForEncode fit a portrait 1080x1920 request and fill in the buffer layout
 * fields. ManagerTest shares registerVideoEncoder, so its expected numbers follow from these
 * limits; by that test, this request comes back rotated to 1920x1080.
 */
package com.zalsatec.AVPro.MovieCapture;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;

/**
 * Plays the native capture library's part: sets the context, registers one video encoder (the
 * device's part), then asks Manager what a capture needs and prints the answers.
 * Run it with: mvn -B -q test -Dtest=CaptureHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureHostExample {

    @Test
    public void run() {
        Manager.setContext(RuntimeEnvironment.getApplication());

        registerVideoEncoder();

        String codec = Manager.GetEncoderCodecNameFromType(MediaFormat.MIMETYPE_VIDEO_AVC);
        System.out.println("encoder for video/avc: " + codec);
        System.out.println("its limits: " + Arrays.toString(Manager.GetVideoCodecCapabilities(codec, MediaFormat.MIMETYPE_VIDEO_AVC)));

        VideoFormat format = new VideoFormat();
        format._Width = 1080;
        format._Height = 1920;
        format._Bitrate = 8000000;
        format._FrameRate = 30;
        format._IFrameInterval = 1;
        // false allows rotation. 1920 rows exceed the 1088 limit, but turned to 1920x1080 the
        // frame fits, using 120 x 68 = 8160 blocks of 16x16 (the block-count maximum) and 8160 x
        // 30 = 244800 blocks per second (exactly the limit).
        boolean changed = Manager.GetFormatAdjustmentForEncode(codec, MediaFormat.MIMETYPE_VIDEO_AVC, format, false);
        System.out.println("1080x1920 changed: " + changed + ", now " + format._Width + "x" + format._Height
                + " at " + format._FrameRate + " fps, " + format._Bitrate + " bps, rotate90 " + format._Rotate90);
        System.out.println("layout: slice height " + format._SliceHeight + ", plane 0 row stride " + format._Plane0RowStride
                + ", plane 1 row stride " + format._Plane1RowStride + ", UV interleaved " + format._UVInterleaved
                + ", UV order " + format._UVOrder);
    }

    /**
     * The name ManagerTest looks the encoder up by.
     */
    static final String ENCODER = "device.avc.encoder";

    /**
     * The device's part: one H.264 encoder of up to 1920x1088, 30 fps and 20 Mbit/s in the codec
     * list, and the encoder itself, with an input buffer that holds a whole YUV 4:2:0 frame.
     */
    static void registerVideoEncoder() {
        MediaFormat limits = new MediaFormat();
        limits.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // A height of 1088 rather than 1080 makes a whole number of 16-row blocks: 68.
        limits.setString("size-range", "64x64-1920x1088");
        limits.setString("block-size", "16x16");
        // 1920 x 1088 / (16 x 16) = 8160 blocks, and 8160 blocks at 30 fps give the 244800
        // blocks-per-second limit below.
        limits.setString("block-count-range", "16-8160");
        limits.setString("blocks-per-second-range", "1-244800");
        limits.setString("bitrate-range", "1-20000000");
        limits.setString("frame-rate-range", "1-30");
        limits.setString("alignment", "2x2");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(limits)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Each buffer holds one 1920x1088 frame of 4:2:0: 2088960 luma bytes plus half as many for
        // chroma, 3133440 bytes in all. The callback does nothing with the buffers.
        ShadowMediaCodec.addEncoder(ENCODER,
                new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 1920 * 1088 * 3 / 2, (in, out) -> {}));
    }
}
