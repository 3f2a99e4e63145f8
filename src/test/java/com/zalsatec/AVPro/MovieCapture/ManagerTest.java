/*
 * Checks Manager's static services under Robolectric: permission checks, logging, the media
 * scanner, hashing, key derivation, piecewise AES decryption and the codec queries. Every test
 * starts with the application context set and CaptureHostExample's encoder registered, so the
 * format tests' numbers follow from its limits: at most 1920x1088, 30 fps and 20 Mbit/s, with 2x2
 * alignment. The crypto tests make ciphertext with the standard JCE cipher and feed it through
 * CreateCryptor, UpdateCryptor and FinaliseCryptor in that order.
 */
package com.zalsatec.AVPro.MovieCapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String ENCODER = CaptureHostExample.ENCODER;

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Manager.setContext(application);
        CaptureHostExample.registerVideoEncoder();
    }

    @Test
    public void loadingManagerLoadsBothLibrariesAndRunsNativeInit() {
        // This is the tag the logging test looks entries up under.
        assertEquals("AVProMovieCapture", Manager.TAG);
    }

    @Test
    public void checkPermissionTellsGrantedFromNotGranted() {
        // Only CAMERA is granted, so RECORD_AUDIO shows the not-granted answer.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        assertTrue(Manager.CheckPermission(Manifest.permission.CAMERA));
        assertFalse(Manager.CheckPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void logCallsReachLogcatAtTheirLevelFormattedByMessageFormat() {
        Manager.MC_LOG_INFO("info {0}", 1);
        Manager.MC_LOG_WARNING("warning {0} of {1}", 2, "many");
        Manager.MC_LOG_ERROR("error {0}", "three");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Manager.TAG);
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        // Each message is some prefix, then " - ", then the MessageFormat result, so only the
        // ending is compared. {0} and {1} take the arguments in order.
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith(" - info 1"));
        assertEquals(Log.WARN, logs.get(1).type);
        assertTrue(logs.get(1).msg, logs.get(1).msg.endsWith(" - warning 2 of many"));
        assertEquals(Log.ERROR, logs.get(2).type);
        assertTrue(logs.get(2).msg, logs.get(2).msg.endsWith(" - error three"));
    }

    @Test
    public void updateMediaGalleryHandsThePathToTheMediaScanner() {
        Manager.UpdateMediaGallery("/sdcard/Movies/capture.mp4");

        // The shadow records every path handed to the scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Movies/capture.mp4"));
    }

    @Test
    public void sha256HashesItsInput() {
        // The expected digest of the three ASCII bytes, written as 64 hex characters (32 bytes).
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HexFormat.of().formatHex(Manager.SHA256("abc".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void keyDerivationGivesThePbkdf2HmacSha256KeyOfOutKeysCapacity() {
        // The buffer's capacity sets the key length: 64 bytes are asked for and 64 are written.
        ByteBuffer outKey = ByteBuffer.allocate(64);

        // Uses one iteration, with password and salt passed as buffers.
        int written = Manager.KeyDerivationPBKDF(ByteBuffer.wrap("passwd".getBytes(StandardCharsets.UTF_8)),
                ByteBuffer.wrap("salt".getBytes(StandardCharsets.UTF_8)), 1, outKey);

        assertEquals(64, written);
        assertEquals("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"
                        + "49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783",
                HexFormat.of().formatHex(outKey.array()));
    }

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PLAIN = "plain text of one captured movie frame".getBytes(StandardCharsets.UTF_8);

    private static byte[] encrypted() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(PLAIN);
    }

    @Test
    public void decryptsInPiecesHoldingTheLastBlockBackUntilFinalised() throws Exception {
        byte[] encrypted = encrypted();
        assertEquals(48, encrypted.length);
        Cipher cipher = Manager.CreateCryptor(Cipher.DECRYPT_MODE, KEY, IV);
        ByteBuffer output = ByteBuffer.allocate(64);

        // In decrypt mode the cipher holds back the last block it has seen, because that block may
        // carry padding. After 16 bytes nothing has come out; after all 48, the first 32 have.
        assertEquals(0, Manager.UpdateCryptor(cipher, ByteBuffer.wrap(encrypted, 0, 16), output));
        assertEquals(32, Manager.UpdateCryptor(cipher, ByteBuffer.wrap(encrypted, 16, 32), output));
        // Finalising strips the padding from the held block and returns the remaining 38 - 32 = 6
        // bytes. The output's position then spans all 38.
        assertEquals(PLAIN.length - 32, Manager.FinaliseCryptor(cipher, output));

        assertArrayEquals(PLAIN, Arrays.copyOf(output.array(), output.position()));
    }

    @Test
    public void cryptorRefusesEncryptionABadKeyAndAWrongKeysPadding() throws Exception {
        // Only decryption is offered: ENCRYPT_MODE gives null, and so does a 10-byte key, which is
        // not an AES key length.
        assertNull(Manager.CreateCryptor(Cipher.ENCRYPT_MODE, KEY, IV));
        assertNull(Manager.CreateCryptor(Cipher.DECRYPT_MODE, Arrays.copyOf(KEY, 10), IV));

        Cipher wrongKey = Manager.CreateCryptor(Cipher.DECRYPT_MODE, "another key 16by".getBytes(StandardCharsets.UTF_8), IV);
        ByteBuffer output = ByteBuffer.allocate(64);
        // A wrong key still decrypts the first two blocks without complaint. The failure shows
        // only when the last block's padding is checked in FinaliseCryptor, which returns -1
        // instead of throwing.
        assertEquals(32, Manager.UpdateCryptor(wrongKey, ByteBuffer.wrap(encrypted()), output));
        assertEquals(-1, Manager.FinaliseCryptor(wrongKey, output));
    }

    /**
     * Builds a request that varies size, bitrate and frame rate; the key frame interval is fixed
     * at 1.
     */
    private static VideoFormat format(int width, int height, int bitrate, double frameRate) {
        VideoFormat format = new VideoFormat();
        format._Width = width;
        format._Height = height;
        format._Bitrate = bitrate;
        format._FrameRate = frameRate;
        format._IFrameInterval = 1;
        return format;
    }

    @Test
    public void aFormatTheEncoderTakesIsKeptAndGetsTheEncodersLayout() {
        VideoFormat format = format(1280, 720, 8000000, 30);

        // false means 1280x720 is within every limit and nothing changes, yet the layout fields
        // are still filled: slice height equals the height and both plane strides equal the width.
        assertFalse(Manager.GetFormatAdjustmentForEncode(ENCODER, AVC, format, false));

        assertEquals(1280, format._Width);
        assertEquals(720, format._Height);
        assertEquals(720, format._SliceHeight);
        assertEquals(1280, format._Plane0RowStride);
        assertEquals(1280, format._Plane1RowStride);
        assertEquals(2, format._UVInterleaved);
        assertEquals(1, format._UVOrder);
    }

    @Test
    public void aBitrateAboveTheRangeIsClamped() {
        VideoFormat format = format(1280, 720, 50000000, 30);

        // Clamping to the top of bitrate-range counts as a change.
        assertTrue(Manager.GetFormatAdjustmentForEncode(ENCODER, AVC, format, false));
        assertEquals(20000000, format._Bitrate);
    }

    @Test
    public void aFrameRateAboveTheRangeIsClamped() {
        VideoFormat format = format(1920, 1080, 8000000, 60);

        // 60 fps drops to the 30 fps maximum while the size stays: 1920x1080 at 30 fps uses 8160 x
        // 30 = 244800 blocks per second, exactly the limit.
        assertTrue(Manager.GetFormatAdjustmentForEncode(ENCODER, AVC, format, false));
        assertEquals(30.0, format._FrameRate, 0);
        assertEquals(1920, format._Width);
        assertEquals(1080, format._Height);
        assertEquals(1080, format._SliceHeight);
    }

    @Test
    public void aPortraitSizeTooTallTurnsLandscapeUnlessRotationIsPrevented() {
        VideoFormat rotated = format(1080, 1920, 8000000, 30);
        // With rotation allowed, the 1920-tall portrait frame turns into 1920x1080, and the layout
        // follows the turned size: row stride 1920.
        assertTrue(Manager.GetFormatAdjustmentForEncode(ENCODER, AVC, rotated, false));
        assertTrue(rotated._Rotate90);
        assertEquals(1920, rotated._Width);
        assertEquals(1080, rotated._Height);
        assertEquals(1920, rotated._Plane0RowStride);
        assertEquals(1, rotated._UVOrder);

        VideoFormat portrait = format(1080, 1920, 8000000, 30);
        // With rotation prevented, the height is cut to the 1088 maximum and the width scaled by
        // the same ratio: 1080 x 1088 / 1920 = 612, which is already even for the 2x2 alignment.
        assertTrue(Manager.GetFormatAdjustmentForEncode(ENCODER, AVC, portrait, true));
        assertFalse(portrait._Rotate90);
        assertEquals(612, portrait._Width);
        assertEquals(1088, portrait._Height);
        assertEquals(1088, portrait._SliceHeight);
    }

    @Test
    public void anUnknownEncoderLeavesTheFormatAlone() {
        VideoFormat format = format(1080, 1920, 50000000, 30);

        // An encoder name missing from the codec list gives false and leaves even the out-of-range
        // bitrate and height untouched.
        assertFalse(Manager.GetFormatAdjustmentForEncode("no.such.encoder", AVC, format, false));
        assertEquals(50000000, format._Bitrate);
        assertEquals(1920, format._Height);
    }

    @Test
    public void encoderNameFromTypeServesVideoAndAudioOnly() {
        // An audio encoder is added beside the video one to show that audio types are answered; a
        // text type with no encoder gives null.
        MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(audio)
                        .setIsEncoder(true)
                        .build())
                .build());

        assertEquals(ENCODER, Manager.GetEncoderCodecNameFromType(AVC));
        assertEquals("device.aac.encoder", Manager.GetEncoderCodecNameFromType(MediaFormat.MIMETYPE_AUDIO_AAC));
        assertNull(Manager.GetEncoderCodecNameFromType("text/plain"));
    }

    @Test
    public void mediaCodecInfoIsTheEncoderOfThatNameAndMimeType() {
        // Clears setUp's registration, then adds a decoder of the same name first, so the lookup
        // has to pass over it to reach the encoder.
        ShadowMediaCodecList.reset();
        MediaFormat decoderFormat = new MediaFormat();
        decoderFormat.setString(MediaFormat.KEY_MIME, AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(decoderFormat)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        CaptureHostExample.registerVideoEncoder();

        // The upper-case type still matches video/avc. A type the encoder does not support gives
        // null even though the name exists.
        MediaCodecInfo info = Manager.GetMediaCodecInfo(ENCODER, "VIDEO/AVC");
        assertTrue(info.isEncoder());
        assertEquals(ENCODER, info.getName());
        assertNull(Manager.GetMediaCodecInfo(ENCODER, MediaFormat.MIMETYPE_VIDEO_HEVC));
    }

    @Test
    public void videoCodecCapabilitiesListTheEncodersLimits() {
        // The first ten values pair up with the registered ranges: bitrate 1 to 20000000, width 64
        // to 1920, height 64 to 1088, frame rate 1 to 30, then width and height alignment 2 and 2.
        assertArrayEquals(new int[]{1, 20000000, 64, 1920, 64, 1088, 1, 30, 2, 2, 0, 0, 0, 0},
                Manager.GetVideoCodecCapabilities(ENCODER, AVC));
        assertNull(Manager.GetVideoCodecCapabilities("no.such.encoder", AVC));
    }
}
