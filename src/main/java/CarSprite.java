/**
 * One obstacle car. State 0 waits off screen, 1 is active and 2 is out of play. Types 0 to 3 drive
 * along the track (posX), while types 4 and 5 cross it sideways (posY).
 */
public class CarSprite 
{
	private RaceCanvas canvas;
	
	public static final int LANE_LEFT = 0;				// Lane Constants
	public static final int LANE_CENTER = 1;
	public static final int LANE_RIGHT = 2;
	
	public static final int TYPE_COUNT = 6;				// How many Car Variants 
	
	/**
	 * Indexed by type. Types 0 to 3 add twice their step to posX on each update; types 4 and 5 add
	 * their step once to posY, so type 5 crosses toward negative posY.
	 */
	public static final int[] SPEED_STEPS =				// Car Movement speed
	{
			2, 2, 3, 3, 2, -2,
	};
	
	private int posX, posY;								// Car Position
	private int startX, startY;								// Start Position
	/**
	 * Index 1 is the thrown box of a type 3 car. Only index 1 can ever be triggered.
	 */
	public int[] boxX = new int[2];						// Box Position
	public int[] boxY = new int[2];						// Box Position
	public int[] boxThrown = new int[2];				// Box Flag

	private int state;										// Car State
	private int type;										// Car Type, eg. Static or Moving Car
	
	public CarSprite(RaceCanvas canvas, int aType, int aX, int aLane)	// Create Actual Car
	{
		this.canvas = canvas;
		type = aType;
		// Places the car in the middle of its 21-unit cell, e.g. aX 3 gives 73.
		startX = aX * RaceCanvas.TILE_SIZE + 10;								// Track cells are 21 units long
		startY = 0;
		// Positive posY is the left lane and negative is the right, which matches the ±10 lane
		// split used in update.
		if (aLane == LANE_LEFT)
			startY = 21;
		if (aLane == LANE_RIGHT)
			startY = -21;

		if (aType == 4)
		{
			startX -= 4;
			startY -= 12;
		}
		if (aType == 5)
		{
			startX -= 9;
			startY += 12;
		}
		
	}

	/**
	 * Must run before the first update, because the constructor sets only the start values.
	 */
	public void reset()
	{
		posX = startX;
		posY = startY;
		state = 0;
		boxX[0] = posX;
		// The box starts 13 units behind the car and one unit below its posY.
		boxX[1] = posX - 13;
		boxY[0] = posY-1;
		boxY[1] = posY-1;
		boxThrown[0] = 0;
		boxThrown[1] = 0;
	}											// Reset Car

	public int getPosX()
		{ return posX; }						// Distance
	public int getPosY()						// Lateral Position
		{ return posY; }
	public int getType()					 	// Type
		{ return type; }
	public int getState()
		{ return state; }						// Current Car State

	
	public void update()									// Move Cars
	{
		if (state == 0)
		{
			// Activates once the car is within one screen width of the player's distance, on
			// either side.
			if (Math.abs(getPosX()-canvas.playerCar.getDistance()) < canvas.getWidth())
			{
				state = 1;
			}
		}
		if (state == 1 && type < 4)												// Check Movement						
		{
			posX += SPEED_STEPS[type]*2;													// Move Car
			// Same cell mapping as the player car, e.g. posX 73 gives row 4.
			int row = 1+posX/RaceCanvas.TILE_SIZE;										// Calculate Table Position
			int lane = LANE_CENTER;
			if (posY > 10)
				lane = LANE_LEFT;
			else if (posY < -10)
				lane = LANE_RIGHT;
			byte aSymbol = 0;													// The symbol at this Spot
			// A row or lane outside the map is read as symbol 0, so the car keeps driving.
			try { aSymbol = canvas.levelMap[row][lane]; }
			catch (Exception ex) {} 
			if (aSymbol > 0)
			{
				// Car leaves play on any track symbol
				state = 2;
			}
			else
			{
				// Overlap test on half the summed sizes. The player image height is divided by 5
				// before averaging.
				int carWidth = (canvas.carImage.getWidth() + canvas.enemyImages[type].getWidth())/2;	// Collision Detection on two cars
				int carHeight = (canvas.carImage.getHeight()/5 + canvas.enemyImages[type].getHeight())/2;
				if (Math.abs(posX - canvas.playerCar.getDistance()) < carWidth && Math.abs(posY - canvas.playerCar.getLateralPos()) < carHeight)
				{
					// Crashed
					canvas.playerCar.crash();
				}
				else
				{
					// Check Thrown box
					if (type == 3 && boxThrown[1] == 1)
					{
						carWidth = (canvas.carImage.getWidth() + canvas.boxImage.getWidth())/2;	// Collision Detection on the box
						carHeight = (canvas.carImage.getHeight()/5 + canvas.boxImage.getHeight())/2;
						if (Math.abs(boxX[1] - canvas.playerCar.getDistance()) < carWidth && Math.abs(boxY[1] - canvas.playerCar.getLateralPos()) < carHeight)
						{
							// Crashed
							canvas.playerCar.crash();
						}
					}
				}
			}
			
			// Move Thrown Box
			if (type == 3)
			{
				// An untriggered box rides along with the car. Once triggered, its position
				// freezes and the car drives on without it.
				for (int aBox = 0; aBox < boxThrown.length; aBox++)
				if (boxThrown[aBox] == 0)
				{
					boxX[aBox] += SPEED_STEPS[type]*2;
					boxY[aBox] = posY-1;
					// Only box 1 can drop, within half a screen of the player, with about a 1 in 5
					// chance per update. nextInt()%5 may be negative, but only 0 counts.
					if (aBox == 1 && Math.abs(getPosX()-canvas.playerCar.getDistance()) < canvas.getWidth()/2)
					if (canvas.random.nextInt()%5 == 0)
						boxThrown[aBox] = 1;
				}
			}
		}
		// Crossing cars ignore the map and leave play once |posY| exceeds 60.
		if (state == 1 && type >= 4)
		{
			posY += SPEED_STEPS[type];												// Move Car
			if (Math.abs(posY) > 60)
				state = 2;
			else
			{
				int carWidth = (canvas.carImage.getWidth() + canvas.enemyImages[type].getWidth())/2;	// Collision Detection on two cars
				int carHeight = (canvas.carImage.getHeight()/5 + canvas.enemyImages[type].getHeight())/2;
				if (Math.abs(posX - canvas.playerCar.getDistance()) < carWidth && Math.abs(posY - canvas.playerCar.getLateralPos()) < carHeight)
				{
					// Crashed
					canvas.playerCar.crash();
				}
			}
		}
	}
}
