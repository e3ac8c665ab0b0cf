package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside MicroEmulator: the MIDlet basic.BeginMidlet is started headless, as the
 * README's headless command does, and the test class is loaded again by the MIDlet's class
 * loader, so the test sees the running game's classes and statics.
 */
public final class InHost extends BlockJUnit4ClassRunner {
    private static ClassLoader loader;
    private final Class hosted;

    public InHost(Class test) throws InitializationError {
        super(test);
        try {
            if (loader == null) {
                String path = "target/classes" + File.pathSeparator + "target/test-classes";
                Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", path,
                        "basic.BeginMidlet"});
                MIDlet midlet;
                while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
                    Thread.sleep(20);
                }
                loader = midlet.getClass().getClassLoader();
            }
            this.hosted = loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    protected Object createTest() throws Exception {
        return this.hosted.newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    hosted.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
