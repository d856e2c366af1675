/*
 * OpenGL renderer that forwards surface and application lifecycle events to native code and runs a
 * per-frame state machine in onDrawFrame. In that machine, state 0 draws a splash screen and state
 * 1 tears the splash down and initializes native graphics. State 3 renders normally, and state 2
 * captures a screenshot before returning to 3. Most entry points are synchronized on the renderer,
 * so calls from the UI thread and the GL thread run one at a time.
 */
package com.galvarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MabRenderer implements GLSurfaceView.Renderer 
{
  /**
   * Placeholders until onSurfaceChanged reports the real surface size; splash, init and screenshot
   * code all read these fields.
   */
  private int width = 320, height = 240;

  static public interface ScreenshotListener
  {  
	  public void Done( Bitmap i_bitmap );
  };
  
  Context context;
  
  private boolean exited = false;
  private boolean is_paused = false;
  private boolean is_splash_valid = false;
  private int splash_resource = 0;
  
  /**
   * Frame state: 0 splash, 1 init, 2 screenshot, 3 running.
   */
  private int app_state = 0;
    
  /**
   * Counts the priming renders done in screenshot mode before pixels are read.
   */
  private int screenshot_state = 0;
  private ScreenshotListener screenshot_listener = null; 
  private Rect screenshot_rect = null;
  
  MabSplashScreen splash_renderer  = null;
  
  boolean test_switch = false;
  
  /**
   * Fired once per frame in the running state, just before the native render.
   */
  public static MabEvent OnDrawFrame = new MabEvent();
  
  public MabRenderer(Context context) 
  {
    this.context = context;
  }

  @Override  
  public synchronized void onSurfaceCreated(GL10 unused, EGLConfig config) 
  {
	  // While paused, surface recreation does not signal native code that a graphics context was
	  // acquired.
	  if( !is_paused ) 
	  {
		  MabLog.msg("onSurfaceCreated - calling context aquired");
		  
		  // The wheel is shown only if it was not already visible and hidden only in that same
		  // case, so an existing spinner is left as it was.
		  boolean is_spinning = MabActivity.getInstance().isLoadingWheelVisible();
		  
		  if( !is_spinning  )
		  {
			  MabActivity.getInstance().displayLoadingWheel( true, 0.5f );
		  }
		  
		  //This may take a while...native calls to create graphics contexts
		  nativeOnGraphicsContextAquired();
		  
		  //Check if spinner was already up
		  if( !is_spinning )
		  {
			  MabActivity.getInstance().displayLoadingWheel( false, 0.5f );
		  }
	  } 
  }
  
  @Override  
  public synchronized void onSurfaceChanged(GL10 unused, int width, int height) 
  {
    this.width = width;
    this.height = height;
		
    nativeResize(width, height);
  }
  
  @Override  
  public synchronized void onDrawFrame(GL10 gl) 
  {
	  // After cleanUp, frames no longer reach native code.
	  if( exited )
	  {
		  return;
	  }
	  
	  if( app_state == 3 )
	  {
		  OnDrawFrame.trigger();
		  
		  MabRenderer.nativeRender();
	  } 
	  else if( app_state == 2 )
	  {
		  // Trace: screenshot_state 0 renders and becomes 1, 1 renders and becomes 2, and on the
		  // third frame the capture runs and state returns to 3.
		  if( screenshot_state < 2 )
		  {
			  MabRenderer.nativeRender();//Render twice, need to flush out the back buffer before using it
			  screenshot_state++;
		  }
		  else
		  {
			  createScreenshot( gl );
			  app_state = 3;
			  screenshot_state = 0;
		  }
	  }
	  else if( app_state == 1 )
	  {
	  	  //Remove splash screen
		  drawSplashScreenPostInit();
		  
		  //Init graphics
		  nativeInitGraphics( width, height );
		  
		  // Startup goes straight to running; state 2 is only entered through takeScreenshot.
		  app_state = 3;
	  }
	  else if( app_state == 0 )
	  {
		  //Draw splash screen
		  drawSplashScreenPreInit();
		
		  // The splash is drawn on one frame and native graphics init happens on the next, so the
		  // splash is on screen during init.
		  app_state = 1;
	  }
  }

  public synchronized void cleanUp() 
  {
    MabLog.msg("Calling native done");
    nativeDone();
    exited = true;
  }

  public synchronized void onBackPressed() 
  {
    nativeOnBackButtonPressed();
  }

  public synchronized void onPause() 
  {
    is_paused = true;
    nativeApplicationPaused();
    // Pausing reports both the application pause and the loss of the GL context to native code.
    nativeOnGraphicsContextLost();
  }

  public synchronized void onResume() 
  {
    is_paused = false;
	nativeApplicationResumed();
  }
  
  public synchronized void onStopped() 
  {
    nativeApplicationStopped();
  }
  
  public synchronized void onRestarted() 
  {
    nativeApplicationRestarted();
  }
  
  public synchronized void onWindowFocusChanged(boolean hasFocus) 
  {
    nativeApplicationFocusChanged(hasFocus);
  }

  public synchronized void genericMessage(String name, int value) 
  {
	MabLog.msg("Generic message: " + name + " (" + value + ")");
    nativeGenericMessage(name, value);
  }

  public synchronized void onNetworkStateChanged( boolean is_connected ) 
  {
    nativeNetworkStateChanged(is_connected);
  }
  
  /**
   * Must be called before the first frame; otherwise both splash steps only log and nothing is
   * drawn.
   */
  public void setSplashScreenResource( int resource_id )
  {
	splash_resource = resource_id;
	is_splash_valid = true;
  }
  
  private void drawSplashScreenPreInit()
  {
	  if( !is_splash_valid )
      {
    	MabLog.msg( "No Splash Screen resource set in your applications Activity");
      }
      else
      {
	      splash_renderer = new MabSplashScreen();
	      splash_renderer.init( context, splash_resource );      
              
	      splash_renderer.updateViewSize( width, height );      
	      splash_renderer.renderTexture();
      }
  }
  
  private void drawSplashScreenPostInit()
  {
	  if( !is_splash_valid )
      {
    	MabLog.msg( "No Splash Screen resource set in your applications Activity");
      }
      else
      {
	      // Draws the splash one last time before releasing it; it depends on the instance created
	      // in drawSplashScreenPreInit, and both methods check the same flag.
	      splash_renderer.renderTexture();
      
	      splash_renderer.tearDown();
	      splash_renderer = null;
      }
  }
  
  static public float getContentScale()
  {
	return MabActivity.getInstance().getResources().getDisplayMetrics().density;
  }
  
  /**
   * Not synchronized: it only sets the state that onDrawFrame reads on the GL thread, and the
   * listener is later called on that thread.
   */
  public void takeScreenshot( Rect i_rect, ScreenshotListener i_listener )
  {
	  app_state = 2;
	  screenshot_state = 0;
	  screenshot_listener = i_listener;
	  screenshot_rect = i_rect;
  }
 
  public void createScreenshot( GL10 gl )
  {
	  int w = width;
	  int h = height;
	  
	  int x=0;
	  int y=0;
	  
	  if( screenshot_rect != null )
	  {
		  x = screenshot_rect.left;
		  // GL rows count from the bottom of the screen.
		  y = height - screenshot_rect.bottom;
		  w = screenshot_rect.width();
		  h = screenshot_rect.height();
		  
		  MabLog.msg( screenshot_rect.toString() );
		  
		  //Clamp rectangle if it is out of bounds
		  if( x > width )  { x = 0; }
		  // Out-of-range origins reset to 0 and sizes are capped at the surface size; for example,
		  // a 1000-wide rect on a 720-wide surface reads 720 columns.
		  if( y < 0 || y > height ) { y = 0; }
		  if( w > width )  { w = width; }
		  if( h > height ) { h = height; }	  
	  }
	  
	  MabLog.msg( "X: " +x+ " Y: " + y+ " W: " +w+ " H: " + h+ " W: " + width+ " H: " +height );
	  
	  // One int holds one RGBA pixel, so the buffer holds exactly w*h pixels.
	  int screenshotSize = w * h;
      
      int pixelsBuffer[] = new int[screenshotSize];
      IntBuffer int_buffer = IntBuffer.wrap( pixelsBuffer );
      ((Buffer) int_buffer).position(0);
      
      gl.glReadPixels( x,y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, int_buffer); 

      //Convert from BGR to RGB
      for( int i = 0; i < screenshotSize; ++i )
      {
          // The alpha and green channels' positions are preserved while the red and blue are swapped
          pixelsBuffer[i] = ( ( pixelsBuffer[i] & 0xff00ff00 ) ) | ( ( pixelsBuffer[i] & 0x000000ff ) << 16 ) | ( ( pixelsBuffer[i] & 0x00ff0000 ) >> 16);
      }
      
      int pixelsBuffer2[] = new int[ screenshotSize ];
      
      // Flip vertically, GL rows start at the bottom
      for( int j = 0; j < h; j++ )
      {
          for( int i = 0; i < w; i++ )     
          {
             // Row j counted from the bottom moves to row h-j-1 from the top; for h=3, row 0
             // becomes row 2.
             pixelsBuffer2[ (h-j-1)*w + i ] = pixelsBuffer[ j * w + i ]; 
          }
      }
      pixelsBuffer = null;
          
      // With the channel-swap mask above, a value such as 0x11223344 became 0x11443322 before
      // being used as ARGB_8888.
      Bitmap out_bmp = Bitmap.createBitmap(pixelsBuffer2, w, h,Bitmap.Config.ARGB_8888);
	  
	  if( screenshot_listener != null )
	  {
		  screenshot_listener.Done( out_bmp );
		  // Cleared after one call, so each takeScreenshot request delivers exactly one bitmap.
		  screenshot_listener = null;
	  }
  }
  
  //JNI Call prototypes
  private static native void nativeInitGraphics(int width, int height);
  private static native void nativeResize(int w, int h);
  private static native void nativeRender();
  private static native void nativeDone();
  private static native void nativeOnGraphicsContextAquired();
  private static native void nativeOnGraphicsContextLost();
  public static native void nativeOnOFDashboardAppear();
  public static native void nativeOnOFDashboardDisappear();
  public static native void nativeOnBackButtonPressed();
  public static native void nativeGenericMessage(String name, int value);
  public static native void nativeApplicationPaused();
  public static native void nativeApplicationResumed();
  public static native void nativeApplicationRestarted();
  public static native void nativeApplicationStopped();
  public static native void nativeApplicationFocusChanged(boolean focused);
  public static native void nativeNetworkStateChanged(boolean connected);
  
  
}
