/**
 * Runs one car's per-tick movement as a state machine over the STATE_ constants. update() counts
 * down crash and spin timers, plays out skids and boosts, and applies gear changes and steering
 * while running. It then reads levelMap cells under and beside the car to choose a crash, skid,
 * spin or boost. Throttle and steering inputs take effect only in STATE_RUNNING, and for a
 * non-ghost car they also go to recordInput. For a ghost, crash() and spin() return at once, it
 * never reaches STATE_FINISHED, and reset() skips beginRun. When a crash or spin timer runs out,
 * trailingCars drops by one, and either the car resets or the menu banner is prepared.
 */
public class CarController
{
	private RaceCanvas game;
	
	public static final int STATE_IDLE     = 0;
	public static final int STATE_RUNNING  = 1;
	public static final int STATE_CRASHED  = 2;
	public static final int STATE_SPIN     = 3;
	public static final int STATE_RECOVER  = 4;
	public static final int STATE_BOOST    = 5;
	public static final int STATE_FINISHED = 6;
	private int state;
	
	public static final int MAX_GEAR = 4;
	private int gear;		// Velocity
	public static final int LEFT = 0;
	public static final int STRAIGHT = 1;
	public static final int RIGHT = 2;
	private int throttle;

	public static final int NEUTRAL = MAX_GEAR - 1;
	private int gearTimer;
	public static final int STEER_NONE = 0;
	public static final int STEER_LEFT = 1;
	public static final int STEER_RIGHT = 2;
	private int steerDirection;
	
	private int distance, lateralPos;
	private int wobble;
	
	public static final int RECOVER_TIME = 55;
	
	public static final int[] CRASH_FRAMES =
	{
			0,	1,	2,	3,	4, 2, 3, 4, 2, 3,  4
	}; // max 10
	private int timer;

	public static final int SKID_TIME = 30;
	private int skidCountdown;

	public static final int BOOST_TIME = 30;
	private int boostCountdown;
	
	private boolean paused;

	private int targetLateral;
	
	private boolean ghost;

	public CarController(RaceCanvas game, boolean ghost)
	{
		this.game = game;
		this.ghost = ghost;
	}
	public CarController(RaceCanvas game)
	{
		this(game,false);
	}
	
	public void reset()
	{
		state = STATE_IDLE;
		distance = 0;
		lateralPos = 0;
		wobble = 0;
		gear = 0;
		throttle = 0;
		gearTimer = 0;
		steerDirection = 0;
		if (!ghost)
			game.beginRun();
		paused = false;
	}

	public void togglePause()
		{ paused = !paused;}
	public boolean isPaused()
		{ return paused; }

	public void setState(int newState)
		{ state = newState; }

	public void setThrottle(int newInput)
	{
		if (state == STATE_RUNNING)
		{
			throttle = newInput;
			gearTimer = 3;
			if (!ghost)
				game.recordInput(newInput);
		}
	}
	public void setSteerDirection(int newDirection)
	{
		if (state == STATE_RUNNING)
		{
			if (newDirection == STEER_NONE || gear > 0)
				steerDirection = newDirection;
			if (!ghost)
				game.recordInput(newDirection+2+1);
		}
	}
	public int getDistance()
		{ return distance; }
	public int getLateralPos()
		{ return lateralPos; }
	public int getWobble()
		{ return wobble; }
	public int getState()
		{ return state;}
	public int getSteerSignal()
	{
		if (steerDirection == STEER_LEFT)
			return LEFT;
		if (steerDirection == STEER_RIGHT)
			return RIGHT;
		return STRAIGHT;
	}
	public int getCrashFrame()
	{
		int index = (RECOVER_TIME-timer)/4;
		if (index >= CRASH_FRAMES.length)
			index = CRASH_FRAMES.length-1;
		return CRASH_FRAMES[index];
	}
	public int getOppositeSteer()
	{
		if (steerDirection == STEER_LEFT)
			return RIGHT;
		if (steerDirection == STEER_RIGHT)
			return LEFT;
		return STRAIGHT;
	}
	public int getScore()
	{
		return (distance/RaceCanvas.TILE_SIZE)*5;
	}
	public int getGear()
	{
		return gear;
	}

	public void crash()
	{
		if (paused)
			return;
		if (ghost)
			return;
		if (game.getState() == RaceCanvas.MODE_REPLAY)
			return;
		state = STATE_CRASHED;
		timer = RECOVER_TIME;
		game.midlet.vibrate();
		game.midlet.playSound(2);
	}

	public void spin()
	{
		if (paused)
			return;
		if (ghost)
			return;
		state = STATE_SPIN;
		timer = RECOVER_TIME;
		distance += 5;
	}

	public void skid()
	{
		targetLateral = lateralPos;
		state = STATE_RECOVER;
		skidCountdown = SKID_TIME;
	}

	public void startBoost()
	{
		state = STATE_BOOST;
		boostCountdown = BOOST_TIME;
		wobble = 0;
	}

	public void update()
	{
		if (state == STATE_CRASHED || state == STATE_SPIN)
		{
			timer--;
			if (timer <= 0)
			{
				game.trailingCars--;

				if (game.trailingCars == 0)
					game.prepareMenuBanner();
				else
					reset();
			}
			return;
		}
		
		if (state == STATE_RECOVER)
		{
			skidCountdown--;
			if (skidCountdown <= 0)
			{
				state = STATE_RUNNING;
				lateralPos = targetLateral;
			}
			else
			{
				distance += gear*2;
				lateralPos += game.random.nextInt()%3;
				if (lateralPos < targetLateral-8)
					lateralPos = targetLateral-8;
				if (lateralPos > targetLateral+8)
					lateralPos = targetLateral+8;
				if (lateralPos > 3*8)
					lateralPos = 3*8;
				if (lateralPos < -3*8)
					lateralPos = -3*8;
			}
		}

		if (state == STATE_BOOST)
		{
			boostCountdown--;
			if (boostCountdown <= 0)
			{
				state = STATE_RUNNING;
			}
			else
			{
				distance += gear*2;
				if (BOOST_TIME-boostCountdown < BOOST_TIME/5)
					wobble++;
				if (boostCountdown < BOOST_TIME/5)
					wobble--;
			}
		}
		
		if (state == STATE_RUNNING)
		{
			if (throttle == 1)		// Speed up
			{
				if (gear < MAX_GEAR)
				{
					gearTimer++;
					if (gearTimer > 3)
					{
						gearTimer = 0;
						gear++;
					}
				}
			}
			if (throttle == 2)		// Slow down
			{
				if (gear > 0)
				{
					gearTimer++;
					if (gearTimer > 3)
					{
						gearTimer = 0;
						gear--;
					}
				}
			}

			if (steerDirection == STEER_LEFT)
			{
				lateralPos -= 3;
				if (lateralPos < -3*8)
				{
					lateralPos = -3*8;
					steerDirection = STEER_NONE;
				}
			}
			if (steerDirection == STEER_RIGHT)
			{
				lateralPos += 3;
				if (lateralPos > 3*8)
				{
					lateralPos = 3*8;
					steerDirection = STEER_NONE;
				}
			}
			distance += gear*2;
		}
		
		if (state == STATE_RUNNING || state == STATE_RECOVER)
		{
			byte symbol;
			int x = distance/RaceCanvas.TILE_SIZE+1;
			int y = CarSprite.LANE_CENTER;
			if (lateralPos > 10)
				y = CarSprite.LANE_LEFT;
			else if (lateralPos < -10)
				y = CarSprite.LANE_RIGHT;

			// Symbols under both sides of the car, slightly behind
			byte symbolLeft;
			byte symbolRight;
			int xA = (distance-10)/RaceCanvas.TILE_SIZE+1;

			int yRight = CarSprite.LANE_CENTER;
			if (lateralPos+8 > 10)
				yRight = CarSprite.LANE_LEFT;
			else if (lateralPos+8 < -10)
				yRight = CarSprite.LANE_RIGHT;

			int yLeft = CarSprite.LANE_CENTER;
			if (lateralPos-8 > 10)
				yLeft = CarSprite.LANE_LEFT;
			else if (lateralPos-8 < -10)
				yLeft = CarSprite.LANE_RIGHT;

			
			symbol = 0;
			symbolRight = 0;
			symbolLeft = 0;
			try
			{
				symbol = game.levelMap[x][y];
				symbolRight = game.levelMap[xA][yRight];
				symbolLeft = game.levelMap[xA][yLeft];
			}
			catch (Exception ex)
				{ }
			
			// Fall back to the side symbols when the center is empty
			if (symbol == 0 && symbolRight > 0)
				symbol = symbolRight;
			if (symbol == 0 && symbolLeft > 0)
				symbol = symbolLeft;
			
			if (symbol == 4 || symbol == 5 || symbol == 14 || symbol == 15 || (symbol >= 31 && symbol <= 35))
			{
				crash();
				return;
			}
			if (symbol == 36 && state != STATE_RECOVER)
			{
				skid();
				return;
			}
			if (symbolRight == 1 || symbolRight == 8)
				if (lateralPos > 31)
				{
					crash();
					return;
				}
			if (symbolRight == 2 || symbolRight == 7)
				if (lateralPos > 26)
				{
					crash();
					return;
				}
			if (symbolRight == 3 || symbolRight == 6)
				if (lateralPos > 21)
				{
					crash();
					return;
				}
			if (symbolLeft == 11 || symbolLeft == 18)
				if (lateralPos < -31)
				{
					crash();
					return;
				}
			if (symbolLeft == 12 || symbolLeft == 17)
				if (lateralPos < -26)
				{
					crash();
					return;
				}
			if (symbolLeft == 13 || symbolLeft == 16)
				if (lateralPos < -21)
				{
					crash();
					return;
				}
			if (symbolRight == 43 || symbolLeft == 43)
			{
				spin();
				return;
			}
			if (symbolRight == 44 && symbolLeft == 44)
			{
				startBoost();
				return;
			}
		}

		if (distance > game.getTrackLength()+10 && ( state != STATE_FINISHED && !ghost ))
		{
			state = STATE_FINISHED;
			game.prepareBanner();
		}
	}

}
