/*
 * Checks the rules the jobs rest on, using the canvas the host created and the shipped maps: the
 * angle tables, collisions at corners, shots per monster tile, life gained per difficulty, and the
 * map loader. Each test either starts a new game or calls StartLevel on the event thread to reload
 * the maps.
 */
package doom;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on, on the canvas the host created and the shipped maps. */
public class RulesTest extends GameTest {
    @Test
    public void angleTablesFoldAcrossQuadrants() {
	// A half comes out as 8191 and tan 45 as 16383, so one is just under 16384; negative angles
	// and angles past 360 fold like their equivalents, e.g. -30 like 330.
	int[] a={30,150,210,330,-30,390};
	int[] sin={8191,8191,-8191,-8191,-8191,8191};
	for (int i=0;i<a.length;i++) assertEquals("sin "+a[i],sin[i],c.sin(a[i]));
	int[] b={60,120,240,300};
	int[] cos={8191,-8191,-8191,8191};
	for (int i=0;i<b.length;i++) assertEquals("cos "+b[i],cos[i],c.cos(b[i]));
	int[] t={45,135,225,315};
	int[] tan={16383,-16383,16383,-16383};
	for (int i=0;i<t.length;i++) {
	    assertEquals("tan "+t[i],tan[i],c.tan(t[i]));
	    assertEquals("tanabs "+t[i],16383,c.tanabs(t[i]));
	}
	assertEquals(45,c.atan(16383));
	assertEquals(135,c.atan(-16383));
	assertEquals(0,c.atan(0));
    }

    @Test
    public void wallCornersPushBack() throws Exception {
	newGame();
	place(0,1,1,135);
	hold('2',1000);
	assertEquals("room corner",1,c.playerx>>6);assertEquals(1,c.playery>>6);
	place(0,5,4,135);
	hold('2',1000);
	assertEquals("wall corner",4,c.playerx>>6);assertEquals(5,c.playery>>6);
    }

    @Test
    public void shotsPerMonsterKind() throws Exception {
	newGame();
	// Index m is the number of shots that clear monster tile m; the loop stops at nine.
	int[] shots={0,1,1,2,1,2,3,4};
	for (int m=1;m<8;m++) {
	    c.level[0][2][6]=m;
	    int n=0;
	    while (c.level[0][2][6]!=0&&n<9) {shoot();n++;}
	    assertEquals("tile "+m,shots[m],n);
	}
    }

    @Test
    public void lifeFromHealthAndCheckpoint() throws Exception {
	newGame();
	// For each difficulty, health adds up to a cap of 31 (20 becomes 31 at difficulty 0, 3 becomes
	// 11 at difficulty 1), and the floor 1 checkpoint sets life to the floor1 value.
	int[] low={20,3,5},health={31,11,7},floor1={30,14,7};
	for (int dif=0;dif<3;dif++) {
	    c.dif=dif;
	    ui(() -> c.StartLevel());
	    place(0,6,3,180);c.life=low[dif];
	    assertTrue(walk(() -> c.level[0][6][2]==0));
	    assertEquals("health "+dif,health[dif],c.life);
	    until(() -> c.state==1,2000);
	    place(1,8,5,180);c.life=1;
	    assertTrue(walk(() -> c.state==6||c.life!=1));
	    assertEquals("checkpoint "+dif,floor1[dif],c.life);
	    until(() -> c.state==1,2000);
	}
    }

    @Test
    public void mapLoader() throws Exception {
	// StartLevel alone loads the maps and puts the player in the start cell.
	ui(() -> c.StartLevel());
	assertEquals("start cell",2*64+32,c.playerx);
	assertEquals(2*64+32,c.playery);
	assertEquals(0,c.alev);
	assertEquals("start cell becomes empty",0,c.level[0][2][2]);
	assertEquals("line ends skipped",15,c.level[0][1][0]);
	assertEquals(13,c.level[1][0][7]);
	assertEquals(12,c.level[1][15][7]);
	assertEquals("y ends the file",24,c.level[2][0][0]);
    }
}
