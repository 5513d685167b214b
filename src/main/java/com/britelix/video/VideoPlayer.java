/*
 * Wraps a native media player: open, play, pause, seek, parameter and recording calls go straight
 * to native methods. Native events reach internalPlayerEventCallback, which posts them as Handler
 * messages. Drawing takes one of two paths. A caller's own GL surface can drive
 * onGLSurfaceCreated, onGLDrawFrame and onGLSurfaceChanged. Otherwise a SurfaceTexture given to
 * onSurfaceTextureAvailable starts a RenderThread, which builds its own EGL context and loops over
 * nativeDrawFrame, swapping buffers when a frame was produced. The thread's running and paused
 * flags, together with LOCK, coordinate pausing, on-demand drawing and shutdown between the
 * caller's thread and the render thread.
 */
package com.britelix.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class VideoPlayer {

	private Handler mPlayerMsgHandler = null;
	private RenderThread mSurfaceTextureThread = null;
	
	/**
	 * Owns one SurfaceTexture and the EGL display, context and surface made for it. The EGL
	 * objects are created and destroyed inside run() on this thread. Other threads use the public
	 * methods to set flags or wake LOCK.
	 */
	class RenderThread extends Thread {
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		private static final int EGL_OPENGL_ES2_BIT = 4;
		private  SurfaceTexture mSurfaceTexture = null;
		private EGL10 mEgl = null;
		private EGLDisplay mEglDisplay = EGL10.EGL_NO_DISPLAY;
		private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
		private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
		/**
		 * In RENDERMODE_WHEN_DIRTY the loop waits on LOCK after each frame until requestRender();
		 * in RENDERMODE_CONTINUOUSLY it keeps drawing, pausing only for its fixed sleep.
		 */
		private int mRendererMode =RENDERMODE_CONTINUOUSLY;
		/**
		 * Set true by startThread() before the thread starts, and cleared by stopThread() or by
		 * failed EGL setup. The loop runs while it is true, and isRunning() reports it.
		 */
		private volatile boolean mNeedRenderring = false;
		private Object LOCK = new Object();
		/**
		 * While true, the loop waits on LOCK after each frame; onResume() clears it and wakes the
		 * loop.
		 */
		private volatile boolean mIsPaused = false;

		public RenderThread(SurfaceTexture surfaceTexture) {
			mSurfaceTexture = surfaceTexture;
		}
		
		public SurfaceTexture getSurfaceTexture(){
			return mSurfaceTexture;
		}
		/**
		 * Sets up EGL step by step and returns false at the first step that fails, logging the EGL
		 * error. The steps are: default display, initialize, choose an 8-bit RGBA ES2 window
		 * config, create an ES2 context and a window surface on the SurfaceTexture, then make both
		 * current. EGL binds a current context to the calling thread, so this must run on the
		 * thread that draws.
		 */
		private boolean initGLESContext(){
			mEgl = (EGL10)EGLContext.getEGL();
			mEglDisplay =mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if(mEglDisplay ==EGL10.EGL_NO_DISPLAY){
				Log.e("Hz", "eglGetdisplay failed : "
						+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
				return false;
			}

			// eglInitialize writes the EGL major and minor version into this array, replacing the
			// starting values.
			int versions[] ={2,0};
			if(!mEgl.eglInitialize(mEglDisplay, versions)){
				Log.e("Hz", "eglInitialize failed : "
						+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
				return false;
			}

			int cfgAttri[] = new int[]{
					EGL10.EGL_BUFFER_SIZE, 32,
					EGL10.EGL_RED_SIZE,    8,
					EGL10.EGL_GREEN_SIZE,  8,
					EGL10.EGL_BLUE_SIZE,   8,
					EGL10.EGL_ALPHA_SIZE,  8,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_NONE
			};

			// At most one matching config is requested, and that config is used for both the
			// context and the surface so the two match.
			int numConfigs[] = new int[1];
			EGLConfig eglConfigs[] = new EGLConfig[1];

			if(!mEgl.eglChooseConfig(mEglDisplay, cfgAttri, eglConfigs, 1, numConfigs)){
				Log.e("Hz", "eglChooseConfig failed : "
						+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
				return false;
			}

			// Requests an OpenGL ES 2 context, which matches the ES2 renderable bit asked for in
			// the config.
			int ctxAttrib[] = new int[]{
					EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL10.EGL_NONE
			};

			mEglContext = mEgl.eglCreateContext(mEglDisplay, eglConfigs[0], EGL10.EGL_NO_CONTEXT, ctxAttrib);
			// The SurfaceTexture serves as the native window, so buffers swapped on this surface
			// go to whatever consumes that SurfaceTexture.
			mEglSurface =mEgl.eglCreateWindowSurface(mEglDisplay, eglConfigs[0], mSurfaceTexture, null);

			if(mEglSurface == EGL10.EGL_NO_SURFACE || mEglContext == EGL10.EGL_NO_CONTEXT){
				int error = mEgl.eglGetError();
				if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
					Log.e("Hz", "eglCreateWindowSurface returned "
							+ " EGL_BAD_NATIVE_WINDOW. ");
				}
				Log.e("Hz", "eglCreateWindowSurface failed : "
						+ GLUtils.getEGLErrorString(error));
				// Releases whichever of the context or surface was created before reporting
				// failure.
				destroyGLESContext();
				return false;
			}

			if(!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)){
				Log.e("Hz", "eglMakeCurrent failed : "
						+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
				return false;
			}
			
			return true;
		}
		
		/**
		 * Unbinds the context before destroying it and the surface. This runs only on the render
		 * thread, at the end of run() or when initGLESContext() fails to make the surface.
		 */
		private void destroyGLESContext(){
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEgl.eglTerminate(mEglDisplay);

			// Resetting the handles to the no-object constants marks that nothing is bound any
			// more.
			mEglContext = EGL10.EGL_NO_CONTEXT;
            mEglSurface = EGL10.EGL_NO_SURFACE;
		}
		
		/**
		 * Blocks until requestRender() calls notifyAll on LOCK, unless stopThread() has already
		 * cleared the running flag. An interrupt only logs, and the render loop carries on.
		 */
		private void pauseWhile()
	    {
			synchronized (LOCK) {
			try {
				// The flag is read while LOCK is held, and stopThread() clears it before it takes
				// LOCK to notify. A stop is therefore seen either by this check or by the wait.
				if (mNeedRenderring)
					LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	    }
		
		/**
		 * The loop reads the mode after each frame, so a change takes effect on the next pass.
		 */
		public void setRenderMode( int mode){
			mRendererMode =mode;
		}
		
		/**
		 * Clears the flag and wakes a waiting loop, so the loop leaves its while, tears down EGL
		 * and ends. It returns without waiting for the thread to finish.
		 */
		public void stopThread(){
			mNeedRenderring = false;
			requestRender();
		}
		
		/**
		 * The flag keeps a second call from calling start() again on a thread that is running,
		 * which would throw IllegalThreadStateException. It is set before start(), so run() sees
		 * true.
		 */
		public void startThread(){
			if(mNeedRenderring) return;
			mNeedRenderring = true;
			super.start();
		}
		
		public boolean isRunning(){
			return mNeedRenderring;
		}
		/**
		 * Calls the native size setter directly on the caller's thread, not through the render
		 * loop.
		 */
		public void onSurfaceChanged(int width,int height){
			nativeSetFrameSize(width, height);
		}

		public void requestRender(){
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}
		
		public void onPause(){
			mIsPaused = true;
		}
		
		/**
		 * Clearing the flag before waking the loop means the woken loop does not go straight back
		 * to waiting.
		 */
		public void onResume(){
			mIsPaused = false;
			requestRender();
		}
		@Override
		public void run() {
			if(!initGLESContext()){
				// Clearing the flag makes isRunning() report false, and
				// onSurfaceTextureSizeChanged then rebuilds the thread.
				mNeedRenderring = false;
				return;
			}	
			nativeInitDrawFrame();
			while(mNeedRenderring){
				// Passing false lets the native side skip drawing when nothing changed; its result
				// decides whether buffers are swapped.
				boolean swap =nativeDrawFrame(false);
				if(swap){
					mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
				}
				try {
					Thread.sleep(24);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(mIsPaused){
					pauseWhile();
				}else if(mRendererMode ==RENDERMODE_WHEN_DIRTY){
					pauseWhile();
				}
			}
			 
			destroyGLESContext();
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			mNeedRenderring = false;
		}
	}
	
	public static final int RENDERMODE_WHEN_DIRTY       = 0;
	public static final int RENDERMODE_CONTINUOUSLY     = 1;
	
	public static final int MSG_OPEN_DONE 				= 0x2710; 
	public static final int MSG_OPEN_FAILED 			= 0x2711;
	public static final int MSG_PLAY_COMPLETED 			= 0x2712;
	public static final int MSG_TAKE_SNAPSHOT 			= 0x2713;
	public static final int MSG_TAKE_RECORDER 			= 0x2714;
	public static final int MSG_UPDATE_SURFACE          = 0x2715;
	public static final int MSG_STREAM_CACHE 			= 0x2716; 
	public static final int MSG_STREAM_READY 			= 0x2717;
	public static final int MSG_READ_CACHE			 	= 0x2718;
	
	
	/**
	 * Keys for setParam() and getParam(); getDuration(), getPosition() and initVideoSize() read
	 * some of them.
	 */
	public static final int PARAM_MEDIA_DURATION 	    = 0x1000; 
	public static final int PARAM_MEDIA_POSITION 		= 0x1001; 
	public static final int PARAM_VIDEO_WIDTH 	        = 0x1002;
	public static final int PARAM_VIDEO_HEIGHT 			= 0x1003; 
	public static final int PARAM_VIDEO_MODE            = 0x1004;
	public static final int PARAM_AUDIO_VOLUME 			= 0x1005; 
	public static final int PARAM_PLAY_SPEED            = 0x1006;
	public static final int PARAM_PLAY_SPEED_TYPE	    = 0x1007;
	public static final int PARAM_VISUAL_EFFECT 		= 0x1008; 
	public static final int PARAM_AVSYNC_TIME_DIFF 	    = 0x1009;
	public static final int PARAM_PLAYER_INIT_PARAMS 	= 0x100A; 

	
	public VideoPlayer(){
	}
	
	public VideoPlayer(String file ,Handler msgHandler,String options){
		// The handler is stored before opening, so events raised during open can reach it.
		mPlayerMsgHandler = msgHandler;
		open(file, options);
	}
	
	public void onGLSurfaceCreated(){
		nativeInitDrawFrame();
	}
	
	public void onGLDrawFrame(){
		// Forces a draw, unlike the RenderThread loop, which passes false. No buffer swap is done
		// here.
		nativeDrawFrame(true);
	}
	
	public void onGLSurfaceChanged(int width, int height){
		nativeSetFrameSize(width, height);
	}
	
	public void onSurfaceTextureAvailable(SurfaceTexture surface,int width, int height,int mode) 
	{
		// Returns early if the same SurfaceTexture already has a live thread. Otherwise it stops
		// any old thread without waiting for it, starts a new one in the given mode, and sends the
		// size. The size call runs on this thread and may run before the new thread has finished
		// EGL setup.
		if(mSurfaceTextureThread != null)
		{
			if( surface == mSurfaceTextureThread.getSurfaceTexture()
					&&mSurfaceTextureThread.isRunning() )
				return ;
			mSurfaceTextureThread.stopThread();
			mSurfaceTextureThread = null;
		}
		
		mSurfaceTextureThread = new RenderThread(surface);
		mSurfaceTextureThread.setRenderMode(mode);
		mSurfaceTextureThread.startThread();
		mSurfaceTextureThread.onSurfaceChanged(width, height);
	}
	
	
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,int height) {
		if( mSurfaceTextureThread != null )
		{
			// If the thread has stopped, for example because EGL setup failed, it is rebuilt on
			// the same SurfaceTexture with its previous render mode.
			mSurfaceTextureThread.onSurfaceChanged(width, height);
			if(!mSurfaceTextureThread.isRunning())
	        {
				onSurfaceTextureAvailable(mSurfaceTextureThread.getSurfaceTexture(), width, height, mSurfaceTextureThread.mRendererMode);
			}
		}
	}
	
	public void onSurfaceTexturePause() {
		if( mSurfaceTextureThread != null )
		{
			mSurfaceTextureThread.onPause();
		}
	}


	public void onSurfaceTextureResume() {
		if( mSurfaceTextureThread != null )
		{
			mSurfaceTextureThread.onResume();
		}
	}


	public void onSurfaceTextureDestroyed() {
		if( mSurfaceTextureThread != null )
		{
			mSurfaceTextureThread.stopThread();
		}
		// Dropping the reference makes the next onSurfaceTextureAvailable create a new thread
		// rather than return early.
		mSurfaceTextureThread = null;
		
	}

	public boolean isSurfaceTextureRuning()
	{
		if( mSurfaceTextureThread == null )
			return false;
	
		return mSurfaceTextureThread.isRunning();
	}

	public void setPlayerMsgHandler(Handler msgHandler){
		mPlayerMsgHandler = msgHandler;
	}

	public void setDisplaySurface(Object surface){
		nativeSetDisplaySurface(surface);
	}
	
	public boolean initVideoSize(int srcWidth ,int srcHigh,View view,int mode)
	{
		int width = getParam(PARAM_VIDEO_WIDTH);
		int hight = getParam(PARAM_VIDEO_HEIGHT);
		// Returns false and leaves the view unchanged if either size is not positive or the view
		// is null; the video size is read through getParam().
		if( srcWidth <= 0 || srcHigh <= 0 || width <=0 || hight <= 0 || view == null )
			 return false;
			
		if(mode == 1){ //自适应屏幕
			//根据比例重置宽，高
			int adjustwidth = srcWidth;
			int adjusthight = srcHigh;
			// Comparing cross products compares the two aspect ratios without division and keeps
			// the fitted size inside srcWidth x srcHigh. Example: area 1080x1920, video 640x480.
			// 1080*480=518400 is less than 1920*640=1228800, so the height becomes
			// 1080*480/640=810, giving 1080x810.
			if(srcWidth*hight < srcHigh*width)
				adjusthight = srcWidth*hight/width;
			else
				adjustwidth = srcHigh*width/hight;
			
			ViewGroup.LayoutParams para = view.getLayoutParams();
			para.width  = adjustwidth;
			para.height = adjusthight;
			view.setLayoutParams(para);
		}else{
			// Any mode other than 1 lets the view fill its parent.
			ViewGroup.LayoutParams para = view.getLayoutParams();
			para.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			para.height = ViewGroup.LayoutParams.MATCH_PARENT;
			view.setLayoutParams(para);
		}
		view.requestLayout();
		return true;
	}
	
	
	
	public boolean open(String file , String options){
		// Closes any previous media first, so one player can be reused; the native open gets no
		// surface and a 0x0 size.
		nativeClose();
		return nativeOpen(file, null, 0,0,options);
	}

	public void preclose() {
		nativePreclose();
	}
	
	public void close() {
		// Closes the native media before stopping any render thread.
		nativeClose();
		onSurfaceTextureDestroyed();
	}

	@Override
	protected void finalize() {
		// Runs close() when the object is collected, which also stops the render thread.
		close();
	}

	public boolean ismjpeg() {
		return nativeGetVideoType()==1? true : false;
	}
	
	public boolean ish264() {
		return nativeGetVideoType()==2? true : false;
	}

	public boolean play() {
		return nativePlay();
	}

	public boolean pause() {
		return nativePause();
	}

	public boolean isopen() {
		return nativeIsOpen();
	}

	public boolean isplay(){
		return nativeIsPlay();
	}
	
	public boolean replay(){
		// replay() and readcachefinish() both go through nativeRePlay, passing 0 here and -1
		// there.
		return nativeRePlay(0);
	}
	
	public boolean readcachefinish(){
		return nativeRePlay(-1);
	}
	
	public boolean reread(){
		return nativeReRead();
	}
	
	public boolean isreadcache(){
		return nativeIsReadCache();
	}
	
	public void seek(int pos) {
		// Negative positions are clamped to 0, so seek(-500) seeks to the start.
		nativeSeek(pos < 0 ? 0 : pos);
	}
	
	public void setParam(int parm, int value) {
		nativeSetParam(parm, value);
	}

	public int getParam(int parm) {
		return nativeGetParam(parm);
	}
	
	public int getDuration() {
		return getParam(PARAM_MEDIA_DURATION);
	}

	public int getPosition() {
		return getParam(PARAM_MEDIA_POSITION);
	}

	public int getopenmode() {
		return nativeGetOpenMode();
	}

	public boolean SnapShot(String output){
		// A native result of 0 means success and becomes true; any other value becomes false.
		return nativeSnapShot(output) == 0 ? true : false; 
	}
	public boolean startRecorder(String output){
		return nativeStartRecorder(output) == 0 ? true : false;
	}
	public boolean isRecorder(){
		// Uses the same mapping: 0 from native becomes true.
		return nativeIsRecorder() == 0 ? true : false;
	}
	
	public void stopRecorder(){
		nativeStopRecorder();
	}
	public int getVideoData(byte[] data,int fmt[]){
		return nativeGetVideoData(data, fmt);
	}

	
	public void setScreenMode(int mode){
		nativeSetFrameMode(mode);
	}
	
	/**
	 * 内部回调函数
	 */
	@SuppressWarnings("unused")
	private void internalPlayerEventCallback(int msg, long param) {
		// It has no caller in Java, hence the suppressed warning. It posts a new Message with the
		// event code as what and the parameter boxed in a Long as obj, so the event arrives on the
		// handler's thread; while no handler is set, events are dropped.
		if(mPlayerMsgHandler != null){
			Message message = new Message();
			message.what = msg;
			message.obj = new Long(param);
			mPlayerMsgHandler.sendMessage(message);
		}
	}
	/**
	 * 资源打开
	 */
    private native boolean nativeOpen(String file, Object surface, int width, int height,String options);

    /**
     * 关闭资源
     */
    private native void nativeClose();
    private native void nativePreclose();
    /**
     * 获取流类型
     * @return 1 为 mjpeg 图像流
     *  2 为 h264 二进制视频流
     */
    private native int nativeGetVideoType();

    /**
     * 播放资源
     */
    private native boolean nativePlay();


    /**
     * 暂停播放资源
     */
    private native boolean nativePause();

    /**
     * 资源是否已打开
     */
    private native boolean nativeIsOpen();

    /**
     * 资源是否正在播放
     */
    private native boolean nativeIsPlay();

    private native boolean nativeRePlay(long time);
    
    private native boolean nativeReRead();
    
    private native boolean nativeIsReadCache();
    
    /**
     * 抓图操作
     */
    private native int nativeSnapShot(String pktAddr);

    
    /**
     * 录像
     */
    private native int nativeStartRecorder(String Recfile);
    private native int nativeIsRecorder();
    private native void nativeStopRecorder();

    /**
     * 获取视频原始数据
     */
    private native int nativeGetVideoData(byte[] data,int fmt[]) ;
    
    /**
     * 播放定位
     */
    private native void nativeSeek(int ms);

    /**
     * 参数设置
     */
    private native void nativeSetParam(int param, int val);

    /**
     * 参数获取
     */
    private native int nativeGetParam(int param);

    /**
     * 设置显示surface
     */
    private native int nativeSetDisplaySurface(Object surface);
    /**
     * 设置显示视频框
     */
    private native void nativeSetFrameSize(int width, int height);
    /**
     * 设置显示模式
     */
    private native void nativeSetFrameMode(int mode);
    private native boolean nativeInitDrawFrame();
    /**
     * The argument asks for a forced draw; the result tells the render loop whether to swap
     * buffers.
     */
    private native boolean nativeDrawFrame(boolean force);
    /**
     * 获取资源打开模式
     */
    private native int nativeGetOpenMode();
    
}
