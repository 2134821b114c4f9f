/*
 * Setup form with four exclusive choices: station (one built-in name plus names read from a
 * resource), difficulty, radar and detector. On Ok it copies the choices into the canvas, shows
 * the canvas, starts the level, and sets state 1, which turns on the timer's waitfire countdown.
 */
package doom;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class Options extends Form implements CommandListener
{
    Command ok_cmd = new Command("Ok",Command.BACK,1);
    Display dpy;
    DoomCanvas dc;
    ChoiceGroup cg1=new ChoiceGroup(null,ChoiceGroup.EXCLUSIVE);
    ChoiceGroup cg2=new ChoiceGroup(null,ChoiceGroup.EXCLUSIVE);
    ChoiceGroup cg3=new ChoiceGroup(null,ChoiceGroup.EXCLUSIVE);
    ChoiceGroup cg4=new ChoiceGroup(null,ChoiceGroup.EXCLUSIVE);

    Options(Display dpy,DoomCanvas dc)
	{
	    super("Setup");
	    this.dpy=dpy;
	    this.dc=dc;
	    append("Station:");
	    cg1.append("Todd City",null);

	    String s="";
	    int kar=0;

	    try
		{
		    // station names, one per line, terminated by '.'
		    InputStream is=getClass().getResourceAsStream("/doom/level.txt");
	
		    // Reads one byte at a time and skips CR. Each LF ends a name, so "A\r\nB\r\n." adds A
		    // and B, and any text after the last LF is dropped.
		    while (true)
			{
			    kar=is.read();
			    if (kar==-1 || kar=='.') break;
			    if (kar!='\r')
				{
				    if (kar!='\n') s+=(char)kar;
				    else {cg1.append(s,null);s="";}
				}
			}

		    is.close();
		}
	    catch (IOException e) {System.out.println("nv");}

	    append(cg1);

	    append("Level:");
	    cg2.append("Easy",null);
	    cg2.append("Normal",null);
	    cg2.append("Hard",null);
	    append(cg2);

	    append("Radar:");
	    cg3.append("Yes",null);
	    cg3.append("No",null);
	    append(cg3);

	    append("Detektor:");
	    cg4.append("Yes",null);
	    cg4.append("No",null);
	    append(cg4);

	    append("(C)Abc '04 V.8");

	    cg1.setSelectedIndex(0,true);
	    cg2.setSelectedIndex(0,true);
	    cg3.setSelectedIndex(0,true);
	    // Detector defaults to No, and all the other groups default to their first entry.
	    cg4.setSelectedIndex(1,true);
	    addCommand(ok_cmd);
    	    setCommandListener(this);     
	}
    
    public void commandAction(Command c, Displayable d)
	{
	    if (c==ok_cmd)
		{
		    // The station index becomes a letter, so index 0 gives 'a' and index 2 gives 'c'.
		    dc.world=(char)('a'+cg1.getSelectedIndex());
		    // Difficulty is passed as 0 for Easy, 1 for Normal and 2 for Hard.
		    dc.dif=cg2.getSelectedIndex();
		    // Radar and detector are on only when Yes, the first entry, is selected.
		    dc.showradar=(cg3.getSelectedIndex()==0);
		    dc.showtarget=(cg4.getSelectedIndex()==0);
		    dpy.setCurrent(dc);
		    dc.StartLevel();
		    dc.state=1;
		    dc.repaint();
		}
	}
}
