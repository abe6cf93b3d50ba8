package com.vellelia.lrp_v3.mid.sendmessage;

/**
 *  RunRule bean class: the runRule request type of WF_RunRuleService (namespace http://server.ws.linkey.cn/)
 */
public class RunRule {

    public static final java.lang.String NAMESPACE = "http://server.ws.linkey.cn/";

    private static final java.lang.String[] FIELDS = {"params", "rulenum", "sysid", "syspwd", "userid"};

    private final java.lang.String[] values = new java.lang.String[FIELDS.length];

    public void setParams(java.lang.String param) { values[0] = param; }

    public void setRulenum(java.lang.String param) { values[1] = param; }

    public void setSysid(java.lang.String param) { values[2] = param; }

    public void setSyspwd(java.lang.String param) { values[3] = param; }

    public void setUserid(java.lang.String param) { values[4] = param; }

    /**
     * Writes this object as the element parentQName with its fields as unqualified child elements.
     */
    public void serialize(javax.xml.namespace.QName parentQName, javax.xml.stream.XMLStreamWriter xmlWriter)
        throws javax.xml.stream.XMLStreamException {
        xmlWriter.writeStartElement("ns1", parentQName.getLocalPart(), parentQName.getNamespaceURI());
        xmlWriter.writeNamespace("ns1", parentQName.getNamespaceURI());
        for (int i = 0; i < FIELDS.length; i++) {
            if (values[i] == null) continue;
            xmlWriter.writeStartElement(FIELDS[i]);
            xmlWriter.writeCharacters(values[i]);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
    }

    /**
     *  Factory class that keeps the parse method
     */
    public static class Factory {

        /**
         * Reads a runRule element from the reader, which stands on or before its start element.
         */
        public static RunRule parse(javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception {
            RunRule object = new RunRule();
            java.util.Map<java.lang.String, java.lang.String> fields = readFields(reader);
            for (int i = 0; i < FIELDS.length; i++)
                object.values[i] = fields.get(FIELDS[i]);
            return object;
        }
    }

    /** The text of each child element of the next element, by local name; the reader ends after that element. */
    static java.util.Map<java.lang.String, java.lang.String> readFields(javax.xml.stream.XMLStreamReader reader)
        throws javax.xml.stream.XMLStreamException {
        while (!reader.isStartElement()) {
            if (!reader.hasNext()) throw new org.apache.axis2.databinding.ADBException("no element to parse");
            reader.next();
        }
        java.util.Map<java.lang.String, java.lang.String> fields = new java.util.HashMap<java.lang.String, java.lang.String>();
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == javax.xml.stream.XMLStreamConstants.START_ELEMENT)
                fields.put(reader.getLocalName(), reader.getElementText());
            else if (event == javax.xml.stream.XMLStreamConstants.END_ELEMENT)
                break;
        }
        return fields;
    }
}
