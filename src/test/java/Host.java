/*
 * Lets a JClock run outside a browser by playing its applet host. One dynamic proxy implements
 * both AppletStub and AppletContext, and every call on it lands in invoke, which dispatches on the
 * method name. Because getAppletContext returns that same proxy, one handler serves both roles.
 * Parameters come from the constructor's name and value pairs. Status text and requested documents
 * are recorded so tests can check them.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's part for tests, as javaws plays it: parameters, status, documents and images. */
final class Host implements InvocationHandler {

	/**
	 * Static, so it must be set before any Host resolves an image or a base URL.
	 */
	static URL codeBase;

	final JClock clock = new JClock();
	final Map<String, String> params = new HashMap<>();
	final List<URL> shown = new ArrayList<>();
	String status;

	Host(String... pairs) {

		// Pairs are read as name, then value; an odd count reaches past the array's end and
		// throws.
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);

		clock.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, this));

		Frame frame = new Frame();
		frame.add(clock);
		// addNotify gives the frame and the clock their native peers without showing the window.
		frame.addNotify();
		clock.setSize(300, 80);

	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {

		switch (method.getName()) {
			case "getParameter":
				// An unset name gives null, so the clock falls back to its own default.
				return params.get(args[0]);
			case "getAppletContext":
				return proxy;
			case "getCodeBase":
			case "getDocumentBase":
				return codeBase;
			case "isActive":
				return true;
			case "showStatus":
				status = (String) args[0];
				return null;
			case "showDocument":
				shown.add((URL) args[0]);
				return null;
			case "getImage":
				Image image = Toolkit.getDefaultToolkit().getImage((URL) args[0]);
				MediaTracker tracker = new MediaTracker(clock);
				tracker.addImage(image, 0);
				// Blocks until the image has loaded or failed, so the clock always gets a settled
				// image.
				tracker.waitForAll();
				return image;
			// Every other method answers null.
			default:
				return null;
		}

	}

}
