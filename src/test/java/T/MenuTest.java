/*
 * Drives the MIDlet through Phone in MicroEmulator's headless phone and checks the main menu, the
 * password prompt, the extended menu, help and exit. Each test starts with a new id, so its
 * RecordStores begin empty.
 */
package T;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
  @Test
  public void keyOnSplashGivesMainMenu() throws Exception
  {
    Phone.start("menu"+System.nanoTime());
    // Gives the splash time to become current before the key is sent to it.
    Thread.sleep(300);
    Phone.key('5');
    List menu=(List)Phone.waitFor(null);
    assertEquals(6,menu.size());
    assertEquals("Список глав",menu.getString(0));
    assertEquals("Выход",menu.getString(5));
  }

  @Test
  public void passwordIsAskedAgainUntilRight() throws Exception
  {
    Phone.start("password"+System.nanoTime());
    // Config is set through the class loader that loaded the MIDlet, because the phone's copy of
    // the class is not the test's own.
    Field password=MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("T.Config").getDeclaredField("menuZero");
    password.setAccessible(true);
    password.setInt(null,4321);
    Phone.key('5');
    ((TextBox)Phone.waitFor("Пароль")).setString("1234");
    Phone.command("Ввод");
    Alert alert=(Alert)Phone.display().getCurrent();
    assertEquals("Пароль неверен",alert.getString());
    Phone.display().commandAction(Alert.DISMISS_COMMAND,alert);
    // Dismissing the alert returns to the password box asynchronously, so the test polls for up to
    // five seconds.
    for(int i=0;i<100&&!(Phone.display().getCurrent() instanceof TextBox);i++)
      Thread.sleep(50);
    ((TextBox)Phone.waitFor("Пароль")).setString("4321");
    Phone.command("Ввод");
    Phone.waitFor(null);
  }

  @Test
  public void extendedMenuRequestsTheShopAndReturns() throws Exception
  {
    Phone.start("extend"+System.nanoTime());
    Phone.key('5');
    Phone.waitFor(null);
    Phone.command("Другие книги");
    Form form=(Form)Phone.waitFor("Другие книги");
    Phone.command("Перейти");
    // the emulator carries the request out without closing the program
    assertEquals("Готово.",((StringItem)form.get(0)).getText());
    Phone.command("Назад");
    Phone.waitFor(null);
  }

  @Test
  public void helpAndExitFromTheMenu() throws Exception
  {
    Phone.start("help"+System.nanoTime());
    Phone.key('5');
    Phone.waitFor(null);
    Phone.select(3);
    assertTrue(((StringItem)((Form)Phone.waitFor("Помощь")).get(0)).getText().startsWith("Инструкция:\n8 - вниз"));
    Phone.command("Назад");
    Phone.waitFor(null);
    Phone.select(5);
    // After Выход, exitRequested has called notifyDestroyed, so T.ML is no longer the current
    // MIDlet.
    assertNotEquals("T.ML",MIDletBridge.getCurrentMIDlet().getClass().getName());
  }
}
