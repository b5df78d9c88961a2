/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.XmlNameProcessors;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Turns a JSON document into XML under a root element "root": each member becomes an element, each
 * array item an element named after its member. Names that are not XML names, such as
 * "@odata.context", have their invalid characters replaced with "_". Decimals keep their digits.
 */
public class Json2Converter {

    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
    private static final XmlMapper XML = XmlMapper.builder().xmlNameProcessor(XmlNameProcessors.newReplacementProcessor()).build();

    public X4Document doJSON2XML(X4Document json) {
        try {
            JsonNode tree = JSON.readTree(json.getAsInputStream());
            byte[] xml = XML.writer().withRootName("root").writeValueAsBytes(tree);
            return X4DocumentFactory.createX4Document(new ByteArrayInputStream(xml), StandardCharsets.UTF_8.name(), "text/xml");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
