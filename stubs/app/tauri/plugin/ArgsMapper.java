/*
 * Stand-in for the Tauri Android runtime (not served by any registry here): turns JSON arguments and
 * plugin configs into objects with Jackson; a string such as "__CHANNEL__:7" becomes a Channel.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.function.LongFunction;

public final class ArgsMapper extends ObjectMapper {
    private static final String CHANNEL_PREFIX = "__CHANNEL__:";

    public ArgsMapper(LongFunction<Channel> channels) {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        registerModule(new SimpleModule().addDeserializer(Channel.class, new JsonDeserializer<Channel>() {
            @Override
            public Channel deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                String value = parser.getValueAsString();
                if (value == null || !value.startsWith(CHANNEL_PREFIX)) {
                    return (Channel) context.handleWeirdStringValue(Channel.class, value, "not a channel");
                }
                return channels.apply(Long.parseLong(value.substring(CHANNEL_PREFIX.length())));
            }
        }));
    }

    /** Parses json (null or empty as {}) into type. */
    public <T> T parse(Class<T> type, String json) {
        try {
            return readValue(json == null || json.isEmpty() ? "{}" : json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
