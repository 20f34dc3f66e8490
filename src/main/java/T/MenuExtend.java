/*
 * Builds an information form whose labels come from a UTF-16LE resource. Two equals calls link it
 * to the MIDlet and to the list it returns to. OK passes one label to platformRequest and shows
 * the outcome; Back restores the first text and shows the list.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

class MenuExtend extends Form implements CommandListener
{
	private MIDlet midlet = null ;
	private List next = null ;
	private String[] Texts = null ;
	private Command OKCommand = null ;

	MenuExtend()
	{
		super( "" ) ;
		try
		{
			// A missing or short resource throws; the exception is swallowed, leaving an empty
			// title and Texts null or partly filled.
			InputStream in = getClass().getResourceAsStream( "/T/MenuExtend.txt") ;
			// skip the byte-order mark
			int Data = ( in.read() + in.read() ) ;
			Texts = new String[11] ;
			for( int i = 0 ; i < Texts.length ; i++ )
			{
				Texts[i] = "" ;
				Data = in.read() ;
				// Characters arrive low byte first. A low byte of 13 or less, such as the CR of a
				// CRLF, ends the entry; the three reads after the loop consume the CR high byte
				// and both LF bytes.
				while( Data > 13 )
				{
					Texts[i] += ( char )( ( in.read() << 8 ) + Data ) ;
					Data = in.read() ;
				}
				// rest of the UTF-16LE line break
				in.read() ;
				in.read() ;
				in.read() ;
			}
			setTitle( Texts[0] ) ;
			in.close() ;
		}
		catch( Exception e )
		{
		}
	}

	// Receives the MIDlet on the first call and the list to return to on the second
	public boolean equals( Object obj )
	{
		if( midlet == null )
		{
			midlet = ( MIDlet )obj ;
		}
		else
		{
			if( next == null )
			{
				next = ( List )obj ;
				next.addCommand( new Command( getTitle() , Command.SCREEN , 7 ) ) ;
				OKCommand = new Command( Texts[1] , Command.OK , 1 ) ;
				addCommand( OKCommand ) ;
				addCommand( new Command( Texts[2] , Command.BACK , 2 ) ) ;
				append( Texts[4] + '\n' + Texts[5] ) ;
				setCommandListener( this ) ;
			}
		}
		return false ;
	}

	public void commandAction( Command c , Displayable d )
	{
		if( c.getCommandType() == Command.OK )
		{
			try
			{
				delete( 0 ) ;
				append( Texts[6] ) ;
				// A true result means the MIDlet must exit before the request is served, so the
				// longer message is shown. OK is then removed, but it stays after an exception.
				if( midlet.platformRequest( Texts[3] ) )
				{
					delete( 0 ) ;
					append( Texts[7] + '\n' + Texts[8] ) ;
				}
				else
				{
					delete( 0 ) ;
					append( Texts[7] ) ;
				}
				removeCommand( OKCommand ) ;
			}
			catch( Exception e )
			{
				delete( 0 ) ;
				append( Texts[9] + '\n' + Texts[10] ) ;
			}
		}
		else if( c.getCommandType() == Command.BACK )
		{
			delete( 0 ) ;
			append( Texts[4] + '\n' + Texts[5] ) ;
			Display.getDisplay( midlet ).setCurrent( next ) ;
		}
	}
}
