/*
 * Draws a calendar and clock panel inside a browser applet: init reads every position, color and
 * font from applet parameters, and start launches a thread whose run first waits for an optional
 * tiled background image and then repaints on a fixed delay. paint builds the year, month
 * abbreviation, day of month, weekday name and a zero-padded HH:MM:SS time into an offscreen image
 * and copies it to the screen in one call. Unless registered, run shows a countdown panel during
 * the first 20 seconds of every tenth minute. Mouse handlers update the status line, toggle a
 * hover notice and open either the configured link or a registration page. init must run before
 * paint, because paint uses the buffer and fonts that init builds.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The applet is its own Runnable: the thread made in start executes run, and the thread field also
 * serves as the stop signal that run checks on every pass.
 */
public class DigiCalendar extends Applet implements Runnable
{
	/**
	 * Drawing target for paint; it is created at the end of init and released in destroy.
	 */
	Graphics offscreenGraphics;
	Image offscreenImage;
	Thread thread = null;
	int width, height;
	/**
	 * Milliseconds between repaints; the required "delay" parameter replaces this default.
	 */
	int delay = 100;
	Image bgImage = null;
	String bgImageUrl;
	/**
	 * Set by run once background loading has finished or failed; until then paint draws nothing.
	 */
	boolean imageLoaded = false;
	/**
	 * Set by mouseMove and cleared by mouseExit; paint shows the notice line only while this is
	 * true and registered is false.
	 */
	boolean hovered = false;
	String linkUrl = null;
	String linkTarget;
	int border = 0;
	/**
	 * Value 1 shows a white "Loading" screen while a background image is fetched; any other value
	 * skips that screen.
	 */
	int loadingMode = 1;
	
	Date date;

	Color fgColor = new Color(0,0,0);
	Color bgColor = new Color(20,20,20);	
	
	int hours, minutes, seconds;
	Color yearColor = Color.blue;
	Color monthColor = Color.blue;
	Color dateColor = Color.blue;
	Color dayColor = Color.blue;
	Color timeColor = Color.blue;
	String yearText, monthText, dateText, dayText, timeText;
	Font yearFont, monthFont, dateFont, dayFont, timeFont;
	int yearX, yearY, yearWidth;
	int monthX, monthY, monthWidth;
	int dateX, dateY, dateWidth;
	int dayX, dayY, dayWidth;
	int timeX, timeY, timeWidth;
	
	String dayNames[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	String monthNames[]= {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	/**
	 * Any positive value turns on a one-pixel outline around each text; the size of the value is
	 * not otherwise used.
	 */
	int outlineWidth = 0;
	
	/**
	 * Seconds left in the current notice window, or 0 outside it; run writes it and paint and
	 * mouseDown read it.
	 */
	int countdown = 0;
	boolean registered = false;
	/**
	 * Once the user clicks during a countdown, this stops run from opening the registration page
	 * by itself.
	 */
	boolean registerClicked = false;
	


	//  INIT
	public final void init()
	{
		super.init();	

		// The applet size must be read before the buffer is created at the end of init, because
		// paint fills and tiles exactly width by height.
		width = size().width;
		height = size().height;
		resize( width, height);

		// Reads the required "regcode" parameter; trim on a null value would throw and abort init.
		checkRegistration();
		
		String param;


		param = getParameter("loading");
		// Every parameter read here is required: getParameter gives null for an absent one, and
		// parsing or trimming it then throws.
		loadingMode = Integer.parseInt( param);

		param = getParameter("bgimage");
		bgImageUrl = param;

		param = getParameter("bg");
		// Colors are written as three space-separated numbers, e.g. "20 20 20".
		int[] bgRgb = parseIntList( param);
		bgColor = new Color( bgRgb[0], bgRgb[1], bgRgb[2]);

		param = getParameter("fg");
		int[] fgRgb = parseIntList( param);
		fgColor = new Color( fgRgb[0], fgRgb[1], fgRgb[2]);
		
		param = getParameter("outline");
		outlineWidth = Integer.parseInt( param);
				
		param = getParameter("border");
		border = Integer.parseInt( param);

		param = getParameter("delay");
		delay = Integer.parseInt( param);	

		param = getParameter("url");
		param = param.trim();
		// The url parameter holds "address|target", and both parts must be present, or indexing
		// urlList[1] fails.
		String[] urlList = splitList( param);
		linkUrl = urlList[0];
		linkTarget = urlList[1];
		
		
		param = getParameter("yearinfo");
		// Each info parameter has five '|' fields: "x1 x2 y", "R G B", font name, style code,
		// size; the font name at index 2 is used as written.
		String[] yearInfo = splitList( param);

		param = yearInfo[0];
		int[] yearCoords = parseIntList( param);
		yearX = yearCoords[0];
		// The box width is inclusive: x1 = 10 and x2 = 59 give 50 pixels, and paint centres the
		// text in that box.
		yearWidth = yearCoords[1] - yearCoords[0] + 1;
		yearY = yearCoords[2];
		
		param = yearInfo[1];
		int[] yearRgb = parseIntList( param);
		yearColor = new Color( yearRgb[0], yearRgb[1], yearRgb[2]);
		
		param = yearInfo[3];
		int[] yearStyle = parseIntList( param);
		// Style codes 0 to 3 map to plain, bold, italic and bold italic; any other year code
		// leaves plain.
		int style = Font.PLAIN;
		if (yearStyle[0] == 0) style = Font.PLAIN;
		else if (yearStyle[0] == 1) style = Font.BOLD;
		else if (yearStyle[0] == 2) style = Font.ITALIC;
		else if (yearStyle[0] == 3) style = Font.BOLD + Font.ITALIC;
		
		param = yearInfo[4];
		int[] yearSize = parseIntList( param);
		yearFont = new Font( yearInfo[2], style, yearSize[0]);


		param = getParameter("monthinfo");
		String[] monthInfo = splitList( param);

		param = monthInfo[0];
		int[] monthCoords = parseIntList( param);
		monthX = monthCoords[0];
		monthWidth = monthCoords[1] - monthCoords[0] + 1;
		monthY = monthCoords[2];
		
		param = monthInfo[1];
		int[] monthRgb = parseIntList( param);
		monthColor = new Color( monthRgb[0], monthRgb[1], monthRgb[2]);
		
		// an unknown style value keeps the previous style
		param = monthInfo[3];
		int[] monthStyle = parseIntList( param);
		if (monthStyle[0] == 0) style = Font.PLAIN;
		else if (monthStyle[0] == 1) style = Font.BOLD;
		else if (monthStyle[0] == 2) style = Font.ITALIC;
		else if (monthStyle[0] == 3) style = Font.BOLD + Font.ITALIC;
		
		param = monthInfo[4];
		int[] monthSize = parseIntList( param);
		monthFont = new Font( monthInfo[2], style, monthSize[0]);


		param = getParameter("dateinfo");
		String[] dateInfo = splitList( param);

		param = dateInfo[0];
		int[] dateCoords = parseIntList( param);
		dateX = dateCoords[0];
		dateWidth = dateCoords[1] - dateCoords[0] + 1;
		dateY = dateCoords[2];
		
		param = dateInfo[1];
		int[] dateRgb = parseIntList( param);
		dateColor = new Color( dateRgb[0], dateRgb[1], dateRgb[2]);
		
		param = dateInfo[3];
		int[] dateStyle = parseIntList( param);
		if (dateStyle[0] == 0) style = Font.PLAIN;
		else if (dateStyle[0] == 1) style = Font.BOLD;
		else if (dateStyle[0] == 2) style = Font.ITALIC;
		else if (dateStyle[0] == 3) style = Font.BOLD + Font.ITALIC;
		
		param = dateInfo[4];
		int[] dateSize = parseIntList( param);
		dateFont = new Font( dateInfo[2], style, dateSize[0]);


		param = getParameter("dayinfo");
		String[] dayInfo = splitList( param);

		param = dayInfo[0];
		int[] dayCoords = parseIntList( param);
		dayX = dayCoords[0];
		dayWidth = dayCoords[1] - dayCoords[0] + 1;
		dayY = dayCoords[2];
		
		param = dayInfo[1];
		int[] dayRgb = parseIntList( param);
		dayColor = new Color( dayRgb[0], dayRgb[1], dayRgb[2]);
		
		param = dayInfo[3];
		int[] dayStyle = parseIntList( param);
		if (dayStyle[0] == 0) style = Font.PLAIN;
		else if (dayStyle[0] == 1) style = Font.BOLD;
		else if (dayStyle[0] == 2) style = Font.ITALIC;
		else if (dayStyle[0] == 3) style = Font.BOLD + Font.ITALIC;
		
		param = dayInfo[4];
		int[] daySize = parseIntList( param);
		dayFont = new Font( dayInfo[2], style, daySize[0]);


		param = getParameter("timeinfo");
		String[] timeInfo = splitList( param);

		param = timeInfo[0];
		int[] timeCoords = parseIntList( param);
		timeX = timeCoords[0];
		timeWidth = timeCoords[1] - timeCoords[0] + 1;
		timeY = timeCoords[2];
		
		param = timeInfo[1];
		int[] timeRgb = parseIntList( param);
		timeColor = new Color( timeRgb[0], timeRgb[1], timeRgb[2]);
		
		param = timeInfo[3];
		int[] timeStyle = parseIntList( param);
		if (timeStyle[0] == 0) style = Font.PLAIN;
		else if (timeStyle[0] == 1) style = Font.BOLD;
		else if (timeStyle[0] == 2) style = Font.ITALIC;
		else if (timeStyle[0] == 3) style = Font.BOLD + Font.ITALIC;
		
		param = timeInfo[4];
		int[] timeSize = parseIntList( param);
		timeFont = new Font( timeInfo[2], style, timeSize[0]);
		

		// Called after the size is known, so the buffer matches the applet area that paint covers.
		offscreenImage = createImage( width, height);
		offscreenGraphics = offscreenImage.getGraphics();
	}


	/**
	 * Splits on '|' with StringTokenizer, which drops empty fields: "a||b" gives two items, so an
	 * empty field shifts every later index.
	 */
	final String[] splitList( String list)
	{
		StringTokenizer token = new StringTokenizer( list, "|");
		String[] items = new String[token.countTokens()];
	
		for (int i=0; i < items.length; i++)
		{
			items[i] = token.nextToken();	
		}
		
		return items;
	}


	/**
	 * Splits on spaces and parses each token, so "10 59 30" gives {10, 59, 30}; runs of spaces
	 * count as one separator, and a non-numeric token throws NumberFormatException.
	 */
	final int[] parseIntList( String list)
	{
		StringTokenizer token = new StringTokenizer( list, " ");
		int[] items = new int[token.countTokens()];

		for (int i=0; i < items.length; i++)
		{
			items[i] = Integer.parseInt( token.nextToken());	
		}

		return items;
	}


	public final void start()
	{
		// A thread is created only when none is recorded, so repeated start calls do not stack
		// threads.
		if (thread == null)
		{
			thread = new Thread( this);
			thread.start();
		}
	}


	public final void stop()
	{
		if (( thread != null)&&(thread.isAlive()))
		{
			thread.stop();
		}

		// Clearing the field also ends the run loop, which keeps going only while the current
		// thread equals this field.
		thread = null;

		System.gc();
	}


	//  DESTROY
	public final void destroy()
	{
		// Releases the offscreen buffer and its graphics; paint must not run after this.
		if ( offscreenImage != null)
		{
			offscreenImage.flush();
		}
		offscreenImage = null;

		if ( offscreenGraphics != null)
		{
			offscreenGraphics.dispose();
		}
		offscreenGraphics = null;

		System.gc();
	}

	
	//  RUN
	public final void run()
	{
		// Background loading happens once, on the first run; later start calls skip straight to
		// the repaint loop.
		if ( ! imageLoaded)
		{
			Graphics tmpGraphics = getGraphics();

			// A bgimage value that begins with NONE, in any letter case, turns off the background
			// image and the loading screen.
			if ((loadingMode == 1)&&(! bgImageUrl.trim().toUpperCase().startsWith("NONE")))
			{
				tmpGraphics.setColor( Color.white);
				tmpGraphics.fillRect( 0, 0, width, height);

				tmpGraphics.setColor( Color.black);
				tmpGraphics.drawString(("Loading \""+bgImageUrl+"\"..."), 2+border, 30);
			}
			tmpGraphics.dispose();

			if (! bgImageUrl.trim().toUpperCase().startsWith("NONE"))
			{
				bgImage = getImage( getDocumentBase(), bgImageUrl);

				int w = -1, h = -1;

				// getWidth and getHeight return -1 until the image size is known, so this polls
				// every 20 ms. An image that cannot be named, loaded or decoded never gets a size:
				// bgImage is then null, and paint fills with bgColor.
				while ((bgImage != null)&&((w < 0)||(h < 0)))
				{
					w = bgImage.getWidth(this);
					h = bgImage.getHeight(this);

					if ((checkImage( bgImage, this) & (ERROR|ABORT)) != 0)
					{
						bgImage = null;
					}

					try
					{
						Thread.sleep( 20);
					}
					catch (Exception e) {}
				}

				// Reports the final size, or failure, in the browser status line.
				showStatus("Image '"+bgImageUrl+"' "+((bgImage != null) ? "("+w+"x"+h+") ready" : "could not be loaded"));
			}

			// Set even when loading failed, so paint proceeds and fills with bgColor instead.
			imageLoaded = true;
		}		

		System.gc();		
		
		// Forces a collection every 102 passes: the check gcc++ > 100 first holds when gcc is 101,
		// and then gcc is reset to 0.
		int gcc = 0;

		Graphics tmpGraphics = getGraphics();

		// Ends once stop clears or replaces thread.
		while ( Thread.currentThread() == thread)
		{
			if (gcc++ > 100) 
			{
				gcc = 0;
				System.gc();
			}

			paint( tmpGraphics);

			try
			{
				Thread.sleep( delay);
			}
			catch (InterruptedException e) {}

			if ((! registered))
			{
				Date date = new Date();

				// The notice window is any minute divisible by 10, at seconds 0 to 20: at 12:30:05
				// countdown becomes 15, and at 12:31:05 it becomes 0.
				if ((date.getMinutes() % 10 != 0)||(date.getSeconds() > 20))
				{
					countdown = 0;
				}
				else
				{
					countdown = 20 - date.getSeconds();

					// At seconds 18 to 20 without a click, the registration page opens in the
					// applet's own window, and this repeats on each pass until the window ends.
					if ((countdown < 3)&&(! registerClicked))
					{
						try
						{
							URL url = new URL( getDocumentBase(), "http://www.calendar-vendor.example/cgi-bin/unregistered.cgi?p=DigiCalendar");
							getAppletContext().showDocument( url);
						}
						catch (Exception exc)
						{
							exc.printStackTrace();	
						}
					}
				}
			}
		}
	}


	//  UPDATE
	public final synchronized void update( Graphics g)
	{
		// paint overwrites the whole buffer, so the default clear before painting is not needed;
		// skipping it avoids flicker.
		paint(g);
	}

	
	//  PAINT
	public final synchronized void paint( Graphics g)
    {
		if (! imageLoaded)
    	{
    		return;	
    	}

		// While a countdown runs, the notice panel replaces the whole display and the clock is not
		// drawn.
		if (countdown > 0)
		{
			offscreenGraphics.setColor( Color.blue);
			offscreenGraphics.fillRect( 0, 0, width, height);

			offscreenGraphics.setColor( Color.white);

			String[] countdownStr =
			{
				"\"DigiCalendar\"", "by",
				"www.calendar-vendor.example",
				"Click to register: "+countdown
			};

			// Four centred lines start 30 pixels above the middle, with gaps of 16, 13 and 20
			// pixels; for a height of 100, they sit at 20, 36, 49 and 69, and the last is yellow.
			int y = height/2-30;

			for (int i=0; i < countdownStr.length; i++)
			{
				if (i == 0)
					offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 14));
				else
					offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11));

				int textWidth = offscreenGraphics.getFontMetrics().stringWidth( countdownStr[i]);
				int x = (width-textWidth)/2;
				offscreenGraphics.drawString( countdownStr[i], x, y);

				if (i == 0)
				{
					y += 16;
				}
				else if (i == 2)
				{
					offscreenGraphics.setColor( Color.yellow);

					y += 20;
				}
				else
				{
					y += 13;
				}
			}

			g.drawImage( offscreenImage, 0, 0, this);

            return;
		}
		
		
		if (bgImage != null)
		{
			// Tiles the image across the applet, stepping by its own width and height, starting at
			// the top-left corner.
			for (int y = 0; y < height-1; y += bgImage.getHeight( this))
			{
				for (int x = 0; x < width-1; x += bgImage.getWidth( this))
				{
					offscreenGraphics.drawImage( bgImage, x, y, this);
				}
			}
		}
		else
		{
			offscreenGraphics.setColor(bgColor);
			offscreenGraphics.fillRect( 0, 0, width, height);
		}
		
		
		date = new Date();
		// getYear counts years from 1900, so 1900 is added to get the full year.
		yearText = ""+(date.getYear()+1900);
		offscreenGraphics.setFont( yearFont);
		
		// Centres the text in its box: a box of 50 and a text of 30 give an offset of 10, and a
		// text wider than the box gives a negative offset, so it starts left of x.
		int offSetX = (yearWidth-offscreenGraphics.getFontMetrics().stringWidth(yearText))/2;
		
		// The outline draws the text nine times at every offset from -1 to 1 in fgColor; the
		// colored text then goes on top.
		if (outlineWidth > 0)
		{
			offscreenGraphics.setColor(fgColor);
			
			for (int x = -1; x <= 1; x++)
			{
		    	for (int y = -1; y <= 1; y++)
	    		{
	    			offscreenGraphics.drawString(yearText, yearX+offSetX+x, yearY+y);
	    		}
	   		}
		 }

		offscreenGraphics.setColor(yearColor);
		offscreenGraphics.drawString(yearText, yearX+offSetX, yearY);
		
		// getMonth is 0-based and indexes monthNames directly; getDay below counts from 0 for
		// Sunday, matching dayNames.
		monthText = monthNames[date.getMonth()];
		offscreenGraphics.setFont( monthFont);
		offSetX = (monthWidth-offscreenGraphics.getFontMetrics().stringWidth(monthText))/2;

		if (outlineWidth > 0)
		{
			offscreenGraphics.setColor(fgColor);
			
			for (int x = -1; x <= 1; x++)
			{
	    		for (int y = -1; y <= 1; y++)
	   			{
    				offscreenGraphics.drawString(monthText, monthX+offSetX+x, monthY+y);
    			}
	   		}
		}
		
		offscreenGraphics.setColor(monthColor);
		offscreenGraphics.drawString(monthText, monthX+offSetX, monthY);
		
		dateText = ""+date.getDate();
		offscreenGraphics.setFont( dateFont);
		offSetX = (dateWidth-offscreenGraphics.getFontMetrics().stringWidth(dateText))/2;
		
		if (outlineWidth > 0)
		{
			offscreenGraphics.setColor(fgColor);
			
			for (int x = -1; x <= 1; x++)
			{
	    		for (int y = -1; y <= 1; y++)
	    		{
	    			offscreenGraphics.drawString(dateText, dateX+offSetX+x, dateY+y);
	    		}
	   		}
	   	}
	   		
	   	offscreenGraphics.setColor(dateColor);
		offscreenGraphics.drawString(dateText, dateX+offSetX, dateY);	
		
		dayText = dayNames[date.getDay()];
		offscreenGraphics.setFont( dayFont);
		offSetX = (dayWidth-offscreenGraphics.getFontMetrics().stringWidth(dayText))/2;
		
		if (outlineWidth > 0)
		{
			offscreenGraphics.setColor(fgColor);
			for (int x = -1; x <= 1; x++)
			{
		    	for (int y = -1; y <= 1; y++)
	    		{
	    			offscreenGraphics.drawString(dayText, dayX+offSetX+x, dayY+y);
	    		}
	   		}
	   	}
		
		offscreenGraphics.setColor(dayColor);
		offscreenGraphics.drawString(dayText, dayX+offSetX, dayY);

		hours = date.getHours();
		minutes = date.getMinutes();
		seconds = date.getSeconds();

		// Each field gets a leading zero under 10, so 9:05:07 becomes "09:05:07".
		if (hours < 10) timeText = "0"+hours+":";
		else timeText = hours+":";

		if (minutes < 10) timeText = timeText+"0"+minutes+":";
		else timeText = timeText+minutes+":";

		if (seconds < 10) timeText = timeText+"0"+seconds;
		else timeText = timeText+""+seconds;

		offscreenGraphics.setFont( timeFont);
		offSetX = (timeWidth-offscreenGraphics.getFontMetrics().stringWidth(timeText))/2;

		if (outlineWidth > 0)
		{
			offscreenGraphics.setColor(fgColor);
			for (int x = -1; x <= 1; x++)
			{
		    	for (int y = -1; y <= 1; y++)
	    		{
	    			offscreenGraphics.drawString(timeText, timeX+offSetX+x, timeY+y);
	    		}
	   		}
		}
		
		offscreenGraphics.setColor(timeColor);
		offscreenGraphics.drawString(timeText, timeX+offSetX, timeY);


		if (border != 0)
		{
			offscreenGraphics.setColor( fgColor);

			// Draws nested rectangles, each inset by one more pixel; a border of 3 draws them at
			// insets 0, 1 and 2.
			for (int i=0; i < border; i++)
			{
				offscreenGraphics.drawRect( i, i, width-1-(i*2), height-1-(i*2));
			}
		}

		if ( (registered == false) && (hovered == true ) )
		{
			offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11));

			String msg = "DigiCalendar (C) calendar-vendor.example 2006";
			int w = offscreenGraphics.getFontMetrics().stringWidth(msg);

			// The notice is right-aligned 3 pixels inside the border and drawn four times, one
			// pixel off in each direction in blue, then once in cyan on top.
			int x = width-w-3-border;
			int y = height-3-border;

			offscreenGraphics.setColor( Color.blue);
			offscreenGraphics.drawString(msg, x, y-1);
			offscreenGraphics.drawString(msg, x, y+1);
			offscreenGraphics.drawString(msg, x-1, y);
			offscreenGraphics.drawString(msg, x+1, y);

			offscreenGraphics.setColor( Color.cyan);
			offscreenGraphics.drawString(msg, x, y);
		}		
				
		g.drawImage( offscreenImage, 0, 0, this);
    }


	/**
	 * Walks the upper-cased input with a cycling key position. Each key digit or letter gives a
	 * shift from 0 to 35; another key character keeps the previous shift. For each input
	 * character, it finds the smallest j for which (j + shift) mod 36 names that character, and
	 * appends j as a base-36 digit. Example: key 'D' gives shift 13, and input '5' needs j = 28,
	 * since 41 mod 36 = 5, so 'S' is appended.
	 */
	private String keyedTransform( String instr, String key)
	{
		char ch;

		int i = 0, k = 0, tmp = 0;
		String s = "";
		int tl = key.length();

		String msg = instr.toUpperCase();
		key = key.toUpperCase();

		while (i < msg.length())
		{
			ch = key.charAt(k);
			
			if ((ch >= '0')&&(ch <= '9'))
				tmp = ch - '0';
			else if 
				((ch >= 'A')&&(ch <= 'Z'))
					tmp = ch - 'A' + 10;

			ch = msg.charAt(i);

			int j = 0;
		
			while( true)
			{
				if (((j+tmp) % 36) < 10)
					ch = (char)(((j+tmp) % 36) + '0');
				else 
					ch = (char)(((j+tmp) % 36) - 10 + 'A');

				if (msg.charAt(i) == ch)
				{
					// append the found offset as a base-36 digit
					if (j < 10)
						s += "" + j;
					else 
						s += ((char)(j-10 + 'A'));

					i++;
					k = (k+1) % tl;
					break;
				}

				j++;
			}
		}

		return s;
	}


	/**
	 * Scans backward and adds the base-36 value of each letter or digit, skipping other
	 * characters, until the given count of them has been added; "AB.1" with a count of 2 gives 1 +
	 * 11 = 12.
	 */
	private int checksumLast(String msg, int digits)
	{
		int i, n = msg.length(), sum = 0, k = 0;

		for (i=n-1; i >= 0; i--)
		{
			if 
				((msg.charAt(i) >= 'A')&&(msg.charAt(i) <= 'Z'))
				{
					sum += msg.charAt(i) - 'A' + 10;
					k++;
				}
				else if
					((msg.charAt(i) >= '0')&&(msg.charAt(i) <= '9'))
					{
						sum += msg.charAt(i) - '0';
						k++;
					}

			if (k >= digits) break;

		}

		return sum;		
	}


	/**
	 * Sets registered when the document host's last 12 alphanumerics sum to 230, or when a
	 * 20-character regcode passes the decoded-field check; otherwise registered stays false.
	 */
	private void checkRegistration()
	{
		String s, regcode;

		s = "";

		regcode = getParameter("regcode");
		regcode = regcode.trim();

		String hostname = getDocumentBase().getHost();

		hostname = hostname.toUpperCase();

		
  		if ((s.length() > 5)&&(s.compareTo(regcode) == 0))
  		{
  			registered = true;
  		}
  		else if ( checksumLast( hostname, 12) == 230)
  		{
			registered = true;
  		}
  		else if ( regcode.length() == 20)
  		{
  			// After decoding, the code is read as six decimal fields of widths 2, 3, 2, 3, 6 and
  			// 4; any field holding a letter makes the Integer constructor throw, which aborts
  			// init.
  			regcode = keyedTransform( regcode, "DigiCalendar");

  			int k;
  			Integer progid = new Integer( regcode.substring(0, 2));
  			k = progid.intValue();

  			Integer year = new Integer(regcode.substring(2, 5));
  			int y = year.intValue();

  			Integer month = new Integer( regcode.substring(5, 7));
  			int m = month.intValue();

  			Integer numDigits  = new Integer( regcode.substring(7, 10));
  			int nd = numDigits.intValue();

  			Integer id = new Integer( regcode.substring(10, 16));
  			int i = id.intValue();

  			Integer csum = new Integer( regcode.substring(16, 20));
  			int c = csum.intValue();

			int ls = 0;
			
			if (hostname.length() > 0)
				ls = checksumLast( hostname, k);
			else c = 4444;

			// The fourth field must be 982, and the last must equal (host sum × 982 + 4444) mod
			// 10000.
			if (( 982 == nd) && (c == (ls*nd+4444)%10000))
			{
				registered = true;

			}
  		}

  		// Prints the upper-cased host and the regcode, decoded when it had 20 characters, to the
  		// console.
  		System.out.println("proginfo: "+hostname+" "+regcode);
	}


	//  MOUSE EXIT
	public final boolean mouseExit(Event event, int x, int y)
	{
		// Leaving the applet clears the hover notice and resets the status line.
		if ( ! registered )
		{
			showStatus("DigiCalendar (C) calendar-vendor.example 2006");
		}
		else{	
			showStatus( "" );
		}

		hovered = false;
		repaint();
		
		return true;	
	}


	//  MOUSE MOVE
	public final boolean mouseMove(Event event, int x, int y)
	{
		hovered = true;

		// While hovering, the status line shows the link, or the pointer position when the link
		// starts with NONE.
		if ( ! linkUrl.trim().toUpperCase().startsWith("NONE"))
		{
			showStatus(linkUrl);
		}
		else
		{
			showStatus("("+x+", "+y+")");
		}

		repaint();

		return true;
	}


	//  MOUSE DOWN
	public final boolean mouseDown(Event event, int x, int y)
	{
		// During a countdown, a click opens the registration page in a new window and skips the
		// normal link.
		if (countdown > 0)
		{
			try
			{
				URL url = new URL( getDocumentBase(), "http://www.calendar-vendor.example/cgi-bin/unregistered.cgi?p=DigiCalendar");
				getAppletContext().showDocument( url, "_blank");
			}
			catch (Exception exc)
				{ exc.printStackTrace(); }

			registerClicked = true;

			return true;
		}

		if ( ! linkUrl.trim().toUpperCase().startsWith("NONE"))
		{
			try
			{
				URL url = null;

				showStatus("Connecting "+ linkUrl + "...");				
				// A relative link is resolved against the document base, and the page opens in the
				// frame named by the second url field.
				url = new URL( getDocumentBase(), linkUrl);
				getAppletContext().showDocument( url, linkTarget);
			}
			catch (Exception exc)
				{ exc.printStackTrace(); }
		}

		return true;
	}
}
