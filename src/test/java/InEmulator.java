import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.microemu.app.classloader.MIDletClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside MicroEmulator: the game's jar is started headless, as the phone starts
 * it, and the test class is loaded by the MIDlet's own class loader, so that the test reaches the
 * very classes that the running MIDlet uses (and their resources, which only that loader finds).
 * Surefire gives every test class a JVM of its own, so each class starts a fresh MIDlet with empty
 * record stores.
 */
public class InEmulator extends BlockJUnit4ClassRunner
{
	public InEmulator(Class<?> testClass) throws InitializationError
	{
		super(loadInMIDlet(testClass));
	}

	private static Class<?> loadInMIDlet(Class<?> testClass) throws InitializationError
	{
		try
		{
			System.setProperty("java.awt.headless", "true");
			String testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			org.microemu.app.Headless.main(new String[] {"--appclasspath", testClasses, "target/game.jar"});
			MIDletClassLoader loader = (MIDletClassLoader) org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			// JUnit's own classes stay with the runner's loader, so that it sees the test's annotations
			ZipFile junit = new ZipFile(new File(org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
			for (Enumeration<? extends ZipEntry> entries = junit.entries(); entries.hasMoreElements();)
			{
				String name = entries.nextElement().getName();
				if (name.endsWith(".class"))
					loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
			}
			junit.close();
			return loader.loadClass(testClass.getName());
		}
		catch (Exception e)
		{
			throw new InitializationError(e);
		}
	}
}
