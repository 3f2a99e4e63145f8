/*
 * Stand-in for a device's hardware video encoder: Robolectric's MediaCodec gives no input Image.
 * This shadow adds one of the configured size whose planes are views into the codec's own input
 * buffer, laid out YUV 4:2:0 semi-planar: Y with row stride = width and pixel stride 1, then U at
 * width * height and V one byte after it, both with row stride = width and pixel stride 2.
 */
package encoder;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index);
        // Size always comes from the input format, even for output images.
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        Image.Plane[] planes = {
                new YuvPlane(buffer, 0, width, 1),
                new YuvPlane(buffer, width * height, width, 2),
                new YuvPlane(buffer, width * height + 1, width, 2)
        };
        return new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                return planes;
            }

            // Closing does nothing here, unlike a real codec Image, whose methods throw
            // IllegalStateException once closed.
            @Override
            public void close() {
            }
        };
    }

    private static class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        YuvPlane(ByteBuffer codecBuffer, int offset, int rowStride, int pixelStride) {
            ByteBuffer view = codecBuffer.duplicate();
            view.position(offset);
            this.buffer = view.slice();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
