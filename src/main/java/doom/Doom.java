/*
 * MIDlet entry point that builds one game canvas and one setup form, shows the canvas with Start
 * and Help commands, and starts a background timer thread that drives the canvas. Start removes
 * itself, adds Fire and opens the setup form, Help shows the controls text, and Fire passes
 * Canvas.FIRE to the canvas. The display, canvas and form are kept in static fields that the other
 * classes share.
 */
package doom;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Doom extends MIDlet implements CommandListener {
    Command start_cmd = new Command("Start",Command.OK,1);
    Command fire_cmd = new Command("Fire",Command.SCREEN,1);
    Command help_cmd = new Command("Help",Command.BACK,1);
    private static String text=
	"It is a classic game.\n\n"+
	"Control:\n"+
	" 4-turn left\n"+
	" 6-turn right\n"+
	" 2-forward\n"+
	" 8-back\n"+
	" 1-left\n"+
	" 3-right\n"+
	" 7-step left\n"+
	" 9-step right\n"+
	" 5-fire\n"+
	" *-recharge\n"+
	" 0-screen\n"+
	" #-exit\n\n"+
	"Freeware\n"+
	"by\n"+
	"player@mail.example";


    public static Display display;
    public static DoomCanvas mc;
    public static Options opt;
    public Doom()
	{
	    display=Display.getDisplay(this);
	}

    public void pauseApp() 
	{
	}
    
    public void startApp() 
	{ 
	    // startApp can run again after a pause, so returning early here keeps the existing canvas
	    // and avoids starting a second timer thread.
	    if (mc!=null&&mc.mid==this) {return;}
	    mc=new DoomCanvas(this);
	    opt=new Options(display,mc);
	    mc.addCommand(start_cmd);
	    mc.addCommand(help_cmd);
	    mc.setCommandListener(this);     
	    display.setCurrent(mc);
	    new DoomTimer(mc).start();
	}

    public void destroyApp(boolean unconditional) 
	{
	}

    public void commandAction(Command c, Displayable d)
	{
	    if (c==fire_cmd)
		{
		    mc.bill=Canvas.FIRE;
		    mc.Press();
		}
	    else if (c==start_cmd)
		{
		    // Start is swapped for Fire, so it can open the setup form only once.
		    mc.removeCommand(start_cmd);
		    mc.addCommand(fire_cmd);
		    mc.setshow=true;
		    display.setCurrent(opt);
		}
	    else if (c==help_cmd)
		{
		    Alert help=new Alert("Doom 3D help");
		    // With a FOREVER timeout the alert stays until the user dismisses it, and the display
		    // then returns to the screen that was current before.
		    help.setTimeout(Alert.FOREVER);
		    help.setString(text);
		    mc.setshow=true;
		    display.setCurrent(help);
		}
	}
}
