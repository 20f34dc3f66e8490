/*
 * Edits the reader's settings in a Form. show() copies Config.fontSetting and the Reader's
 * options, colours and brightness into the controls. Ввод writes them back, calls reader.apply and
 * then reader.save. Both commands end on the main menu. The seven check items map in order to
 * option bits 1 to 64, so group two, being exclusive, sets exactly one of 16 and 32.
 */
package T;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

/**
 * Настройки: Ввод puts the values in force and keeps them, Назад leaves them as they were.
 */
final class Settings extends Form implements CommandListener
{
  private final ML midlet;
  private final Reader reader;
  private final ChoiceGroup font=new ChoiceGroup(ML.Text(18),Choice.EXCLUSIVE,new String[]{ML.Text(19),ML.Text(20),ML.Text(21),ML.Text(22)},null);
  private final ChoiceGroup bold=new ChoiceGroup(null,Choice.MULTIPLE,new String[]{ML.Text(23)},null);
  // each item of these is one bit of Reader.options, in order
  private final ChoiceGroup[] options={
    new ChoiceGroup(null,Choice.MULTIPLE,new String[]{ML.Text(24)},null),
    new ChoiceGroup(ML.Text(25),Choice.MULTIPLE,new String[]{ML.Text(26),ML.Text(27),ML.Text(28)},null),
    new ChoiceGroup(ML.Text(29),Choice.EXCLUSIVE,new String[]{ML.Text(30),ML.Text(31)},null),
    new ChoiceGroup(null,Choice.MULTIPLE,new String[]{ML.Text(39)},null)};
  // letters/background as RRGGBB/RRGGBB
  private final TextField colours=new TextField(ML.Text(32),"",13,TextField.ANY);
  private final Gauge brightness=new Gauge(ML.Text(33),true,10,10);

  Settings(ML midlet,Reader reader)
  {
    super(ML.Text(2));
    this.midlet=midlet;
    this.reader=reader;
    append(font);
    append(bold);
    append(options[0]);
    append(options[1]);
    append(options[2]);
    append(colours);
    append(brightness);
    append(options[3]);
    addCommand(new Command(ML.Text(35),Command.OK,1));
    addCommand(new Command(ML.Text(7),Command.BACK,1));
    setCommandListener(this);
  }

  /**
   * Shows the values in force.
   */
  void show()
  {
    // The low two bits of fontSetting pick one of the four font entries and bit 4 is bold. The
    // bits above these are left for the rest of the program.
    font.setSelectedIndex(Config.fontSetting&3,true);
    bold.setSelectedIndex(0,(Config.fontSetting&4)!=0);
    for(int g=0,Bit=1;g<options.length;g++)
      for(int i=0;i<options[g].size();i++,Bit<<=1)
        options[g].setSelectedIndex(i,(reader.options&Bit)!=0);
    // OR-ing 0x1000000 forces seven hex digits, and the leading one is then cut. For example,
    // 0x00FF00 gives "100ff00", which becomes "00ff00".
    colours.setString(Integer.toHexString(0x1000000|reader.letters&0xFFFFFF).substring(1)+'/'+Integer.toHexString(0x1000000|reader.background&0xFFFFFF).substring(1));
    brightness.setValue(reader.brightness);
    Display.getDisplay(midlet).setCurrent(this);
  }

  public void commandAction(Command c,Displayable d)
  {
    if(c.getCommandType()==Command.OK)
    {
      // &~7 clears only the font index and the bold bit, so the higher bits of fontSetting
      // survive.
      Config.fontSetting=(byte)(Config.fontSetting&~7|font.getSelectedIndex()|(bold.isSelected(0)?4:0));
      // Starting from 0 lets an unchecked box clear its bit. The loop then sets one bit per
      // checked item, with Bit doubling across all groups.
      reader.options=0;
      for(int g=0,Bit=1;g<options.length;g++)
        for(int i=0;i<options[g].size();i++,Bit<<=1)
          if(options[g].isSelected(i))
            reader.options|=Bit;
      try
      {
        String Colours=colours.getString();
        int Slash=Colours.indexOf('/');
        // The top byte of the colour is kept and only RGB is replaced. "ff0000/ffffff" gives
        // letters 0xFF0000. Without a '/', substring(0,-1) throws and the catch is reached.
        reader.letters=reader.letters&~0xFFFFFF|Integer.parseInt(Colours.substring(0,Slash).trim(),16)&0xFFFFFF;
        reader.background=reader.background&~0xFFFFFF|Integer.parseInt(Colours.substring(Slash+1).trim(),16)&0xFFFFFF;
      }
      catch(Exception e)
      {
        // a colour that is not RRGGBB/RRGGBB stays as it was
      }
      // The gauge's 0..10 range is Reader.dim's scale: 10 keeps the full colour and 0 halves each
      // channel.
      reader.brightness=brightness.getValue();
      // apply comes before save so that the dimmed colours and a new SF are in force at once, and
      // save then keeps the raw values.
      reader.apply();
      reader.save();
    }
    Display.getDisplay(midlet).setCurrent(midlet.menu);
  }
}
