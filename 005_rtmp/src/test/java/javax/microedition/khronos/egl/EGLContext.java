package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * The platform's EGLContext in the JVM, where its native EGL cannot load: each EGL call
 * succeeds and gives no handle, so a render thread runs on without drawing.
 */
public abstract class EGLContext {
    /**
     * Answers every EGL10 call with true for boolean, 0 for int and null otherwise. A call with
     * another primitive return type would throw when the null is unboxed.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        }
    });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
