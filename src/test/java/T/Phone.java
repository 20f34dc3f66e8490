package T;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless phone, as the phone loads it, and drives
 * it through the emulator's display.
 */
class Phone
{
  /**
   * The id of the last start, whose stores are kept for a restart.
   */
  private static String last="";

  /**
   * Deletes the RecordStore files below f, so that the next start is a first run.
   */
  private static void clear(File f)
  {
    // listFiles gives null for a plain file, which ends the recursion.
    File[] In=f.listFiles();
    for(int i=0;In!=null&&i<In.length;i++)
      clear(In[i]);
    if(f.isFile())
      f.delete();
  }

  /**
   * Starts T.ML; the same id gives the same RecordStores, so a second start is a restart.
   */
  static void start(String id) throws Exception
  {
    // Ends a running MIDlet first. Its destroyApp saves the reader's place.
    if(MIDletBridge.getCurrentMIDlet()!=null)
      MIDletBridge.getMIDletAccess().destroyApp(true);
    // A new id wipes every kept store. The same id keeps them.
    if(!id.equals(last))
      clear(new File(System.getProperty("user.home"),".microemulator"));
    last=id;
    // "file" keeps the RecordStores on disk, under the id's name.
    Headless.main(new String[]{"--rms","file","--id",id,"T.ML"});
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /**
   * Waits up to five seconds for a screen whose title starts with the given text; null waits for
   * the main menu.
   */
  static Displayable waitFor(String title) throws Exception
  {
    // 100 tries of 50 ms make five seconds.
    for(int i=0;i<100;i++,Thread.sleep(50))
    {
      Displayable d=display().getCurrent();
      // The main menu is known by its first entry.
      if(title==null?d instanceof List&&((List)d).getString(0).equals("Список глав"):d!=null&&d.getTitle()!=null&&d.getTitle().startsWith(title))
        return d;
    }
    throw new AssertionError("no screen "+title+", but "+display().getCurrent());
  }

  static void key(int code) throws Exception
  {
    display().keyPressed(code);
    display().keyReleased(code);
    // Lets the program handle the key before the test goes on.
    Thread.sleep(100);
  }

  /**
   * Waits up to five seconds for the reader.
   */
  static void reader() throws Exception
  {
    for(int i=0;i<100&&!(display().getCurrent() instanceof Canvas);i++)
      Thread.sleep(50);
    if(!(display().getCurrent() instanceof Canvas))
      throw new AssertionError("no reader, but "+display().getCurrent());
  }

  /**
   * What the screen shows now, as pixels.
   */
  static int[] screen() throws Exception
  {
    // Lets a pending repaint finish.
    Thread.sleep(100);
    Displayable d=display().getCurrent();
    Image i=Image.createImage(d.getWidth(),d.getHeight());
    display().paint(i.getGraphics());
    int[] Pixels=new int[d.getWidth()*d.getHeight()];
    i.getRGB(Pixels,0,d.getWidth(),0,0,d.getWidth(),d.getHeight());
    return Pixels;
  }

  /**
   * Starts the MIDlet and passes the splash.
   */
  static void menu(String id) throws Exception
  {
    start(id);
    key('5');
    waitFor(null);
  }

  /**
   * Starts the MIDlet and opens Читать.
   */
  static void read(String id) throws Exception
  {
    menu(id);
    select(1);
    reader();
  }

  /**
   * Chooses entry n of the List on the screen.
   */
  static void select(int n) throws Exception
  {
    List l=(List)display().getCurrent();
    l.setSelectedIndex(n,true);
    display().commandAction(List.SELECT_COMMAND,l);
    Thread.sleep(100);
  }

  /**
   * Gives the current screen the command with this label.
   */
  static void command(String label) throws Exception
  {
    Displayable d=display().getCurrent();
    // Displayable has no public way to list its commands, so the emulator's getCommands is called
    // by reflection.
    Method m=Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    Vector v=(Vector)m.invoke(d);
    for(int i=0;i<v.size();i++)
      if(((Command)v.elementAt(i)).getLabel().equals(label))
      {
        display().commandAction((Command)v.elementAt(i),d);
        Thread.sleep(100);
        return;
      }
    throw new AssertionError("no command "+label+" on "+d.getTitle());
  }

  /**
   * Calls a method of the program's own, which the phone's class loader holds.
   */
  static Object call(Object o,String name,Object... args) throws Exception
  {
    // The first method with that name is used, so overloads are not told apart.
    for(Method m:o.getClass().getDeclaredMethods())
      if(m.getName().equals(name))
      {
        m.setAccessible(true);
        // Boxed int arguments are unboxed by invoke.
        return m.invoke(o,args);
      }
    throw new AssertionError(name);
  }

  static void set(Object o,String name,Object value) throws Exception
  {
    Field f=o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o,value);
  }

  static Object field(Object o,String name) throws Exception
  {
    Field f=o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
