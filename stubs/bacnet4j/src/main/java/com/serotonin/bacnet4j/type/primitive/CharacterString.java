// Stand-in for the BACnet4J library: a text (UTF-8, character set 0).
package com.serotonin.bacnet4j.type.primitive;

import java.nio.charset.StandardCharsets;

public class CharacterString extends Primitive {

	public static final CharacterString EMPTY = new CharacterString("");

	private final String value;

	/**
	 * The text always goes out as character set 0 (UTF-8) here, while the library's class also has
	 * a constructor that takes the character set.
	 */
	public CharacterString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	protected int getTypeId() {
		return 7;
	}

	@Override
	protected byte[] getContent() {
		byte[] text = value.getBytes(StandardCharsets.UTF_8);
		byte[] res = new byte[text.length + 1];
		System.arraycopy(text, 0, res, 1, text.length);
		return res;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CharacterString && ((CharacterString) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
