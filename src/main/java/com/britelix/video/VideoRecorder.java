/*
 * Passes MP4, MJPEG and MJPEG-with-PCM-audio writing through to native methods. Each format is
 * used in three steps: a begin call, repeated frame calls, then a finish call. Native progress
 * arrives through the static OnProgressCallback and goes to a listener kept in a static field, so
 * setting it on one instance replaces it for all instances.
 */
package com.britelix.video;

public final class VideoRecorder {
	private static OnProcessListener mOnProcessListener; 
 	public interface OnProcessListener {
		public void onProccess(int sum, int now);
	}

 	public void setProcessListener(OnProcessListener listener) {
 		mOnProcessListener = listener;
 	}
 	
	public boolean saveMp4Begin(String output, int width, int height, int fps, int kbps, 
			int quality, int audioBitrate) {
		return nativeSaveMp4Begin(output, width, height, fps, kbps, quality, audioBitrate);
	}
	public boolean saveMp4Frame(byte[] frame, int length, int width, int height, int keyFrame) {
		return nativeSaveMp4Frame(frame,  length,  width,  height,  keyFrame);
	}
	public void saveMp4Finish(boolean one)
	{
		// Passes true as 1 and false as 0; the native side takes it as its success argument.
		nativeSaveMp4Finish(one == true ? 1 : 0);
	}
	
    public boolean saveMJpegBegin(String path, int width, int height) {
    	return nativeSaveMJpegBegin(path, width, height);
    }
    public boolean saveMJpegFrame(byte[] data, int len, int w, int h, int ts) {
    	return nativeSaveMJpegFrame(data, len, w, h, ts);
    }
    public void saveMJpegFinish() {
    	nativeSaveMJpegFinish();
    }
    
    public boolean saveMJpegPcmBegin(String path, int width, int height, int frameRate, int sample, int channel) {
    	return nativeSaveMJpegPcmBegin(path, width, height, frameRate, sample, channel);
    }
    /**
     * Video frames and audio chunks for the same file go through separate calls, each carrying its
     * own timestamp.
     */
    public boolean saveMJpegPcmFrame(byte[] data, int ts) {
    	return nativeSaveMJpegPcmFrame(data, ts);
    }
    public boolean saveMJpegPcmAudio(byte[] data, int ts) {
    	return nativeSaveMJpegPcmAudio(data, ts);
    }
    
    public void saveMJpegPcmFinish() {
    	nativeSaveMJpegPcmFinish();
    }
    
	private native boolean nativeSaveMp4Begin(String output, int width, int height, int fps, int kbps, int quality, int audioBitrate);
	private native boolean nativeSaveMp4Frame(byte[] frame, int length, int width, int height, int keyFrame);
	private native void nativeSaveMp4Finish(int sucess);
	/**
	 * Has no Java caller. Progress is dropped when no listener is set, and unlike VideoManager's
	 * callbacks it returns nothing.
	 */
	private static void OnProgressCallback(int maxLen, int pos) {
		if(mOnProcessListener != null) {
			mOnProcessListener.onProccess(maxLen, pos);
		}
	}
	
    private native boolean nativeSaveMJpegBegin(String path, int width, int height);

    private native boolean nativeSaveMJpegFrame(byte[] data, int len, int w, int h, int ts);

    private native void nativeSaveMJpegFinish();

    private native boolean nativeSaveMJpegPcmBegin(String path, int width, int height, int frameRate, int sample, int channel);
    private native boolean nativeSaveMJpegPcmFrame(byte[] data, int ts);
    private native boolean nativeSaveMJpegPcmAudio(byte[] data, int ts);
    private native void nativeSaveMJpegPcmFinish();
}
