package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Provides rendering methods for rendering features with a single symbol.
 */
public class SimpleRenderer extends BaseRenderer
{
	public static final String TYPE = "simple";

	private static final long serialVersionUID = 1L;
	Symbol symbol = null;
	String label;
	String description;

	/**
	 * Construct a SimpleRenderer with a {@link Symbol} to be used for all
	 * Features.
	 */
	public SimpleRenderer(Symbol symbol)
	{
		this.symbol = symbol;
	}

	public SimpleRenderer(JsonNode json) throws IOException
	{
		super(json);
		// With null JSON, only the base constructor runs and the symbol stays null.
		if (json == null)
		{
			return;
		}
		JsonNode symbolNode = json.get("symbol");
		if (symbolNode != null)
		{
			this.symbol = SymbolHelper.parseSymbol(symbolNode);
		}
		JsonNode label = json.get("label");
		if (label != null)
		{
			this.label = label.getTextValue();
		}
		JsonNode description = json.get("description");
		if (description != null)
		{
			this.description = description.getTextValue();
		}
	}

	/**
	 * Equality and hashCode rest on the symbol alone; label and description are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		SimpleRenderer other = (SimpleRenderer) obj;
		if (symbol == null)
		{
			if (other.symbol != null)
			{
				return false;
			}
		}
		else if (!symbol.equals(other.symbol))
		{
			return false;
		}
		return true;
	}

	/**
	 * Gets the description used to describe this renderer
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the label used to describe this renderer
	 */
	public String getLabel()
	{
		return this.label;
	}

	/**
	 * Gets the symbol used for this renderer
	 */
	@Override
	public Symbol getSymbol(Feature graphic)
	{
		// Every feature gets the same symbol; the argument is not read.
		return this.symbol;
	}

	@Deprecated
	public Symbol getSymbol(Graphic graphic)
	{
		// The cast selects the Feature overload; without it this call would resolve to itself and
		// recurse.
		return getSymbol((Feature) graphic);
	}

	@Override
	protected String getType()
	{
		return TYPE;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		return result;
	}

	/**
	 * Sets the description used to describe the SimpleRenderer
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Sets the label used to describe this SimpleRenderer
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	@SneakyThrows
	@Override
	protected void toJson(JsonGenerator generator)
	{
		// Base fields go first; label, description and symbol follow inside the same object.
		super.toJson(generator);
		JsonUtils.writeNonEmptyStringField(generator, "label", label);
		JsonUtils.writeNonEmptyStringField(generator, "description", description);
		if (symbol != null)
		{
			generator.writeFieldName("symbol");
			// writeRaw bypasses the generator's tracking of field names, so the colon must be
			// written by hand before the symbol's own JSON.
			generator.writeRaw(':');
			generator.writeRaw(symbol.toJson());
		}
	}
}
