package com.dalbelio.openframeworks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * SurfaceView that renders on its own GLThread and forwards lifecycle and surface events to it.
 * setRenderer must be called before any of them, because mGLThread stays null until then.
 */
class GLView extends SurfaceView implements SurfaceHolder.Callback {
    GLView(Context context) {
        super(context);
        init();
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Blocks until the render thread leaves its loop and releases EGL.
        mGLThread.requestExitAndWait();
    }

    public void onPause() {
        mGLThread.onPause();
    }

    public void onResume() {
        mGLThread.onResume();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mGLThread.onWindowFocusChanged(hasFocus);
    }

    /**
     * Queue a runnable to be run on the GL rendering thread. This can be used
     * to communicate with the Renderer on the rendering thread.
     * Must not be called before a renderer has been set.
     * @param r the runnable to be run on the GL rendering thread.
     */
    public void queueEvent(Runnable r) {
        mGLThread.queueEvent(r);
    }

    /**
     * An optional wrapper for the GL interface.
     */
    public void setGLWrapper(GLWrapper glWrapper) {
        mGLWrapper = glWrapper;
    }

    /**
     * Control whether the EGL context is preserved when the GLSurfaceView is paused and
     * resumed.
     * <p>
     * By default, when a GLSurfaceView is paused the EGL context is lost and the GL resources such
     * as textures, VBOs, etc, need to reloaded once the GLSurfaceView is resumed (handled by the
     * {@link Renderer#surfaceCreated(GL10)} callback.
     * <p>
     * If the EGL context is preserved the GL resources do not need to be reloaded when the
     * GLSurfaceView is resumed.
     * @param preserveOnPause should the EGL be preserved when paused
     */
    public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        if (mGLThread != null) {
            mGLThread.setPreserveEGLContextOnPause(preserveOnPause);
        } else {
            throw new IllegalStateException("You must call setRenderer() first");
        }
    }

    /**
     * Set the renderer to be used with this view.
     * @param renderer the renderer object. Must be set before the surface is created.
     */
    public void setRenderer(Renderer renderer) {
        // The thread initializes EGL at once. It then waits until it is unpaused, focused and
        // holds a surface.
        mGLThread = new GLThread(renderer);
        mGLThread.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Only records the size. The render thread recreates the EGL surface on its next pass.
        mGLThread.onWindowResize(w, h);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mGLThread.surfaceCreated();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mGLThread.surfaceDestroyed();
    }

    /**
     * An interface used to wrap a GL interface.
     */
    public interface GLWrapper {
        GL wrap(GL gl);
    }

    /**
     * A generic GL Thread. Handles size changes, surface creation and
     * destruction.
     *
     */
    class GLThread extends Thread {
        /**
         * Runnables queued from other threads. Guarded by this and run in FIFO order on the render
         * thread.
         */
        private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
        private EglHelper mEglHelper;
        private boolean mDone = false;
        private boolean mPaused;
        private boolean mHasFocus;
        private boolean mHasSurface;
        private boolean mContextLost;
        /** Set while the thread draws outside the lock; surfaceDestroyed waits until it clears. */
        private boolean mDrawing;
        private int mWidth = 0;
        private int mHeight = 0;
        private Renderer mRenderer;
        private boolean mPreserveEGLContextOnPause;

        GLThread(Renderer renderer) {
            super();
            mRenderer = renderer;
            mPreserveEGLContextOnPause = false;
            setName("GLThread");
        }

        /**
         * Removes and returns the oldest event, or null if the queue is empty.
         */
        private Runnable getEvent() {
            synchronized (this) {
                if (mEventQueue.size() > 0) {
                    return mEventQueue.remove(0);
                }
            }
            return null;
        }

        /**
         * Order in each pass: run queued events, release EGL if paused, wait, then snapshot the
         * size. After a pause or resize the surface is recreated before surfaceCreated and
         * sizeChanged. A frame is drawn only when both dimensions are positive.
         */
        private void guardedRun() throws InterruptedException {
            mEglHelper = new EglHelper();
            int[] configSpec = mRenderer.getEGLConfigSpec();
            mEglHelper.start(configSpec);
            GL10 gl = null;
            boolean needSurfaceCreated = true;
            boolean needSizeChanged = true;
            while (!mDone) {
                /*
                 * Update the asynchronous state (pause, mWidth/mHeight)
                 */
                boolean wasPaused = false;
                boolean sizeChanged;
                int w;
                int h;
                synchronized (this) {
                    mDrawing = false;
                    notifyAll();
                    Runnable r;
                    // Events run while this monitor is held, so they must not block on a thread
                    // that needs it.
                    while ((r = getEvent()) != null) {
                        r.run();
                    }
                    if (mPaused) {
                        /*
                         * Do we need to give up the EGL context?
                         */
                        if (mPreserveEGLContextOnPause) {
                            // Nothing to do.
                        } else {
                            mEglHelper.finish();
                        }
                        wasPaused = true;
                    }
                    // wait() releases the monitor so the callbacks can change state. Those that
                    // notify wake this loop.
                    if (needToWait()) {
                        while (needToWait()) {
                            wait();
                        }
                    }
                    if (mDone) {
                        break;
                    }
                    // Width, height and the flag are read together under the lock, so one pass
                    // never mixes two sizes.
                    sizeChanged = mSizeChanged;
                    w = mWidth;
                    h = mHeight;
                    mSizeChanged = false;
                    mDrawing = true;
                }

                // After a pause the surface is always recreated and the renderer told again, even
                // when the context was kept.
                if (wasPaused) {
                    /*
                     * Restart EGL if it was given up, and recreate the surface.
                     */
                    if (!mPreserveEGLContextOnPause) {
                        mEglHelper.start(configSpec);
                    }
                    needSurfaceCreated = true;
                    sizeChanged = true;
                }
                // createSurface also makes the context current. GL calls below need that before
                // the first frame.
                if (sizeChanged) {
                    gl = (GL10) mEglHelper.createSurface(mHolder);
                    needSizeChanged = true;
                }
                if (needSurfaceCreated) {
                    mRenderer.surfaceCreated(gl);
                    needSurfaceCreated = false;
                }
                if (needSizeChanged) {
                    mRenderer.sizeChanged(gl, w, h);
                    needSizeChanged = false;
                }

                // Width and height stay 0 until surfaceChanged reports a size, so no frame is
                // drawn before then.
                if ((w > 0) && (h > 0)) {
                    mRenderer.drawFrame(gl);
                    mEglHelper.swap();
                }
            }
            // Reached once mDone is set. Releases the surface, context and display.
            mEglHelper.finish();
        }

        /**
         * Pause, lost focus, no surface or lost context each block rendering, unless exit was
         * requested.
         */
        private boolean needToWait() {
            return (mPaused || (! mHasFocus) || (! mHasSurface)
                    || mContextLost)
                && (! mDone);
        }

        public void onPause() {
            synchronized (this) {
                // No notify here. The thread sees the pause at the top of its next pass.
                mPaused = true;
            }
        }

        public void onResume() {
            synchronized (this) {
                mPaused = false;
                notify();
            }
        }

        public void onWindowFocusChanged(boolean hasFocus) {
            synchronized (this) {
                mHasFocus = hasFocus;
                // Only gaining focus wakes the thread. A loss of focus takes effect at the
                // thread's next check.
                if (mHasFocus == true) {
                    notify();
                }
            }
        }

        public void onWindowResize(int w, int h) {
            synchronized (this) {
                mWidth = w;
                mHeight = h;
                mSizeChanged = true;
            }
        }

        public void queueEvent(Runnable r) {
            synchronized (this) {
                mEventQueue.add(r);
            }
        }

        public void requestExitAndWait() {
            // don't call this from GLThread thread or it is a guaranteed
            // deadlock!
            synchronized(this) {
                mDone = true;
                notify();
            }
            try {
                join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {

            try {
                // The static semaphore lets only one GLThread run guardedRun at a time across all
                // views.
                sEglSemaphore.acquire();
                guardedRun();
            } catch (InterruptedException e) {
                // fall thru and exit normally
            } finally {
                sEglSemaphore.release();
            }
        }
        
        public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
            mPreserveEGLContextOnPause = preserveOnPause;
        }

        public void surfaceCreated() {
            synchronized(this) {
                mHasSurface = true;
                // A new surface also clears mContextLost, so rendering can resume.
                mContextLost = false;
                notify();
            }
        }

        public void surfaceDestroyed() {
            synchronized(this) {
                mHasSurface = false;
                notify();
                // The surface goes when this returns, so a frame in progress is waited for.
                while (mDrawing && isAlive()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The renderer interface.
     * To use a GLView, a client must implement a Renderer.
     * This interface defines the methods required for that renderer.
     */
    public interface Renderer {
        /**
         * Return the EGL configuration specification desired by the renderer.
         * @return the EGL configuration
         */
        public int[] getEGLConfigSpec();

        /**
         * Called when the surface is created or recreated.<p>
         *
         * Called when the rendering thread
         * starts and whenever it resumes after a pause.<p>
         * This is a convenient place to put
         * code to create resources that need to be created when the rendering
         * starts, and that need to be recreated when the EGL context is lost.
         * Textures are an example of a resource that you might want to create
         * here.<p>
         * @param gl the GL interface. Use <code>instanceof</code> to
         * test if the interface supports GL11 or higher interfaces.
         */
        public void surfaceCreated(GL10 gl);

        /**
         * Called when the surface changed size.<p>
         *
         * Called when the window changes size, and also every time
         * the surface is recreated. <p>
         *
         * A typical implementation of this method would set the viewport to
         * the new size.
         * 
         * @param gl the GL interface. Use <code>instanceof</code> to
         * test if the interface supports GL11 or higher interfaces.
         * @param width
         * @param height
         */
        public void sizeChanged(GL10 gl, int width, int height);

        /**
         * Called to draw the current frame.<p>
         *
         * This method is responsible for drawing the current frame. <p>
         *
         * The implementation of this method typically looks like this:
         * <pre class="prettyprint">
         * public void drawFrame(GL10 gl) {
         *     gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
         *     ...other gl calls to render the scene...
         * }
         * </pre>
         *
         * @param gl the GL interface. Use <code>instanceof</code> to
         * test if the interface supports GL11 or higher interfaces.
         */
        public void drawFrame(GL10 gl);
    }

	/**
	 * Shared by every GLView in the process.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);

    private GLThread mGLThread;
    private GLWrapper mGLWrapper;
    private SurfaceHolder mHolder;
    /**
     * Starts true, so the first pass creates the EGL surface. The render thread reads and clears
     * it under the GLThread's lock.
     */
    private boolean mSizeChanged = true;

    /**
     * Holds the EGL display, context and surface for one GLThread. Only guardedRun's thread calls
     * it.
     */
    private class EglHelper {

        /**
         * Initialize EGL for a given configuration spec.
         * @param configSpec
         */
        public void start(int[] configSpec){
            /*
             * Get an EGL instance
             */
        	mEgl = (EGL10) EGLContext.getEGL();

            /*
             * Get to the default display.
             */
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            /*
             * We can now initialize EGL for that display
             */
            int[] version = new int[2];
            mEgl.eglInitialize(mEglDisplay, version);

            // Only the first matching config is taken.
            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
            mEglConfig = configs[0];

            /*
             * Create an EGL context. We want to do this as rarely as we can, because an
             * EGL context is a somewhat heavy object.
             */
            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
                    EGL10.EGL_NO_CONTEXT, null);

            // A new context has no surface yet, so createSurface must run before any drawing.
            mEglSurface = null;
        }

        /*
         * React to the creation of a new surface by creating and returning an
         * OpenGL interface that renders to that surface.
         */
        public GL createSurface(SurfaceHolder holder) {
            // The old surface is unbound from the context before it is destroyed.
            if (mEglSurface != null) {

				/*
				 * Unbind and destroy the old EGL surface, if
				 * there is one.
				 */
            	mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
             	mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            /*
             * Create an EGL surface we can render into.
             */
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);

            /*
             * Before we can issue GL commands, we need to make sure
             * the context is current and bound to a surface.
             */
            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

            // When a wrapper is set, the renderer gets the wrapped interface instead.
            GL gl = mEglContext.getGL();
            
            if (mGLWrapper != null) {
                gl = mGLWrapper.wrap(gl);
            }
            return gl;
        }

        /**
         * Each release is null-checked and then cleared. Calling finish again, such as at exit
         * after a pause already released EGL, does nothing.
         */
        public void finish() {
            if (mEglSurface != null) {
            	mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
            	mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
            if (mEglContext != null) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }
            if (mEglDisplay != null) {
            	mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
            }
        }

        public boolean swap() {
        	mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);

            /*
             * Check for EGL_CONTEXT_LOST, which means the context
             * and all associated data were lost.
             */
        	return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
        }

    	EGL10 mEgl;
        EGLDisplay mEglDisplay;
        EGLSurface mEglSurface;
        EGLConfig mEglConfig;
        EGLContext mEglContext;
        

    }
}
