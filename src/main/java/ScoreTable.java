/*
 * Keeps a high-score table in a RecordStore, split into groupCount groups of slotsPerGroup slots
 * each. Records 1 to N, where N is slotsPerGroup times groupCount, each hold one slot as an 8-byte
 * name followed by an int score. Record N+1 holds the last entered name and the last score. The
 * constructor loads every record into the names and scores arrays. If the store is missing, has
 * the wrong record count or fails to read, the constructor rebuilds it from default values.
 * setGroup chooses which group getName, getScore, qualifies and insert work on, and insert writes
 * the whole table back to the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreTable
{
	private static final String EMPTY_NAME = "";
	/**
	 * Names are padded with spaces up to this length and are always written and read as exactly
	 * this many bytes.
	 */
	private static final int NAME_LENGTH = 8;
	
	private RecordStore store;
	private String storeName;
	private int slotsPerGroup;
	private int groupCount;
	private String[] defaultNames;
	private String defaultName;
	
	private String[] names;
	private int[] scores;
	/**
	 * Saved with defaultName in the extra record after the score slots, not in any score slot.
	 */
	private int lastScore;
	/**
	 * Position of the newest entry within its group, or -1 after qualifies rejects a score.
	 */
	private int insertedIndex;
	private int group;
	
	public ScoreTable(String storeName, int slotsPerGroup, int groupCount, String[] defaultNames, String defaultName)
	{
		this.storeName = storeName;
		this.slotsPerGroup = slotsPerGroup;
		this.groupCount = groupCount;
		this.defaultNames = defaultNames;
		this.defaultName = defaultName;
		// Group g occupies indexes g*slotsPerGroup up to (g+1)*slotsPerGroup-1; for example, with
		// 5 slots, group 1 uses indexes 5 to 9.
		names = new String[slotsPerGroup*groupCount];
		scores = new int[slotsPerGroup*groupCount];
		
		group = 0;
		try
		{
			// The store is opened without creating it, so a missing store throws here and
			// resetScores builds a new one.
			store = RecordStore.openRecordStore(storeName,false);
		}
		catch (Exception ex)
		{
			System.out.println("No RecordStore");
			resetScores();
			return;
		}
		try
		{
			// The store must hold exactly one record per slot plus the extra record; with 5 slots
			// and 2 groups, that is 11 records.
			if (store.getNumRecords() != slotsPerGroup*groupCount+1)
			{
				System.out.println("Invalid RecordStore Size");
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				resetScores();
				return;
			}
		}
		catch (Exception ex)
		{
			return;
		}
		try
		{
			byte[] aData;
			ByteArrayInputStream byteStream = null;
			DataInputStream dataStream = null;
			byte[] aName = null;
			// Record IDs start at 1, so record aLoop fills array index aLoop-1.
			for (int aLoop = 1; aLoop <= slotsPerGroup*groupCount; aLoop++)
			{
				aData = store.getRecord(aLoop);
				byteStream = new ByteArrayInputStream(aData);
				dataStream = new DataInputStream(byteStream);
				aName = new byte[NAME_LENGTH];
				dataStream.read(aName);
				// The name keeps its padding spaces here; getName and getLastName trim them off.
				names[aLoop-1] = new String(aName,0,NAME_LENGTH);
				scores[aLoop-1] = dataStream.readInt();
				dataStream.close();
				byteStream.close();
			}
			aData = store.getRecord(slotsPerGroup*groupCount+1);
			byteStream = new ByteArrayInputStream(aData);
			dataStream = new DataInputStream(byteStream);
			aName = new byte[NAME_LENGTH];
			dataStream.read(aName);
			defaultName = new String(aName,0,NAME_LENGTH);
			lastScore = dataStream.readInt();
			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Any read error discards the whole store and replaces it with defaults rather than
			// keeping a partial table.
			System.out.println("RecordStore Reading Error");
			try
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				resetScores();
			}
			catch (Exception ex2)
			{
			}
		}
	}

	public ScoreTable(String storeName, int slotsPerGroup, int groupCount, String[] defaultNames)
	{
		this(storeName,slotsPerGroup,groupCount,defaultNames,EMPTY_NAME);
	}

	public ScoreTable(String storeName, int slotsPerGroup)
	{
		this(storeName,slotsPerGroup,1,new String[1],EMPTY_NAME);
	}

	public ScoreTable(String storeName, int slotsPerGroup, String defaultName)
	{
		this(storeName,slotsPerGroup,1,new String[1],defaultName);
	}
	
	private void resetScores()
	{
		// Make sure missing characters are filled in
		while (defaultName.length() < NAME_LENGTH)
			defaultName += " ";
		// Reset scores
		for (int aLoop = 0; aLoop < slotsPerGroup*groupCount; aLoop++)
		{
			names[aLoop] = defaultName;
			scores[aLoop] = 0;
		}
		lastScore = 0;
		saveToStore();
	}

	public void reset()
	{
		// Clearing the name first makes every slot an 8-space name, which reads back as empty
		// after trimming.
		defaultName = EMPTY_NAME;
		resetScores();
	}
	
	private void saveToStore()
	{
		boolean createStore = false;
		try
		{
			store = RecordStore.openRecordStore(storeName,false);
		}
		catch (Exception ex)
		{
			System.out.println("No RecordStore");
			createStore = true;
		}
		try
		{
			// A new store gets its records appended in order, so their IDs come out as 1 to N+1
			// and match the layout read by the constructor.
			if (createStore)
				store = RecordStore.openRecordStore(storeName,true);
			ByteArrayOutputStream byteStream = null;
			DataOutputStream dataStream = null;
			byte[] bytes;
			for (int aLoop = 0; aLoop < slotsPerGroup*groupCount; aLoop++)
			{
				// Write Name and Score
				byteStream = new ByteArrayOutputStream();
				dataStream = new DataOutputStream(byteStream);
				dataStream.write(names[aLoop].getBytes(),0,NAME_LENGTH);
				dataStream.writeInt(scores[aLoop]);
				bytes = byteStream.toByteArray();
				if (createStore)
				{
					// Create new
					store.addRecord(bytes,0,bytes.length);
				}
				else
				{
					// Update existing
					store.setRecord(aLoop+1,bytes,0,bytes.length);
				}
				dataStream.close();
				byteStream.close();
			}
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.write(defaultName.getBytes(),0,NAME_LENGTH);
			dataStream.writeInt(lastScore);
			bytes = byteStream.toByteArray();
			if (createStore)
			{
				// Create new Default
				store.addRecord(bytes,0,bytes.length);
			}
			else
			{
				// Update existing
				store.setRecord(slotsPerGroup*groupCount+1,bytes,0,bytes.length);
			}
			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Save failures are logged and close the store; the in-memory table stays as it is.
			System.out.println("Saving Error");
			try
			{
				store.closeRecordStore();
			}
			catch (Exception ex2)
			{
			}
		}
	}

	public int getSlotsPerGroup()
	{
		return slotsPerGroup;
	}
	public int getGroupCount()
	{
		return groupCount;
	}
	public String getName(int index)
	{
		// The index counts from the start of the current group; for example, group 1 with 5 slots
		// and index 2 reads array slot 7.
		return names[group*slotsPerGroup+index].trim();
	}
	public int getScore(int index)
	{
		return scores[group*slotsPerGroup+index];
	}
	public boolean qualifies(int score)
	{
		// Compares against the lowest score in the current group, and the test is strictly
		// greater, so a score equal to the lowest one does not qualify.
		if (score > scores[(group+1)*slotsPerGroup-1])
			return true;
		else
		{
			insertedIndex = -1;
			return false;
		}
	}
	public String getLastName()
	{
		return defaultName.trim();
	}
	public int getLastScore()
	{
		return lastScore;
	}

	public void setLastScore(int aScore)
	{
		lastScore = aScore;
	}
	
	public int getInsertedIndex()
	{
		return insertedIndex;
	}
	public int getGroup()
	{
		return group;
	}
	public void setGroup(int index)
	{
		group = index;
	}
	public String getDefaultName(int index)
	{
		return defaultNames[index];
	}

	public void insert(String aName, int aScore)
	{
		defaultName = aName;
		while (defaultName.length() < NAME_LENGTH)
			defaultName += " ";
		lastScore = aScore;
		// The new entry first replaces the lowest slot in the group, then the loop carries it
		// upward past every lower score.
		names[(group+1)*slotsPerGroup-1] = defaultName;
		scores[(group+1)*slotsPerGroup-1] = lastScore;
		insertedIndex = slotsPerGroup-1;
		// The loop moves the new entry one step at a time; for example, with scores 50, 40, 30 and
		// a new 45, the 30 is dropped, 45 passes 40, and insertedIndex ends at 1.
		for (int aLoop = (group+1)*slotsPerGroup-2; aLoop >= group*slotsPerGroup; aLoop--)
		{
			if (lastScore > scores[aLoop])
			{
				names[aLoop+1] = names[aLoop];
				scores[aLoop+1] = scores[aLoop];
				names[aLoop] = defaultName;
				scores[aLoop] = lastScore;
				insertedIndex = aLoop - group*slotsPerGroup;
			}
		}
		// The table is saved after every insert, so the store always matches the in-memory arrays
		// unless saving fails.
		saveToStore();
	}
}
