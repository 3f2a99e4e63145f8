package com.zalsatec.AVPro.MovieCapture;

/**
 * A capture format that the native capture library fills in, hands to
 * Manager.GetFormatAdjustmentForEncode and reads back. The setters of the requested settings set
 * _Changed when they alter a value; the buffer layout setters only store theirs.
 */
public class VideoFormat {
    public int _Width;
    public int _Height;
    public int _Bitrate;
    public double _FrameRate;
    public float _IFrameInterval;
    public boolean _Rotate90;
    /**
     * The setters only ever set _Changed to true, never back to false, so one altered value keeps
     * it true across later calls. Clearing it is left to whoever reads it.
     */
    public boolean _Changed;

    public int _SliceHeight;
    public int _Plane0RowStride;
    public int _Plane1RowStride;
    public int _UVInterleaved;
    public int _UVOrder;

    public void setWidth(int width) {
        _Changed |= _Width != width;
        _Width = width;
    }

    public void setHeight(int height) {
        _Changed |= _Height != height;
        _Height = height;
    }

    public void setBitrate(int bitrate) {
        _Changed |= _Bitrate != bitrate;
        _Bitrate = bitrate;
    }

    public void setFrameRate(double frameRate) {
        // Compared with !=, so 30 against 29.97 counts as a change, and a NaN rate always counts
        // as one because NaN never equals itself.
        _Changed |= _FrameRate != frameRate;
        _FrameRate = frameRate;
    }

    public void setRotate90(boolean rotate90) {
        _Changed |= _Rotate90 != rotate90;
        _Rotate90 = rotate90;
    }

    /**
     * The buffer layout setters leave _Changed alone, so filling in the layout never marks the
     * format as adjusted.
     */
    public void setSliceHeight(int sliceHeight) {
        _SliceHeight = sliceHeight;
    }

    public void setPlane0RowStride(int plane0RowStride) {
        _Plane0RowStride = plane0RowStride;
    }

    public void setPlane1RowStride(int plane1RowStride) {
        _Plane1RowStride = plane1RowStride;
    }

    public void setUVInterleaved(int uvInterleaved) {
        _UVInterleaved = uvInterleaved;
    }

    public void setUVOrder(int uvOrder) {
        _UVOrder = uvOrder;
    }
}
