package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in MCD server: one implementation of every read-only MCD collection (getCount,
 * getItemByIndex, getItemByName, getNames) over a list of named items. An unknown name throws
 * MCDParameterizationException, an index out of range MCDException.
 */
final class Coll implements InvocationHandler {
	private final List<?> items;

	private Coll(List<?> items) {
		this.items = items;
	}

	@SuppressWarnings("unchecked")
	static <T> T of(Class<T> type, List<?> items) {
		return (T) Proxy.newProxyInstance(Coll.class.getClassLoader(), new Class<?>[] { type }, new Coll(items));
	}

	static String nameOf(Object item) {
		try {
			return (String) item.getClass().getMethod("getShortName").invoke(item);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "getCount":
			return (long) items.size();
		case "getItemByIndex":
			long index = ((Number) args[0]).longValue();
			if (index < 0 || index >= items.size()) {
				throw Err.fail("index " + index + " out of range 0.." + (items.size() - 1));
			}
			return items.get((int) index);
		case "getItemByName":
			for (Object item : items) {
				if (nameOf(item).equals(args[0])) {
					return item;
				}
			}
			throw Err.unknown("name " + args[0]);
		case "getNames":
			List<String> names = new ArrayList<String>();
			for (Object item : items) {
				names.add(nameOf(item));
			}
			return names.toArray(new String[0]);
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return items.toString();
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
