/*
 * Builds a performance summary from a JMeter XML results file by reading it as a stream of StAX
 * events rather than loading a tree. Each httpSample start element adds its s, ts and t attributes
 * to one SamplingPerformanceResultsSummary, a testResults element only has its version logged, and
 * any other element is skipped. The file also supplies the import timestamp and path. The reader
 * and stream are opened on each call and closed in the finally block whatever the outcome.
 */
package com.torrotro.xltest.jmeter;

import com.google.common.io.Closeables;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.PerformanceResultsSummary;
import com.torrotro.xltest.domain.SamplingPerformanceResultsSummary;
import com.torrotro.xltest.importers.AbstractPerformanceSummaryResultsImporter;

import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses JMeter XML result files with StAX and summarizes the http samples.
 */
public class JMeterXmlImporter extends AbstractPerformanceSummaryResultsImporter {

    private static final Logger LOG = LoggerFactory.getLogger(JMeterXmlImporter.class);

    private final OverthereFile jmeterXmlFile;

    protected static final String EL_TEST_RESULTS = "testResults";
    protected static final String EL_HTTP_SAMPLE = "httpSample";
    protected static final QName ATTR_VERSION = QName.valueOf("version");
    protected static final QName ATTR_S = QName.valueOf("s");
    protected static final QName ATTR_TS = QName.valueOf("ts");
    protected static final QName ATTR_T = QName.valueOf("t");

    public JMeterXmlImporter(OverthereFile jmeterXmlFile) {
        this.jmeterXmlFile = jmeterXmlFile;
    }

    @Override
    public long getTimestamp() {
        return jmeterXmlFile.lastModified();
    }

    @Override
    public String getImportablePath() {
        return jmeterXmlFile.getPath();
    }

    @Override
    public PerformanceResultsSummary constructPerformanceResultsSummary() throws JMeterImportFailedException {

        final InputStream in = jmeterXmlFile.getInputStream();
        // Kept null until it is created, so closeQuietly, called from finally, can tell whether
        // setup failed before a reader existed.
        XMLEventReader reader = null;
        try {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // result files need no DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The bytes are decoded with the UTF-8 encoding named here.
            reader = factory.createXMLEventReader(in, "UTF-8");

            SamplingPerformanceResultsSummary performanceResultsSummary = new SamplingPerformanceResultsSummary();

            while (reader.hasNext()) {
                final XMLEvent e = reader.nextEvent();
                if (e.isStartElement()) {
                    StartElement element = e.asStartElement();

                    // Matches on the local name only, so a namespace prefix makes no difference
                    // and elements match at any depth.
                    if (EL_TEST_RESULTS.equals(element.getName().getLocalPart())) {
                        // testResults must carry a version attribute, because getAttributeByName
                        // returns null when it is absent.
                        String version = element.getAttributeByName(ATTR_VERSION).getValue();
                        LOG.info("Importing JMeter XML format {}", version);
                    } else if (EL_HTTP_SAMPLE.equals(element.getName().getLocalPart())) {

                        // The success flag is passed on as the raw attribute text, not converted
                        // to a boolean.
                        String sampleResult = getAttribute(element, ATTR_S); // success
                        // ts and t must be decimal integers, e.g. t="250" gives an elapsed value
                        // of 250; a NumberFormatException is not caught here, so it escapes
                        // without being wrapped.
                        long timestamp = Long.parseLong(getAttribute(element, ATTR_TS));
                        long elapsed = Long.parseLong(getAttribute(element, ATTR_T));
                        performanceResultsSummary.updateWithSample(timestamp, elapsed, sampleResult);
                    } else if (LOG.isTraceEnabled()) {
                        LOG.trace("Ignoring type={} element={}", e.getEventType(), e);
                    }
                }
            }
            return performanceResultsSummary;
        } catch (XMLStreamException e) {
            // Only parsing errors are wrapped, with the file named in the message and the cause
            // kept.
            throw new JMeterImportFailedException(String.format("Could not read JMeter XML data from: '%s'", jmeterXmlFile.toString()), e);
        } finally {
            closeQuietly(reader, in);
        }
    }

    /**
     * Closing a StAX reader does not close its input, so the stream is closed separately; a reader
     * close failure is only logged, so it cannot replace the result or an earlier exception.
     */
    private static void closeQuietly(XMLEventReader reader, InputStream in) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (XMLStreamException e) {
            LOG.warn("Could not close XML event reader", e);
        }
        Closeables.closeQuietly(in);
    }

    /**
     * The attribute must be present, because the lookup returns null for a missing one.
     */
    private String getAttribute(StartElement element, QName attributeQName) {
        return element.getAttributeByName(attributeQName).getValue();
    }

    @Override
    public String toString() {
        return String.format("JMeterXmlImporter(%s)", jmeterXmlFile);
    }
}
