/*
 * Runs a Processing sketch that animates planets on circular orbits around a fixed sun at the
 * window centre. Mouse clicks and the 'p' key add Planet objects into a fixed 200-slot array, and
 * np counts the filled slots. Each frame, draw advances and paints the first np planets, while key
 * toggles switch overlays, speed, direction and background. The clockwise flag is shared global
 * state: it is read at creation time, so toggling it changes only the planets added afterwards.
 */
import processing.core.PApplet;

public class orbit6 extends PApplet {
  Planet[] p;
  int np=0;
  float textX=10;
  float textY=10;
  int textDY=0;
  /**
   * Gravity constant times sun mass, which sets orbital speed v = sqrt(GM/r); for r=100 that is
   * v=10 and dtheta=0.1 radians per frame.
   */
  float GM=10000;
  float sunX, sunY, sunR;
  boolean clockwise = true;
  
  boolean debug, help=true, lines;
  boolean tails=true;
  boolean names=true;
  boolean slow;
  boolean quit;
  boolean xyflag;
  int back=64;

  public void setup() {
    size(1000, 800);

    sunX = width/2;
    sunY = height/2;
    sunR = 4;
    p = new Planet[200];  
  }
  
  public void restart() {
    np=0;
    help=true;
    names=true;
    tails=true;
  }

  public void draw() {
    background(back);
    
    fill (255, 155, 0);
    text("P L A N E T S", width/2, 20);
    if (np<1) {
      text("Click for new planets;", width/2, 40);
      text("or enter p for", width/2, 50);
      text("Solar System", width/2, 60);
    }
    if (quit) {
      tryQuit();
    }

    // Set each frame, so 'F' (frameRate 0.2) lasts only until the next draw, which is roughly five
    // seconds.
    frameRate(slow ? 2 : 30);

    fill(0);
    text(np+" planets", width-100, 20);
    // Resetting the line counter each frame makes nextline start again at textY, so text from
    // mousePressed lands at the top-left.
    textDY=0;
    int numinfo=0;

    if (help) {
      help(width-200, 50);
    }

    sun();

    for (int i=0; i<np; i++) {
      p[i].move();
      p[i].show();
      // numinfo gives each planet its own 15-pixel row in the debug list.
      if (debug) p[i].info(100, 100+15*numinfo++);
    }
  }

  public void mousePressed() {
    nextline(mouseX+", "+mouseY);
    fill(0);
    createPlanet (mouseX, mouseY);
  }

  public void tryQuit() {
    // Runs only while quit is set: with 'q' still the last key the prompt stays up, 'y' exits, and
    // any other key cancels the pending quit.
    if (key == 'q' || key=='Q') {
      fill(0);
      text("Q U I T   ???", sunX, sunY);
    } 
    else if (key == 'y') {
      exit();
    } 
    else {
      quit = false;
    }
  }

  public void keyPressed() {
    if (key =='?') {
      help = !help;
    }
    if (key =='b') {
      // Halves the grey down to 0, then jumps to white and steps down by 16: 64, 32, 16, 8, 4, 2,
      // 1, 0, 255, 239, ... 79, 63, 31.
      back = back<1 ? 255 : back>64 ? back-16 : back/2;
    }
    if (key =='d') {
      debug = !debug;
    }
    if (key =='f') {
      slow = !slow;
    }
    if (key =='F') {
      frameRate(0.2f);
    }
    if (key =='l') {
      lines = !lines;
    }
    if (key =='n') {
      names = !names;
    }
    if (key =='t') {
      tails = !tails;
    }
    if (key =='x') {
      xyflag = !xyflag;
    }
    if ((key=='P') || (key=='p')) {
      solarPlanets();
    }
    if ((key=='C') || (key=='c')) {
      clockwise = !clockwise;
    }
    if ((key=='R') || (key=='r')) {
      restart();
    }
    if ((key=='Q') || (key=='q')) {
      // The first q only arms the prompt; a second q while armed exits at once.
      if (quit) exit(); 
      else quit = !quit; 
    }
  }

  public void help(float x, float y) {
    int nl=0;
    fill (255, 155, 0);
    text ("?  Help", x, y+15*nl++ );
    text ("b  background darkens.", x, y+15*nl++ );
    text ("c  counterclockwise.", x, y+15*nl++ );
    text ("d  Debugging", x, y+15*nl++ );
    text ("f  frame rate (2 per second)", x, y+15*nl++ );
    text ("F  Freeze (5 seconds)", x, y+15*nl++ );
    text ("l  Lines (from sun to planet)", x, y+15*nl++ );
    text ("n  names (displayed with planet)", x, y+15*nl++ );
    text ("t  tails (from previous position)", x, y+15*nl++ );
    text ("x  xyflag (create planets from (x,y) rather than r,theta)", x, y+15*nl++ );
    text ("----", x, y+15*nl++ );
    text ("P  Populate with solar planets", x, y+15*nl++ );
    text ("R  Restart", x, y+15*nl++ );
    text ("Q  Quit", x, y+15*nl++ );
    text ("", x, y+15*nl++ );
    text ("Click to create a new planet", x, y+15*nl++ );
  }

  public void sun() {
    fill (255, 255, 0);
    ellipseMode(CENTER);
    ellipse(sunX, sunY, sunR, sunR);
  }

  public void nextline(String s) {
    text(s, textX, textY + 15*textDY++);
  }

  public void createPlanet(float mX, float mY) {
    // All 200 slots are full: the warning is painted in the current fill and again in black, and
    // no planet is added.
    if (np >= p.length) {
      background(255);
      String err = "TOO MANY PLANETS!  Press R key to reset.";
      text(err, 10, 10);
      text(err, 10, height/4);
      text(err, 10, height/2);
      fill(0);
      text(err, 10, 30);
      text(err, width/2, height/4);
      text(err, width/2, height/2);
      return;
    }

    float r = dist(mX, mY, sunX, sunY);
    if (xyflag) {
      p[np]= new Planet (mX, mY);
    } 
    else {
      // atan covers only -PI/2..PI/2, so clicks left of the sun get PI added; a click at (400,400)
      // with the sun at (500,400) gives theta = PI. A click straight below the sun divides by
      // zero, giving +Infinity and theta = PI/2.
      float theta= atan((mY-sunY)/(mX-sunX));
      if (mX< sunX) {
        theta+= PI;
      } 
      p[np]= new Planet (r);
      p[np].theta= theta;
    }
    // The first eight planets take preset colours; later ones get a random colour.
    p[np].c = np<colorlist.length? colorlist[np] : color(random(255), random(255), random(255));
    if (np<namelist.length) p[np].name = namelist[np];
    p[np].name = xyflag ? "Planet-XY ":"Unknown ";
    p[np].name += np;
    p[np].pR = 2+random(10);
    np++;
  }
  /**
   * Indexed in step with namelist, rplist and rlist, so entry i describes the same planet in all
   * four arrays.
   */
  int [] colorlist= { 
    color(150, 150, 150), color(50, 150, 50), color(150, 200, 250), 
    color(255, 200, 200), color(255, 127, 200), color(200, 200, 150), 
    color(100, 100, 200), color(127, 200, 100)
    };
  String [] namelist= { 
    "Mercury", "Venus", "Terra", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune"
    };
  float [] rplist= { 
    1, 4, 4, 2, 15, 12, 10, 10
    };
  float [] rlist= {
    30, 60, 90, 120, 200, 300, 400, 500
    };


  public void solarPlanets() {
    // Remembers where this batch starts, so the ring indices below are relative to the planets
    // just added even if others exist.
    int first=np;
    // Stops early when the array fills, so fewer than eight planets may be added.
    for (int i=0; i<8 && np<p.length; i++) {
      createSolar(i, 0);
    }
    // Saturn and Jupiter are the sixth and fifth of the planets just added, and get their rings
    // when they fitted.
    if (np>first+5) p[first+5].ring=3;
    if (np>first+4) p[first+4].ring=.0001f;
  }

  public void createSolar(int i, float EW) {
    if (i>rlist.length) return;
    // Starts every solar planet at theta 0, directly right of the sun, with radius from rlist.
    p[np] = new Planet(rlist[i]);
    p[np].theta = 0;
    String name = i<namelist.length ? namelist[i] : "Unknown "+np;
    p[np].name = clockwise ? name : "Anti-"+name;
    p[np].pR= rplist[i];
    int c = i<colorlist.length ? colorlist[i] : color(random(255), random(255), random(255));
    // counterclockwise planets are drawn slightly darker
    p[np].c = clockwise ? c : color(red(c)-64, green(c)-64, blue(c)-64);
    np++;
  }

  class Planet {
    boolean initialized=false;
    /**
     * Default radius used by the constructors before the real radius is known.
     */
    private float r=150;
    // circumference
    float d = r * 2 * PI;
    float period=86400f*365f; // One year in seconds
    private float v;
    float theta;
    float dtheta;
    private float x, y;
    float dx, dy;

    String name;
    float pR;
    int c;
    int cNite;
    float ring;

    float oldx, oldy;

    /**
     * Places the planet at the default radius, right of the sun, with default look.
     */
    Planet() {
      v = sqrt(GM/r);
      
      theta = 0;
      dtheta = v/r;
      x = sunX + r;
      y = sunY;
      
      name="Unknown";
      pR=6;
      c=color(200, 255, 255);
      cNite=color(100,100,100);
      ring=0;
      
      pDetails();
    }

    Planet (float r) {
      // These defaults use the default radius; rCreate later recomputes position and speed from
      // the passed radius.
      v = sqrt(GM/this.r);
      theta = 0;
      dtheta = v/this.r;
      x = sunX + this.r;
      y = sunY;
      
      name="Unknown";
      pR=6;
      c=color(200, 255, 255);
      cNite=color(100,100,100);
      ring=0;
      
      this.r=r;
      theta=0;
      rCreate();
    } 
    Planet (float x, float y) { 
      v = sqrt(GM/r);
      theta = 0;
      dtheta = v/r;
      this.x = sunX + r;
      this.y = sunY;
      
      name="Unknown";
      pR=6;
      c=color(200, 255, 255);
      cNite=color(100,100,100);
      ring=0;
      
      // The clicked point overrides the default position, and xyCreate derives radius and angle
      // from it.
      this.x = x;
      this.y = y;
      xyCreate();
    }

    void rCreate() {
      x = sunX + r*cos(theta);
      y = sunY + r*sin(theta);
      v = sqrt(GM/r); // ||v|| = sqrt(GM/r)
      v = (clockwise) ? v : -v;
      pDetails();
    }

    void  xyCreate() { 
      r = dist(x, y, sunX, sunY);
      v = sqrt(GM/r); // ||v|| = sqrt(GM/r)
      v = (clockwise) ? v : -v;
      theta = atan((y-sunY)/(x-sunX));
      if (x<sunX) theta+=PI;
      dtheta = v/r;
      pDetails();
    }

    void pDetails() {
      // Recomputes speed from the final radius, negated for counterclockwise orbits, so dtheta
      // carries the direction.
      v = sqrt(GM/r); // ||v|| = sqrt(GM/r)
      v = (clockwise) ? v : -v;
      dtheta = v/r;
      d = 2 * PI*r;

      // Fills in a random colour or size when c or pR is zero.
      if (c == 0)  c = color(random(255), random(255), random(255));
      if (name == "")  name = "Unknown #"+np;
      if (pR == 0)  pR = 2 + random(30);
    }

    void move() {
      oldx=x;
      oldy=y;
      // Wrapping theta before use keeps the printed angle within one turn; the position is
      // computed before theta advances, so it lags one step.
      theta %= 2*PI;  // keep theta in proper range
      x = sunX + r*cos(theta);
      y = sunY + r*sin(theta);
      dx = x - oldx;
      dy = y - oldy;
      theta += dtheta;
    }

    void show() {
      fill(c); 
      ellipseMode(CENTER);
      ellipse(x, y, pR, pR);

      if (ring>0) {
        noFill();
        // Wide rings (above 1) are drawn brighter than thin ones.
        if (ring>0) {
          stroke((ring>1) ? 240:200);
          strokeWeight(ring);
          // The arc runs from -PI/4 to 5PI/4, so only the top 90 degrees of the ring ellipse is
          // left open.
          arc(x, y, 1.5f*pR, 0.25f*pR+ring, -QUARTER_PI, 5*QUARTER_PI);
          strokeWeight(1);
          noStroke();
        }
      }
      if (names) text(name, x+pR, y-5);
      if (tails) {
        stroke(255, 0, 0);
        // The tail runs from three steps' worth of motion behind to the current position, because
        // it starts twice the last displacement behind the previous point.
        line(oldx-2*(x-oldx), oldy-2*(y-oldy), x, y);
        text("...v="+v, oldx-2*(x-oldx), oldy-2*(y-oldy));

        stroke(0);
      }
      if (debug) {
        text("("+x+", "+y+")", x+pR, y+15);
        text("r:  "+r+"  theta="+theta, x+pR, y+30);
        text("v:  "+v, x+pR, y+45);
      }
      if (lines) {
        line(sunX, sunY, x, y);
      }
    }

    void info(float x, float y) {
      text(name, x+20, y);
      String s = "";
      s+="      v="+roundto(v, 4);
      s+="      d="+roundto(d, 4);
      s+="      r="+r;
      s+="      theta="+roundto(theta, 4);
      s+="      ("+roundto(this.x, 4)+","+roundto(this.y, 4)+")";
      if (ring>0) s+="       ring="+ring;
      // deviation of the actual distance from the orbit radius
      float rr=r-sqrt(sq(this.x-sunX)+ sq(this.y-sunY));
      if (abs(rr)> r*.0001f)s+="       rr="+rr;
      text(s, x+70, y);
    }

    float roundto(float x, int places) {
      // Scales, rounds to a whole number and scales back: 3.14159 with 4 places gives 31416 /
      // 10000 = 3.1416.
      float p = pow(10, places);
      return round (x*p)/p;
    }
  }


  static public void main(String[] passedArgs) {
    // Starts the sketch by its class name, with a grey colour for the area around the window.
    PApplet.main(new String[] {
      "--bgcolor=#D4D0C8", "orbit6"
    });
  }
}
