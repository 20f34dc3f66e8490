package T;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The reader: the book's chapters, /Book/0.., each a style block in SF.readStyles' format and then
 * Windows-1251 text, laid into lines and drawn through SF. The place (chapter and the offset of the
 * top line) and the bookmarks are kept in the RecordStore.
 */
final class Reader extends Canvas implements Runnable,CommandListener
{
  private static final int MARGIN=2;
  private static final String VOWELS="аеёиоуыэюяАЕЁИОУЫЭЮЯ";
  // the settings' bits in options, in the order of Settings' check boxes
  private static final int LIGHT=1,AUTOSCROLL_LIGHT=2,VIBRATE=4,SMOOTH=8,SYLLABLES=32,JUSTIFY=64;
  private final ML midlet;
  private SF sf;
  /**
   * 16 is по словам, the first of Settings' exclusive pair. SYLLABLES is the other one.
   */
  int options=16;
  // the book's letter and background colours, and their brightness 0..10
  int letters=Config.letterColor,background=Config.backgroundColor,brightness=10;
  final String[] titles;
  int chapter=0,offset=0;
  private String text=null;
  // what the page shows instead of the text while a chapter loads or a search runs
  private String status=null;
  // start offset of each line in the chapter
  private int[] lines=new int[64];
  private int count=0,top=0;
  // pixels the page is moved up by smooth autoscroll
  private int shift=0;
  // chapter and offset that the loading thread opens (-1: the chapter's end) or searches from
  private int wantChapter,wantOffset;
  private boolean searching=false;
  // the last search and its last hit
  private String query=null;
  private int hitChapter,hitOffset;
  // bookmark n is (chapter+1)<<24|offset, 0 when not set
  private final int[] marks=new int[10];
  // '*' or '#' when the key before was one of them
  private int prefix=0;
  private Timer timer=null;
  private int delay=1000;
  // length of each chapter, read when first needed
  private int[] sizes=null;

  Reader(ML midlet)
  {
    this.midlet=midlet;
    setFullScreenMode(true);
    load();
    apply();
    Vector V=new Vector();
    try
    {
      // The added '\n' ends the last title, so a file without a final line end still gives every
      // title. Without the file there are no titles.
      String All=decode(getClass().getResourceAsStream("/Book/titles"))+'\n';
      for(int p=0,q;(q=All.indexOf('\n',p))>=0;p=q+1)
        V.addElement(All.substring(p,q));
    }
    catch(Exception e)
    {
    }
    titles=new String[V.size()];
    V.copyInto(titles);
  }

  /**
   * Puts the settings in force: the colours at their brightness, and a new SF for the font.
   */
  void apply()
  {
    // paint reads the colours from Config, so a change shows only after apply.
    Config.letterColor=dim(letters);
    Config.backgroundColor=dim(background);
    sf=new SF(midlet,0,0,getWidth(),getHeight());
  }

  private int dim(int Colour)
  {
    int Dim=Colour&0xFF000000;
    for(int Shift=0;Shift<24;Shift+=8)
      Dim|=(Colour>>Shift&255)*(brightness+10)/20<<Shift;
    return Dim;
  }

  /**
   * Reads the rest of a Windows-1251 stream: 0xC0.. are Config.firstLetter.., 0xA0..0xBF SF.MIDDLECHARS.
   */
  private static String decode(InputStream in) throws Exception
  {
    StringBuffer s=new StringBuffer();
    for(int b;(b=in.read())>=0;)
      s.append(b>=0xC0?(char)(b-0xC0+Config.firstLetter):b>=0xA0?SF.MIDDLECHARS.charAt(b-0xA0):(char)b);
    in.close();
    return s.toString();
  }

  /**
   * Chapter n's text; its style block goes to sf when Styles is set and is skipped otherwise.
   */
  private String read(int n,boolean Styles) throws Exception
  {
    InputStream in=getClass().getResourceAsStream("/Book/"+n);
    if(Styles)
      sf.readStyles(in);
    else
    {
      // Skips exactly the style block, so decode starts at the text and search offsets match
      // read(n,true). For example, a count of 2 skips 4 bytes, then a three-byte little-endian
      // count of 2 skips 14.
      int Count=in.read();
      in.skip((Count-1)*4);
      Count=in.read()|in.read()<<8|in.read()<<16;
      in.skip(Count*7);
    }
    return decode(in);
  }

  /**
   * Shows "подготовка..." and opens chapter n at offset pos (-1: its last page) in another thread.
   */
  void open(int n,int pos)
  {
    // 8 is подготовка..., shown until the chapter is laid out.
    work(n,pos,8);
  }

  /**
   * Shows "поиск..." and looks for the query from offset pos of chapter n on.
   */
  private void search(int n,int pos)
  {
    // Tells run() to search before it opens the hit.
    searching=true;
    work(n,pos,10);
  }

  private void work(int n,int pos,int title)
  {
    wantChapter=n;
    wantOffset=pos;
    status=ML.Text(title);
    repaint();
    Display.getDisplay(midlet).setCurrent(this);
    // Reading and layout run off the event thread. keyPressed ignores keys while status is set.
    new Thread(this).start();
  }

  /**
   * Shows Text(message) and then next, once the change of screen that work() asked for is done.
   */
  private void alert(final int message,final AlertType type,final Displayable next)
  {
    Display.getDisplay(midlet).callSerially(new Runnable()
    {
      public void run()
      {
        Display.getDisplay(midlet).setCurrent(new Alert(null,ML.Text(message),null,type),next);
      }
    });
  }

  public void run()
  {
    try
    {
      // Each chapter is searched from wantOffset, the next ones from 0. Past the last chapter an
      // alert shows and the page that was shown stays.
      while(searching)
      {
        if(wantChapter>=titles.length)
        {
          searching=false;
          status=null;
          alert(11,AlertType.INFO,this);
          return;
        }
        int Hit=read(wantChapter,false).indexOf(query,wantOffset);
        if(Hit>=0)
        {
          searching=false;
          hitChapter=wantChapter;
          // The hit is kept so that # 0 searches on from just after it.
          hitOffset=wantOffset=Hit;
        }
        else
        {
          wantChapter++;
          wantOffset=0;
        }
      }
      text=read(wantChapter,true);
      chapter=wantChapter;
      layout();
      // the line that holds the offset goes to the top
      top=count-1;
      // For example, with lines starting at 0, 40 and 85, offset 50 gives top 1.
      while(top>0&&lines[top]>wantOffset)
        top--;
      if(wantOffset<0)
        top=Math.max(0,count-rows());
      // The kept offset is moved to the start of its line.
      offset=lines[top];
      status=null;
      repaint();
    }
    catch(OutOfMemoryError e)
    {
      // Message 38 for a chapter too big for memory, and 9 for any other failure.
      fail(38);
    }
    catch(Exception e)
    {
      fail(9);
    }
  }

  private void fail(int message)
  {
    // Clearing text makes paint show nothing. Chapter and offset 0 mean Читать and the saved place
    // start at the book's beginning.
    text=status=null;
    searching=false;
    autoscroll(false);
    chapter=offset=0;
    alert(message,AlertType.ERROR,midlet.menu);
  }

  /**
   * Breaks the chapter into lines that fit between the margins: after the last space that fits, or
   * at the text's own line end.
   */
  private void layout()
  {
    int Width=getWidth()-2*MARGIN-1,Len=text.length();
    count=0;
    for(int p=0;p<Len;)
    {
      // The line array doubles when full: 64, 128, 256, and so on.
      if(count==lines.length)
      {
        int[] More=new int[count*2];
        System.arraycopy(lines,0,More,0,count);
        lines=More;
      }
      lines[count++]=p;
      int q=p,w=0,End=p;
      // Stops at a line end or at the first char that does not fit. End is just past the last
      // space that fit.
      for(char c;q<Len&&(c=text.charAt(q))!='\n'&&(w+=sf.charWidth(c,q))<=Width;q++)
        if(c==' ')
          End=q+1;
      // по слогам: the last split of the word that still fits with its hyphen
      for(int k=q;(options&SYLLABLES)!=0&&q<Len&&k>End;k--)
        if(syllable(k)&&sf.stringWidth(text.substring(p,k)+'-',p)<=Width)
        {
          // k runs down from q, so the first split found gives the longest line. It must lie past
          // End, so it only replaces a space break that leaves less on the line.
          End=k;
          break;
        }
      // After a line end or the text's end, the next line starts past it. Otherwise it starts at
      // the chosen break. With no break it starts at the char that did not fit, but always at
      // least one char on, so a char wider than the line cannot stall the loop.
      p=q>=Len||text.charAt(q)=='\n'?q+1:End>p?End:Math.max(q,p+1);
    }
  }

  private static boolean letter(char c)
  {
    // ё and Ё lie outside 0x0410..0x044F.
    return c>=Config.firstLetter&&c<=Config.lastLetter||c=='ё'||c=='Ё';
  }

  /**
   * Russian syllables in their plainest form: a word may be split before k when both parts keep a
   * vowel and two letters, the second does not start with ь, ъ or й, and no consonant is parted from
   * the vowel after it.
   */
  private boolean syllable(int k)
  {
    int From=k,To=k,Found=0;
    while(From>0&&letter(text.charAt(From-1)))
      if(VOWELS.indexOf(text.charAt(--From))>=0)
        Found|=1;
    while(To<text.length()&&letter(text.charAt(To)))
      if(VOWELS.indexOf(text.charAt(To++))>=0)
        Found|=2;
    // In "молоко", k=2 gives мо-локо: both parts have a vowel and two letters, and 'о' comes
    // before. k=3 fails because 'л' would be parted from the 'о' after it.
    return Found==3&&k-From>1&&To-k>1&&"ьъйЬЪЙ".indexOf(text.charAt(k))<0&&(VOWELS.indexOf(text.charAt(k-1))>=0||VOWELS.indexOf(text.charAt(k))<0);
  }

  /**
   * Line i as it is drawn: without its line end, with a hyphen where a word is split.
   */
  private String line(int i)
  {
    int End=i+1<count?lines[i+1]:text.length();
    String Line=text.substring(lines[i],End);
    if(Line.endsWith("\n"))
      return Line.substring(0,Line.length()-1);
    // After a space break the char before End is a space, so syllable fails and no hyphen is
    // drawn.
    return (options&SYLLABLES)!=0&&End<text.length()&&syllable(End)?Line+'-':Line;
  }

  private int rows()
  {
    // At least 1, so paging still moves when a line is taller than the screen.
    return Math.max(1,getHeight()/sf.getHeight());
  }

  /**
   * Moves the page n lines; past the chapter's last page or before its start the next or the
   * previous chapter opens.
   */
  private void scroll(int n)
  {
    int Last=Math.max(0,count-rows());
    shift=0;
    // At the book's first or last page nothing opens, and autoscroll stops.
    if(n>0&&top>=Last||n<0&&top<=0)
    {
      int Next=chapter+(n>0?1:-1);
      if(Next>=0&&Next<titles.length)
        open(Next,n>0?0:-1);
      else
        autoscroll(false);
      return;
    }
    top=Math.max(0,Math.min(Last,top+n));
    offset=lines[top];
    repaint();
  }

  public void paint(Graphics g)
  {
    int w=getWidth(),h=getHeight();
    g.setColor(Config.backgroundColor&0xFFFFFF);
    g.fillRect(0,0,w,h);
    g.setColor(Config.letterColor&0xFFFFFF);
    if(status!=null||text==null)
    {
      g.drawString(status==null?"":status,MARGIN,0,Graphics.TOP|Graphics.LEFT);
      return;
    }
    // y starts at -shift, so smooth autoscroll moves the lines up a pixel at a time.
    for(int i=top,y=-shift;i<count&&y<h;i++,y+=sf.getHeight())
    {
      // the last line of a paragraph is not justified
      int End=i+1<count?lines[i+1]:text.length();
      // The chapter's last line and lines before a line end are drawn unjustified.
      sf.drawString(g,line(i),MARGIN,y,(options&JUSTIFY)!=0&&End<text.length()&&text.charAt(End-1)!='\n',lines[i]);
    }
  }

  /**
   * Starts (or restarts at the current speed) or stops moving the page down step by step.
   */
  private void autoscroll(boolean on)
  {
    // Restarting is how keys 4 and 6 put a new delay in force.
    if(timer!=null)
      timer.cancel();
    timer=null;
    if(on)
    {
      // Smooth mode takes one pixel per tick. For example, delay 1000 and height 16 give 62 ms,
      // about a line a second. The period must be at least 1 for Timer.
      int Period=(options&SMOOTH)!=0?Math.max(1,delay/sf.getHeight()):delay;
      timer=new Timer();
      timer.schedule(new TimerTask()
      {
        public void run()
        {
          // not while a chapter loads; плавное moves a pixel at a time
          if(status!=null)
            return;
          // shift counts pixels up to a line height, then scroll(1) sets it back to 0.
          if((options&SMOOTH)!=0&&++shift<sf.getHeight())
            repaint();
          else
          {
            scroll(1);
            if((options&VIBRATE)!=0)
              Display.getDisplay(midlet).vibrate(50);
          }
        }
      },Period,Period);
    }
    light(true);
  }

  /**
   * Keeps the backlight on while the reader shows, with Всегда свет, or while it autoscrolls, with
   * с подсветкой.
   */
  private void light(boolean Shown)
  {
    // Integer.MAX_VALUE milliseconds keeps the light on. 0 stops it.
    Display.getDisplay(midlet).flashBacklight(Shown&&((options&LIGHT)!=0||timer!=null&&(options&AUTOSCROLL_LIGHT)!=0)?Integer.MAX_VALUE:0);
  }

  protected void showNotify()
  {
    light(true);
  }

  protected void hideNotify()
  {
    light(false);
  }

  /**
   * The time, the place in the whole book and its percent, the book's size and what is left.
   */
  private String information() throws Exception
  {
    // Every chapter is read once for its decoded length, which is the unit offsets use.
    if(sizes==null)
    {
      sizes=new int[titles.length];
      for(int i=0;i<sizes.length;i++)
        sizes[i]=read(i,false).length();
    }
    // For example, sizes {1000,2000} with chapter 1 at offset 300 give place 1300 of 3000, 43%.
    int Place=offset,Size=0;
    for(int i=0;i<sizes.length;i++)
    {
      Size+=sizes[i];
      if(i<chapter)
        Place+=sizes[i];
    }
    Calendar Now=Calendar.getInstance();
    int Minute=Now.get(Calendar.MINUTE);
    // " K" and Text(37) join to "Kb)". A size of 3000 shows as "3000 (2 Kb)".
    return ML.Text(13)+Now.get(Calendar.HOUR_OF_DAY)+(Minute<10?":0":":")+Minute+ML.Text(14)+Place+" ("+Place*100/Math.max(1,Size)+ML.Text(15)+Size+" ("+Size/1024+" K"+ML.Text(37)+(Size-Place);
  }

  public void commandAction(Command c,Displayable d)
  {
    String Query=d instanceof TextBox?((TextBox)d).getString():"";
    if(c.getCommandType()==Command.OK&&Query.length()>0)
    {
      query=Query;
      // The search starts past the top line's start, so the text the page starts with is not found
      // again.
      search(chapter,offset+1);
    }
    else
      Display.getDisplay(midlet).setCurrent(this);
  }

  public void keyPressed(int keyCode)
  {
    // Keys do nothing while a chapter loads or a search runs.
    if(status!=null||text==null)
      return;
    int Prefix=prefix,n=keyCode-KEY_NUM0;
    // A '*' or '#' applies only to the very next key. Any other key clears it.
    prefix=keyCode==KEY_STAR||keyCode==KEY_POUND?keyCode:0;
    if(Prefix!=0&&n>=0&&n<=9)
    {
      // * n keeps the place, # 0 repeats the search, and # n opens a kept place.
      if(Prefix==KEY_STAR)
        marks[n]=(chapter+1)<<24|offset;
      else if(n==0&&query!=null)
        search(hitChapter,hitOffset+1);
      else if(n>0&&marks[n]!=0)
        open((marks[n]>>24)-1,marks[n]&0xFFFFFF);
      return;
    }
    Displayable Screen=null;
    switch(keyCode)
    {
      case KEY_NUM5:
        autoscroll(timer==null);
        break;
      case KEY_NUM4:
      case KEY_NUM6:
        // The delay stays within 125..8000 ms. 4 doubles it and 6 halves it, so 1000 reaches 125
        // in three presses.
        delay=Math.max(125,Math.min(8000,keyCode==KEY_NUM4?delay*2:delay/2));
        if(timer!=null)
          autoscroll(true);
        break;
      case KEY_NUM0:
        Screen=new TextBox(ML.Text(6),query,64,TextField.ANY);
        Screen.addCommand(new Command(ML.Text(35),Command.OK,1));
        Screen.addCommand(new Command(ML.Text(7),Command.BACK,1));
        break;
      // -10 is the key the help text calls вызов. -6 and -7 are the left and right function keys.
      case -10:
        Screen=new Form(ML.Text(12));
        try
        {
          ((Form)Screen).append(information());
        }
        catch(Exception e)
        {
        }
        Screen.addCommand(new Command(ML.Text(16),Command.OK,1));
        break;
      case KEY_NUM8:
        scroll(1);
        break;
      case KEY_NUM2:
        scroll(-1);
        break;
      case KEY_NUM9:
      case -6:
        scroll(rows());
        break;
      case KEY_NUM3:
        scroll(-rows());
        break;
      case KEY_NUM1:
        // scroll(0) clamps top and repaints without changing chapter.
        top=0;
        scroll(0);
        break;
      case KEY_NUM7:
        // count is past the last page, and scroll(0) clamps it to the last page.
        top=count;
        scroll(0);
        break;
      case -7:
        // The place is kept before leaving, not only on exit.
        save();
        Screen=midlet.menu;
    }
    if(Screen!=null)
    {
      // Autoscroll stops whenever another screen is shown.
      autoscroll(false);
      // The menu keeps ML's listener.
      if(Screen!=midlet.menu)
        Screen.setCommandListener(this);
      Display.getDisplay(midlet).setCurrent(Screen);
    }
  }

  /**
   * Reads the kept place back; on the first run there is none and the book's start stays.
   */
  private void load()
  {
    try
    {
      RecordStore Store=RecordStore.openRecordStore("T",true);
      byte[] Data=Store.getNumRecords()>0?Store.getRecord(1):null;
      Store.closeRecordStore();
      // With no record, Data is null and the stream throws at once, so every default stays. A
      // shorter record sets the fields before its end and keeps the rest.
      DataInputStream in=new DataInputStream(new ByteArrayInputStream(Data));
      chapter=in.readInt();
      offset=in.readInt();
      // The order must match save(). marks[0] is not kept.
      for(int i=1;i<marks.length;i++)
        marks[i]=in.readInt();
      Config.fontSetting=in.readByte();
      options=in.readInt();
      letters=in.readInt();
      background=in.readInt();
      brightness=in.readInt();
    }
    catch(Exception e)
    {
    }
  }

  void save()
  {
    try
    {
      ByteArrayOutputStream Bytes=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(Bytes);
      out.writeInt(chapter);
      out.writeInt(offset);
      for(int i=1;i<marks.length;i++)
        out.writeInt(marks[i]);
      out.writeByte(Config.fontSetting);
      out.writeInt(options);
      out.writeInt(letters);
      out.writeInt(background);
      out.writeInt(brightness);
      byte[] Data=Bytes.toByteArray();
      RecordStore Store=RecordStore.openRecordStore("T",true);
      // The first record a store gets has id 1, the id read back by load().
      if(Store.getNumRecords()==0)
        Store.addRecord(Data,0,Data.length);
      else
        Store.setRecord(1,Data,0,Data.length);
      Store.closeRecordStore();
    }
    catch(Exception e)
    {
    }
  }
}
