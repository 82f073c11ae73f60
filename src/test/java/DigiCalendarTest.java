/*
 * Exercises the calendar applet by building its parameters from a default set plus overrides,
 * hosting it through HostDouble, and checking the pixels it paints, the status text and documents
 * it passes to the host, and its package-visible fields. Most tests run the paint loop once
 * through startAndWait and stopAndJoin, then paint again under the applet's lock and inspect a
 * copy of the buffer. bounds() finds the extent of one exact colour, and assertInBox compares that
 * extent with an info parameter's box. Each test's frames are disposed afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the applet as its host does: stub and context, a displayable Frame, init(), start()/stop(),
// paint and the mouse handlers. Every applet here runs unregistered.
public class DigiCalendarTest
{
	/**
	 * The applet's bounds as set in applet(); pixel checks index the painted buffer with these.
	 */
	static final int WIDTH = 200, HEIGHT = 120;
	/**
	 * The default "bg" and "fg" colours as packed ARGB, so they compare directly with getRGB on
	 * the copied buffer.
	 */
	static final int BG = new Color( 10, 20, 30).getRGB(), FG = new Color( 200, 100, 50).getRGB();
	static final String NOTICE = "DigiCalendar (C) calendar-vendor.example 2006";
	static final String VENDOR = "http://www.calendar-vendor.example/cgi-bin/unregistered.cgi?p=DigiCalendar";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every frame made by applet() in the current test, kept so disposeFrames can release them.
	 */
	final List<Frame> frames = new ArrayList<Frame>();

	@After
	public void disposeFrames()
	{
		for (Frame frame : frames) frame.dispose();
	}


	/**
	 * Overrides come as name/value pairs; an odd count throws at overrides[i+1]. Each info value
	 * reads "x1 x2 y|r g b|font|style|size", the layout assertInBox parses.
	 */
	static Map<String, String> params( String... overrides)
	{
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put( "regcode", "");
		p.put( "loading", "1");
		p.put( "bgimage", "NONE");
		p.put( "bg", "10 20 30");
		p.put( "fg", "200 100 50");
		p.put( "outline", "0");
		p.put( "border", "0");
		p.put( "delay", "100");
		p.put( "url", "page.html|frameA");
		p.put( "yearinfo", "10 99 25|250 1 1|SansSerif|1|18");
		p.put( "monthinfo", "100 189 25|1 250 1|SansSerif|1|18");
		p.put( "dateinfo", "10 79 60|1 1 250|Serif|1|28");
		p.put( "dayinfo", "80 189 60|250 250 1|SansSerif|0|14");
		p.put( "timeinfo", "10 189 90|1 250 250|Monospaced|1|18");
		// An override of an existing name keeps its insertion position, so
		// aMissingParameterFailsInit still visits the names in this order.
		for (int i=0; i < overrides.length; i += 2) p.put( overrides[i], overrides[i+1]);
		return p;
	}

	HostDouble host( String... overrides) throws Exception
	{
		// The temporary folder is the document base, so relative bgimage and url values resolve
		// inside it.
		return new HostDouble( params( overrides), folder.getRoot().toURI().toURL());
	}

	/**
	 * The stub is set before init() because init() reads every parameter through it. addNotify
	 * makes the frame and applet displayable, which painted() needs for getGraphics() to return a
	 * context.
	 */
	DigiCalendar applet( HostDouble host)
	{
		DigiCalendar applet = new DigiCalendar();
		applet.setStub( host);
		Frame frame = new Frame();
		frames.add( frame);
		frame.setLayout( null);
		frame.add( applet);
		applet.setBounds( 0, 0, WIDTH, HEIGHT);
		frame.addNotify();
		applet.init();
		return applet;
	}

	// The run loop shows the reminder and opens the vendor page in the first 20 seconds of every
	// tenth minute, so a test that runs it starts outside that window.
	static void awayFromReminder() throws InterruptedException
	{
		while (true)
		{
			LocalTime now = LocalTime.now();
			int minute = now.getMinute() % 10, second = now.getSecond();
			// Waits while the clock is between ..9:55 and ..0:21, which covers the 20-second
			// window with a few seconds to spare on each side; at 12:30:15 the minute is 0 and the
			// second 15, so it sleeps.
			if (! ((minute == 0 && second <= 21) || (minute == 9 && second >= 55))) return;
			Thread.sleep( 500);
		}
	}

	// Starts the loop and waits for its first frame.
	static Thread startAndWait( DigiCalendar applet) throws Exception
	{
		awayFromReminder();
		applet.start();
		// The first frame must arrive within five seconds or the assertion below fails.
		long end = System.currentTimeMillis() + 5000;
		while ((applet.date == null)&&(System.currentTimeMillis() < end)) Thread.sleep( 10);
		assertNotNull( "the loop painted", applet.date);
		return applet.thread;
	}

	// stop() kills the loop's thread, so it is called while holding the applet, where the loop
	// cannot be inside paint.
	static void stopAndJoin( DigiCalendar applet, Thread loop) throws Exception
	{
		synchronized (applet)
		{
			applet.stop();
		}
		// The join is bounded, so a loop that does not end fails the assertion instead of hanging
		// the test.
		loop.join( 1000);
		assertFalse( loop.isAlive());
	}

	static void runOnce( DigiCalendar applet) throws Exception
	{
		stopAndJoin( applet, startAndWait( applet));
	}

	// Paints and copies the buffer while holding the applet, so no other paint overlaps.
	static BufferedImage painted( DigiCalendar applet)
	{
		synchronized (applet)
		{
			applet.paint( applet.getGraphics());
			// The copy keeps later paints by the loop or another call from changing the returned
			// pixels.
			BufferedImage b = (BufferedImage) applet.offscreenImage;
			return new BufferedImage( b.getColorModel(), b.copyData( null), b.isAlphaPremultiplied(), null);
		}
	}

	/**
	 * Returns the smallest rectangle covering every pixel in area whose value equals rgb exactly,
	 * or null if there is none; each match is unioned in with Rectangle.add.
	 */
	static Rectangle bounds( BufferedImage img, int rgb, Rectangle area)
	{
		Rectangle r = null;
		for (int y = area.y; y < area.y+area.height; y++)
			for (int x = area.x; x < area.x+area.width; x++)
				if (img.getRGB( x, y) == rgb)
				{
					if (r == null) r = new Rectangle( x, y, 1, 1);
					else r.add( new Rectangle( x, y, 1, 1));
				}
		return r;
	}

	static Rectangle bounds( BufferedImage img, int rgb)
	{
		return bounds( img, rgb, new Rectangle( 0, 0, img.getWidth(), img.getHeight()));
	}

	// The text of one info field lies centred in its x1..x2 box, on or just below its baseline.
	static Rectangle assertInBox( BufferedImage img, String info)
	{
		// The bar is escaped because String.split takes a regular expression.
		String[] f = info.split( "\\|");
		String[] box = f[0].split( " "), rgb = f[1].split( " ");
		int x1 = Integer.parseInt( box[0]), x2 = Integer.parseInt( box[1]), y = Integer.parseInt( box[2]);
		int size = Integer.parseInt( f[4]);
		Rectangle r = bounds( img, new Color( Integer.parseInt( rgb[0]), Integer.parseInt( rgb[1]), Integer.parseInt( rgb[2])).getRGB());
		assertNotNull( info, r);
		assertTrue( info+" "+r, (r.x >= x1)&&(r.x+r.width-1 <= x2));
		// The text must lie between size pixels above the baseline and size/3 below it; for
		// yearinfo (y 25, size 18) that is rows 7 to 31.
		assertTrue( info+" "+r, (r.y >= y-size)&&(r.y+r.height-1 <= y+size/3));
		// For yearinfo the box 10..99 has its centre at 54.5, and the text's centre must be within
		// 3 pixels of it.
		assertEquals( info+" "+r, (x1+x2)/2.0, r.getCenterX(), 3);
		return r;
	}


	@Test
	public void faceShowsTheDateInItsBoxesAndTheLoopTicksUntilStopped() throws Exception
	{
		DigiCalendar applet = applet( host());
		Thread loop = startAndWait( applet);

		Date seen = null;
		int frames = 0;
		// Polls every 5 ms for one second and counts each new Date object; at a delay of 100 about
		// ten frames are expected, and the 5 to 12 range allows for scheduling jitter.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep( 5))
		{
			if (applet.date != seen)
			{
				seen = applet.date;
				frames++;
			}
		}
		assertTrue( "frames in one second at delay 100: "+frames, (frames >= 5)&&(frames <= 12));

		stopAndJoin( applet, loop);
		seen = applet.date;
		// If the date object is unchanged 300 ms after stop, the loop no longer ticks.
		Thread.sleep( 300);
		assertSame( seen, applet.date);

		BufferedImage img = painted( applet);
		assertEquals( new SimpleDateFormat( "yyyy MMM d EEEE HH:mm:ss", Locale.ENGLISH).format( applet.date),
			applet.yearText+" "+applet.monthText+" "+applet.dateText+" "+applet.dayText+" "+applet.timeText);
		Map<String, String> p = params();
		for (String name : new String[] {"yearinfo", "monthinfo", "dateinfo", "dayinfo", "timeinfo"})
			assertInBox( img, p.get( name));
		assertEquals( BG, img.getRGB( 0, 0));
		// With outline and border both 0, no pixel may carry the fg colour.
		assertNull( "no outline or border", bounds( img, FG));
	}


	@Test
	public void outlineRingsTheTextAndBorderDrawsNestedRectangles() throws Exception
	{
		DigiCalendar applet = applet( host( "outline", "1", "border", "3"));
		runOnce( applet);
		BufferedImage img = painted( applet);

		Rectangle year = assertInBox( img, params().get( "yearinfo"));
		// The search area covers only the year box's surroundings, so the fg pixels of other
		// fields are not counted.
		Rectangle ring = bounds( img, FG, new Rectangle( 10, 4, 90, 30));
		assertEquals( new Rectangle( year.x-1, year.y-1, year.width+2, year.height+2), ring);

		// A border of 3 paints edge pixels 0..2 on every side in fg; pixel 3 inward must still be
		// background.
		for (int i=0; i < 3; i++)
		{
			assertEquals( FG, img.getRGB( i, HEIGHT-5));
			assertEquals( FG, img.getRGB( WIDTH-1-i, HEIGHT-5));
			assertEquals( FG, img.getRGB( 5, i));
			assertEquals( FG, img.getRGB( 5, HEIGHT-1-i));
		}
		assertEquals( BG, img.getRGB( 3, HEIGHT-5));
		assertEquals( BG, img.getRGB( 5, HEIGHT-4));
	}


	@Test
	public void backgroundImageIsLoadedByTheLoopAndTiled() throws Exception
	{
		// Every pixel of the tile differs, so a shifted or scaled tiling would fail the comparison
		// below.
		BufferedImage tile = new BufferedImage( 7, 5, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 7; x++)
				tile.setRGB( x, y, new Color( x*30, y*40, 100).getRGB());
		ImageIO.write( tile, "png", new File( folder.getRoot(), "tile.png"));

		HostDouble host = host( "bgimage", "tile.png");
		DigiCalendar applet = applet( host);
		runOnce( applet);
		assertTrue( host.status.toString(), host.status.contains( "Image 'tile.png' (7x5) ready"));

		BufferedImage img = painted( applet);
		// Only the bottom rows and left columns are checked, where no text is drawn; x % 7 and y %
		// 5 mean the tiles start at the origin.
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				if ((y >= 100)||(x < 6))
					assertEquals( x+","+y, tile.getRGB( x % 7, y % 5), img.getRGB( x, y));

		// An image that cannot be loaded leaves the plain background.
		host = host( "bgimage", "missing.png");
		applet = applet( host);
		runOnce( applet);
		assertTrue( host.status.toString(), host.status.contains( "Image 'missing.png' could not be loaded"));
		assertEquals( BG, painted( applet).getRGB( 1, 1));
	}


	@Test
	public void pointerShowsTheLinkOrPositionAndTheNoticeUntilItLeaves() throws Exception
	{
		HostDouble host = host( "border", "5");
		DigiCalendar applet = applet( host);
		runOnce( applet);
		int cyan = Color.cyan.getRGB();

		applet.mouseMove( null, 5, 7);
		assertEquals( "page.html", host.status.get( host.status.size()-1));
		Rectangle notice = bounds( painted( applet), cyan);
		assertNotNull( notice);
		// The notice's right edge must sit within 2 pixels of WIDTH-3-border, here 192.
		assertEquals( WIDTH-3-5, notice.x+notice.width, 2);
		assertTrue( notice.toString(), (notice.y+notice.height <= HEIGHT-5)&&(notice.y > HEIGHT-20));

		applet.mouseExit( null, 0, 0);
		assertEquals( NOTICE, host.status.get( host.status.size()-1));
		assertNull( bounds( painted( applet), cyan));

		// With the url set to NONE, the status shows the pointer position instead of a link.
		HostDouble noLink = host( "url", "NONE|_self");
		applet( noLink).mouseMove( null, 5, 7);
		assertEquals( "(5, 7)", noLink.status.get( noLink.status.size()-1));
	}


	@Test
	public void clickShowsTheLinkInItsTargetUnlessNone() throws Exception
	{
		HostDouble host = host();
		applet( host).mouseDown( null, 1, 1);
		assertEquals( "Connecting page.html...", host.status.get( host.status.size()-1));
		assertEquals( "[" + new URL( host.documentBase, "page.html") + " frameA]", host.documents.toString());

		HostDouble noLink = host( "url", "none.html|frameA");
		applet( noLink).mouseDown( null, 1, 1);
		assertTrue( noLink.documents.isEmpty());
	}


	@Test
	public void unregisteredCopyShowsTheReminderAndAClickOpensTheVendorPage() throws Exception
	{
		HostDouble host = host( "regcode", "NOT-A-CODE");
		DigiCalendar applet = applet( host);
		assertFalse( applet.registered);
		runOnce( applet);

		// Fixing the countdown makes the reminder text predictable for the pixel comparison.
		applet.countdown = 15;
		BufferedImage img = painted( applet);

		BufferedImage expected = new BufferedImage( WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics g = expected.getGraphics();
		g.setColor( Color.blue);
		g.fillRect( 0, 0, WIDTH, HEIGHT);
		g.setColor( Color.yellow);
		g.setFont( new Font( "Helvetica", Font.BOLD, 11));
		String line = "Click to register: 15";
		// The baseline works out to 60-30+16+13+20 = 79; only rows from 66 down are compared,
		// where this line is drawn.
		g.drawString( line, (WIDTH-g.getFontMetrics().stringWidth( line))/2, HEIGHT/2-30+16+13+20);
		for (int y = 66; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				assertEquals( x+","+y, expected.getRGB( x, y), img.getRGB( x, y));

		applet.mouseDown( null, 1, 1);
		assertEquals( "["+VENDOR+" _blank]", host.documents.toString());
		assertTrue( applet.registerClicked);
	}


	@Test
	public void listsSplitOnBarsAndSpacesSkippingEmptyFields() throws Exception
	{
		DigiCalendar applet = applet( host());
		// The empty field between the two bars is dropped, and runs of spaces count as one
		// separator.
		assertArrayEquals( new String[] {"a", "b"}, applet.splitList( "a||b"));
		assertArrayEquals( new int[] {1, 22}, applet.parseIntList( "  1   22 "));
		assertEquals( 0, applet.parseIntList( "   ").length);
	}


	@Test
	public void styleCodesSelectTheFontStyleAndAnUnknownCodeKeepsThePrevious() throws Exception
	{
		// Code 4 is expected to give plain. Month uses code 7 each time and is expected to match
		// the year's style, so an unknown code leaves the style from the previous field in place.
		int[] styles = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD+Font.ITALIC, Font.PLAIN};
		for (int code = 0; code < 5; code++)
		{
			DigiCalendar applet = applet( host( "yearinfo", "10 99 25|250 1 1|SansSerif|"+code+"|18",
				"monthinfo", "100 189 25|1 250 1|SansSerif|7|18"));
			assertEquals( styles[code], applet.yearFont.getStyle());
			assertEquals( styles[code], applet.monthFont.getStyle());
		}
	}


	@Test
	public void aMissingParameterFailsInit() throws Exception
	{
		// Removes one name per round from a fresh host and expects init() to throw a
		// RuntimeException.
		for (String name : params().keySet())
		{
			// bgimage is first read by run(), not init()
			if (name.equals( "bgimage")) continue;
			HostDouble host = host();
			host.params.remove( name);
			try
			{
				applet( host);
				fail( "init() without "+name);
			}
			catch (RuntimeException expected) {}
		}
	}
}
