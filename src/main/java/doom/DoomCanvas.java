/*
 * Runs a small grid-based first-person shooter on a MIDP Canvas. The constructor cuts sprite
 * sheets into textures, StartLevel loads an 8-layer 16x16 map of cell codes, and paint draws one
 * frame chosen by the state field. Keys reach Press through keyPressed; Press calls Fordul to turn
 * and Megy to move, and Megy also fires map triggers that can change state and alev. ShowLevel
 * casts rays per two-pixel column against level[alev] into the off-screen image img and sets
 * mshow, targetin and shota, which paint then uses for lamps, enemy fire and aiming. Angles are
 * whole degrees, trigonometry uses integer tables scaled by 16384, and one map cell is 64 world
 * units.
 */
package doom;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * mid supplies the fire and start commands swapped on win or death, and Doom.display is used for
 * vibration.
 */
class DoomCanvas extends Canvas {
  /**
   * Sine of each whole degree 0..90 scaled so 16384 (1<<14) means 1; entry 0 is 1 rather than 0,
   * so sin and cos below never return zero and the divisions by them in ShowLevel cannot divide by
   * zero.
   */
  int[] sincos={1,285,571,857,1142,1427,1712,1996,2280,2563,2845,3126,3406,3685,3963,4240,
    4516,4790,5062,5334,5603,5871,6137,6401,6663,6924,7182,7438,7691,7943,8191,8438,8682,8923,
    9161,9397,9630,9860,10086,10310,10531,10748,10963,11173,11381,11585,11785,11982,12175,
    12365,12550,12732,12910,13084,13254,13420,13582,13740,13894,14043,14188,14329,14466,14598,
    14725,14848,14967,15081,15190,15295,15395,15491,15582,15668,15749,15825,15897,15964,16025,
    16082,16135,16182,16224,16261,16294,16321,16344,16361,16374,16381,16384};
  /**
   * Tangent of each whole degree 0..90 in the same 1<<14 scale; the last entry 16777215 is also
   * the mask atan applies to its argument, so atan's search stops at index 90 at the latest.
   */
  int[] tangent={1,285,572,858,1145,1433,1722,2011,2302,2594,2888,3184,3482,3782,4084,4390,
    4698,5009,5323,5641,5963,6289,6619,6954,7294,7639,7991,8348,8711,9081,9459,9844,10237,
    10639,11051,11472,11903,12346,12800,13267,13747,14242,14752,15278,15821,16383,16966,
    17569,18196,18847,19525,20232,20970,21742,22550,23398,24290,25229,26219,27267,28377,
    29557,30813,32155,33592,35135,36799,38598,40551,42681,45014,47582,50424,53589,57137,
    61145,65712,70966,77080,84288,92918,103444,116578,133436,155883,187269,234302,312625,
    469176,938638,16777215};
  Doom mid;Random rand;
  Image[]lpic;
  public boolean showradar;
  /**
   * bill is the held key or game action, balls the ammo (0..6), shota the random mask for enemy
   * fire, shotb the frames left for the hit splash at shx,shy, phase a frame counter for blinking,
   * cht the cheat key buffer, irany the heading in degrees, alev the map layer, radlin the radar
   * column to redraw.
   */
  int scrw,scrh,lookw,lookh,balls,fcolor,bill,shotb,shota,shx,shy,phase;
  int cht,playerx,playery,irany,waitfire,monstx,monsty,alev,radlin;
  /**
   * life counts down from 31, 15 or 7 by difficulty; rota is the turn step that grows while a turn
   * key is held; posx,posy centre the lookw x lookh view; steptrans is the head-bob offset added
   * to vertical draw positions.
   */
  int life,rota,posx,posy,steptrans,stepstate;
  boolean setshow,targetin,kesz,mshow,godmode,showtarget;
  /**
   * state picks the paint branch: 0 title, 1 play, 2 win, 3 death, 6 colour flash; 4 marks a play
   * frame in progress and 5 idle, and paint has no branch for either.
   */
  public int state,dif;
  public char world;
  /**
   * level[layer][row][col] holds cell codes: 0 empty, 1..7 monsters, 8 health, 9 teleport, 10 and
   * up walls textured by fal[code-10], with 11..14 and 20 also acting as triggers in Megy.
   */
  int[][][] level;int[][] monster,fal;
  Image img,radar,radar2,sky,gun1,gun2,mon,floor,bolt,shot;
  Graphics imgg,radg;

  DoomCanvas(Doom mid){
    showradar=true;state=0;
    setshow=true;targetin=false;godmode=false;kesz=false;
    showtarget=false;world='a';posx=0;posy=0;balls=6;
    rota=1;phase=0;dif=0;bill=0;waitfire=0;alev=0;
    steptrans=0;stepstate=0;radlin=0;
    shotb = 0; shota = 0; shx = 0; shy = 0;
    // View is capped at 128x96 and centred; the sky, floor and ceiling images below are sized from
    // scrw and scrh.
    this.mid=mid;lookw=scrw=getWidth();lookh=scrh=getHeight();
    if(lookw>128){scrw=128;lookw=128;}
    if(lookh>96){scrh=96;lookh=96;}
    posx=(getWidth()-lookw)>>1;posy=(getHeight()-lookh)>>1;
    rand=new Random();level=new int[8][16][16];
    try{
    radar2=Image.createImage(16,16);
    radg=radar2.getGraphics();radg.setColor(0);radg.fillRect(0,0,16,16);
    img=Image.createImage("/doom/sky.png");
    // Sky buffer is twice the view width; source column i*180/scrw modulo 180 repeats the
    // 180-column sky twice across it, so ShowLevel can scroll it left by up to scrw pixels and
    // still cover the view.
    int[] b=new int[scrw*2*((scrh/2)+8)];
    int[] mainsky=new int[180*80];
    img.getRGB(mainsky,0,180,0,0,180,80);
    for(int i=0;i<scrw*2;i++){int xx=i*180/scrw%180;for(int j=0;j<(scrh/2)+8;j++){
      b[j*scrw*2+i]=mainsky[180*(j*80/((scrh/2)+8))+xx];}}
    sky=Image.createRGBImage(b,scrw*2,(scrh/2)+8,true);
    img=Image.createImage("/doom/wall.png");
    // Floor and ceiling come from wall.png tiles 11 and 12: x runs 0..63 across the width and is
    // mirrored above 31, so each 32-pixel tile is stretched and reflected over scrw+6 pixels.
    b=new int[(scrw+6)*((scrh>>1)+4)];
    int[] tmp=new int[32*32];
    img.getRGB(tmp,0,32,11*32,0,32,32);
    for(int i=0;i<scrw+6;i++){int x=i*64/(scrw+6);
      if(x>31){x=63-x;}
      for(int j=0;j<(scrh>>1)+4;j++){b[i+j*(scrw+6)]=tmp[x+32*(j*32/((scrh>>1)+4))];}}
    floor=Image.createRGBImage(b,scrw+6,(scrh>>1)+4,false);
    img.getRGB(tmp,0,32,12*32,0,32,32);
    for(int i=0;i<scrw+6;i++){int x=i*64/(scrw+6);
      if(x>31){x=63-x;}
      for(int j=0;j<(scrh>>1)+4;j++){b[i+j*(scrw+6)]=tmp[x+32*(j*32/((scrh>>1)+4))];}}
    bolt=Image.createRGBImage(b,scrw+6,(scrh>>1)+4,false);
    // Eleven 32x32 wall textures from consecutive tiles of wall.png, indexed by cell code minus
    // 10.
    fal=new int[11][32*32];
    img.getRGB(fal[0],0,32,0,0,32,32);
    img.getRGB(fal[1],0,32,32,0,32,32);
    img.getRGB(fal[2],0,32,64,0,32,32);
    img.getRGB(fal[3],0,32,96,0,32,32);
    img.getRGB(fal[4],0,32,128,0,32,32);
    img.getRGB(fal[5],0,32,160,0,32,32);
    img.getRGB(fal[6],0,32,192,0,32,32);
    img.getRGB(fal[7],0,32,224,0,32,32);
    img.getRGB(fal[8],0,32,256,0,32,32);
    img.getRGB(fal[9],0,32,288,0,32,32);
    img.getRGB(fal[10],0,32,320,0,32,32);
    img=Image.createImage("/doom/radar.png");
    // radar.png holds three 24x24 tiles: radar frame, firing gun, idle gun. Opaque white pixels
    // (-1) become 0, fully transparent, since these images are built with alpha.
    int[] seged=new int[24*24];img.getRGB(seged, 0,24,0,0,24,24);
    for(int i=0;i<24*24;i++){if(seged[i]==-1){seged[i]=0;}}
    radar=Image.createRGBImage(seged, 24, 24, true);
    img.getRGB(seged, 0,24, 24,0,24,24);
    for(int i=0;i<24*24;i++){if(seged[i]==-1){seged[i]=0;}}
    gun2=Image.createRGBImage(seged, 24, 24, true);
    img.getRGB(seged, 0,24, 48,0,24,24);
    for(int i=0;i<24*24;i++){if(seged[i]==-1){seged[i]=0;}}
    gun1=Image.createRGBImage(seged, 24, 24, true);
    lpic=new Image[4];img=Image.createImage("/doom/state.png");
    for(int ii=0;ii<4;ii++){seged=new int[16*16];
    img.getRGB(seged,0,16,ii*16,0,16,16);
    for(int i=0;i<16*16;i++){if(seged[i]==-1){seged[i]=0;}}
    lpic[ii]=Image.createRGBImage(seged, 16, 16, true);}
    img=Image.createImage("/doom/shot.png");seged=new int[16*16];
    img.getRGB(seged,0,16,0,0,16,16);
    for(int i=0;i<16*16;i++){if(seged[i]==-1){seged[i]=0;}}
    shot=Image.createRGBImage(seged, 16, 16, true);
    img=Image.createImage("/doom/monster.png");
    // Five 16x32 sprite frames; thtab in ShowLevel maps cell codes onto them.
    monster=new int[5][16*32];img.getRGB(monster[0],0,16, 0,0,16,32);
    img.getRGB(monster[1],0,16, 16,0,16,32);img.getRGB(monster[2],0,16, 32,0,16,32);
    img.getRGB(monster[3],0,16, 48,0,16,32);img.getRGB(monster[4],0,16, 64,0,16,32);
    for(int m=0;m<5;m++){for(int i=0;i<16*32;i++){if(monster[m][i]==-1){monster[m][i]=0;}}}
    b=null;tmp=null;}catch(Exception e){}// file error
    // Off-screen buffer that every paint branch draws into before copying to the screen.
    img=Image.createImage(lookw,lookh);imgg=img.getGraphics();}

  /**
   * Shrinks the view to 80 percent per call and returns to full size once height drops below 48:
   * 128x96 gives 102x76, 81x60, 64x48, then 51x38 resets to 128x96. setshow makes the next play
   * frame clear the border.
   */
  void setShow(){setshow=true;lookw=(lookw<<3)/10;lookh=(lookh<<3)/10;
  if(lookh<48){lookw=scrw;lookh=scrh;}
  posx=(getWidth()-lookw)>>1;posy=(getHeight()-lookh)>>1;
  img=Image.createImage(lookw,lookh);imgg=img.getGraphics();repaint();}

  public void paint(Graphics g){
    // Title: loads the map, then puts the player at 544,544, the centre of cell 8,8, facing 292
    // degrees as a backdrop. Text is drawn in black one pixel off each way, then in colour, giving
    // an outline.
    if(state==0){// 0->5
      state=5;g.setColor(0);g.fillRect(0,0,getWidth(),getHeight());
      StartLevel();playerx=33*16+16;playery=33*16+16;irany=292;ShowLevel();
      imgg.drawImage(gun2,((lookw/2)-12),lookh-24, Graphics.TOP|Graphics.LEFT);
      for(int i=0;i<6;i++){imgg.setColor(0xc0c0c0);
        imgg.fillRect(4*i+2, lookh-8, 2, 2);imgg.setColor(0xffff00);imgg.fillRect(4*i+2, lookh-6, 2, 4);}
      imgg.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
      imgg.setColor(0);imgg.drawString("DOOM 3D",2,3,Graphics.TOP|Graphics.LEFT);
      imgg.drawString("DOOM 3D",4,3,Graphics.TOP|Graphics.LEFT);
      imgg.drawString("DOOM 3D",3, 2,Graphics.TOP|Graphics.LEFT);
      imgg.drawString("DOOM 3D",3, 4,Graphics.TOP|Graphics.LEFT);imgg.setColor(0xff0000);
      imgg.drawString("DOOM 3D",3, 3,Graphics.TOP|Graphics.LEFT);
      imgg.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
      imgg.setColor(0);
      imgg.drawString(" by KLP",lookw-43,lookh-15,Graphics.TOP|Graphics.LEFT);
      imgg.drawString(" by KLP",lookw-45,lookh-15,Graphics.TOP|Graphics.LEFT);
      imgg.drawString(" by KLP",lookw-44,lookh-16,Graphics.TOP|Graphics.LEFT);
      imgg.drawString(" by KLP",lookw-44,lookh-14,Graphics.TOP|Graphics.LEFT);imgg.setColor(0xffff00);
      imgg.drawString(" by KLP",lookw-44,lookh-15,Graphics.TOP|Graphics.LEFT);
      g.drawImage(img,posx,posy, Graphics.TOP|Graphics.LEFT);
    }else if(state==1){
      // state stays 4 while the frame is built, so Press ignores input until the end of this
      // branch sets 1 or 3.
      state=4;
      if(setshow){setshow=false;g.setColor(0);g.fillRect(0, 0, getWidth(), getHeight());}
      ShowLevel();imgg.drawImage((waitfire>0?gun2:gun1),((lookw/2)-12),(lookh-24), Graphics.TOP|Graphics.LEFT);
      // Radar redraws one map column per frame: black for empty, 8 and 9, yellow for monsters,
      // purple for 11, light blue for 12, green for 10 and codes above 12. The player dot appears
      // only when its column is the one just refreshed; the white line marks the next column.
      if(showradar){for(int i=0;i<16;i++){
      if(level[alev][i][radlin]==0){radg.setColor(0);}
      else if(level[alev][i][radlin]>12||level[alev][i][radlin]==10){radg.setColor(0xc000);
      }else if(level[alev][i][radlin]==11){radg.setColor(0xC040FF);
      }else if(level[alev][i][radlin]==12){radg.setColor(0x40C0FF);
      }else{if(level[alev][i][radlin]>7){radg.setColor(0);
      }else{radg.setColor(0xFFFF00);}}
      radg.drawRect(radlin,i,1,1);}radg.setColor(0xFF4040);
      if((playerx>>6)==radlin){radg.fillRect(radlin,playery>>6,1,1);}
      radlin=(++radlin)&15;radg.setColor(0xffffff);radg.fillRect(radlin,0,1,16);
      imgg.drawImage(radar,0,0, Graphics.TOP|Graphics.LEFT);
      imgg.drawImage(radar2,3,3, Graphics.TOP|Graphics.LEFT);
      // phase bit 0 blinks the ammo and life lamps red when out of balls or at life 4 or less; bit
      // 1 shows the monster-in-view lamp and the target lamp on alternating pairs of frames.
      phase++;
      if(balls>0){imgg.setColor(0xff00);}
      else{if((phase&1)==0){imgg.setColor(0);}else{imgg.setColor(0xff0000);}}
      imgg.fillRect(16,20,2,2);
      if(life>4){imgg.setColor(0xff00);}
      else{if((phase&1)==0){imgg.setColor(0);}else{imgg.setColor(0xff0000);}}
      imgg.fillRect(10,20,2,2);
      if((phase&2)==0){imgg.setColor(0);imgg.fillRect(13,20,2,2);imgg.fillRect(7,20,2,2);
      }else{if(mshow){imgg.setColor(0xff0000);}else{imgg.setColor(0xff00);}imgg.fillRect(7,20,2,2);
        if(targetin){imgg.setColor(0xff0000);}else{imgg.setColor(0);}imgg.fillRect(13,20,2,2);}
      }
      if(targetin&&showtarget){imgg.setColor(0xff9070);
      imgg.drawRect((lookw>>1)-4,(lookh>>1)-4+steptrans,9,9);
      imgg.drawRect((lookw>>1)-8,(lookh>>1)+steptrans,16,1);
      imgg.drawRect((lookw>>1),(lookh>>1)-8+steptrans,1,16);}
      // 3-dif binds before the shift, mapping each difficulty's range onto icons 0..3: life 31>>3,
      // 15>>2 and 7>>1 all give 3.
      imgg.drawImage(lpic[life>>3-dif],lookw-19,3, Graphics.TOP|Graphics.LEFT);
      for(int i=0;i<balls;i++){imgg.setColor(0xc0c0c0);
      imgg.fillRect(4*i+2, lookh-8, 2, 2);imgg.setColor(0xffff00);imgg.fillRect(4*i+2, lookh-6, 2, 4);}
      imgg.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
      imgg.setColor(0xffff00);imgg.drawString("(C)KLP",lookw-1,lookh,Graphics.BOTTOM|Graphics.RIGHT);
      // Enemy fire: while a monster is visible, a hit lands when the random bits under mask shota
      // are all zero; shota 48 gives one frame in four, its floor of 4 one in two. A hit costs a
      // life unless godmode, shows the splash four frames and vibrates.
      if(mshow&&(rand.nextInt()&shota)==0){if(!godmode){life--;}shotb=4;
      shx=rand.nextInt()%(lookw-54);if(shx<0){shx=-shx;}shy=rand.nextInt()%(lookh-54);if(shy<0){shy=-shy;}
      Doom.display.vibrate(50);}
      if(shotb!=0){imgg.drawImage(shot,19+shx,19+shy,Graphics.TOP|Graphics.LEFT);shotb--;}
      g.drawImage(img,posx,posy, Graphics.TOP|Graphics.LEFT);
      if(life==0){state=3;repaint();}else{state=1;}
    }else if(state==2){
      // Win: pure red pixels of win.png become transparent and the picture goes at the bottom
      // right of the full scrw x scrh area; the fire command is replaced by start.
      state=5;g.setColor(0);g.fillRect(0,0,getWidth(),getHeight());
      removeCommand(mid.fire_cmd);ShowLevel();
      try {
      Image winpic=Image.createImage("/doom/win.png");
      int[] seged=new int[90*82];winpic.getRGB(seged,0,90, 0,0, 90,82);
      for(int i=0;i<90*82;i++){if(seged[i]==0xffff0000){seged[i]=0;}}
      winpic=Image.createRGBImage(seged, 90,82, true);imgg.drawImage(winpic,scrw-90,scrh-82,Graphics.TOP|Graphics.LEFT);
      winpic=null;
      } catch (Exception e) {}
      for(int i=0;i<6;i++){imgg.setColor(0xc0c0c0);
      imgg.fillRect(4*i+2, lookh-8, 2, 2);imgg.setColor(0xffff00);imgg.fillRect(4*i+2, lookh-6, 2, 4);}
      g.drawImage(img,posx,posy, Graphics.TOP|Graphics.LEFT);
      removeCommand(mid.fire_cmd);
      addCommand(mid.start_cmd);
    }else if(state==3){
      // Death: the view is filled dark red with lookh/2 splashes at random spots.
      state=5;
      g.setColor(0xff0000);g.fillRect(0,0,getWidth(),getHeight());
      imgg.setColor(0xc00000);imgg.fillRect(0,0,lookw,lookh);
      for(int i=0;i<(lookh>>1);i++){
        shx=rand.nextInt()%lookw;if(shx<0){shx=-shx;}
        shy=rand.nextInt()%lookh;if(shy<0){shy=-shy;}
        imgg.drawImage(shot,shx-8,shy-8,Graphics.TOP|Graphics.LEFT);}
      g.drawImage(img,posx,posy, Graphics.TOP|Graphics.LEFT);
      removeCommand(mid.fire_cmd);
      addCommand(mid.start_cmd);
    }else if(state==6){
      g.setColor(0);g.fillRect(0,0,getWidth(),getHeight());
      imgg.setColor(fcolor);imgg.fillRect(0,0,lookw,lookh);
      g.drawImage(img,posx,posy, Graphics.TOP|Graphics.LEFT);state=1;}
  }

  /**
   * Each cell reads one character minus 'a', repeating while negative so newlines and other
   * characters below 'a' are skipped. 'y' (24) stops reading, 'z' (25) marks the start cell and
   * layer and is cleared. Without a mark the player starts at 480,480, the centre of cell 7,7 on
   * layer 0.
   */
  void StartLevel(){int px=480;int py=480;int pl=0;
    try{InputStream in = getClass().getResourceAsStream("/doom/level"+world+".txt");
    boolean cont=true;
    for(int ii=0;ii<8&&cont;ii++){
      for(int i=0;i<16&&cont;i++){
        for(int j=0;j<16&&cont;j++){
          do{level[ii][i][j]=(in.read()-'a');
          if(level[ii][i][j]==24){cont=false;}
          else if(level[ii][i][j]==25){px=j*64+32;py=i*64+32;level[ii][i][j]=0;pl=ii;}}while(level[ii][i][j]<0);}}}
    in.close();}catch(IOException e){}
    // Clears the key and repaints the key markers red: a 2x2 block at row 16, columns 16-17 of
    // texture 4 (index row*32+col, so 528 = 16*32+16) and two-pixel marks at columns 4 and 27 of
    // texture 1.
    kesz=false;fal[4][528]=0xFF0000;fal[4][560]=0xFF0000;
    fal[4][529]=0xFF0000;fal[4][561]=0xFF0000;
    fal[1][516]=0xFF0000;fal[1][548]=0xFF0000;
    fal[1][539]=0xFF0000;fal[1][571]=0xFF0000;
    balls=6;alev=pl;playerx=px;playery=py;irany=0;bill=0;
    shotb = 0;waitfire=0; switch(dif){case 0:life = 31;break;case 1:life = 15;break;case 2:life=7;}}
  /**
   * Layer 0 scrolls the sky with the heading over a flat ground colour; other layers use the
   * prebuilt ceiling and floor. Both follow steptrans.
   */
  void ShowLevel(){try{if(alev==0){imgg.drawImage(sky,-((360-irany)%90)*scrw/90,steptrans-4,Graphics.TOP|Graphics.LEFT);
      imgg.setColor(0x909020);imgg.fillRect(0,(lookh>>1)+steptrans,lookw,(lookh>>1)+5);
    }else{
      imgg.drawImage(bolt,0,steptrans-4,Graphics.TOP|Graphics.LEFT);imgg.drawImage(floor,0,steptrans+(lookh>>1),Graphics.TOP|Graphics.LEFT);}
    int px=-1,py=-1,px2=-1,py2=-1;
    // shota restarts at 48 each frame and drops per column seeing a live monster. thtab maps codes
    // to sprite frames: 2-3 frame 1, 4-7 frame 2, 8 frame 3, 9 frame 4.
    mshow=false;targetin=false;shota=48;int thtab[]={0,0,1,1,2,2,2,2,3,4};
    for(int i=0;i<lookw;i+=2){
      // 64-degree field with the left edge at irany+32: at lookw 128, i=0 gives irany+32, i=64
      // irany, i=126 irany-31.
      int ap=irany+32-(i<<6)/lookw;if(ap>360){ap-=360;}else if(ap<0){ap+=360;}
      int daw=65535,tul=65535,h=0,w=0,len=65535,len2=65535;
      // rays crossing the horizontal grid lines
      int stepx=1048576/tanabs(ap);if(ap>90&&ap<270){stepx=-stepx;}
      // sy is the next grid line below; for upward rays it becomes the last unit of the cell
      // above, e.g. playery 100 gives 128, then 63, in row 0.
      int stepy=64;int sy=(playery&0xffc0)+64;
      if(ap>0&&ap<180){stepy=-stepy;sy-=65;}
      int sx=playerx+((playery-sy)<<14)/tan(ap);
      while(true){int rx=sx>>6;int ry=sy>>6;
        // A crossing exactly on a vertical grid line is credited to the neighbouring cell on the
        // ray's side.
        if(ap>=90&&ap<=270){if((sx&63)==0){rx--;}}else if((sx&63)==63){rx++;}
        if(rx<0||rx>15||ry<0||ry>15){break;}
        h=level[alev][ry][rx];
        if(h!=0){
          // Codes above 9 are walls and end the ray; daw is the y offset divided by sin.
          if(h>9){daw=((playery-sy)<<14)/sin(ap);if(daw<0){daw=-daw;}break;}
          // Only the first object along the ray is kept. It counts as hit when the ray passes
          // within 8 units of the cell centre: mang is the angle to the centre (atan of the scaled
          // slope, plus 180 when the centre lies below), dist the distance to it, off the lateral
          // miss plus 8.
          if(len==65535){
            int ind=(rx<<6)+32-playerx;int mang;
            if(ind==0){mang=90;}else{mang=atan(((playery-(ry<<6)-32)<<14)/ind);}
            if(playery-(ry<<6)-32<0){mang+=180;}
            int dist=((playery-((ry<<6)+32))<<14)/sin(mang);if(dist<0){dist=-dist;}
            int off=(dist*tan(mang-ap)>>14)+8;
            if(off>=0&&off<16){px=rx;py=ry;len=dist;}
          }
        }
        sx+=stepx;sy+=stepy;}
      int texcol=sx&63;
      if((irany%360)>180){texcol=63-texcol;}
      // rays crossing the vertical grid lines
      stepx=64;sx=(playerx&0xffc0)+64;
      if(ap>90&&ap<270){sx-=65;stepx=-stepx;}
      stepy=tanabs(ap)<<6>>14;if(ap>0&&ap<180){stepy=-stepy;}
      sy=playery+((playerx-sx)*tan(ap)>>14);
      while(true){int rx=sx>>6;int ry=sy>>6;
        if(ap>180){if((sy&63)==63){ry++;}}else if((sy&63)==0){ry--;}
        if(rx<0||rx>15||ry<0||ry>15){break;}
        w=level[alev][ry][rx];
        if(w!=0){
          if(w>9){tul=((playerx-sx)<<14)/cos(ap);if(tul<0){tul=-tul;}break;}
          if(len2==65535){
            int ind=(rx<<6)+32-playerx;int mang;
            if(ind==0){mang=90;}else{mang=atan(((playery-(ry<<6)-32)<<14)/ind);}
            if(playery-(ry<<6)-32<0){mang+=180;}
            int dist=((playerx-((rx<<6)+32))<<14)/cos(mang);if(dist<0){dist=-dist;}
            int off=(dist*tan(mang-ap)>>14)+8;
            if(off>=0&&off<16){px2=rx;py2=ry;len2=dist;}
          }
        }
        sx+=stepx;sy+=stepy;}
      int texcol2=sy&63;
      if((irany%360)>90&&(irany%360)<270){texcol2=63-texcol2;}
      // Keeps the nearer wall and the nearer sprite of the two passes.
      if(daw>tul){daw=tul;texcol=texcol2;h=w;}
      if(len>len2){len=len2;px=px2;py=py2;}
      // wall column
      int tall=((lookh<<5)+(lookh<<2))/(daw*cos(ap-irany)>>14);
      int hov=(tall>lookh+8)?lookh+8:tall;
      int off=(tall>lookh+8)?(tall-lookh-8)>>1:0;
      // Below layer 0 walls 255 or more units away are not drawn and nearer ones are darkened by
      // (255-daw)/256 per channel. Row ii samples texture row (ii+off)*32/tall, column texcol/2.
      if(alev==0||daw<255){int[] tex=new int[(hov+2)<<1];for(int ii=0;ii<hov;ii++){
        int c=fal[h-10][(((ii+off)<<5)/tall<<5)+(texcol>>1)];
        if(alev!=0){c=((c&0xff0000)*(255-daw)>>8&0xff0000)+((c&0xff00)*(255-daw)>>8&0xff00)+((c&0xff)*(255-daw)>>8&0xff);}
        tex[(ii<<1)+1]=c;tex[ii<<1]=c;}
        Image downl=Image.createRGBImage(tex,2,hov,false);
        imgg.drawImage(downl,i,((lookh-tall)>>1)+off+steptrans,Graphics.TOP|Graphics.LEFT);downl=null;tex=null;}
      // monster sprite column
      if(len<daw&&(len<256||alev==0&&len<512)){
        if(level[alev][py][px]<8){mshow=true;if(--shota<4){shota=4;}}
        int ind=(px<<6)+32-playerx;int mang;
        if(ind==0){mang=90;}else{mang=atan(((playery-(py<<6)-32)<<14)/ind);}
        if(playery-(py<<6)-32<0){mang+=180;}
        // ap2 is the angle of the pair's second pixel, so col1 and col2 are the sprite columns
        // under it.
        int ap2=irany+32-((i+1)<<6)/lookw;if(ap2>360){ap2-=360;}else if(ap2<0){ap2+=360;}
        int col1=(len*tan(mang-ap)>>14)+8;
        int col2=(len*tan(mang-ap2)>>14)+8;
        if(col1>=0&&col2<16){
          // A live monster under the centre column pair becomes the aim target in monstx, monsty
          // for Press.
          if((i==lookw>>1||i+1==lookw>>1)&&level[alev][py][px]<8){targetin=true;monstx=px;monsty=py;}
          // Height lookh*32/len; fog on lower layers matches walls but keeps each pixel's alpha.
          int mh=lookh*32/len;int[] tex=new int[(mh+2)<<1];
          for(int ii=0;ii<mh;ii++){
            int c=monster[thtab[level[alev][py][px]]][(((ii<<5)/mh)<<4)+col1];
            if(alev!=0){c=((c&0xff0000)*(255-len)>>8&0xff0000)+((c&0xff00)*(255-len)>>8&0xff00)+((c&0xff)*(255-len)>>8&0xff)+(c&~0xffffff);}
            tex[ii<<1]=c;
            c=monster[thtab[level[alev][py][px]]][(((ii<<5)/mh)<<4)+col2];
            if(alev!=0){c=((c&0xff0000)*(255-len)>>8&0xff0000)+((c&0xff00)*(255-len)>>8&0xff00)+((c&0xff)*(255-len)>>8&0xff)+(c&~0xffffff);}
            tex[(ii<<1)+1]=c;}
          Image downl=Image.createRGBImage(tex,2,mh,true);
          imgg.drawImage(downl,i,((lookh-mh)>>1)+steptrans,Graphics.TOP|Graphics.LEFT);downl=null;tex=null;
        }}}}catch(Exception e){}}
    /**
     * stepstate advances two per call and the odd value between picks the bob angle, so steptrans
     * cycles 1, 4, 1, -1, -4, -1 (sin/4096, truncated).
     */
    void Megy(int d){stepstate++;steptrans=sin((stepstate++)%12*30)/4096;
      playerx+=(d*cos(irany))>>14;playery-=(d*sin(irany))>>14;
      // godmode skips walls and triggers; only a move out of the 0..1024 map square is undone.
      if(godmode){if(playerx<0||playerx>16*64||playery<0||playery>16*64){
      playerx-=(d*cos(irany))>>14;playery+=(d*sin(irany))>>14;}return;}
      int dx=(d*cos(irany))>>14;if(dx<0){dx=-dx;}int dy=(d*sin(irany))>>14;if(dy<0){dy=-dy;}
      int col=0;
      // Tests the corners of a 24-unit box against cells above 10: bit 1 +x+y, 2 -x+y, 4 +x-y, 8
      // -x-y.
      if(level[alev][(12+playery)>>6][(12+playerx)>>6]>10){col++;}
      if(level[alev][(12+playery)>>6][(-12+playerx)>>6]>10){col+=2;}
      if(level[alev][(-12+playery)>>6][(12+playerx)>>6]>10){col+=4;}
      if(level[alev][(-12+playery)>>6][(-12+playerx)>>6]>10){col+=8;}
      // One blocked corner pushes back diagonally by the step size away from it; three blocked
      // push like the corner opposite the free one; two on one side push along one axis; other
      // combinations push nothing.
      switch(col){case 1: case 7: playerx-=dx;playery-=dy;break;case 2: case 11: playerx+=dx;playery-=dy;break;
                  case 4: case 13: playerx-=dx;playery+=dy;break;case 8: case 14: playerx+=dx;playery+=dy;break;
                  case 3: playery-=dy;break;case 5: playerx-=dx;break;case 10: playerx+=dx;break;case 12: playery+=dy;break;
      }
      // Triggers are read from the cell 18 units ahead.
      int oks=18*cos(irany)>>14;int oki=-18*sin(irany)>>14;
      // 11 climbs a layer only after the key (14) was touched, then clears the key; 12 descends;
      // 13 wins; 14 sets the key and turns markers green; 20 refills life to the maximum less the
      // layer (half on hard) with a green flash. Portals and the win cell turn the player around.
      if(level[alev][(playery+oki)>>6][(playerx+oks)>>6]==11){// Portal
        if(kesz){Fordul(180);alev++;kesz=false;fal[4][528]=0xFF0000;fal[4][560]=0xFF0000;
      fal[4][529]=0xFF0000;fal[4][561]=0xFF0000;
      fal[1][516]=0xFF0000;fal[1][548]=0xFF0000;
      fal[1][539]=0xFF0000;fal[1][571]=0xFF0000;}
      }else if(level[alev][(playery+oki)>>6][(playerx+oks)>>6]==12){// Portal
        alev--;Fordul(180);
      }else if(level[alev][(playery+oki)>>6][(playerx+oks)>>6]==13){// WIN
        Fordul(180);removeCommand(mid.fire_cmd);state=2;
      }else if(level[alev][(playery+oki)>>6][(playerx+oks)>>6]==14){// Portalkulcs
        kesz=true;fal[4][528]=0x00FF00;fal[4][560]=0x00FF00;
      fal[4][529]=0x00FF00;fal[4][561]=0x00FF00;
      fal[1][516]=0x00FF00;fal[1][548]=0x00FF00;
      fal[1][539]=0x00FF00;fal[1][571]=0x00FF00;
      }else if(level[alev][(playery+oki)>>6][(playerx+oks)>>6]==20){
        switch(dif){case 0:life=31-alev;break;case 1: life=15-alev;break;case 2: life=7-(alev>>1);}
        fcolor=0x80FF80;state=6;}
      // Cell underfoot: a monster kills; health adds 16, 8 or 4 capped at the maximum and is
      // consumed; 9 teleports.
      if(level[alev][playery>>6][playerx>>6]<8&&level[alev][playery>>6][playerx>>6]!=0){state=3;}
      else if(level[alev][playery>>6][playerx>>6]==8){switch(dif){case 0: if((life+=16)>31){life=31;}break;case 1: if((life+=8)>15){life=15;}break;case 2: if((life+=4)>7){life=7;}break;}level[alev][playery>>6][playerx>>6]=0;
      }else if(level[alev][playery>>6][playerx>>6]==9){
        // Scans row-major from the next cell, wrapping after 255, for another 9 (from cell 2,3,
        // index 35, it starts at 36), centres the player there and steps 32 units into the first
        // empty neighbour checked below, above, right, left, facing it; a 9 with none is passed
        // over.
        int ii=((playery>>6)<<4)+(playerx>>6)+1;
        while(true){
          if(level[alev][ii>>4][ii&15]==9){playerx=32+((ii&15)<<6);playery=32+((ii>>4)<<6);Fordul(180);
          state=6;fcolor=0xFFFF00;shotb=0;
          if(level[alev][(ii>>4)+1][ii&15]==0){playery+=32;irany=90*3;break;}else
          if(level[alev][(ii>>4)-1][ii&15]==0){playery-=32;irany=90;break;}else
          if(level[alev][ii>>4][(ii&15)+1]==0){playerx+=32;irany=0;break;}else
          if(level[alev][ii>>4][(ii&15)-1]==0){playerx-=32;irany=180;break;}
          }ii++;ii=ii&255;
        }
      }
    }
  /**
   * d of 1 or -1 turns by rota, which doubles after every call up to 8, so a held key turns 1, 2,
   * 4, 8, 8 degrees; Press resets rota when no key is held. Other d are added directly; one wrap
   * keeps 0..359 for |d| below 360.
   */
  void Fordul(int d){switch(d){case 1: irany+=rota;break;case -1: irany-=rota;break;default: irany+=d;}
     if(irany<0){irany+=360;}else if(irany>=360){irany-=360;}
     if(rota<8){rota*=2;}
  }
  /**
   * bill holds a MIDP game action or the key code of keys 1..9.
   */
  public void Press(){if(state!=1){return;}if (bill == 0) {rota=1;} else 
  if(bill==Canvas.UP||bill==Canvas.KEY_NUM2){Megy(6);}else
  if(bill==Canvas.DOWN||bill==Canvas.KEY_NUM8){Megy(-6);}else
  if(bill==Canvas.LEFT||bill==Canvas.KEY_NUM4){Fordul(1);}else 
  if(bill==Canvas.RIGHT||bill==Canvas.KEY_NUM6){Fordul(-1);}else
  if(bill==Canvas.KEY_NUM1){Fordul(6);Megy(6);}else 
  if(bill==Canvas.KEY_NUM3){Fordul(-6);Megy(6);}else
  if(bill==Canvas.KEY_NUM7){Fordul(90);Megy(6);Fordul(-90);}else 
  if(bill==Canvas.KEY_NUM9){Fordul(-90);Megy(6);Fordul(90);}else
  if(bill == Canvas.FIRE || bill == Canvas.KEY_NUM5){bill=0;if(balls==0||waitfire>0){return;}
    // waitfire shows the firing gun and blocks shots while positive; a refused shot returns before
    // repaint.
    balls--;waitfire=2;Doom.display.vibrate(50);
    if(targetin){
    // Each hit lowers the code by one and codes reaching 1 or 3 are cleared, so code 7 falls after
    // four hits (6, 5, 4, 3).
    level[alev][monsty][monstx]--;
      if(level[alev][monsty][monstx]==1||level[alev][monsty][monstx]==3){level[alev][monsty][monstx]=0;}
    }
  }repaint();}
  /**
   * Each key shifts cht four bits, keeping the last eight keys as hex digits: 1..9 add their
   * digit, star adds a, others add 0. cht is then compared with four sequences that advance a
   * layer, toggle godmode, grant the key or refill life.
   */
  public void keyPressed(int keyCode){cht<<=4;switch(keyCode){
  case Canvas.KEY_NUM1:
  case Canvas.KEY_NUM2:
  case Canvas.KEY_NUM3:
  case Canvas.KEY_NUM4:
  case Canvas.KEY_NUM5:
  case Canvas.KEY_NUM6:
  case Canvas.KEY_NUM7:
  case Canvas.KEY_NUM8:
  case Canvas.KEY_NUM9:
   bill=keyCode;Press();cht|=keyCode-Canvas.KEY_NUM0;break;
   case Canvas.KEY_POUND: mid.notifyDestroyed();break;
   // Star refills ammo only when empty.
   case Canvas.KEY_STAR: if(balls==0){balls=6;}cht|=0xa;break;
   case Canvas.KEY_NUM0: setShow();break;
   default: bill=getGameAction(keyCode);Press();
  }if(cht==0x1234568A){alev++;}else if(cht==0x20042005){godmode=!godmode;
  }else if(cht==0x20040518){kesz=true;
  }else if(cht==0x12121212){switch(dif){case 0:life=31;break;case 1:life=15;break;case 2:life=7;}}
  }
  /**
   * Clearing bill makes the next Press stop and reset the turn speed.
   */
  public void keyReleased(int keyCode){bill=0;}
  /**
   * Normalises into 0..360 (360 maps like 0) and folds by quadrant: sin(200) = -sincos[20] =
   * -5603.
   */
  int sin(int a){while(a<0){a+=360;}while(a>360){a-=360;}
    if(a<=90){return sincos[a];}else if(a<=180){return (sincos[180-a]);}else if(a<=270){return -(sincos[a-180]);}else{return -(sincos[360-a]);}}
  /**
   * cos(120) = -sincos[30] = -8191.
   */
  int cos(int a){while(a<0){a+=360;}while(a>360){a-=360;}
    if(a<=90){return (sincos[90-a]);}else if(a<=180){return -(sincos[a-90]);}else if(a<=270){return -(sincos[270-a]);}else{return sincos[a-270];}}
  /**
   * Positive in the third quadrant: tan(135) = -tangent[45] = -16383.
   */
  int tan(int a){while(a<0){a+=360;}while(a>360){a-=360;}
    if(a<=90){return tangent[a];}else if(a<=180){return -(tangent[180-a]);}else if(a<=270){return tangent[a-180];}else{return -(tangent[360-a]);}}
  /**
   * Masks the magnitude to 24 bits, takes the first index whose entry is not below it, and maps
   * negative slopes to 180 minus it: 8000 gives 28 (tangent[27]=7991, tangent[28]=8348), -8000
   * gives 152.
   */
  int atan(int a){boolean sign=true;if(a<0){a=-a;sign=false;}a&=16777215;
  int b;for(b=0;a>tangent[b];b++){;}if(sign){return b;}else{return 180-b;}}
  /**
   * Absolute tangent for step sizes whose sign is applied separately.
   */
  int tanabs(int a){while(a<0){a+=360;}while(a>360){a-=360;}
    if(a<=90){return tangent[a];}else if(a<=180){return (tangent[180-a]);}else if(a<=270){return (tangent[a-180]);}else{return (tangent[360-a]);}}
}
