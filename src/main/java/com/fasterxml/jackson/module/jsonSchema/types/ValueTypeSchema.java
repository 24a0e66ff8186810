/*
 * A base JSON Schema node for value types, adding an ordered set of allowed "enum" strings and an
 * optional "format" to SimpleTypeSchema.
 */
package com.fasterxml.jackson.module.jsonSchema.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonValueFormat;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ValueTypeSchema extends SimpleTypeSchema {
	@JsonProperty("enum")
    private Set<String> enums = new LinkedHashSet<String>();
	@JsonProperty
    private JsonValueFormat format;

    public boolean isValueTypeSchema() {
    	return true;
    }

    public ValueTypeSchema asValueSchemaSchema() {
        return this;
    }

	/**
	 * Returns false for null or a non-ValueTypeSchema. Otherwise both enums and format must match,
	 * and then the parent's fields must match too.
	 */
	public boolean equals(Object o) {
    	boolean result = false;
    	if (o instanceof ValueTypeSchema) {
    		ValueTypeSchema that = (ValueTypeSchema) o;
    		result = equals(getEnums(), that.getEnums()) && equals(getFormat(), that.getFormat());
    		result = result && super.equals(o);
    	}
    	return result;
    }

	public Set<String> getEnums() {
		return enums;
	}
	
	public JsonValueFormat getFormat() {
        return format;
    }

	public void setEnums(Set<String> enums) {
		this.enums = enums;
	}

	public void setFormat(JsonValueFormat format) {
		this.format = format;
	}

}
