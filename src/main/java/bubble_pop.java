/*
 * A Processing sketch where dots spawn at the screen edges and chase a keyboard-steered player
 * gun, while turrets the player drops shoot the dot nearest the player. setup() runs once; then
 * each draw() frame respawns dots, moves them, rebuilds a QuadTree of their bounding boxes,
 * advances bullets in a shared ring buffer, moves the player gun, and lets each turret aim and
 * fire. Per-frame shared state is CLOSESTDOT: it is filled by the first turret that updates and
 * cleared at the end of the frame. A dot touching the player zeroes the score CLICKED, and a dot
 * touching a turret removes that turret.
 */
import processing.core.PApplet;
import processing.core.PFont;

public class bubble_pop extends PApplet {

	int MAXDOTS;
	int MAXBULLETS;
	int MAXTURRETS;
	int CG;
	int STARTRAD;
	int MAXRAD;
	int BULLETPOWER;
    
	Dot [] dots;
	Bullet [] bullets;
	boolean[] keysPressed;

	Gun g;
	QuadTree screen;
	Gun[] guns;

	/**
	 * Score: incremented once per popped dot and reset to 0 when a dot touches the player gun;
	 * draw() shows it as a bar CLICKED/2 wide and CLICKED tall.
	 */
	int CLICKED;
	int CURRENTBULLET;
	int COUNT;
	/**
	 * Chance an empty or dead dot slot stays empty this frame; at 0.99 each slot respawns with
	 * probability 0.01 per frame.
	 */
	float DEPFREQ;
	/**
	 * Dot nearest the player gun, found once per frame by the first turret that updates, reused by
	 * the other turrets, and cleared at the end of draw().
	 */
	Dot CLOSESTDOT;

	int QUADDEPTH;

    public void setup() {

  		size(800,600);
  		background(255);
  		frameRate(30);

  		PFont font = loadFont("BitstreamVeraSansMono-Roman-20.vlw");
  		textFont(font,10);

  		g = new Gun();

		for (int i=0; i<keysPressed.length; i++) {
			keysPressed[i] = false;
		}
    }

    public void draw() {
		background(255);
  		// The tree is rebuilt from scratch every frame, so each dot's region always refers to the
  		// current frame's tree.
  		screen = new QuadTree(0, 0, height, width, 0);


  		noStroke();	
		fill(200);
		rect(10,10,CLICKED/2,CLICKED);
		stroke(0);		
		noFill();

		for (int i=0; i<dots.length; i++) {
			// Respawn picks a random edge point: either a random x on the top or bottom edge, or a
			// random y on the left or right edge.
			if ((dots[i] == null || !dots[i].drawable) && random(1) > DEPFREQ) {
				
				float x;		
				float y;

				if (random(1) > .5f) { //ver: x (screen), y (point)

					x = random(width);
					y = random(1) > .5f ? 0 : height;
				} else { //hor: x (point), y (screen)

					x = random(1) > .5f ? 0 : width;
					y = random(height);
				}
				// Each ternary yields only -1 or 1; Dot.update recomputes vx and vy from the
				// heading on every frame anyway.
				dots[i] = new Dot(x,  y, STARTRAD, random(.5f,2)*random(1) > .5f ? -1 : 1, random(.5f,2)*random(1) > .5f ? -1 : 1);
			}

			if (dots[i] != null) {
				dots[i].update();	
				dots[i].drawme();
				screen.insert(dots[i]);
			}
		}

		noStroke();
		fill(0);

		for (int i=0; i<MAXBULLETS; i++) {
			if (bullets[i] != null && bullets[i].drawable && bullets[i].update()) {
				bullets[i].drawme();
			}
		}

		stroke(0);
		noFill();
		strokeWeight(4);

		g.update(mouseX, mouseY);
		g.drawme();
		

		for (int i=0; i<guns.length; i++) {
			if (guns[i] != null) {
				guns[i].update(dots);
				guns[i].drawme();
			}
		}


		strokeWeight(1);
		// Clearing here forces the next frame's first turret to search again.
		CLOSESTDOT = null;
    }


  	public void pointer(float p_x, float p_y, float x, float y) {
  		float man_x = p_x - x;
  		float man_y = p_y - y;
  		float nob_len = 30;

  		float dir = getAngle(man_x,man_y);
  		line(x,y, x+nob_len*sin(dir), y+nob_len*cos(dir));
  	}

  	/**
  	 * Returns an angle such that (sin, cos) of it points along (x, y), measured from the +y axis;
  	 * atan only covers half the circle, so PI is added when y is not positive, e.g. (0, -5) gives
  	 * PI, so sin=0 and cos=-1.
  	 */
  	public float getAngle(float x, float y) {
		float angle;
  		if (y <= 0) {
  			angle = atan(x/y)+PI;
  		} else {
  			angle = atan(x/y);
  		}
  		return angle;
  	}

  	public void keyPressed () {
  		if (key < keysPressed.length) {
			keysPressed[key] = true;
  		}

  		// Enter drops a fixed turret at the player's position into the first free slot; when all
  		// MAXTURRETS slots are filled, the key does nothing.
  		if (key == '\n' || key == '\r') { //enter key
	  		for (int i=0; i<guns.length; i++) {
	  			if (guns[i] == null) {
	  				println("activate turret. "+i);
	  				guns[i] = new Gun(false, g.x, g.y);
	  				return;
	  			}
	  		}
  		}

 	}

	public void keyReleased() {

		if (key < keysPressed.length) {
			keysPressed[key] = false;
  		}
	}


  	class Dot { 
  		float x;
  		float y;
  		float rad;
  		float l;
  		float r;
  		float t;
  		float b;
  		float vx;
  		float vy;
  		float dir;
  		float speed;
  		boolean drawable;
  		boolean hit;
  		QuadTree region;

  		Dot(float i_x, float i_y, float i_rad, float i_vx, float i_vy) {
  			x = i_x;
  			y = i_y;
  			rad = i_rad;
  			l = x-rad;
  			r = x+rad;
  			t = y-rad;
  			b = y+rad;
  			vx = i_vx;
  			vy = i_vy;
  			drawable = true;
  			speed = random(.7f, 2);
  		}

  		/**
  		 * Turret contact is checked before player contact; both stop the dot's move for this frame
  		 * but leave it drawable.
  		 */
  		public boolean update() {
  			if (!drawable) {
  				return false;
  			}

	  		for (int i=0; i<guns.length; i++) {
	  			if (guns[i] != null) {
	  				Gun turret = guns[i];
	  				if (isHitting(turret.x, turret.y, turret.rad)) {
	  					guns[i] = null;
	  					return false;
	  				}
	  			}
	  		}

  			// Touching the player's gun resets the score bar.
  			if (isHitting(g.x, g.y, g.rad)) {
  				/*stop*/
  				CLICKED = 0;
  				background(255,0,0);
  				return false;
  			}

  			// Heading toward the player is recomputed every frame, so a dot homes in at its own
  			// random speed of 0.7 to 2 px per frame.
  			float man_x = g.x - x;
  			float man_y = g.y - y;

  			dir = getAngle(man_x,man_y);

  			vx = speed*sin(dir);
	 		vy = speed*cos(dir);

	 		x += vx;
   			l += vx;
   			r += vx;
   			y += vy;
   			t += vy;
   			b += vy;

			if (y < 0 || y > height) {
				vy = -vy;
			} else if (x < 0 || x > width) {
				vx = -vx;
			}  			
  			return true;
  		}

  		/**
  		 * Circles overlap when their center distance is less than the sum of the radii; the
  		 * two-argument form tests a point against this dot only.
  		 */
  		public boolean isHitting(float o_x, float o_y, float o_r) {
  			if (dist(o_x,o_y,this.x,this.y) < this.rad+o_r) {
  				return true;	
  			} 
  			return false;
  		}

  		public boolean isHitting(float o_x, float o_y) {
  			if (dist(o_x,o_y,this.x,this.y) < this.rad) {
  				return true;	
  			} 
  			return false;
  		}

  		public void drawme() {
  			if (drawable) {
	  			ellipse(x,y,2*rad,2*rad);
  			} 
  		}

  	} 

////////////////////////////////////////////////////////////

  	class Bullet {
  		float ox;
  		float oy;
  		float x; //center
  		float y;
  		float dir;
  		float rad;
  		float speed;
  		float vx;
  		float vy;
  		boolean drawable;
  		Bullet prev;

  		/**
  		 * Velocity is the barrel vector from gun base to tip, so a turret's bullet moves rad*1.5 =
  		 * 15 px per frame.
  		 */
  		Bullet(float i_speed, Bullet i_prev, float o_x, float o_y, float g_x, float g_y) {
  			x = o_x;
  			y = o_y;

  			vx = o_x-g_x;
  			vy = o_y-g_y;
  			rad = 0;
  			drawable = true;
	  		prev = i_prev;
  		}

  		public boolean update() {
  			x += vx;
  			y += vy;

  			if (x < 0 || x > width || y < 0 || y > height) {
  				/*stop*/
  				drawable = false;
  				return false;
  			}

			// A linear scan over all dots; the bullet is consumed by the first dot whose circle
			// contains its center.
			for (int i=0; i<dots.length; i++) {
				Dot d = dots[i];
				if (d != null && d.drawable && !d.hit && d.isHitting(this.x, this.y)) {
					// Worked: a dot starts at radius 10; a first hit grows it to 16, which exceeds
					// MAXRAD 15, so a second hit pops it.
					if (d.rad > MAXRAD) {
						CLICKED++;
						d.drawable = false;
					} else {
						d.rad += BULLETPOWER;
					}
					drawable = false;
					return false;
				}
			}

  			return true;
  		}

  		public void drawme() {
  			rect(x,y,3,3);
  		}
  	}



////////////////////////////////////////////////////////////

	class QuadTree {
		float cw;
		float ch;
		float x;	//top left
		float y;
		float bx; //bottom right
		float by;
		float h;
		float w;
		QuadTree nw;
		QuadTree ne;
		QuadTree se;
		QuadTree sw;
		int level;
		boolean isBottom;
		Dot [] leaves;
		Gun gunleaf;
		int nextLeaf;

		/**
		 * Arguments are height before width; cw and ch are the center lines that split the node
		 * into quadrants, and nodes at level QUADDEPTH-1 are leaves.
		 */
		QuadTree(float i_x, float i_y, float i_h, float i_w, int level) {
			x = i_x;
			y = i_y;
			h = i_h;
			w = i_w;
			bx = x + w;
			by = y + h;
			cw = (x+bx)/2;
			ch = (y+by)/2;
			leaves = new Dot[MAXDOTS];
			nextLeaf = 0;

			this.level = level;

			if (this.level == QUADDEPTH-1) {
				isBottom = true;
			} else {
				isBottom = false;
			}
		} 

		/**
		 * A dot goes down into a child only when its box lies wholly on one side of both center
		 * lines; otherwise it stays here. E.g. on the 800x600 root (cw=400, ch=300) a dot with
		 * r=110 and b=110 goes to nw, while one spanning x=400 is kept at the root.
		 */
		public void insert(Dot d) {
			if (isBottom) {
				this.add(d);
				return;
			} else if (d.b < ch) {
				/*Square is not the bottom, the dot is in the top*/
				if (d.r < cw) {
					if (nw == null) {
						nw = new QuadTree(x, y, this.h/2, this.w/2, this.level+1);
					}
					nw.insert(d);
				} else if (d.l > cw) {
					if (ne == null) {
						ne = new QuadTree(cw, y, this.h/2, this.w/2, this.level+1);
					}
					ne.insert(d);
				} else {
					this.add(d);
				}
			} else if (d.t > ch) {
				/*South*/
				if (d.r < cw) {
					if (sw == null) {
						sw = new QuadTree(x, ch, this.h/2, this.w/2, this.level+1);
					}
					sw.insert(d);
				} else if (d.l > cw) {
					if (se == null) {
						se = new QuadTree(cw, ch, this.h/2, this.w/2, this.level+1);
					}
					se.insert(d);
				} else {
					this.add(d);
				}
			} else {
				this.add(d);
			}
		}

		/**
		 * Also records the node on the dot so it knows which region holds it.
		 */
		public void add(Dot d) {
			leaves[nextLeaf++] = d;
			d.region = this;
		}

		public void Debug(Dot d) {
			stroke(0);
			fill(0);
			text("d.t = "+d.t+"; d.b = "+d.b+"; d.l = "+d.l+"; d.r = "+d.r, width/2, 20);
			text("x = "+x+"; y = "+y+"; cw = "+cw+"; ch = "+ch+"; h = "+h+"; w = "+w, width/2, 30);
		}

		/**
		 * Checks the dots stored at this node first, then descends only into the quadrant
		 * containing the bullet's point, creating no children.
		 */
		public Dot isHitting(Bullet bullet) {
			for (int i=0; leaves[i] != null; i++) {
				if (leaves[i].isHitting(bullet.x, bullet.y)) {
					return leaves[i];
				}
			}

			if (isBottom) {
				return null;
			}

			if (bullet.y < ch) {
				/*North*/
				if (bullet.x < cw) {
					/*West*/
					return nw == null ? null : nw.isHitting(bullet);
				} else {
					/*East*/
					return ne == null ? null : ne.isHitting(bullet);	
				}
			} else { //y >= ch
				/*South*/
				if (bullet.x < cw) {
					/*West*/
					return sw == null ? null : sw.isHitting(bullet);
				} else {
					/*East*/
					return se == null ? null : se.isHitting(bullet);
				}
			}
		}

		public void drawme() {
			noStroke();
			fill(0,66,99,50);
			rect(x,y,w,h);
			fill(0);
			ellipse(cw,ch,3,3);
		}
	}

	/**
	 * Starts the Processing runtime with this class as the sketch.
	 */
	public static void main(String args[]) {
	PApplet.main(new String[] { "bubble_pop" });
}


	class Gun {
  		float dir;
  		float x; //base
  		float y;
  		float rad;
  		float diam;
  		float t;
  		float b;
  		float l;
  		float r;
  		float bx; //peak
  		float by;
  		float brad;
  		float bdiam;
  		boolean mobile;
  		int step;
  		int speed;
  		int freq;

		Gun() {
			x = width/2;
			y = height/2;
	  		rad = 10;
	  		dir = 0;
	  		diam = rad*2;
	  		brad = 5;
	  		bdiam = brad*2;
	  		mobile = true;
			step = 0;
			speed = 4;
			freq = 4;
		}

		Gun(boolean i_mobile, float g_x, float g_y) {
			x = g_x;
			y = g_y;
	  		rad = 10;
	  		dir = 0;
	  		diam = rad*2;
	  		brad = 5;
	  		bdiam = brad*2;
	  		mobile = i_mobile;
			step = 0;
			speed = 4;
			freq = 7;
		}

		/**
		 * Turret aiming: the search measures distance from the player gun g, not from this turret,
		 * and ignores dots 1000 px or more away.
		 */
		public void update(Dot[] dots) {
			float minDis = 1000;
			float dis;
			float dx = 0;
			float dy = 0;

			if (CLOSESTDOT == null) {
	  			for (int i=0; i<dots.length; i++) {
	  				if (dots[i] != null && dots[i].drawable) {
		  				if ((dis = dist(g.x,g.y,dots[i].x, dots[i].y)) < minDis) {
		  					CLOSESTDOT = dots[i];
		  					minDis = dis;
		  				}
	  				}
	  			}
	  		}

			// nothing to aim at yet
			if (CLOSESTDOT == null) {
				return;
			}

  			dx = CLOSESTDOT.x-x;
  			dy = CLOSESTDOT.y-y;

			float nob_len = rad*1.5f;
			dir = getAngle(dx,dy);
			bx = x + nob_len*sin(dir);
			by = y + nob_len*cos(dir);

  			// step counts 0..freq, so a gun fires every freq+1 calls, e.g. every 8 frames for a
  			// turret with freq 7.
  			if (step < freq) {
  				step++;
  			} else {
  				step = 0;
	  			// Bullets live in a ring buffer: the slot index wraps to 0 after MAXBULLETS-1,
	  			// overwriting the oldest bullet, and prev links to the slot before.
	  			bullets[CURRENTBULLET] = new Bullet(3, bullets[CURRENTBULLET == 0 ? MAXBULLETS-1 : CURRENTBULLET-1], bx, by, x, y);
	  			CURRENTBULLET = CURRENTBULLET == MAXBULLETS-1 ? 0 : CURRENTBULLET+1;
			}
  		}

  		/**
  		 * Moves the player by speed px per frame for each held key (w/s/a/d or 5/2/1/3); opposite
  		 * keys cancel.
  		 */
  		public void update(float g_x, float g_y) {

  			if (keysPressed['w'] || keysPressed['5']) {
  				/*up*/
  				y -= speed;
  			}
  			if (keysPressed['s'] || keysPressed['2']) {
  				/*down*/
  				y += speed;
  			}
  			if (keysPressed['a'] || keysPressed['1']) {
  				/*left*/
  				x -= speed;
  			}
  			if (keysPressed['d'] || keysPressed['3']) {
  				/*right*/
  				x += speed;
  			}
  			// Clamps the base to the screen so dots always have a reachable target.
  			if (x < 0) {
  				x = 0;
  			} else if (x > width) {
  				x = width;
  			}
  			if (y < 0) {
  				y = 0;
  			} else if (y > height) {
  				y = height;
  			}

  			t = y - rad;
  			b = y + rad;
  			l = x - rad;
  			r = x + rad;
  		}

 	    public void drawme() {
			ellipse(x,y,diam,diam);
  			// Only turrets show a barrel, since only update(Dot[]) sets bx and by.
  			if (!mobile) {
				line(x,y,bx,by);
	  		}
  		}
  	}

  	{
		// This instance initializer runs during construction, before setup(), so the arrays exist
		// when setup() and draw() first use them.
		MAXDOTS = 60;
		MAXBULLETS = 3000;
		MAXTURRETS = 4;
		CG = 0;
		STARTRAD = 10;
		MAXRAD = 15;
		BULLETPOWER = 6;
		dots = new Dot[MAXDOTS];
		bullets = new Bullet[MAXBULLETS];
		// 256 entries cover every char key Gun.update tests; keyPressed() and keyReleased() ignore any
		// key at or above this.
		keysPressed = new boolean[256];
		guns = new Gun[MAXTURRETS];
		CLICKED = 0;
		CURRENTBULLET = 0;
		COUNT = 0;
		DEPFREQ = 0.99f;
		CLOSESTDOT = null;
		QUADDEPTH = 4;
  	}

}
