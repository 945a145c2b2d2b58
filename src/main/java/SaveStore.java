/*
 * Stores string values under keys in an RMS record store, one "key=value" record each. open loads
 * every record into the static values table and remembers each key's record id. write then
 * overwrites that record or adds a new one. readInt reads from whatever store was opened last.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 存档：一个 RMS 记录仓库，每条记录是一个 "键=值"。
 */
public final class SaveStore
{

	// 最近打开的仓库的键和值
	private static Hashtable values = new Hashtable();

	private Hashtable ids = new Hashtable();

	private RecordStore store;

	public final void open(String name) throws Exception
	{
		store = RecordStore.openRecordStore(name, true);
		values.clear();
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		while(records.hasNextElement())
		{
			int id = records.nextRecordId();
			String record = new String(store.getRecord(id), "UTF-8");
			// The split is at the first '=', so keys cannot contain '=' but values can.
			int split = record.indexOf('=');
			values.put(record.substring(0, split), record.substring(split + 1));
			ids.put(record.substring(0, split), new Integer(id));
		}
		records.destroy();
	}

	public static int readInt(String key, int defaultValue)
	{
		String value = (String)values.get(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public final void write(String key, String value) throws Exception
	{
		byte data[] = new StringBuffer().append(key).append('=').append(value).toString().getBytes("UTF-8");
		Integer id = (Integer)ids.get(key);
		if(id == null)
		{
			// A new key's record id is remembered so the next write to it overwrites instead of
			// adding.
			ids.put(key, new Integer(store.addRecord(data, 0, data.length)));
		}
		else
		{
			store.setRecord(id.intValue(), data, 0, data.length);
		}
		values.put(key, value);
	}

	public final void close() throws Exception
	{
		store.closeRecordStore();
	}
}
