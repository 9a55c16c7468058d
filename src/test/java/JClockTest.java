/*
 * Tests JClock by hosting it in a Host, starting it the way a host would, and reading its private
 * state through reflection. Before any test runs, a temporary directory is filled with a
 * two-colour background and a strip of grey glyphs, and it becomes the shared code base. Tests
 * then paint the clock onto an offscreen image and check single pixels, or find which columns show
 * a colour.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each of JClock's jobs, driven as its host drives it, then the rules they rest on. */
class JClockTest {

	/**
	 * Static, because the static BeforeAll method writes the images here.
	 */
	@TempDir
	static File dir;

	/** A red and blue background, and a strip of one grey for each glyph of DigitsOrder's default. */
	@BeforeAll
	static void drawImages() throws Exception {

		// Relative names such as "bg.png" resolve against this base.
		Host.codeBase = dir.toURI().toURL();

		// Red left pixel and blue right pixel: stretched over 300 columns, x 100 is red and x 200
		// is blue; tiled, the pattern repeats every 2 columns, so x 1 is blue and x 2 is red.
		BufferedImage background = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		background.setRGB(0, 0, 0xFF0000);
		background.setRGB(1, 0, 0x0000FF);
		ImageIO.write(background, "png", new File(dir, "bg.png"));

		BufferedImage digits = new BufferedImage(4, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = digits.getGraphics();
		// Band i covers rows 2i and 2i+1 in colour glyph(i).
		for (int i = 0; i < 15; i++) {
			g.setColor(new Color(glyph(i)));
			g.fillRect(0, 2 * i, 4, 2);
		}
		ImageIO.write(digits, "png", new File(dir, "digits.png"));

	}

	static int glyph(int index) {
		// Each channel is 15 × (index + 1), at most 225, so no channel carries into the next, and
		// the 15 greys are distinct and never black.
		return 0x0F0F0F * (index + 1);
	}

	static Object field(Object object, String name) throws Exception {
		// Finds only fields declared by the clock's own class, not inherited ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static String time(JClock clock) throws Exception {
		Method getTime = JClock.class.getDeclaredMethod("getTime");
		getTime.setAccessible(true);
		return (String) getTime.invoke(clock);
	}

	static JClock clock(String... params) {
		// Runs init without start, so no runner thread exists.
		JClock clock = new Host(params).clock;
		clock.init();
		return clock;
	}

	/** Starts a clock as the host does, and waits until its first tick is done. */
	static Host run(String... params) throws Exception {
		Host host = new Host(params);
		host.clock.init();
		host.clock.start();
		Thread runner = (Thread) field(host.clock, "runner");
		// Polls for up to 3 seconds (300 × 10 ms) for the runner to sleep after its first tick,
		// and returns anyway once that time is up.
		for (int i = 0; i < 300 && runner.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(10);
		return host;
	}

	static BufferedImage face(JClock clock) {
		BufferedImage face = new BufferedImage(300, 80, BufferedImage.TYPE_INT_RGB);
		// The offscreen image matches the 300 × 80 size the Host gives the clock, and starts
		// black.
		clock.update(face.getGraphics());
		return face;
	}

	static int rgb(BufferedImage face, int x, int y) {
		// Masks off the alpha byte so results compare with plain RGB values.
		return face.getRGB(x, y) & 0xFFFFFF;
	}

	/** The middle of the columns that show <i>color</i>, or -1 where none does. */
	static int middle(BufferedImage face, int color) {
		// With no match, (-1 + -1) / 2 gives -1.
		int left = -1, right = -1;
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 80; y++)
				if (rgb(face, x, y) == color) {
					left = left < 0 ? x : left;
					right = x;
				}
		return (left + right) / 2;
	}

	static void mouse(JClock clock, int id) {
		// Only a release carries a click count of 1.
		clock.dispatchEvent(new MouseEvent(clock, id, 0, 0, 10, 10, id == MouseEvent.MOUSE_RELEASED ? 1 : 0, false));
	}

	@Test
	void showsTheTime() throws Exception {
		Host host = run("Color", "FF0000", "BGColor", "0000FF", "Border", "false", "ShiftRight", "20");
		host.clock.stop();
		BufferedImage face = face(host.clock);
		assertEquals(0x0000FF, rgb(face, 2, 2));
		// The expected 170 is the face's middle, 150, plus the 20 shift.
		assertEquals(170, middle(face, 0xFF0000), 8);
		int hour = LocalTime.now().getHour();
		// Midnight gives (0 + 11) % 12 + 1 = 12 am; hour 13 gives 1 pm.
		String form = String.format("%02d:[0-5]\\d:[0-5]\\d", (hour + 11) % 12 + 1) + (hour < 12 ? "am" : "pm");
		assertTrue(((String) field(host.clock, "timeString")).matches(form));
	}

	@Test
	void formatsTheTime() throws Exception {
		int hour = LocalDateTime.now(ZoneOffset.UTC).getHour();
		// Adding 19 mod 24 subtracts 5; for example, UTC hour 3 gives 22.
		assertTrue(time(clock("24Hour", "true", "TimeZone", "-5")).matches(String.format("%02d", (hour + 19) % 24) + ":\\d\\d:\\d\\d"));
		assertTrue(time(clock("ShowSecs", "false", "AMPM", "false")).matches("\\d\\d:\\d\\d"));
		assertTrue(time(clock("ShowM", "false")).matches("\\d\\d:\\d\\d:\\d\\d[ap]"));
		JClock blinking = run("Blink", "true").clock;
		String first = (String) field(blinking, "timeString");
		// Compares by reference to wait for the next tick's new string, for at most 3 seconds.
		for (int i = 0; i < 300 && first == field(blinking, "timeString"); i++)
			Thread.sleep(10);
		// Blinking shows the colon on one tick and hides it on the next.
		assertNotEquals(first.contains(":"), ((String) field(blinking, "timeString")).contains(":"));
	}

	@Test
	void drawsTheBorder() throws Exception {
		BufferedImage face = face(run("OuterBorder", "FF0000", "InnerBorder", "0000FF", "BorderThickness", "4").clock);
		assertEquals(0xFF0000, rgb(face, 0, 40));
		assertEquals(0xC0003F, rgb(face, 298, 40));
		assertEquals(0x4200BD, rgb(face, 150, 76));
		assertEquals(0, rgb(face(run("Border", "false").clock), 0, 40));
	}

	@Test
	void swirlsTheTextColour() throws Exception {
		JClock clock = run("Swirl", "true").clock;
		face(clock);
		Object first = field(clock, "currColor");
		Thread.sleep(250);
		face(clock);
		assertNotEquals(first, field(clock, "currColor"));
	}

	@Test
	void drawsTheBackgroundImage() throws Exception {
		BufferedImage fit = face(run("BGImage", "bg.png", "Border", "false").clock);
		assertEquals(0xFF0000, rgb(fit, 100, 5));
		assertEquals(0x0000FF, rgb(fit, 200, 5));
		BufferedImage tiled = face(run("BGImage", Host.codeBase + "bg.png", "Fit", "false", "Tile", "true", "Border", "false").clock);
		assertEquals(0x0000FF, rgb(tiled, 1, 5));
		assertEquals(0xFF0000, rgb(tiled, 2, 5));
		JClock missing = clock("BGImage", "none.png", "Fit", "false", "Tile", "true");
		// A missing image with tiling must still paint within 5 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> face(missing));
	}

	@Test
	void drawsTheDigitsImage() throws Exception {
		Host host = run("DigitsImage", "digits.png", "DigitWidth", "20");
		host.clock.stop();
		BufferedImage face = face(host.clock);
		String time = (String) field(host.clock, "timeString");
		for (int i = 0; i < time.length(); i++)
			assertEquals(glyph("0123456789apm :".indexOf(time.charAt(i))), rgb(face, 60 + 20 * i, 40));

		Host spaced = run("DigitsImage", "digits.png", "DigitWidth", "20", "DigitsOrder", "0123456789apm ");
		spaced.clock.stop();
		// Without ':' in the order, index 2 (centred at x 100) paints nothing.
		assertEquals(0, rgb(face(spaced.clock), 100, 40));

		// Expects pure green somewhere, a colour no band of the strip has.
		assertTrue(middle(face(run("DigitsImage", "digits.png", "DigitsOrder", "012345678apm :").clock), 0x00FF00) > 0);
		// Without 'm' the time ends in a digit and 'a' or 'p'; without 'a' it ends in a digit.
		assertTrue(time(clock("DigitsImage", "digits.png", "DigitsOrder", "0123456789ap:")).matches(".*\\d[ap]"));
		assertTrue(time(clock("DigitsImage", "digits.png", "DigitsOrder", "0123456789pm:")).matches(".*\\d"));

		Host broken = run("DigitsImage", "none.png");
		face(broken.clock);
		mouse(broken.clock, MouseEvent.MOUSE_MOVED);
		// The status appears on the first mouse move after painting.
		assertEquals("Error Loading Digits Image", broken.status);
	}

	@Test
	void showsTheStatusLine() throws Exception {
		Host host = run();
		mouse(host.clock, MouseEvent.MOUSE_MOVED);
		assertEquals("JClock v2.4 \u00A9 1997 Pat Sample -- click for info", host.status);
	}

	@Test
	void opensTheAboutBox() throws Exception {
		Host host = run("Color", "FF0000");
		mouse(host.clock, MouseEvent.MOUSE_RELEASED);
		AboutBox about = (AboutBox) field(host.clock, "about");
		assertTrue(about.isVisible());
		// The TextArea is component 0 and the button panel is component 1, in the order the
		// constructor adds them.
		String text = ((TextArea) about.getComponent(0)).getText();
		assertTrue(text.contains("width = 300\nheight = 80\n") && text.contains("Color = FF0000\n") && text.contains("Blink = null\n"));

		Button link = (Button) ((Container) about.getComponent(1)).getComponent(1);
		// The action's argument is the button label, which AboutBox opens as a URL.
		link.dispatchEvent(new ActionEvent(link, ActionEvent.ACTION_PERFORMED, link.getLabel()));
		assertEquals(Arrays.asList(new URL(JClock.mattspage)), host.shown);

		about.dispatchEvent(new WindowEvent(about, WindowEvent.WINDOW_CLOSING));
		assertFalse(about.isVisible());
		// Closing only hid the box, so a second release shows it again.
		mouse(host.clock, MouseEvent.MOUSE_RELEASED);
		assertTrue(about.isVisible());
		// Frees the native window this test opened.
		about.dispose();
	}

	@Test
	void stopsTheClock() throws Exception {
		JClock clock = run().clock;
		Thread runner = (Thread) field(clock, "runner");
		clock.stop();
		runner.join(2000);
		assertFalse(runner.isAlive());
	}

	@Test
	void tellsTheHostAboutItself() {
		JClock clock = new JClock();
		assertEquals("JClock v2.4 \u00A9 1997 Pat Sample", clock.getAppletInfo());
		assertEquals(24, clock.getParameterInfo().length);
	}

	@Test
	void readsParametersOrFallsBack() {
		// No init here; the parsers are called directly.
		JClock clock = new Host("Plus", "+5", "Word", "five", "Upper", "TRUE", "Yes", "yes", "Hex", "zz").clock;
		assertEquals(5, clock.getIntegerParameter("Plus", 0));
		// A non-numeric value falls back to the default.
		assertEquals(7, clock.getIntegerParameter("Word", 7));
		assertEquals(7, clock.getIntegerParameter("None", 7));
		assertTrue(clock.getBooleanParameter("Upper", false));
		assertTrue(clock.getBooleanParameter("Yes", true));
		// Invalid hex falls back to the given colour.
		assertEquals(Color.blue, clock.getRGBColor("Hex", Color.blue));
	}

	@Test
	void readsStyleNames() throws Exception {
		assertEquals(Font.PLAIN, field(clock("Style", "plain"), "style"));
		assertEquals(Font.ITALIC, field(clock("Style", "Italic"), "style"));
		assertEquals(Font.BOLD | Font.ITALIC, field(clock("Style", "bold&italic"), "style"));
		// An unrecognised name gives bold.
		assertEquals(Font.BOLD, field(clock("Style", "thin"), "style"));
	}

}
