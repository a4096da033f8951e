package brataza;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The inclusion list filter: items of m/z begin, m/z end, elution time begin and elution time end, any of them empty.
 * Its string form separates the items by ';' and the four fields of an item by ','.
 */
public class InclusionFilterData {

	public static class Item {
		public final String mz_begin;
		public final String mz_end;
		public final String time_begin;
		public final String time_end;

		public Item(String mz_begin, String mz_end, String time_begin, String time_end) {
			this.mz_begin = mz_begin.trim();
			this.mz_end = mz_end.trim();
			this.time_begin = time_begin.trim();
			this.time_end = time_end.trim();
		}

		@Override
		public String toString() {
			return mz_begin + "," + mz_end + "," + time_begin + "," + time_end;
		}
	}

	private final States states;
	private List<Item> items = new ArrayList<Item>();

	public InclusionFilterData(States states) {
		this.states = states;
	}

	public Item[] getItems() {
		return items.toArray(new Item[0]);
	}

	public void fromString(String text) throws IOException {
		List<Item> parsed = new ArrayList<Item>();
		for (String itemText : text.split(";")) {
			if (itemText.trim().isEmpty())
				continue;
			String[] fields = itemText.split(",", -1);
			if (fields.length != 4)
				throw new IOException("Malformed inclusion filter item: " + itemText);
			for (String field : fields) {
				if (!field.trim().isEmpty() && !MyUtils.isNumeric(field.trim()))
					throw new IOException("Malformed inclusion filter value: " + field);
			}
			parsed.add(new Item(fields[0], fields[1], fields[2], fields[3]));
		}
		items = parsed;
	}

	@Override
	public String toString() {
		String text = "";
		for (Item item : items)
			text += (text.isEmpty() ? "" : ";") + item;
		return text;
	}

	/**
	 * Each item defines both m/z bounds with begin <= end, or both elution time bounds with begin <= end, or both;
	 * a bound pair that is only half given or reversed is invalid.
	 */
	public boolean isValid() {
		for (Item item : items) {
			int mz = rangeState(item.mz_begin, item.mz_end);
			int time = rangeState(item.time_begin, item.time_end);
			if (mz < 0 || time < 0 || mz + time == 0)
				return false;
		}
		return true;
	}

	// 0: not given, 1: a valid range, -1: invalid
	private static int rangeState(String begin, String end) {
		if (begin.isEmpty() && end.isEmpty())
			return 0;
		if (begin.isEmpty() || end.isEmpty())
			return -1;
		return Double.parseDouble(begin) <= Double.parseDouble(end) ? 1 : -1;
	}
}
