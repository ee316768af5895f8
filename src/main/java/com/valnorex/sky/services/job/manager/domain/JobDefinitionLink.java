/*
 * Wraps a pointer to a job definition and gives it the JSON form {"link": "<pointer text>"}
 * through the nested Jackson serializer and deserializer named in the class annotations.
 * Serializing writes the pointer's toString() text, and deserializing reads the "link" field and
 * turns it back into a pointer with CloudDataPointerFactory.parse, so a round trip depends on
 * parse accepting what toString produces. The constructor rejects a null pointer, and toString,
 * equals and hashCode all delegate to the wrapped pointer.
 */
package com.valnorex.sky.services.job.manager.domain;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.io.IOException;

import org.springframework.util.Assert;

@JsonDeserialize(using = JobDefinitionLink.Deserializer.class)
@JsonSerialize(using = JobDefinitionLink.Serializer.class)
public class JobDefinitionLink {

    //=====================================================================
    // INNER CLASS
    //=====================================================================
    public static class Deserializer extends JsonDeserializer<JobDefinitionLink> {

        @Override
        public JobDefinitionLink deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode node = jp.getCodec().readTree(jp);
            // JsonNode.get returns null when the object has no "link" field, so that input fails
            // with a NullPointerException at asText().
            String link = node.get("link").asText();

            // The parsed pointer goes through the public constructor, so a null from parse is
            // rejected by its assertion.
            return new JobDefinitionLink(CloudDataPointerFactory.parse(link));
        }
    }

    public static class Serializer extends StdSerializer<JobDefinitionLink> {

        public Serializer() {
            // Jackson creates serializers named in @JsonSerialize(using = ...) through a
            // no-argument constructor; the cast chooses the StdSerializer constructor that takes a
            // Class.
            super((Class<JobDefinitionLink>) null);
        }

        public Serializer(final Class<JobDefinitionLink> type) {
            super(type);
        }

        @Override
        public void serialize(final JobDefinitionLink value, final JsonGenerator jgen, final SerializerProvider provider)
                throws IOException {
            jgen.writeStartObject();
            // The field name must stay the same as the one the Deserializer reads, or serialized
            // links cannot be read back.
            jgen.writeStringField("link", value.link.toString());
            jgen.writeEndObject();
        }
    }

    //=====================================================================
    // FIELDS
    //=====================================================================

    /**
     * Points to the job definition.
     */
    private final CloudDataPointer link;

    
    //=====================================================================
    // CONSTRUCTION
    //=====================================================================
    
    /**
     * @param link Link to the job definition's storage location
     */
    public JobDefinitionLink(CloudDataPointer link) {
        // Throws IllegalArgumentException for null, so a constructed instance always holds a
        // pointer.
        Assert.notNull(link, "Link not specified");
        this.link = link;
    }

    
    //=====================================================================
    // METHODS
    //=====================================================================
    
    public CloudDataPointer getLink() {
        return link;
    }


    @Override
    public String toString() {
        return link.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        JobDefinitionLink that = (JobDefinitionLink) o;

        return link != null ? link.equals(that.link) : that.link == null;
    }

    @Override
    public int hashCode() {
        return link != null ? link.hashCode() : 0;
    }
}
