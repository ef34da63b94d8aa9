/*
 * Provides the single full-screen canvas that hosts the current ScrollableScreen and forwards
 * paint, pointer, key and visibility events to it. In landscape mode the screen works in logical
 * coordinates that swap the physical width and height: painting goes through an off-screen buffer
 * of logical size that is drawn turned by 270 degrees, repaint areas are swapped onto the physical
 * axes and direction keys are remapped. Platform soft, fire and clear key codes are resolved
 * lazily on first use and cached until reset. The buffer is guarded by bufferLock because paint
 * and sizeChanged both touch it, and a screen must be set before events arrive, since every
 * forwarder calls it without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends Canvas {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static MainCanvas instance = null;
	private Image buffer = null;
	/**
	 * Held by paint while it fills and draws the buffer, and by sizeChanged while it drops it, so
	 * a resize never swaps the buffer during a paint.
	 */
	private Object bufferLock = new Object();

	public ScrollableScreen screen = null;

	/**
	 * Read from the LANDSCAPE_MODE setting at construction; changed afterwards only through
	 * setLandscape.
	 */
	private boolean landscape = false;

	private MainCanvas() {
		landscape = SettingsStore.getBoolean( "LANDSCAPE_MODE", false );
		reset();
	}

	/**
	 * Zeroing softKeyLeft is enough to force a fresh lookup, because initKeyCodes uses a non-zero
	 * softKeyLeft as its "already resolved" flag.
	 */
	public final void reset() {
		softKeyLeft = 0;
	}

	/**
	 * Raw platform key codes filled by initKeyCodes; a value of 0 means the platform defines no
	 * such key.
	 */
	public int softKeyLeft, softKeyRight, fireKey, clearKey;
	/**
	 * Resolves the key codes from the detected platform only when softKeyLeft is 0, so later calls
	 * return at once. Detection codes 0 and 1 share one mapping, and on the default branch
	 * softKeyLeft stays 0, so detection runs again on every call.
	 */
	private void initKeyCodes() {
		if ( softKeyLeft != 0 )
		{
			return;
		}
		switch ( PlatformDetector.detectPlatform() )
		{
		case 0:
		case 1: // Nokia
			softKeyLeft = -6;
			softKeyRight = -7;
			fireKey = -5;
			clearKey = 0;
			break;
		case 2: // Motorola
			softKeyLeft = -21;
			softKeyRight = -22;
			fireKey = -20;
			clearKey = 0;
			break;
		case 3: // Sony Ericsson
		{
			String platform = System.getProperty( "microedition.platform" );
			// On the listed models in landscape the soft keys use a different pair of codes; every
			// other model from this branch uses the portrait pair with the same fire and clear
			// codes.
			if ( landscape
			        && platform != null
			        && ( platform.indexOf( "W600" ) != -1
			                || platform.indexOf( "K800" ) != -1
			                || platform.indexOf( "K790" ) != -1
			                || platform.indexOf( "W850" ) != -1
			                || platform.indexOf( "W830" ) != -1 || platform
			                .indexOf( "W550" ) != -1 ) )
			{
				softKeyLeft = -7;
				softKeyRight = -14;
				fireKey = -5;
				clearKey = -11;
			}
			else
			{
				softKeyLeft = -6;
				softKeyRight = -7;
				fireKey = -5;
				clearKey = -11;
			}
			break;
		}
		case 4: // Siemens
			softKeyLeft = -1;
			softKeyRight = -4;
			fireKey = -26;
			clearKey = 0;
			break;
		case 5: // Samsung
			softKeyLeft = -6;
			softKeyRight = -7;
			fireKey = -5;
			clearKey = 0;
			break;
		case 6: // iDEN
			softKeyLeft = -20;
			softKeyRight = -21;
			fireKey = -23;
			clearKey = 0;
			break;
		case 7: // RIM
			softKeyLeft = -6;
			softKeyRight = -7;
			fireKey = -5;
			clearKey = 0;
			break;
		case 8: // LG
			softKeyLeft = -6;
			softKeyRight = -7;
			fireKey = -5;
			clearKey = -8;
			break;
		default:
			break; // Keys stay unassigned
		}
	}

	public static MainCanvas getInstance() {
		if ( instance == null )
		{
			instance = new MainCanvas();
		}

		return instance;
	}
	/**
	 * Example: on a 240 by 320 display in landscape this returns 320 and getLogicalHeight returns
	 * 240.
	 */
	public final int getLogicalWidth() {
		// Returns the physical height in landscape and the physical width otherwise.
		// getLogicalHeight mirrors it.
		return landscape ? getHeight() : getWidth();
	}

	public final int getLogicalHeight() {
		return landscape ? getWidth() : getHeight();
	}

	/**
	 * Takes an area in logical coordinates and swaps x with y and width with height to reach the
	 * physical axes before asking for a repaint.
	 */
	public final void repaintRegion( int x, int y, int width, int height ) {
		if ( landscape )
			repaint( y, x, height, width );
		else
			repaint( x, y, width, height );
	}

	/**
	 * The old screen is told it is hidden before the new one is told it is shown, then the canvas
	 * is repainted to show the new screen; the argument must not be null.
	 */
	public final void setScreen( final ScrollableScreen screen ) {
		if ( this.screen != null )
			this.screen.hideNotify();

		this.screen = screen;
		screen.showNotify();
		repaint();
	}

	public final void showNotify() {
		screen.showNotify();
		super.showNotify();
	}

	public final void hideNotify() {
		screen.hideNotify();
		super.hideNotify();
	}

	/**
	 * Run both by the platform and by setLandscape; each run clears the cached key codes and
	 * resets the current screen.
	 */
	public final void sizeChanged( final int w, final int h ) {
		// Prepare new buffer image next time we need one
		synchronized ( bufferLock )
		{
			// Setting the buffer to null makes the next landscape paint create one at the new
			// logical size.
			buffer = null;
		}

		reset();
		screen.reset();
		super.sizeChanged( w, h );
	}

	public final void setLandscape( final boolean land ) {
		if ( landscape != land )
		{
			// The landscape flag must change before sizeChanged runs so that the sizes it passes
			// are already in the new orientation.
			landscape = land;

			// Notify of new sizes
			sizeChanged( getLogicalWidth(), getLogicalHeight() );

			// Repaint
			repaint();
		}
	}

	public final void pointerDragged( final int x, final int y ) {
		screen.pointerDragged( x, y );
	}

	public final void pointerPressed( final int x, final int y ) {
		screen.pointerPressed( x, y );
	}

	public final void pointerReleased( final int x, final int y ) {
		screen.pointerReleased( x, y );
	}

	/**
	 * In portrait the screen paints straight to the display; in landscape it paints into the
	 * buffer, which is then drawn rotated.
	 */
	public final void paint( final Graphics g ) {
		if ( !landscape )
		{
			screen.paint( g );
		}
		else
		{
			synchronized ( bufferLock )
			{
				// Prepare image if needed
				if ( buffer == null )
				{
					// Example: with a 240 by 320 display the buffer is 320 by 240; turned by 270
					// degrees it covers the 240 by 320 display from the top left corner.
					buffer = Image.createImage( getLogicalWidth(),
					        getLogicalHeight() );
				}

				// Paint
				Graphics cg = buffer.getGraphics();
				// The buffer has the logical size, so the screen paints in its own coordinates;
				// the display's clip is the same size turned.
				cg.setClip( 0, 0, getLogicalWidth(), getLogicalHeight() );

				// The display clip is set before the screen paints so the later drawRegion covers
				// the whole turned area.
				g.setClip( 0, 0, getLogicalHeight(), getLogicalWidth() );
				screen.paint( cg );

				// Draw critical region of buffer to screen
				g.drawRegion( buffer, 0, 0, buffer.getWidth(),
				        buffer.getHeight(), Sprite.TRANS_ROT270, 0, 0,
				        Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	// Maps the soft, fire and clear keys to logical key codes
	public final int mapSoftKey( final int keyCode ) {
		// Key codes are resolved here on first use rather than at construction, and again after
		// each reset.
		initKeyCodes();

		if ( keyCode == softKeyLeft )
		{
			return -10000;
		}
		else
			if ( keyCode == softKeyRight )
			{
				return -10001;
			}
			else
				if ( keyCode == fireKey )
				{
					return -10002;
				}
				else
					if ( keyCode == clearKey )
					{
						return -10003;
					}
					else
					{
						return keyCode;
					}
	}

	/**
	 * Only in landscape, negative key codes whose game action is a direction are swapped for the
	 * key code of the direction turned a quarter, for example LEFT becomes the code for UP. Other
	 * codes are returned unchanged.
	 */
	private int mapGameAction( final int keyCode ) {
		if ( !landscape )
			return keyCode;

		// Check input
		try
		{
			// Character keys are not accepted
			if ( keyCode >= 0 )
			{
				return keyCode;
			}

			// getGameAction can throw IllegalArgumentException for a code that is not a valid key;
			// the catch below then lets the code pass unchanged.
			switch ( getGameAction( keyCode ) )
			{
			case Canvas.LEFT:
				return getKeyCode( Canvas.UP );
			case Canvas.RIGHT:
				return getKeyCode( Canvas.DOWN );
			case Canvas.UP:
				return getKeyCode( Canvas.RIGHT );
			case Canvas.DOWN:
				return getKeyCode( Canvas.LEFT );
			default:
				break;
			}
		}
		catch ( IllegalArgumentException e )
		{
		}

		return keyCode;
	}

	/**
	 * Every key event reaches the screen only after the landscape remapping.
	 */
	public final void keyPressed( final int keyCode ) {
		screen.keyPressed( mapGameAction( keyCode ) );
	}

	public final void keyRepeated( final int keyCode ) {
		screen.keyRepeated( mapGameAction( keyCode ) );
	}

	public final void keyReleased( final int keyCode ) {
		screen.keyReleased( mapGameAction( keyCode ) );
	}
}
