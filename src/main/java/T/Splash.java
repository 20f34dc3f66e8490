/*
 * Shows a black canvas with a centered splash image, then moves to the next screen after three
 * seconds or on a key press. equals serves as a two-step setup hook: the first call supplies the
 * midlet and loads the image, and the second supplies the next Displayable and starts the timer.
 * When Config.menuZero holds a code, a numeric password box comes first, and only a matching entry
 * moves on.
 */
package T;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash extends Canvas implements CommandListener
{
  private ML midlet=null;
  private Displayable next=null;
  Timer timer=null;
  private Image image=null;

  Splash()
  {
    // The canvas is full-screen only when the low byte of Config.splashFlags is zero.
    setFullScreenMode((byte)Config.splashFlags==0);
  }

  /**
   * Always returns false; calls after the second one change nothing.
   */
  public boolean equals(Object obj)
  {
    if(midlet==null)
    {
      midlet=(ML)obj;
      try
      {
        image=Image.createImage("/Images/Splash.png");
      }
      catch(Exception e){}
    }
    else if(next==null)
    {
      next=(Displayable)obj;
      start();
    }
    return false;
  }

  private void start()
  {
    // Cancelling an earlier timer leaves just one pending dismissal.
    if(timer!=null)
      timer.cancel();
    timer=new Timer();
    TimerTask dismissTask=new TimerTask()
    {
      public void run()
      {
        if(timer!=null)
          dismiss();
      }
    };
    this.repaint();
    timer.schedule(dismissTask,3000);
  }

  final void dismiss()
  {
    timer.cancel();
    // A zero or 16909060 Config.menuZero skips the numeric password prompt.
    if(Config.menuZero==0||Config.menuZero==16909060)
      Display.getDisplay(midlet).setCurrent(next);
    else
    {
      // Accepts up to nine digits, masked.
      TextBox PasswordBox=new TextBox(ML.Text(34),"",9,TextField.PASSWORD|TextField.NUMERIC);
      Display.getDisplay(midlet).setCurrent(PasswordBox);
      PasswordBox.addCommand(new Command(ML.Text(5),Command.BACK,1));
      PasswordBox.addCommand(new Command(ML.Text(35),Command.OK,1));
      PasswordBox.setCommandListener(this);
    }
  }

  /**
   * OK compares the entry with Config.menuZero; any other command asks the midlet to exit.
   */
  public void commandAction(Command c,Displayable d)
  {
    if(c.getCommandType()==Command.OK)
    {
      try
      {
        // Empty or non-numeric input throws NumberFormatException and falls through to the error
        // alert, which then returns to the box.
        if(Integer.parseInt(((TextBox)d).getString())==Config.menuZero)
        {
          Display.getDisplay(midlet).setCurrent(next);
          return;
        }
      }
      catch(NumberFormatException e){}
      Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34),ML.Text(36),null,AlertType.ERROR),d);
    }
    else
      midlet.exitRequested();
  }

  public void paint(Graphics g)
  {
    int w=getWidth(),h=getHeight();
    g.setColor(0);
    g.fillRect(0,0,w,h);
    if(image!=null)
      g.drawImage(image,w/2,h/2,Graphics.HCENTER|Graphics.VCENTER);
  }

  public void keyPressed(int keyCode)
  {
    dismiss();
  }
}
