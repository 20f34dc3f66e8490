package T;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The reader: the book's chapters, /Book/0.., each a style block in SF.readStyles' format and then
 * Windows-1251 text, laid into lines and drawn through SF. The place (chapter and the offset of the
 * top line) is kept in the RecordStore.
 */
final class Reader extends Canvas implements Runnable
{
  private static final int MARGIN=2;
  private final ML midlet;
  private final SF sf;
  final String[] titles;
  int chapter=0,offset=0;
  private String text=null;
  // start offset of each line in the chapter
  private int[] lines=new int[64];
  private int count=0,top=0;
  // chapter and offset that the loading thread opens; -1 is the chapter's end
  private int wantChapter,wantOffset;

  Reader(ML midlet)
  {
    this.midlet=midlet;
    setFullScreenMode(true);
    load();
    sf=new SF(midlet,0,0,getWidth(),getHeight());
    Vector V=new Vector();
    try
    {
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
   * Reads the rest of a Windows-1251 stream: 0xC0.. are I.menuShortA.., 0xA0..0xBF SF.MIDDLECHARS.
   */
  private static String decode(InputStream in) throws Exception
  {
    StringBuffer s=new StringBuffer();
    for(int b;(b=in.read())>=0;)
      s.append(b>=0xC0?(char)(b-0xC0+I.menuShortA):b>=0xA0?SF.MIDDLECHARS.charAt(b-0xA0):(char)b);
    in.close();
    return s.toString();
  }

  /**
   * Shows "подготовка..." and opens chapter n at offset pos (-1: its last page) in another thread.
   */
  void open(int n,int pos)
  {
    wantChapter=n;
    wantOffset=pos;
    Display.getDisplay(midlet).setCurrent(new Form(ML.Text(8)));
    new Thread(this).start();
  }

  public void run()
  {
    try
    {
      InputStream in=getClass().getResourceAsStream("/Book/"+wantChapter);
      sf.readStyles(in);
      text=decode(in);
      chapter=wantChapter;
      layout();
      top=count-1;
      while(top>0&&lines[top]>wantOffset&&wantOffset>=0)
        top--;
      scroll(0);
      Display.getDisplay(midlet).setCurrent(this);
    }
    catch(OutOfMemoryError e)
    {
      fail(38);
    }
    catch(Exception e)
    {
      fail(9);
    }
  }

  private void fail(int message)
  {
    text=null;
    chapter=offset=0;
    Display.getDisplay(midlet).setCurrent(new Alert(null,ML.Text(message),null,AlertType.ERROR),midlet.menu);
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
      if(count==lines.length)
      {
        int[] More=new int[count*2];
        System.arraycopy(lines,0,More,0,count);
        lines=More;
      }
      lines[count++]=p;
      int q=p,w=0,End=p;
      for(char c;q<Len&&(c=text.charAt(q))!='\n'&&(w+=sf.charWidth(c,q))<=Width;q++)
        if(c==' ')
          End=q+1;
      p=q>=Len||text.charAt(q)=='\n'?q+1:End>p?End:Math.max(q,p+1);
    }
  }

  private int rows()
  {
    return Math.max(1,getHeight()/sf.getHeight());
  }

  /**
   * Moves the page n lines; past the chapter's last page or before its start the next or the
   * previous chapter opens.
   */
  private void scroll(int n)
  {
    int Last=Math.max(0,count-rows());
    if(n>0&&top>=Last||n<0&&top<=0)
    {
      int Next=chapter+(n>0?1:-1);
      if(Next>=0&&Next<titles.length)
        open(Next,n>0?0:-1);
      return;
    }
    top=Math.max(0,Math.min(Last,top+n));
    offset=lines[top];
    repaint();
  }

  public void paint(Graphics g)
  {
    int w=getWidth(),h=getHeight();
    g.setColor(I.menuFlagsB&0xFFFFFF);
    g.fillRect(0,0,w,h);
    if(text==null)
      return;
    g.setColor(I.menuFlagsR&0xFFFFFF);
    for(int i=top,y=0;i<count&&y<h;i++,y+=sf.getHeight())
    {
      int End=i+1<count?lines[i+1]:text.length();
      String Line=text.substring(lines[i],End);
      if(Line.endsWith("\n"))
        Line=Line.substring(0,Line.length()-1);
      sf.drawString(g,Line,MARGIN,y,false,lines[i]);
    }
  }

  public void keyPressed(int keyCode)
  {
    if(text==null)
      return;
    switch(keyCode)
    {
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
        top=0;
        scroll(0);
        break;
      case KEY_NUM7:
        top=count;
        scroll(0);
        break;
      case -7:
        save();
        Display.getDisplay(midlet).setCurrent(midlet.menu);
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
      DataInputStream in=new DataInputStream(new ByteArrayInputStream(Data));
      chapter=in.readInt();
      offset=in.readInt();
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
      byte[] Data=Bytes.toByteArray();
      RecordStore Store=RecordStore.openRecordStore("T",true);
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
