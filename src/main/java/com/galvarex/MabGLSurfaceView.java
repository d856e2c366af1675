/*
 * Hosts the OpenGL ES 2 surface and forwards lifecycle, input and app messages to the renderer on
 * its render thread. The constructor picks the EGL config, turns on context preservation where the
 * platform offers it, and installs the renderer. From then on each hook queues a Runnable through
 * queueEvent instead of calling the renderer on the caller's thread. Each hook skips the renderer
 * when mRenderer is null. CleanUp is the one call that blocks until the render thread has finished
 * its task.
 */
package com.galvarex;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class MabGLSurfaceView extends GLSurfaceView {
    /**
     * When false, touch events are not consumed and never reach input handling. It starts as true.
     */
    public boolean validated = true;
    
	MabRenderer mRenderer;
	MabInput mInput;
    
	public MabGLSurfaceView(Context context) {
		super(context);
		
        // Must come before setRenderer, since GLSurfaceView applies these settings when the render
        // thread starts.
        setEGLContextClientVersion(2);
		setEGLConfigChooser(new MabGLConfigChooser());
		
        Method method = null;
        try {
        	// The method is looked up by name among public methods, so the call is made only where
        	// the platform has it. Any failure is swallowed and leaves the default pause behavior.
        	for (Method m : this.getClass().getMethods()) {
        		if (m.getName().equals("setPreserveEGLContextOnPause")) {
        			method = m;
        			break;
        		}
        	}
            if (method != null) method.invoke(this, true);
        } catch (Exception e) {};
		
		// setRenderer starts the render thread, so mRenderer is assigned first and the later null
		// checks see it set.
		mRenderer = new MabRenderer(context);
		setRenderer(mRenderer);
		mInput = new MabInput();
	}
	
	public void CleanUp() {
		if (mRenderer == null) return;
	
		Runnable run = new Runnable() {
			public void run() {
				mRenderer.cleanUp();
				// Here this is the Runnable itself, the same object the caller waits on, so
				// notifyAll wakes that caller.
				synchronized(this) {
					notifyAll();
				}
			}
		};
		// Blocks the calling thread until the render thread has run cleanUp. The event is queued
		// while the monitor is held, so its notifyAll cannot come before the wait.
		try {
			MabLog.msg("Starting wait");
			synchronized(run) {
				//Send it to renderer to execute:
				queueEvent(run);
				run.wait();
			}
			MabLog.msg("Ending wait");
		} catch (InterruptedException e) {
			MabLog.err("Cleanup interrupted before finishing");
		}
	}
	
	/**
	 * Returns false and queues nothing when there is no renderer. True only means the task was
	 * queued, not that it has run.
	 */
	public boolean runOnRenderThread(Runnable run) {
		if (mRenderer == null) return false;
		
		queueEvent(run);
		
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Returning false leaves the event unconsumed so the view system can pass it on.
		if (!validated) return false;
		
		if (mRenderer == null) return false;
		
		return mInput.onTouchEvent(motionEvent);
	}	
	
	public void onBackPressed() {
		if (mRenderer == null) return;

		Runnable run = new Runnable() {
			public void run() {
				mRenderer.onBackPressed();
			}
		};
		//Send it to renderer to execute:
		queueEvent(run);
	}
	
	@Override
	public void onPause() {
	    if (mRenderer == null) return;
	    
		Runnable run = new Runnable() {
			public void run() {
				mRenderer.onPause();
			}
		};
		//Send it to renderer to execute:
		queueEvent(run);
		// The renderer's pause task is queued before the view pauses its render thread.
		super.onPause();
	}
	public void onResume() {
	    if (mRenderer == null) return;

		Runnable run = new Runnable() {
			public void run() {
				mRenderer.onResume();
			}
		};
		//Send it to renderer to execute:
		queueEvent(run);
		super.onResume();
	}
	public void onStopped() {
		if (mRenderer == null) return;

		Runnable run = new Runnable() {
			public void run() {
				mRenderer.onStopped();
			}
		};
		//Send it to renderer to execute:
		queueEvent(run);
	}
	public void onRestarted() {
		if (mRenderer == null) return;

		Runnable run = new Runnable() {
			public void run() {
				mRenderer.onRestarted();
			}
		};
		//Send it to renderer to execute:
		queueEvent(run);
	}
	
	public void takeScreenshot(Rect rect, MabRenderer.ScreenshotListener listener) {
		if (mRenderer == null) return;
		
    	Runnable run = new Runnable() { // Force run on render thread
    		Rect rect;
    		MabRenderer.ScreenshotListener listener; 
            public void run() {
    			mRenderer.takeScreenshot(rect, listener);
            }
			// init stores the arguments in the Runnable's own fields at queue time and returns the
			// Runnable, so the render thread later reads the values passed to this call.
			public Runnable init(Rect r, MabRenderer.ScreenshotListener l) {
				rect = r;
				listener = l;
				return this;
			}
        }.init(rect, listener);
        
    	queueEvent(run);
	}
	public void onWindowFocusChanged(boolean hasFocus) {
	    // super runs before the null check, so the view's own focus handling happens even without
	    // a renderer.
	    super.onWindowFocusChanged(hasFocus);
    	if (mRenderer == null) return;

    	MabLog.msg("onWindowFocusChanged(" + hasFocus + ")");
    	Runnable run = new Runnable() {
    		boolean hasFocus;
            public void run() {
            	mRenderer.onWindowFocusChanged(hasFocus);
            }
			public Runnable init(boolean b) {
				hasFocus = b;
				return this;
			}
        }.init(hasFocus);
        
    	queueEvent(run);
	}
	
	public void genericMessage(String msgString, int msgInt) {
    	if (mRenderer == null) return;
    	
    	Runnable run = new Runnable() { // Force run on render thread
    		String msgString;
    		int msgInt;
            public void run() {
            	mRenderer.genericMessage(msgString, msgInt);
            }
			public Runnable init(String s, int i) {
				msgString = s;
				msgInt = i;
				return this;
			}
        }.init(msgString, msgInt);
        
    	queueEvent(run);
	}
	
	public void setSplashScreenResource(int id) {
    	if (mRenderer == null) return;
    	
    	Runnable run = new Runnable() { // Force run on render thread
    		int id;
            public void run() {
            	mRenderer.setSplashScreenResource(id);
            }
			public Runnable init(int i) {
				id = i;
				return this;
			}
        }.init(id);
        
    	queueEvent(run);
	}
		
	public void onNetworkStateChanged(boolean connected) {
    	if (mRenderer == null) return;
    	
    	Runnable run = new Runnable() { // Force run on render thread
    		boolean connected;
            public void run() {
    			mRenderer.onNetworkStateChanged(connected);
            }
			public Runnable init(boolean c) {
				connected = c;
				return this;
			}
        }.init(connected);
        
    	queueEvent(run);
	}
    
	/**
	 * Preference order: an RGB 565 config with no alpha and nonlinear depth encoding, then the
	 * first such 565 config, then the first config with enough depth and stencil.
	 */
	private class MabGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

	    private final int EGL_DEPTH_ENCODING_NV = 0x30E2;
	    private final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;

	    private final int RED_BITS = 5;
	    private final int GREEN_BITS = 6;
	    private final int BLUE_BITS = 5;
	    private final int ALPHA_BITS = 0;
	    private final int DEPTH_BITS = 16;
	    private final int STENCIL_BITS = 8;

	    @Override
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

	        // These are minimum sizes plus ES 2 renderability for eglChooseConfig. The exact color
	        // match is checked in the loop below.
	        int[] attrs = {
	                EGL10.EGL_RED_SIZE, RED_BITS,
	                EGL10.EGL_GREEN_SIZE, GREEN_BITS,
	                EGL10.EGL_BLUE_SIZE, BLUE_BITS,
	                EGL10.EGL_ALPHA_SIZE, ALPHA_BITS,
	                EGL10.EGL_DEPTH_SIZE, DEPTH_BITS,
	                EGL10.EGL_STENCIL_SIZE, STENCIL_BITS,
	                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
	                EGL10.EGL_NONE
	        };

	        // get the number of configurations
	        int[] num_config = new int[1];
	        // The first call, with a null array, only counts matches into num_config. The second
	        // call fills an array of that size.
	        if (!egl.eglChooseConfig(display, attrs, null, 0, num_config)) {
	            throw new IllegalArgumentException("eglChooseConfig failed");
	        }

	        int numConfigs = num_config[0];

	        if (numConfigs <= 0) {
	            throw new IllegalArgumentException("No configs match configSpec");
	        }

	        // Get all matching configurations.
	        EGLConfig[] cfgs = new EGLConfig[numConfigs];
	        if (!egl.eglChooseConfig(display, attrs, cfgs, numConfigs, num_config)) {
	            throw new IllegalArgumentException("eglChooseConfig#2 failed");
	        }

	        EGLConfig result = null;	// We'll return this if we don't find a non-linear config
	        EGLConfig fallbackMatch = null;	        // We'll return this if we don't find a 565 config
	        
	        // Find a suitable configuration
	        for (EGLConfig config : cfgs ) {
	            // Example: a config with depth 24, stencil 8 and 8-bit color passes this test and
	            // can become fallbackMatch. It fails the 565 check, so it is returned only if no
	            // 565 config qualifies.
	            int d = findConfigAttrib(egl, display, config,
	                    EGL10.EGL_DEPTH_SIZE, 0);
	            int s = findConfigAttrib(egl, display, config,
	                    EGL10.EGL_STENCIL_SIZE, 0);
	            if ((d >= DEPTH_BITS) && (s >= STENCIL_BITS)) {
                	if (fallbackMatch == null) {
                		fallbackMatch = config;	// Better than nothing!
                	}

	                int r = findConfigAttrib(egl, display, config,
	                        EGL10.EGL_RED_SIZE, 0);
	                int g = findConfigAttrib(egl, display, config,
	                        EGL10.EGL_GREEN_SIZE, 0);
	                int b = findConfigAttrib(egl, display, config,
	                        EGL10.EGL_BLUE_SIZE, 0);
	                int a = findConfigAttrib(egl, display, config,
	                        EGL10.EGL_ALPHA_SIZE, 0);
	                if ((r == RED_BITS) && (g == GREEN_BITS) && (b == BLUE_BITS) && (a == ALPHA_BITS)) {

	                    // Found a 565 configuration, check for a non-linear depth buffer
	                    int depthAttr = findConfigAttrib(egl, display, config,
	                            EGL_DEPTH_ENCODING_NV, 0);

	                    if (depthAttr == EGL_DEPTH_ENCODING_NONLINEAR_NV) {
	                		MabLog.msg("Using nVidia EGL_DEPTH_ENCODING_NV");
	                		return config;
	                    }

	                    if (result == null) result = config;	// Better than nothing!
	                }
	            }
	        }

	        if (result == null) {
	        	result = fallbackMatch;
	        }
	        // Null when no config passed the depth and stencil test.
	        return result;
	    }

	    /**
	     * Returns ret when the query fails. The value comes back through the shared mValue buffer,
	     * which each call overwrites.
	     */
	    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
	            EGLConfig config, int attribute, int ret) {
	        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
	            return mValue[0];
	        }
	        return ret;
	    }
	    
	    

	    private int[] mValue = new int[1];
	}
}
