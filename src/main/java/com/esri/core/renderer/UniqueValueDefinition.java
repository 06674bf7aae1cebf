/*
 * Holds the field names and delimiter of a classification by unique values, filled either from a
 * list or from a JSON node. Its toJson writes the base class fields first, then a capped field
 * list and the delimiter into the same open object.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A classification definition based on the unique values of one or more
 * fields.
 */
public class UniqueValueDefinition extends ClassificationDefinition
{
    private static final String UNIQUE_VALUE_FIELDS_KEY = "uniqueValueFields";
    private static final String FIELD_DELIMITER_KEY = "fieldDelimiter";

    /**
     * Entries from JSON are always Strings; toJson casts entries to String, so lists passed in
     * must hold Strings too.
     */
    private ArrayList uniqueValueFields = new ArrayList();
    /**
     * Stays "," when the JSON has no delimiter.
     */
    private String fieldDelimiter = ",";


    public UniqueValueDefinition(List values)
    {
        super();
        _type = "uniqueValueDef";
        // Values must not be null, since addAll reads the list.
        uniqueValueFields.addAll(values);
    }
    
    public UniqueValueDefinition(JsonNode node)
    {
        super(node);
        // findValue searches the whole tree and takes the first match, not just a top-level key.
        JsonNode uniqueValueFieldsNode = node.findValue(UNIQUE_VALUE_FIELDS_KEY);
        if (uniqueValueFieldsNode != null && uniqueValueFieldsNode.isArray())
        {
           Iterator<JsonNode> it = uniqueValueFieldsNode.getElements();
           while (it.hasNext())
           {
             JsonNode node2 = it.next();
             uniqueValueFields.add(node2.getValueAsText());
           }
        } 
        String delimiter = JsonUtils.getStringOrNull(node, FIELD_DELIMITER_KEY);
        if (delimiter != null)
        {
            fieldDelimiter = delimiter;
        }
    }
    
    public char getFieldDelimiter()
    {
        // Only the first character is returned, so a delimiter read from JSON as an empty string
        // throws here.
        return fieldDelimiter.charAt(0);
    }

    public ArrayList getUniqueValueFields()
    {
        // Returns the live list, so callers' changes alter this definition.
        return uniqueValueFields;
    }
    
    public void setFieldDelimiter(char fieldDelimiter)
    {
        this.fieldDelimiter = String.valueOf(fieldDelimiter);
    }
    
    // Writes at most the first three fields.
    @SneakyThrows
    @Override
    protected void toJson(JsonGenerator generator)
    {
        super.toJson(generator);
        generator.writeArrayFieldStart("uniqueValueFields");
        // With five fields this writes the first three; with one field it breaks after the first
        // pass.
        for (int i = 0; i < 3; i++)
        {
            if (i < uniqueValueFields.size())
            {
                String value = (String)uniqueValueFields.get(i);
                generator.writeString(value);
            } else
            {
                break;
            }
        }
        generator.writeEndArray();
        generator.writeStringField("fieldDelimiter", fieldDelimiter);
    }
    
    @Override
    public String toString()
    {
        // Lists at most five fields.
        return "UniqueValueDefinition [uniqueValueFields="
                + (uniqueValueFields != null ? uniqueValueFields.subList(0,
                        Math.min(uniqueValueFields.size(), 5)) : null)
                + ", fieldDelimiter=" + fieldDelimiter + "]";
    }
}
