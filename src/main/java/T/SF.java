/*
 * Draws and measures text on a Canvas, using either a bitmap font sheet with a width file or, when
 * those fail to load, a system Font. Each char is mapped to a glyph slot. CHARPOS holds the
 * running x position of each slot in one 226-entry block per style, so a glyph's width is the
 * difference of two neighbouring entries. readStyles loads extra style fonts and colors plus a
 * table of character ranges. drawString, charWidth and stringWidth take a text offset pos and move
 * a shared style cursor (StyleIndex, StyleFrom, StyleTo, StyleCode) to the range that holds it.
 */
package T;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SF
{
  /**
   * Per style, the low byte holds the size code (bit 128 for a bitmap font) plus bit 64 when a
   * custom color is set; the upper three bytes hold that RGB color.
   */
  private int[] StyleColors;
  private Image[] StyleBmp;
  private Font[] StyleFonts;
  private final ML midlet;
  static final String MIDDLECHARS="\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
  /**
   * Flat triples, one per range: first text offset, last offset (inclusive), and a StyleCode whose
   * bits from 16 up hold the style byte and whose low 16 bits hold the style's CHARPOS block
   * offset.
   */
  private int[] Styles;
  /**
   * Slot s of style k spans CHARPOS[k*226+s] to CHARPOS[k*226+s+1], so 226 entries cover slots
   * 0..224.
   */
  private short[] CHARPOS;
  private Font font;
  private Image FontBmp;

  private int FullClipX,FullClipY,FullClipWidth,FullClipHeight;
  /**
   * Cursor into Styles, kept between calls so that successive offsets need only short walks.
   */
  private int StyleFrom,StyleTo,StyleCode,StyleIndex;
  private byte Height,Size=127;
  private int Between;
  private final int WidthCount=226;

  /**
   * Between comes from bits 20-23 of Config.letterSpacing: values 10..15 become -5..0, values 0..9 become 1..10.
   */
  public SF(ML midlet,int ClipX,int ClipY,int ClipW,int ClipH)
  {
    this.midlet=midlet;
    Between=Config.letterSpacing>>20&15;
    if(Between>=10)
      Between-=15;
    else
      Between++;
    FullClipX=ClipX;
    FullClipY=ClipY;
    FullClipHeight=ClipH;
    FullClipWidth=ClipW;
    setSize();
  }

  public void setClip(int ClipX,int ClipY,int ClipW,int ClipH)
  {
    FullClipX=ClipX;
    FullClipY=ClipY;
    FullClipHeight=ClipH;
    FullClipWidth=ClipW;
  }

  /**
   * Maps a char to its glyph slot: printable ASCII 0..94, MIDDLECHARS 95..126, the Config.firstLetter..Config.lastLetter range
   * from 127 up, anything else 224.
   */
  private int charPos(char c)
  {
    if(c>='\u0020'&&c<='\u007E')
      return c-32;
    else if(c>=Config.firstLetter&&c<=Config.lastLetter)
      return c-Config.firstLetter+32+95;
    else if(c<'\u0020')
      return 224;
    int Pos=MIDDLECHARS.indexOf(c);
    if(Pos>=0)
      return Pos+95;
    else
      return 224;
  }

  public byte getHeight()
  {
    return Height;
  }

  /**
   * Rebuilds fonts only when the low 3 bits of Config.fontSetting differ from the current Size, or none is
   * built yet; any style data is dropped and must be read again.
   */
  public void setSize()
  {
    byte size=(byte)(Config.fontSetting&7);
    if(CHARPOS!=null&&(Size&7)==size)
      return;
    font=null;FontBmp=null;
    Styles=null;
    StyleColors=null;StyleFonts=null;
    StyleBmp=null;StyleFrom=0;
    // StyleTo starts at 0xFFFFFF so the single default range covers any offset until readStyles
    // loads real ranges.
    StyleTo=0xFFFFFF;StyleCode=StyleIndex=0;

    CHARPOS=new short[WidthCount];
    // createFont adds bit 128 for a bitmap font, which the early-return check above masks off with
    // &7.
    Size=createFont(size,0);
  }

  /**
   * Looks through earlier styles for a masked low byte equal to size; on a match it shares that
   * style's font and bitmap, copies its CHARPOS block and returns false so the width file is not
   * read again. Returns true when nothing matches.
   */
  private boolean checkFont(byte size,int Index)
  {
    //Reuse the font of an earlier style with the same size
    for(int i=Index-1;i>=0;i--)
      if((StyleColors[i]&252)==size)
      {
        StyleFonts[Index]=StyleFonts[i];
        FontBmp=StyleBmp[i];font=StyleFonts[i];
        System.arraycopy(CHARPOS,i*WidthCount,CHARPOS,Index*WidthCount,WidthCount);
        return false;
      }
    return true;
  }

  /**
   * Fills CHARPOS block Index for the size code and leaves font or FontBmp set to the result;
   * returns size|128 for a bitmap sheet and size for a system font.
   */
  private byte createFont(byte size,int Index)
  {
    int CharOffset=Index*WidthCount;
    // Slot 0 starts at x 0, and entries 224 and 225 are zeroed so the catch-all slot 224 has zero
    // glyph width.
    CHARPOS[CharOffset+0]=0;
    CHARPOS[CharOffset+WidthCount-2]=0;
    CHARPOS[CharOffset+WidthCount-1]=0;
    try
    {
      // The image name uses the whole size code but the width file only its low 3 bits, so styles
      // that differ in higher bits read the same width file.
      FontBmp=Image.createImage("/Images/Font"+size+".png");
      if(Index==0||checkFont((byte)(size|128),Index))
      {
        InputStream in=this.getClass().getResourceAsStream("/Images/Font"+(size&7)+".width");
        // The file gives 194 widths that are summed into entries 1..194; for example, widths 3 and
        // 5 give positions 0, 3 and 8.
        int Count=WidthCount-32;
        byte[] Widths=new byte[Count];
        in.read(Widths);
        in.close();
        for(int i=0;i<Count;i++)
          CHARPOS[CharOffset+i+1]=(short)(CHARPOS[CharOffset+i]+Widths[i]);
        if(Index==0)Height=(byte)(FontBmp.getHeight()/5);//Read on first/general font only
      }
      return (byte)(size|128);
    }
    catch(Exception e)
    {
      // A failure to load the image or the width file lands here and falls back to a system font.
      if(Index==0||checkFont(size,Index))
      {
        byte SizeBits=(byte)(size&3);
        FontBmp=null;
        // Bit 2 selects bold; low bits 3 and 2 select large and medium, and any other value
        // selects small.
        font=Font.getFont(Font.FACE_PROPORTIONAL,(size&4)!=0?Font.STYLE_BOLD:0,SizeBits==3?Font.SIZE_LARGE:SizeBits==2?Font.SIZE_MEDIUM:Font.SIZE_SMALL); //Default
        if(Index==0)Height=(byte)(font.getHeight()-(SizeBits==1?0:1));
        char Ch;
        int Pos,EndPos=224+CharOffset;
        // Codes 192..255 map onto the Config.firstLetter.. range and 160..191 onto MIDDLECHARS, so the table is
        // built in the same slot order charPos uses.
        for(char i=32;i<256;i++)
        {
          Ch=i;
          if(Ch>=192)
            Ch=(char)(Ch-192+Config.firstLetter);
          else if(Ch>=160)
            Ch=MIDDLECHARS.charAt(Ch-'\u00A0');
          Pos=charPos(Ch)+CharOffset;
          // Between is subtracted from each width and charWidth adds it back, so measured widths
          // equal the system font's charWidth; chars that map to slot 224 are skipped.
          if(Pos<EndPos)
            CHARPOS[Pos+1]=(short)(CHARPOS[Pos]+font.charWidth(Ch)-Between);
        }
        return size;
      }
    }
    return size;
  }

  /**
   * Draws one run without switching styles; CharOffset selects the CHARPOS block. With a bitmap,
   * each glyph is clipped out of the sheet; otherwise the system font draws the whole string and
   * Underline and CharOffset are unused.
   */
  private void drawText(Graphics g,String Text,int x,int y,boolean Underline,int CharOffset)
  {
    if(FontBmp!=null)
    {
      int Len=Text.length(),From=x;
      char Ch;
      int Pos,Pos2,OffsetX,OffsetY,Width;
      // Slots where sheet rows 1 to 4 begin; row 0 starts at slot 0.
      final int[] YPos=new int[]{0,44,84,127,155};
      for(int p=0;p<Len;p++)
      {
        Ch=Text.charAt(p);
        Pos=charPos(Ch);Pos2=Pos+CharOffset;
        OffsetX=CHARPOS[Pos2];
        Width=CHARPOS[Pos2+1]-OffsetX;
        // Slot 0, the space, draws nothing and only advances x.
        if(Pos>0)
        {
          // Finds the last row whose first slot is not above Pos. Example: Pos 50 lands in row 1,
          // so the sheet is shifted left by CHARPOS[50]-CHARPOS[44] and up by one Height.
          for(OffsetY=4;OffsetY>0;OffsetY--)
          {
            if(Pos>=YPos[OffsetY])
            {
              OffsetX-=CHARPOS[YPos[OffsetY]+CharOffset];
              break;
            }
          }
          g.setClip(x,y,Width,Height);
          g.drawImage(FontBmp,x-OffsetX,y-OffsetY*Height,Graphics.TOP|Graphics.LEFT);
        }
        x+=Width+Between;
      }
      // Restores the full clip that the per-glyph clipping narrowed.
      g.setClip(FullClipX,FullClipY,FullClipWidth,FullClipHeight);

      // A zero-height rectangle draws a one-pixel line under the whole run.
      if(Underline)g.drawRect(From,y+Height-1,x-From-2,0);
      return;
    }
    g.setFont(font);
    g.drawString(Text,x,y,Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Splits Text, which starts at text offset pos, into runs that each lie within one style range,
   * and draws each run with that style's font, color and CHARPOS block.
   */
  private void drawTextStyle(Graphics g,String Text,int x,int y,int pos)
  {
    int length;
    while((length=Text.length())>0)
    {
      //pos - string offset, x - position to draw on screen
      styleShift(pos);
      // Example: pos 10, StyleTo 14 and 8 chars left give a 5-char run, and the next pass starts
      // at pos 15.
      int SubLen=Math.min(length,StyleTo-pos+1);
      //assert StyleFrom<=X<=StyleTo && StyleFrom<=X+SubLen-1<=StyleTo
      String SubText;
      SubText=Text.substring(0,SubLen);
      int Index=StyleCode>>16;
      // Bit 128 of the style byte means underline; the low 7 bits index the style arrays.
      boolean Underline=(Index&128)!=0;Index&=127;
      font=StyleFonts[Index];
      FontBmp=StyleBmp[Index];
      //Use the 3 high bytes as Color R-G-B if bit 0x40 is set,
      //else use default color
      g.setColor(((StyleColors[Index]&64)!=0?StyleColors[Index]>>8:Config.letterColor)&0xFFFFFF);

      // drawText ignores Underline for a system font, so this path draws each char itself and
      // underlines each non-space char separately.
      if(FontBmp==null&&Underline)
      {
        g.setFont(font);
        char ch;
        int Width;
        for(int i=0;i<SubLen;i++)
        {
          ch=SubText.charAt(i);
          g.drawChar(ch,x,y,Graphics.TOP|Graphics.LEFT);
          Width=charWidth(ch,pos+i);
          if(ch!=' ')
            g.drawRect(x,y+Height-1,Width-1,0);//Draw INSIDE last drawn character
          x+=Width;
        }
      }
      else
      {
        drawText(g,SubText,x,y,Underline,StyleCode&0xFFFF);
        x+=stringWidth(SubText,pos);
      }
      Text=Text.substring(SubLen);
      pos+=SubLen;
    } //Text length
  }

  /**
   * With Justify, spreads the words across FullClipWidth minus a margin of x on each side. A line
   * with no blank, a single word, or a width that is not below that span falls through to a plain
   * draw at x. A negative pos disables styles.
   */
  public void drawString(Graphics g,String Text,int x,int y,boolean Justify,int pos)
  {
    if(Justify)
    {
      //Remove one or more last spaces, to center text on both sides
      int EndEat=0;
      int Len=Text.length();
      while(Len-EndEat>0&&Text.charAt(Len-1-EndEat)==' ')EndEat++;
      if(EndEat>0)Text=Text.substring(0,Len-EndEat);

      int BlankPos=Text.indexOf(' ');/*One or more*/
      if(BlankPos>=0)
      {
        int W=stringWidth(Text,pos);
        if(W<FullClipWidth-x*2-1)
        {
          // V holds one triple per word: start index, end index (exclusive), and pixel width.
          Vector V=new Vector();
          int Start=0,WSum=0,p,p1,From;
          boolean InWord=BlankPos>0;//Line has started from word
          Len=Text.length();
          W=0;
          for(p=0;p<Len;p++)
          {
            char Ch=Text.charAt(p);
            if(Ch==' ')//Count blanks
            {
              if(InWord)
              {
                InWord=false;
                V.addElement(new Integer(Start));
                V.addElement(new Integer(p));
                V.addElement(new Integer(W));
                WSum+=W;W=0;
              }
            }
            else
            {
              if(!InWord)
              {
                InWord=true;Start=p;
                // Example: two leading blanks give the first word start 0 and an initial width of
                // two space widths.
                if(WSum==0&&W==0)
                {
                  Start=0;
                  W=p*charWidth(' ',pos);
                }//Leading blanks belong to the first word
              }
              W+=charWidth(Ch,pos+p);
            }
          } //P of Len
          if(InWord)
          {
            V.addElement(new Integer(Start));
            V.addElement(new Integer(Len));
            V.addElement(new Integer(W));
            WSum+=W;
          }
          Len=V.size()/3;
          if(Len>1)
          {
            // WSum now becomes the spare pixels to share among the gaps.
            WSum=FullClipWidth-x*2-1-WSum;
            for(p1=0;p1<Len;p1++)
            {
              From=((Integer)V.elementAt(p1*3)).intValue();
              if(Styles!=null)
                drawTextStyle(g,Text.substring(From,((Integer)V.elementAt(p1*3+1)).intValue()),x,y,pos+From);
              else
                drawText(g,Text.substring(From,((Integer)V.elementAt(p1*3+1)).intValue()),x,y,false,0);
              if(p1+1<Len)
              {
                // Each gap gets the spare pixels divided by the gaps left, so remainders go to
                // later gaps: 11 spare pixels over 2 gaps give 5, then 6.
                W=WSum/(Len-p1-1);
                x+=((Integer)V.elementAt(p1*3+2)).intValue()+W;
                WSum-=W;
              } //Just blanks between
            }
            return;
          }
        }
      }
    }
    if(Styles!=null&&pos>=0)
      drawTextStyle(g,Text,x,y,pos);
    else
      drawText(g,Text,x,y,false,0);
  }

  /**
   * Steps StyleIndex back while pos is before the current range and an earlier one exists, or
   * forward while pos is after it and a later one exists, reloading the three cursor values at
   * each step.
   */
  private void styleShift(int pos)
  {
    while((pos<StyleFrom&&StyleIndex>0)||(pos>StyleTo&&(StyleIndex+1)*3<Styles.length))
    {
      if(pos<StyleFrom)
        StyleIndex--;
      else
        StyleIndex++;
      int Index=StyleIndex*3;
      StyleFrom=Styles[Index];StyleTo=Styles[Index+1];StyleCode=Styles[Index+2];
    }
  }

  /**
   * Width is the glyph span in the style's CHARPOS block plus Between; slot 0 skips the style
   * lookup and uses the base block.
   */
  public int charWidth(char c,int pos)
  {
    int Pos=charPos(c);
    if(Pos>0&&Styles!=null)
    {
      styleShift(pos);
      Pos+=StyleCode&0xFFFF;
      //Search for styles only if has styles
    }
    return CHARPOS[Pos+1]-CHARPOS[Pos]+Between;
  } //End last character width

  /**
   * Each char is measured at its own offset, so a string crossing ranges uses each range's widths.
   */
  public int stringWidth(String Text,int pos)
  {
    int Width=0;
    for(int p=0;p<Text.length();p++)
      Width+=charWidth(Text.charAt(p),pos+p);
    return Width;
  }

  /**
   * Stream layout: a style-count byte; for each style after 0, a type byte and three color bytes,
   * lowest first; a three-byte range count; then, per range, a three-byte first offset, a
   * three-byte last offset and a style byte.
   */
  public void readStyles(InputStream in)
  {
    try
    {
      int Count=in.read();
      int Index;
      // drawTextStyle leaves font and FontBmp on the last style it drew, so the previous base
      // style is restored before it becomes slot 0 again.
      if(StyleFonts!=null)font=StyleFonts[0];
      if(StyleBmp!=null)FontBmp=StyleBmp[0];

      StyleColors=new int[Count];
      StyleFonts=new Font[Count];
      StyleBmp=new Image[Count];
      StyleFonts[0]=font;
      StyleBmp[0]=FontBmp;
      // Grows CHARPOS to one block per style and keeps the base block.
      short[] NewCHARPOS=new short[Count*WidthCount];
      System.arraycopy(CHARPOS,0,NewCHARPOS,0,WidthCount);
      CHARPOS=NewCHARPOS;
      // Style 0 keeps the current font and the default color Config.letterColor.
      StyleColors[0]=(Size&7)|(Config.letterColor<<8);
      for(int i=1;i<Count;i++)
      {
        //Read type byte, then 3 color bytes
        Index=in.read();
        // Bits 2-5 of the type byte pick the style's size variant, joined with the base size's two
        // low bits.
        byte StyleSize=createFont((byte)((Index&60)|(Size&3)),i);
        // The color is shifted up 8 bits, which leaves the low byte for the size code and the type
        // byte's bit 64 color flag.
        StyleColors[i]=((in.read()|((in.read()&255)<<8)|((in.read()&255)<<16))<<8)|(StyleSize&255)|(Index&64);
        StyleFonts[i]=font;
        StyleBmp[i]=FontBmp;
      }
      // createFont left the last style's font current, so the base style is made current again.
      font=StyleFonts[0];
      FontBmp=StyleBmp[0];

      Count=(in.read()+((in.read()&255)<<8)+((in.read()&255)<<16))*3;
      if(Count>0)
      {
        int[] NewStyles=new int[Count];
        for(int i=0;i<Count;i++)
        {
          //Read "From" = 3 BYTES
          //Read "To" = 3 BYTES
          //Read Byte Style: first 7 bits index, 8 bit - underscore
          NewStyles[i]=in.read()+((in.read()&255)<<8)+((in.read()&255)<<16);
          NewStyles[i+1]=in.read()+((in.read()&255)<<8)+((in.read()&255)<<16);
          Index=in.read();
          // Example: style byte 0x82 means underline and style 2, and gives a CHARPOS offset of
          // 452 in the low 16 bits.
          NewStyles[i+2]=(Index<<16)+(Index&127)*WidthCount; //Precomputed CHARPOS offset
          i+=2;
        }
        Styles=NewStyles;
        StyleIndex=0;
        StyleFrom=Styles[0];StyleTo=Styles[1];StyleCode=Styles[2];
      }
    }
    catch(Exception e)
    {
      // After a read failure, text is drawn without styles.
      Styles=null;
    }
  } //Parse all styles
}
