/*
 * JUnit tests that drive the emulated phone through Phone helpers to check font settings. They
 * check that a settings change takes effect only after Ввод and is kept when the same text is
 * reopened, that a larger font setting gives taller lines, that justification stretches a line to
 * the right margin, and that the syllables option hyphenates a long word while the words option
 * does not.
 */
package T;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{
  /**
   * Opens Настройки and picks крупный and Жирный.
   */
  private static Form largeBold() throws Exception
  {
    Phone.key(-7);
    Phone.waitFor(null);
    Phone.select(2);
    // The first ChoiceGroup of this form takes index 3 and the second takes index 0.
    Form form=(Form)Phone.waitFor("Настройки");
    ((ChoiceGroup)form.get(0)).setSelectedIndex(3,true);
    ((ChoiceGroup)form.get(1)).setSelectedIndex(0,true);
    return form;
  }

  @Test
  public void aChangeIsUsedAfterEnterNotAfterBackAndKept() throws Exception
  {
    // The nanoTime suffix gives each run a name not used before.
    String id="settings"+System.nanoTime();
    Phone.read(id);
    int[] before=Phone.screen();
    largeBold();
    Phone.command("Назад");
    Phone.select(1);
    Phone.reader();
    // After Назад, the reader screen must still match the screenshot taken before the change.
    assertArrayEquals(before,Phone.screen());
    largeBold();
    Phone.command("Ввод");
    Phone.select(1);
    Phone.reader();
    int[] after=Phone.screen();
    assertFalse(Arrays.equals(before,after));
    // Reopening the same id must show the changed screen, so the setting was kept.
    Phone.read(id);
    assertArrayEquals(after,Phone.screen());
  }

  @Test
  public void aLargerFontGivesATallerLine() throws Exception
  {
    Phone.start("fonts"+System.nanoTime());
    Config.fontSetting=0;
    int small=new SF(null,0,0,176,220).getHeight();
    // крупный and Жирный: the low bits of SF's first Size
    Config.fontSetting=7;
    SF large=new SF(null,0,0,176,220);
    assertTrue(large.getHeight()>small);
    assertTrue(large.charWidth('a',0)>0);
  }

  @Test
  public void justifyBringsTheLineToTheRightMargin() throws Exception
  {
    Phone.start("justify"+System.nanoTime());
    Config.fontSetting=1;
    SF sf=new SF(null,0,0,176,20);
    // On a 176-pixel-wide image, the justified line must reach past column 165, while the plain
    // short line stays under column 100.
    assertTrue(right(sf,true)>165);
    assertTrue(right(sf,false)<100);
  }

  /**
   * The rightmost dark pixel of a short line drawn by sf.
   */
  private static int right(SF sf,boolean justify)
  {
    Image image=Image.createImage(176,20);
    Graphics g=image.getGraphics();
    g.setColor(0);
    sf.drawString(g,"раз два три",2,0,justify,0);
    int[] pixels=new int[176*20];
    image.getRGB(pixels,0,176,0,0,176,20);
    int right=0;
    // Pixels are row-major, so i%176 is the column; alpha is masked off, so only pure black
    // counts.
    for(int i=0;i<pixels.length;i++)
      if((pixels[i]&0xFFFFFF)==0)
        right=Math.max(right,i%176);
    return right;
  }

  @Test
  public void syllablesSplitALongWordWithAHyphenWordsDoNot() throws Exception
  {
    Phone.menu("syllables"+System.nanoTime());
    Object reader=Phone.field(MIDletBridge.getCurrentMIDlet(),"reader");
    Phone.set(reader,"text","Это была главная достопримечательность города");
    Phone.set(reader,"options",16);
    Phone.call(reader,"layout");
    // With options 16, the line breaks only between words, so the first line ends with "главная "
    // and its trailing space.
    assertEquals("Это была главная ",Phone.call(reader,"line",0));
    Phone.set(reader,"options",32);
    Phone.call(reader,"layout");
    // With options 32, the long word is split, so the first line ends inside it with a hyphen.
    String first=(String)Phone.call(reader,"line",0);
    assertTrue(first,first.startsWith("Это была главная дост")&&first.endsWith("-"));
  }
}
