package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ECU: answers a request from the description's answer table, by the longest
 * matching request prefix (several answers to one request are given in turn, the last one
 * repeated); with no match it answers 7F SID 11. A write by identifier (UDS 2E, KWP 3B) that the
 * table answers positively stores its data, and a later read of that identifier (22, 21) answers
 * with it.
 */
public class Ecu {
	private final Map<String, List<byte[]>> table = new LinkedHashMap<String, List<byte[]>>();
	private final Map<String, Integer> turns = new HashMap<String, Integer>();
	private final Map<String, byte[]> stored = new HashMap<String, byte[]>();

	void add(byte[] request, byte[] response) {
		String key = Hex.format(request);
		if (!table.containsKey(key)) {
			table.put(key, new ArrayList<byte[]>());
		}
		table.get(key).add(response);
	}

	byte[] answer(byte[] request) {
		if (request.length == 0) {
			return new byte[] { 0x7F, 0x00, 0x11 };
		}
		int sid = request[0] & 0xFF;
		int idLength = sid == 0x22 || sid == 0x2E ? 3 : sid == 0x21 || sid == 0x3B ? 2 : 0;
		if ((sid == 0x22 || sid == 0x21) && request.length == idLength) {
			byte[] data = stored.get(Hex.format(Arrays.copyOfRange(request, 1, idLength)));
			if (data != null) {
				byte[] answer = Arrays.copyOf(request, idLength + data.length);
				answer[0] = (byte) (sid + 0x40);
				System.arraycopy(data, 0, answer, idLength, data.length);
				return answer;
			}
		}
		byte[] answer = lookup(request);
		if ((sid == 0x2E || sid == 0x3B) && request.length >= idLength && answer.length > 0 && answer[0] != 0x7F) {
			stored.put(Hex.format(Arrays.copyOfRange(request, 1, idLength)), Arrays.copyOfRange(request, idLength, request.length));
		}
		return answer;
	}

	private byte[] lookup(byte[] request) {
		String best = null;
		for (String key : table.keySet()) {
			byte[] prefix = Hex.parse(key);
			if (prefix.length <= request.length && Arrays.equals(prefix, Arrays.copyOf(request, prefix.length))
					&& (best == null || prefix.length > Hex.parse(best).length)) {
				best = key;
			}
		}
		if (best == null) {
			return new byte[] { 0x7F, request[0], 0x11 };
		}
		List<byte[]> answers = table.get(best);
		int turn = turns.containsKey(best) ? turns.get(best) : 0;
		turns.put(best, turn + 1);
		return answers.get(Math.min(turn, answers.size() - 1)).clone();
	}
}
