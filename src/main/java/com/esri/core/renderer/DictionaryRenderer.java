package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Draws each feature with the symbol a symbol dictionary (such as a military symbology) holds for
 * the feature's symbol id, read from one of its fields. The dictionary lives in the engine, which
 * gives each symbol as symbol JSON; symbols once read are kept.
 * JSON: {"type":"dictionary","dictionaryType":..,"field":..,"defaultSymbol":{..}}.
 */
public class DictionaryRenderer extends BaseRenderer {

  private static final long serialVersionUID = 1L;

  public static final String TYPE = "dictionary";

  String dictionaryType;
  String field;
  Symbol defaultSymbol;
  private final Map<String, Symbol> symbols = new HashMap<String, Symbol>();

  DictionaryRenderer(JsonNode json) throws IOException {
    super(json);
    if (json == null) {
      return;
    }
    dictionaryType = JsonUtils.getStringOrNull(json, "dictionaryType");
    field = JsonUtils.getStringOrNull(json, "field");
    JsonNode defaultSymbolNode = json.get("defaultSymbol");
    if (defaultSymbolNode != null && !defaultSymbolNode.isNull()) {
      defaultSymbol = SymbolHelper.parseSymbol(defaultSymbolNode);
    }
  }

  /**
   * The dictionary's symbol for the feature's symbol id; the default symbol when the feature has
   * no id or the dictionary has no symbol for it.
   */
  @Override
  @SneakyThrows
  public Symbol getSymbol(Feature feature) {
    Object id = feature == null || field == null ? null : feature.getAttributeValue(field);
    if (id == null) {
      return defaultSymbol;
    }
    String key = id.toString();
    synchronized (symbols) {
      if (!symbols.containsKey(key)) {
        String json = nativeGetSymbol(dictionaryType, key);
        symbols.put(key, json == null ? null : SymbolHelper.parseSymbol(JsonUtils.getMapper().readTree(json)));
      }
      Symbol symbol = symbols.get(key);
      return symbol != null ? symbol : defaultSymbol;
    }
  }

  @Override
  protected String getType() {
    return TYPE;
  }

  @Override
  @SneakyThrows
  protected void toJson(JsonGenerator generator) {
    super.toJson(generator);
    JsonUtils.writeNonEmptyStringField(generator, "dictionaryType", dictionaryType);
    JsonUtils.writeNonEmptyStringField(generator, "field", field);
    if (defaultSymbol != null) {
      generator.writeFieldName("defaultSymbol");
      generator.writeRawValue(defaultSymbol.toJson());
    }
  }

  /**
   * The symbol JSON the engine's dictionary of the given type holds for the symbol id; null when
   * it holds none.
   */
  private static native String nativeGetSymbol(String dictionaryType, String symbolId);

}
