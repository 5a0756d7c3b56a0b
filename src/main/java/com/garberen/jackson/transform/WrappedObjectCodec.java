/*
 * Passes each ObjectCodec call through to the codec supplied at construction, with one exception:
 * treeToValue returns null for a null or missing node instead of delegating. A constructor
 * callback can therefore convert an optional field straight from the tree; e.g.
 * treeToValue(json.get("id"), Long.class) yields null when the JSON object has no id field.
 */
package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.ResolvedType;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Iterator;

// Used in the call to NewInstance; forwards everything to the wrapped codec.
class WrappedObjectCodec extends ObjectCodec
{
    /**
     * The codec of the parser being read, assigned only in the constructor.
     */
    private ObjectCodec _codec;

    public WrappedObjectCodec(ObjectCodec codec)
    {
        _codec = codec;
    }

    /**
     * Every override except treeToValue only forwards, so its results and exceptions are the
     * wrapped codec's own.
     */
    @Override
    public <T extends TreeNode> T readTree(JsonParser parser)
        throws IOException, JsonProcessingException
    {
        return _codec.readTree(parser);
    }
    @Override
    public void writeTree(JsonGenerator generator, TreeNode node)
        throws IOException, JsonProcessingException
    {
        _codec.writeTree(generator, node);
    }
    @Override
    public TreeNode createArrayNode()
    {
        return _codec.createArrayNode();
    }
    @Override
    public TreeNode createObjectNode()
    {
        return _codec.createObjectNode();
    }
    @Override
    public JsonParser treeAsTokens(TreeNode node)
    {
        return _codec.treeAsTokens(node);
    }
    @Override
    public Version version()
    {
        return _codec.version();
    }
    @Override
    public <T> T readValue(JsonParser parser, Class<T> type)
        throws IOException, JsonProcessingException
    {
        return _codec.readValue(parser, type);
    }
    @Override
    public <T> T readValue(JsonParser parser, TypeReference<?> typeRef)
        throws IOException, JsonProcessingException
    {
        return _codec.readValue(parser, typeRef);
    }
    @Override
    public <T> T readValue(JsonParser parser, ResolvedType resolvedType)
        throws IOException, JsonProcessingException
    {
        return _codec.readValue(parser, resolvedType);
    }
    @Override
    public <T> Iterator<T> readValues(JsonParser parser, Class<T> type)
        throws IOException, JsonProcessingException
    {
        return _codec.readValues(parser, type);
    }
    @Override
    public <T> Iterator<T> readValues(JsonParser parser, TypeReference<?> typeRef)
        throws IOException, JsonProcessingException
    {
        return _codec.readValues(parser, typeRef);
    }
    @Override
    public <T> Iterator<T> readValues(JsonParser parser, ResolvedType resolvedType)
        throws IOException, JsonProcessingException
    {
        return _codec.readValues(parser, resolvedType);
    }
    @Override
    public void writeValue(JsonGenerator generator, Object value)
        throws IOException, JsonProcessingException
    {
        _codec.writeValue(generator, value);
    }
    /**
     * Null and missing-node inputs stop here, so the wrapped codec is asked to convert only a node
     * that exists; a JSON null node still reaches it.
     */
    @Override
    public <T> T treeToValue(TreeNode node, Class<T> valueType) throws JsonProcessingException
    {
        if(null == node || node.isMissingNode()) return null;
        return _codec.treeToValue(node, valueType);
    }
    /**
     * getJsonFactory is the older name for getFactory; both forward unchanged.
     */
    @Override
    public JsonFactory getJsonFactory()
    {
        return _codec.getJsonFactory();
    }
    @Override
    public JsonFactory getFactory()
    {
        return _codec.getFactory();
    }
}
