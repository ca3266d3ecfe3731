/*
 * registerSubtype fills two maps, label to subtype and subtype to label. create builds one adapter
 * for the exact base type, fetching one delegate adapter per registered subtype. Writing puts the
 * type field and then the delegate's fields into one object; reading removes the type field and
 * hands the rest to the named subtype's delegate. Delegates are fetched once, when create runs, so
 * register every subtype before Gson first asks for the base type.
 */
package com.telvator.bfglib.bfgutils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Gson factory for a base class whose values are instances of registered subclasses. Written
 * values get a "type" field holding the subclass's simple name; read values must carry that field,
 * which selects the subclass to build.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private static final String TYPE_FIELD = "type";

    private final Class<?> mBaseType;
    private final Map<String, Class<?>> mLabelToSubtype = new HashMap<String, Class<?>>();
    private final Map<Class<?>, String> mSubtypeToLabel = new HashMap<Class<?>, String>();

    private RuntimeTypeAdapterFactory(Class<?> baseType) {
        mBaseType = baseType;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<T>(baseType);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype) {
        // Two subtypes with the same simple name share a label, and mLabelToSubtype keeps only the
        // later one.
        String label = subtype.getSimpleName();
        mLabelToSubtype.put(label, subtype);
        mSubtypeToLabel.put(subtype, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Exact class match. A request for any other type returns null, so Gson tries its other
        // factories.
        if (type.getRawType() != mBaseType) {
            return null;
        }

        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<Class<?>, TypeAdapter<?>> delegates = new HashMap<Class<?>, TypeAdapter<?>>();
        for (Class<?> subtype : mSubtypeToLabel.keySet()) {
            // getDelegateAdapter skips this factory, so each subtype gets the adapter Gson would
            // otherwise use for it rather than this one again.
            delegates.put(subtype, gson.getDelegateAdapter(this, TypeToken.get(subtype)));
        }

        // nullSafe writes a null value as JSON null and reads JSON null back as null, without
        // reaching write or read.
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) delegates.get(value.getClass());
                if (delegate == null) {
                    throw new JsonParseException("Cannot serialize " + value.getClass().getName() + ": subtype not registered");
                }
                JsonObject object = new JsonObject();
                object.add(TYPE_FIELD, new JsonPrimitive(mSubtypeToLabel.get(value.getClass())));
                // A subtype whose delegate does not produce a JSON object makes getAsJsonObject
                // throw.
                for (Map.Entry<String, JsonElement> entry : delegate.toJsonTree(value).getAsJsonObject().entrySet()) {
                    object.add(entry.getKey(), entry.getValue());
                }
                elementAdapter.write(out, object);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                JsonObject object = elementAdapter.read(in).getAsJsonObject();
                // Removing the label leaves the delegate only the subtype's own fields:
                // {"type":"Foo","x":1} reaches Foo's adapter as {"x":1}.
                JsonElement label = object.remove(TYPE_FIELD);
                if (label == null) {
                    throw new JsonParseException("Cannot deserialize " + mBaseType.getName() + ": no field named " + TYPE_FIELD);
                }
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) delegates.get(mLabelToSubtype.get(label.getAsString()));
                if (delegate == null) {
                    throw new JsonParseException("Cannot deserialize " + mBaseType.getName() + ": unknown subtype " + label.getAsString());
                }
                return delegate.fromJsonTree(object);
            }
        }.nullSafe();
    }
}
