/*
 * Static helpers that connect Java platform services to a native library loaded when the class
 * initialises: permission checks, logging, media-gallery refresh, hashing, key derivation, AES
 * decryption and probing of hardware video encoders. A weakly held Context, set through
 * setContext, is the only shared state and is needed by CheckPermission and UpdateMediaGallery.
 * Decryption runs in order: CreateCryptor once, UpdateCryptor any number of times, then
 * FinaliseCryptor. GetFormatAdjustmentForEncode looks up the named encoder, clamps the bitrate,
 * and, if size and rate are not supported together, resizes through validateLandscape or
 * validatePortrait (possibly rotating) and clamps the frame rate. It then configures a real
 * encoder to read its buffer layout back into the VideoFormat.
 */
package com.zalsatec.AVPro.MovieCapture;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Range;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Manager {
    /**
     * Held weakly so this static field does not keep the Context alive; once it is collected,
     * get() returns null and the methods that use it do nothing or report false. It stays null
     * until setContext runs, so CheckPermission and UpdateMediaGallery must not be called before
     * that.
     */
    private static WeakReference<Context> m_Context;
    public static String TAG;

    public static void setContext(Context context) {
        m_Context = new WeakReference<>(context);
    }

    /**
     * Returns false both when the permission is denied and when the stored Context has been
     * collected, so callers cannot tell those two cases apart.
     */
    public static boolean CheckPermission(String permission) {
        Context context = m_Context.get();
        if (context == null) return false;
        return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    private static native void nativeInit();

    static {
        // The media library is loaded before the capture library, and both are loaded before
        // nativeInit, whose native body must be present when it is called. TAG is assigned only
        // after nativeInit returns, so the INFO, WARNING and ERROR loggers would pass a null tag
        // if they were reached before then.
        MC_LOG_DEBUG("Loading library \"mediandk\"");
        System.loadLibrary("mediandk");

        MC_LOG_DEBUG("Loading library \"AVProMovieCaptureNative\"");
        System.loadLibrary("AVProMovieCaptureNative");

        nativeInit();

        TAG = "AVProMovieCapture";
    }

    /**
     * Has an empty body, so every debug call in this class formats nothing and produces no output;
     * only the INFO, WARNING and ERROR variants reach the log.
     */
    public static void MC_LOG_DEBUG(String message, Object... args) {
    }

    public static void MC_LOG_INFO(String message, Object... args) {
        // MessageFormat fills {0}, {1}, and so on from args and formats numbers with locale
        // grouping, so 40000000 is logged as 40,000,000 in an English locale. A single quote in
        // the pattern starts a quoted section, which is why literal braces elsewhere are written
        // as '{' and '}'.
        message = MessageFormat.format(message, args);
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 3 is taken to be the frame of the code that called this logger, after the
        // stack-capture frames and this method. The class name is cut to its last dot-separated
        // part, so a caller in com.x.Foo shows as Foo.method. If the logger is called through
        // another wrapper, the wrapper's name is printed instead.
        String[] parts = stackTraceElements[3].getClassName().split("\\.");
        String name = parts[parts.length - 1];
        String debugMessage = name + "." + stackTraceElements[3].getMethodName() + " - " + message;
        // The message is passed as an argument rather than as the pattern, so braces in it are not
        // parsed a second time. A fixed marker is added in front to tell the levels apart in
        // logcat.
        debugMessage=MessageFormat.format("\uD83D\uDCAC\uFE0F {0}", debugMessage);
        Log.i(TAG, debugMessage);
    }

    public static void MC_LOG_WARNING(String message, Object... args) {
        message = MessageFormat.format(message, args);
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String[] parts = stackTraceElements[3].getClassName().split("\\.");
        String name = parts[parts.length - 1];
        String debugMessage = name + "." + stackTraceElements[3].getMethodName() + " - " + message;
        debugMessage=MessageFormat.format("\u26A0\uFE0F {0}", debugMessage);
        Log.w(TAG, debugMessage);
    }

    public static void MC_LOG_ERROR(String message, Object... args) {
        message = MessageFormat.format(message, args);
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String[] parts = stackTraceElements[3].getClassName().split("\\.");
        String name = parts[parts.length - 1];
        String debugMessage = name + "." + stackTraceElements[3].getMethodName() + " - " + message;
        debugMessage=MessageFormat.format("\u274C\uFE0F {0}", debugMessage);
        Log.e(TAG, debugMessage);
    }

    /**
     * A Context that has been collected makes this a silent no-op.
     */
    public static void UpdateMediaGallery(String path) {
        Context context = m_Context.get();
        if (context == null) {
            return;
        }

        // From KitKat onward only the single file is scanned, and the callback just logs the
        // scanned path and the URI assigned to it. Older releases instead broadcast a
        // media-mounted intent for the whole external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, uri) -> MC_LOG_INFO("Scanned {0} -> {1}", scannedPath, uri));
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Always reports exactly one audio input device, whatever hardware is present.
     */
    public static int GetAudioInputDeviceCount() {
        return 1;
    }

    /**
     * Hashes the whole array and returns a 32-byte digest, or null if the runtime provides no
     * SHA-256 implementation.
     */
    public static byte[] SHA256(byte[] in) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            MC_LOG_ERROR("SHA256: no such algorithm, exception: {0}", e.getLocalizedMessage());
            return null;
        }

        md.update(in);
        return md.digest();
    }

    /**
     * Fills outKey and returns the number of key bytes written, or -1 if the algorithm is missing
     * or the spec is rejected. The key length comes from outKey's capacity, not from what remains
     * in it, so a 32-byte buffer asks for a 256-bit key. Password bytes are read as UTF-8 from
     * their current position to their limit.
     */
    public static int KeyDerivationPBKDF(ByteBuffer password, ByteBuffer salt, int iterations, ByteBuffer outKey) {
        SecretKeyFactory factory;

        String keyType = "PBKDF2WithHmacSHA256";

        try {
            factory = SecretKeyFactory.getInstance(keyType);
        } catch (NoSuchAlgorithmException e) {
            MC_LOG_DEBUG("No such algorithm {0}, error: {1}", keyType, e.getLocalizedMessage());
            return -1;
        }

        // Decoding consumes the password buffer, moving its position to the limit.
        CharBuffer passwordBuf = StandardCharsets.UTF_8.decode(password);
        // the decoded password may hold fewer chars than the source bytes
        char[] passwordStr = new char[passwordBuf.remaining()];
        passwordBuf.get(passwordStr);

        // The salt copy is sized by capacity but read from the current position, so salt must be
        // at position 0 with its limit at capacity, or get() throws BufferUnderflowException.
        byte[] saltBuffer = new byte[salt.capacity()];
        salt.get(saltBuffer);

        int keyLenBits = outKey.capacity() * 8;

        // PBEKeySpec rejects an empty salt or an iteration count or key length of zero or less by
        // throwing IllegalArgumentException, which is not among the exceptions caught below.
        PBEKeySpec spec = new PBEKeySpec(passwordStr, saltBuffer, iterations, keyLenBits);
        SecretKey key;
        try {
            key = factory.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            MC_LOG_DEBUG("KeyDerivationPBKDF: invalid key spec, error: " + e.getLocalizedMessage());
            return -1;
        }

        byte[] keyData = key.getEncoded();
        // Writes at outKey's current position and advances it by the key length.
        outKey.put(keyData);
        return keyData.length;
    }

    /**
     * Returns a cipher ready for AES-CBC decryption with PKCS5 padding, or null. Null comes back
     * for any mode other than DECRYPT_MODE, when the transform is unavailable, or when init
     * rejects the key or IV. The key must be 16, 24 or 32 bytes and the IV 16 bytes for init to
     * succeed.
     */
    public static Cipher CreateCryptor(int opmode, byte[] key, byte[] iv) {
        if (opmode != Cipher.DECRYPT_MODE) {
            MC_LOG_DEBUG("Only decrypt mode is supported currently");
            return null;
        }

        String transform = "AES/CBC/PKCS5Padding";

        Cipher cipher;
        // Get the cipher
        try {
            cipher = Cipher.getInstance(transform);
        } catch (Exception e) {
            MC_LOG_DEBUG("Failed to create cipher, exception: " + e.getLocalizedMessage());
            return null;
        }

        // SecretKeySpec throws IllegalArgumentException for a null or empty key array, outside the
        // try blocks below.
        SecretKey secret = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            cipher.init(opmode, secret, ivSpec);
        } catch (Exception e) {
            MC_LOG_DEBUG("Failed to initialise cipher, exception: " + e.getLocalizedMessage());
            return null;
        }

        return cipher;
    }

    /**
     * Consumes input from its position to its limit and writes plaintext at output's position,
     * returning the bytes written or -1 on any failure. With padded CBC decryption the final block
     * can be held back until FinaliseCryptor, so one call may write fewer bytes than it reads.
     */
    public static int UpdateCryptor(Cipher cipher, ByteBuffer input, ByteBuffer output) {
        try {
            int byteCount = cipher.update(input, output);
            return byteCount;
        } catch (ProviderException e) {
            MC_LOG_DEBUG("error: " + e.getLocalizedMessage());
            MC_LOG_DEBUG("cause: " + e.getCause());
            return -1;
        } catch (ShortBufferException shortBufferException) {
            MC_LOG_DEBUG("outBuf is not large enough, error: " + shortBufferException);
            return -1;
        } catch (Exception e) {
            MC_LOG_DEBUG("An unknown exception occurred, error: " + e);
            return -1;
        }
    }

    /**
     * Flushes the held-back data, strips the padding, and returns the byte count, or -1. If output
     * has too little room, put throws BufferOverflowException, which is caught here and also gives
     * -1. After doFinal the cipher is reset to its initialised state, so the same object can
     * decrypt another stream with the same key and IV.
     */
    public static int FinaliseCryptor(Cipher cipher, ByteBuffer output) {
        byte[] outputArray;
        try {
            outputArray = cipher.doFinal();
            output.put(outputArray);
        } catch (Exception e) {
            MC_LOG_DEBUG("Failed to finalise, error: " + e.getLocalizedMessage());
            return -1;
        }

        return outputArray.length;
    }

    /**
     * codecType is used as an exact encoder name, not a MIME type. The VideoFormat is changed in
     * place, and the return value is whatever its _Changed flag holds after the setters have run.
     * False is also returned when the codec or its capabilities cannot be found, and, on the
     * resize path only, when the encoder probe fails.
     */
    public static boolean GetFormatAdjustmentForEncode(String codecType, String mimeType, VideoFormat videoFormat, boolean preventRotation) {
        MC_LOG_DEBUG("GetFormatAdjustmentForEncode");

        // Open video codec and check its capabilities
        MediaCodecInfo videoCodecInfo = GetMediaCodecInfo(codecType, mimeType);

        if (videoCodecInfo == null) {
            MC_LOG_DEBUG("failed to get media codec info");
            return false;
        }

        String name = videoCodecInfo.getName();
        MC_LOG_INFO("media codec name: {0}", name);

        MediaCodecInfo.CodecCapabilities codecCaps = videoCodecInfo.getCapabilitiesForType(mimeType);
        if (codecCaps == null) {
            MC_LOG_DEBUG("failed to get codec caps");
            return false;
        }

        MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();
        if (videoCaps == null) {
            MC_LOG_DEBUG("failed to get video caps");
            return false;
        }

        // Bitrate, width and height ranges are read up front. Only the bitrate range and the two
        // alignments are used later; the rest are just logged.
        Range<Integer> range = videoCaps.getBitrateRange();
        MC_LOG_INFO("supported bitrates: [{0}-{1}]", range.getLower(), range.getUpper());

        Range<Integer> widthRange = videoCaps.getSupportedWidths();
        MC_LOG_INFO("supported widths: [{0}-{1}]", widthRange.getLower(), widthRange.getUpper());

        Range<Integer> heightRange = videoCaps.getSupportedHeights();
        MC_LOG_INFO("supported heights: [{0}-{1}]", heightRange.getLower(), heightRange.getUpper());

        int widthAlignment = videoCaps.getWidthAlignment();
        MC_LOG_INFO("width alignment: {0}", widthAlignment);

        int heightAlignment = videoCaps.getHeightAlignment();
        MC_LOG_INFO("height alignment: {0}", heightAlignment);

        // Adjust capture format so that the desired encoder can encode it

        int srcWidth = videoFormat._Width;
        int srcHeight = videoFormat._Height;
        int srcBitrate = videoFormat._Bitrate;
        double srcFrameRate = videoFormat._FrameRate;

        // The bitrate is clamped to the nearest bound before any size check, for example
        // 50,000,000 against [64,000-40,000,000] becomes 40,000,000. The clamped value is then
        // used for every encoder probe below.
        if (!range.contains(srcBitrate)) {
            int compatibleBitrate = range.clamp(srcBitrate);
            MC_LOG_INFO("bitrate adjusted from: {0}, to: {1}", srcBitrate, compatibleBitrate);
            srcBitrate = compatibleBitrate;
            videoFormat.setBitrate(srcBitrate);
        }

        // This is the fast path: the width, height and frame rate are accepted together, so the
        // size is left alone. A failed probe is tolerated here and only skips the layout fields,
        // unlike the resize branch.
        if (videoCaps.areSizeAndRateSupported(srcWidth, srcHeight, srcFrameRate)) {
            // the encoder supports all the settings we want
            MC_LOG_DEBUG("width: {0}, height: {1}, framerate: {2} are ok", srcWidth, srcHeight, srcFrameRate);

            // Check the image capabilities
            int[] imageCaps = GetVideoCodecImageCapabilities(name, mimeType, srcWidth, srcHeight, srcBitrate, (float) srcFrameRate, videoFormat._IFrameInterval);
            // imageCaps is: [sliceHeight, plane0RowStride, plane1RowStride, unused, plane1PixelStride, uvOrder]
            if (imageCaps != null) {
                // Index 3 of the probe result is never filled in, so only indices 0, 1, 2, 4 and 5
                // are copied over.
                videoFormat.setSliceHeight(imageCaps[VIDEOCODECIMAGECAP_SLICEHEIGHT]);
                videoFormat.setPlane0RowStride(imageCaps[VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE]);
                videoFormat.setPlane1RowStride(imageCaps[VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE]);
                videoFormat.setUVInterleaved(imageCaps[VIDEOCODECIMAGECAP_UV_INTERLEAVED]);
                videoFormat.setUVOrder(imageCaps[VIDEOCODECIMAGECAP_UV_ORDER]);
            }

            MC_LOG_DEBUG("videoFormat: {0}", videoFormat);
            return videoFormat._Changed;
        } else {
            // the encoder doesn't support all the desired settings
            MC_LOG_DEBUG("width: {0}, height: {1}, framerate: {2} are NOT supported", srcWidth, srcHeight, srcFrameRate);

            // Re-size
            Size size = new Size(srcWidth, srcHeight);

            // A square frame counts as landscape, matching validateLandscape, which rejects only
            // height greater than width.
            boolean isPortrait = size.height > size.width;
            if (isPortrait == false) {
                validateLandscape(videoCaps, size);
            } else {
                validatePortrait(videoCaps, size);

                // Swapping is tried only when portrait validation actually shrank a dimension. For
                // example, 1080x1920 on an encoder capped at 1088 high and 1920 wide becomes
                // 612x1088 (area 665,856), while 1920x1080 as landscape fits untouched (area
                // 2,073,600), so landscape is chosen and rotation is flagged.
                if (!preventRotation) {
                    // try as landscape as well
                    if (size.width < srcWidth || size.height < srcHeight) {
                        // The swapped size is wider than it is tall, so validateLandscape accepts
                        // it rather than returning early.
                        Size landscapeSize = new Size(srcHeight, srcWidth);
                        validateLandscape(videoCaps, landscapeSize);

                        int portraitArea = size.width * size.height;
                        int landscapeArea = landscapeSize.width * landscapeSize.height;

                        MC_LOG_DEBUG("portraitArea: {0}, landscapeArea: {1}", portraitArea, landscapeArea);

                        // use the biggest size
                        if (landscapeArea > portraitArea) {
                            MC_LOG_INFO("Capturing in landscape as the encoder has better support for this resolution.");
                            size = landscapeSize;
                            videoFormat.setRotate90(true);
                        }
                    }
                }
            }

            // The frame-rate range is looked up at the width and height after rounding each up to
            // the encoder's alignment, using the possibly rotated and resized size.
            int width = size.width;
            int height = size.height;

            // ----------

            // Frame rate
            Range<Double> frameRateRange = videoCaps.getSupportedFrameRatesFor(AlignValue(width, widthAlignment), AlignValue(height, heightAlignment));

            double newFrameRate = srcFrameRate;
            if (!frameRateRange.contains(srcFrameRate)) {
                // outside range - reduce to nearest value in range
                MC_LOG_INFO("src frame rate of {0} is outside the supported range of [{1}-{2}]", srcFrameRate, frameRateRange.getLower(), frameRateRange.getUpper());
                // Clamps to the nearest bound, so 60 fps against [1-30] becomes 30.
                newFrameRate = frameRateRange.clamp(newFrameRate);
                MC_LOG_INFO("new frame rate: {0}", newFrameRate);
            }

            // Width, height and frame rate are written back even when unchanged, so the resulting
            // flag depends on how VideoFormat's setters treat equal values.
            videoFormat.setWidth(width);
            videoFormat.setHeight(height);
            videoFormat.setFrameRate(newFrameRate);

            // ----------

            // Check the image capabilities
            int[] imageCaps = GetVideoCodecImageCapabilities(name, mimeType, width, height, srcBitrate, (float) newFrameRate, videoFormat._IFrameInterval);
            // Unlike the fast path, a failed encoder probe here makes the whole adjustment report
            // false, even though the size and rate have already been written to videoFormat.
            if (imageCaps == null) {
                return false;
            }

            // imageCaps is: [sliceHeight, plane0RowStride, plane1RowStride, unused, plane1PixelStride, uvOrder]
            videoFormat.setSliceHeight(imageCaps[VIDEOCODECIMAGECAP_SLICEHEIGHT]);
            videoFormat.setPlane0RowStride(imageCaps[VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE]);
            videoFormat.setPlane1RowStride(imageCaps[VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE]);
            videoFormat.setUVInterleaved(imageCaps[VIDEOCODECIMAGECAP_UV_INTERLEAVED]);
            videoFormat.setUVOrder(imageCaps[VIDEOCODECIMAGECAP_UV_ORDER]);

            MC_LOG_INFO("video format has{0}changed", (videoFormat._Changed) ? " " : " NOT ");

            return videoFormat._Changed;
        }
    }

    /**
     * Chooses by prefix only, such as video/avc or audio/mp4a-latm; any other prefix logs a
     * warning and gives null. A null mimeType throws NullPointerException at startsWith.
     */
    public static String GetEncoderCodecNameFromType(String mimeType) {
        MC_LOG_DEBUG("GetEncoderCodecNameFromType - mimeType: {0}", mimeType);

        if (mimeType.startsWith("video")) {
            return GetVideoEncoderCodecFromType(mimeType);
        } else if (mimeType.startsWith("audio")) {
            return GetAudioEncoderCodecFromType(mimeType);
        } else {
            MC_LOG_WARNING("Unrecognised mime type: {0}", mimeType);
            return null;
        }
    }

    /**
     * findEncoderForFormat returns null when no encoder on the device handles the MIME type, and
     * that null is passed straight back.
     */
    private static String GetVideoEncoderCodecFromType(String mimeType) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String codecName = mediaCodecList.findEncoderForFormat(format);

        MC_LOG_DEBUG("GetVideoEncoderCodecFromType - codecName: {0}", codecName);

        return codecName;
    }

    private static String GetAudioEncoderCodecFromType(String mimeType) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String codecName = mediaCodecList.findEncoderForFormat(format);

        MC_LOG_DEBUG("GetAudioEncoderCodecFromType - codecName: {0}", codecName);

        // Its result is ignored; the call only logs the chosen encoder's audio ranges. With a null
        // codecName it finds no match and returns early.
        GetAudioCodecCapabilities(codecName, mimeType);

        return codecName;
    }

    /**
     * Returns the first encoder whose name matches exactly, case-sensitively, and whose supported
     * types include mimeType, ignoring case. It returns null if there is none. Decoders with the
     * same name are skipped.
     */
    public static MediaCodecInfo GetMediaCodecInfo(String codecName, String mimeType) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) { // skip decoders
                continue;
            }

            if (!codecInfo.getName().equals(codecName)) { // skip other codecs
                continue;
            }

            // make sure mime types match

            if (isMimeTypeSupportedByMediaCodec(codecInfo, mimeType)) {
                return codecInfo;
            }
        }

        return null;
    }

    /**
     * Only logs the audio encoder's bitrate range, maximum channel count, sample rates and
     * profile/level pairs; every path returns null.
     */
    private static int[] GetAudioCodecCapabilities(String codecName, String mimeType) {
        MC_LOG_DEBUG("codecName: {0}, mimeType: {1}", codecName, mimeType);

        final MediaCodecInfo mediaCodecInfo = GetMediaCodecInfo(codecName, mimeType);
        if (mediaCodecInfo == null) {
            return null;
        }

        MediaCodecInfo.CodecCapabilities codecCaps = mediaCodecInfo.getCapabilitiesForType(mimeType);
        if (codecCaps == null) {
            return null;
        }

        MediaCodecInfo.AudioCapabilities audioCaps = codecCaps.getAudioCapabilities();
        if (audioCaps == null) {
            return null;
        }

        Range<Integer> range = audioCaps.getBitrateRange();
        MC_LOG_DEBUG("  bitrateRange: {0}-{1}", range.getLower(), range.getUpper());

        int channelCount = audioCaps.getMaxInputChannelCount();
        MC_LOG_DEBUG("  maxInputChannelCount: {0}", channelCount);

        // getSupportedSampleRates can return null for codecs that report only continuous ranges,
        // and sampleRates.length below would then throw.
        int[] sampleRates = audioCaps.getSupportedSampleRates();
        {
            final String[] sampleRatesArray = new String[sampleRates.length];
            for (int i = 0; i < sampleRates.length; i++) {
                sampleRatesArray[i] = Integer.toString(sampleRates[i]);
            }
            String formatted = String.join(", ", sampleRatesArray);
            MC_LOG_DEBUG("  supportedSampleRates: {0}", formatted);
        }

        MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCaps.profileLevels;
        if (profileLevels.length > 0) {
            final String[] profileLevelArray = new String[profileLevels.length];
            for (int i = 0; i < profileLevels.length; i++) {
                // The quoted braces print literally, so each pair appears as { profile, level }.
                String str = MessageFormat.format("'{' {0}, {1} '}'", profileLevels[i].profile, profileLevels[i].level);
                profileLevelArray[i] = str;
            }
            String formatted = String.join(", ", profileLevelArray);
            MC_LOG_DEBUG("  supportedProfileLevels: {0}", formatted);
        }

        return null;
    }

    /**
     * Relies on alignment being a power of two, since -alignment is then a mask that clears the
     * low bits. With alignment 16, 1080 becomes (1080+15) & -16 = 1088, and 10 stays 10 because 10
     * & -16 is 0.
     */
    private static int AlignValue(int input, int alignment) {
        int mask = -alignment;
        // Values below the alignment are returned unchanged, others are rounded up to a multiple of it
        return (input & mask) != 0 ? (input + alignment - 1) & mask : input;
    }

    /**
     * Probes a real encoder and returns the six-entry array indexed by the VIDEOCODECIMAGECAP
     * constants, or null if the encoder cannot be created or configured. The encoder is started,
     * one input image is inspected and stamped with marker bytes, and the encoder is then stopped
     * and released. Any exception after configure, such as from start or getInputImage, is not
     * caught.
     */
    private static int[] GetVideoCodecImageCapabilities(String codecName, String mimeType, int width, int height, int bitRate, float frameRate, float iframeInterval) {
        int plane1PixelStride;
        int plane0RowStride;
        int plane1RowStride;

        int alignment = 2;
        boolean align = false;
        // Encoders named with this prefix have their luma row stride rounded up to 16, and their
        // chroma row stride is forced to half of that. Every other encoder keeps the strides the
        // image reports, and alignment 2 is then never used.
        if (codecName.startsWith("OMX.MTK")) {
            alignment = 16;
            align = true;
        }

        // create test format
        MediaFormat testFormat = new MediaFormat();
        testFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        testFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        // The flexible YUV 4:2:0 color format lets the encoder choose planar or semi-planar
        // layout, which is what the rest of this method detects.
        testFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        testFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        testFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        testFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        testFormat.setString(MediaFormat.KEY_MIME, mimeType);

        MC_LOG_DEBUG("input format: {0}", testFormat);

        // Test the format by configuring an actual encoder with it
        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            MC_LOG_ERROR("Failed to create media codec, error: {0}", e.toString());
            return null;
        }

        // Test and read image properties
        try {
            // After a configure failure the encoder is released before returning null. The
            // creation failure above has no encoder to release.
            encoder.configure(testFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            MC_LOG_ERROR("Failed to configure media codec, error: {0}", e.getMessage());
            encoder.release();
            return null;
        }

        int[] imageCapabilities = new int[VIDEOCODECIMAGECAP_MAX];

        encoder.start();

        // Get capabilities
        MediaFormat inputFormat = encoder.getInputFormat(); // valid after calling configure
        MC_LOG_DEBUG("inputFormat: {0}", inputFormat);

        // falls back to the frame height when the format has no slice height
        int sliceHeight = height;
        try {
            // MediaFormat.getInteger throws when the key is missing or holds another type; both
            // catch branches keep the frame height as the fallback.
            sliceHeight = inputFormat.getInteger("slice-height");
        } catch (NullPointerException e) {
            MC_LOG_DEBUG("Failed to get slice height from format");
        } catch (Exception e) {
            MC_LOG_DEBUG("Failed to get slice height from format, error: {0}", e.getMessage());
        }
        imageCapabilities[VIDEOCODECIMAGECAP_SLICEHEIGHT] = sliceHeight;

        int inputBufferId = -1;
        while (inputBufferId < 0) {
            // this has a timeout - we should track this and abort if it exceeds some time, like, 5 seconds?
            inputBufferId = encoder.dequeueInputBuffer(10000);
        }
        Image image = encoder.getInputImage(inputBufferId);

        Image.Plane[] planes = image.getPlanes();
        plane0RowStride = planes[0].getRowStride();
        // A pixel stride of 2 means the U and V samples alternate within one buffer, and this
        // value is stored at the UV_INTERLEAVED index.
        plane1PixelStride = planes[1].getPixelStride(); // pixelStride == 1 => planar data, otherwise interleaved
        plane1RowStride = planes[1].getRowStride();

        if (align) {
            plane0RowStride = AlignValue(plane0RowStride, alignment);
            // Example: a reported luma stride of 1080 becomes 1088, and the chroma stride becomes
            // 544.
            plane1RowStride = plane0RowStride >> 1;
        }

        MC_LOG_DEBUG("plane0RowStride: {0}", plane0RowStride);
        imageCapabilities[VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE] = plane0RowStride;

        MC_LOG_DEBUG("plane1RowStride: {0}", plane1RowStride);
        imageCapabilities[VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE] = plane1RowStride;

        MC_LOG_DEBUG("plane1PixelStride: {0}", plane1PixelStride);
        imageCapabilities[VIDEOCODECIMAGECAP_UV_INTERLEAVED] = plane1PixelStride;

        // Fill out the planes
        for (int planeIndex = 0; planeIndex < 3; ++planeIndex) {
            Image.Plane plane = planes[planeIndex];

            ByteBuffer byteBuffer = plane.getBuffer();

            switch (planeIndex) {
                case 0:
                    byteBuffer.put((byte) 0x59); // 'Y'
                    break;
                case 1:
                    byteBuffer.put((byte) 0x55); // 'U'
                    break;
                case 2:
                    byteBuffer.put((byte) 0x56); // 'V'
                    break;
            }
        }

        // Now read the data out so we can work out if this is YUV or YVU
        image.close(); // don't need this any more

        ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferId);
        MC_LOG_DEBUG("sliceHeight: {0}", sliceHeight);
        // The chroma data is assumed to start right after sliceHeight rows of luma. For example, a
        // stride of 1280 and a slice height of 720 put it at 921,600.
        int plane1Pos = (plane0RowStride * sliceHeight);
        MC_LOG_DEBUG("plane1Pos: {0}", plane1Pos);

        byte p0 = inputBuffer.get(plane1Pos); // 'U' = 0x55, 'V' = 0x56
        byte p1;
        // For semi-planar data the second chroma sample is the next byte. For planar data it is
        // one chroma plane further on: 921,600 + 640 × 720 / 2 = 1,152,000 in the example above.
        if (plane1PixelStride == 2) {
            p1 = inputBuffer.get(plane1Pos + 1);
        } else {
            int plane2Pos = plane1Pos + plane1RowStride * sliceHeight / 2;
            MC_LOG_DEBUG("plane2Pos: {0}", plane2Pos);
            p1 = inputBuffer.get(plane2Pos);
        }

        // The byte order gives the UV order code: 1 means U first, 2 means V first, and 0 means
        // the markers were not found where expected.
        if (p0 == 0x55 && p1 == 0x56) {
            // 'U' = 0x55, 'V' = 0x56 => U first
            imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] = 1;
        } else if (p0 == 0x56 && p1 == 0x55) {
            // 'V' = 0x56, 'U' = 0x55 => V first
            imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] = 2;
        } else {
            // unknown
            imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] = 0;
        }

        // The dequeued input buffer is never queued, so stopping discards it along with the test
        // encoder.
        encoder.stop();
        encoder.release();

        // semi planar (2 planes)
        // - Y plane (Luma)
        // - UV plane (Chroma)

        // for planes (3 planes)
        // - Y plane (Luma)
        // - U plane (Chroma)
        // - V plane (Chroma)

        if (plane1PixelStride == 2) {
            // It's semi-planar

            if (imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] == 1) {
                MC_LOG_INFO("Colour format is YUV8_420_Biplanar");
            } else if (imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] == 2) {
                MC_LOG_INFO("Colour format is YVU8_420_Biplanar");
            } else {
                MC_LOG_WARNING("Colour format is unknown");
            }
        } else {
            // It's planar

            if (imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] == 1) {
                MC_LOG_INFO("Colour format is YUV8_420");
            } else if (imageCapabilities[VIDEOCODECIMAGECAP_UV_ORDER] == 2) {
                MC_LOG_INFO("Colour format is YVU8_420");
            } else {
                MC_LOG_WARNING("Colour format is unknown");
            }
        }

        return imageCapabilities;
    }

    /**
     * A mutable width/height pair that the validate methods change in place.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            // The quoted braces make this print as {width=..., height=...}, with numbers grouped
            // by locale.
            return MessageFormat.format("'{'width={0}, height={1}'}'", width, height);
        }
    }

    /**
     * Fits a portrait size (height greater than width) to the encoder in place, first by height
     * and then by the widths allowed for that height, scaling the other side to keep the aspect
     * ratio. Null or non-portrait input is left unchanged.
     */
    private static void validatePortrait(MediaCodecInfo.VideoCapabilities videoCaps, Size size) {
        boolean valid = true;
        if (size == null) {
            valid = false;
        } else if (size.width >= size.height) {
            valid = false;
        }

        if (!valid) {
            MC_LOG_DEBUG("size is not valid for a portrait layout");
            return;
        }

        int heightAlignment = videoCaps.getHeightAlignment();

        // check heights
        Range<Integer> heightRange = videoCaps.getSupportedHeights();
        int srcWidth = size.width;
        int srcHeight = size.height;
        int w = srcWidth;
        int h = srcHeight;

        // Shrinking by height, with a cap of 1088, turns 1080x1920 into 1088 × 1080 / 1920 =
        // 612x1088, truncated by integer division. This branch does not round the width to even,
        // while the lower-bound branch does.
        if (h > heightRange.getUpper()) {
            MC_LOG_INFO("src height of {0} is greater than the maximum supported height of {1}", h, heightRange.getUpper());
            h = heightRange.getUpper();
            // preserve aspect ratio by adjusting the width
            w = h * srcWidth / srcHeight;
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        } else if (h < heightRange.getLower()) {
            MC_LOG_INFO("src height of {0} is less than the minimum supported height of {1}", h, heightRange.getLower());
            // increase to lower bound
            h = heightRange.getLower();
            w = AlignValue(h * srcWidth / srcHeight, 2);
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        }

        // Check supported widths for this height
        Range<Integer> widthRange = videoCaps.getSupportedWidthsFor(AlignValue(h, heightAlignment));
        MC_LOG_INFO("supported widths for height of {0} are [{1}-{2}]", h, widthRange.getLower(), widthRange.getUpper());
        if (w > widthRange.getUpper()) {
            MC_LOG_INFO("width of {0} is greater than the maximum supported width of {1}", w, widthRange.getUpper());
            w = widthRange.getUpper();
            // preserve aspect ratio by adjusting the height
            h = srcHeight * w / srcWidth;
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        } else if (w < widthRange.getLower()) {
            MC_LOG_INFO("width of {0} is less than the minimum supported width of {1}", w, widthRange.getLower());
            w = widthRange.getLower();
            h = AlignValue(srcHeight * w / srcWidth, 2);
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        }

        // No second pass is made, so after the width step the height may fall outside the height
        // range checked earlier.
        size.width = w;
        size.height = h;
    }

    /**
     * Fits a landscape or square size in place, first by width and then by the heights allowed for
     * that width, scaling the other side to keep the aspect ratio. Recomputed sides are rounded up
     * to even. A size taller than it is wide, or null, is left unchanged.
     */
    private static void validateLandscape(MediaCodecInfo.VideoCapabilities videoCaps, Size size) {
        boolean valid = true;
        if (size == null) {
            valid = false;
        } else if (size.height > size.width) {
            valid = false;
        }

        if (!valid) {
            MC_LOG_DEBUG("size is not valid");
            return;
        }

        int widthAlignment = videoCaps.getWidthAlignment();

        // check widths
        Range<Integer> widthRange = videoCaps.getSupportedWidths();
        int srcWidth = size.width;
        int srcHeight = size.height;
        int w = srcWidth;
        int h = srcHeight;

        // For example, 3840x2160 with a width cap of 1920 gives 1920 and then AlignValue(1920 ×
        // 2160 / 3840, 2) = 1080.
        if (w > widthRange.getUpper()) {
            MC_LOG_INFO("src width of {0} is greater than the maximum supported width of {1}", w, widthRange.getUpper());
            // decrease to upper bound
            w = widthRange.getUpper();
            // preserve aspect ratio by adjusting the height
            h = AlignValue(w * srcHeight / srcWidth, 2);
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        } else if (w < widthRange.getLower()) {
            MC_LOG_INFO("src width of {0} is less than the minimum supported width of {1}", w, widthRange.getLower());
            w = widthRange.getLower();
            h = AlignValue(w * srcHeight / srcWidth, 2);
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        }

        // Check supported heights for this width
        Range<Integer> heightRange = videoCaps.getSupportedHeightsFor(AlignValue(w, widthAlignment));

        MC_LOG_INFO("supported heights for width of {0} are [{1}-{2}]", w, heightRange.getLower(), heightRange.getUpper());
        if (h > heightRange.getUpper()) {
            MC_LOG_INFO("height of {0} is greater than the maximum supported height of {1}", h, heightRange.getUpper());
            // decrease to upper bound
            h = heightRange.getUpper();
            // preserve aspect ratio by adjusting the width
            w = AlignValue(srcWidth * h / srcHeight, 2);
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        } else if (h < heightRange.getLower()) {
            MC_LOG_INFO("height of {0} is less than the minimum supported height of {1}", h, heightRange.getLower());
            // increase to lower bound
            h = heightRange.getLower();
            w = AlignValue(srcWidth * h / srcHeight, 2);
            MC_LOG_INFO("new width: {0}, height: {1}", w, h);
        }

        size.width = w;
        size.height = h;
    }

    /**
     * Matches ignoring case, so video/AVC and video/avc count as the same type.
     */
    private static boolean isMimeTypeSupportedByMediaCodec(MediaCodecInfo codecInfo, String desiredMimeType) {
        // get supported types
        boolean isOK = false;
        String[] mimeTypes = codecInfo.getSupportedTypes();
        for (String supportedMimeType : mimeTypes) {
            if (supportedMimeType.equalsIgnoreCase(desiredMimeType)) {
                isOK = true;
                break;
            }
        }

        return isOK;
    }

    /**
     * Index positions in the fourteen-entry array returned by GetVideoCodecCapabilities;
     * VIDEOCODECCAP_MAX is its length.
     */
    public static final int VIDEOCODECCAP_BITRATE_LOWER = 0;
    public static final int VIDEOCODECCAP_BITRATE_UPPER = 1;
    public static final int VIDEOCODECCAP_SUPPORTED_WIDTHS_LOWER = 2;
    public static final int VIDEOCODECCAP_SUPPORTED_WIDTHS_UPPER = 3;
    public static final int VIDEOCODECCAP_SUPPORTED_HEIGHTS_LOWER = 4;
    public static final int VIDEOCODECCAP_SUPPORTED_HEIGHTS_UPPER = 5;
    public static final int VIDEOCODECCAP_SUPPORTED_FRAMERATES_LOWER = 6;
    public static final int VIDEOCODECCAP_SUPPORTED_FRAMERATES_UPPER = 7;
    public static final int VIDEOCODECCAP_WIDTH_ALIGNMENT = 8;
    public static final int VIDEOCODECCAP_HEIGHT_ALIGNMENT = 9;
    public static final int VIDEOCODECCAP_COMPLEXITY_LOWER = 10;
    public static final int VIDEOCODECCAP_COMPLEXITY_UPPER = 11;
    public static final int VIDEOCODECCAP_QUALITY_LOWER = 12;
    public static final int VIDEOCODECCAP_QUALITY_UPPER = 13;
    public static final int VIDEOCODECCAP_MAX = 14;

    /**
     * Index positions in the array returned by GetVideoCodecImageCapabilities. Index 3 is never
     * assigned and stays 0; VIDEOCODECIMAGECAP_MAX is the array length.
     */
    public static final int VIDEOCODECIMAGECAP_SLICEHEIGHT = 0;
    public static final int VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE = 1;
    public static final int VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE = 2;
    /**
     * Despite the name, this slot holds the chroma pixel stride: 1 for planar data and 2 for
     * interleaved data.
     */
    public static final int VIDEOCODECIMAGECAP_UV_INTERLEAVED = 4;
    public static final int VIDEOCODECIMAGECAP_UV_ORDER = 5;
    public static final int VIDEOCODECIMAGECAP_MAX = 6;

    /**
     * Returns the encoder's limits packed by the VIDEOCODECCAP indices, or null when the encoder,
     * its capabilities for mimeType, its encoder capabilities or its video capabilities are
     * missing. The profile/level loop only writes debug output, which is discarded.
     */
    public static int[] GetVideoCodecCapabilities(String codecName, String mimeType) {
        MC_LOG_DEBUG("codecName: {0}, mimeType: {1}", codecName, mimeType);

        final MediaCodecInfo mediaCodecInfo = GetMediaCodecInfo(codecName, mimeType);
        if (mediaCodecInfo == null) {
            return null;
        }

        MediaCodecInfo.CodecCapabilities codecCaps = mediaCodecInfo.getCapabilitiesForType(mimeType);
        if (codecCaps == null) {
            return null;
        }

        {
            for (int i = 0; i < codecCaps.profileLevels.length; ++i) {
                MediaCodecInfo.CodecProfileLevel profileLevel = codecCaps.profileLevels[i];
                MC_LOG_DEBUG("codecCaps.profileLevels[{0}].level: {1}, .profile: {2}", i, profileLevel.level, profileLevel.profile);
            }
        }

        MediaCodecInfo.EncoderCapabilities encoderCaps = codecCaps.getEncoderCapabilities();
        if (encoderCaps == null) {
            return null;
        }

        MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();
        if (videoCaps == null) {
            return null;
        }

        int[] capabilities = new int[VIDEOCODECCAP_MAX];
        capabilities[VIDEOCODECCAP_BITRATE_LOWER] = videoCaps.getBitrateRange().getLower();
        capabilities[VIDEOCODECCAP_BITRATE_UPPER] = videoCaps.getBitrateRange().getUpper();

        capabilities[VIDEOCODECCAP_SUPPORTED_WIDTHS_LOWER] = videoCaps.getSupportedWidths().getLower();
        capabilities[VIDEOCODECCAP_SUPPORTED_WIDTHS_UPPER] = videoCaps.getSupportedWidths().getUpper();

        capabilities[VIDEOCODECCAP_SUPPORTED_HEIGHTS_LOWER] = videoCaps.getSupportedHeights().getLower();
        capabilities[VIDEOCODECCAP_SUPPORTED_HEIGHTS_UPPER] = videoCaps.getSupportedHeights().getUpper();

        // Uses the size-independent frame-rate range, which is whole numbers;
        // GetFormatAdjustmentForEncode instead asks for the range at a specific size.
        capabilities[VIDEOCODECCAP_SUPPORTED_FRAMERATES_LOWER] = videoCaps.getSupportedFrameRates().getLower();
        capabilities[VIDEOCODECCAP_SUPPORTED_FRAMERATES_UPPER] = videoCaps.getSupportedFrameRates().getUpper();

        capabilities[VIDEOCODECCAP_WIDTH_ALIGNMENT] = videoCaps.getWidthAlignment();
        capabilities[VIDEOCODECCAP_HEIGHT_ALIGNMENT] = videoCaps.getHeightAlignment();

        capabilities[VIDEOCODECCAP_COMPLEXITY_LOWER] = encoderCaps.getComplexityRange().getLower();
        capabilities[VIDEOCODECCAP_COMPLEXITY_UPPER] = encoderCaps.getComplexityRange().getUpper();

        // Quality range accessors exist only from Android P onward; on older releases both entries
        // stay 0, so a 0-0 range means the range is unknown, not that quality is fixed at zero.
        capabilities[VIDEOCODECCAP_QUALITY_LOWER] = 0;
        capabilities[VIDEOCODECCAP_QUALITY_UPPER] = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            capabilities[VIDEOCODECCAP_QUALITY_LOWER] = encoderCaps.getQualityRange().getLower();
            capabilities[VIDEOCODECCAP_QUALITY_UPPER] = encoderCaps.getQualityRange().getUpper();
        }


        MC_LOG_INFO("  supported bitrates: {0}-{1}", capabilities[VIDEOCODECCAP_BITRATE_LOWER], capabilities[VIDEOCODECCAP_BITRATE_UPPER]);
        MC_LOG_INFO("  supported widths: {0}-{1}", capabilities[VIDEOCODECCAP_SUPPORTED_WIDTHS_LOWER], capabilities[VIDEOCODECCAP_SUPPORTED_WIDTHS_UPPER]);
        MC_LOG_INFO("  supported heights: {0}-{1}", capabilities[VIDEOCODECCAP_SUPPORTED_HEIGHTS_LOWER], capabilities[VIDEOCODECCAP_SUPPORTED_HEIGHTS_UPPER]);
        MC_LOG_INFO("  supported framerates: {0}-{1}", capabilities[VIDEOCODECCAP_SUPPORTED_FRAMERATES_LOWER], capabilities[VIDEOCODECCAP_SUPPORTED_FRAMERATES_UPPER]);
        MC_LOG_INFO("  width alignment: {0}", capabilities[VIDEOCODECCAP_WIDTH_ALIGNMENT]);
        MC_LOG_INFO("  height alignment: {0}", capabilities[VIDEOCODECCAP_HEIGHT_ALIGNMENT]);
        MC_LOG_INFO("  complexity range: {0}-{1}", capabilities[VIDEOCODECCAP_COMPLEXITY_LOWER], capabilities[VIDEOCODECCAP_COMPLEXITY_UPPER]);
        MC_LOG_INFO("  quality range: {0}-{1}", capabilities[VIDEOCODECCAP_QUALITY_LOWER], capabilities[VIDEOCODECCAP_QUALITY_UPPER]);
        return capabilities;
    }
}
