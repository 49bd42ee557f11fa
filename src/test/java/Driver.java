/**
 * Drives the player's car with the keys, as a careful player would: it reads the road ahead,
 * keeps to a lane that is clear, and slows down for crossing cars.
 */
public class Driver
{
	private static final int FASTER = '6', SLOWER = '4', LANE_UP = '2', LANE_DOWN = '8';
	private static final int LOOK_AHEAD = 120;

	private final RaceCanvas race;
	private int held = -1;

	public Driver(RaceCanvas race)
	{
		this.race = race;
	}

	/** Starts a race from the main menu and drives it through level 1. */
	public static RaceCanvas finishFirstLevel() throws Exception
	{
		Handset.choose(0);
		final RaceCanvas race = Handset.race();
		final Driver driver = new Driver(race);
		Handset.waitFor("level 1 finished", () -> {
			driver.careful();
			return (Integer) Handset.get(race, "levelIndex") == 1;
		}, 120000);
		driver.let();
		return race;
	}

	/** Drives at full speed in the lane it is in until only that many cars are left. */
	public static void crashUntil(final RaceCanvas race, final int carsLeft) throws Exception
	{
		final Driver driver = new Driver(race);
		Handset.waitFor("a crash", () -> {
			driver.reckless();
			return race.trailingCars == carsLeft;
		}, 120000);
		driver.let();
	}

	/** Picks the item of the pause menu, once the car runs. */
	private static void pauseMenu(final RaceCanvas race, int item) throws Exception
	{
		Handset.waitFor("the race", () -> race.playerCar.getState() == CarController.STATE_RUNNING);
		Handset.press(Handset.SOFT_LEFT);
		for (int i = 0; i < item; i++)
			Handset.press(Handset.DOWN);
		Handset.press('5');
	}

	/** End Game from the pause menu: the result screen is shown. */
	public static void endGame(RaceCanvas race) throws Exception
	{
		pauseMenu(race, 1);
		Handset.waitFor("the result screen", () -> Handset.screen() == Handset.SUBMIT);
	}

	/** Exit Game from the pause menu: the MIDlet ends. */
	public static void exitGame(RaceCanvas race) throws Exception
	{
		pauseMenu(race, 2);
		Handset.waitFor("the MIDlet to end", () -> !(Handset.midlet() instanceof SpeedsterN30));
	}

	/** Full speed in the lane it is in, whatever lies ahead. */
	public void reckless() throws Exception
	{
		drive(false);
	}

	public void careful() throws Exception
	{
		drive(true);
	}

	private void drive(boolean careful) throws Exception
	{
		CarController car = race.playerCar;
		// A player reacts after the first frame of the race: a ghost replays no input of frame 0
		if (car.getState() != CarController.STATE_RUNNING || (Integer) Handset.get(race, "frameCount") == 0)
		{
			let();
			return;
		}
		int lane = careful ? chooseLane() : laneOf(car.getLateralPos());
		int lateral = car.getLateralPos();
		int gear = careful && crossingAhead() ? 1 : CarController.MAX_GEAR;
		// The side lanes reach to the edge of the road, where steering stops by itself
		boolean inLane = lane == CarSprite.LANE_LEFT ? lateral >= 21 : lane == CarSprite.LANE_RIGHT ? lateral <= -21 : lateral == 0;
		if (!inLane && car.getGear() > 0)
			hold(lateral > laneCentre(lane) ? LANE_UP : LANE_DOWN);
		else if (car.getGear() != gear)
			hold(car.getGear() < gear ? FASTER : SLOWER);
		else
			let();
	}

	/** Releases the key it holds. */
	public void let()
	{
		if (held != -1)
			Handset.up(held);
		held = -1;
	}

	private void hold(int key)
	{
		if (held != key)
		{
			let();
			Handset.down(key);
			held = key;
		}
	}

	private static int laneCentre(int lane)
	{
		return lane == CarSprite.LANE_LEFT ? 21 : lane == CarSprite.LANE_RIGHT ? -21 : 0;
	}

	private static int laneOf(int lateral)
	{
		return lateral > 10 ? CarSprite.LANE_LEFT : lateral < -10 ? CarSprite.LANE_RIGHT : CarSprite.LANE_CENTER;
	}

	private int chooseLane()
	{
		int lane = laneOf(race.playerCar.getLateralPos());
		int[] order = lane == CarSprite.LANE_CENTER ? new int[] {1, 0, 2} : new int[] {lane, 1, 2 - lane};
		for (int i = 0; i < order.length; i++)
			if (!blocked(order[i]))
				return order[i];
		return lane;
	}

	private boolean blocked(int lane)
	{
		int distance = race.playerCar.getDistance();
		for (int row = distance / 21; row <= (distance + LOOK_AHEAD) / 21 + 1 && row < race.levelMap.length; row++)
		{
			int tile = race.levelMap[row][lane];
			if (tile == 3 || tile == 4 || tile == 5 || tile == 6 || tile == 13 || tile == 14 || tile == 15 || tile == 16
					|| (tile >= 31 && tile <= 36) || tile == 43)
				return true;
		}
		for (int i = 0; i < race.obstacles.length; i++)
		{
			CarSprite other = race.obstacles[i];
			if (other.getState() == 1 && other.getType() < 4 && laneOf(other.getPosY()) == lane
					&& other.getPosX() - distance > -30 && other.getPosX() - distance < LOOK_AHEAD)
				return true;
			if (other.getType() == 3 && other.boxThrown[1] == 1 && laneOf(other.boxY[1]) == lane
					&& other.boxX[1] - distance > -30 && other.boxX[1] - distance < LOOK_AHEAD)
				return true;
		}
		return false;
	}

	private boolean crossingAhead()
	{
		int distance = race.playerCar.getDistance();
		for (int i = 0; i < race.obstacles.length; i++)
		{
			CarSprite other = race.obstacles[i];
			if (other.getType() >= 4 && other.getState() != 2 && other.getPosX() - distance > -20 && other.getPosX() - distance < 200)
				return true;
		}
		return false;
	}
}
