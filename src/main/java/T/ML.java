/*
 * Runs the book reader. startApp builds the Reader, shows the splash and then, once only, builds
 * the six-entry main menu, the chapter list from reader.titles and the Settings form. This object
 * listens to all three. commandAction routes each command to its screen by its type, its source
 * and the menu index. destroyApp, also reached through exitRequested, saves the reader's place.
 */
package T;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: Splash, then the main menu, from which every other screen is opened.
 */
public class ML extends MIDlet implements CommandListener
{
  List menu=null;
  private List chapters=null;
  private MenuExtend extend=null;
  private Reader reader=null;
  private Settings settings=null;

  /**
   * Entry n of Config.texts, whose entries are split on '|'.
   */
  static String Text(int n)
  {
    // Skips n separators, so each entry, the last one included, needs a '|' after it. For texts
    // "a|bc|d|" and n=1, From becomes 2 and the result is substring(2,4), which is "bc".
    int From=0;
    while(n-->0)
      From=Config.texts.indexOf('|',From)+1;
    return Config.texts.substring(From,Config.texts.indexOf('|',From));
  }

  protected void startApp()
  {
    // A second startApp, after a pause, finds the screens already built and keeps the same Reader.
    if(menu!=null)
      return;
    reader=new Reader(this);
    Splash splash=new Splash();
    splash.equals(this);
    Display.getDisplay(this).setCurrent(splash);
    menu=new List(getAppProperty("MIDlet-Name"),List.IMPLICIT,new String[]{Text(0),Text(1),Text(2),Text(3),Text(4),Text(5)},null);
    menu.setCommandListener(this);
    extend=new MenuExtend();
    extend.equals(this);
    extend.equals(menu);
    splash.equals(menu);
    chapters=new List(Text(0),List.IMPLICIT,reader.titles,null);
    chapters.setSelectCommand(new Command(Text(17),Command.ITEM,1));
    chapters.addCommand(new Command(Text(7),Command.BACK,1));
    chapters.setCommandListener(this);
    settings=new Settings(this,reader);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    if(reader!=null)
      reader.save();
  }

  final void exitRequested()
  {
    // destroyApp runs first so that the place is saved before notifyDestroyed ends the MIDlet.
    destroyApp(true);
    notifyDestroyed();
  }

  /**
   * Shows a text page with a command back to the main menu.
   */
  private void show(String Title,String Text)
  {
    Form page=new Form(Title);
    page.append(Text);
    page.addCommand(new Command(Text(7),Command.BACK,1));
    page.setCommandListener(this);
    Display.getDisplay(this).setCurrent(page);
  }

  public void commandAction(Command c,Displayable d)
  {
    // The order of these tests matters. Back is checked first because the chapter list also
    // carries one, and the chapter list comes before the SELECT_COMMAND test because it uses its
    // own select command, Text(17).
    if(c.getCommandType()==Command.BACK)
      Display.getDisplay(this).setCurrent(menu);
    else if(d==chapters)
      reader.open(chapters.getSelectedIndex(),0);
    else if(c!=List.SELECT_COMMAND)
      // the only other command on the menu is the one MenuExtend added
      Display.getDisplay(this).setCurrent(extend);
    else
      switch(menu.getSelectedIndex())
      {
        case 0:
          Display.getDisplay(this).setCurrent(chapters);
          break;
        case 1:
          // Читать resumes the chapter and offset that Reader.load read back or that scrolling
          // last set.
          reader.open(reader.chapter,reader.offset);
          break;
        case 2:
          settings.show();
          break;
        case 3:
          show(Text(3),Text(43));
          break;
        case 4:
          show(Text(4),Text(40)+Text(41)+Text(42));
          break;
        case 5:
          exitRequested();
      }
  }
}
