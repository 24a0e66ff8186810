/*
 * Converts a JSON string token into a java.util.TimeZone for Jackson, and logs a warning whenever
 * the resulting zone's ID does not exactly match the text that was sent.
 */
package com.dormevo.messages.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.TimeZone;

import unnamed.Logger;
import unnamed.LoggerFactory;

public class TimeZoneDeserializer extends JsonDeserializer<TimeZone> {

    static Logger logger = LoggerFactory.getLogger(TimeZoneDeserializer.class);

    @Override
    public TimeZone deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        // The current token's text is used as the zone ID, for example "Europe/Paris".
        String timeZoneString = jp.getText();
        // Unknown IDs make TimeZone fall back to GMT, which shows up as a differing ID
        TimeZone tz = TimeZone.getTimeZone(timeZoneString);
        // Exact string equality is used, so any ID the zone reports differently from the input
        // text is logged.
        if (!tz.getID().equals(timeZoneString)) {
            logger.warn("Unable to map ("+timeZoneString+") from the client into a timeZone object, setting the time zone to GMT");
        }
        return tz;
    }

}
