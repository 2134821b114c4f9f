/*
 * Checks each job of the game end to end, driving it only through the host's event queue as
 * GameTest does. Most tests call newGame first, which starts on floor 0 at row 2, column 2 with 31
 * lives and six shells. Positions are in map units of 64 per cell, so x>>6 is the column and a
 * cell centre is n*64+32.
 */
package doom;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, played through the host. Key codes of digits are their characters. */
public class JobsTest extends GameTest {
    @Test
    public void titleView() throws Exception {
	assertSame(c,Doom.display.getCurrent());
	assertEquals(5,c.state);
	assertTrue(offers("Help")&&offers("Start"));
	int[] top=new int[c.lookw*16];
	Image.createImage(c.img).getRGB(top,0,c.lookw,0,0,c.lookw,16);
	boolean red=false;
	for (int p:top) red|=(p&0xffffff)==0xff0000;
	assertTrue("red title",red);
    }

    @Test
    public void help() throws Exception {
	cmd(d.help_cmd,c);
	Alert a=(Alert)Doom.display.getCurrent();
	assertEquals(Alert.FOREVER,a.getTimeout());
	assertTrue(a.getString().indexOf(" 5-fire\n")>0);
	cmd(Alert.DISMISS_COMMAND,a);
	assertSame(c,Doom.display.getCurrent());
	assertTrue(c.setshow);
    }

    @Test
    public void setupAndNewGame() throws Exception {
	cmd(d.start_cmd,c);
	assertSame(Doom.opt,Doom.display.getCurrent());
	assertEquals(2,Doom.opt.cg1.size());
	assertEquals("Depot",Doom.opt.cg1.getString(1));
	// Station 1 starts in world 'b' at row 5, column 9 with 7 lives; radar choice 1 hides the
	// radar and detector choice 0 shows the crosshair.
	setup(1,2,1,0);
	assertEquals('b',c.world);
	assertTrue(until(() -> c.state==1,2000));
	assertEquals(9*64+32,c.playerx);
	assertEquals(5*64+32,c.playery);
	assertEquals(7,c.life);
	assertFalse(c.showradar);
	assertTrue(c.showtarget);
	assertTrue(offers("Fire")&&!offers("Start"));
	// The host pauses the game (window minimised) and resumes it: the game goes on.
	ui(() -> {try {MIDletBridge.getMIDletAccess(d).pauseApp();MIDletBridge.getMIDletAccess(d).startApp();} catch (Exception e) {}});
	assertSame(c,Doom.mc);
	assertSame(c,Doom.display.getCurrent());
	assertTrue(until(() -> c.state==1,2000));
    }

    @Test
    public void walkAndTurn() throws Exception {
	newGame();
	// Each tap moves 6 units, so forward takes x from 160 to 166 and back returns it; 7 and 9 step
	// the same distance along y.
	tap(Canvas.KEY_NUM2);assertEquals(166,c.playerx);
	tap(Canvas.KEY_NUM8);assertEquals(160,c.playerx);
	tap(c.getKeyCode(Canvas.UP));assertEquals(166,c.playerx);
	tap(c.getKeyCode(Canvas.DOWN));assertEquals(160,c.playerx);
	int y=c.playery;
	tap(Canvas.KEY_NUM7);assertEquals(y-6,c.playery);
	tap(Canvas.KEY_NUM9);assertEquals(y,c.playery);
	assertEquals(0,c.irany);
	Thread.sleep(200);
	tap(Canvas.KEY_NUM4);assertEquals(1,c.irany);
	Thread.sleep(200);
	tap(Canvas.KEY_NUM6);assertEquals(0,c.irany);
	tap(Canvas.KEY_NUM1);assertEquals(6,c.irany);
	tap(Canvas.KEY_NUM3);assertEquals(0,c.irany);
	hold(Canvas.KEY_NUM8,1500);
	assertEquals("the wall stops the walk",1,c.playerx>>6);
	// Holding 4 speeds the turn: rota reaches 8 and the angle passes 15 within 600 ms, while after
	// release rota falls back to 1 and the angle stays put.
	press(Canvas.KEY_NUM4,true);
	Thread.sleep(600);
	assertEquals(8,c.rota);
	assertTrue(c.irany>15);
	press(Canvas.KEY_NUM4,false);
	Thread.sleep(200);
	int turned=c.irany;
	Thread.sleep(200);
	assertEquals(turned,c.irany);
	assertEquals(1,c.rota);
    }

    @Test
    public void fire() throws Exception {
	newGame();
	// Once a frame has been painted and targetin is up, one shot kills the monster at row 2,
	// column 6 and spends one of the six shells.
	frame(0,0);
	assertTrue(until(() -> c.targetin,2000));
	tap(Canvas.KEY_NUM5);
	assertEquals(5,c.balls);
	assertEquals(0,c.level[0][2][6]);
	cmd(d.fire_cmd,c);
	assertEquals("cooldown",5,c.balls);
	until(() -> c.waitfire==0,2000);
	cmd(d.fire_cmd,c);
	assertEquals(4,c.balls);
    }

    @Test
    public void recharge() throws Exception {
	newGame();
	shoot();
	// With shells left, * adds none; only an empty gun is refilled to six.
	tap(Canvas.KEY_STAR);
	assertEquals(5,c.balls);
	for (int i=0;i<5;i++) shoot();
	assertEquals(0,c.balls);
	tap(Canvas.KEY_STAR);
	assertEquals(6,c.balls);
    }

    @Test
    public void viewSize() throws Exception {
	// Each press of 0 steps to the next view size, and posx keeps the view centred in the width
	// left over.
	int[] w={102,81,64,128},h={76,60,48,96};
	for (int i=0;i<4;i++) {
	    tap(Canvas.KEY_NUM0);
	    assertEquals(w[i],c.lookw);assertEquals(h[i],c.lookh);
	    assertEquals((c.getWidth()-w[i])/2,c.posx);
	}
    }

    @Test
    public void exit() throws Exception {
	da.keyPressed(Canvas.KEY_POUND);
	assertTrue(until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Doom),2000));
    }

    @Test
    public void attackedAndKilled() throws Exception {
	newGame();
	// With every roll 0 the monster always hits, so life falls from 31 until the player dies and
	// the title state offering Start returns.
	dice(0);
	assertTrue("hit",until(() -> c.life<31&&c.shotb>0,2000));
	assertTrue("killed",until(() -> c.state==5&&offers("Start"),5000));
	assertFalse(offers("Fire"));
	dice(-1);
	cmd(d.start_cmd,c);
	assertTrue("Setup's pixels are cleared from the next frame",c.setshow);
	setup(0,0,0,1);
	assertTrue(until(() -> c.state==1,2000));
	assertEquals(160,c.playerx);assertEquals(160,c.playery);
	assertEquals(31,c.life);assertEquals(6,c.balls);
	assertTrue("walked onto the monster",walk(() -> c.state==3||c.state==5));
	assertTrue(until(() -> offers("Start"),2000));
    }

    @Test
    public void mapTiles() throws Exception {
	newGame();
	// Walking onto the health tile clears it and adds 16 lives, so 10 becomes 26.
	place(0,6,3,180);c.life=10;
	assertTrue(walk(() -> c.level[0][6][2]==0));
	assertEquals("health",26,c.life);
	place(0,6,12,0);
	assertTrue(walk(() -> c.fcolor==0xFFFF00));
	assertEquals("teleported",1,c.playerx>>6);assertEquals(11,c.playery>>6);assertEquals(270,c.irany);
	// The way down at row 14, column 7 stays shut until the key at row 14, column 2 sets kesz;
	// going down then faces the player to 90 and clears kesz.
	place(0,14,7,270);
	hold(Canvas.KEY_NUM2,600);
	assertEquals("no key, no way down",0,c.alev);
	place(0,14,2,270);
	assertTrue(walk(() -> c.kesz));
	assertEquals(0x00FF00,c.fal[4][528]);
	place(0,14,7,270);
	assertTrue(walk(() -> c.alev==1));
	assertEquals(90,c.irany);assertFalse(c.kesz);
	place(1,14,7,270);
	assertTrue(walk(() -> c.alev==0));
	assertEquals(90,c.irany);
	place(0,13,1,180);c.life=3;
	assertTrue(walk(() -> c.fcolor==0x80FF80));
	assertEquals("checkpoint",31,c.life);
	until(() -> c.state==1,2000);
	place(1,1,7,90);
	assertTrue(walk(() -> c.state==2||c.state==5));
	assertTrue("won",until(() -> c.state==5&&offers("Start"),2000));
    }

    @Test
    public void headsUpDisplay() throws Exception {
	newGame();
	// newGame's choices draw the radar grey at the view's corner and hide the crosshair; with
	// showtarget it appears at 60,44 only while a target is in view.
	assertEquals("radar",0x404040,frame(1,1));
	assertTrue(until(() -> c.targetin,2000));
	assertNotEquals(0xff9070,frame(60,44));
	c.showtarget=true;
	assertEquals("crosshair",0xff9070,frame(60,44));
	c.showradar=false;
	assertNotEquals(0x404040,frame(1,1));
	place(0,2,2,90);
	assertNotEquals("no target",0xff9070,frame(60,44));
    }

    @Test
    public void keyCodes() throws Exception {
	// Each eight-key sequence does one thing: refill life to 31, give the key, toggle godmode, or
	// go to the next floor.
	newGame();
	c.life=5;
	tap('1','2','1','2','1','2','1','2');
	assertEquals("full life",31,c.life);
	tap('2','0','0','4','0','5','1','8');
	assertTrue("key",c.kesz);
	place(0,2,1,0);
	tap('2','0','0','4','2','0','0','5');
	assertTrue(c.godmode);
	hold(Canvas.KEY_NUM8,1000);
	assertTrue("through the wall",c.playerx<64&&c.playerx>=0);
	hold(Canvas.KEY_NUM2,1000);
	tap('2','0','0','4','2','0','0','5');
	assertFalse(c.godmode);
	tap('1','2','3','4','5','6','8','*');
	assertEquals("next floor",1,c.alev);
    }
}
