/*
 * Checks the reader end to end in the headless phone. It compares screens as pixel arrays and
 * reads places from the information form. It also checks scrolling, chapter changes, autoscroll,
 * search, bookmarks, a damaged chapter, and the saved place and bookmarks across a restart with
 * the same id.
 */
package T;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ReaderTest
{
  @Test
  public void chapterChosenInTheListIsDrawn() throws Exception
  {
    Phone.menu("chapters"+System.nanoTime());
    Phone.select(0);
    Phone.waitFor("Список глав");
    // Index 1 opens the second chapter at offset 0.
    Phone.select(1);
    Phone.reader();
    int[] second=Phone.screen();
    int dark=0;
    for(int p:second)
      if((p&0xFFFFFF)==0)
        dark++;
    // More than 100 pixels whose RGB is zero is taken as proof that text was drawn.
    assertTrue(dark>100);
    // At the chapter's top, scroll(-rows()) finds top<=0 and opens the previous chapter at -1, its
    // last page, so the screen must change.
    Phone.key(Canvas.KEY_NUM3);
    Phone.reader();
    assertFalse(Arrays.equals(second,Phone.screen()));
  }

  @Test
  public void aMissingChapterShowsTheBookIsDamaged() throws Exception
  {
    Phone.menu("damaged"+System.nanoTime());
    // run() cannot read chapter 9 and ends in fail(9). That Alert's next screen is midlet.menu,
    // which the dismissal below returns to.
    Phone.call(Phone.field(MIDletBridge.getCurrentMIDlet(),"reader"),"open",9,0);
    for(int i=0;i<100&&!(Phone.display().getCurrent() instanceof Alert);i++)
      Thread.sleep(50);
    assertEquals("Книга повреждена\n\n",((Alert)Phone.display().getCurrent()).getString());
    Phone.display().commandAction(Alert.DISMISS_COMMAND,Phone.display().getCurrent());
    Phone.waitFor(null);
  }

  @Test
  public void keysMoveThePageAndThePlaceSurvivesARestart() throws Exception
  {
    String id="keys"+System.nanoTime();
    Phone.read(id);
    int[] start=Phone.screen();
    Phone.key(Canvas.KEY_NUM8);
    int[] line=Phone.screen();
    assertFalse(Arrays.equals(start,line));
    Phone.key(Canvas.KEY_NUM9);
    int[] page=Phone.screen();
    assertFalse(Arrays.equals(line,page));
    // Key 7 sets top=count and calls scroll(0). With n=0 no chapter opens, and top is clamped to
    // Last, the start of the last page.
    Phone.key(Canvas.KEY_NUM7);
    int[] end=Phone.screen();
    assertFalse(Arrays.equals(page,end));
    Phone.key(Canvas.KEY_NUM1);
    assertArrayEquals(start,Phone.screen());
    Phone.key(Canvas.KEY_NUM9);
    int[] left=Phone.screen();
    // Key -7 saves and goes to the menu, and Выход saves again. Phone.read with the same id is
    // then a restart that keeps the RecordStore, so Читать opens the same place.
    Phone.key(-7);
    Phone.waitFor(null);
    Phone.select(5);
    Phone.read(id);
    assertArrayEquals(left,Phone.screen());
  }

  @Test
  public void aStyleSharingThePlainFontKeepsItsWidths() throws Exception
  {
    // the phone's fonts
    Phone.start("fonts"+System.nanoTime());
    Config.fontSetting=0x40;
    SF sf=new SF(null,0,0,176,220);
    int plain=sf.charWidth('a',0);
    // style 1: the plain font in its own colour; 'a' at 0 is plain, at 1 in style 1
    sf.readStyles(new ByteArrayInputStream(new byte[]{2,0x40,0,0,(byte)0xFF,2,0,0,0,0,0,0,0,0,0,1,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,1}));
    assertEquals(plain,sf.charWidth('a',0));
    assertEquals(plain,sf.charWidth('a',1));
  }

  /**
   * The place in the whole book that the call key's information gives.
   */
  private static int place() throws Exception
  {
    Phone.key(-10);
    String text=((StringItem)((Form)Phone.waitFor("Информация")).get(0)).getText();
    // information() must give exactly this layout. With place 1500 and size 6000 the percent is
    // 1500*100/6000=25 and what is left is 4500.
    Matcher m=Pattern.compile("Время: \\d\\d?:\\d\\d\nПозиция:\n  (\\d+) \\((\\d+)%\\)\nРазмер:\n  (\\d+) \\(\\d+ Kb\\)\nОсталось читать:\n  (\\d+)").matcher(text);
    assertTrue(text,m.matches());
    int place=Integer.parseInt(m.group(1)),size=Integer.parseInt(m.group(3));
    assertEquals(place*100/size,Integer.parseInt(m.group(2)));
    assertEquals(size-place,Integer.parseInt(m.group(4)));
    // The form is not a TextBox, so the query is empty and Reader.commandAction shows the reader
    // again.
    Phone.command("Дальше");
    Phone.reader();
    return place;
  }

  @Test
  public void informationFollowsThePlace() throws Exception
  {
    Phone.read("information"+System.nanoTime());
    assertEquals(0,place());
    Phone.key(Canvas.KEY_NUM9);
    assertTrue(place()>0);
  }

  @Test
  public void autoscrollMovesThePageUntilStopped() throws Exception
  {
    Phone.read("autoscroll"+System.nanoTime());
    int[] start=Phone.screen();
    // Key 5 starts the timer at 1000 ms. Three presses of 6 halve it to 500, 250 and 125, and each
    // restarts the timer. With bit 8 clear, each tick moves one line.
    Phone.key(Canvas.KEY_NUM5);
    for(int i=0;i<3;i++)
      Phone.key(Canvas.KEY_NUM6);
    Thread.sleep(400);
    Phone.key(Canvas.KEY_NUM5);
    int[] stopped=Phone.screen();
    assertFalse(Arrays.equals(start,stopped));
    Thread.sleep(400);
    assertArrayEquals(stopped,Phone.screen());
  }

  private static void find(String word) throws Exception
  {
    Phone.key(Canvas.KEY_NUM0);
    ((TextBox)Phone.waitFor("Найти")).setString(word);
    Phone.command("Ввод");
  }

  @Test
  public void searchFindsALaterChapterThenItsNextHit() throws Exception
  {
    Phone.menu("search"+System.nanoTime());
    Phone.select(0);
    Phone.waitFor("Список глав");
    Phone.select(1);
    Phone.reader();
    int second=place();
    Phone.key(Canvas.KEY_NUM7);
    // The place of the last page's top, plus one, bounds the second chapter's hits from above.
    int third=place()+1;
    Phone.key(-7);
    Phone.waitFor(null);
    Phone.select(0);
    Phone.waitFor("Список глав");
    Phone.select(0);
    Phone.reader();
    find("линз");
    Phone.reader();
    int hit=place();
    assertTrue(hit>second&&hit<third);
    Phone.key(Canvas.KEY_POUND);
    // '#' then 0 searches again from hitOffset+1, so a later hit in the same chapter is found.
    Phone.key(Canvas.KEY_NUM0);
    Phone.reader();
    int next=place();
    assertTrue(next>hit&&next<third);
    find("дельфин");
    for(int i=0;i<100&&!(Phone.display().getCurrent() instanceof Alert);i++)
      Thread.sleep(50);
    // When no chapter holds the word, run() shows Text(11) and returns before reading, so the page
    // and place stay as before.
    assertEquals("Текст не найден",((Alert)Phone.display().getCurrent()).getString());
    Phone.display().commandAction(Alert.DISMISS_COMMAND,Phone.display().getCurrent());
    Phone.reader();
    assertEquals(next,place());
  }

  @Test
  public void bookmarkIsFoundAfterARestart() throws Exception
  {
    String id="bookmark"+System.nanoTime();
    Phone.read(id);
    Phone.key(Canvas.KEY_NUM9);
    int[] marked=Phone.screen();
    // '*' then 3 stores (chapter+1)<<24|offset in marks[3]. Chapter 0 at offset 1234 gives
    // 16778450.
    Phone.key(Canvas.KEY_STAR);
    Phone.key(Canvas.KEY_NUM3);
    // After 3 the prefix is reset, so this 1 is a plain return to the chapter's top, and the
    // restart opens there.
    Phone.key(Canvas.KEY_NUM1);
    Phone.read(id);
    assertFalse(Arrays.equals(marked,Phone.screen()));
    Phone.key(Canvas.KEY_POUND);
    // '#' then 3 opens (marks[3]>>24)-1 at its low 24 bits. The mark survived the restart through
    // save and load.
    Phone.key(Canvas.KEY_NUM3);
    Phone.reader();
    assertArrayEquals(marked,Phone.screen());
  }
}
