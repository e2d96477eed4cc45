/*
 * Part of the stand-in for the Berkeley DB JE DPL (not used here): the records of one entity
 * class in one store. Each record is kept as the JSON text of the entity's fields (so every
 * read returns a fresh object, as the real store does), in primary key order, with maps from
 * secondary key values to primary keys. Every put and delete is first appended as one line to
 * <home>/<store>-<class>.jsonl, which is read back when the store is opened again and rewritten
 * (temp file + atomic rename) when it holds many superseded lines or a line cut short by a kill.
 */
package com.sleepycat.persist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DiskLimitException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.SecondaryKey;

final class Table {

	/** all non-static, non-transient fields of any visibility; dates as timestamps */
	static final ObjectMapper JSON = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	/** key order: natural order of Comparable keys, else field by field in declaration order */
	static final Comparator<Object> KEYS = Table::compare;

	private static final ClassValue<List<Field>> FIELDS = new ClassValue<List<Field>>() {
		protected List<Field> computeValue(Class<?> c) {
			List<Field> fields = new ArrayList<Field>();
			if (c.getSuperclass() != null) {
				fields.addAll(get(c.getSuperclass()));
			}
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
			return fields;
		}
	};

	private final Class<?> type;
	private final Field pk;
	private final boolean sequence;
	private final Map<String, Field> secFields = new HashMap<String, Field>();
	private final Map<String, TreeMap<Object, TreeSet<Object>>> secMaps = new HashMap<String, TreeMap<Object, TreeSet<Object>>>();
	private final TreeMap<Object, String> rows = new TreeMap<Object, String>(KEYS);
	private final File file;
	private OutputStream out;
	private int lines;
	private long lastSequence;

	Table(File home, String storeName, Class<?> type, Mutations mutations) {
		if (type.getAnnotation(Entity.class) == null) {
			throw new IllegalArgumentException("Not an @Entity class: " + type.getName());
		}
		this.type = type;
		Field key = null;
		for (Field f : FIELDS.get(type)) {
			if (f.getAnnotation(PrimaryKey.class) != null) {
				key = f;
			}
			if (f.getAnnotation(SecondaryKey.class) != null) {
				secFields.put(f.getName(), f);
				secMaps.put(f.getName(), new TreeMap<Object, TreeSet<Object>>(KEYS));
			}
		}
		if (key == null) {
			throw new IllegalArgumentException("No @PrimaryKey field in " + type.getName());
		}
		pk = key;
		sequence = !key.getAnnotation(PrimaryKey.class).sequence().isEmpty();
		file = new File(home, storeName + "-" + type.getName() + ".jsonl");
		if (!file.exists()) {
			return;
		}
		boolean clean = true;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; lines++) {
				try {
					JsonNode n = JSON.readTree(line);
					if (n.has("d")) {
						remove(JSON.treeToValue(n.get("d"), keyClass()));
						continue;
					}
					ObjectNode e = (ObjectNode) n.get("p");
					for (Renamer r : mutations == null ? Collections.<Renamer>emptyList() : mutations.getRenamers()) {
						if (r.getClassName().equals(type.getName()) && e.has(r.getFieldName()) && !e.has(r.getNewName())) {
							e.set(r.getNewName(), e.remove(r.getFieldName()));
						}
					}
					add(JSON.treeToValue(e.get(pk.getName()), keyClass()), e);
				} catch (Exception e) {
					clean = false; // a line cut short when the process was killed
				}
			}
		} catch (IOException e) {
			throw failure(e);
		}
		if (!clean || lines > 2 * rows.size() + 1000) {
			compact();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == b || a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		try {
			if (a instanceof Comparable && b instanceof Comparable) {
				return ((Comparable) a).compareTo(b);
			}
		} catch (ClassCastException e) {
			return a.getClass().getName().compareTo(b.getClass().getName());
		}
		if (a.getClass() != b.getClass()) {
			return a.getClass().getName().compareTo(b.getClass().getName());
		}
		try {
			for (Field f : FIELDS.get(a.getClass())) {
				int c = compare(f.get(a), f.get(b));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	Class<?> keyClass() {
		return MethodType.methodType(pk.getType()).wrap().returnType();
	}

	boolean isSecondary(String field) {
		return secFields.containsKey(field);
	}

	Object read(String row) {
		try {
			return row == null ? null : JSON.readValue(row, type);
		} catch (IOException e) {
			throw new DatabaseException("Cannot read a " + type.getName() + " record: " + e, e);
		}
	}

	Object get(Object key) {
		String row;
		synchronized (this) {
			row = rows.get(key);
		}
		return read(row);
	}

	synchronized boolean has(Object key) {
		return rows.containsKey(key);
	}

	synchronized List<Object> keys() {
		return new ArrayList<Object>(rows.keySet());
	}

	/** primary keys of the records whose field has this value */
	synchronized List<Object> secondary(String field, Object value) {
		TreeSet<Object> set = secMaps.get(field).get(value);
		return set == null ? new ArrayList<Object>() : new ArrayList<Object>(set);
	}

	/** Stores the entity (numbering it first if its key comes from a sequence); returns the
	 *  record it replaced, or if overwrite is false the record that kept it out, else null. */
	synchronized String put(Object entity, boolean overwrite) {
		checkInterrupt();
		try {
			Object key = pk.get(entity);
			if (sequence && (key == null || ((Number) key).longValue() == 0)) {
				long next = lastSequence + 1;
				pk.set(entity, keyClass() == Integer.class ? (Object) (int) next : (Object) next);
				key = pk.get(entity);
			}
			if (key == null) {
				throw new IllegalArgumentException("Primary key of " + type.getName() + " is null");
			}
			String old = rows.get(key);
			if (old != null && !overwrite) {
				return old;
			}
			ObjectNode e = JSON.valueToTree(entity);
			append("{\"p\":" + e + "}");
			add(key, e);
			compactIfStale();
			return old;
		} catch (IOException | IllegalAccessException e) {
			throw new DatabaseException("Cannot store a " + type.getName() + ": " + e, e);
		}
	}

	synchronized boolean delete(Object key) {
		checkInterrupt();
		if (!rows.containsKey(key)) {
			return false;
		}
		try {
			append("{\"d\":" + JSON.writeValueAsString(key) + "}");
			remove(key);
			compactIfStale();
			return true;
		} catch (IOException e) {
			throw new DatabaseException("Cannot delete a " + type.getName() + ": " + e, e);
		}
	}

	synchronized void close() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			// every line was written with its own write call already
		}
		out = null;
	}

	private void checkInterrupt() {
		if (Thread.currentThread().isInterrupted()) {
			throw new ThreadInterruptedException("Thread interrupted before writing " + file.getName());
		}
	}

	private void add(Object key, ObjectNode e) throws IOException {
		remove(key);
		rows.put(key, e.toString());
		for (Field f : secFields.values()) {
			for (Object value : secondaryValues(e, f)) {
				TreeMap<Object, TreeSet<Object>> map = secMaps.get(f.getName());
				if (!map.containsKey(value)) {
					map.put(value, new TreeSet<Object>(KEYS));
				}
				map.get(value).add(key);
			}
		}
		if (sequence) {
			lastSequence = Math.max(lastSequence, ((Number) key).longValue());
		}
	}

	private void remove(Object key) throws IOException {
		String old = rows.remove(key);
		if (old == null || secFields.isEmpty()) {
			return;
		}
		ObjectNode e = (ObjectNode) JSON.readTree(old);
		for (Field f : secFields.values()) {
			TreeMap<Object, TreeSet<Object>> map = secMaps.get(f.getName());
			for (Object value : secondaryValues(e, f)) {
				TreeSet<Object> set = map.get(value);
				if (set != null && set.remove(key) && set.isEmpty()) {
					map.remove(value);
				}
			}
		}
	}

	/** the secondary key values of a record: the field's value, or each non-null element of a collection */
	private static Collection<?> secondaryValues(ObjectNode e, Field f) throws IOException {
		JsonNode n = e.get(f.getName());
		Object v = n == null || n.isNull() ? null : JSON.treeToValue(n, JSON.constructType(f.getGenericType()));
		List<Object> values = new ArrayList<Object>();
		for (Object o : v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v)) {
			if (o != null) {
				values.add(o);
			}
		}
		return values;
	}

	private void append(String line) {
		try {
			if (out == null) {
				out = new FileOutputStream(file, true);
			}
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			lines++;
		} catch (IOException e) {
			throw failure(e);
		}
	}

	private void compactIfStale() {
		if (lines > 2 * rows.size() + 1000) {
			compact();
		}
	}

	/** rewrites the file with one line per live record */
	private void compact() {
		File tmp = new File(file.getPath() + ".tmp");
		close();
		try (FileOutputStream fo = new FileOutputStream(tmp);
				Writer w = new BufferedWriter(new OutputStreamWriter(fo, StandardCharsets.UTF_8))) {
			for (String row : rows.values()) {
				w.write("{\"p\":" + row + "}\n");
			}
			w.flush();
			fo.getFD().sync();
		} catch (IOException e) {
			throw failure(e);
		}
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw failure(e);
		}
		lines = rows.size();
	}

	private DatabaseException failure(IOException e) {
		String msg = "I/O error on " + file + ": " + e;
		return file.getParentFile().getUsableSpace() < 1024 * 1024 ? new DiskLimitException(msg, e)
				: new DatabaseException(msg, e);
	}
}
