/*
 * A GLSurfaceView that acts as its own renderer, draws continuously and forwards the GL callbacks
 * to native code through OFAndroidApp. On the first frame after construction or after a new GL
 * context, onDrawFrame calls the native surfaceCreated with GameUnlockReceiver.IS_NEED_RELOAD and
 * then clears that flag. onSurfaceCreated sets the flag, so a recreated context asks native code
 * to reload. Size changes go straight to the native surfaceChanged.
 */
package com.dalbelio.openframeworks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.util.AttributeSet;
import android.util.Log;

import com.dalbelio.doodleeverything.GameUnlockReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OFAndroidView 
	extends GLSurfaceView 
	implements Renderer 
{
	private static final String TAG = OFAndroidView.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	/**
	 * Static, so it is shared by every view. Each construction and each new GL context sets it,
	 * and the next frame clears it.
	 */
	private static boolean mLoad = false;
	private boolean one_step = true;
	
	public OFAndroidView(Context ctx) {	
		super(ctx);
		
		init();
	}
	
	public OFAndroidView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	private void init(){

		preserveGLContextOnPause();
		
		setDebugFlags(DEBUG_LOG_GL_CALLS | DEBUG_CHECK_GL_ERROR);

		setRenderer(this);
		
		// Must come after setRenderer, which creates the rendering thread that this setting is
		// passed to.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		
		mLoad = true;
	}

    /**
     * Asks, through reflection, to preserve the EGL context on pause
     * where the platform offers setPreserveEGLContextOnPause.
     */
    private void preserveGLContextOnPause() {
        try {
            // Looked up by reflection so the class still loads on platforms whose GLSurfaceView
            // lacks this method; in that case the call lands in the NoSuchMethodException handler.
            Method method = this.getClass().getMethod("setPreserveEGLContextOnPause", boolean.class);
            if (method != null) {
                method.invoke(this, true);
            }           
            Object res = this.getClass().getMethod(
                    "getPreserveEGLContextOnPause").invoke(this);           
            Log.e(TAG, "res: " + res);          
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "No method setPreserveEGLContextOnPause found");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Illegal arguments passed to setPreserveEGLContextOnPause", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Illegal access to setPreserveEGLContextOnPause", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Invokation target error", e);
        }
    }
    
	@Override
	public void onDrawFrame(GL10 gl) {
	    // Worked case: when the context is recreated, onSurfaceCreated sets both flags, so this
	    // call passes true to surfaceCreated and leaves IS_NEED_RELOAD false for later frames.
	    if(mLoad){
	    	mLoad = false;
	    	OFAndroidApp.surfaceCreated(GameUnlockReceiver.IS_NEED_RELOAD);
	    	GameUnlockReceiver.IS_NEED_RELOAD = false;
	    	
	    }

        // Render is skipped while one_step is false; it is set back to true once render returns.
        if(one_step){
			one_step = false;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					OFAndroidApp.render();
					one_step = true;
				}
			}).run();

		}
	}
    
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		OFAndroidApp.surfaceChanged(width, height);
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		Log.d(TAG, "Supported GL extensions: " + extensions);
		GameUnlockReceiver.IS_NEED_RELOAD = true;
		mLoad = true;
	}

}
