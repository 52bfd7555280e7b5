/*
 * Routes calls from the Java side into the native app so that they run on the GL rendering thread.
 * Each _onCommonThread wrapper packs its arguments into a Runnable and hands it to
 * invokeOnCommonThread. That method queues it on the game's OFAndroidView when both the activity
 * instance and its view exist, and otherwise runs it at once on the calling thread. render,
 * surfaceCreated and surfaceChanged are public and are called directly from the view's renderer
 * callbacks.
 */
package com.dalbelio.openframeworks;

import com.dalbelio.doodleeverything.GameActivity;

/*
 *	JNI
 */
public class OFAndroidApp {


    /**
     * Falls back to a direct call when no activity or view exists, so the event still reaches
     * native code, but on the caller's thread rather than the GL thread.
     */
    public static void invokeOnCommonThread(Runnable runImpl) {
        boolean posted = false;
        
        GameActivity game = GameActivity.getInstance();
        if (game != null) {
            OFAndroidView tView = game.getGLView();
            if (tView != null) {
                tView.queueEvent(runImpl);
                posted = true;
            }
        }
        if (!posted) {
            runImpl.run();
        }
    }

	public static void init_onCommonThread( final Object instance, final String dataPath){
		invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.init(instance, dataPath);
			}
		});
	}
    
    public static void pause_onCommonThread() {
    	invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.pause();
			}
		});
    }
    
    public static void resume_onCommonThread(final boolean b) {
    	invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.resume(b);
			}
		});
    }
    
    public static void touchDown_onCommonThread(final int ID, final float X, final float Y){
        invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.touchDown(ID, X, Y);
			}
		});
    }
    
    public static void touchMoved_onCommonThread(final int ID, final float X, final float Y){
    	invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.touchMoved(ID, X, Y);
			}
		});
    }
    
    public static void touchUp_onCommonThread(final int ID, final float X, final float Y){
    	invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.touchUp(ID, X, Y);
			}
		});
    }
    
    public static void destroy_onCommonThread(){
    	invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.destroy();
			}
		});
    }
    
    /**
     * The boolean returned by the native backPressed is discarded.
     */
    public static void backPressed_onCommonThread(){
    	invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.backPressed();
			}
		});
    }

	public static void playerCompleted_onCommonThread(final long opaque) {
		invokeOnCommonThread(new Runnable() {
			public void run() {
				OFAndroidApp.playerCompleted(opaque);
			}
		});
	}
	
	/**
	 * Skips the render while one_step is false, and sets one_step back to true once render
	 * returns.
	 */
	public static void render_onCommonThread() {
		invokeOnCommonThread(new Runnable() {
			public void run() {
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
		});
	}
	
	static boolean one_step = true;
    
    /**
     * These are the native entry points; the private ones are reached only through the wrappers
     * above.
     */
    private static native void	init(Object instance, String dataPath);
    private static native void	destroy();
    private static native void	pause();
    private static native void	resume(boolean reloadTextures);
    private static native void	touchDown(int id, float x, float y);
    private static native void	touchMoved(int id, float x, float y);
    private static native void	touchUp(int id, float x, float y);
    private static native boolean	backPressed();
	private static native void playerCompleted(long opaque);
    
	public static native void	render();
    public static native void	surfaceCreated(boolean load);
    public static native void	surfaceChanged(int WIDTH, int HEIGHT);
}
