/*
 * Serializable database/collection pair whose JSON keys are fixed to "db" and "collection",
 * compared by value so equal pairs match in sets and as map keys.
 */
package com.gs.ftt.dto.mongo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ResourceDto implements Serializable {
	    private static final long serialVersionUID = -6211583556654154490L;
	    @JsonProperty("db")
	    private String db;
	    @JsonProperty("collection")
	    private String collection;

	    @Override
	    public boolean equals(Object o) {
	        if (this == o) return true;
	        if (!(o instanceof ResourceDto)) return false;
	        ResourceDto that = (ResourceDto) o;
	        return Objects.equals(db, that.db) && Objects.equals(collection, that.collection);
	    }
	    
	    /**
	     * Hashes the same two fields that equals compares, so instances that are equal always
	     * share a hash code.
	     */
	    @Override
	    public int hashCode() {
	        return Objects.hash(db, collection);
	    }
}
