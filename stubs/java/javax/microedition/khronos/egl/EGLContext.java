/*
 * Stands in for the device's EGL and OpenGL ES, which the Android host here can't load: the
 * framework's class of the same name, first on the test class path. getEGL() gives an EGL10 that
 * hands out plain display, config, context and surface objects, accepts every call NativeLoader
 * makes and counts buffer swaps (getSwapCount); a context's getGL() is a GL10 that accepts every
 * call and draws nothing.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
	private static final AtomicInteger swaps_ = new AtomicInteger();

	private static final EGL10 EGL_INSTANCE = new EGL10() {
		public EGLDisplay eglGetDisplay(Object nativeDisplay) { return new EGLDisplay() { }; }

		public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
			majorMinor[0] = 1;
			majorMinor[1] = 0;
			return true;
		}

		public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
			configs[0] = new EGLConfig() { };
			numConfig[0] = 1;
			return true;
		}

		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
			return new EGLContext() {
				public GL getGL() {
					return (GL)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
							(proxy, method, args) -> null);
				}
			};
		}

		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
			return new EGLSurface() { };
		}

		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }

		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
			swaps_.incrementAndGet();
			return true;
		}

		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
		public boolean eglTerminate(EGLDisplay display) { return true; }
	};

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public static int getSwapCount() {
		return swaps_.get();
	}

	public abstract GL getGL();
}
