/*
 * Acts as both stub and context: getAppletContext returns this same object, parameters come from
 * the map given at construction, and one URL serves as both the code base and the document base.
 * Status and document requests go into synchronized lists because the applet's loop thread may
 * append while the test thread reads them.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// The test's own applet host: serves the parameters and the document base, loads images with the
// AWT toolkit, and records what the applet hands to showStatus and showDocument.
public class HostDouble implements AppletStub, AppletContext
{
	final Map<String, String> params;
	final URL documentBase;
	/**
	 * Entries are in call order, so tests read the last one to get the latest status.
	 */
	final List<String> status = Collections.synchronizedList( new ArrayList<String>());
	final List<String> documents = Collections.synchronizedList( new ArrayList<String>());

	HostDouble( Map<String, String> params, URL documentBase)
	{
		this.params = params;
		this.documentBase = documentBase;
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return documentBase; }
	public String getParameter( String name) { return params.get( name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize( int width, int height) {}

	public AudioClip getAudioClip( URL url) { return null; }
	/**
	 * Toolkit.createImage returns at once and loads the image lazily.
	 */
	public Image getImage( URL url) { return Toolkit.getDefaultToolkit().createImage( url); }
	public Applet getApplet( String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	/**
	 * Records the URL with a trailing space and no target, so both overloads produce "url target"
	 * strings.
	 */
	public void showDocument( URL url) { documents.add( url+" "); }
	public void showDocument( URL url, String target) { documents.add( url+" "+target); }
	public void showStatus( String text) { status.add( text); }
	public void setStream( String key, InputStream stream) {}
	public InputStream getStream( String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
