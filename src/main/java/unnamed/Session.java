/*
 * Runs one command session over a Transport. Incoming bytes arrive through onData, are decoded as
 * UTF-8 and are passed to an AtParser, which calls back into handleCommand. Each handled command
 * writes a text reply through send, which encodes it as UTF-8. Widget commands go through
 * routeWidget, which keeps one current CommandHandler and replaces it when it does not accept a
 * command. Transport callbacks close the session and, unless it was already closed, return to the
 * menu or report the failure.
 */
package unnamed;

import com.quarevo.AbstractMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class Session {
	/**
	 * Set to null by close; handleCommand ignores any parser that is not this one, so commands
	 * that arrive after close get no reply.
	 */
	private AtParser parser = null;

	public Transport connection = null;
	public CommandHandler widget = null;
	private String productName = null;
	/**
	 * Set by close and read by the transport callbacks to decide whether to return to the menu or
	 * show an error.
	 */
	private boolean closed = false;

	public Session( String productName ) {
		this.productName = productName;
		parser = new AtParser( this );
	}

	/**
	 * Runs under the session lock so it cannot overlap send or the connection check in onData; an
	 * exception from closing the transport is printed and the parser is still cleared.
	 */
	public final void close() {
		synchronized ( this )
		{
			closed = true;
			try
			{
				if ( connection != null )
				{
					connection.close();
					connection = null;
				}

				if ( parser != null )
				{
					parser = null;
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the message when there is no connection. A failure to encode or send is printed, and
	 * the caller is not told.
	 */
	public final synchronized void send( String msg ) {
		if ( connection == null )
			return;

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			OutputStreamWriter w = new OutputStreamWriter( out, "UTF-8" );

			for ( int i = 0, l = msg.length(); i < l; ++i )
			{
				w.write( msg.charAt( i ) );
			}

			// The writer buffers characters, so it must be flushed before the byte array is read
			// or the tail of the message would be missing.
			w.flush();

			byte[] data = out.toByteArray();

			connection.send( data );
		}

		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the model name returned for command 4. Returns "Unknown" when the platform property
	 * is missing, whatever the detected platform.
	 */
	private static String getPlatform() {
		String result = System.getProperty( "microedition.platform" );
		if ( result == null )
			return "Unknown";

		switch ( PlatformDetector.detectPlatform() )
		{
		case 4: // Siemens
			return result;
		case 1: // Nokia
		case 3: // Sony Ericsson
			// Keeps the text before the first slash; with no slash, indexOf gives -1, substring
			// throws, and the result becomes "Unknown".
			int delim = result.indexOf( '/' );
			try
			{
				result = result.substring( 0, delim );
			}
			catch ( IndexOutOfBoundsException e )
			{
				result = "Unknown";
			}

			return result;
		case 2: // Motorola
			// Uses the product property when it is non-empty; otherwise the break falls through to
			// return the full platform string.
			String product = System.getProperty( "funlights.product" );
			if ( product != null && product.length() > 0 )
				return product;
			break;
		case 6: // iDEN
			// Returns the model property as it is, which can be null.
			return System.getProperty( "iden.device.model" );
		default:
			break;
		}

		return result;
	}

	/**
	 * Turns the detection code into the manufacturer name returned for command 3, with "Unknown"
	 * for any other code.
	 */
	private static String getManufacturer() {
		switch ( PlatformDetector.detectPlatform() )
		{
		case 1:
			return "Nokia";
		case 5:
			return "Samsung";
		case 8:
			return "LG";
		case 2:
			return "Motorola";
		case 3:
			return "Sony Ericsson";
		case 4:
			return "Siemens";
		case 7:
			return "RIM";
		case 6:
			return "iDEN";
		default:
			break;
		}

		return "Unknown";
	}

	/**
	 * Answers each command code with a CRLF-terminated reply. Most query forms get a bare OK,
	 * unknown codes get ERROR, and code 20 gets no reply at all.
	 */
	public final void handleCommand( AtParser from, AtCommandParser command ) {
		if ( from != parser )
			return;

		switch ( command.getCommandCode() )
		{
		case 3: // Manufacturer
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
			}
			else
			{
				send( getManufacturer() + "\r\nOK\r\n" );
			}
			break;
		case 4: // Model
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
			}
			else
			{
				send( getPlatform() + "\r\nOK\r\n" );
			}
			break;
		case 9: // Product name
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
			}
			else
			{
				try
				{
					send( productName + "\r\nOK\r\n" );
				}
				catch ( Exception e )
				{
					send( "ERROR\r\n" );
					e.printStackTrace();
				}
			}
			break;
		case 10:
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
			}
			else
			{
				send( "OK\r\n*EAAI\r\n" );
			}
			break;
		case 2: // Application version and update check
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
				break;
			}
			// Falls back to a fixed version string when the application descriptor has no version.
			String version = AbstractMIDlet.instance.getAppProperty( "MIDlet-Version" );
			if ( version == null )
				version = "3.5.0";
			// With exactly one argument the current version is stored under
			// serverUpdateIsAvailable; with any other count the value is cleared to an empty
			// string. Storage failures are ignored, and the version is sent back either way.
			if ( command.getArgCount() == 1 )
			{
				try
				{
					SettingsStore.putSetting( "serverUpdateIsAvailable",
					        version );
				}
				catch ( Throwable t )
				{
				}
			}
			else
			{
				try
				{
					SettingsStore.putSetting( "serverUpdateIsAvailable", "" );
				}
				catch ( Throwable t )
				{
				}
			}
			send( version + "\r\nOK\r\n" );
			break;
		case 1:
			send( "OK\r\n" );
			break;
		case 5: // Configuration
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
				break;
			}

			// Sizes reported as huge_image_width and huge_image_height in the configuration reply
			// below.
			String huge_width = Integer.toString( ScrollableScreen
			        .getInitialWidth() );
			String huge_height = Integer.toString( ScrollableScreen
			        .getInitialHeight() );

			String pe = "";
			if ( PlatformDetector.detectPlatform() == 3 )
			{
				pe = "<true/>";
			}
			else
			{
				pe = "<false/>";
			}

			String imageFormat;
			// JPG is reported only when the JTWI version property exists, and PNG otherwise.
			if ( System.getProperty( "microedition.jtwi.version" ) != null )
			{
				imageFormat = "JPG";
			}
			else
			{
				imageFormat = "PNG";
			}
			// The reply is a run of key and value element pairs: class, image_format, pe, has_pen
			// and the two sizes, followed by OK.
			send( "<key>class</key><string>Java</string>" + "<key>image_format</key>"
			        + "<string>" + imageFormat + "</string>"
			        + "<key>pe</key>" + pe
			        + ( MainCanvas.getInstance().hasPointerEvents() ? "<key>has_pen</key><true/>"
			                : "<key>has_pen</key><false/>" )
			        + "<key>huge_image_width</key><integer>" + huge_width
			        + "</integer>"
			        + "<key>huge_image_height</key><integer>" + huge_height
			        + "</integer>\r\nOK\r\n" );
			break;
		case 14: // Character set
			if ( command.isQuery() )
				send( "+CSCS: (\"UTF-8\")\r\nOK\r\n" );
			else
				send( "OK\r\n" );
			break;
		case 15:
		case 16:
			// Errors from routeWidget, such as an unknown widget ID or a first argument that is
			// not a number, become an ERROR reply.
			try
			{
				routeWidget( command );
			}
			catch ( Exception ex )
			{
				send( "ERROR\r\n" );
				ex.printStackTrace();
			}
			break;

		case 17: // Play tone
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
			}
			else
			{
				AbstractMIDlet.instance.playTone();
				send( "OK\r\n" );
			}
			break;

		case 18: // Vibrate
			if ( command.isQuery() )
			{
				send( "OK\r\n" );
			}
			else
			{
				AbstractMIDlet.instance.vibrate();
				// Waits 200 ms after starting the vibration before replying OK.
				try
				{
					Thread.sleep( 200 );
				}
				catch ( InterruptedException e )
				{
				}
				send( "OK\r\n" );
			}
			break;

		case 12:
			send( "OK\r\n" );
			break;
		case 20:
			break;
		// Every command code not listed above gets an ERROR reply.
		default:
			send( "ERROR\r\n" );
			break;
		}
	}

	/**
	 * Keeps the current widget when it accepts the command. Otherwise command 15 creates a
	 * PagedListScreen and command 16 picks a widget type by the numeric ID in its first argument.
	 * Any other case throws, and the existing widget is left in place.
	 */
	private void routeWidget( AtCommandParser command ) throws Exception {
		// If this is not the widget to handle the command,
		if ( widget == null || !widget.accepts( command ) )
		{
			// Check if the command is OK
			int cmd = command.getCommandCode();
			if ( cmd == 15 )
			{
				widget = new PagedListScreen( this );
			}
			else
				if ( cmd == 16 )
				{
					// parseInt throws NumberFormatException when the first argument is not a
					// number; handleCommand turns that into an ERROR reply.
					int widgetId = Integer.parseInt( command.getArg( 0 ) );

					// If so, create the appropriate widget
					switch ( widgetId )
					{
					case 1: // message
						widget = new MessageScreen( this );
						break;
					case 2: // input text
						widget = new TextDialog( this );
						break;
					case 3: // Item
						widget = new ToggleItem( this );
						break;
					case 4: // Slider
						widget = new SliderDialog( this );
						break;
					case 5: // item
						widget = new ListItem( this );
						break;
					case 9: // Date Picker
						widget = new DatePicker( this );
						break;
					case 10: // Time Picker
						widget = new TimeEditScreen( this );
						break;
					case 11:
						widget = new InputBox( this );
						break;
					case 13: // Progress screen
						widget = new PollingScreen( this );
						break;
					case 14: // View file
						widget = new TextScreen( this );
						break;
					case 20: // tap gesture handler
					case 21:
						widget = new TapGestureHandler( this );
						break;
					case 30:
						widget = new MediaPlayerBar( this );
						break;
					default:
						throw new Exception( "Not a known widget ID" );
					}
				}
				else
				{
					throw new Exception( "Not a known widget command" );
				}
		}

		// Now give the command to the widget and display it
		if ( widget.handle( command ) )
		{
			// The widget is shown only when handle returns true, so a command can update a widget
			// without displaying it.
			widget.display();
		}
	}

	/**
	 * The transport check and the parser copy run under the lock; the parsing runs outside it,
	 * using the copied reference.
	 */
	public final void onData( Transport transport, byte[] data, int length ) {
		AtParser parser;
		synchronized ( this )
		{
			// The check runs under the lock because close() clears the connection and the parser.
			// Data from any other transport is dropped.
			if ( transport != connection )
				return;
			parser = this.parser;
		}

		// Only the first length bytes of the array are decoded.
		ByteArrayInputStream in = new ByteArrayInputStream( data, 0, length );
		InputStreamReader reader;
		try
		{
			reader = new InputStreamReader( in, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			// Falls back to the platform default encoding when UTF-8 is not supported.
			reader = new InputStreamReader( in );
		}

		parser.process( reader );
	}

	/**
	 * onConnectFailed, onStopped and onFinished all close the session. Only when it was not
	 * already closed do they move on, here by showing the error over the menu.
	 */
	public final void onConnectFailed( String error ) {
		if ( closed )
		{
			close();
		}
		else
		{
			close();

			UiHelper.showMessage( "Connect failed", error,
			        AbstractMIDlet.instance.menu );
		}
	}

	public final void onStopped() {
		if ( closed )
		{
			close();
		}
		else
		{
			close();

			AbstractMIDlet.instance
			        .navigate( AbstractMIDlet.instance.menu );
		}
	}

	public final void onFinished() {
		if ( closed )
		{
			close();
		}
		else
		{
			close();

			AbstractMIDlet.instance.navigate( AbstractMIDlet.instance.menu );
		}
	}

	/**
	 * A session closed before the connection completed just closes again. Otherwise it shows the
	 * negotiation progress and, for a transport mode other than 0, sends the opening greeting.
	 */
	public final void onConnected( Transport transport ) {
		if ( closed )
		{
			close();
		}
		else
		{
			AbstractMIDlet.instance.showProgress( "Connecting...",
			        "Negotiating" );
			if ( transport.getMode() != 0 )
			{
				send( "LoveMe\r\nOK\r\n" );
			}
		}
	}
}
