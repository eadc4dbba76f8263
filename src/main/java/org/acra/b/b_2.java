package org.acra.b;

import java.util.EnumMap;

import org.acra.ReportField;

/**
 * Map of report fields; a returns null for an absent field.
 */
public final class b_2 extends EnumMap<ReportField, String> {
	public b_2() {
		super(ReportField.class);
	}

	public final String a(ReportField key) {
		return (String) super.get(key);
	}
}
