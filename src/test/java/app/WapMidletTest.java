/*
 * Drives the MIDlet through MicroEmulator's windowless launcher and checks its start canvas, its
 * tick counter, its key handling and its calls to platformRequest. startApp boots the app once,
 * puts a recording Phone in front of the host, keeps the first paint and then polls the canvas,
 * noting the tick at which state turns 1 and the tick of the first request. Every test then shares
 * that state; reset restores the context, clears the Phone and shows the 176 by 220 start canvas
 * again. The helpers build canvases, resize or rotate the screen, paint offscreen and poll
 * conditions with a three-second limit.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Starts the MIDlet once in MicroEmulator's windowless host and watches its timer to tick 8. */
public class WapMidletTest {
	static final String SITE = "http://m.example/";
	static final int LOGO = 0xffc800, BACKGROUND_3 = 0xb0c8ff, BACKGROUND_4 = 0x80e0ff;
	static MicroEmulator host;
	static final Phone phone = new Phone();
	static WapMidlet midlet;
	static MIDletContext context;
	static Display display;
	static MainCanvas start;
	static int[] startPixels;
	static int mainScreenTick, siteTick;
	static String siteRequest;

	@BeforeClass
	public static void startApp() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.WapMidlet"});
		midlet = (WapMidlet) MIDletBridge.getCurrentMIDlet();
		context = MIDletBridge.getMIDletContext(midlet);
		// The original host is kept so Phone can forward the calls it does not record; Phone is
		// installed only after launch, so the timer's later requests reach it.
		host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator(phone);
		display = Display.getDisplay(midlet);
		await(() -> display.getCurrent() != null);
		start = (MainCanvas) display.getCurrent();
		startPixels = paint(start, 176, 220);
		// Polling stops at tick 8 or after 9000 ms; with a 20 ms sleep, each tick recorded is the
		// changeCount seen when the change is first noticed.
		for (long end = System.currentTimeMillis() + 9000; start.changeCount < 8 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			if (mainScreenTick == 0 && start.state == 1) mainScreenTick = start.changeCount;
			if (siteTick == 0 && !phone.requests.isEmpty()) {
				siteTick = start.changeCount;
				siteRequest = phone.requests.get(0);
			}
		}
	}

	@Before
	public void reset() {
		// launch() builds further WapMidlets, so the bridge is pointed back at the first MIDlet's
		// context before each test.
		MIDletBridge.registerMIDletContext(context);
		phone.requests.clear();
		phone.destroyed = 0;
		phone.answer = false;
		screen(176, 220);
		show(start);
	}

	@Test
	public void startsFullScreenOnTheLogo() {
		assertEquals(220, start.getHeight());
		assertEquals(0x000000, startPixels[0]);
		// 110 * 176 + 88 = 19448 is the centre pixel of the 176 by 220 image.
		assertEquals(LOGO, startPixels[110 * 176 + 88]);
	}

	@Test
	public void timerShowsTheMainScreenAtTickThreeAndOpensTheSiteAtSeven() {
		assertEquals(3, mainScreenTick);
		assertEquals(7, siteTick);
		assertEquals(SITE, siteRequest);
	}

	@Test
	public void backgroundFollowsTheScreenSize() {
		// Each row holds width, height and expected centre colour; for 240 by 320 the index is 160
		// * 240 + 120 = 38520, and only the wider 300 by 220 screen expects BACKGROUND_3.
		for (int[] c : new int[][] {{240, 320, BACKGROUND_4}, {300, 220, BACKGROUND_3}, {200, 300, BACKGROUND_4}}) {
			MainCanvas canvas = canvas(c[0], c[1]);
			canvas.state = 1;
			assertEquals(c[0] + "x" + c[1], c[2], paint(canvas, c[0], c[1])[c[1] / 2 * c[0] + c[0] / 2]);
		}
	}

	@Test
	public void connectOpensTheSiteFromTheMainScreenOnly() {
		MainCanvas canvas = canvas(176, 220);
		// While state is still 0, key -6 must send no request; the same key sends SITE once state
		// is 1.
		canvas.keyPressed(-6);
		assertTrue(phone.requests.isEmpty());
		canvas.state = 1;
		canvas.keyPressed(-6);
		assertEquals(SITE, phone.requests.get(0));
	}

	@Test
	public void exitDestroysTheMidlet() {
		start.keyPressed(-7);
		assertEquals(1, phone.destroyed);
	}

	@Test
	public void connectOrExitBeforeTheSeventhTickStopsTheTimer() throws Exception {
		MainCanvas connected = launch(), exited = launch();
		connected.state = 1;
		connected.keyPressed(-6);
		exited.keyPressed(-7);
		// After 7.5 s only the request made by the key press may exist, so neither new timer may
		// have opened the site itself.
		Thread.sleep(7500);
		assertEquals(1, phone.requests.size());
	}

	@Test
	public void openSiteClosesOnlyWhenThePlatformAsks() {
		// A true answer must make openSite count one destruction; a false one must leave the count
		// at 1 and the start canvas on screen.
		phone.answer = true;
		midlet.openSite();
		assertEquals(1, phone.destroyed);
		phone.answer = false;
		midlet.openSite();
		assertEquals(1, phone.destroyed);
		assertSame(start, display.getCurrent());
	}

	@Test
	public void failedRequestShowsAnAlertUntilDismissed() {
		for (Throwable failure : new Throwable[] {new ConnectionNotFoundException(), new SecurityException()}) {
			show(start);
			// Phone throws this from platformRequest; both the checked ConnectionNotFoundException
			// and the SecurityException must lead to the same alert with an endless timeout.
			phone.answer = failure;
			midlet.openSite();
			await(() -> display.getCurrent() instanceof Alert);
			assertEquals("Unable to establish Connection !", ((Alert) display.getCurrent()).getString());
			assertEquals(Alert.FOREVER, ((Alert) display.getCurrent()).getTimeout());
		}
	}

	@Test
	public void rotationMovesTheLabelsToTheRightEdgeAndBack() {
		MainCanvas canvas = canvas(240, 320);
		canvas.state = 1;
		show(canvas);
		// The boxes checked below are 30-pixel strips 15 rows high at the screen corners.
		rotate(320, 240);
		int[] p = paint(canvas, 320, 240);
		assertTrue("Exit top right", dark(p, 320, 290, 0, 320, 15));
		assertTrue("Connect bottom right", dark(p, 320, 290, 225, 320, 240));
		rotate(240, 320);
		p = paint(canvas, 240, 320);
		assertTrue("Connect bottom left", dark(p, 240, 0, 305, 30, 320));
		assertTrue("Exit bottom right", dark(p, 240, 210, 305, 240, 320));
	}

	/** A new canvas on a screen of w by h, its own timer stopped. */
	static MainCanvas canvas(int w, int h) {
		screen(w, h);
		MainCanvas canvas = new MainCanvas(midlet);
		canvas.changeCount = 10;
		return canvas;
	}

	/** Builds another WapMidlet on a thread of its own, as the host does, and returns its canvas. */
	static MainCanvas launch() throws Exception {
		WapMidlet[] built = new WapMidlet[1];
		// The array lets the lambda hand the MIDlet back; join makes the write visible before it
		// is read.
		Thread thread = new Thread(() -> built[0] = new WapMidlet());
		thread.start();
		thread.join();
		Display builtDisplay = Display.getDisplay(built[0]);
		await(() -> builtDisplay.getCurrent() != null);
		return (MainCanvas) builtDisplay.getCurrent();
	}

	static void screen(int w, int h) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
	}

	static void rotate(int w, int h) {
		screen(w, h);
		// Unlike screen, this also reports the change through the display access, so the canvas
		// sees the new size.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
	}

	/** Sets the screen and waits until the host has shown it. */
	static void show(Displayable screen) {
		display.setCurrent(screen);
		AtomicBoolean shown = new AtomicBoolean();
		// The runnable is queued behind the screen switch, so the flag is set only once the switch
		// has been handled.
		display.callSerially(() -> shown.set(true));
		await(shown::get);
	}

	static int[] paint(MainCanvas canvas, int w, int h) {
		Image image = Image.createImage(w, h);
		canvas.paint(image.getGraphics());
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		// getRGB yields ARGB, so the alpha byte is cleared to compare with 24-bit constants such
		// as LOGO.
		for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xffffff;
		return pixels;
	}

	/** Whether a label's black pixels lie in the box from x0, y0 to x1, y1. */
	static boolean dark(int[] pixels, int w, int x0, int y0, int x1, int y1) {
		// Bounds are half-open; the search ends at the first pixel that is exactly black.
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (pixels[y * w + x] == 0) return true;
		return false;
	}

	static void await(BooleanSupplier condition) {
		// Yields instead of sleeping and fails with "timed out" once 3000 ms have passed.
		for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean(); Thread.yield())
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> void raise(Throwable t) throws T {
		// Generics are erased, so the cast does nothing at run time and a checked exception can
		// leave a method that declares none.
		throw (T) t;
	}

	/** Put in front of the host: records requests and destruction, answers platformRequest as told. */
	static final class Phone implements MicroEmulator {
		/**
		 * A Vector, since the MIDlet's own threads add to it while the test thread reads it.
		 */
		final List<String> requests = new Vector<String>();
		volatile int destroyed;
		volatile Object answer = false;

		public boolean platformRequest(String url) {
			requests.add(url);
			// Called with RuntimeException so platformRequest needs no throws clause; any answer
			// that is not a Throwable is unboxed as a Boolean.
			if (answer instanceof Throwable) WapMidletTest.<RuntimeException>raise((Throwable) answer);
			return (Boolean) answer;
		}

		public void notifyDestroyed(MIDletContext c) { destroyed++; }
		public void destroyMIDletContext(MIDletContext c) { }
		/**
		 * The remaining calls go straight to the original host.
		 */
		public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
		public Launcher getLauncher() { return host.getLauncher(); }
		public String getAppProperty(String key) { return host.getAppProperty(key); }
		public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
		public int checkPermission(String permission) { return host.checkPermission(permission); }
	}
}
