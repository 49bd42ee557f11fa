/*
 * Checks the rules for crashes, skids, spins, boosts, the finish, best tracks and the score table
 * by calling the game's classes directly, off screen. carAt builds a fresh race on an all-default
 * map with no obstacles and places the player's running car. stateOver then lays one tile and runs
 * a single update. Each call replaces the field road, so the later checks act on the last race
 * built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race and the records rest on, through the game's own classes. */
public class RulesTest
{
	/**
	 * Every race here is built on the started game's MIDlet, so the phone starts once for the
	 * whole class.
	 */
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Handset.start();
	}

	private RaceCanvas road;

	/** A race on an empty road, not shown, with the player's car running at distance and lateral. */
	private CarController carAt(int distance, int lateral) throws Exception
	{
		// A new race on each call, so no tile or state from an earlier check carries over.
		road = new RaceCanvas(Handset.game());
		road.loadLevel(0);
		// The map has the level's length and three lanes, all holding default values. With the
		// obstacles emptied, only the tile a check lays can act.
		road.levelMap = new byte[RaceCanvas.levelLengths[0]][3];
		road.obstacles = new CarSprite[0];
		CarController car = road.playerCar;
		set(car, "distance", distance);
		set(car, "lateralPos", lateral);
		car.setState(CarController.STATE_RUNNING);
		return car;
	}

	private static void set(Object target, String name, int value) throws Exception
	{
		// getDeclaredField looks only at the exact class, unlike Handset.get, so the field must be
		// declared on the target's own class.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(target, value);
	}

	/** The state after one update with the tile in the lane of row 5, the row the car reads at distance 100. */
	private int stateOver(int tile, int lane, int lateral) throws Exception
	{
		CarController car = carAt(100, lateral);
		road.levelMap[5][lane] = (byte) tile;
		car.update();
		return car.getState();
	}

	@Test
	public void crashTilesCrashOnlyInTheCarsLaneAndEdgesOnlyPastTheirLimit() throws Exception
	{
		Handset.printed();
		// Tile 33 in the car's own lane crashes it, and the crash prints a vibra call and a tone.
		assertEquals(CarController.STATE_CRASHED, stateOver(33, CarSprite.LANE_CENTER, 0));
		String printed = Handset.printed();
		assertTrue(printed, printed.contains("vibra") && printed.contains("Sound: tone 024A3A69CD85B9D1"));
		assertEquals(CarController.STATE_CRASHED, stateOver(4, CarSprite.LANE_LEFT, 21));
		// The same tile one lane away leaves the car running.
		assertEquals(CarController.STATE_RUNNING, stateOver(33, CarSprite.LANE_LEFT, 0));
		// In the left lane, tile 4 crashes the car at lateral 21, but tile 3 only past that point:
		// it runs at 21 and crashes at 24. On the right, tile 16 crashes the car at -24.
		assertEquals(CarController.STATE_RUNNING, stateOver(3, CarSprite.LANE_LEFT, 21));
		assertEquals(CarController.STATE_CRASHED, stateOver(3, CarSprite.LANE_LEFT, 24));
		assertEquals(CarController.STATE_CRASHED, stateOver(16, CarSprite.LANE_RIGHT, -24));
	}

	@Test
	public void skidSpinAndBoost() throws Exception
	{
		// Tile 36 puts the car into recovery and tile 43 into a spin. Tile 44 boosts the car only
		// when it sits fully in the left lane, at lateral 21.
		assertEquals(CarController.STATE_RECOVER, stateOver(36, CarSprite.LANE_CENTER, 0));
		assertEquals(CarController.STATE_SPIN, stateOver(43, CarSprite.LANE_CENTER, 0));
		assertEquals(CarController.STATE_BOOST, stateOver(44, CarSprite.LANE_LEFT, 21));
		// A boost needs the tile under both sides of the car
		assertEquals(CarController.STATE_RUNNING, stateOver(44, CarSprite.LANE_LEFT, 3));
	}

	@Test
	public void theGhostAndTheReplayNeverCrash() throws Exception
	{
		// The rival car is the ghost: crash leaves it running even over a crash tile.
		carAt(100, 0);
		road.levelMap[5][CarSprite.LANE_CENTER] = 33;
		road.rivalCar.setState(CarController.STATE_RUNNING);
		road.rivalCar.crash();
		assertEquals(CarController.STATE_RUNNING, road.rivalCar.getState());
		// Nor does the ghost spin: its spin would use up one of the player's cars
		road.levelMap[5][CarSprite.LANE_CENTER] = 43;
		set(road.rivalCar, "distance", 100);
		road.rivalCar.update();
		assertEquals(CarController.STATE_RUNNING, road.rivalCar.getState());
		// A recorded run with empty input makes the player's car a replay, and crash leaves it
		// running too.
		road.startRecordedRun(0, new int[2][0]);
		road.playerCar.setState(CarController.STATE_RUNNING);
		road.playerCar.crash();
		assertEquals(CarController.STATE_RUNNING, road.playerCar.getState());
	}

	@Test
	public void passingTheTrackEndFinishesTheLevelOnce() throws Exception
	{
		// At the level length times 21, plus 10, the car is still on the track; one unit further
		// finishes the level.
		CarController car = carAt(0, 0);
		set(car, "distance", RaceCanvas.levelLengths[0] * 21 + 10);
		car.update();
		assertEquals(CarController.STATE_RUNNING, car.getState());
		set(car, "distance", RaceCanvas.levelLengths[0] * 21 + 11);
		car.update();
		assertEquals(CarController.STATE_FINISHED, car.getState());
		assertEquals("LEVEL COMPLETED", ((String[]) Handset.get(road, "bannerTexts"))[(Integer) Handset.get(road, "bannerAction")]);
	}

	@Test
	public void onlyAFasterRunReplacesTheBestTrack() throws Exception
	{
		SpeedsterN30 game = Handset.game();
		// For a level with no saved track, any time counts as a new best.
		assertTrue(game.isNewBestTrack(2, 900));
		game.saveTrack(0, 500, new int[][] {{3}, {1}});
		assertFalse(game.isNewBestTrack(0, 600));
		// After a save at 500, neither 600 nor an equal 500 is a new best; only 400 is, so a lower
		// time wins.
		assertFalse(game.isNewBestTrack(0, 500));
		assertTrue(game.isNewBestTrack(0, 400));
	}

	@Test
	public void theScoreTableKeepsTheBestFirst() throws Exception
	{
		// A table named rules that keeps three places.
		ScoreTable table = new ScoreTable("rules", 3);
		table.insert("AL", 50);
		table.insert("BO", 30);
		table.insert("CY", 40);
		table.insert("DI", 40);
		// BO's 30 falls off the table. DI, inserted after CY with the same 40, is placed below it.
		assertEquals("AL CY DI", table.getName(0) + " " + table.getName(1) + " " + table.getName(2));
		// 40 only ties the last place and does not qualify, while 41 does.
		assertFalse(table.qualifies(40));
		assertTrue(table.qualifies(41));
		// A new table under the same name reads back what the inserts stored.
		ScoreTable reloaded = new ScoreTable("rules", 3);
		assertEquals("DI", reloaded.getName(2));
		assertEquals(40, reloaded.getScore(2));
		// A name from the server may be longer than the eight letters kept
		table.insert("ALEXANDRA", 60);
		reloaded = new ScoreTable("rules", 3);
		// Stored names are cut to their first eight letters.
		assertEquals("ALEXANDR", reloaded.getName(0));
		assertEquals(60, reloaded.getScore(0));
	}
}
