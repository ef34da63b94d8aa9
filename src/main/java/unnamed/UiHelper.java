/*
 * Provides static drawing and text helpers for screens. showMessage opens a text screen that
 * returns to a given screen on select or back. wrapText splits text into lines that fit a pixel
 * width, and drawOutlinedString draws text with a one-pixel outline around it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiHelper {
	/**
	 * Both select and back on the message return to prevScreen, which must not be null.
	 */
	public static void showMessage( String title, String message,
	        final ScrollableScreen prevScreen ) {
		ActionListener action = new ActionListener() {
			public final void onSelect( ActionScreen source ) {
				prevScreen.display();
			}

			public final void onBack( ActionScreen source ) {
				prevScreen.display();
			}
		};

		TextScreen screen = new TextScreen( action );
		screen.setTitle( title );
		screen.setText( message );
		screen.display();
	}

	/**
	 * Greedy wrap by summed character widths. A line breaks at the last space when there is one
	 * and inside the word otherwise, and each \r or \n ends a line, so a \r\n pair yields an empty
	 * line between. The text left at the end is always added, so empty text gives one empty
	 * string.
	 */
	public static String[] wrapText( Font font, String text, int maxWidth,
	        int indentWidth, int indentLines ) {
		Vector messageVector = new Vector();

		char[] chars = new char[ text.length() ];
		text.getChars( 0, text.length(), chars, 0 );

		int messageWidth = 0;
		int lastSpaceIter = -1;

		int messageStartIter = 0;
		int spaceWidth;
		// messageHeight grows by this amount per finished line, and indentLines is compared with
		// that pixel total. Example: with a font height of 12 the step is 14, and indentLines 20
		// narrows the first two lines, at heights 0 and 14.
		int lineHeight = font.getHeight() + 2;
		int messageHeight = 0;

		for ( int i = 0; i < chars.length; i++ )
		{
			char currentChar = chars[ i ];

			switch ( currentChar )
			{
			// Falls through to default on purpose: a space records a break point and is then
			// measured like any other character.
			case ' ':
				lastSpaceIter = i;
			default:
				spaceWidth = font.charWidth( currentChar );
				messageWidth += spaceWidth;

				int maxStringWidth;
				// Lines narrowed by the indent lose its absolute value, so a negative indentWidth
				// narrows them as much as a positive one.
				if ( messageHeight < indentLines )
				{
					maxStringWidth = ( maxWidth - ( indentWidth > 0 ? indentWidth
					        : -indentWidth ) );
				}
				else
				{
					maxStringWidth = maxWidth;
				}

				// A width limit of 0 or below turns off wrapping, so only line breaks split the
				// text.
				if ( maxStringWidth > 0 && messageWidth > maxStringWidth )
				{
					if ( lastSpaceIter != -1 )
					{
						String curMsg = text
						        .substring( messageStartIter, lastSpaceIter );
						messageVector.addElement( curMsg );

						messageHeight += lineHeight;

						// The line ends before the space, and scanning resumes after it. The
						// characters already measured after the space are measured again, because
						// the width restarts at 0.
						i = lastSpaceIter;
						messageStartIter = i + 1;
						messageWidth = 0;
						lastSpaceIter = -1;
					}
					else
					{
						String curMsg = text.substring( messageStartIter, i );
						messageVector.addElement( curMsg );

						messageHeight += lineHeight;

						messageStartIter = i;
						// Stepping back makes the loop measure the overflowing character again as
						// the first one of the new line.
						i--;
						messageWidth = 0;
					}
				}
				break;
			// A line break ends the current line without its break character and forgets any
			// earlier space.
			case '\n':
			case '\r':
				// Add current string
				String curMsg = text.substring( messageStartIter, i );
				messageVector.addElement( curMsg );
				messageHeight += lineHeight;

				messageStartIter = i + 1;
				messageWidth = 0;
				lastSpaceIter = -1;
				break;
			}
		}

		// Add the last message to the vector
		messageVector
		        .addElement( text.substring( messageStartIter, chars.length ) );

		// Adjusts output's size
		String[] result = new String[ messageVector.size() ];
		messageVector.copyInto( result );

		return result;
	}

	/**
	 * Draws the text in the outline colour at the eight one-pixel offsets, then in the main colour
	 * at the exact point, so the centre covers the outline copies. The graphics is left set to the
	 * main colour.
	 */
	public static void drawOutlinedString( Graphics g, String text, int x,
	        int y, int anchor, int color, int outline ) {
		// Choose colors
		g.setColor( outline );

		// Draw the outline, on all directions
		// UP
		g.drawString( text, x, y - 1, anchor );

		// UP-RIGHT
		g.drawString( text, x + 1, y - 1, anchor );

		// RIGHT
		g.drawString( text, x + 1, y, anchor );

		// DOWN-RIGHT
		g.drawString( text, x + 1, y + 1, anchor );

		// DOWN
		g.drawString( text, x, y + 1, anchor );

		// DOWN-LEFT
		g.drawString( text, x - 1, y + 1, anchor );

		// LEFT
		g.drawString( text, x - 1, y, anchor );

		// UP-LEFT
		g.drawString( text, x - 1, y - 1, anchor );

		// Then the inside of the string
		g.setColor( color );
		g.drawString( text, x, y, anchor );
	}
}
