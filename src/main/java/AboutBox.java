import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

/** The window JClock shows on a click: its text, and a button for each of its links. */
public class AboutBox extends Frame {

	private Applet applet;
	private TextArea text = new TextArea(20, 60);
	/**
	 * One column, with rows added as buttons come, so each link gets a full-width row.
	 */
	private Panel buttons = new Panel(new GridLayout(0, 1));

	public AboutBox(Applet applet, String title) {

		super(title);

		this.applet = applet;

		text.setEditable(false);

		add("Center", text);
		add("South", buttons);

		resize(480, 400);

		// Without this mask processWindowEvent is never called, because no WindowListener is
		// registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

	}

	/** Appends <i>message</i> to the text. */
	public void tell(String message) {

		text.appendText(message);

	}

	/** Adds a button for each URL, which opens it through the applet's context. */
	public void links(String first, String second) {

		buttons.add(new Button(first));
		buttons.add(new Button(second));

	}

	public boolean action(Event e, Object arg) {

		if (e.target instanceof Button) {

			try {
				// A Button's action argument is its label, so each label must be a complete URL.
				applet.getAppletContext().showDocument(new URL((String) arg));
			} catch (MalformedURLException f) {
				System.out.println("Malformed URL: " + arg);
			}

			// The event is consumed even when the URL is malformed, so it never reaches the
			// container.
			return true;

		}

		return false;

	}

	/** Hides the window when it is closed, so that it can be shown again. */
	protected void processWindowEvent(WindowEvent e) {

		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			hide();

		super.processWindowEvent(e);

	}

}
