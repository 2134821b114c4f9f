package doom;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts doom.Doom in MicroEmulator's Headless host, in this JVM, and drives it through the host's
 * event queue the way the phone's keys and soft keys do.
 */
public abstract class GameTest {
    DoomCanvas c;
    Doom d;
    DisplayAccess da;

    @Before
    public void start() throws Exception {
	Doom.mc=null;
	Headless.main(new String[]{"--appclassloader","system","doom.Doom"});
	until(() -> Doom.mc!=null&&Doom.mc.state==5,5000);
	c=Doom.mc;d=c.mid;
	da=MIDletBridge.getMIDletAccess().getDisplayAccess();
	settle();dice(-1);
    }

    /** Every later nextInt returns v: -1 never hits the player, 0 always does. */
    void dice(int v) { c.rand=new Random(){public int nextInt(){return v;}}; }

    static boolean until(BooleanSupplier w,long ms) throws Exception {
	long end=System.currentTimeMillis()+ms;
	while (!w.getAsBoolean()&&System.currentTimeMillis()<end) Thread.sleep(5);
	return w.getAsBoolean();
    }

    /** Runs r on the host's event thread after all events queued so far. */
    void ui(Runnable r) throws Exception {
	CountDownLatch done=new CountDownLatch(1);
	Doom.display.callSerially(() -> {r.run();done.countDown();});
	done.await(5,TimeUnit.SECONDS);
    }

    void settle() throws Exception { ui(() -> {}); }

    /** Runs a soft key's command on the event thread, in turn with paints, as the phone does. */
    void cmd(Command k,Displayable on) throws Exception { ui(() -> da.commandAction(k,on));settle(); }

    /** Presses and releases each key on the event thread, as the phone's keypad does. */
    void tap(int... keys) throws Exception { ui(() -> {for (int k:keys) {c.keyPressed(k);c.keyReleased(k);}}); }

    void press(int key,boolean down) throws Exception { ui(() -> {if (down) c.keyPressed(key); else c.keyReleased(key);}); }

    void hold(int key,long ms) throws Exception { press(key,true);Thread.sleep(ms);press(key,false); }

    /** Holds key 2 (forward) until w holds, at most five seconds. */
    boolean walk(BooleanSupplier w) throws Exception {
	press('2',true);
	boolean ok=until(w,5000);
	press('2',false);
	return ok;
    }

    boolean offers(String label) {
	for (Object o:da.getCurrentUI().getCommandsUI())
	    if (((CommandUI)o).getCommand().getLabel().equals(label)) return true;
	return false;
    }

    /** Start, then Ok on Setup with its first choices. */
    void newGame() throws Exception { cmd(d.start_cmd,c);setup(0,0,0,1); }

    /** Makes the choices on Setup, then Ok. */
    void setup(int station,int level,int radar,int detector) throws Exception {
	ui(() -> {
	    Doom.opt.cg1.setSelectedIndex(station,true);Doom.opt.cg2.setSelectedIndex(level,true);
	    Doom.opt.cg3.setSelectedIndex(radar,true);Doom.opt.cg4.setSelectedIndex(detector,true);});
	cmd(Doom.opt.ok_cmd,Doom.opt);
    }

    /** Puts the player in the centre of a cell, facing dir degrees. */
    void place(int floor,int row,int col,int dir) throws Exception {
	ui(() -> {c.alev=floor;c.playery=row*64+32;c.playerx=col*64+32;c.irany=dir;});
    }

    /** Paints one frame as the host does and returns the pixel at x,y of the view. */
    int frame(int x,int y) throws Exception {
	Image screen=Image.createImage(c.getWidth(),c.getHeight());
	int[] p=new int[1];
	ui(() -> {c.paint(screen.getGraphics());screen.getRGB(p,0,1,c.posx+x,c.posy+y,1,1);});
	return p[0]&0xffffff;
    }

    /** Fires once the cooldown is over, recharging first when no shells are left. */
    void shoot() throws Exception {
	until(() -> c.waitfire==0,2000);
	if (c.balls==0) tap('*');
	frame(0,0);tap('5');
    }
}
