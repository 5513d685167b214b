/*
 * Loads the native video library when the class is first used and exposes native operations for
 * making previews, converting to MP4, cutting a time range out of media and joining MJPEG files.
 * The instance comes from a lazily created shared object. Native progress reports arrive through
 * the two static callbacks, which forward them to listeners kept in static fields, so a listener
 * set through any instance applies to all of them.
 */
package com.britelix.video;

public class VideoManager 
{
	public static final String TAG = "Hz-mpeg";
	public static boolean DEBUG;

	public interface OnProcessListener 
	{
		public void onProccess(int sum, int now);
	}
	
	private static VideoManager gVideoManager = null;
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static VideoManager get()
	{
		if(gVideoManager == null)
		{
			gVideoManager = new VideoManager();
		}
		
		return gVideoManager;
	}
	static {
		System.loadLibrary("video_jni");	
	}
	
	/**
	 * 
	 * @param input 文件路径
	 * @param output
	 * @param width
	 * @param height
	 * @param skip_frame 跳帧的数量
	 */
	public native int nativeGetPreView(String input, String output,
			int width, int height, int skip_frame);
	
	public native boolean nativeConvertToMp4(String input, String output,
			int width, int height, long start_tm, long duration);
	
	public native boolean nativeMediaIntercept(String input, String output,
			long start_tm, long duration);
	
    public native boolean nativeJoinMJpegBegin(String path, int width, int height);

    public native boolean nativeJoinMJpegFile(String path);

    public native void nativeJoinMJpegFinish();

	private static OnProcessListener mCutProcessListener;
	public void setCutProcessListener(OnProcessListener listener)
	{
		mCutProcessListener = listener;
	}
	private static OnProcessListener mCovProcessListener;
	public void setCovProcessListener(OnProcessListener listener)
	{
		mCovProcessListener = listener;
	}

	/**
	 * Returns true only when a cut listener is set, so the caller can tell whether the progress
	 * was delivered; with no listener the report is dropped.
	 */
	public static boolean OnCutProgressCallback(int maxLen, int pos)
	{
		if(mCutProcessListener != null) {
			mCutProcessListener.onProccess(maxLen, pos);
			return true;
		}
		
		return false;
	}
	public static boolean OnCovProgressCallback(int maxLen, int pos)
	{
		if(mCovProcessListener != null) {
			mCovProcessListener.onProccess(maxLen, pos);
			return true;
		}
		
		return false;
	}
}
