/*
 * A clock applet that shows the current time, either as text in a chosen font or as glyphs cut
 * from a vertical strip image of characters. init reads the applet parameters; start then launches
 * a thread whose run loop rebuilds the time string, advances the swirl hue, toggles the blinking
 * separator and asks for a repaint after each pause. update draws the background, border and time
 * into an offscreen image and copies it to the screen, slicing the strip into one image per
 * character once it has fully loaded. Mouse moves show a status line, and a mouse release opens an
 * info box listing every parameter's value.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public final class JClock extends Applet implements Runnable {

	/**
	 * Display switches set in init; parsed turns true only after the glyph strip has been sliced,
	 * and colon flips on each tick when blinking.
	 */
	private boolean showSeconds, showAMPM, showM, swirl, border, tile, fit;
	private boolean military, parsed, blink, colon;

	private int timezone, hourInt, shiftRight, shiftDown, style;
	private int charWidth, charHeight, digitsWidth, digitsHeight;
	/**
	 * pauseTime is the loop sleep in milliseconds; swirl mode lowers it to 100 so the hue cycles
	 * faster.
	 */
	private int xstart, ystart, fontSize, hue, pauseTime = 1000;

	/**
	 * colors holds 100 fully saturated hues spaced 0.01 apart and indexed by hue; borderC holds
	 * one shade per border ring.
	 */
	private Color[] colors = new Color[100], borderC;
	private Color bgColor, currColor, textColor;
	private Date date;
	private AboutBox about;
	private Font theFont;
	private FontMetrics fm;
	private Graphics offscreenG;
	/**
	 * digits holds one slice per character of digitsOrder.
	 */
	private Image bgImage, offscreenImg, digitsImage, digits[] = new Image[15];
	private MediaTracker tracker = new MediaTracker(this);

	private String ampm, face, hour, minute, second, timeString, digitsOrder,
			digitStatus = "Loading Digits Image...";

	private Thread runner;

	final static String sourceLocation = "http://www.clockpage.example/JClock.html", mattspage = "http://www.clockpage.example/";

	public void start() {

		// Only one loop thread exists at a time; a second start while it runs does nothing.
		if (runner == null) {

			runner = new Thread(this);

			runner.start();

		}

	}

	public void stop() {

		if (runner != null) {

			runner.stop();

			// Clearing the reference lets a later start create a fresh thread.
			runner = null;

		}

	}

	public void init() {

		showStatus("JClock v2.4 \u00A9 1997 Pat Sample");

		textColor = getRGBColor("Color", new Color(0, 255, 0));

		bgColor = getRGBColor("BGColor", new Color(0, 0, 0));

		fontSize = getIntegerParameter("Size", 24);
		shiftDown = getIntegerParameter("ShiftDown", 0);
		shiftRight = getIntegerParameter("ShiftRight", 0);
		// 1234 means no TimeZone was given, so getTime uses local hours instead of a GMT offset.
		timezone = getIntegerParameter("TimeZone", 1234);

		showSeconds = getBooleanParameter("ShowSecs", true);
		showAMPM = getBooleanParameter("AMPM", true);
		showM = getBooleanParameter("ShowM", true);
		blink = getBooleanParameter("Blink", false);
		border = getBooleanParameter("Border", true);
		tile = getBooleanParameter("Tile", false);
		fit = getBooleanParameter("Fit", true);
		military = getBooleanParameter("24Hour", false);

		bgImage = getImageParameter("BGImage");

		int thickness = getIntegerParameter("BorderThickness", 3);

		Color outer = getRGBColor("OuterBorder", Color.darkGray);

		Color inner = getRGBColor("InnerBorder", Color.white);

		offscreenImg = createImage(size().width, size().height);

		// Set before the width measurement below so the sample string is measured with its
		// separators.
		colon = true;

		borderC = new Color[thickness];

		// Each ring steps from the outer toward the inner color, dividing before multiplying; with
		// the defaults (3 rings, 64 to 255) the step is 191/3 = 63, giving 64, 127, 190, so the
		// inner color itself is never reached.
		for (int i = 0; i < borderC.length; i++) {
			borderC[i] = new Color(outer.getRed()
								   + (inner.getRed() - outer.getRed())
								   / borderC.length * i,
								   outer.getGreen()
								   + (inner.getGreen() - outer.getGreen())
								   / borderC.length * i,
								   outer.getBlue()
								   + (inner.getBlue() - outer.getBlue())
								   / borderC.length * i);
		}

		// Registered with the tracker so update can wait for the whole image before slicing it.
		digitsImage = getImageParameter("DigitsImage");
		if (digitsImage != null)
			tracker.addImage(digitsImage, 0);

		if (getBooleanParameter("Swirl", false) && digitsImage == null) {

			pauseTime = 100;
			swirl = true;

		}

		// Each character of DigitsOrder names the glyph in the matching row of the strip, top to
		// bottom; includes marks which of the 15 known characters appear. A missing digit, or
		// having neither space nor colon, drops the image and falls back to text, while a missing
		// m or a missing a/p only hides that part of the time.
		if (getParameter("DigitsOrder") != null
				&& !getParameter("DigitsOrder").equals("") && digitsImage != null) {

			boolean[] includes = new boolean[15];

			digitsOrder = getParameter("DigitsOrder").toLowerCase();

			for (int i = 0; i < digitsOrder.length(); i++) {
				int index;
				if ( (index = "0123456789apm :".indexOf(digitsOrder.substring(
						i, i + 1))) != -1) {
					includes[index] = true;
				}
			}

			for (int i = 0; i < 10; i++)
				if (!includes[i])
					digitsImage = null;
			if (!includes[13] && !includes[14])
				digitsImage = null;
			if (!includes[12])
				showM = false;
			if (!includes[10] || !includes[11])
				showAMPM = false;

		} else
			digitsOrder = "0123456789apm :";

		if (getParameter("Face") != null)
			face = getParameter("Face");
		else
			face = "TimesRoman";

		// Any unknown Style name, like an absent one, falls back to bold.
		if (getParameter("Style") != null) {

			if (getParameter("Style").toLowerCase().equals("plain"))
				style = Font.PLAIN;

			else if (getParameter("Style").toLowerCase().equals("bold"))
				style = Font.BOLD;

			else if (getParameter("Style").toLowerCase().equals("italic"))
				style = Font.ITALIC;

			else if (getParameter("Style").toLowerCase().equals(
					"bold&italic"))
				style = Font.BOLD | Font.ITALIC;

			else
				style = Font.BOLD;

		} else
			style = Font.BOLD;

		hue = 0;

		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.getHSBColor(0.01f * i, 1f, 1f);

		theFont = new Font(face, style, fontSize);

		fm = getFontMetrics(theFont);

		offscreenG = offscreenImg.getGraphics();

		offscreenG.setFont(theFont);

		// Centers a sample time string horizontally, then places the baseline; e.g. height 50,
		// text height 28, size 24 gives (50+28)/2 - 24/4 = 33.
		xstart = (size().width - fm.stringWidth(getTime())) / 2 + shiftRight;
		ystart = (size().height + fm.getHeight()) / 2 - theFont.getSize() / 4
				 + shiftDown;

	}

	public void run() {

		while (true) {

			timeString = getTime();
			repaint();

			// Wrapping 99 to 0 before incrementing keeps hue within the 100 colors, running 1 to
			// 99 after the first pass.
			if (hue == 99)
				hue = 0;

			hue++;

			if (blink)
				colon = !colon;

			try {
				Thread.sleep(pauseTime);
			} catch (InterruptedException e) {}

		}
	}

	public void update(Graphics screen) {

		// statusAll(true) also starts loading; while the strip is loading or has failed, a grey
		// panel shows its status and the time is drawn directly on screen.
		if (tracker.statusAll(true) != MediaTracker.COMPLETE && digitsImage != null) {

			screen.setColor(Color.lightGray);

			screen.fillRect(0, 0, size().width, size().height);

			screen.setFont(new Font("Ariel", Font.PLAIN, size().height / 4));

			screen.setColor(Color.red);

			if (tracker.statusAll(true) == MediaTracker.ERRORED
					|| tracker.statusAll(true) == MediaTracker.ABORTED)
				digitStatus = "Error Loading Digits Image";
			else
				digitStatus = "Loading Digits Image...";

			screen.drawString(digitStatus, 5, size().height / 2 - 5);
			screen.drawString(getTime(), 5, size().height - 5);

			return;

		}

		if (digitsImage != null) {
			if (!parsed) {

				digitsWidth = digitsImage.getWidth(this);
				digitsHeight = digitsImage.getHeight(this);

				charHeight = fontSize;
				// Unless DigitWidth is given, glyph width scales the strip width by fontSize over
				// row height; a 20x300 strip with 15 characters has 20-pixel rows, so at size 24
				// each glyph is drawn 24 wide and 24 tall.
				charWidth = getIntegerParameter("DigitWidth", (int) (digitsWidth * (charHeight / ((double)
						digitsHeight / digitsOrder.length()))));

				// Pixels are grabbed row-major with scan width digitsWidth, so row r of the strip
				// starts at r times digitsWidth.
				int[] source = new int[digitsWidth * digitsHeight];

				PixelGrabber offGrabber = new PixelGrabber(digitsImage, 0, 0,
						digitsWidth, digitsHeight, source, 0, digitsWidth);

				try {
					offGrabber.grabPixels();
				} catch (InterruptedException e) {
					System.out.println("ERROR: " + e);
				}

				try {

					for (int i = 0; i < digitsOrder.length(); i++) {

						// Each slice reads the shared pixel array from the start of its own row
						// band, rowHeight times width times i.
						digits[i] = createImage(new MemoryImageSource(
								digitsWidth, digitsHeight / digitsOrder.length(),
								source,
								(digitsHeight / digitsOrder.length())
								* digitsWidth * i, digitsWidth));

					}

					// Re-centers using fixed-width glyph cells instead of font metrics.
					xstart = (size().width - getTime().length() * charWidth)
							 / 2
							 + shiftRight;
					ystart = (size().height - charHeight) / 2 + shiftDown;

					// Reached only if every slice succeeds; after an IllegalArgumentException
					// parsed stays false and the next update tries again.
					parsed = true;

				} catch (IllegalArgumentException e) {
					System.out.println(e);
				}
			}
		}

		// The background fill comes first so any image and the border paint over it.
		offscreenG.setColor(bgColor);

		offscreenG.fillRect(0, 0, size().width, size().height);

		if (bgImage != null) {

			// Fit wins over tile; tiling also needs known image sizes, since getWidth and
			// getHeight report -1 until then.
			if (fit)
				offscreenG.drawImage(bgImage, 0, 0, size().width,
									 size().height, this);

			else if (tile && bgImage.getWidth(this) > 0
					 && bgImage.getHeight(this) > 0) {

				// The loops run one tile beyond the applet size so partial tiles cover the right
				// and bottom edges.
				for (int x = 0; x < size().width + bgImage.getWidth(this); x +=
							 bgImage.getWidth(this)) {
					for (int y = 0; y < size().height + bgImage.getHeight(this); y +=
								 bgImage.getHeight(this)) {
						offscreenG.drawImage(bgImage, x, y, this);
					}
				}

			} else {
				// Centered at natural size; an image larger than the applet starts at negative
				// offsets and is cropped.
				offscreenG.drawImage(bgImage, (size().width - bgImage
											   .getWidth(this)) / 2,
									 (size().height - bgImage.getHeight(this)) /
									 2, this);
			}
		}

		if (border) {

			for (int i = 0; i < borderC.length; i++) {

				offscreenG.setColor(borderC[i]);
				// Ring i is inset i pixels on each side; subtracting 2i+1 allows for drawRect
				// covering one pixel more than its width and height.
				offscreenG.drawRect(i, i, size().width - (i * 2 + 1),
									size().height - (i * 2 + 1));

			}

		}

		if (swirl)
			currColor = colors[hue];
		else
			currColor = textColor;

		offscreenG.setColor(currColor);

		try {
			if (digitsImage != null) {
				String current;
				// Each time character is drawn as its glyph cell; characters absent from
				// digitsOrder draw nothing but still use up a cell width.
				for (int i = 0; i < timeString.length(); i++) {
					current = timeString.substring(i, i + 1);
					if (digitsOrder.indexOf(current) != -1)
						offscreenG.drawImage(digits[digitsOrder.indexOf(current)],
											 xstart + i * charWidth, ystart,
											 charWidth, charHeight, this);
				}
			} else {
				offscreenG.drawString(timeString, xstart, ystart);
			}

		} catch (NullPointerException n) {
			System.out.println(n);
		}
		screen.drawImage(offscreenImg, 0, 0, this);
	}

	/**
	 * Builds hh, separator, mm, optional separator and ss, then optional am/pm, zero-padding each
	 * field; while blinking, the separators become spaces on alternate ticks.
	 */
	private final String getTime() {

		date = new Date();

		// The time portion of the GMT string begins one place earlier for a one-digit day, and
		// trim removes the leading space either way; adding 24 before the modulo keeps negative
		// offsets valid, so hour 2 with offset -5 gives (2-5+24)%24 = 21.
		if (timezone != 1234)

			hourInt = (Integer.parseInt(date.toGMTString().substring(11, 20).
										trim().substring(0, 2))
					   + timezone + 24) % 24;

		else
			hourInt = date.getHours();

		// am/pm is decided from the 24-hour value, before any 12-hour conversion.
		if (hourInt >= 12)
			ampm = "p" + (showM ? "m" : "");
		else
			ampm = "a" + (showM ? "m" : "");

		// In 12-hour mode both 0 and 12 become 12; 24-hour mode drops the suffix entirely.
		if (!military) {

			hourInt %= 12;

			if (hourInt == 0)
				hourInt = 12;

		} else
			ampm = "";

		// With the defaults, 21:05:07 becomes "09:05:07pm".
		return ( (hourInt < 10) ? ("0" + String.valueOf(hourInt))
				: String.valueOf(hourInt)) + (colon ? ":" : " ")
				+ ( (date.getMinutes() < 10)
				   ? ("0" + String.valueOf(date.getMinutes()))
				   : String.valueOf(date.getMinutes())) +

				(showSeconds ?
				 (colon ? ":" : " ")
				 + ( (date.getSeconds() < 10) ? ("0" + String.valueOf(date.
				getSeconds()))
					: String.valueOf(date.getSeconds())) : "") +

				(showAMPM ? ampm : "");
	}

	/** Shows the status message on mouse move and the about box on mouse release. */
	public boolean handleEvent(Event e) {
		switch (e.id) {
			case Event.MOUSE_MOVE:
				// Until the strip has been sliced, hovering shows its load status instead of the
				// applet name.
				if (!parsed && digitsImage != null)
					showStatus(digitStatus);
				else

					showStatus(
							 "JClock v2.4 \u00A9 1997 Pat Sample -- click for info");
				return true;
			case Event.MOUSE_UP:
				showDescription();
				return true;

			default:
				return false;
		}
	}

	/** Gets a boolean parameter named <i>name</i>. */
	public boolean getBooleanParameter(String name, boolean defaultValue) {

		String param;

		if ( (param = getParameter(name)) != null) {

			// Matching is case-insensitive; any other text, or no parameter, gives the default.
			if (param.toLowerCase().equals("true"))
				return true;

			else if (param.toLowerCase().equals("false"))
				return false;

		}

		return defaultValue;

	}

	/** Gets an integer parameter named <i>name</i>. */
	public int getIntegerParameter(String name, int defaultValue) {

		try {
			String intParam;

			// A leading plus sign is stripped before parsing; an absent or empty parameter throws
			// here and, like unparsable text, yields the default.
			if (getParameter(name).substring(0, 1).equals("+"))
				intParam = getParameter(name).substring(1,
						getParameter(name).length());
			else
				intParam = getParameter(name);

			if (intParam == null && !intParam.equals(""))
				return defaultValue;

			else
				return Integer.parseInt(intParam);

		} catch (Exception e) {
			return defaultValue;
		}

	}

	/** Gets a color parameter named <i>name</i>. */
	public Color getRGBColor(String name, Color defaultValue) {

		try {
			// Reads the value as hexadecimal RGB such as FF8000; an absent or unparsable value
			// gives the default.
			return new Color(Integer.parseInt(getParameter(name), 16));
		} catch (Exception e) {
			return defaultValue;
		}

	}

	/** Gets an image parameter named <i>name</i> */
	public Image getImageParameter(String name) {

		if (getParameter(name) != null && !getParameter(name).equals("")) {

			try {

				// An absolute URL is tried first; if it is malformed, the value is resolved
				// against the code base.
				return getImage(new URL(getParameter(name)));

			} catch (MalformedURLException e) {

				try {

					return getImage(new URL(getCodeBase(), getParameter(name)));

				} catch (MalformedURLException f) {

					return null;

				}
			}
		} else
			return null;
	}

	public String[][] getParameterInfo() {

		// Names only; showDescription prints each one beside its current value.
		String[][] info = {

				{"Color"},

				{"BGColor"},

				{"Face"},

				{"Style"},

				{"Size"},

				{"DigitWidth"},

				{"ShowSecs"},

				{"AMPM"},

				{"ShowM"},

				{"24Hour"},

				{"TimeZone"},

				{"Border"},

				{"BorderThickness"},

				{"InnerBorder"},

				{"OuterBorder"},

				{"ShiftDown"},

				{"ShiftRight"},

				{"Swirl"},

				{"BGImage"},

				{"DigitsImage"},

				{"DigitsOrder"},

				{"Tile"},

				{"Fit"},

				{"Blink"},

		};

		return info;

	}

	public String getAppletInfo() {

		return "JClock v2.4 \u00A9 1997 Pat Sample";

	}

	public void showDescription() {
		// The info box is built once and reused, so later clicks only show it again.
		if (about == null) {
			try {
				Class.forName("AboutBox");

			} catch (ClassNotFoundException e) {

				try {
					getAppletContext().showDocument(new URL(JClock.
							sourceLocation));
				} catch (MalformedURLException f) {
					System.out.println("Malformed URL: " + JClock.
									   sourceLocation);
				}
			}

			about = new AboutBox(this, "JClock");

			String info[][] = getParameterInfo();

			about.tell("Updates, documentation at:\n"

					   + "\t" + JClock.sourceLocation

					   + "\n\n"

					   + "Mail to:\tauthor@mail.example"

					   + "\n\n"

					   + "Document base:\t"

					   + getDocumentBase()

					   + "\n"

					   + "Code base:\t"

					   + getCodeBase()

					   + "\n\n"

					   + "Applet parameters:"

					   + "\n\n"

					   + "width = " + size().width + "\n"

					   + "height = " + size().height + "\n");

			about.links(JClock.sourceLocation, JClock.mattspage);

			// Appends every listed parameter with its raw value, which reads null when unset.
			for (int i = 0; i < info.length; i++) {

				about.tell(info[i][0] + " = "
						   + super.getParameter(info[i][0]) + "\n");

			}

		}
		about.show();
	}

}
