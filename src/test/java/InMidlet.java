import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside the game: starts XConnection in MicroEmulator (headless, the game's
 * classes and resources on its MIDlet class path) and runs each test on an instance of the class
 * loaded by the MIDlet's own class loader, so the test sees the running game's GameCanvas.
 */
public class InMidlet extends BlockJUnit4ClassRunner {
    /**
     * One MIDlet per JVM, shared by every test class run with this runner.
     */
    static Object midlet;

    public InMidlet(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static synchronized ClassLoader gameLoader() {
        if (midlet == null) {
            // Can be overridden with -Dgame.classpath; the default is the build's class folders.
            String path = System.getProperty("game.classpath", "target/classes" + File.pathSeparator + "target/test-classes");
            // Starts XConnection headless on a 240x320 device.
            org.microemu.app.Headless.main(new String[]{"--appclasspath", path, "--resizableDevice", "240", "320", "XConnection"});
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
            try {
                // Play as loaded by the MIDlet's loader is a different class from JUnit's Play, so
                // its field is set through that loader.
                Class.forName("Play", true, midlet.getClass().getClassLoader()).getDeclaredField("midlet").set(null, midlet);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return midlet.getClass().getClassLoader();
    }

    protected Object createTest() throws Exception {
        // Loaded through the game's loader so GameCanvas and Play in the test resolve to the
        // running game's classes.
        return Class.forName(getTestClass().getName(), true, gameLoader()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // JUnit's Method belongs to the other loader's copy of the class, so it is
                    // looked up again by name (public, no arguments); the cause is rethrown so a
                    // failed assertion reports as itself.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
