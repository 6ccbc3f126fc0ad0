/*
 * Models one sprite in a grid of slots (row from randomInt(3), column from randomInt(5)) that is
 * either a target with timed animation phases (states 0 and 2) or a timed pickup (state 1).
 * setState picks the kind and hides the sprite in phase 4. Each update then respawns a hidden
 * sprite into a free slot, or steps its frames at a rate taken from the shared static tables.
 * takeHit and die move a target into the hit phase or apply a pickup's effect. Finished sprites go
 * back through world.registerSprite, and the next/prev links let GameArea.spawner walk every
 * creature when checking slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature {

	/**
	 * Pickup lifetime in milliseconds, indexed by itemType in update; kind 4 lasts ten seconds and
	 * the other kinds two.
	 */
	static final int[] STATE_DURATIONS = {2000, 2000, 2000, 2000, 10000, 2000};
	static final byte[] STATE_FRAME_COUNTS = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	static final int[] MOVE_DELAYS = {100, 4000, 300, 500,
		100, 4000, 300, 500,
		100, 4000, 300, 500};
	/**
	 * Frame count per (row, phase) pair, read at index row*4+phase; it is static, so the
	 * assignment in setState(2) serves every creature at once.
	 */
	static byte[] thresholdTable;
	/**
	 * Total time in ms per (row, phase) pair, with the same indexing; divided by the matching
	 * frame count it gives the delay per frame.
	 */
	static int[] timeTable;
	static Image idleImage;
	static Image activeImage;
	private long lastTickTime;
	private int state;
	/**
	 * Hits a target can still take; collidesWith treats a target with none left as an empty slot.
	 */
	private int remaining;
	/**
	 * True after a respawn so phase 0 counts up; restart clears it so phase 0 counts down back
	 * into hiding.
	 */
	private boolean fresh = true;
	private int itemType;
	protected GameArea world;
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	protected int column;
	protected int row;
	/**
	 * 0 appears or retreats, 1 follows 0, entering 2 costs the player a life, 3 follows a hit, 4
	 * means hidden and waiting to respawn.
	 */
	protected int phase;
	protected long phaseStartTime;
	protected int counter;
	private Creature next;
	private Creature prev;

	public Creature(GameArea world) {
		this.world = world;
		this.height = 20;
		this.width = 20;
	}

	public final void setState(int kind) {
		// Forcing phase 4 makes the next update pick a new slot.
		setPhase(4, true);
		state = kind;
		if (kind == 0) {
			remaining = 1;
		} else if (kind == 1) {
			if (GameRenderer.ammo + GameRenderer.health + GameRenderer.kills > 1000) {
// weights exceed the roll range, so any of the six kinds is picked uniformly
				itemType = GameRenderer.randomInt(6);
			} else {
				// Example with health 100 and ammo 200: rolls below 100 draw randomInt(5), rolls
				// 100 to 299 give kind 4, and higher rolls give kind 5.
				int random = GameRenderer.randomInt(1000);

				if (random < GameRenderer.health) {
					itemType = GameRenderer.randomInt(5);
				} else if (random >= GameRenderer.health && random < (GameRenderer.health + GameRenderer.ammo)) {
					itemType = 4;
				} else {
					itemType = 5;
				}
			}
		} else if (kind == 2) {
			remaining = 1;
			thresholdTable = GameRenderer.soundBuffer;
			timeTable = GameRenderer.cityOrder;
		}
		reset();
	}

	public final void paint(Graphics g, int offSetX) {
		if ((state == 0 || state == 2) && idleImage != null && phase != 4) {
			g.setClip(x - offSetX, y, width, height);
			// The sheet stacks one 20-px strip per (row, phase) and places frames side by side, so
			// row 1, phase 2, counter 3 shifts the image 60 px left and 120 px up under a one-cell
			// clip; the clip then returns to the full 176x208 screen.
			g.drawImage(idleImage, x - width * counter - offSetX, y - height * (row * 4 + phase), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
		} else if (state == 1 && activeImage != null && phase != 4) {
			g.setClip(x - offSetX, y, width, height);
			// The pickup sheet holds one 20-px column per itemType.
			g.drawImage(activeImage, x - 20 * itemType - offSetX, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
		}
	}

	public final void reset() {
		counter = 0;
		phaseStartTime = 0;
		lastTickTime = 0;
	}

	/**
	 * Times everything with System.currentTimeMillis; the ticks argument is not read.
	 */
	public final void update(long ticks) {
		if (phase == 4) {
			// pick a random slot that no other live creature occupies
			boolean collidesExists;
			// Draws slots until no other live creature holds the chosen one.
			do {
				collidesExists = false;
				row = GameRenderer.randomInt(3);
				column = GameRenderer.randomInt(5);
				for (Creature target = GameArea.spawner.getHead(); target != null; target = target.getNext()) {
					if (target != this && target.collidesWith(this)) {
						collidesExists = true;
						break;
					}
				}
			} while (collidesExists);
			// The forced phase 0 also stamps phaseStartTime, which starts a pickup's lifetime.
			setPhase(0, true);
			fresh = true;
			y = 36 + GameRenderer.getSlotY(row);
			setX(GameRenderer.getSlotX(column));

		} else if (state == 0 || state == 2) {

			if (getThreshold(row, phase) > 0 && getTime(row, phase) > 0) {

				// Example: time 1000 and threshold 4 give one frame every 250 ms.
				if ((System.currentTimeMillis() - lastTickTime) > getRate(row, phase)) {
					// A retreating target counts down and hides once the counter drops below zero.
					if (phase == 0 && !fresh) {
						counter--;
						lastTickTime = System.currentTimeMillis();
						if (counter < 0) {
							setPhase(4, true);
						}
					} else {
						counter++;
						lastTickTime = System.currentTimeMillis();
						if (counter >= getThreshold(row, phase)) {
							if (phase == 0) {
								setPhase(1, true);
							} else if (phase == 1) {
								setPhase(2, true);
								GameArea.hud.loseLife();
							} else if (phase == 2) {
								// After phase 2 shows its last frame, restart sends the target
								// back down through phase 0.
								restart();
							} else if (phase == 3) {
								// When phase 3 ends, a dead target costs a point and is handed
								// back, while one with hits left retreats.
								if (remaining < 1) {
									world.decrementPoints();
									world.registerSprite(this);
								} else {
									restart();
								}
							}
						}
					}
				}
			}
		} else if (state == 1) {
			// Example: kind 4 expires 10000 ms after its spawn stamp.
			if (System.currentTimeMillis() - phaseStartTime > STATE_DURATIONS[itemType]) {
				setPhase(4, true);
				world.registerSprite(this);
			}
		}
	}

	public final void setX(int val) {
		// Accepts 0 to 580 inclusive; any other value leaves x unchanged.
		if (val <= ((5 * 20) + 480) && val >= 0) {
			x = val;
		}
	}

	/**
	 * Every caller passes a phase as the second argument; a null table gives 0, so update skips
	 * animating.
	 */
	public final int getThreshold(int row, int column) {
		int index = row * 4 + column;
		if (thresholdTable != null && index < 12) {
			return thresholdTable[index];
		} else {
			return 0;
		}
	}

	public final int getTime(int row, int column) {
		int index = row * 4 + column;
		if (timeTable != null && index < 12) {
			return timeTable[index];
		} else {
			return 0;
		}
	}

	/**
	 * A null table, a zero count or an index past the end all give 0; update has already checked
	 * that both entries are positive.
	 */
	public final int getRate(int row, int column) {
		int index = row * 4 + column;
		try {
			return timeTable[index] / thresholdTable[index];
		} catch (Exception e) {
			return 0;
		}
	}

	public final void takeHit(int damage) {
		// For pickups: kind 5 grants a life, kind 4 stamps the world time and destroys sprites,
		// kinds 0 to 3 set the panel mode and bonus.
		if (state != 0 && state != 2) {
			if (itemType == 5) {
				GameArea.hud.gainLife();
				die();
				return;
			}

			if (itemType == 4) {
				world.lastTickTime = System.currentTimeMillis();
				world.destroySprites();
				return;
			} else if (itemType >= 0 && itemType <= 3) {
				StatusPanel.mode = itemType;
				switch (itemType) {
					case 0:
						StatusPanel.bonusTime = 0;
						StatusPanel.timerCycle = 7;
						break;
					case 1:
						StatusPanel.bonusTime = 200;
						break;
					case 2:
						StatusPanel.bonusTime = 10;
						break;
					case 3:
						StatusPanel.bonusTime = 10;
						break;
				}
				die();
				return;
			}
			return;
		}
		// Targets lose damage hits; with some left they play the hit phase, otherwise they die.
		remaining -= damage;
		if (remaining < 1) {
			die();
		} else {
			setPhase(3, true);
		}
	}

	/**
	 * Liveness is tested on the receiver, so in update's call target.collidesWith(this) a slot
	 * counts as taken by a target with hits left or by any pickup.
	 */
	public final boolean collidesWith(Creature other) {
		if (column == other.column && row == other.row) {
			if ((state == 0 || state == 2) && remaining > 0 || state == 1) {
				return true;
			}
		}
		return false;
	}

	public final boolean collidesWith(StatusPanel panel) {
		if (column == panel.column && row == panel.row) {
			if ((state == 0 || state == 2) && remaining > 0 || state == 1) {
				return true;
			}
		}
		return false;
	}

	public final void die() {
		if (state == 0 || state == 2) {
			// With no hits left, the phase-3 branch of update removes the target once its
			// animation ends.
			remaining = 0;
			setPhase(3, true);
		} else if (state == 1) {
			setPhase(4, true);
			world.registerSprite(this);
		}
	}

	public final Creature getNext() {
		return next;
	}

	public final void setNext(Creature creature) {
		next = creature;
	}

	public final Creature getPrev() {
		return prev;
	}

	public final void setPrev(Creature creature) {
		prev = creature;
	}

	/**
	 * With force the current phase is re-entered, restarting its counter and timer.
	 */
	public final void setPhase(int val, boolean force) {
		if (phase != val || force) {
			phase = val;
			counter = 0;
			phaseStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Jumps to the last frame of phase 0 without setPhase; with threshold 2 the counter goes 1, 0,
	 * -1 and then hides.
	 */
	private void restart() {
		fresh = false;
		phase = 0;
		counter = getThreshold(row, 0) - 1;
		phaseStartTime = System.currentTimeMillis();
	}
}
