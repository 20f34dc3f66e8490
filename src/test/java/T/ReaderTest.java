package T;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ReaderTest
{
  private static Canvas reader() throws Exception
  {
    for(int i=0;i<100&&!(Phone.display().getCurrent() instanceof Canvas);i++)
      Thread.sleep(50);
    return (Canvas)Phone.display().getCurrent();
  }

  @Test
  public void chapterChosenInTheListIsDrawn() throws Exception
  {
    Phone.menu("chapters"+System.nanoTime());
    Phone.select(0);
    Phone.waitFor("Список глав");
    Phone.select(1);
    reader();
    int[] second=Phone.screen();
    int dark=0;
    for(int p:second)
      if((p&0xFFFFFF)==0)
        dark++;
    assertTrue(dark>100);
    Phone.key(Canvas.KEY_NUM3);
    reader();
    assertFalse(Arrays.equals(second,Phone.screen()));
  }

  @Test
  public void keysMoveThePageAndThePlaceSurvivesARestart() throws Exception
  {
    String id="keys"+System.nanoTime();
    Phone.menu(id);
    Phone.select(1);
    reader();
    int[] start=Phone.screen();
    Phone.key(Canvas.KEY_NUM8);
    int[] line=Phone.screen();
    assertFalse(Arrays.equals(start,line));
    Phone.key(Canvas.KEY_NUM9);
    int[] page=Phone.screen();
    assertFalse(Arrays.equals(line,page));
    Phone.key(Canvas.KEY_NUM7);
    int[] end=Phone.screen();
    assertFalse(Arrays.equals(page,end));
    Phone.key(Canvas.KEY_NUM1);
    assertArrayEquals(start,Phone.screen());
    Phone.key(Canvas.KEY_NUM9);
    int[] left=Phone.screen();
    Phone.key(-7);
    Phone.waitFor(null);
    Phone.select(5);
    Phone.menu(id);
    Phone.select(1);
    reader();
    assertArrayEquals(left,Phone.screen());
  }

  @Test
  public void aStyleSharingThePlainFontKeepsItsWidths() throws Exception
  {
    // the phone's fonts
    Phone.start("fonts"+System.nanoTime());
    I.menuByteF=0x40;
    SF sf=new SF(null,0,0,176,220);
    int plain=sf.charWidth('a',0);
    // style 1: the plain font in its own colour; 'a' at 0 is plain, at 1 in style 1
    sf.readStyles(new ByteArrayInputStream(new byte[]{2,0x40,0,0,(byte)0xFF,2,0,0,0,0,0,0,0,0,0,1,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,1}));
    assertEquals(plain,sf.charWidth('a',0));
    assertEquals(plain,sf.charWidth('a',1));
  }
}
