/*
 * Reads XML files into type T and writes type U through one shared JAXB context that also knows
 * the MongoDB Liquibase extension classes. Reading goes through a SAX filter that strips the erwin
 * namespace from element names and normalizes the root name, so erwin exports bind to classes
 * declared without a namespace. Writing creates missing parent directories, applies the caller's
 * marshaller properties, then marshals. Subclasses supply parser.
 */
package com.gs.ftt.processors.xml.service.impl;

import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.constants.ConstantsParser;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Lectura (T) y escritura (U) de archivos XML con JAXB. El contexto conoce tambien las
 * clases de la extension de MongoDB de liquibase.
 * Los elementos de erwin se leen sin namespace y con la raiz ERwin.
 *
 * @param <T> tipo que se lee
 * @param <U> tipo que se escribe
 */
public abstract class AbstractXMLParser<T, U> {

    private final Class<T> inputClass;
    private final JAXBContext context;

    /**
     * One context serves both reading and writing; it is built from the input class, the output
     * class and the extension ObjectFactory.
     */
    protected AbstractXMLParser(Class<T> inputClass, Class<U> outputClass) throws JAXBException {
        this.inputClass = inputClass;
        this.context = JAXBContext.newInstance(inputClass, outputClass, ObjectFactory.class);
    }

    public abstract Object parser(File file) throws JAXBException, FileNotFoundException;

    public T readXML(File file) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Makes the filter receive each element's namespace uri to test.
            factory.setNamespaceAware(true);
            XMLFilterImpl erwinFilter = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                    // Elements in an erwin namespace, or in none, are passed on with no uri and
                    // with qName set to the local name, so a prefixed e:ERwin reaches JAXB as
                    // plain ERwin; other elements pass unchanged.
                    if (isErwin(uri)) {
                        super.startElement("", erwinName(localName), erwinName(localName), atts);
                    } else {
                        super.startElement(uri, localName, qName, atts);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (isErwin(uri)) {
                        // End tags get the same renaming as start tags, keeping each pair matched.
                        super.endElement("", erwinName(localName), erwinName(localName));
                    } else {
                        super.endElement(uri, localName, qName);
                    }
                }
            };
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Unmarshalling with the declared type returns a T even when the root element has no
            // global mapping.
            return unmarshaller.unmarshal(new SAXSource(erwinFilter, new InputSource(file.toURI().toString())), inputClass)
                    .getValue();
        } catch (JAXBException | SAXException | javax.xml.parsers.ParserConfigurationException e) {
            // Parser and binding failures are rethrown unchecked with the file in the message.
            throw new LiquibaseProcessingException("Error al leer el archivo " + file + ". " + e.getMessage(), e);
        }
    }

    public void writeXML(U object, File file, Map<String, Object> properties) throws JAXBException {
        try {
            // A bare file name has no parent, so no directory is created for it.
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al crear directorio " + file.getParent(), e);
        }
        Marshaller marshaller = context.createMarshaller();
        // Properties are set before marshalling; an unsupported key makes setProperty throw, and
        // that JAXBException reaches the caller.
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            marshaller.setProperty(property.getKey(), property.getValue());
        }
        marshaller.marshal(object, file);
    }

    private static boolean isErwin(String uri) {
        return uri.isEmpty() || uri.startsWith(ConstantsParser.ERWIN_XML_NAMESPACE)
                || uri.startsWith(ConstantsParser.ERWIN_XML_NAMESPACE_TO);
    }

    private static String erwinName(String localName) {
        // "erwin" in any case, such as "ERWIN" or "erwin", becomes "ERwin"; other names are kept.
        return "erwin".equalsIgnoreCase(localName) ? "ERwin" : localName;
    }
}
