/*
 * Holds a database name and a collection name, and renders whichever of them are set as a small
 * JSON-style object string.
 */
package com.gs.ftt.dto.mongo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Resource implements Serializable {
	private static final long serialVersionUID = 1L;
	private String db;
	private String collection;

	/**
	 * Emits only non-null fields, with a comma only when both are present: db "admin" with
	 * collection "x" gives { "db": "admin", "collection": "x" }, and both null gives "{  }".
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder("{ ");
		if (db != null) {
			sb.append("\"db\": \"").append(db).append("\"");
		}
		if (collection != null) {
			if (db != null) {
				sb.append(", ");
			}
			sb.append("\"collection\": \"").append(collection).append("\"");
		}
		sb.append(" }");
		return sb.toString();
	}
}
