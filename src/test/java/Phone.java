import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Test helper: the phone. Starts the MIDlet in MicroEmulator headless as the phone's own menu
 * would, presses its keys and reads back what its screen shows.
 */
final class Phone
{
	/** Every vibrate the game asked of the phone, in milliseconds. */
	static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());

	/** Colours each watched point has shown since it was watched, filled in at every repaint. */
	private static final Map<Integer, Set<Integer>> watched = new HashMap<Integer, Set<Integer>>();

	static void start() throws Exception
	{
		Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "Mazeness"});
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[]{Device.class}, (proxy, method, args) ->
				{
					if (method.getName().equals("vibrate"))
						vibrations.add((Integer) args[0]);
					return method.invoke(device, args);
				}));
		Field context = device.getDeviceDisplay().getClass().getDeclaredField("context");
		context.setAccessible(true);
		((EmulatorContext) context.get(device.getDeviceDisplay())).getDisplayComponent()
				.addDisplayRepaintListener(image ->
				{
					synchronized (watched)
					{
						for (Map.Entry<Integer, Set<Integer>> point : watched.entrySet())
							point.getValue().add(pixel(image, point.getKey() >> 16, point.getKey() & 0xffff));
					}
				});
	}

	static Displayable current()
	{
		return Mazeness.display.getCurrent();
	}

	/** Presses and releases a key, through the phone's event queue like a real key press. */
	static void key(int keyCode)
	{
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	static void press(int keyCode)
	{
		display().keyPressed(keyCode);
	}

	static void release(int keyCode)
	{
		display().keyReleased(keyCode);
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The colour at (x, y) on the screen, or -1 before the first paint. */
	static int pixel(int x, int y)
	{
		MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return image == null ? -1 : pixel(image, x, y);
	}

	private static int pixel(MutableImage image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static void watch(int x, int y)
	{
		synchronized (watched)
		{
			watched.put(x << 16 | y, new HashSet<Integer>());
		}
	}

	static boolean seen(int x, int y, int colour)
	{
		synchronized (watched)
		{
			return watched.get(x << 16 | y).contains(colour);
		}
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out waiting for " + what);
			LockSupport.parkNanos(5000000);
		}
	}
}
