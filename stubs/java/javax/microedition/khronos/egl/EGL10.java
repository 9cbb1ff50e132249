/*
 * Stands in for the device's EGL, which the Android host here can't load: the framework's
 * interface of the same name, with only the members that NativeLoader uses. It comes first on
 * the test class path; EGLContext.getEGL() gives its one implementation.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = null;
	EGLContext EGL_NO_CONTEXT = null;
	EGLSurface EGL_NO_SURFACE = null;

	EGLDisplay eglGetDisplay(Object nativeDisplay);
	boolean eglInitialize(EGLDisplay display, int[] majorMinor);
	boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	boolean eglTerminate(EGLDisplay display);
}
